/*
 * The stand-in's side of the fights (see GameServer: a stand-in, not the real server). Map monsters
 * are fought on the map by the client itself (BattleState); the server hears of a kill (9472) and of
 * the player's death (5636) and answers them in World.
 */
package stubserver;

final class Battle {

    private Battle() {
    }

    /** The check value a kill carries: the client keeps the map-enter seed as PlayerState.setSeed makes it. */
    static short killSeed(short seed) {
        return (short) (23 * (seed / 39 + seed % 70) + 17 * (seed % 37 + seed / 100));
    }
}
