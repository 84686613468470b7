/*
 * Keeps one player's session state: profile, bag, storage, equipment, learned entries, skill
 * arrays and a short log. getInstance hands out one shared object created on first use, and reset
 * drops that shared reference so the next call builds a fresh one. bagCount and storeCount count
 * the used slots from index 0 of their arrays. Items whose hasFlag128 is true are treated as
 * stackable, with subType holding a stack size capped at 99, while other items take one slot each.
 * Methods that null out slots rely on compactBag or compactStore to close the gaps and lower the
 * counter.
 */
package unnamed;

public final class PlayerState {

    /**
     * Shared object returned by getInstance; cleared by reset.
     */
    private static PlayerState instance;

    public byte category;
    public CharStats profile;
    public CharStats pet;
    public Slot buff;

    public String playerName;
    public String title;
    public String guild;

    /**
     * entryIds and entryLevels are parallel arrays of exactly entryCount elements, regrown by
     * addEntry.
     */
    public byte entryCount = 0;
    public short[] entryIds;
    public byte[] entryLevels;

    public boolean isBusy;
    public boolean isLocked;
    public boolean isHidden;

    public byte rank = 0;
    public byte tier = 0;

    public short[] slotIds;
    /**
     * Levels for the four ids in slotIds, filled by updateSlotLevels.
     */
    public byte[] slotValues = new byte[4];

    public int[] timers = new int[20];
    public short[] cooldownIds = new short[20];
    public short[][] grid = new short[20][3];
    public byte phase;
    public int[] values = new int[20];
    public short[] weights = new short[20];
    public short[] extras = new short[20];
    public byte level;
    public byte zone = 0;
    public int[] attrs = new int[4];
    public int[] attrsMax = new int[4];

    public EquipmentItem[] equipSlots = new EquipmentItem[11];
    public EquipmentItem[] bagItems = new EquipmentItem[40];
    public EquipmentItem[] storeItems = new EquipmentItem[50];
    public byte bagCount;
    public byte storeCount;
    public int dayIndex;
    public Clan world;
    public short currentTab;
    public String message;
    public byte cursorX;
    public byte cursorY;
    public int targetIndex;
    public int targetSlot;
    public byte mode;

    public int[] skillLevels = new int[15];
    public int[] skillExp = new int[15];
    public int[] skillMax = new int[15];
    public byte scrollPos = 0;
    public byte logCount = 0;
    public String[] logLines = new String[15];
    public byte maxStamina = 100;
    public byte bonusPoints = 0;

    public short gold;
    public short gems;

    /**
     * Derived by setSeed; -1 until it is first set.
     */
    private static short seed = -1;

    public final void setCursor(byte x, byte y) {
        cursorX = x;
        cursorY = y;
    }

    public final void setTarget(int index, int slot) {
        targetIndex = index;
        targetSlot = slot;
    }

    public PlayerState() {
        profile = new CharStats();
    }

    public static synchronized PlayerState getInstance() {
        if (instance == null) {
            instance = new PlayerState();
        }
        return instance;
    }

    /**
     * Clears the shared reference but leaves this object usable. The timer-related arrays are
     * rebuilt with 8 elements instead of the 20 they start with, and phase and level go back to
     * zero.
     */
    public final void reset() {
        if (instance != null) {
            instance = null;
        }

        timers = null;
        timers = new int[8];
        cooldownIds = null;
        cooldownIds = new short[8];
        grid = null;
        grid = new short[8][3];
        phase = 0;
        values = null;
        values = new int[8];
        weights = null;
        weights = new short[8];
        extras = null;
        extras = new short[8];
        level = 0;
    }

