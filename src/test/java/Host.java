import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts StuntCat in MicroEmulator's Headless mode in this JVM, presses keys through its display
 * and reads the running GameScreen.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = 49, GAME_B = 51;
    static final int INIT = 0, MENU = 1, LOSE = 3, WIN = 4, BONUS = 5, BONUS_GAME = 6, STAGE_2 = 7, STAGE_2_GAME = 8,
            STAGE_3 = 9, STAGE_7_GAME = 18, OPTIONS = 19, CREDITS = 21;

    /** The key that steering holds down, or 0. */
    private static int held;

    private Host() { }

    static GameScreen start() throws Exception {
        if (StuntCat.cnv == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "StuntCat"});
        }
        waitFor("the game screen", () -> StuntCat.cnv != null);
        return StuntCat.cnv;
    }

    /** Starts the game, or leaves a stage or its intro with GAME_B, and waits for the main menu. */
    static GameScreen menu() throws Exception {
        GameScreen game = start();
        if (state() != INIT && state() != MENU) {
            tap(GAME_B);
        }
        waitFor("the main menu", () -> state() == MENU);
        return game;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 20, condition);
    }

    static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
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
        down(key);
    }

    private static void down(int key) {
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
            down(key);
            release(key);
        }
    }

    /**
     * Waits until a poll that the game has finished saw no keys. Unless the game is paused, the
     * tick's change first lets a poll that is under way finish.
     */
    private static void keysUp() throws Exception {
        if (StuntCat.cnv.updateEnabled) {
            int t = tick();
            waitFor("a tick", () -> tick() != t);
        }
        waitFor("keys up", () -> get(StuntCat.cnv, "keyReady") == Boolean.TRUE);
    }

    /** Waits until the game's update has run n more times. */
    static void ticks(int n) throws Exception {
        int end = tick() + n;
        waitFor(n + " ticks", () -> tick() >= end);
    }

    static int tick() throws Exception {
        return num(StuntCat.cnv, "tick");
    }

    /** Waits for a sprite in the list that lies ahead of the cat and within its reach, the cat kept mid-screen. */
    static Sprite ahead(Vector list, Object except) throws Exception {
        Sprite[] found = new Sprite[1];
        try {
            waitFor("a sprite ahead", 60, () -> (found[0] = find(list, except, 150)) != null || steer(95));
        } finally {
            letGo();
        }
        return found[0];
    }

    /** The first sprite in the list, but except, right of minX and within the reach of the cat's -5 to 190. */
    static Sprite find(Vector list, Object except, int minX) {
        for (Object o : list.toArray()) {
            Sprite s = (Sprite) o;
            if (s != except && s.getX() > minX && s.getY() >= 0 && s.getY() < 205) {
                return s;
            }
        }
        return null;
    }

    /**
     * Holds UP or DOWN while the cat is more than 15 px from y: a touch allows that much, and a
     * released key may still move the cat once. Returns false, to go on steering.
     */
    private static boolean steer(int y) throws Exception {
        int dy = y - num(StuntCat.cnv, "playerY");
        int want = dy > 15 ? DOWN : dy < -15 ? UP : 0;
        if (want != held) {
            letGo();
            if (want != 0) {
                down(want);
            }
            held = want;
        }
        return false;
    }

    private static void letGo() {
        if (held != 0) {
            release(held);
        }
        held = 0;
    }

    /**
     * Plays the cat onto the sprite, of one of the owner's lists, with UP and DOWN. Returns by how
     * much the owner's field changed as the sprite left its list, or null when the sprite passed
     * the cat, left without a change (a bonus item clears the obstacles), or left together with
     * another sprite of the owner's lists that had not passed the cat, whose change would be
     * counted too. While the sprite is there, each look at it calls each.
     */
    static Integer steerOnto(Sprite target, Object owner, String field, Callable<Boolean> each)
            throws Exception {
        Vector seen = new Vector();
        int last = look(owner, field, seen);
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                Vector now = new Vector();
                int value = look(owner, field, now);
                if (!now.contains(target)) {
                    for (Object o : seen.toArray()) {
                        if (o != target && ((Sprite) o).getX() >= -40 && !now.contains(o)) {
                            return null;
                        }
                    }
                    return value == last ? null : Integer.valueOf(value - last);
                }
                seen = now;
                last = value;
                each.call();
                if (target.getX() < -40) {
                    return null;
                }
                steer(target.getY());
                Thread.sleep(10);
            }
            throw new AssertionError("the sprite stayed in its list");
        } finally {
            letGo();
        }
    }

    /**
     * Waits for a moment between two of the game's updates, and returns the owner's field as it
     * stands then, with the sprites of the owner's lists put into sprites. No update runs while
     * updatePending is false, and each one first advances tick.
     */
    private static int look(Object owner, String field, Vector sprites) throws Exception {
        int[] value = new int[1];
        waitFor("a look between two updates", () -> {
            int t = tick();
            sprites.removeAllElements();
            if (get(StuntCat.cnv, "updatePending") == Boolean.TRUE) {
                return false;
            }
            for (Field f : owner.getClass().getDeclaredFields()) {
                if (f.getType() == Vector.class) {
                    sprites.addAll((Vector) get(owner, f.getName()));
                }
            }
            value[0] = num(owner, field);
            return tick() == t;
        });
        return value[0];
    }

    /** Plays the cat onto sprites of the list until it reaches one; returns the change in the field. */
    static int reach(Vector list, Object except, Object owner, String field, Callable<Boolean> each) throws Exception {
        for (int tries = 0; tries < 10; tries++) {
            Integer change = steerOnto(ahead(list, except), owner, field, each);
            if (change != null) {
                return change.intValue();
            }
        }
        throw new AssertionError("no sprite reached changed " + field);
    }

    /** What the game's screen shows now, painted into an image. */
    static Image screen() {
        Image screen = Image.createImage(StuntCat.cnv.getWidth(), StuntCat.cnv.getHeight());
        StuntCat.cnv.paint(screen.getGraphics());
        return screen;
    }

    static int state() throws Exception {
        return num(StuntCat.cnv, "state");
    }

    static int num(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    /** From the main menu, Start and FIRE on stage 2's intro card: the stage is in play. */
    static void play() throws Exception {
        waitFor("Start highlighted", () -> num(StuntCat.cnv, "menuIndex") == 0);
        tap(FIRE);
        waitFor("stage 2's intro", () -> state() == STAGE_2);
        fire(STAGE_2_GAME);
    }

    /** FIRE on a stage's intro card: waits for the stage in the given state to be in play and to have taken FIRE. */
    static void fire(int stage) throws Exception {
        tap(FIRE);
        waitFor("the stage of state " + stage, () -> state() == stage);
        waitFor("FIRE taken", () -> get(StuntCat.cnv, "actionPressed") == Boolean.FALSE);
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
