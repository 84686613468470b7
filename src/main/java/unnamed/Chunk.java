/*
 * Plain mutable holder with no behaviour: two short words, a flag byte, short values and item
 * records.
 */
package unnamed;

public final class Chunk {
   public short lowWord;
   public short highWord;
   public byte flags;
   public short[] values;
   public ItemRecord[] entries;
}
