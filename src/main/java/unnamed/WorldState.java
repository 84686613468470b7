package unnamed;

/** World flags read by BattleState: respawning and the hero's name colour depend on them. */
public final class WorldState {

    private static boolean suspended;
    private static boolean changingMap;
    private static boolean pkMode;

    public static boolean isSuspended() {
        return suspended;
    }

    public static void setSuspended(boolean value) {
        suspended = value;
    }

    public static boolean isChangingMap() {
        return changingMap;
    }

    public static void setChangingMap(boolean value) {
        changingMap = value;
    }

    public static boolean isPkMode() {
        return pkMode;
    }

    public static void setPkMode(boolean value) {
        pkMode = value;
    }
}
