/*
 * Reads text and binary data from JAR resources or stored records and decodes item names and
 * descriptions from item.bin. Strings there are word-coded: a length byte followed by short
 * indices into a word table that readWords loads from /bin/word.table on first use and caches.
 * findItemName and findItemDescription rescan item.bin from the start on each call, skipping the
 * variable-length fields of records that do not match. getInstance lazily creates the one shared
 * instance those lookups use to open the file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResources {
    private static TextResources instance;
    private String[] wordTable;

    /**
     * Resources start with a 2-byte header, then each pair of bytes is one little-endian UTF-16
     * unit, e.g. 0x41 0x00 gives 'A'. The data after the header must be of even length, since each
     * step also reads raw[i+1]. A resource that cannot be read gives null.
     */
    public final String loadText(String resourceName) {
        byte[] raw;
        String result = null;
        if ((raw = readResource(resourceName)) != null) {
            int rawLen = raw.length;
            StringBuffer sb = new StringBuffer("");
            // Skip the 2-byte header, then read little-endian UTF-16 chars
            for (int i = 2; i < rawLen; i += 2) {
                sb.append((char) ((raw[i] & 0xff) + ((raw[i + 1] & 0xff) << 8)));
            }
            result = sb.toString();
        }
        return result;
    }

    public static TextResources getInstance() {
        if (instance == null) {
            instance = new TextResources();
        }
        return instance;
    }

    /**
     * Reads the whole resource in 128-byte chunks; any exception, including a missing resource for
     * which getResourceAsStream returns null, gives null.
     */
    private byte[] readResource(String resourceName) {
        byte[] result;
        try {
            InputStream is = getClass().getResourceAsStream(
                    new StringBuffer("/").append(resourceName).toString());
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] chunk = new byte[128];
            int nRead;
            while ((nRead = is.read(chunk)) != -1) {
                bos.write(chunk, 0, nRead);
            }
            result = bos.toByteArray();
            is.close();
            bos.close();
        } catch (Exception e) {
            result = (byte[]) null;
        }
        return result;
    }

    /**
     * fromJar false reads a stored record through ScreenUtil.loadRecord and gives null when it is
     * absent; true opens /bin/path from the JAR.
     */
    public final DataInputStream openStream(boolean fromJar, String path) {
        DataInputStream result;
        if (!fromJar) {
            byte[] record;
            if ((record = ScreenUtil.loadRecord(path)) == null)
                return null;
            result = new DataInputStream(new ByteArrayInputStream(record));
        } else {
            result = new DataInputStream(getClass().getResourceAsStream(
                    new StringBuffer("/bin/").append(path).toString()));
        }
        return result;
    }

    public final DataInputStream openResource(String path) {
        DataInputStream dis;
        return dis = new DataInputStream(getClass().getResourceAsStream(
                new StringBuffer("/").append(path).toString()));
    }

    /**
     * Scans item.bin linearly. Each record is read as: short id, word-coded name, 10 bytes, a
     * count byte and that many 2-byte values, word-coded description, 4 bytes, a count byte and
     * that many bytes, then a count byte and that many 8-byte entries. The layout must match
     * exactly, since each skipped record positions the next id. Gives null when the id is absent
     * or an IOException occurs.
     */
    public final String findItemName(short itemId) {
        try {
            DataInputStream dis;
            short count = (dis = getInstance().openStream(true, "item.bin")).readShort();
            for (short i = 0; i < count; i++) {
                short curId;
                if ((curId = dis.readShort()) == itemId) {
                    String name = readWords(dis);
                    dis.close();
                    return name;
                }
                // skip name
                readWords(dis);
                dis.skip(10L);
                byte skipCount = dis.readByte();
                for (byte j = 0; j < skipCount; j++) {
                    dis.skip(2L);
                }
                // skip description
                readWords(dis);
                dis.skip(4L);
                skipCount = dis.readByte();
                for (byte j = 0; j < skipCount; j++) {
                    dis.skip(1L);
                }
                skipCount = dis.readByte();
                for (byte j = 0; j < skipCount; j++) {
                    dis.skip(8L);
                }
            }
            dis.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same record layout as findItemName, but on a match skips the name fields to
     * return the description.
     */
    public final String findItemDescription(short itemId) {
        try {
            DataInputStream dis;
            short count = (dis = getInstance().openStream(true, "item.bin")).readShort();
            for (short i = 0; i < count; i++) {
                short curId;
                if ((curId = dis.readShort()) == itemId) {
                    // skip name
                    readWords(dis);
                    dis.skip(10L);
                    byte skipCount = dis.readByte();
                    for (byte j = 0; j < skipCount; j++) {
                        dis.skip(2L);
                    }
                    String desc = readWords(dis);
                    dis.close();
                    return desc;
                }
                // skip name
                readWords(dis);
                dis.skip(10L);
                byte skipCount = dis.readByte();
                for (byte j = 0; j < skipCount; j++) {
                    dis.skip(2L);
                }
                // skip description
                readWords(dis);
                dis.skip(4L);
                skipCount = dis.readByte();
                for (byte j = 0; j < skipCount; j++) {
                    dis.skip(1L);
                }
                skipCount = dis.readByte();
                for (byte j = 0; j < skipCount; j++) {
                    dis.skip(8L);
                }
            }
            dis.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final String readWords(DataInputStream in) {
        StringBuffer sb = new StringBuffer();
        // The table is loaded on first use and kept for the instance's lifetime.
        if (wordTable == null) {
            wordTable = loadWordTable();
        }

        try {
            short count;
            // The length byte is signed: 0..127 are taken as is and negative values become
            // abs+128, so -1 is 129 and -128 is 256.
            if ((count = in.readByte()) < 0) {
                count = (short) (Math.abs(count) + 128);
            }
            short[] ids = new short[count];
            for (short i = 0; i < count; i++) {
                ids[i] = in.readShort();
                // Each short indexes wordTable and the words are joined with no separator; on an
                // IOException the text read so far is returned.
                sb.append(wordTable[ids[i]]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    private String[] loadWordTable() {
        String[] words = (String[]) null;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                "/bin/word.table"));

        try {
            short count;
            // word.table holds a short count then that many strings; on an IOException the array
            // may be partly filled, or null if the count itself failed.
            words = new String[count = dis.readShort()];

            for (short i = 0; i < count; i++) {
                words[i] = ScreenUtil.readUtfString(dis);
            }

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return words;
    }
}
