package unnamed;

/** World flags read by BattleState: respawning and the hero's name colour depend on them. */
public final class WorldState {

    /** No packet or screen in the tree pauses the world; stays false until one does. */
    private static boolean suspended;
    /** No packet in the tree carries the hero's own PK mark; stays false until one does. */
    private static boolean pkMode;

    public static boolean isSuspended() {
        return suspended;
    }

    /** A map transfer is in progress: GameManager's busy flag, set when a room is awaited, cleared on entering it. */
    public static boolean isChangingMap() {
        return GameManager.isBusy();
    }

    public static boolean isPkMode() {
        return pkMode;
    }
}
