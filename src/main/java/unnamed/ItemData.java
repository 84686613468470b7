/*
 * Plain holder for one item's fields; only the two setters compute anything.
 */
package unnamed;

public final class ItemData {
    public int amount;
    public byte quality;
    public byte durability;
    public short weight;
    public byte type;
    public int value;
    public String label;
    public byte rank;
    public byte grade;

    /**
     * Keeps bits 8 to 15, so 0x1234 gives 0x12.
     */
    public final void setHighByte(int value) {
        this.quality = (byte) (value >> 8);
    }

    /**
     * Keeps the low 8 bits, so 0x1234 gives 0x34.
     */
    public final void setLowByte(int value) {
        this.durability = (byte) (value % 256);
    }
}
