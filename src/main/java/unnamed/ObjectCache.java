/*
 * Caches up to 30 MapInfo objects by short id, loading each miss through MapScreen.loadItem and
 * replacing slots round-robin once all 30 are used.
 */
package unnamed;

public final class ObjectCache
{
  private static MapInfo[] slots;
  private static short[]    slotIds;
  private static byte       nextSlot;

  static
  {
    slots = new MapInfo[30];
    slotIds  = new short[30];
    nextSlot = 0;
  }

  /**
   * Until this runs every slot id is 0, so a lookup of id 0 would match slot 0 and return its null
   * entry.
   */
  public static void resetIds()
  {
    for(int i = 0; i < 30; i++)
      slotIds[i] = (short)-1;
  }

  public static MapInfo getEntry(short id)
  {
    byte slot = findSlot(id);
    if(slot == -1) return null;
    return slots[slot];
  }

  public static MapInfo getEntryFor(EquipmentItem item)
  {
    if(item == null || item.itemId == 0) return null;
    return getEntry(item.itemId);
  }

  private static byte findSlot(short id)
  {
    for(byte i = 0; i < 30; i++)
      if(slotIds[i] == id) return i;

    // Not cached yet: load it and overwrite the slots round-robin.
    try
    {
      // If loadItem throws, nothing below runs, so slots and nextSlot stay unchanged and getEntry
      // returns null.
      MapInfo ii = MapScreen.loadItem(id);
      slots[nextSlot]  = ii;
      slotIds[nextSlot] = id;
      byte assigned = nextSlot;
      // Wraps after the last slot: nextSlot 29 assigns slot 29 and moves on to 0.
      nextSlot = (byte)((nextSlot + 1) % 30);
      return assigned;
    }
    catch(Exception e) { return -1; }
  }
}
