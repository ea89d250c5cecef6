import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in this JVM, in MicroEmulator's headless device, and reaches into it: the
 * game's classes live in the MIDlet class loader, so their statics are read and set through it,
 * and keys go to the current canvas as the host sends them.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    public static MIDlet midlet;
    public static ClassLoader loader;

    private Emulator() {
    }

    public static void start() throws Exception {
        start("memory");
    }

    /** Starts the game with the record stores in memory, or in files under user.home. */
    public static synchronized void start(String rms) throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "device/handset.xml", "--rms", rms, "--appclasspath",
            "target/classes", "--appclasspath", "target/test-classes", "Midlet"});
        waitFor("the MIDlet", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Midlet");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public static Object get(String cls, String field) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** An instance field of a game object. */
    public static Object of(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The title menu's field, read on GameCanvas.menuScreen. */
    public static int menu(String field) throws Exception {
        Object menu = get("GameCanvas", "menuScreen");
        return menu == null ? -999 : ((Number) of(menu, field)).intValue();
    }

    public static int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    public static void set(String cls, String field, Object value) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of a game class, or of a test class loaded beside the game. */
    public static Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    /** Calls an instance method of a game object, as getPosX(0) on GameCanvas.hero. */
    public static Object ask(Object target, String method, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A number that an instance method of a static game object answers. */
    public static int ask(String cls, String field, String method, Object... args) throws Exception {
        return ((Number) ask(get(cls, field), method, args)).intValue();
    }

    /** The colour (0xRRGGBB) of a pixel of one frame that the game paints. */
    public static int pixel(int x, int y) throws Exception {
        return ((int[]) call("Inside", "frame", canvas()))[y * 240 + x];
    }

    /** The game's canvas. */
    public static Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static void send(String method, int code) throws Exception {
        Object current = canvas();
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(current, code);
    }

    public static void press(int code) throws Exception {
        send("keyPressed", code);
    }

    public static void release(int code) throws Exception {
        send("keyReleased", code);
    }

    /** Presses and releases a key, with a few frames around each. */
    public static void tap(int code) throws Exception {
        press(code);
        Thread.sleep(150);
        release(code);
        Thread.sleep(150);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the title menu's field reaches at least the value. */
    public static void waitForMenu(final String field, final int atLeast) throws Exception {
        waitFor("MenuScreen." + field + " >= " + atLeast, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return menu(field) >= atLeast;
            }
        });
    }

    /** Answers the music prompt once the intro is over. */
    public static void answerMusic(boolean on) throws Exception {
        waitFor("GameCanvas", "screenState", 3);
        waitForMenu("frame", 55);
        tap(on ? SOFT_LEFT : SOFT_RIGHT);
    }

    /** Opens an entry of the title menu. */
    public static void openTitleEntry(int entry) throws Exception {
        waitForMenu("stage", 9);
        while (num("GameCanvas", "worldIndex") != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Opens the pause menu with the right soft key and waits for its pop-up. */
    public static void openPause() throws Exception {
        tap(SOFT_RIGHT);
        waitFor("GameCanvas", "screenState", 12);
        waitFor("the pause menu's pop-up", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Number) of(canvas(), "pauseMenuFrame")).intValue() > 8;
            }
        });
    }

    /** Chooses an entry of the open pause menu. */
    public static void pauseEntry(int entry) throws Exception {
        while (((Number) of(canvas(), "pauseMenuIndex")).intValue() != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Plays the open level, which needs nothing placed, until its level select opens. */
    public static void playToWin() throws Exception {
        tap(SOFT_LEFT);
        waitFor("GameCanvas", "gameState", -3);
        Thread.sleep(600);
    }

    /** From the title menu (music prompt answered or not), opens level stage-level of stage 1. */
    public static void openFirstStageLevel(int level) throws Exception {
        waitFor("GameCanvas", "screenState", 3);
        waitForMenu("frame", 55);
        if (menu("stage") == 0) {
            tap(SOFT_RIGHT);
        }
        waitForMenu("stage", 9);
        while (num("GameCanvas", "worldIndex") != 1) {
            tap(DOWN);
        }
        tap(FIRE);
        chooseOnMap(level);
    }

    /** On the world map: opens the pop-up, moves down to the level, and opens it. */
    public static void chooseOnMap(int level) throws Exception {
        tap(FIRE);
        waitForMenu("stage", 8);
        for (int i = 0; i < level; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        enterLoadedLevel();
    }

    /** Waits for the loading screen to finish, then opens the level with a key. */
    public static void enterLoadedLevel() throws Exception {
        waitFor("GameCanvas", "screenState", 5);
        waitFor("GameCanvas", "isLoading", false);
        tap(FIRE);
        waitFor("GameCanvas", "screenState", 2);
    }

    /** Waits until a static of a game class equals the value. */
    public static void waitFor(final String cls, final String field, final Object value) throws Exception {
        waitFor(cls + "." + field + " == " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return String.valueOf(get(cls, field)).equals(String.valueOf(value));
            }
        });
    }
}
