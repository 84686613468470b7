/*
 * Keeps one process-wide clan member list in static parallel arrays (ids, names, ranks, flags,
 * positions), of which only the first count slots are read, plus an edit-mode switch, a current id
 * and a refreshed flag. Callers fill the arrays and count through the setters, and lookups and
 * removals scan only those count slots. Removal works only while edit mode is on, and every change
 * made through setEditMode also calls UserMenu2.refreshIds.
 */
package unnamed;

public final class ClanMemberCache {
    private static boolean editMode = false;
    private static int currentId = -1;
    private static byte count = 0;
    private static int[] ids = null;
    private static String[] names = null;
    private static byte[] ranks = null;
    private static byte[] flags = null;
    private static byte[] positions = null;
    private static boolean refreshed = false;

    /**
     * Clears edit mode, current id and count but leaves the arrays, so old entries stay in memory
     * but no scan reads them; editMode is assigned directly, so unlike setEditMode this does not
     * call UserMenu2.refreshIds.
     */
    public static void reset() {
        editMode = false;
        currentId = -1;
        count = 0;
    }

    public static boolean isEditMode() {
        return editMode;
    }

    public static synchronized void setEditMode(boolean b) {
        editMode = b;
        UserMenu2.refreshIds();
    }

    public static int getCurrentId() {
        return currentId;
    }

    public static void setCurrentId(int id) {
        currentId = id;
    }

    public static byte getCount() {
        return count;
    }

    public static void setCount(byte c) {
        count = c;
    }

    public static int[] getIds() {
        return ids;
    }

    public static int getIdAt(byte index) {
        return ids[index];
    }

    public static void setIds(int[] newIds) {
        ids = newIds;
    }

    public static String getNameAt(byte index) {
        return names[index];
    }

    public static String[] getNames() {
        return names;
    }

    public static void setNames(String[] newNames) {
        names = newNames;
    }

    public static boolean isRefreshed() {
        return refreshed;
    }

    public static void setRefreshed(boolean b) {
        refreshed = b;
    }

    /**
     * Linear scan of the first count slots; the first matching id wins, and an empty string comes
     * back when none matches.
     */
    public static String getNameById(int id) {
        String result = "";
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                result = names[i];
                break;
            }
        }
        return result;
    }

    public static byte[] getRanks() {
        return ranks;
    }

    public static void setRanks(byte[] ranks) {
        ClanMemberCache.ranks = ranks;
    }

    public static byte[] getPositions() {
        return positions;
    }

    public static void setPositions(byte[] positions) {
        ClanMemberCache.positions = positions;
    }

    public static byte[] getFlags() {
        return flags;
    }

    public static void setFlags(byte[] flags) {
        ClanMemberCache.flags = flags;
    }

    /**
     * Example: count 4 with a match at index 1 makes count 3, and the shift copies slots 2 and 3
     * down to 1 and 2, so j + 1 never passes the old last slot. If count drops below 2, or the id
     * is the player's own dayIndex, edit mode is switched off and nothing is shifted. Returns the
     * removed name, or an empty string when edit mode is off or no id matches.
     */
    public static String removeMemberById(int id) {
        String removed = "";
        if (editMode) {
            int i = 0;
            while (i < count) {
                if (ids[i] == id) {
                    removed = names[i];
                    count--;
                    if (count < 2) {
                        setEditMode(false);
                        break;
                    }
                    if (PlayerState.getInstance().dayIndex == id) {
                        setEditMode(false);
                        break;
                    }
                    int j = i;
                    while (j < count) {
                        ids[j] = ids[j + 1];
                        names[j] = names[j + 1];
                        ranks[j] = ranks[j + 1];
                        flags[j] = flags[j + 1];
                        j++;
                    }
                    break;
                }
                i++;
            }
        }
        return removed;
    }
}
