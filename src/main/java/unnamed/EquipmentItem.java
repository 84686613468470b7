/*
 * Holds one item's stats, flags and skills as public mutable fields. Category tests use the high
 * byte of itemId through getKind, while getColor uses the separate `kind` field. copy gives an
 * item whose arrays are new, so changing a copy's skills does not affect the original.
 */
package unnamed;

public final class EquipmentItem {

    /**
     * Its high byte is the category that getKind returns; isIdInRange accepts only 1..2499.
     */
    public short itemId;
    public short level;
    public short attack;
    public short defense;
    public short speed;
    public short exp;
    public short mana;
    /**
     * Bit 0x02 is read by isTradeable; bits 0x08, 0x10, 0x40 and 0x80 are read by the hasFlag
     * methods.
     */
    public byte flags;
    public byte subType;
    public int coins;
    public int count;
    public short state;
    /**
     * Independent of getKind(); only getColor reads it.
     */
    public byte kind;
    /**
     * Paired with skillLevels by index; copy sizes both copies from this array's length.
     */
    public byte[] skillIds = new byte[3];
    public short[] skillLevels = new short[3];
    public byte rank;
    public byte[] extraBytes = new byte[2];
    public byte grade;

    public final boolean hasFlag64() { return (flags & 0x40) == 64; }
    public final boolean hasFlag16() { return (flags & 0x10) == 16; }
    public final boolean hasFlag8() { return (flags & 8) == 8; }
    /**
     * The signed byte is sign-extended before the mask: for flags = -128, (-128 & 0x80) is 128, so
     * the test holds.
     */
    public final boolean hasFlag128() { return (flags & 0x80) == 128; }

    /**
     * Category 19 is never tradeable, even with bit 0x02 set; for example, itemId 0x1302 gives
     * false.
     */
    public final boolean isTradeable() {
        if (this.getKind() == 19) {
            return false;
        }
        if ((this.flags & 2) == 2) {
            return true;
        }
        return false;
    }

    /**
     * True only for categories 11, 16 and 20.
     */
    public final boolean isConsumable() {
        if (this.isType11() || this.isType16() || this.isType20()) {
            return true;
        }
        return false;
    }

    public final boolean isType20() { return getKind() == 20; }
    public final boolean isType22Or23() {
        if (getKind() == 22 || getKind() == 23) {
            return true;
        }
        return false;
    }
    public final boolean isType11() { return getKind() == 11; }
    public final boolean isType16() { return getKind() == 16; }

    public final boolean isIdInRange() {
        // Check itemId range 0 < itemId < 2500
        if (((this.itemId > 0 ? 1 : 0) & (this.itemId < 2500 ? 1 : 0)) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isType19() {
        if (getKind() == 19) {
            return true;
        }
        return false;
    }

    // High byte of the item id
    public final byte getKind() {
        // Arithmetic shift: itemId 2821 gives 11, since 11 × 256 = 2816; negative ids give
        // negative categories, for example -1 gives -1.
        return (byte) (this.itemId >> 8);
    }

    public final void setState(int value) {
        // Truncates to 16 bits; for example, 70000 is stored as 4464.
        this.state = (short) value;
    }

    public final EquipmentItem copy() {
        EquipmentItem copy;
        (copy = new EquipmentItem()).itemId = this.itemId;
        copy.level = this.level;
        copy.attack = this.attack;
        copy.defense = this.defense;
        copy.speed = this.speed;
        copy.exp = this.exp;
        copy.mana = this.mana;
        copy.flags = this.flags;
        copy.subType = this.subType;
        copy.coins = this.coins;
        copy.count = this.count;
        copy.setState(this.state);
        int length;
        byte[] skillIdsCopy = new byte[length = this.skillIds.length];
        short[] skillLevelsCopy = new short[length];

        for (int i = 0; i < length; ++i) {
            skillIdsCopy[i] = this.skillIds[i];
            skillLevelsCopy[i] = this.skillLevels[i];
        }

        copy.skillIds = skillIdsCopy;
        copy.skillLevels = skillLevelsCopy;
        copy.kind = this.kind;
        copy.rank = this.rank;
        copy.grade = this.grade;
        // Only the first two entries are copied, into the new item's own array.
        copy.extraBytes[0] = this.extraBytes[0];
        copy.extraBytes[1] = this.extraBytes[1];
        return copy;
    }

    /**
     * Get color by the item's kind field.
     * kind 1=cyan(0x00FFFF), 2=green(0x00FF00), >=3=yellow(0xFFFF00), otherwise white.
     */
    public static int getColor(EquipmentItem item) {
        // A null item, an itemId of 0 or an id outside 1..2499 gives white before `kind` is looked
        // at.
        if (item == null) {
            return 0xFFFFFF;
        } else if (item.itemId == 0) {
            return 0xFFFFFF;
        } else if (!item.isIdInRange()) {
            return 0xFFFFFF;
        } else {
            byte kind = item.kind;
            if (kind == 1) {
                return 0x00FFFF;
            } else if (kind == 2) {
                return 0x00FF00;
            } else if (kind >= 3) {
                return 0xFFFF00;
            } else {
                return 0xFFFFFF;
            }
        }
    }
}
