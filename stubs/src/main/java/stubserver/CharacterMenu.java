/*
 * The stand-in's rules for the character jobs of the user menu beside World: attribute points, skill
 * levels and shortcuts, the god bonuses, the clan's member list and info, and the rest of the bag
 * (an item given to another player, a gem socketed, a chest opened with its key).
 */
package stubserver;

import static stubserver.World.reply;

import java.util.List;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;
import stubserver.World.Clan;

final class CharacterMenu {

    /** A clan holds this many members, and this many officers (rank 1). */
    static final int CLAN_SIZE = 20, CLAN_OFFICERS = 2;

    private CharacterMenu() {
    }

    /** 5382: s16 strength, s16 agility, s16 intellect, b flag (1 free points given; 0 a wash with water). */
    static void points(Ch me, Rd r, List<Pkt> out) {
        int[] add = {r.s16(), r.s16(), r.s16()};
        boolean give = r.u8() == 1;
        int sum = add[0] + add[1] + add[2];
        // the stand-in sells no water (4608), so a wash is always "no water" (WashScreen.messages[1])
        boolean ok = give && add[0] >= 0 && add[1] >= 0 && add[2] >= 0 && sum <= me.freePoints;
        if (ok) {
            for (int i = 0; i < 3; i++) {
                me.added[i] += add[i];
            }
            me.freePoints -= sum;
        }
        out.add(reply(5386, ok ? 0 : 1, new Wr()));
        if (ok) {
            out.add(World.playerStats(me));
        }
    }

    /**
     * 5415, the god bonuses (RolePanel): the god's favour is 10 a level and one a monster killed;
     * item quality +favour/10, pet gain +favour/20, clan title + the clan's members, level access +level,
     * wash +favour/30. Body: 5 bytes in that order, s16 favour.
     */
    static Pkt gods(Ch me) {
        int favour = 10 * me.level + me.kills;
        return reply(5415, 0, new Wr().u8(Math.min(100, favour / 10)).u8(Math.min(100, favour / 20))
                .u8(me.clan == null ? 0 : me.clan.members.size()).u8(me.level).u8(Math.min(100, favour / 30))
                .s16(favour));
    }

    /** 10774: the clan's members, b n, n x (s32 id, str name, b rank, b online). */
    static Pkt members(Ch me) {
        List<Ch> all = me.clan == null ? new java.util.ArrayList<Ch>() : me.clan.members;
        Wr w = new Wr().u8(all.size());
        for (Ch m : all) {
            w.s32(m.id).str(m.nick).u8(m.clanRank).u8(m.online ? 1 : 0);
        }
        return reply(10774, 0, w);
    }

    /**
     * 10791 (and the clan list's -32473), ClanData.buildStatusReport: b level, b members, b room, b officers,
     * b officer places, s32 popularity (the members' levels), s32 goods (tribute taken), s32 stores (tribute
     * waiting), s32 arms (rewards held). Status 1 without a clan.
     */
    static Pkt clanInfo(int id, Clan c) {
        if (c == null) {
            return reply(id, 1, new Wr());
        }
        int officers = 0;
        for (Ch m : c.members) {
            officers += m.clanRank == 1 ? 1 : 0;
        }
        return reply(id, 0, new Wr().u8(1).u8(c.members.size()).u8(CLAN_SIZE).u8(officers).u8(CLAN_OFFICERS)
                .s32(c.strength()).s32(c.taken).s32(c.tax).s32(c.rewards.size()));
    }
}
