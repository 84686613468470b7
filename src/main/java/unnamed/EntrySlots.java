/*
 * Keeps a pool of up to 70 PlayerState2 objects, of which only the first count are live. Every
 * index check compares against count, so slots beyond it are ignored even if they are still
 * allocated. resize sets count and reuses existing objects, and clearAll sets count back to zero.
 */
package unnamed;

public final class EntrySlots {
   private static int count = 0;
   private static PlayerState2[] slots = new PlayerState2[70];

   public static boolean hasNamedEntry(int index, String name) {
      return isActive(index) && slots[index].text != null && slots[index].text.equals(name);
   }

   /**
    * An index is active only if it is below count, its slot is allocated and the slot's active
    * flag is set. Any other index gives false.
    */
   public static boolean isActive(int index) {
      return index >= 0 & index < count && slots[index] != null ? slots[index].active : false;
   }

   public static PlayerState2 getSlot(int index) {
      return index >= 0 & index < count ? slots[index] : null;
   }

   public static void clearAll() {
      // This loop does no null check, because resize has allocated every slot below count.
      for(int index = 0; index < count; ++index) {
         slots[index].clearIfDirty();
      }

      count = 0;
   }

   public static void clearSlot(int index) {
      if (index >= 0 & index < count && slots[index] != null) {
         slots[index].clearIfDirty();
      }

   }

   public static void deactivateSlot(int index) {
      if (index >= 0 & index < count && slots[index] != null) {
         slots[index].setActive(false);
         slots[index].setType(-1);
      }

   }

   public static int getCount() {
      return count;
   }

   /**
    * Sizes above 70 overrun the array. A reused slot keeps its object and only has hp set to -1,
    * instead of being replaced.
    */
   public static void resize(int size) {
      count = size;

      for(int index = 0; index < size; ++index) {
         if (slots[index] == null) {
            slots[index] = new PlayerState2();
         } else {
            slots[index].hp = -1;
         }
      }

   }
}
