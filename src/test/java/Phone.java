/*
 * Drives the real game as a test fixture: start launches the MIDlet in MicroEmulator's headless
 * mode and loads MainGameCanvas through the MIDlet's own class loader, so reflection reads the
 * running game's statics and not a copy on the test class path. get and its int helpers read those
 * fields, with instance fields taken from the canvas held in cMIDlet. Keys go in through the
 * emulator's DisplayAccess, and the game's frameCounter paces every step. All waits poll the wall
 * clock, so each has a limit in seconds. A new start replaces the shared game class, and every
 * later call reads the new game.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Runs the real game in MicroEmulator's headless mode, presses its keys and reads its statics.
class Phone {
    /**
     * Negative codes are the direction, fire and soft keys; digit keys are passed as their
     * characters, as in press('3').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Class<?> game;

    static void start(String rms) throws Exception {
        start(rms, "target/classes");
    }

    static void start(String rms, String classes) throws Exception {
        // The old MIDlet is kept so that after a restart the wait holds out for the new instance
        // and does not return on the one that is ending.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", rms, "--resizableDevice", "240", "320", "--propertiesjad", "game.jad",
                "-appclasspath", classes, "cMIDlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != previous, 20);
        // The class has to come from the MIDlet's loader; a MainGameCanvas on the test class path
        // would be a different class with its own statics.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("MainGameCanvas");
    }

    // start, answer the sound question and reach the main menu
    // the right soft key on a quit question ends the MIDlet; the game is then started again on its saved record
    static void answerYesAndRestart() throws Exception {
        // The key goes straight to the display and not through press, whose frame wait comes after
        // the key and so after the run loop has ended.
        display().keyPressed(RIGHT_SOFT);
        waitFor("the end of the run loop", () -> num("screenState") == -1, 10);
        Thread.sleep(1000);
        // Started again on the "file" store, the game reads the record written before it quit.
        start("file");
        toMenu(true);
    }

    static void toMenu(boolean sound) throws Exception {
        // The first wait is long because it covers startup up to the sound question, state 24;
        // RIGHT_SOFT answers yes and LEFT_SOFT no, as StartTest's soundEnabled check shows.
        waitFor("the sound question", () -> num("screenState") == 24, 60);
        press(sound ? RIGHT_SOFT : LEFT_SOFT);
        // Waiting for inputDelay 0 as well keeps the next press from falling into the menu's input
        // delay.
        waitFor("the main menu", () -> num("screenState") == 4 && num("inputDelay") == 0, 30);
    }

    static Object get(String name) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields are read without an owner, and all others from the canvas instance;
            // getDeclaredField finds only fields declared on MainGameCanvas itself.
            if (Modifier.isStatic(field.getModifiers())) {
                return field.get(null);
            }
            return field.get(canvas());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static Object canvas() throws Exception {
        // cMIDlet comes from the same loader as game, so its canvas field is the running instance.
        Field canvas = game.getClassLoader().loadClass("cMIDlet").getDeclaredField("canvas");
        canvas.setAccessible(true);
        return canvas.get(null);
    }

    static int num(String name) {
        Object value = get(name);
        // Booleans come back as 1 or 0, so flag and the waits treat every field as an int.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static boolean flag(String name) {
        return num(name) != 0;
    }

    static int at(String name, int index) {
        // Array.get boxes elements of primitive arrays, so int, byte and boolean arrays all work
        // here.
        Object value = Array.get(get(name), index);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static Object actor(String name) {
        return get(name);
    }

    static int field(Object actor, String name) {
        try {
            Field field = actor.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(actor);
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static int pixel(String image, int x, int y) {
        int[] rgb = new int[1];
        try {
            Object value = get(image);
            // The argument list follows MIDP's Image.getRGB (data, offset, scan length, x, y,
            // width, height), so this copies the one pixel at (x, y) into rgb[0].
            value.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                    .invoke(value, rgb, 0, 1, x, y, 1, 1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return rgb[0];
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void frames(int count) {
        // end is fixed before waiting, so this counts count frames from now; e.g. at frameCounter
        // 100, frames(5) returns once it reads 105 or more.
        int end = num("frameCounter") + count;
        waitFor(count + " frames", () -> num("frameCounter") >= end, 30);
    }

    // a key pressed once, when the game takes input again
    static void press(int code) {
        // A key sent during the input delay could be lost, so press waits for inputDelay 0 first.
        waitFor("input", () -> num("inputDelay") == 0, 10);
        display().keyPressed(code);
        // Two frames with the key down and two more after release let the game see both, so a
        // following press is a new key.
        frames(2);
        display().keyReleased(code);
        frames(2);
    }

    static void hold(int code) {
        waitFor("input", () -> num("inputDelay") == 0, 10);
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
        frames(2);
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) {
        // The condition is tested before the deadline, so a condition that already holds returns
        // at once; otherwise it polls every 10 ms and fails the test with what when time runs out.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
