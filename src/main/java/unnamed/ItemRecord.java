/*
 * Plain mutable record of one item's byte and short fields; each instance allocates its own
 * three-element stats, extras and cooldowns arrays.
 */
package unnamed;

public final class ItemRecord
{
  public byte    level;
  public short   id;
  public byte    quality;
  public byte[]  stats       = new byte[3];
  public byte    slot;
  public byte[]  extras      = new byte[3];
  public byte    flags;
  public byte    rank;
  public short[] cooldowns   = new short[3];
}
