/*
 * Checks the credit count, the out-of-credits screen (2) and its online check, all through Phone,
 * which runs PzBb headlessly and reads its private fields. startOutOfCredits starts a new phone
 * whose descriptor points at a given port, with credits set to 0, and opens screen 2. serve
 * answers every request with a fixed reply, so its port must be known before startOutOfCredits is
 * called. check chooses startCommand and waits for the reply to be handled. Any server started by
 * serve is kept in server and stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Credits, the out-of-credits screen and the online score check of the title screen. */
public class CreditsTest {
    /**
     * Replaced by every start and restart; tests must use the value returned by restart.
     */
    private Phone phone;
    /**
     * Set only by serve; stays null in tests that never call it, so stop skips it.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes when the try block ends, so
        // nothing listens there until a server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts PzBb with the suite's descriptor pointed at the given port, out of credits. */
    private void startOutOfCredits(int port) throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("PzBb.jad")), StandardCharsets.UTF_8);
        File file = File.createTempFile("PzBb", ".jad");
        file.deleteOnExit();
        // Every occurrence of localhost:18080 in the descriptor text is rewritten, so the game's
        // request goes to the given port instead.
        Files.write(file.toPath(), jad.replace("localhost:18080", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
        phone = Phone.start(file.getPath());
        // With credits at 0, key 1 opens screen 2 instead of starting a game, which the assertion
        // below requires.
        Phone.set(phone.menu, "credits", 0);
        phone.menu.keyPressed('1');
        assertEquals(2, Phone.get(phone.menu, "screen"));
    }

    /** Serves the given reply on a free port, as the score server would. */
    private int serve(String reply) throws IOException {
        // Port 0 binds any free loopback port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, so the body is written in one piece and then closed.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Reads back the port actually bound, since port 0 was requested.
        return server.getAddress().getPort();
    }

    private void check() {
        // command fails the test if screen 2 does not offer startCommand.
        phone.command(phone.menu, "startCommand");
        // Returns as soon as the screen is anything but 3, and fails after the 5 seconds that
        // Phone.await allows.
        Phone.await(() -> (Integer) Phone.get(phone.menu, "screen") != 3);
    }

    @Test
    public void eachGameSpendsACreditUntilTheOutOfCreditsScreen() {
        phone = Phone.start();
        // The assertions below expect each game to spend one credit, so ten games leave none.
        for (int game = 0; game < 10; game++) {
            phone.play();
            phone.leave();
        }
        phone.menu.keyPressed('1');
        assertEquals(2, Phone.get(phone.menu, "screen"));
        assertEquals(phone.menu, phone.current());
        // restart keeps the record store, so 0 read back shows the spent credits were saved.
        phone = phone.restart();
        assertEquals(0, Phone.get(phone.menu, "credits"));
    }

    @Test
    public void resetReturnsToTheTitleWithNoCredit() throws IOException {
        startOutOfCredits(freePort());
        // The title offers no startCommand, and after a restart key 1 still opens screen 2, so
        // reset grants no credit.
        phone.command(phone.menu, "resetCommand");
        assertEquals(0, Phone.get(phone.menu, "screen"));
        assertFalse(Phone.offers(phone.menu, "startCommand"));
        phone = phone.restart();
        phone.menu.keyPressed('1');
        assertEquals(2, Phone.get(phone.menu, "screen"));
    }

    @Test
    public void theScoreServerShowsTheHighScoresAndOkReturnsToTheTitle() throws IOException {
        int port = freePort();
        // This server records the number at the end of the requested URL, so "1230" in the first
        // place shows the game sent its high score. It replies with code 1, and the credits stay
        // at 0.
        ScoreServer.main(new String[] {Integer.toString(port)});
        startOutOfCredits(port);
        Phone.set(phone.menu, "highScore", 1230);
        check();
        assertEquals(4, Phone.get(phone.menu, "screen"));
        String[] scores = (String[]) Phone.get(phone.menu, "highScores");
        assertEquals("1230", scores[0]);
        // The server sends blank lines for missing scores, and these are kept as empty strings.
        assertEquals("", scores[1]);
        assertEquals(0, Phone.get(phone.menu, "credits"));
        phone.command(phone.menu, "okCommand");
        assertEquals(0, Phone.get(phone.menu, "screen"));
    }

    @Test
    public void aPayingServerGivesTenCredits() throws IOException {
        // Unlike the code 1 from ScoreServer, code 0 in the second line is expected to grant ten
        // credits and return to the title.
        startOutOfCredits(serve("APDATA\n0\n5\n4\n3\n2\n1\n"));
        check();
        assertEquals(0, Phone.get(phone.menu, "screen"));
        assertEquals(10, Phone.get(phone.menu, "credits"));
    }

    @Test
    public void noServerOrAnotherReplyTakesTheErrorPath() throws IOException {
        // Nothing listens on this port, so the connection fails, yet the game still shows screen 4
        // without credits.
        startOutOfCredits(freePort());
        check();
        assertEquals(4, Phone.get(phone.menu, "screen"));
        assertEquals(0, Phone.get(phone.menu, "credits"));

        // Starts a second phone; the reply's first line is not APDATA, and this takes the same
        // path as the failed connection.
        startOutOfCredits(serve("HELLO\n0\n"));
        check();
        assertEquals(4, Phone.get(phone.menu, "screen"));
        assertEquals(0, Phone.get(phone.menu, "credits"));
    }
}
