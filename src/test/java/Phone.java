import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the game as MicroEmulator does, without a window, and plays it through the phone's keys. */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIVE = 53;
    static final int POUND = 35;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** The game the last start began, ended before the next one starts. */
    private static Phone current;

    final MIDlet midlet;
    final GameCanvas game;

    private Phone(MIDlet midlet, GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** A new game session, with an empty record store, left on the title menu. Only reads the Display the game makes. */
    static Phone start() {
        if (current != null) {
            current.end();
        }
        final Object old = MIDletBridge.getCurrentMIDlet();
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HXDL"})).start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            MIDletAccess access = midlet == null || midlet == old ? null : MIDletBridge.getMIDletAccess(midlet);
            DisplayAccess display = access == null ? null : access.getDisplayAccess();
            if (display != null && display.getCurrent() instanceof GameCanvas) {
                Phone phone = new Phone(midlet, (GameCanvas) display.getCurrent());
                phone.waitFor(51);
                return current = phone;
            }
            pause(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** Ends the game by its own quit flag and waits until its loop, HXDL.run, has stopped. */
    private void end() {
        game.quit = true;
        long end = System.currentTimeMillis() + 30000;
        while (looping()) {
            if (System.currentTimeMillis() > end) {
                fail("the game's loop did not end");
            }
            pause(20);
        }
    }

    /** Whether some thread is inside HXDL.run. */
    static boolean looping() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("HXDL") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses each key in turn, giving the game a few frames after each. */
    void press(int... keys) {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            pause(250);
        }
    }

    void waitFor(int state) {
        long end = System.currentTimeMillis() + 60000;
        while (game.state != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + game.state + " never became " + state);
            }
            pause(20);
        }
        pause(300);
    }

    /** Title, new game, through the chapter 1 story to the preparation menu. */
    Phone newGame() {
        press(FIVE);
        waitFor(1600);
        press(FIVE, FIVE, FIVE);
        waitFor(3000);
        return this;
    }

    /** From the preparation menu: the fixed member and the next four, the scene, the map. */
    Phone battle() {
        press(FIVE, DOWN, FIVE, DOWN, FIVE, DOWN, FIVE, DOWN, FIVE, LEFT_SOFT);
        waitFor(1600);
        press(FIVE, FIVE, FIVE, FIVE);
        waitFor(300);
        return this;
    }

    /** Waits until the game has shown a message and taken it away, then gives it back. */
    String message() {
        long end = System.currentTimeMillis() + 5000;
        while ((int) get("messageTime") == 0 && System.currentTimeMillis() < end) {
            pause(20);
        }
        while ((int) get("messageTime") > 0) {
            pause(20);
        }
        return get("message");
    }

    /** Moves a unit to a tile, as the game keeps unit and board in step. */
    void moveUnit(int i, int x, int y) {
        Board board = get("board");
        board.remove(unit(i).x, unit(i).y);
        unit(i).x = (byte) x;
        unit(i).y = (byte) y;
        board.place(x, y, i);
    }

    /** Takes a unit out of the battle. */
    void dropUnit(int i) {
        Board board = get("board");
        board.remove(unit(i).x, unit(i).y);
        unit(i).visible = false;
    }

    Unit unit(int i) {
        return ((Unit[]) get("units"))[i];
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            return (T) field(name).get(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs one of the game's own private methods. */
    Object call(String name, Object... args) {
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(game, args);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
