/*
 * Holds process-wide values in static fields, each read by a getter and replaced by a setter with
 * no checks, copying or synchronization in between. Whatever array a caller hands to a setter is
 * the same object every later getter returns, so edits made through one reference show up for all
 * readers.
 */
package unnamed;

public final class ServerDataStore {
    private static boolean loaded = false;
    /**
     * Mode, id, sort key and state start at -1 rather than 0, so a reader can tell them apart from
     * a real zero.
     */
    private static byte currentMode = -1;
    private static int currentId = -1;
    private static EquipmentItem[] members = null;
    private static boolean refreshPending = false;
    private static byte sortKey = -1;
    private static boolean flagged = false;
    private static String[] labels = null;
    private static int[] levels = null;
    private static int total = 0;
    /**
     * Public as well as reachable through isActive and setActive, so direct writes elsewhere skip
     * the setter.
     */
    public static boolean active = false;
    private static byte state = -1;
    private static EquipmentItem[] allMembers = null;
    private static String[] nameList = null;
    private static int[] idList = null;
    private static short[] offsets = null;
    /**
     * Plain short, so any value set here must fit between -32768 and 32767.
     */
    private static short limit = 0;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean b) {
        loaded = b;
    }

    public static EquipmentItem[] getMembers() {
        return members;
    }

    public static void setMembers(EquipmentItem[] m) {
        members = m;
    }

    /**
     * Drops only the members reference; allMembers keeps its own array.
     */
    public static void clearMembers() {
        members = null;
    }

    public static boolean isRefreshPending() {
        return refreshPending;
    }

    public static void setRefreshPending(boolean b) {
        refreshPending = b;
    }

    public static byte getCurrentMode() {
        return currentMode;
    }

    public static void setCurrentMode(byte mode) {
        currentMode = mode;
    }

    public static byte getSortKey() {
        return sortKey;
    }

    public static void setSortKey(byte key) {
        sortKey = key;
    }

    public static int getCurrentId() {
        return currentId;
    }

    public static void setCurrentId(int id) {
        currentId = id;
    }

    public static boolean isFlagged() {
        return flagged;
    }

    public static void setFlagged(boolean b) {
        flagged = b;
    }

    /**
     * Indexes labels directly; a null array or an index outside it throws at runtime, and getLevel
     * behaves the same way for levels.
     */
    public static String getLabel(int index) {
        return labels[index];
    }

    public static void setLabels(String[] newLabels) {
        labels = newLabels;
    }

    public static int[] getLevels() {
        return levels;
    }

    public static int getLevel(int index) {
        return levels[index];
    }

    public static void setLevels(int[] newLevels) {
        levels = newLevels;
    }

    public static int getTotal() {
        return total;
    }

    public static void setTotal(int t) {
        total = t;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean b) {
        active = b;
    }

    public static EquipmentItem[] getAllMembers() {
        return allMembers;
    }

    public static void setAllMembers(EquipmentItem[] newAll) {
        allMembers = newAll;
    }

    public static byte getState() {
        return state;
    }

    public static void setState(byte s) {
        state = s;
    }

    public static String[] getNameList() {
        return nameList;
    }

    public static void setNameList(String[] newNames) {
        nameList = newNames;
    }

    public static int[] getIdList() {
        return idList;
    }

    public static void setIdList(int[] newIds) {
        idList = newIds;
    }

    public static short[] getOffsets() {
        return offsets;
    }

    public static void setOffsets(short[] newOffsets) {
        offsets = newOffsets;
    }

    public static short getLimit() {
        return limit;
    }

    public static void setLimit(short l) {
        limit = l;
    }
}
