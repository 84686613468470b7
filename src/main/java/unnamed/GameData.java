/*
 * Holds client-wide state in static fields, so every caller shares one copy and each value lasts
 * until it is overwritten. Most members are plain get/set pairs, but some getters return a field
 * other than the one their name suggests, so callers must go by what each one returns. The lookup
 * tables are all read through one key-to-index mapping, (key - 4) / 256 - 1, with a fallback for
 * each type when the index is out of range. It also keeps a Vector of CharacterInfo entries, a
 * fixed-size quest array filled in order, and three parallel slot arrays that are sized together.
 */
package unnamed;

import java.util.Vector;

public final class GameData {

    /**
     * Read by getShortValue, getByteValue and getStringValue. Each table must be set before its
     * getter runs, because those getters read its length without a null check and throw
     * NullPointerException otherwise.
     */
    private static short[] shortTable;
    private static byte[] byteTable;
    private static String[] stringTable;
    /**
     * flagTable and levelTable work as a parallel pair: setFlagAndLevel checks only flagTable's
     * bounds and writes the same index in both, so levelTable must be at least as long.
     */
    private static byte[] flagTable;
    private static byte[] levelTable;

    /**
     * Read by getNameValue, which returns null rather than an empty string for an out-of-range
     * key.
     */
    private static String[] nameTable;

    private static boolean loaded = false;

    /**
     * CharacterInfo objects in insertion order; the entry accessors take positions in this Vector.
     */
    private static Vector entries = new Vector();

    private static boolean busy = false;
    /**
     * Holds the array size inside allocateQuests, then counts the quests added so far.
     */
    private static byte questIndex = 0;
    private static EquipmentItem[] quests = null;

    private static boolean paused = false;
    private static byte mode = 0;
    private static boolean visible = false;
    private static byte stage = 0;
    private static boolean locked = false;
    private static byte selectedIndex = -1;
    private static boolean ready = false;

    private static byte cursor = -1;
    /**
     * These fields start at -1, null or false and keep whatever their setter last stored; nothing
     * here resets them as a group.
     */
    private static int rewardMoney = -1;
    private static int rewardExp = -1;
    private static int totalExp = -1;

    private static boolean active = false;
    private static byte slot = -1;
    private static int targetId = -1;
    private static EquipmentItem currentQuest = null;
    private static int selectedItem = -1;
    private static boolean hasReward = false;
    private static byte rank = -1;
    private static boolean accepted = false;
    private static byte tier = -1;
    private static int score = -1;
    private static int timer = -1;
    private static byte level = -1;
    private static Reward[] rewards;
    private static boolean finished = false;
    private static byte kind = -1;
    private static byte slotCount = -1;
    /**
     * slotBytes, slotInts and slotShorts are parallel arrays, created together only by
     * allocateSlots with slotCount elements each.
     */
    private static byte[] slotBytes = null;
    private static int[] slotInts = null;
    private static short[] slotShorts = null;
    private static int page = -1;
    private static boolean inBattle = false;
    private static byte battleState = -1;
    private static boolean pending = false;
    private static byte lastType = -1;
    private static EquipmentItem pendingQuest = null;
    private static boolean confirmed = false;
    private static byte subState = -1;
    private static EquipmentItem nextQuest = null;

    private static boolean hidden = false;

    private static byte tabIndex = 0;
    private static short scrollOffset = 0;
    private static String[] textLines = null;

    private static byte[] rawData = null;

    private static int[] indexTable = null;
    private static short[] widthTable = null;
    private static int maxSize = 0;
    private static int totalCount = 0;

    private static EquipmentItem[] questList = null;

    private static boolean autoMode = false;
    private static byte returnMode = -1;

    private static byte[] extraBytes = null;
    private static int[] extraInts = null;
    private static boolean extraFlag = false;
    private static byte extraMode = -1;
    private static int extraId = -1;
    private static EquipmentItem extraQuest = null;

    /**
     * Returns rawData, the array stored by setRawData, not shortTable.
     */
    public static byte[] getShortTable() {
        return rawData;
    }

    public static void setRawData(byte[] data) {
        rawData = data;
    }

    /**
     * Returns the lines stored by setTextLines.
     */
    public static String[] getByteTable() {
        return textLines;
    }

    public static void setTextLines(String[] lines) {
        textLines = lines;
    }

    /**
     * Returns the flag stored by setMailOpen.
     */
    public static boolean getStringTable() {
        return hidden;
    }

    public static void setMailOpen(boolean hide) {
        hidden = hide;
    }

    /**
     * Returns tabIndex as stored by setMailStatus.
     */
    public static byte getFlagTable() {
        return tabIndex;
    }

