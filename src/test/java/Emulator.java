import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: runs a MIDlet inside MicroEmulator's Headless host (no window,
 * in-memory RMS, 240x320 display, app properties from app.jad) and presses keys
 * through the emulator's own input path, as its window does for a keyboard key.
 * MicroEmulator keeps static state, so start it once per JVM (Surefire forks
 * one JVM per test class).
 */
final class Emulator {

    // MicroEmulator's default device key codes
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = 42;
    static final int POUND = 35;

    /** How long a key is held down; the game polls its keys once a frame. */
    static final long HOLD_MS = 150;

    /** GameCanvas as MicroEmulator's MIDlet class loader loaded it: the game's state lives there. */
    private static Class<?> gameCanvas;

    private Emulator() {
    }

    static void start() {
        start("GloftBEVO");
    }

    /**
     * Starts the MIDlet class (from the test classpath) with MicroEmulator's own MIDlet class
     * loader, as the README's start does, and returns once its startApp has run and the
     * Displayable it set is shown (setCurrent is queued).
     */
    static void start(String midletClass) {
        String jad = new File("app.jad").getAbsolutePath();
        Headless.main(new String[] {
                "--rms", "memory",
                "--resizableDevice", "240", "320",
                "--propertiesjad", jad,
                midletClass });
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new AssertionError("MIDlet " + midletClass + " did not start (current: " + m + ")");
        }
        try {
            gameCanvas = Class.forName("GameCanvas", false, m.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!waitUntil(() -> current() != null, 10000)) {
            throw new AssertionError("MIDlet " + midletClass + " shows nothing");
        }
    }

    /**
     * Starts the game and walks it to the main menu (screen 8): sound off at the prompt
     * (right soft), then fire on the title once the splash and loading are over.
     */
    static void startToMenu() {
        start();
        await("sound prompt", 1);
        press(SOFT_RIGHT);
        await("title", 4);
        press(FIRE);
        await("main menu", 8);
    }

    /** Fails unless the game's screenId reaches the screen within 20 s. */
    static void await(String what, final int screen) {
        if (!waitUntil(() -> getInt("screenId") == screen, 20000)) {
            throw new AssertionError(what + " (screen " + screen + ") not reached, at " + getInt("screenId"));
        }
    }

    /** The Displayable now shown, or null. */
    static Displayable current() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Presses, holds for HOLD_MS and releases the device key with this MIDP key code. */
    static void press(int keyCode) {
        Device device = DeviceFactory.getDevice();
        J2SEButton button = null;
        for (Enumeration e = device.getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                button = b;
                break;
            }
        }
        if (button == null) {
            throw new IllegalArgumentException("no device key with code " + keyCode);
        }
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        input.buttonPressed(button, '\0');
        sleep(HOLD_MS);
        input.buttonReleased(button, '\0');
        sleep(HOLD_MS); // the release reaches the canvas 50 ms later (repeat-event devices)
    }

    /** Polls the condition every 20 ms; true once it holds, false after timeoutMs. */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    /** Destroys the running MIDlet (its own threads die with the forked JVM). */
    static void stop() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null) {
            try {
                ma.destroyApp(true);
            } catch (Throwable t) {
                // shutting down anyway
            }
        }
    }

    /** Reads a static field of the running game's GameCanvas, private ones included. */
    static Object get(String field) {
        return get(null, field);
    }

    static int getInt(String field) {
        return ((Integer) get(field)).intValue();
    }

    /** Reads a field of a game object (null: a static field of GameCanvas). */
    static Object get(Object owner, String field) {
        try {
            return field(owner, field).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of GameCanvas. */
    static void set(String field, Object value) {
        set(null, field, value);
    }

    /** Sets a field of a game object (null: a static field of GameCanvas). */
    static void set(Object owner, String field, Object value) {
        try {
            field(owner, field).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of GameCanvas, picked by name and argument count. */
    static Object call(String method, Object... args) {
        return call(null, method, args);
    }

    /** Calls a method of a game object (null: a static method of GameCanvas). */
    static Object call(Object owner, String method, Object... args) {
        try {
            for (Method m : type(owner).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = type(owner); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Class<?> type(Object owner) {
        return owner != null ? owner.getClass() : gameCanvas;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
