/*
 * The stand-in's rules between players (issue 13): who sees whom on a map, and the jobs two players do together.
 * What one player does reaches the other as a push on the other's poll (Ch.pushes). Reply forms follow
 * ServerPacketHandler (stubs/packets.md, section "Between players").
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;

final class Social {

    private Social() {
    }

    /** A player's entry of the room packet (5888) and of 5641: s32 id, b, b, b x, b y, b facing, str name, b race, b gender, s16 level, str title, b, b, b. */
    static void writePlayer(Wr w, Ch o) {
        w.s32(o.id).u8(0).u8(0).u8(o.x).u8(o.y).u8(o.facing).str(o.nick).u8(o.race).u8(o.gender)
                .s16(o.level).str("").u8(0).u8(0).u8(0);
    }

    /** 5641 to the others on c's map: c came (st 0) or left (st 1). */
    static void seen(World world, Ch c, boolean here) {
        Wr w = new Wr();
        writePlayer(w, c);
        Pkt p = reply(5641, here ? 0 : 1, w);
        for (Ch o : world.chars.values()) {
            if (o != c && o.online && o.map == c.map) {
                o.pushes.add(p);
            }
        }
    }

    /** c enters the game (here) or leaves it: those on its map see it (5641), its friends hear of it (8211). */
    static void online(World world, Ch c, boolean here) {
        seen(world, c, here);
        Wr w = new Wr().s32(c.id).str(c.nick).u8(here ? 1 : 0);
        if (here) {
            w.s16(c.map);
        }
        Pkt p = reply(8211, 0, w);
        for (Ch o : world.chars.values()) {
            if (o != c && o.online && o.friends.contains(c.id)) {
                o.pushes.add(p);
            }
        }
    }

    /** 8210 to a player another one made friends with (st 0) or dropped (st 1), when it is online. */
    static void befriended(Ch me, Ch f, boolean added) {
        if (f != null && f.online) {
            f.pushes.add(reply(8210, added ? 0 : 1, new Wr().s32(me.id).str(me.nick)));
        }
    }

    static Pkt reply(int id, int status, Wr body) {
        return new Pkt(id, 0, (byte) status, body.done());
    }
}
