/*
 * Reads values in sequence from the data array, with each read starting at offset and moving it
 * past what it read, so reads must follow the record's layout in order; the public fields hold
 * values that callers fill in.
 */
package unnamed;

public final class RecordReader {
    public short itemId = -1;
    public int value = 0;
    public short count = 0;
    public byte type = -1;
    public byte level = -1;
    public byte flags = 0;
    public byte[] data;
    public short offset = 0;

    public static byte recordSize() {
        return 8;
    }

    public final byte readByte() {
        byte b = this.data[this.offset];
        ++this.offset;
        return b;
    }

    public final short readShort() {
        short s = ByteCodec.readShort(this.offset, this.data);
        this.offset += 2;
        return s;
    }

    public final int readUnsignedShort() {
        // Masks the result to 0..65535, so a stored -1 reads as 65535.
        return this.readShort() & 65535;
    }

    public final int readInt() {
        int i = ByteCodec.readInt(this.offset, this.data);
        this.offset += 4;
        return i;
    }

    /**
     * Advances by the unsigned byte at offset plus 2: a byte of -16 counts as 240 and moves offset
     * by 242. ASCII strings use the same rule.
     */
    public final String readUtfString() {
        String s = ByteCodec.readUtf8String(this.offset, this.data);
        int len;
        if ((len = this.data[this.offset]) < 0) {
            len += 256;
        }
        this.offset += len + 2;
        return s;
    }

    public final String readAsciiString() {
        String r = ByteCodec.readString(this.offset, this.data);
        int len;
        if ((len = this.data[this.offset]) < 0) {
            len += 256;
        }
        this.offset += len + 2;
        return r;
    }

    public final byte[] readBytes(short n) {
        byte[] b = new byte[n];
        System.arraycopy(this.data, this.offset, b, 0, n);
        this.offset += n;
        return b;
    }
}
