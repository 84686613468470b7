package unnamed;

/**
 * Pool of active UnitDef slots.
 * <p>
 * Indexed via (index - 4) to map an entity index to a zero-based slot index.
 */
public final class EntityPool {

    public EntityPool() {}

    private static byte count = 0;

    private static ItemTemplate[] slots = new ItemTemplate[20];

    /** Returns the UnitDef at the given slot, or null if out of range. */
    public static ItemTemplate getSlot(byte index) {
        // Slots at or beyond count give null, even if an instance is still stored there from a
        // larger earlier size.
        if (index >= 0 & index < count) {
            return slots[index];
        }
        return null;
    }

    /** Same as getSlot but takes an entity index (offset by 4). */
    public static ItemTemplate getSlotAt(int i) {
        // Entity index 4 maps to slot 0; indices below 4 go negative and give null.
        return getSlot((byte) (i - 4));
    }

    /** Clears all active slots and resets the count to zero. */
    public static void clearAll() {
        for (byte index = 0; index < count; index = (byte) (index + 1)) {
            slots[index].clear();
        }
        count = 0;
    }

    public static byte getCount() { return count; }

    /** Resizes the active slot count, creating new UnitDef instances as needed. */
    public static void resize(byte newCount) {
        // newCount above 20 throws once the loop passes the array end, after count is already set.
        // Shrinking keeps old instances for reuse without clearing them.
        count = newCount;
        for (int index = 0; index < newCount; index++) {
            if (slots[index] == null) {
                slots[index] = new ItemTemplate();
            }
        }
    }
}
