/*
 * Packs RecordReader requests with ByteCodec.packLongRecord and reads them back through
 * SyncThread's private static readPacket, reached by reflection, checking each header field and
 * the body. request builds a record and body joins a string and an int encoding. The second test
 * goes through SyncThread's static queue: two enqueued requests come out of dequeuePacket as one
 * record. That record is then checked entry by entry.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

// Requests packed by ByteCodec must come back whole through SyncThread's packet reader.
public class ByteCodecTest {

    /**
     * count is set from the body length so the reader knows how many body bytes follow; flags 3
     * and level 7 are fixed values the tests check on the way back.
     */
    private static RecordReader request(int id, int value, int type, byte[] body) {
        RecordReader r = new RecordReader();
        r.itemId = (short) id;
        r.value = value;
        r.type = (byte) type;
        r.flags = 3;
        r.level = 7;
        r.count = (short) body.length;
        r.data = body;
        return r;
    }

    /**
     * readPacket is static, so it is invoked with a null receiver; it fills the fresh RecordReader
     * from a stream over the packed bytes.
     */
    private static RecordReader readBack(byte[] wire) throws Exception {
        Method m = SyncThread.class.getDeclaredMethod("readPacket", DataInputStream.class, RecordReader.class);
        m.setAccessible(true);
        RecordReader r = new RecordReader();
        m.invoke(null, new DataInputStream(new ByteArrayInputStream(wire)), r);
        return r;
    }

    /**
     * The string comes first and the int second, the order the first test reads them back:
     * readUtfString, then readInt.
     */
    private static byte[] body(String name, int n) {
        byte[] s = ByteCodec.stringToBytes(name);
        byte[] i = ByteCodec.intToBytes(n);
        byte[] b = new byte[s.length + i.length];
        System.arraycopy(s, 0, b, 0, s.length);
        System.arraycopy(i, 0, b, s.length, i.length);
        return b;
    }

    @Test
    public void singleRequestReadsBack() throws Exception {
        // A negative id and a negative int in the body show that signs survive the round trip.
        RecordReader sent = request(-31484, 123456, 2, body("Вася", -5));
        RecordReader got = readBack(ByteCodec.packLongRecord(sent));
        assertEquals(-31484, got.itemId);
        assertEquals(sent.count, got.count);
        assertEquals(123456, got.value);
        assertEquals(3, got.flags);
        assertEquals(2, got.type);
        assertEquals(7, got.level);
        assertEquals("Вася", got.readUtfString());
        assertEquals(-5, got.readInt());
    }

    @Test
    public void batchOf161ReadsBack() throws Exception {
        // Both requests carry the same value 42, which the batch record is expected to carry as
        // well.
        SyncThread.enqueue(request(4864, 42, 1, body("a", 1)));
        SyncThread.enqueue(request(300, 42, 5, new byte[0]));
        Method dequeue = SyncThread.class.getDeclaredMethod("dequeuePacket");
        dequeue.setAccessible(true);
        RecordReader batch = readBack(ByteCodec.packLongRecord((RecordReader) dequeue.invoke(null)));
        assertEquals(161, batch.itemId);
        assertEquals(2, batch.type);
        assertEquals(42, batch.value);
        // entries as PacketSender.handleBatch reads them: s16 length, s16 id, s32 value, byte type, body
        int[][] expect = { { 4864, 1 }, { 300, 5 } };
        byte[][] bodies = { body("a", 1), new byte[0] };
        for (int i = 0; i < 2; i++) {
            // Each entry's length field covers only its body, so readBytes(len) takes exactly the
            // body, zero bytes for the second entry.
            short len = batch.readShort();
            assertEquals(expect[i][0], batch.readShort());
            assertEquals(42, batch.readInt());
            assertEquals(expect[i][1], batch.readByte());
            assertArrayEquals(bodies[i], batch.readBytes(len));
        }
        // The offset reaching count shows nothing follows the two entries.
        assertEquals(batch.count, batch.offset);
    }
}
