/*
 * The stand-in's rules between players (issue 13): who sees whom on a map, and the jobs two players do together.
 * What one player does reaches the other as a push on the other's poll (Ch.pushes). Reply forms follow
 * ServerPacketHandler (stubs/packets.md, section "Between players").
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;

import java.util.ArrayList;
import java.util.List;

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

    // ------------------------------------------------------------------ invitations (4608 .. 4614)

    /** Invitation types (4608's type): PK/duel, trade, clan, marriage, team. */
    static final byte DUEL = 16, TRADE = 17, CLAN = 20, MARRY = 21, TEAM = 24;

    /**
     * 4608: me invites another player (b 0, s32 id or b 1, str name); 4611 with the status (GameConstants.messageTable:
     * 2 not in the game, 3 busy, 4 team full, 5 already in a team, 11 not this one), and 4609 to the invited player.
     */
    static void invite(World world, Ch me, byte type, Rd r, List<Pkt> out) {
        Ch to = null;
        if (r.u8() == 0) {
            to = world.chars.get(r.s32());
        } else {
            String name = r.str();
            for (Ch c : world.chars.values()) {
                to = c.nick.equals(name) ? c : to;
            }
        }
        int status = to == null || !to.online ? 2 : to == me ? 11 : to.invitedBy != 0 ? 3 : 0;
        if (status == 0 && type == TEAM) {
            status = to.team != null ? 5 : me.team != null && me.team.leader != me ? 11
                    : me.team != null && me.team.members.size() >= Team.MAX ? 4 : 0;
        }
        out.add(reply(4611, status, new Wr()));
        if (status == 0) {
            to.invitedBy = me.id;
            to.inviteType = type;
            Wr w = new Wr().s32(me.id).str(me.nick).u8(me.race).u8(me.gender).u8(0);
            if (type == CLAN) {
                w.s16(me.clan == null ? 0 : me.clan.id).str(me.clan == null ? "" : me.clan.name);
            }
            to.pushes.add(reply(4609, type, w));
        }
    }

    /** 4610: me answers the invitation it holds (type 0 yes, 1 no); the inviter hears it (4614), a yes starts the job. */
    static void answer(World world, Ch me, byte type, List<Pkt> out) {
        Ch from = world.chars.get(me.invitedBy);
        byte job = me.inviteType;
        me.invitedBy = 0;
        if (from == null || !from.online) {
            return;
        }
        from.pushes.add(reply(4614, type, new Wr()));
        if (type == 0 && job == TEAM) {
            join(from, me);
        }
    }

    /** 4612: the inviter gives up (its countdown ran out): the invited player hears it (4613). */
    static void cancel(World world, Ch me) {
        for (Ch c : world.chars.values()) {
            if (c.invitedBy == me.id) {
                c.invitedBy = 0;
                c.pushes.add(reply(4613, 0, new Wr()));
            }
        }
    }

    // ------------------------------------------------------------------ team (6144 .. 6149)

    /** A team: its members in joining order, and its captain. */
    static final class Team implements java.io.Serializable {
        static final int MAX = 5;
        final List<Ch> members = new ArrayList<Ch>();
        Ch leader;
    }

    /** The invited player joins the inviter's team (made with the inviter as captain when it has none). */
    private static void join(Ch leader, Ch me) {
        if (leader.team == null) {
            leader.team = new Team();
            leader.team.leader = leader;
            leader.team.members.add(leader);
        }
        if (me.team != null || leader.team.members.size() >= Team.MAX) {
            return;
        }
        me.team = leader.team;
        me.team.members.add(me);
        Wr w = new Wr().u8(me.team.members.size());
        for (Ch m : me.team.members) {
            w.s32(m.id).str(m.nick).u8(m.gender).u8(m.race).u8(0);
        }
        w.s32(me.team.leader.id);
        Pkt p = reply(6144, 0, w);
        for (Ch m : me.team.members) {
            m.pushes.add(p);
        }
    }

    /**
     * 6145 (me leaves) and 6149 (the captain puts a member out): each member and the one who goes hear it (6146);
     * a team of one is no team; a captain who goes hands the post to the first member left (6148).
     */
    static void leave(Ch me, Ch who, List<Pkt> out) {
        Team t = who == null ? null : who.team;
        if (t == null || (me != who && (me.team != t || t.leader != me))) {
            return;
        }
        Pkt gone = reply(6146, 0, new Wr().s32(who.id));
        for (Ch m : t.members) {
            (m == me ? out : m.pushes).add(gone);
        }
        t.members.remove(who);
        who.team = null;
        if (t.members.size() < 2) {
            for (Ch m : t.members) {
                m.team = null;
            }
        } else if (t.leader == who) {
            t.leader = t.members.get(0);
            for (Ch m : t.members) {
                m.pushes.add(reply(6148, 0, new Wr().s32(t.leader.id)));
            }
        }
    }

    static Pkt reply(int id, int status, Wr body) {
        return new Pkt(id, 0, (byte) status, body.done());
    }
}
