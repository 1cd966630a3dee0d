import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/**
 * Runs PzBb in MicroEmulator without a window, the way the phone starts it, and reads the state
 * that the screens keep to themselves.
 */
final class Phone {
    final PzBb midlet;
    final MenuCanvas menu;
    final GameCanvas game;

    private Phone() {
        midlet = (PzBb) MIDletBridge.getCurrentMIDlet();
        await(() -> current() != null);
        menu = (MenuCanvas) current();
        game = (GameCanvas) get(menu, "gameCanvas");
    }

    /** Starts PzBb on a new phone with an empty record store and the given suite descriptor. */
    static Phone start(String jad) {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "PzBb"});
        return new Phone();
    }

    static Phone start() {
        return start("PzBb.jad");
    }

    /** Exits PzBb and starts it again on the same phone, with the same record store. */
    Phone restart() {
        midlet.notifyDestroyed();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Tells whether the named command is among the soft keys that the screen offers. */
    static boolean offers(Displayable screen, String name) {
        boolean offered = false;
        for (Object ui : ((DisplayableUI) get(screen, Displayable.class, "ui")).getCommandsUI()) {
            offered |= ((CommandUI) ui).getCommand() == get(screen, name);
        }
        return offered;
    }

    /** Chooses the named command, which the screen must offer. */
    void command(Displayable screen, String name) {
        if (!offers(screen, name)) {
            throw new AssertionError(name + " is not offered");
        }
        ((CommandListener) screen).commandAction((Command) get(screen, name), screen);
    }

    /** The state of the game: 1 while it takes aim, 2 to 6 while a shot is played, below 0 after it. */
    int state() {
        return (Integer) get(game, "state");
    }

    /** Starts a game from the title and waits until it takes aim. */
    void play() {
        menu.keyPressed('1');
        await(() -> current() == game && state() == 1);
    }

    /** Shoots the given jewel type straight up and waits until the next one is ready. */
    void shoot(int type) {
        await(() -> state() == 1);
        JewelBoard.currentPiece = type;
        game.keyPressed('5');
        await(() -> state() != 2 && state() < 3);
    }

    /** Leaves a running game for the title. */
    void leave() {
        if (MIDletBridge.getCurrentMIDlet() == midlet && current() == game) {
            command(game, "mainCommand");
            await(() -> current() == menu);
        }
    }

    /** Waits until the game's thread has just gone to sleep, before it reads the state again. */
    static void awaitGameLoopAsleep() {
        Thread[] loop = new Thread[1];
        await(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                        loop[0] = thread.getKey();
                    }
                }
            }
            return loop[0] != null;
        });
        while (loop[0].getState() == Thread.State.TIMED_WAITING) {
        }
        while (loop[0].isAlive() && loop[0].getState() != Thread.State.TIMED_WAITING) {
        }
    }

    static Object get(Object owner, String name) {
        return get(owner, owner.getClass(), name);
    }

    static Object get(Object owner, Class<?> type, String name) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lays out a board of 10 rows of 6 cells with the odd rows staggered, holding the given jewels
     * from the top left, the given number of them.
     */
    static void setBoard(int tiles, int... jewels) {
        int[] board = new int[60];
        System.arraycopy(jewels, 0, board, 0, jewels.length);
        for (int wall = 11; wall < 60; wall += 12) {
            board[wall] = -1;
        }
        JewelBoard.board = board;
        JewelBoard.tileCount = tiles;
    }
}
