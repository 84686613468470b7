package com.evrabex.tumo2;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Test harness: runs a MIDlet in MicroEmulator without a window (its NoUi display paints into an
 * image), on a 240x320 device with an in-memory record store. Keys go in as a phone's keys would.
 * MicroEmulator loads the MIDlet's classes in its own class loader, so the game's state is read
 * through that loader (state(...)), never through the test's own copy of the classes.
 * The client's HTTP goes to a local port through the JVM's HTTP proxy setting, so the code's
 * fixed URL (game-server.example:11110) reaches a stand-in on any free port.
 */
public final class Emulator {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    /** The game's own exceptions (a trace whose first frame is its code), printed by its loop or the display, which go on. */
    private static final List<String> gameErrors = Collections.synchronizedList(new ArrayList<String>());

    static {
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            private final StringBuilder line = new StringBuilder();
            private String last = "";

            public synchronized void write(int b) {
                // Every byte still reaches the real stderr first; the capture only watches.
                err.write(b);
                if (b != '\n') {
                    // Bytes are appended one at a time as chars, so non-ASCII text is garbled
                    // here, but the ASCII markers matched below are not affected.
                    line.append((char) b);
                    return;
                }
                // A trace line is recorded only when the line before it names an exception, so
                // usually just the message and its first frame are kept.
                if (line.toString().trim().startsWith("at unnamed.") && last.contains("Exception")) {
                    gameErrors.add(last + " " + line.toString().trim());
                }
                last = line.toString();
                line.setLength(0);
            }
        }, true));
    }
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final Common common;
    private ClassLoader loader;

    private Emulator(String midletClass, RecordStoreManager rms) {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A one-element array lets the context return the display built after it, since
        // J2SEDeviceDisplay needs the context to be built.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the MIDlet's own class, so its class loader
                // finds the files of the MIDlet's jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url); // no browser here; the request counts as taken
                return true;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        common = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--quiet", "--rms", "memory", "--resizableDevice", "240", "320", midletClass));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (rms != null) {
            common.setRecordStoreManager(rms);
        }
    }

    /** Points the JVM's HTTP at the stand-in's port (nothing else leaves this machine). */
    public static void useServer(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    public static Emulator start(String midletClass) {
        return start(midletClass, null);
    }

    /** Starts the MIDlet; with the record store of an earlier run when rms is given. */
    public static Emulator start(String midletClass, RecordStoreManager rms) {
        // The list is static and shared by all runs, so it is emptied here; otherwise one test's
        // errors would fail the next.
        gameErrors.clear();
        Emulator e = new Emulator(midletClass, rms);
        e.common.initMIDlet(true);
        e.waitFor("MIDlet started", new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && MIDletBridge.getMIDletAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess() != null;
            }
        }, 10000);
        // The loader is kept so that state() can still read the game's statics after the MIDlet is
        // destroyed.
        e.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return e;
    }

    public RecordStoreManager recordStore() {
        return common.getRecordStoreManager();
    }

    /** Ends the MIDlet the way the phone does (destroyApp). */
    public void stop() {
        // the game's threads outlive destroyApp: end its polling, or an old run keeps asking the next
        // test's stand-in for the pushes of a character with the same id
        try {
            // The class is loaded through the MIDlet's loader; the test's own copy would be a
            // separate class with separate statics.
            Class.forName("unnamed.SyncThread", true, loader).getField("enabled").setBoolean(null, false);
            // and the requests it still sends (the help prompt, the idle bag report) go to no stand-in: with the same
            // character id they would take the next test's pushes
            Class.forName("unnamed.NetConfig", true, loader).getField("serverUrl").set(null, "http://stopped.invalid:1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a != null) {
            try {
                a.destroyApp(true);
            } catch (Exception e) {
                // it is going anyway
            }
        }
        if (MIDletBridge.getMIDletContext() != null) {
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        }
        // Errors are raised only after shutdown, so a failing run still ends its MIDlet first.
        if (!gameErrors.isEmpty()) {
            throw new AssertionError("the game threw while it ran: " + gameErrors.get(0) + " (" + gameErrors.size() + ")");
        }
    }

    // ------------------------------------------------------------------ keys

    private DisplayAccess access() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** Tells when the MIDlet has taken a key (a game reads keys once a frame); null: a fixed pause. */
    public Check keyTaken;

    /** The game loop's frame count, where the MIDlet has one; null: the key is held a fixed time. */
    public java.util.function.IntSupplier frames;

    /**
     * A key press held for a couple of frames, released, and waited for until the MIDlet took it. On a
     * busy machine a frame can outlast the hold, and a key pressed and released inside one frame is cleared
     * unread: the key stays down until the loop has begun two frames since it went down.
     */
    public void press(int keyCode) {
        access().keyPressed(keyCode);
        holdTwoFrames();
        DisplayAccess access = access();
        if (access == null) {
            return; // the key ended the MIDlet
        }
        access.keyReleased(keyCode);
        waitTaken();
    }

    private void holdTwoFrames() {
        // The frame count is read before the pause, so two whole frames must start after the key
        // went down.
        int pressedAt = frames == null ? 0 : frames.getAsInt();
        sleep(150);
        // The hold is capped at 3 s, so a stalled game loop can't block the press.
        long held = System.currentTimeMillis() + 3000;
        while (frames != null && frames.getAsInt() < pressedAt + 2 && System.currentTimeMillis() < held) {
            sleep(20);
        }
    }

    private void waitTaken() {
        long end = System.currentTimeMillis() + 3000;
        // do-while: there is always at least one 50 ms pause, even with no keyTaken check.
        do {
            sleep(50);
        } while (keyTaken != null && System.currentTimeMillis() < end && !taken());
        sleep(50);
    }

    private boolean taken() {
        try {
            return keyTaken.ok();
        } catch (RuntimeException e) {
            // A check that throws counts as taken, so press does not sit out the full 3 s, for
            // example after the MIDlet ended.
            return true;
        }
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key down (a walk) until the check holds, then lets it go. */
    public void hold(int keyCode, Check until, long ms) {
        // access() is called again in finally, so the release reaches the display that is current
        // at that time.
        access().keyPressed(keyCode);
        try {
            waitFor("key " + keyCode + " held", until, ms);
        } finally {
            access().keyReleased(keyCode);
        }
        sleep(100);
    }

    /** Digits and '*', '#' on the keypad. */
    public void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Chars widen to int key codes: '0'-'9', '*' and '#' are their character codes, while
            // the constants above are negative.
            press(keys.charAt(i));
        }
    }

    /**
     * Chooses a command of the screen on display (a Form's "OK" or "Назад"), as its soft key
     * would. MIDP has no getter for commands; MicroEmulator keeps them in Displayable.getCommands().
     */
    public void command(String label) {
        Displayable d = current();
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (java.util.Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    access().commandAction((Command) c, d);
                    // The pause gives the command's action time to run before the caller looks at
                    // the screen.
                    sleep(200);
                    return;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("command " + label, e);
        }
        throw new AssertionError("no command \"" + label + "\" on " + d);
    }

    /**
     * Fills the first text field of the Form on display. (A phone types it with multi-tap; the
     * text that arrives is the same.)
     */
    public void fill(String text) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField) {
                ((TextField) f.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no text field on " + f);
    }

    /**
     * Types text on the computer's keyboard into MicroEmulator's window, as its window does with each key
     * (SwingDeviceComponent.keyPressed/keyReleased): the key's device button, then the device's input
     * method, which edits the focused text field of the Form on display (and nothing when none has the
     * focus). The device's buttons carry Latin letters, digits and signs, no Cyrillic.
     */
    public void typeText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            windowKey(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(ch), ch);
        }
    }

    /**
     * A key of the computer's keyboard handed on as MicroEmulator's window does (see typeText): a game key
     * (java.awt.event.KeyEvent.VK_RIGHT, VK_ENTER = fire, VK_F1/F2 = soft keys) with ch '\0' reaches the game only
     * while no text field holds the input method; held as press holds a key.
     */
    public void windowKey(int code, char ch) {
        org.microemu.device.j2se.J2SEInputMethod input =
                (org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice().getInputMethod();
        // KeyEvent refuses a null source, so a bare Component serves as one.
        org.microemu.device.j2se.J2SEButton button = input.getButton(new java.awt.event.KeyEvent(new java.awt.Component() {
        }, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch == '\0' ? java.awt.event.KeyEvent.CHAR_UNDEFINED : ch));
        input.buttonPressed(button, ch);
        holdTwoFrames();
        input.buttonReleased(button, ch);
        waitTaken();
    }

    // ------------------------------------------------------------------ screens

    public Displayable current() {
        return access().getCurrent();
    }

    /** The text of the alert on screen, or null. */
    public String alert() {
        Displayable d = current();
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /** A static field of a MIDlet class, as the MIDlet's own class loader sees it (also after it ended). */
    public Object state(String className, String field) {
        try {
            // Initializing the class runs its static setup in the MIDlet's loader if nothing has
            // loaded it yet.
            Field f = Class.forName(className, true, loader).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    public int intState(String className, String field) {
        return ((Number) state(className, field)).intValue();
    }

    public interface Check {
        boolean ok();
    }

    /** Waits for a screen or a state; on timeout saves the screen to target/ and fails. */
    public void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                // A check that throws counts as not ready yet, and polling goes on until the
                // timeout.
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet (class not loaded, screen not built)
            }
            sleep(50);
        }
        // Anything outside Latin letters and digits, Cyrillic included, becomes an underscore in
        // the file name.
        String shot = screenshot(what.replaceAll("[^A-Za-z0-9]+", "_"));
        throw new AssertionError("timed out waiting for: " + what + " (screen: " + shot + ")");
    }

    /** Waits until a static int field of the game has the value. */
    public void waitState(final String className, final String field, final int value, long ms) {
        waitFor(className + "." + field + " == " + value, new Check() {
            public boolean ok() {
                return intState(className, field) == value;
            }
        }, ms);
    }

    /** Waits for an alert whose text contains the words. */
    public String waitAlert(final String words, long ms) {
        waitFor("alert \"" + words + "\"", new Check() {
            public boolean ok() {
                String a = alert();
                return a != null && a.contains(words);
            }
        }, ms);
        return alert();
    }

    /** The last painted screen as an image (null before the first paint). */
    public BufferedImage screen() {
        J2SEMutableImage m = (J2SEMutableImage) display.getDisplayImage();
        return m == null ? null : (BufferedImage) m.getImage();
    }

    public String screenshot(String name) {
        try {
            BufferedImage img = screen();
            if (img == null) {
                return "none";
            }
            File f = new File("target/screens/" + name + ".png");
            // mkdirs creates target/screens on the first failing wait.
            f.getParentFile().mkdirs();
            ImageIO.write(img, "png", f);
            return f.getPath();
        } catch (Exception e) {
            return "not saved: " + e;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the caller can still see it after the shortened
            // sleep.
            Thread.currentThread().interrupt();
        }
    }
}