    /**
     * Returns true when the item was taken. A stackable item is first merged into existing stacks
     * with the same itemId and flags, each topped up to 99, and whatever is left goes into a new
     * copy at the end. Example: adding 30 to a stack of 80 sets it to 99 and carries 11 on, which
     * becomes a new stack if no later stack absorbs it. Non-stackable items are copied into the
     * next free slot. False means there was no room for the remainder, but stacks filled along the
     * way stay filled.
     */
    public final boolean addBagItem(EquipmentItem item) {
        int amount2add;
        amount2add = item.subType;
        int amount;
        int x;
        if (item.hasFlag128()) {
            x = 0;

            while (true) {
                if (x < bagCount) {
                    if (bagItems[x] == null) {
                        ++x;
                        continue;
                    }

                    if (item.itemId == bagItems[x].itemId && item.flags == bagItems[x].flags) {
                        // The sum is computed in int before the byte cast, so a stack above 99 is
                        // never written.
                        if ((amount = amount2add + bagItems[x].subType) <= 99) {
                            bagItems[x].subType = (byte) amount;
                            return true;
                        }

                        amount2add = amount - 99;
                        bagItems[x].subType = 99;
                    }
                    ++x;
                    continue;
                }
                if (bagCount < bagItems.length) {
                    bagItems[bagCount] = item.copy();
                    bagItems[bagCount].subType = (byte) amount2add;
                    ++bagCount;
                    return true;
                }
                break;
            }
        } else if (bagCount < bagItems.length) {
            bagItems[bagCount] = item.copy();
            ++bagCount;
            return true;
        }
        return false;
    }

    /**
     * Returns false as soon as the bag has free slots or a stack with the same itemId can absorb
     * the amount; unlike addBagItem it compares itemId only, not flags. The remainder carried
     * between stacks is the overflow of the last stack examined.
     */
    public final boolean isBagFull(EquipmentItem item) {
        if (bagCount < bagItems.length) {
            return false;
        }

        if (!item.hasFlag128()) {
            return true;
        }

        byte amount2add = item.subType;
        int i = 0;
        while (i < bagCount) {
            if (bagItems[i] == null) {
                ++i;
                continue;
            }

            if (item.itemId != bagItems[i].itemId) {
                ++i;
                continue;
            }

            int bagItem = bagItems[i].subType + amount2add;
            if (bagItem <= 99) {
                return false;
            }

            amount2add = (byte) (bagItem - 99);
            ++i;

        }
        return true;
    }

    public final boolean isStoreFull(EquipmentItem item) {
        if (storeCount < storeItems.length) {
            return false;
        }

        if (!item.hasFlag128()) {
            return true;
        }

        byte amount2add = item.subType;
        int i = 0;
        while (i < storeCount) {
            if (storeItems[i] == null) {
                ++i;
                continue;
            }

            if (item.itemId != storeItems[i].itemId) {
                ++i;
                continue;
            }

            int bagItem = storeItems[i].subType + amount2add;
            if (bagItem <= 99) {
                return false;
            }

            amount2add = (byte) (bagItem - 99);
            ++i;

        }
        return true;
    }

    /**
     * Ignores out-of-range indexes. A non-stackable item, or a stack that drops to zero or below,
     * is removed and the bag compacted at once.
     */
    public final void consumeBagItem(int index, byte amount) {
        if (index < 0 || index >= bagCount) {
            return;
        }

        boolean hasFlag128;
        if (!(hasFlag128 = bagItems[index].hasFlag128())) {
            bagItems[index] = null;
            compactBag();
            return;
        }

        bagItems[index].subType = (byte) (bagItems[index].subType - amount);
        if (bagItems[index].subType <= 0) {
            bagItems[index] = null;
            compactBag();
        }
    }

    /**
     * Same as consumeBagItem but without the index check or compaction, leaving a null slot inside
     * the bag that a later compactBag call must close.
     */
    public final void reduceBagItem(int index, byte amount) {
        boolean hasFlag128;
        if (!(hasFlag128 = bagItems[index].hasFlag128())) {
            bagItems[index] = null;
            return;
        }
        bagItems[index].subType = (byte) (bagItems[index].subType - amount);
        if (bagItems[index].subType <= 0) {
            bagItems[index] = null;
        }
    }

    public final void removeItem(short itemId) {
        removeItemsById(itemId, (byte) 1);
    }

