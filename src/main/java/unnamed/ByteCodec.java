package unnamed;

// Network codec. All numbers are little-endian (low byte first), in both directions.
// A string is a u16 length (little-endian) followed by that many bytes; RecordReader
// takes the length from the first byte and skips length + 2.
public final class ByteCodec {

    public static byte[] byteToBytes(byte b) {
        byte[] r = new byte[1];
        r[0] = b;
        return r;
    }

    public static byte[] shortToBytes(short s) {
        byte[] r = new byte[2];
        r[0] = (byte) s;
        r[1] = (byte) (s >> 8);
        return r;
    }

    public static byte[] intToBytes(int i) {
        byte[] r = new byte[4];
        r[0] = (byte) i;
        r[1] = (byte) (i >> 8);
        r[2] = (byte) (i >> 16);
        r[3] = (byte) (i >> 24);
        return r;
    }

    // UTF-8 bytes behind a u16 length
    public static byte[] stringToBytes(String s) {
        byte[] text;
        try {
            text = s.getBytes("UTF-8");
        } catch (Exception e) {
            text = s.getBytes();
        }
        byte[] r = new byte[text.length + 2];
        r[0] = (byte) text.length;
        r[1] = (byte) (text.length >> 8);
        System.arraycopy(text, 0, r, 2, text.length);
        return r;
    }

    public static short readShort(int off, byte[] d) {
        return (short) ((d[off] & 0xff) | (d[off + 1] & 0xff) << 8);
    }

    public static int readInt(int off, byte[] d) {
        return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8 | (d[off + 2] & 0xff) << 16 | (d[off + 3] & 0xff) << 24;
    }

    // single-byte characters
    public static String readString(int off, byte[] d) {
        int len = d[off] & 0xff;
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            sb.append((char) (d[off + 2 + i] & 0xff));
        }
        return sb.toString();
    }

    public static String readUtf8String(int off, byte[] d) {
        int len = d[off] & 0xff;
        try {
            return new String(d, off + 2, len, "UTF-8");
        } catch (Exception e) {
            return new String(d, off + 2, len);
        }
    }

    // entry of a batch (id 161): s16 length, s16 id, s32 value, byte type, then the body
    public static byte[] packShortRecord(RecordReader r) {
        byte[] out = new byte[r.count + 9];
        System.arraycopy(shortToBytes(r.count), 0, out, 0, 2);
        System.arraycopy(shortToBytes(r.itemId), 0, out, 2, 2);
        System.arraycopy(intToBytes(r.value), 0, out, 4, 4);
        out[8] = r.type;
        if (r.count > 0) {
            System.arraycopy(r.data, 0, out, 9, r.count);
        }
        return out;
    }

    // packet: s16 id, s16 length, s32 value, byte unused, flags, type, level, then the body
    public static byte[] packLongRecord(RecordReader r) {
        byte[] out = new byte[r.count + 12];
        System.arraycopy(shortToBytes(r.itemId), 0, out, 0, 2);
        System.arraycopy(shortToBytes(r.count), 0, out, 2, 2);
        System.arraycopy(intToBytes(r.value), 0, out, 4, 4);
        out[9] = r.flags;
        out[10] = r.type;
        out[11] = r.level;
        if (r.count > 0) {
            System.arraycopy(r.data, 0, out, 12, r.count);
        }
        return out;
    }
}
