/*
 * Holds a unit's level, type byte and item records in public fields, with no methods.
 */
package unnamed;

public final class UnitData {
    public short level;
    public byte type;
    public ItemRecord[] items;
}
