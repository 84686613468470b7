/*
 * Pairs a short item id with a byte count, both public and mutable.
 */
package unnamed;

public final class ItemStack
{
  public short id;
  public byte  count;

  public ItemStack(short id, byte count)
  {
    this.id    = id;
    this.count = count;
  }
}
