/*
 * Plays PzBb's jobs through its screens, from the title and help to aiming, shooting, scoring,
 * game over, saved settings and sounds. Each test gets a new phone from the field initializer,
 * drives it with key presses and commands, and waits on the game thread with Phone.await. Boards
 * are laid out directly in JewelBoard's static fields by Phone.setBoard. Field values are read or
 * set by reflection. In each board cell, the low four bits hold the jewel type and bit 0x10 marks
 * removal. leaveGame returns a running game to the title after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.gcjsp.v10.sound.Sound;
import com.gcjsp.v10.sound.SoundTrack;

/** The jobs of PzBb, played through its title screen and game as the MIDlet joins them. */
public class GameJobsTest {
    /**
     * JUnit builds a new instance for each test, so this starts a fresh phone with an empty record
     * store every time.
     */
    private Phone phone = Phone.start();

    @After
    public void leaveGame() {
        // Does nothing unless this MIDlet is current and shows the game, so tests that end on the
        // title or after exit still pass.
        phone.leave();
    }

    private int gameInt(String name) {
        // Unboxes the named field of the game canvas; a field that is not an Integer fails with
        // ClassCastException.
        return (Integer) Phone.get(phone.game, name);
    }

    /** Makes the next shot land in the last row: it stops under a jewel in row 8. */
    private void shootIntoLastRow() {
        // Cells run six to a row, so index 3 is in row 0 and holds the board from the top, while
        // index 51 is row 8, column 3, right above the shot's column.
        int[] jewels = new int[52];
        jewels[3] = 1;
        jewels[51] = 2;
        // The count of 2 matches the two jewels laid out.
        Phone.setBoard(2, jewels);
        phone.shoot(3);
        Phone.await(() -> phone.state() == -2);
    }

    @Test
    public void titleHelpBackAndExit() {
        // Screen 0 is the title and screen 1 is help, as these assertions show.
        assertEquals(0, Phone.get(phone.menu, "screen"));
        phone.command(phone.menu, "helpCommand");
        assertEquals(1, Phone.get(phone.menu, "screen"));
        phone.command(phone.menu, "backCommand");
        assertEquals(0, Phone.get(phone.menu, "screen"));
        phone.command(phone.menu, "exitCommand");
        // After exit, the emulator no longer reports this MIDlet as current.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundSettingsAreSavedAndReadBackOnTheNextStart() {
        phone.command(phone.menu, "helpCommand");
        // On the help screen, '*' turns music off, and two presses of '#' leave effectsMuted
        // false.
        phone.menu.keyPressed('*');
        assertEquals(true, Phone.get(phone.menu, "musicMuted"));
        phone.menu.keyPressed('#');
        phone.menu.keyPressed('#');
        assertEquals(false, Phone.get(phone.menu, "effectsMuted"));
        // The restart reads the settings back from the same record store.
        phone = phone.restart();
        assertEquals(true, Phone.get(phone.menu, "musicMuted"));
        assertEquals(false, Phone.get(phone.menu, "effectsMuted"));
    }

    @Test
    public void keyOneStartsAGame() {
        phone.play();
        assertEquals(true, Phone.get(phone.game, "running"));
        // A new board fills rows 0 to 2: 6 + 5 + 6 = 17, since row 1 has a wall in its last cell.
        assertEquals(17, JewelBoard.tileCount);
        assertEquals(0, gameInt("score"));
    }

    @Test
    public void aimResetShootBounceAndStick() {
        phone.play();
        // Holding '6' makes the game thread step the aim up to 42. '2' sets it to 21, the
        // straight-up direction the other shots use, and holding '4' steps it down to 0.
        phone.game.keyPressed('6');
        Phone.await(() -> gameInt("patternIndex") == 42);
        phone.game.keyReleased('6');
        phone.game.keyPressed('2');
        Phone.await(() -> gameInt("patternIndex") == 21);
        phone.game.keyPressed('4');
        Phone.await(() -> gameInt("patternIndex") == 0);
        phone.game.keyReleased('4');
        phone.shoot(4);
        // Aimed hard left, the jewel bounces off the walls 13 times and sticks under row 2.
        assertEquals(42, JewelBoard.tableIndex);
        // Cell 19 is row 3, column 1; the count rises from 17 to 18.
        assertEquals(4, JewelBoard.board[19] & 0x0F);
        assertEquals(18, JewelBoard.tileCount);
    }