    public static void setMailStatus(byte index) {
        tabIndex = index;
    }

    /**
     * Maps a key to a table slot as (key - 4) / 256 - 1. Key 260 gives 256 / 256 - 1 = 0, and 516
     * gives 1. Keys 260 through 515 all share slot 0, and any key below 260 gives -1 or less, so
     * it falls back to -1.
     */
    public static short getShortValue(short key) {
        int index = (key - 4) / 256;
        index--;
        // & evaluates both sides, but the length test is safe once the index is non-negative or
        // negative alike; only a null table throws here.
        if (((index >= 0) & (index < shortTable.length))) {
            return shortTable[index];
        }
        return -1;
    }

    public static void setShortTable(short[] table) {
        shortTable = table;
    }

    public static byte getByteValue(short key) {
        int index = (key - 4) / 256;
        index--;
        if (((index >= 0) & (index < byteTable.length))) {
            return byteTable[index];
        }
        // An out-of-range key yields 100, not 0 or -1.
        return (byte) 100;
    }

    public static void setByteTable(byte[] table) {
        byteTable = table;
    }

    public static String getStringValue(short key) {
        int index = (key - 4) / 256;
        index--;
        if (((index >= 0) & (index < stringTable.length))) {
            return stringTable[index];
        }
        // The fallback is an empty string, so the result is never null.
        return "";
    }

    public static void setStringTable(String[] table) {
        stringTable = table;
    }

    public static byte getFlagValue(short key) {
        // Unlike the short, byte and string lookups, this one accepts an unset table and returns
        // 0.
        if (flagTable != null) {
            int index = (key - 4) / 256;
            index--;
            if (((index >= 0) & (index < flagTable.length))) {
                return flagTable[index];
            }
        }
        return 0;
    }

    public static void setFlagTable(byte[] table) {
        flagTable = table;
    }

    /**
     * No range check here: the key must map inside flagTable, or the write throws
     * ArrayIndexOutOfBoundsException; an unset table throws NullPointerException.
     */
    public static void setFlagValue(short key, byte value) {
        int index = (key - 4) / 256;
        index--;
        flagTable[index] = value;
    }

    public static byte getLevelValue(short key) {
        if (levelTable != null) {
            int index = (key - 4) / 256;
            index--;
            if (((index >= 0) & (index < levelTable.length))) {
                return levelTable[index];
            }
        }
        return 0;
    }

    public static void setLevelTable(byte[] table) {
        levelTable = table;
    }

    /**
     * Uses the same mapping and the same unchecked write as setFlagValue, against levelTable.
     */
    public static void setLevelValue(short key, byte value) {
        int index = (key - 4) / 256;
        index--;
        levelTable[index] = value;
    }

    /**
     * Does nothing when flagTable is unset or the key is out of range. Key 772 maps to (768 / 256)
     * - 1 = 2 and writes index 2 in both tables.
     */
    public static void setFlagAndLevel(short key, byte flag, byte level) {
        int index = (key - 4) / 256;
        index--;
        if (flagTable != null && ((index >= 0) & (index < flagTable.length))) {
            flagTable[index] = flag;
            levelTable[index] = level;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean value) {
        loaded = value;
    }

    public static void clearEntries() {
        entries.removeAllElements();
    }

    public static void addEntry(CharacterInfo entry) {
        entries.addElement(entry);
    }

    public static short getEntryId(int index) {
        // Entry accessors cast each element to CharacterInfo and throw for positions outside the
        // Vector; this one returns the entry's level field.
        return ((CharacterInfo) entries.elementAt(index)).level;
    }

    public static String getEntryName(int index) {
        return ((CharacterInfo) entries.elementAt(index)).getName();
    }

    public static String[] getEntryNames() {
        String[] names = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            names[i] = ((CharacterInfo) entries.elementAt(i)).getName();
        }
        return names;
    }

    /**
     * Returns the entry's clanName field.
     */
    public static String getEntryDescription(int index) {
        return ((CharacterInfo) entries.elementAt(index)).clanName;
    }

    /**
     * Returns the entry's signature field.
     */
    public static String getEntryHint(int index) {
        return ((CharacterInfo) entries.elementAt(index)).signature;
    }

    /**
     * An entry counts as enabled only when its rank field equals 1.
     */
    public static boolean isEntryEnabled(int index) {
        byte flag = ((CharacterInfo) entries.elementAt(index)).rank;
        if (flag == 1) {
            return true;
        }
        return false;
    }

