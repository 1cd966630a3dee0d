/*
 * Stand-in for the game's score server, which MIDlet-Info-URL names. It listens on localhost at
 * the port given as its argument and answers each request with a line APDATA, the code 1 (no
 * credits are ever granted) and the five highest scores it has been sent, blank where it has
 * fewer. A score is the number at the end of the requested URL.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreServer implements HttpHandler {
    private final List<Integer> scores = new ArrayList<Integer>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", new ScoreServer());
        server.start();
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        int start = url.length();
        while (start > 0 && Character.isDigit(url.charAt(start - 1))) {
            start--;
        }
        if (start < url.length()) {
            scores.add(Integer.valueOf(url.substring(start)));
            Collections.sort(scores, Collections.reverseOrder());
        }
        StringBuilder reply = new StringBuilder("APDATA\n1\n");
        for (int i = 0; i < 5; i++) {
            reply.append(i < scores.size() ? scores.get(i).toString() : "").append('\n');
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
