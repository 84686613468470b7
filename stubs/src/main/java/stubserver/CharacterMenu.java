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

final class CharacterMenu {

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
}
