package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class ScreenUtil {
    // global frame counter: GameLoop advances it once a frame, screens reset it and test it
    public static int frameCounter = 0;
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Random random = new Random();

    public static String currentText;   // login name (phone)
    public static String pendingText;   // chosen server "host:port"
    public static String lastText;      // recharge gateway URL from the login reply
    public static String urlPrefix;
    public static String urlHost;

    // SMS placeholders: no number or text for the billing SMS is known
    private static final String SMS_NUMBER = "10000000000";
    private static final String SMS_ACTIVATE_TEXT = "ACT";
    private static final String SMS_REGISTER_TEXT = "REG";
    private static final String SMS_RECHARGE_TEXT = "PAY ";

    // RMS record stores (one record each)
    private static final String STORE_LOGIN = "login";     // UTF phone, UTF password, UTF server address, int character id
    private static final String STORE_SETUP = "setup";     // byte sound on, byte CMWAP proxy on
    private static final String STORE_SETTING = "setting"; // the six OptionsForm bytes

    private static final String[] KEY_LETTERS = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
    private static int lastEditKey = 0;
    private static int lastEditFrame = 0;

    // Image paths inside the jar (all PNG under /img/):
    //   loadImage(name)        -> /img/<name>.png          e.g. "main/point" -> /img/main/point.png
    //   loadImageById(id)      -> /img/<id>.png            e.g. 13 -> /img/13.png
    //   loadSpriteImage(name)  -> /img/sprite/<name>.png   e.g. "n5" -> /img/sprite/n5.png
    //   loadNpcImage(id)       -> /img/npc/<id>.png        e.g. 7 -> /img/npc/7.png
    // Each returns null when the image is absent.

    // name "main/point" -> /img/main/point.png; null if absent
    public static Image loadImage(String name) {
        return createImage(new StringBuffer("/img/").append(name).append(".png").toString());
    }

    // id 13 -> /img/13.png; null if absent
    public static Image loadImageById(int id) {
        return createImage(new StringBuffer("/img/").append(id).append(".png").toString());
    }

    // name "n5" -> /img/sprite/n5.png; null if absent
    public static Image loadSpriteImage(String name) {
        return createImage(new StringBuffer("/img/sprite/").append(name).append(".png").toString());
    }

    // id 7 -> /img/npc/7.png; null if absent
    public static Image loadNpcImage(int id) {
        return createImage(new StringBuffer("/img/npc/").append(id).append(".png").toString());
    }

    private static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void advanceFrameCounter() {
        ++frameCounter;
    }

    public static Font getDefaultFont() {
        return defaultFont;
    }

    // ---- text ----

    public static int measureTextWidth(String s, Font f) {
        return f.stringWidth(s);
    }

    // Breaks at the "/m" marker and at the width (after the last space, else inside the word).
    public static String[] wrapText(String text, Font f, int width) {
        return wrap(text, f, width, false);
    }

    // As wrapText; "/n".."/w" are 16-px icons and stay whole.
    public static String[] wrapTextWithIcons(String text, Font f, int width) {
        return wrap(text, f, width, true);
    }

    private static String[] wrap(String text, Font f, int width, boolean icons) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            char next = i + 1 < len ? text.charAt(i + 1) : 0;
            if (c == '/' && next == 'm') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                i++;
                continue;
            }
            boolean icon = icons && c == '/' && next >= 'n' && next <= 'w';
            int w = icon ? 16 : f.charWidth(c);
            if (lineWidth + w > width && line.length() > 0) {
                String s = line.toString();
                int space = s.lastIndexOf(' ');
                if (space > 0) {
                    lines.addElement(s.substring(0, space));
                    s = s.substring(space + 1);
                } else {
                    lines.addElement(s);
                    s = "";
                }
                line.setLength(0);
                line.append(s);
                lineWidth = textWidth(s, f, icons);
                if (c == ' ' && line.length() == 0) {
                    continue;
                }
            }
            line.append(c);
            if (icon) {
                line.append(next);
                i++;
            }
            lineWidth += w;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static int textWidth(String s, Font f, boolean icons) {
        int w = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (icons && c == '/' && i + 1 < len && s.charAt(i + 1) >= 'n' && s.charAt(i + 1) <= 'w') {
                w += 16;
                i++;
            } else {
                w += f.charWidth(c);
            }
        }
        return w;
    }

    // ticker: x = startX + offset - ((frameCounter + phase) % period) * step, inside the caller's clip
    public static void drawMarquee(Graphics g, String text, int startX, int y, int offset, int period, int phase, int step, int rgb) {
        g.setColor(rgb);
        g.drawString(text, startX + offset - (frameCounter + phase) % period * step, y, Graphics.TOP | Graphics.LEFT);
    }

    // edit cursor: a vertical line just after text
    public static void drawCaret(Graphics g, String text, int x, int y, int rgb) {
        int cx = x + defaultFont.stringWidth(text) + 1;
        g.setColor(rgb);
        g.drawLine(cx, y, cx, y + defaultFont.getHeight() - 4);
    }

    // Digit glyphs from a bitmap: digit d is the cellW x cellH cell at
    // (srcX + d * cellW, srcY) when horizontal, else at (srcX, srcY + d * cellH).
    // Draws the first count characters of text, advancing cellW each; non-digits leave a gap.
    public static void drawNumber(Graphics g, String text, int x, int y, int count, Image glyphs, int srcX, int srcY, int cellW, int cellH, boolean horizontal) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < count && i < text.length(); i++) {
            int d = text.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                g.setClip(x, y, cellW, cellH);
                if (horizontal) {
                    g.drawImage(glyphs, x - srcX - d * cellW, y - srcY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(glyphs, x - srcX, y - srcY - d * cellH, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += cellW;
        }
    }

    // ---- drawing ----

    public static void fillScreen(Graphics g, int rgb) {
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        g.setColor(rgb);
        g.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    }

    // translucent fill: alpha 0..255 over rgb
    public static void drawAlphaRegion(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        int[] row = new int[w];
        int argb = alpha << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    public static void drawImageCentered(Graphics g, Image img) {
        g.drawImage(img, GameConstants.statusCode / 2, GameConstants.roundTimer / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Nokia DirectGraphics codes: 8192 flip horizontal, 16384 flip vertical, 180 rotate 180
    public static void drawImageAt(Graphics g, Image img, int x, int y, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 8192) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 16384) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == 180) {
            transform = Sprite.TRANS_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // sprite module (srcX, srcY, w, h) drawn at (x, y), mirrored horizontally if asked
    public static void drawFrameRegion(Graphics g, Image img, int srcX, int srcY, int x, int y, int w, int h, boolean mirror) {
        g.drawRegion(img, srcX, srcY, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 16x16 map tile number frame of a tileset laid out row by row
    public static void drawFrame(Graphics g, Image tileset, int frame, int x, int y, boolean flip) {
        int cols = tileset.getWidth() / 16;
        g.drawRegion(tileset, frame % cols * 16, frame / cols * 16, 16, 16, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // floating combat text: {icon = kind (info/1..14; a kind past them, as the party's buff 17, none),
    // sign icon (13 "-" when flag, else 12 "+"), value, mode}
    public static short[] buildFrameData(byte kind, short value, byte mode, boolean flag) {
        short[] data = new short[4];
        data[0] = kind < 15 ? kind : 0;
        data[1] = (short) (flag ? 13 : 12);
        data[2] = value;
        data[3] = mode;
        return data;
    }

    // ---- numbers and bits ----

    public static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int wrapAround(int value, int delta, int n) {
        return ((value + delta) % n + n) % n;
    }

    public static byte getLow6Bits(short v) {
        return (byte) (v & 0x3F);
    }

    public static boolean isBit6Set(short v) {
        return (v & 0x40) != 0;
    }

    public static boolean isBit7Set(short v) {
        return (v & 0x80) != 0;
    }

    public static boolean hasFlag(byte mask, byte bit) {
        return (mask & 1 << bit) != 0;
    }

    public static byte setFlag(byte mask, byte bit, boolean on) {
        return (byte) (on ? mask | 1 << bit : mask & ~(1 << bit));
    }

    // ---- file readers ----

    // u16 little-endian (map files)
    public static int readLittleEndianShort(DataInputStream in) throws IOException {
        int lo = in.readUnsignedByte();
        return lo | in.readUnsignedByte() << 8;
    }

    // map title: u16 little-endian char count, then UTF-16LE chars
    public static String readShortString(DataInputStream in) throws IOException {
        int n = readLittleEndianShort(in);
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) readLittleEndianShort(in));
        }
        return sb.toString();
    }

    // word.table entry: DataInput UTF (u16 big-endian length + modified UTF-8)
    public static String readUtfString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    // ---- RMS ----

    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void saveLogin(String phone, String password, String serverUrl, int charId) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(phone);
            out.writeUTF(password);
            out.writeUTF(serverUrl);
            out.writeInt(charId);
            out.close();
            saveRecord(STORE_LOGIN, bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // restores the fast-login data into AccountForm; false when nothing is saved
    public static boolean loadLogin() {
        byte[] data = loadRecord(STORE_LOGIN);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            AccountForm.loginPhone = in.readUTF();
            AccountForm.loginPassword = in.readUTF();
            AccountForm form = AccountForm.getInstance();
            form.serverAddress = in.readUTF();
            form.selectedCharId = in.readInt();
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // title options: sound and connection mode
    public static void saveSetupInfo() {
        byte[] data = new byte[2];
        data[0] = (byte) (SoundManager.enabled ? 1 : 0);
        data[1] = (byte) (NetConfig.online ? 1 : 0);
        saveRecord(STORE_SETUP, data);
    }

    public static void loadSetupInfo() {
        byte[] data = loadRecord(STORE_SETUP);
        if (data != null) {
            SoundManager.enabled = data[0] == 1;
            NetConfig.online = data[1] == 1;
        }
    }

    public static void saveSettingInfo() {
        byte[] data = new byte[6];
        data[0] = OptionsForm.windowStyleSetting;
        data[1] = OptionsForm.inventoryTabSetting;
        data[2] = OptionsForm.friendsSetting;
        data[3] = OptionsForm.systemInfoSetting;
        data[4] = OptionsForm.playersSetting;
        data[5] = OptionsForm.effectsSetting;
        saveRecord(STORE_SETTING, data);
    }

    public static void loadSettingInfo() {
        byte[] data = loadRecord(STORE_SETTING);
        if (data != null) {
            OptionsForm.windowStyleSetting = data[0];
            OptionsForm.inventoryTabSetting = data[1];
            OptionsForm.friendsSetting = data[2];
            OptionsForm.systemInfoSetting = data[3];
            OptionsForm.playersSetting = data[4];
            OptionsForm.effectsSetting = data[5];
        }
    }

    // ---- text entry (AccountForm, once per key) ----

    // digit keys append while shorter than maxLen; CLEAR (-8) or LEFT (-3) deletes the last char
    public static String editText(String s, byte maxLen) {
        int key = GameCanvas.lastKeyCode;
        if (key >= '0' && key <= '9') {
            if (s.length() < maxLen) {
                s = s + (char) key;
            }
        } else if (key == -8 || key == -3) {
            if (s.length() > 0) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    // multi-tap capitals: 2 = ABC .. 9 = WXYZ; the same key again within 15 frames (about a second) cycles the last letter;
    // 0 and 1 append digits; CLEAR (-8) or LEFT (-3) deletes
    public static String editTextUpper(String s, byte maxLen) {
        int key = GameCanvas.lastKeyCode;
        if (key >= '2' && key <= '9') {
            String letters = KEY_LETTERS[key - '2'];
            int since = frameCounter - lastEditFrame;
            int pos;
            if (key == lastEditKey && since >= 0 && since < 15 && s.length() > 0
                    && (pos = letters.indexOf(s.charAt(s.length() - 1))) >= 0) {
                s = s.substring(0, s.length() - 1) + letters.charAt((pos + 1) % letters.length());
            } else if (s.length() < maxLen) {
                s = s + letters.charAt(0);
            }
            lastEditKey = key;
            lastEditFrame = frameCounter;
            return s;
        }
        lastEditKey = 0;
        return editText(s, maxLen);
    }

    // ---- SMS (through SmsSender; the host's answer is shown as it comes) ----

    // account activation, one SMS per call
    public static void sendSms() {
        report(SmsSender.sendSms(SMS_ACTIVATE_TEXT, SMS_NUMBER));
    }

    // paid registration (gs.ini flag)
    public static void sendRegistrationSms() {
        report(SmsSender.sendSms(SMS_REGISTER_TEXT, SMS_NUMBER));
    }

    // phone top-up for the given number
    public static void connectTo(String phone) {
        report(SmsSender.sendSms(SMS_RECHARGE_TEXT + phone, SMS_NUMBER));
    }

    // SmsSender answers "sent" or the error's message (which may be null)
    private static void report(String answer) {
        UiRenderer.showMessage(String.valueOf(answer), (byte) 2);
    }
}