    /**
     * Removes up to amount units of the given id, scanning from the front. Each non-stackable
     * match counts as one unit. For a stack, what it cannot cover carries on: asking for 5 from a
     * stack of 3 gives -2, so the stack is removed and 2 units are still sought from later
     * matches. Compaction runs once at the end, and only if a slot was cleared.
     */
    public final void removeItemsById(short id, byte amount) {
        boolean fixBag = false;
        for (int x = 0; x < bagCount; x++) {
            EquipmentItem item;
            if ((item = bagItems[x]) == null) {
                continue;
            }

            if (item.itemId == id) {
                if (!item.hasFlag128()) {
                    fixBag = true;
                    bagItems[x] = null;
                    --amount;
                } else {
                    byte newAmount = (byte) (item.subType - amount);
                    if (newAmount > 0) {
                        item.subType = newAmount;
                        break;
                    }

                    if (newAmount == 0) {
                        fixBag = true;
                        bagItems[x] = null;
                        break;
                    }

                    bagItems[x] = null;
                    fixBag = true;
                    amount = (byte) -newAmount;
                }
            }

            if (amount <= 0) {
                break;
            }
        }

        if (fixBag) {
            compactBag();
        }
    }

    public final EquipmentItem copyBagItem(byte index) {
        return bagItems[index].copy();
    }

