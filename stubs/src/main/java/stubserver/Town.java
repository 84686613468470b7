/*
 * The stand-in's town jobs beside World: the character's bag, worn items and money as the
 * stand-in holds them (for checks).
 */
package stubserver;

import stubserver.World.Ch;
import stubserver.World.Item;

public final class Town {

    private Town() {
    }

    /** "id x count" of each bag item, in bag order. */
    public static String bag(World world, int charId) {
        synchronized (world) {
            StringBuilder s = new StringBuilder();
            for (Item i : world.chars.get(charId).bag) {
                s.append(s.length() == 0 ? "" : " ").append(i.id).append('x').append(i.count);
            }
            return s.toString();
        }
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
