package unnamed;

/**
 * Small round-robin cache of item names looked up by id.
 */
public final class ShortStringCache {
   private static String[] values = new String[20];
   private static short[] keys = new short[20];
   private static byte nextSlot = 0;

   public static String getString(short key) {
      byte slot;
      return (slot = findSlot(key)) == -1?null:values[slot];
   }

   /**
    * A miss always fills and returns a slot, so -1 never comes back. Keys start at 0, so key 0
    * matches slot 0, whose value is null, until that slot is filled.
    */
   private static byte findSlot(short key) {
      for(byte slot = 0; slot < 20; ++slot) {
         if(keys[slot] == key) {
            return slot;
         }
      }

      // not cached yet: overwrite the oldest slot
      values[nextSlot] = TextResources.getInstance().findItemName(key);
      keys[nextSlot] = key;
      byte filled = nextSlot;
      // Slots wrap around from 19 back to 0.
      nextSlot = (byte)((nextSlot + 1) % 20);
      return filled;
   }
}
