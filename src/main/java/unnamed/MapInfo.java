/*
 * Holds map data in public fields only, with no methods; other code fills and reads them.
 */
package unnamed;

public final class MapInfo {
    public byte kind;
    public short width;
    public byte[] tiles;
    public byte flagA;
    public byte flagB;
    public byte flagC;
    public short colCount;
    public short offsetX;
    public short offsetY;
    public byte[] attributes;
    public int[] frameIds;
    public int[] frameTimes;
    public int frameCount;
}
