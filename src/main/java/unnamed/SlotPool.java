/*
 * Static pool of 20 reusable ItemTemplate objects, of which the first count are active.
 */
package unnamed;

public final class SlotPool {
    private static byte count = 0;
    private static ItemTemplate[] slots = new ItemTemplate[20];

    public static ItemTemplate getSlot(byte index) {
        // Any index outside 0 to count - 1 returns null.
        return (index >= 0 & index < count) ? slots[index] : null;
    }

    public static ItemTemplate getSlotAt(int offset) {
        // Offset 4 maps to slot 0.
        return getSlot((byte) (offset - 4));
    }

    public static void clearAll() {
        for (byte i = 0; i < count; i++) slots[i].clear();
        count = 0;
    }

    public static byte getCount() {
        return count;
    }

    /**
     * Existing objects are reused; a size above 20 throws.
     */
    public static void allocate(byte size) {
        count = size;
        for (int i = 0; i < size; i++) {
            if (slots[i] == null) slots[i] = new ItemTemplate();
        }
    }
}
