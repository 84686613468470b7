/*
 * Mutable holder for one item type's numeric stats, name and effect arrays; clear() sets the name
 * and both arrays to null, leaving every numeric and boolean field as it was.
 */
package unnamed;

public final class ItemTemplate {
    public short typeId;
    public short imageId;
    public String name;
    public byte tier;
    public short attack;
    public short defense;
    public short speed;
    public short hitPoints;
    public short price;
    public short weight;
    public byte rarity;
    public boolean stackable;
    public byte slotCount;
    public byte levelCap;
    public short[] effectIds;
    public byte[] effectValues;
    public short duration;
    public byte level;
    public byte flags;
    public short extra;

    public final void clear() {
        name = null;
        effectIds = null;
        effectValues = null;
    }
}