    @Test
    public void groupsAreRemovedCutOffJewelsDropTheBoardComesDownAndTheLevelRises() {
        phone.play();
        // The shot lands at 8 and joins 2, 3 and 7; the jewel at 13 hangs from 7 alone.
        Phone.setBoard(8, 3, 3, 1, 1, 3, 3, 0, 1, 0, 0, 0, 0, 0, 2);
        // Eight jewels are laid out, so the count is 8. Setting shotCount to 3 makes this the
        // fourth shot, and 42 cleared is five short of a level.
        Phone.set(phone.game, "shotCount", 3);
        Phone.set(phone.game, "tilesCleared", 42);
        phone.shoot(1);
        // The expected score gives 10 for each of the four grouped jewels and 20 for the one that
        // drops.
        assertEquals(4 * 10 + 20, gameInt("score"));
        // The fourth shot lowers the board: the old top row is now row 1, under a staggered row.
        assertEquals(-1, JewelBoard.board[5]);
        // Old row 0 was 3, 3, 1, 1, 3, 3; its two 1s were removed with the group.
        int[] row1 = {3, 3, 0, 0, 3, 3};
        for (int col = 0; col < 6; col++) {
            assertEquals(row1[col], JewelBoard.board[6 + col] & 0x0F);
        }
        // 4 + 1 jewels reach the 47 of a level.
        assertEquals(1, gameInt("level"));
        // The count of cleared jewels restarts at 0 when the level rises.
        assertEquals(0, gameInt("tilesCleared"));
    }

    @Test
    public void aClearedBoardGivesItsBonus() {
        phone.play();
        // The shot lands at 8, under cells 2 and 3, which makes a group of three type-1 jewels
        // that empties the board.
        Phone.setBoard(2, 0, 0, 1, 1);
        phone.shoot(1);
        assertEquals(0, JewelBoard.tileCount);
        assertEquals(30 + 5000, gameInt("score"));
    }

    @Test
    public void starAndPoundMuteMusicAndEffectsAndAreSaved() {
        phone.play();
        phone.game.keyPressed('*');
        // The second '#' turns effects back on, so only the music stays muted after the restart.
        phone.game.keyPressed('#');
        assertEquals(true, Phone.get(phone.game, "musicMuted"));
        assertEquals(true, Phone.get(phone.game, "effectsMuted"));
        phone.game.keyPressed('#');
        phone.leave();
        phone = phone.restart();
        assertEquals(true, Phone.get(phone.menu, "musicMuted"));
        assertEquals(false, Phone.get(phone.menu, "effectsMuted"));
    }

    @Test
    public void aHigherScoreIsSavedAndShownInTheNextGame() {
        phone.play();
        // The shot removes the three 1s for 30 points, but the 3 in cell 4 stays, so there is no
        // clear bonus.
        Phone.setBoard(3, 0, 0, 1, 1, 3);
        phone.shoot(1);
        phone.leave();
        phone = phone.restart();
        phone.play();
        assertEquals(30, gameInt("highScore"));
    }

    @Test
    public void theLastRowEndsTheGameRetryPlaysAgainAndMainReturnsToTheTitle() {
        phone.play();
        shootIntoLastRow();
        // Retry starts a new game on a fresh 17-jewel board.
        phone.command(phone.game, "retryCommand");
        Phone.await(() -> phone.state() == 1);
        assertEquals(true, Phone.get(phone.game, "running"));
        assertEquals(17, JewelBoard.tileCount);
        shootIntoLastRow();
        phone.leave();
        assertEquals(0, Phone.get(phone.menu, "screen"));

        // Main while the next jewel is being readied.
        phone.play();
        // Setting state 6 while the loop sleeps means it reads that state when it wakes, and
        // leaving must still reach the title.
        Phone.awaitGameLoopAsleep();
        Phone.set(phone.game, "state", 6);
        phone.leave();
        assertEquals(0, Phone.get(phone.menu, "screen"));
    }

    @Test
    public void resumingRedrawsTheGameOnlyWhenItIsOnScreen() throws Exception {
        phone.play();
        // 5 is a value the game would not set itself: startApp resets it to 1 while the game is
        // shown, and leaves it alone once the title is back.
        Phone.set(phone.game, "backgroundDrawn", 5);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.await(() -> gameInt("backgroundDrawn") == 1);
        phone.leave();
        Phone.set(phone.game, "backgroundDrawn", 5);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals(5, gameInt("backgroundDrawn"));
    }

    @Test
    public void soundsHandOver() {
        phone.play();
        Sound[] sounds = (Sound[]) Phone.get(phone.game, "sounds");
        SoundTrack music = (SoundTrack) Phone.get(phone.game, "musicTrack");
        SoundTrack effects = ((SoundTrack[]) Phone.get(phone.game, "effectTracks"))[0];
        // The track reports state 2 only while a looping play runs, so this waits for sounds[0] to
        // loop as music.
        Phone.await(() -> music.getSound() == sounds[0] && music.getState() == 2);
        // While '4' is held, effect track 0 loops sounds[3], and releasing the key stops it.
        phone.game.keyPressed('4');
        assertSame(sounds[3], effects.getSound());
        assertEquals(2, effects.getState());
        phone.game.keyReleased('4');
        assertEquals(1, effects.getState());
        JewelBoard.currentPiece = 4;
        phone.game.keyPressed('5');
        assertSame(sounds[4], effects.getSound());
        // Once the game takes aim again, sounds[3] is back on the effect track.
        Phone.await(() -> phone.state() == 1);
        assertSame(sounds[3], effects.getSound());
        shootIntoLastRow();
        // Game over puts sounds[1] on the music track, and retry loops sounds[0] again.
        assertSame(sounds[1], music.getSound());
        phone.command(phone.game, "retryCommand");
        Phone.await(() -> music.getSound() == sounds[0] && music.getState() == 2);
    }
}
