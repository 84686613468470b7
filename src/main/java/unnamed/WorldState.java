package unnamed;

/** World flags read by BattleState: respawning and the hero's name colour depend on them. */
public final class WorldState {

    /** No packet or screen in the tree pauses the world. */
    public static boolean isSuspended() {
        return false;
    }

    /** A map transfer is in progress: GameManager's busy flag, set when a room is awaited, cleared on entering it. */
    public static boolean isChangingMap() {
        // Read on each call, so it follows GameManager's busy flag as it changes.
        return GameManager.isBusy();
    }

    /** No packet in the tree carries the hero's own PK mark. */
    public static boolean isPkMode() {
        return false;
    }
}
