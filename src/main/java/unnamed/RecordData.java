package unnamed;

/** A pet record (pet kinds other than 0/1): filled by StructCodec.readTrailer in this order. */
public final class RecordData {

    public String label;
    public byte kind;
    public int count;
    public int value;
    public short level;
    public short minLevel;
    public short maxLevel;
    public short cost;
    public short duration;
    public short cooldown;
    public short range;
    public boolean enabled;
    public byte tier;
}
