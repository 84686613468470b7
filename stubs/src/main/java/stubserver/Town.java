/*
 * The stand-in's town jobs beside World: which NPC a request means, the shop's buying price,
 * and the character's bag, worn items and money as the stand-in holds them (for checks).
 */
package stubserver;

import java.util.List;

import stubserver.World.Ch;
import stubserver.World.Item;

public final class Town {

    /**
     * The percentage of an item's price a shop NPC pays for it: the NPC's byte in the room packet
     * (5888), which the client's SellScreen takes as its rate (MainCanvas.getByteValue).
     */
    static final int SELL_RATE = 50;

    private Town() {
    }

    /**
     * The NPC a request names. The client sends an NPC as its key on the map (GameData,
     * BattleState.tryAttackNearby): (place in the room packet's NPC list + 1) * 256 + 4.
     */
    static int npc(Ch me, short key) {
        int[][] npcs = World.MAP_NPCS.get((int) me.map);
        int i = (key - 4) / 256 - 1;
        return npcs != null && i >= 0 && i < npcs.length ? npcs[i][0] : -1;
    }

    /**
     * What the shop pays, as SellScreen.confirmSale counts it: price * rate / 100 (times the count for
     * a stack).
     */
    static int sellPrice(Item it, int count) {
        int each = it.price * SELL_RATE / 100;
        return it.stacks() ? each * count : each;
    }

    /** "id x count" of each bag item, in bag order. */
    public static String bag(World world, int charId) {
        synchronized (world) {
            return items(world.chars.get(charId).bag);
        }
    }

    /** "id x count" of each item of a list (the bag, the store), in its order. */
    static String items(List<Item> items) {
        StringBuilder s = new StringBuilder();
        for (Item i : items) {
            s.append(s.length() == 0 ? "" : " ").append(i.id).append('x').append(i.count);
        }
        return s.toString();
    }

    /** The worn weapon's id (0: none). */
    public static String worn(World world, int charId) {
        synchronized (world) {
            Item w = world.chars.get(charId).equip[0];
            return String.valueOf(w == null ? 0 : w.id);
        }
    }

    public static int money(World world, int charId) {
        synchronized (world) {
            return world.chars.get(charId).money;
        }
    }
}
