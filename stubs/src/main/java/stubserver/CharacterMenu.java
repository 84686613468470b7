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
import stubserver.World.Item;

final class CharacterMenu {

    /** What raising a skill a level costs in exp (the skill's byte in skill.bin, 5 for the active skills). */
    static final int SKILL_PRICE = 5;
    /** The token a skill level is lowered with (SkillMenu.getTokenCount). */
    static final int SKILL_TOKEN = 4609;
    static final int CHEST = 4616, KEY = 4617;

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

    /** 5409: s16 skill, b 1 up (costs SKILL_PRICE exp) / 0 down (takes a SKILL_TOKEN); levels 1..3. */
    static void skillLevel(Ch me, Rd r, List<Pkt> out) {
        Integer skill = (int) r.s16();
        boolean up = r.u8() == 1;
        Integer lv = me.skills.get(skill);
        Item token = null;
        for (Item i : me.bag) {
            token = i.id == SKILL_TOKEN ? i : token;
        }
        // SkillMenu's messages: up 2 "no higher", 4 "cannot be raised"; down 1 "no token", 2 "lowest level"; 3 unknown
        int status = lv == null ? 3 : up ? (lv >= 3 ? 2 : me.exp < SKILL_PRICE ? 4 : 0) : lv <= 1 ? 2 : token == null ? 1 : 0;
        if (status == 0) {
            me.skills.put(skill, lv + (up ? 1 : -1));
            if (up) {
                me.exp -= SKILL_PRICE;
            } else if (--token.count <= 0) {
                me.bag.remove(token);
            }
        }
        out.add(reply(5410, status, new Wr()));
        if (status == 0 && up) {
            out.add(World.playerStats(me));
        }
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
     * 10791 for InfoScreen (handleClanSettings, ClanData.buildStatusReport): b level, b members, b room, b officers,
     * b officer places, s32 popularity (the members' levels), s32 goods (tribute taken), s32 stores (tribute
     * waiting), s32 arms (rewards held). Status 1 without a clan.
     */
    static Pkt clanInfo(int id, Clan c) {
        if (c == null) {
            return reply(id, 1, new Wr());
        }
        return reply(id, 0, new Wr().u8(c.level).u8(c.members.size()).u8(Clans.MAX_MEMBERS[c.level])
                .u8(Clans.officers(c)).u8(Clans.MAX_OFFICERS[c.level])
                .s32(c.strength()).s32(c.taken).s32(c.tax).s32(c.rewards.size()));
    }

    /** The bag item at slot when it is the one the frame names (or, failing that, the first of that id). */
    static Item at(Ch me, int slot, short id) {
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        for (int i = 0; (it == null || it.id != id) && i < me.bag.size(); i++) {
            it = me.bag.get(i);
        }
        return it != null && it.id == id ? it : null;
    }

    /** One of a stack leaves the bag (all of an item that does not stack). */
    static void takeOne(Ch me, Item it) {
        if (!it.stacks() || --it.count <= 0) {
            me.bag.remove(it);
        }
    }

    /**
     * 5416: b slot, frame (count 1), s32 player: one of the item goes to another player online, who gets it
     * pushed as 5378 (items added). 5417 status 0, 1 offline, 2 not that item, 3 cannot be given (a full bag).
     */
    static void give(World world, Ch me, Rd r, List<Pkt> out) {
        byte slot = r.u8();
        short id = r.s16();
        r.pos += 29 - 3;
        Ch to = world.chars.get(r.s32());
        Item it = at(me, slot, id);
        int status = to == null || !to.online || to == me ? 1 : it == null ? 2 : 0;
        Item gift = status == 0 ? Item.of(id, 1) : null;
        if (gift != null && !to.addToBag(gift)) {
            status = 3;
        }
        if (status == 0) {
            takeOne(me, it);
            to.pushes.add(World.bagChange(0, id, 1));
        }
        out.add(reply(5417, status, new Wr()));
    }

    /**
     * 5650: b item slot, b gem slot. A gem (4612) goes into an equipment item of quality 1 (frame kind 1):
     * +2 to its second value (attack or speed), up to 3 gems (its statId 1 slot counts them). 5651 status 0
     * with the item's frame; 1 not allowed, 2 not an item and a gem, 3 full.
     */
    static void socket(Ch me, Rd r, List<Pkt> out) {
        byte slot = r.u8();
        byte gemSlot = r.u8();
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        Item gem = gemSlot >= 0 && gemSlot < me.bag.size() ? me.bag.get(gemSlot) : null;
        int status = it == null || gem == null || gem.id != World.GEM ? 2 : it.kind != 1 || it.rank == 0 ? 1
                : it.gems >= 3 ? 3 : 0;
        if (status != 0) {
            out.add(reply(5651, status, new Wr()));
            return;
        }
        it.b += 2;
        it.gems++;
        takeOne(me, gem);
        Wr w = new Wr();
        it.write(w);
        out.add(reply(5651, 0, w));
    }

    /**
     * 12545: b slot, frame, b slot, frame: a chest (4616) opened with its key (4617), both used up; inside,
     * a quality 1 (cyan) weapon of the character's class. 12546 status 0 with the frame; 2 not a chest
     * and its key, 4 a full bag.
     */
    static void chest(Ch me, Rd r, List<Pkt> out) {
        byte slot = r.u8();
        short id = r.s16();
        r.pos += 26;
        byte keySlot = r.u8();
        short keyId = r.s16();
        Item chest = id == CHEST ? at(me, slot, id) : null;
        Item key = keyId == KEY ? at(me, keySlot, keyId) : null;
        if (chest == null || key == null) {
            out.add(reply(12546, 2, new Wr()));
            return;
        }
        takeOne(me, chest);
        takeOne(me, key);
        Item in = Item.of(257 + (me.race - 1) * 2 + me.gender - 1, 1);
        in.kind = 1;
        if (!me.addToBag(in)) {
            me.addToBag(Item.of(CHEST, 1));
            me.addToBag(Item.of(KEY, 1));
            out.add(reply(12546, 4, new Wr()));
            return;
        }
        Wr w = new Wr();
        in.write(w);
        out.add(reply(12546, 0, w));
    }
}
