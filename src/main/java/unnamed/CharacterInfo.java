package unnamed;

/** A quest entry (also a skill list entry): filled by ServerPacketHandler.handleQuestList / handleListUpdate. */
public final class CharacterInfo {

    public short level;
    public String name;
    public String nickname;
    public byte rank;
    public String clanName;
    public String signature;
    public ItemStack[] firstGroup;
    public ItemStack[] secondGroup;

    public String getName() {
        return name;
    }

    public byte countFirstGroup() {
        return countGroup(firstGroup);
    }

    public byte countSecondGroup() {
        return countGroup(secondGroup);
    }

    /** Index in secondGroup of the page-th reward that is present, or -1. */
    public byte findSlot(byte page) {
        byte n = 0;
        for (byte i = 0; i < 5; i++) {
            if (secondGroup[i].id > 0) {
                if (n == page) {
                    return i;
                }
                n++;
            }
        }
        return -1;
    }

    private static byte countGroup(ItemStack[] group) {
        byte n = 0;
        for (int i = 0; i < 5; i++) {
            if (group[i].id > 0) {
                n++;
            }
        }
        return n;
    }
}
