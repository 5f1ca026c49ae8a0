import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts StuntCat in MicroEmulator's Headless mode in this JVM, presses keys through its display
 * and reads the running GameScreen.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = 49, GAME_B = 51;
    static final int INIT = 0, MENU = 1, LOSE = 3, WIN = 4, BONUS = 5, BONUS_GAME = 6, STAGE_2 = 7, STAGE_2_GAME = 8,
            STAGE_3 = 9, STAGE_7 = 17, STAGE_7_GAME = 18, OPTIONS = 19, CREDITS = 21;

    private Host() { }

    static GameScreen start() throws Exception {
        if (StuntCat.cnv == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "StuntCat"});
        }
        waitFor("the game screen", () -> StuntCat.cnv != null);
        return StuntCat.cnv;
    }

    /** Starts the game and waits for the main menu. */
    static GameScreen menu() throws Exception {
        GameScreen game = start();
        waitFor("the main menu", () -> state() == MENU);
        return game;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A key held down, once the game has seen all keys up: it sees the key on each poll until release. */
    static void press(int key) throws Exception {
        keysUp();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * A short press, once the game has seen all keys up: its next poll sees the key exactly once,
     * as getKeyStates, which locks the canvas, cannot run between press and release.
     */
    static void tap(int key) throws Exception {
        keysUp();
        synchronized (StuntCat.cnv) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            release(key);
        }
    }

    private static void keysUp() throws Exception {
        waitFor("keys up", () -> get(StuntCat.cnv, "keyReady") == Boolean.TRUE);
    }

    /** Waits until the game's update has run n more times. */
    static void ticks(int n) throws Exception {
        int end = tick() + n;
        waitFor(n + " ticks", () -> tick() >= end);
    }

    static int tick() throws Exception {
        return ((Integer) get(StuntCat.cnv, "tick")).intValue();
    }

    static int state() throws Exception {
        return ((Integer) get(StuntCat.cnv, "state")).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
