/*
 * Plain data holder for one character; every numeric field starts at -1 and both flags start false
 * until code fills them in.
 */
package unnamed;

public final class CharacterData {

    public String name = "";
    public byte classId = -1;
    public int level = -1;
    public int experience = -1;
    public byte raceId = -1;
    public byte subRace = -1;
    public byte faction = -1;
    public byte titleId = -1;
    public byte zoneId = -1;
    public byte gearSlot = -1;
    public byte petSlot = -1;
    public boolean isActive = false;
    public boolean isLocked = false;

}