    /**
     * Counts units, not slots: a stack adds its subType, any other item adds 1.
     */
    public final int countItem(short id) {
        int count = 0;
        for (byte x = 0; x < bagCount; x++) {
            if (bagItems[x].itemId == id) {
                if (bagItems[x].hasFlag128()) {
                    count += bagItems[x].subType;
                } else {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first slot holding the id, or -1 when none does.
     */
    public final byte indexOfItem(short id) {
        for (byte x = 0; x < bagCount; x++) {
            if (bagItems[x].itemId == id) {
                return x;
            }
        }
        return -1;
    }

    /**
     * An empty equipment slot (null or itemId 0) takes the bag item, and the bag is shifted left
     * over the gap, lowering bagCount; otherwise the two items trade places as copies.
     */
    public final void swapWithEquip(byte equipSlot, byte inventorySlot) {
        EquipmentItem tmp;
        if (equipSlots[equipSlot] == null || equipSlots[equipSlot].itemId == 0) {
            equipSlots[equipSlot] = bagItems[inventorySlot].copy();
            bagItems[inventorySlot] = null;
            --bagCount;
            for (byte x = inventorySlot; x < bagCount; x++) {
                bagItems[x] = bagItems[x + 1];
            }
        } else {
            tmp = equipSlots[equipSlot].copy();
            equipSlots[equipSlot] = bagItems[inventorySlot].copy();
            bagItems[inventorySlot] = tmp.copy();
        }
    }

    /**
     * Appends the equipped item at bagCount and leaves a fresh EquipmentItem in the slot; it does
     * not check that the bag has room.
     */
    public final void unequipSlot(byte slot) {
        bagItems[bagCount] = equipSlots[slot].copy();
        equipSlots[slot] = new EquipmentItem();
        bagCount++;
    }

    /**
     * Switching to a different tab clears the target to -1, -1; selecting the same tab keeps it.
     */
    public final void setCurrentTab(short tab) {
        if (currentTab != tab) {
            setTarget(-1, -1);
        }
        currentTab = tab;
    }

    /**
     * Each pass removes the first null inside the used prefix by shifting later items left and
     * nulling the freed tail slot, then starts over until a pass finds none. Example: with
     * bagCount 4 and nulls at 1 and 2, two passes leave bagCount 2.
     */
    public final void compactBag() {
        boolean repeat;
        do {
            repeat = false;
            for (int x = 0; x < bagCount; x++) {
                if (bagItems[x] == null) {
                    repeat = true;
                    --bagCount;
                    for (int i = x; i < bagCount; i++) {
                        bagItems[i] = bagItems[i + 1];
                    }
                    bagItems[bagCount] = null;
                    break;
                }
            }

        } while (repeat);
    }

    /**
     * Same procedure as compactBag, applied to the store.
     */
    public final void compactStore() {
        boolean repeat;
        do {
            repeat = false;
            for (int x = 0; x < storeCount; x++) {
                if (storeItems[x] == null) {
                    repeat = true;
                    --storeCount;
                    for (int i = x; i < storeCount; i++) {
                        storeItems[i] = storeItems[i + 1];
                    }
                    storeItems[storeCount] = null;
                    break;
                }
            }
        } while (repeat);
    }

    /**
     * Ignores ids already present; otherwise copies both arrays into ones a slot longer and adds
     * the id with level 1.
     */
    public final void addEntry(short id) {
        for (byte i = 0; i < entryCount; i++) {
            if (entryIds[i] == id) {
                return;
            }
        }

        entryCount++;
        short[] ids = entryIds;
        byte[] levels = entryLevels;
        entryIds = new short[entryCount];
        entryLevels = new byte[entryCount];

        for (int x = 0; x < entryCount - 1; x++) {
            entryIds[x] = ids[x];
            entryLevels[x] = levels[x];
        }

        entryIds[entryCount - 1] = id;
        entryLevels[entryCount - 1] = 1;
    }

    /**
     * Non-stackable items are placed, without copying, in the first null slot anywhere in the
     * store, and are dropped silently when none is free. For stackable items, the first loop looks
     * for a matching itemId only up to the first null slot; with no match, a copy is appended at
     * storeCount. With a match, stacks of equal itemId and flags are filled to 99 and any
     * remainder becomes a new stack: 30 added to a stack of 80 leaves 99 and a new stack of 11.
     */
    public final void addStoreItem(EquipmentItem item) {
        if (!item.hasFlag128()) {
            for (int i = 0; i < storeItems.length; i++) {
                if (storeItems[i] == null) {
                    storeItems[i] = item;
                    ++storeCount;
                    return;
                }
            }
            return;
        }

        boolean repeat = false;
        byte amount2add = item.subType;

        for (int i = 0; i < storeItems.length && !repeat && storeItems[i] != null; i++) {
            if (item.itemId == storeItems[i].itemId) {
                repeat = true;
            }
        }

        int x;
        if (!repeat) {
            storeItems[storeCount] = item.copy();
            ++storeCount;
            return;
        }

        for (x = 0; x < storeItems.length; x++) {
            if (storeItems[x] != null && item.itemId == storeItems[x].itemId && item.flags == storeItems[x].flags) {
                if (storeItems[x].subType + amount2add <= 99) {
                    storeItems[x].subType = (byte) (amount2add + storeItems[x].subType);
                    return;
                }
                amount2add = (byte) (amount2add - (99 - storeItems[x].subType));
                storeItems[x].subType = 99;
            }
        }

        if (amount2add <= 0) {
            return;
        }

        storeItems[storeCount] = item.copy();
        storeItems[storeCount].subType = amount2add;
        ++storeCount;
    }

    /**
     * For each of the four slot ids, copies the level of the matching entry; slots without a match
     * keep their previous value.
     */
    public final void updateSlotLevels() {
        for (byte i = 0; i < 4; i++) {
            byte count = entryCount;
            for (byte j = 0; j < count; j++) {
                if (slotIds[i] == entryIds[j]) {
                    slotValues[i] = entryLevels[j];
                }
            }
        }
    }

    /**
     * A targetIndex of -1 means no target, as set by setCurrentTab.
     */
    public final boolean hasTarget() {
        if (targetIndex == -1) {
            return false;
        }
        return true;
    }

    public static short getSeed() {
        return seed;
    }

    /**
     * Uses integer arithmetic on the given value: for 100 it gives 23 * (2 + 30) + 17 * (26 + 1) =
     * 736 + 459 = 1195, then casts to short.
     */
    public static void setSeed(short value) {
        seed = (short) (23 * (value / 39 + value % 70) + 17 * (value % 37 + value / 100));
    }

    /**
     * Lines past the capacity of logLines are dropped without notice.
     */
    public final void addLogLine(String line) {
        if (logCount < logLines.length) {
            logLines[logCount] = line;
            logCount++;
        }
    }
}