    /**
     * Scans in order and stops at the first enabled entry; an empty list gives false.
     */
    public static boolean hasEnabledEntry() {
        for (int i = 0; i < getEntryCount(); i++) {
            if (isEntryEnabled(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Later entries shift down by one, so positions a caller held beyond index now point one entry
     * further on.
     */
    public static void removeEntry(int index) {
        entries.removeElementAt(index);
    }

    public static CharacterInfo getEntry(int index) {
        return (CharacterInfo) entries.elementAt(index);
    }

    /**
     * The size is narrowed to byte, so it is exact only up to 127 entries.
     */
    public static byte getEntryCount() {
        if (entries == null) {
            return 0;
        }
        return (byte) entries.size();
    }

    public static byte getQuestIndex() {
        return questIndex;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean value) {
        busy = value;
    }

    /**
     * Drops the array but leaves questIndex at its last count.
     */
    public static void clearQuests() {
        quests = null;
    }

    /**
     * Uses questIndex briefly as the array size, then resets it to 0 so that addQuest fills from
     * the start; a negative count throws NegativeArraySizeException.
     */
    public static void allocateQuests(byte count) {
        questIndex = count;
        quests = new EquipmentItem[questIndex];
        questIndex = 0;
    }

    /**
     * Stores at questIndex and advances it; calling it before allocateQuests, or more times than
     * the allocated count, throws.
     */
    public static void addQuest(EquipmentItem quest) {
        quests[questIndex] = quest;
        questIndex++;
    }

    public static EquipmentItem getQuest(int index) {
        return quests[index];
    }

    public static EquipmentItem[] getQuests() {
        return quests;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static byte getMode() {
        return mode;
    }

    public static void setMode(byte value) {
        mode = value;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void setVisible(boolean value) {
        visible = value;
    }

    public static byte getStage() {
        return stage;
    }

    public static void setStage(byte value) {
        stage = value;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        locked = value;
    }

    public static byte getSelectedIndex() {
        return selectedIndex;
    }

    public static void setSelectedIndex(byte value) {
        selectedIndex = value;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    public static byte getCursor() {
        return cursor;
    }

    public static void setCursor(byte value) {
        cursor = value;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static byte getSlot() {
        return slot;
    }

    public static void setSlot(byte value) {
        slot = value;
    }

    public static EquipmentItem getCurrentQuest() {
        return currentQuest;
    }

    public static void setCurrentQuest(EquipmentItem quest) {
        currentQuest = quest;
    }

    public static boolean hasReward() {
        return hasReward;
    }

    public static void setHasReward(boolean value) {
        hasReward = value;
    }

    public static byte getRank() {
        return rank;
    }

    public static void setRank(byte value) {
        rank = value;
    }

    public static boolean isAccepted() {
        return accepted;
    }

    public static void setAccepted(boolean value) {
        accepted = value;
    }

    public static byte getTier() {
        return tier;
    }

    public static void setTier(byte value) {
        tier = value;
    }

    public static int getTimer() {
        return timer;
    }

    public static void setTimer(int value) {
        timer = value;
    }

    public static byte getLevel() {
        return level;
    }

    public static void setLevel(byte value) {
        level = value;
    }

    public static Reward[] getRewards() {
        return rewards;
    }

    public static void setRewards(Reward[] values) {
        rewards = values;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void setFinished(boolean value) {
        finished = value;
    }

    public static byte getKind() {
        return kind;
    }

    public static void setKind(byte value) {
        kind = value;
    }

    public static byte getSlotCount() {
        return slotCount;
    }

    /**
     * Replaces all three slot arrays with new zero-filled ones, discarding earlier values.
     */
    public static void allocateSlots(byte count) {
        slotCount = count;
        slotBytes = new byte[slotCount];
        slotInts = new int[slotCount];
        slotShorts = new short[slotCount];
    }

    /**
     * Slot accessors index the arrays directly, so they throw if allocateSlots has not run or the
     * index is not below slotCount.
     */
    public static byte getSlotByte(int index) {
        return slotBytes[index];
    }

    public static void setSlotByte(int index, byte value) {
        slotBytes[index] = value;
    }

    public static int getSlotInt(int index) {
        return slotInts[index];
    }

    public static void setSlotInt(int index, int value) {
        slotInts[index] = value;
    }

    public static short getSlotShort(int index) {
        return slotShorts[index];
    }

    public static void setSlotShort(int index, short value) {
        slotShorts[index] = value;
    }

    public static int getSelectedItem() {
        return selectedItem;
    }

    public static void setSelectedItem(int value) {
        selectedItem = value;
    }

    /**
     * Only the reference is cleared; any other holder of the same item keeps it.
     */
    public static void clearCurrentQuest() {
        currentQuest = null;
    }

    public static int getRewardMoney() {
        return rewardMoney;
    }

    public static void setRewardMoney(int value) {
        rewardMoney = value;
    }

    public static int getRewardExp() {
        return rewardExp;
    }

    public static void setRewardExp(int value) {
        rewardExp = value;
    }

    public static boolean isInBattle() {
        return inBattle;
    }

    public static void setInBattle(boolean value) {
        inBattle = value;
    }

    public static byte getBattleState() {
        return battleState;
    }

    public static void setBattleState(byte value) {
        battleState = value;
    }

    public static void setNameTable(String[] table) {
        nameTable = table;
    }

    /**
     * Same mapping as the other lookups, with null as the out-of-range result.
     */
    public static String getNameValue(short key) {
        int index = (key - 4) / 256;
        index--;
        if (((index >= 0) & (index < nameTable.length))) {
            return nameTable[index];
        }
        return null;
    }

    public static int getScore() {
        return score;
    }

    public static void setScore(int value) {
        score = value;
    }

    public static int getTargetId() {
        return targetId;
    }

    public static void setTargetId(int value) {
        targetId = value;
    }

    public static int getTotalExp() {
        return totalExp;
    }

    public static void setTotalExp(int value) {
        totalExp = value;
    }

    public static int getPage() {
        return page;
    }

    public static void setPage(int value) {
        page = value;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean value) {
        pending = value;
    }

    public static byte getLastType() {
        return lastType;
    }

    public static void setLastType(byte value) {
        lastType = value;
    }

    public static EquipmentItem getPendingQuest() {
        return pendingQuest;
    }

    public static void setPendingQuest(EquipmentItem value) {
        pendingQuest = value;
    }

    /**
     * Sets pendingQuest to null; getPendingQuest then returns null until the next set.
     */
    public static void clearPendingQuest() {
        pendingQuest = null;
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    public static void setConfirmed(boolean value) {
        confirmed = value;
    }

    public static byte getSubState() {
        return subState;
    }

    public static void setSubState(byte value) {
        subState = value;
    }

    public static EquipmentItem getNextQuest() {
        return nextQuest;
    }

    public static void setNextQuest(EquipmentItem value) {
        nextQuest = value;
    }

    /**
     * Sets nextQuest to null; getNextQuest then returns null until the next set.
     */
    public static void clearNextQuest() {
        nextQuest = null;
    }

    public static int getTotalCount() {
        return totalCount;
    }

    public static void setTotalCount(int value) {
        totalCount = value;
    }

    public static EquipmentItem[] getQuestList() {
        return questList;
    }

    public static void setQuestList(EquipmentItem[] values) {
        questList = values;
    }

    public static int getMaxSize() {
        return maxSize;
    }

    public static void setMaxSize(int value) {
        maxSize = value;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by every later
     * reader.
     */
    public static int[] getIndexTable() {
        return indexTable;
    }

    public static void setIndexTable(int[] values) {
        indexTable = values;
    }

    /**
     * Returns the stored array itself, as getIndexTable does.
     */
    public static short[] getWidthTable() {
        return widthTable;
    }

    public static void setWidthTable(short[] values) {
        widthTable = values;
    }

    public static short getScrollOffset() {
        return scrollOffset;
    }

    public static void setScrollOffset(short value) {
        scrollOffset = value;
    }

    public static boolean isAutoMode() {
        return autoMode;
    }

    public static void setAutoMode(boolean value) {
        autoMode = value;
    }

    /**
     * Returns the stored array itself; setExtraBytes replaces the reference rather than the
     * contents.
     */
    public static byte[] getExtraBytes() {
        return extraBytes;
    }

    public static void setExtraBytes(byte[] values) {
        extraBytes = values;
    }

    /**
     * Returns the stored array itself, as getExtraBytes does.
     */
    public static int[] getExtraInts() {
        return extraInts;
    }

    public static void setExtraInts(int[] values) {
        extraInts = values;
    }

    public static boolean isExtraFlag() {
        return extraFlag;
    }

    public static void setExtraFlag(boolean value) {
        extraFlag = value;
    }

    public static byte getExtraMode() {
        return extraMode;
    }

    public static void setExtraMode(byte value) {
        extraMode = value;
    }

    public static int getExtraId() {
        return extraId;
    }

    public static void setExtraId(int value) {
        extraId = value;
    }

    public static EquipmentItem getExtraQuest() {
        return extraQuest;
    }

    public static void setExtraQuest(EquipmentItem value) {
        extraQuest = value;
    }

    /**
     * Starts at -1 and returns whatever setReturnMode last stored.
     */
    public static byte getReturnMode() {
        return returnMode;
    }

    public static void setReturnMode(byte value) {
        returnMode = value;
    }
}
