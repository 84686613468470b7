package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

// Text wrapping: "/m" always breaks the line, width breaks after the last space.
public class ScreenUtilTest {

    /**
     * The device in place before these tests; it is put back after all of them.
     */
    private static Device saved;

    // a device whose font is 6 px per character, so widths are plain counts
    @BeforeClass
    public static void fixedWidthFont() throws Exception {
        saved = DeviceFactory.getDevice();
        // Every character is 6 px wide, so 60 px holds exactly 10 characters. The empty init loads
        // no fonts.
        final FontManager fonts = new FontManager() {
            public void init() { }
            public int charWidth(Font f, char c) { return 6; }
            public int charsWidth(Font f, char[] c, int off, int len) { return 6 * len; }
            public int getBaselinePosition(Font f) { return 10; }
            public int getHeight(Font f) { return 12; }
            public int stringWidth(Font f, String s) { return 6 * s.length(); }
        };
        setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        // Any other Device method gets null. A method that returns a primitive
                        // would throw NullPointerException instead, so the code under test must
                        // reach only the font manager.
                        return m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    @AfterClass
    public static void restoreDevice() throws Exception {
        setDevice(saved);
    }

    // sets the device as is (DeviceFactory.setDevice would init it, and refuses null)
    private static void setDevice(Device d) throws Exception {
        // Writes the private static field by name. This breaks if DeviceFactory renames it.
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        f.set(null, d);
    }

    private static String[] wrap(String text, int width) {
        return ScreenUtil.wrapText(text, ScreenUtil.defaultFont, width);
    }

    @Test
    public void breaksAtMarker() {
        // Two markers in a row leave an empty line between them.
        assertArrayEquals(new String[] { "one", "two", "", "three" }, wrap("one/mtwo/m/mthree", 50000));
    }

    @Test
    public void breaksAtWidthAfterLastSpace() {
        // 10 chars fit in 60 px
        assertArrayEquals(new String[] { "aaa bbb", "cccc dd" }, wrap("aaa bbb cccc dd", 60));
    }

    @Test
    public void longWordBreaksInside() {
        // At 36 px (6 characters) a word with no space is cut at the width.
        assertArrayEquals(new String[] { "abcdef", "ghij" }, wrap("abcdefghij", 36));
    }

    @Test
    public void iconsCountSixteenAndStayWhole() {
        // "/n" is 16 px: "ab/n" = 28 px fits 30, the next "/o" does not
        assertArrayEquals(new String[] { "ab/n", "/oc" }, ScreenUtil.wrapTextWithIcons("ab/n/oc", ScreenUtil.defaultFont, 30));
    }

    // the party buff's kinds (MapScreen.applyEffect: 2 .. 17) index the 15 info images GameLoader loads
    @Test
    public void combatTextIconsStayAmongTheInfoImages() {
        assertEquals(14, ScreenUtil.buildFrameData((byte) 14, (short) 5, (byte) 2, false)[0]);
        // Kind 17 falls past the last of the 15 images (index 14), and the expected value is 0.
        assertEquals(0, ScreenUtil.buildFrameData((byte) 17, (short) 5, (byte) 2, false)[0]);
    }
}
