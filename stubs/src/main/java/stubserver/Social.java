/*
 * The stand-in's rules between players: who sees whom on a map, and the jobs two players do together.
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
        if (type == DUEL && to != null && me.duelWith == to.id && to.duelWith == me.id) {
            out.add(reply(4611, 0, new Wr()));
            fight(me, to, out); // the one who said yes calls the fight (MapScreen.sendAction)
            return;
        }
        int status = to == null || !to.online ? 2 : to == me ? 11 : to.invitedBy != 0 ? 3 : 0;
        if (status == 0 && type == TEAM) {
            status = to.team != null ? 5 : me.team != null && me.team.leader != me ? 11
                    : me.team != null && me.team.members.size() >= Team.MAX ? 4 : 0;
        }
        if (status == 0 && type == CLAN) { // 9 already in a clan, 11 no rank to invite, 13 the clan full (Clans)
            status = me.clan == null || me.clanRank == 0 ? 11 : to.clan != null ? 9
                    : me.clan.members.size() >= Clans.MAX_MEMBERS[me.clan.level] ? 13 : 0;
        }
        if (status == 0 && type == MARRY) { // a man and a woman, neither promised nor married
            status = to.gender == me.gender || me.marriage == 1 || me.marriage == 2 || to.marriage == 1 || to.marriage == 2 ? 11 : 0;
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

    /** 4610: me answers the invitation it holds (type 0 yes, 1 no); the inviter hears it (4614; a yes to both), a yes starts the job. */
    static void answer(World world, Ch me, byte type, List<Pkt> out) {
        Ch from = world.chars.get(me.invitedBy);
        byte job = me.inviteType;
        me.invitedBy = 0;
        if (from == null || !from.online) {
            return;
        }
        from.pushes.add(reply(4614, type, new Wr()));
        if (type == 0) { // the one who said yes goes on with the job too (InviteController.handleResponse)
            out.add(reply(4614, 0, new Wr()));
        }
        if (type == 0 && job == TEAM) {
            join(from, me);
        } else if (type == 0 && job == DUEL) {
            me.duelWith = from.id;
            from.duelWith = me.id;
        } else if (type == 0 && job == MARRY) {
            engage(from, me, out);
        } else if (type == 0 && job == CLAN && from.clan != null && me.clan == null) {
            Clans.join(world, me, from.clan, out);
        } else if (type == 0 && job == TRADE) {
            from.deal = new Deal(from, me);
            me.deal = from.deal;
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

    // ------------------------------------------------------------------ trade (4352 .. 4358)

    /** A trade between two players (a yes to type 17): each side's offer, and whether it confirmed it. */
    static final class Deal implements java.io.Serializable {
        final Ch[] side;
        final int[] money = new int[2];
        final List<List<World.Item>> items = new ArrayList<List<World.Item>>();
        final boolean[] offered = new boolean[2], confirmed = new boolean[2];

        Deal(Ch a, Ch b) {
            side = new Ch[] {a, b};
            items.add(new ArrayList<World.Item>());
            items.add(new ArrayList<World.Item>());
        }

        int of(Ch c) {
            return side[0] == c ? 0 : 1;
        }
    }

    /**
     * 4352: the offer (s32 money, b n, n x b bag slot, n x frame with the count): the bag's items given (flag 0x08,
     * DealScreen) and money the player has; 4353 st 0, or st 1; the other side sees it (4354).
     */
    static void offer(Ch me, Rd r, List<Pkt> out) {
        Deal d = me.deal;
        int money = r.s32();
        int n = r.u8();
        byte[] slots = r.bytes(Math.max(0, n));
        List<World.Item> given = new ArrayList<World.Item>();
        boolean ok = d != null && !d.offered[d.of(me)] && money >= 0 && money <= me.money && n <= 4;
        for (int i = 0; ok && i < n; i++) {
            short id = r.s16();
            r.pos += 3;
            byte count = r.u8();
            r.pos += 22;
            World.Item it = slots[i] >= 0 && slots[i] < me.bag.size() ? me.bag.get(slots[i]) : null;
            ok = it != null && it.id == id && (it.flags & 0x08) != 0 && count <= it.count && !given.contains(it);
            if (ok) {
                given.add(it);
                World.Item g = World.Item.of(id, it.stacks() ? count : 1);
                g.flags = it.flags;
                g.durability = it.durability;
                d.items.get(d.of(me)).add(g);
            }
        }
        if (!ok) {
            if (d != null && !d.offered[d.of(me)]) {
                d.items.get(d.of(me)).clear();
            }
            out.add(reply(4353, 1, new Wr()));
            return;
        }
        int k = d.of(me);
        d.offered[k] = true;
        d.money[k] = money;
        out.add(reply(4353, 0, new Wr()));
        Wr w = new Wr().s32(money).u8(n);
        for (World.Item it : d.items.get(k)) {
            it.write(w);
        }
        d.side[1 - k].pushes.add(reply(4354, 0, w));
    }

    /**
     * 4355 type 0: the player confirms both offers (4356); once both did, the items and money change hands (4358 st 0
     * to both; st 1 when a bag has no room, nothing changes). Type 1: the trade is off (4357 st 1 to the other side).
     */
    static void confirm(Ch me, byte type, List<Pkt> out) {
        Deal d = me.deal;
        out.add(reply(4356, d == null ? 1 : 0, new Wr()));
        if (d == null) {
            return;
        }
        int k = d.of(me);
        Ch other = d.side[1 - k];
        if (type != 0) {
            me.deal = null;
            other.deal = null;
            other.pushes.add(reply(4357, 1, new Wr()));
            return;
        }
        if (!d.offered[0] || !d.offered[1]) {
            return;
        }
        d.confirmed[k] = true;
        if (!d.confirmed[1 - k]) {
            return;
        }
        d.side[0].deal = null;
        d.side[1].deal = null;
        boolean room = true;
        for (int i = 0; i < 2; i++) {
            room &= d.side[i].bag.size() + d.items.get(1 - i).size() <= 40;
        }
        if (room) {
            for (int i = 0; i < 2; i++) {
                for (World.Item g : d.items.get(i)) {
                    take(d.side[i], g);
                }
                d.side[i].money += d.money[1 - i] - d.money[i];
            }
            for (int i = 0; i < 2; i++) {
                for (World.Item g : d.items.get(1 - i)) {
                    d.side[i].addToBag(g);
                }
            }
        }
        out.add(reply(4358, room ? 0 : 1, new Wr()));
        other.pushes.add(reply(4358, room ? 0 : 1, new Wr()));
    }

    /** Takes the count of a given item out of the bag (its first stack of the id). */
    private static void take(Ch c, World.Item g) {
        for (World.Item b : c.bag) {
            if (b.id == g.id) {
                b.count -= g.stacks() ? g.count : b.count;
                if (b.count <= 0) {
                    c.bag.remove(b);
                }
                return;
            }
        }
    }

    // ------------------------------------------------------------------ PK and duel: the turn battle between two players

    /** A fight between two players: side 0 the one who asked, side 1 the one who said yes; each side's move of the turn. */
    static final class Fight implements java.io.Serializable {
        final Ch[] side;
        final short[] move = new short[2];
        final boolean[] moved = new boolean[2];
        int turn = 1;

        Fight(Ch a, Ch b) {
            side = new Ch[] {a, b};
        }
    }

    /**
     * 0x1000 (4096) to both, st = the side: unit 0 the asker (position 0, side 0), unit 1 the other (side 1). Also the
     * answer to a challenge of the reward board (Services.board).
     */
    static void fight(Ch me, Ch asker, List<Pkt> out) {
        me.duelWith = 0;
        asker.duelWith = 0;
        Fight f = new Fight(asker, me);
        asker.fight = f;
        me.fight = f;
        for (int k = 0; k < 2; k++) {
            Wr w = new Wr().u8(2);
            for (int i = 0; i < 2; i++) {
                Ch c = f.side[i];
                w.s16(i).s16(c.hp).u8(0).s32(c.id).str(c.nick).u8(c.race).u8(c.gender);
            }
            (f.side[k] == me ? out : f.side[k].pushes).add(reply(4096, k, w));
        }
    }

    /**
     * 0x1001 (4097) in a fight with a player: b mode (0 a skill, the class attack or the active one), s16 skill, s16 target,
     * b turn. 4098 at once; once both sides moved, the turn (4100) to both: each strikes for 10 + 2 x level + the weapon's
     * attack (1.5 x for the active skill, 5 MP); the end (4103) when one is down: the winner gets 10 exp a level of the
     * loser (then the level step, World.levelUp), the loser is left with 1 HP.
     */
    static void move(Ch me, Rd r, List<Pkt> out) {
        Fight f = me.fight;
        int k = f.side[0] == me ? 0 : 1;
        byte mode = r.u8();
        short skill = r.s16();
        if (mode != 0 || !me.skills.containsKey((int) skill) || (skill > 4 && me.mp < 5)) {
            out.add(reply(4098, mode != 0 ? 1 : !me.skills.containsKey((int) skill) ? 2 : 3, new Wr()));
            return;
        }
        f.move[k] = skill;
        f.moved[k] = true;
        out.add(reply(4098, 0, new Wr()));
        if (!f.moved[1 - k]) {
            return;
        }
        Wr steps = new Wr();
        int n = 0;
        for (int i = 0; i < 2; i++) {
            Ch a = f.side[i], b = f.side[1 - i];
            if (a.hp <= 0 || b.hp <= 0) {
                continue;
            }
            World.Item weapon = a.equip[0];
            int damage = 10 + 2 * a.level + (weapon == null ? 0 : weapon.b);
            if (f.move[i] > 4) {
                a.mp -= 5;
                damage += damage / 2;
            }
            damage = Math.min(damage, b.hp);
            b.hp -= damage;
            steps.s16(i).u8(0).s16(f.move[i]).u8(1).s16(1 - i);
            Battle.unit(steps, 1, 1, 1, damage);
            n++;
        }
        f.moved[0] = false;
        f.moved[1] = false;
        Pkt turn = reply(4100, 0, new Wr().u8(f.turn++).u8(0).u8(n).raw(steps.done()));
        for (Ch c : f.side) {
            (c == me ? out : c.pushes).add(turn);
        }
        if (f.side[0].hp > 0 && f.side[1].hp > 0) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            Ch c = f.side[i], o = f.side[1 - i];
            c.fight = null;
            Wr e = new Wr();
            for (int j = 0; j < 11; j++) {
                e.s16(c.equip[j] == null ? 0 : c.equip[j].durability);
            }
            boolean won = c.hp > 0;
            if (won) {
                c.exp += 10 * o.level;
                e.u8(1).u8(0).s32(10 * o.level).s32(c.exp).s32(0);
            } else {
                c.hp = 1;
                e.u8(0).s16(c.honor);
            }
            List<Pkt> to = c == me ? out : c.pushes;
            to.add(reply(4103, 0, e));
            if (won) {
                World.levelUp(c, to);
            }
        }
    }

    // ------------------------------------------------------------------ marriage (-28926 .. -28914)

    /** Ch.marriage: 0 none, 1 promised (a yes to type 21), 2 married (after the wedding), 3 divorced. */
    static final byte PROMISED = 1, MARRIED = 2, DIVORCED = 3;
    /** Wedding places: id, name, the wedding tokens (4624) it takes. */
    static final Object[][] PLACES = {{1, "Площадь у Свахи", 1}, {2, "Храм", 3}};
    static final int TOKEN = 4624, BOOK = 4625;
    /** How long a wedding lasts. */
    static final long WEDDING_MS = 4000;

    /** A wedding under way: the couple, its guests, its place and when it ends. */
    static final class Wedding implements java.io.Serializable {
        Ch groom, bride;
        final List<Ch> guests = new ArrayList<Ch>();
        int place;
        long ends;
    }

    /** -28926 (0x8f02) st 0 `b state, s32 partnerId, str name` to both. */
    private static void engage(Ch a, Ch b, List<Pkt> out) {
        a.marriage = PROMISED;
        b.marriage = PROMISED;
        a.partner = b.id;
        b.partner = a.id;
        a.pushes.add(reply(-28926, 0, new Wr().u8(PROMISED).s32(b.id).str(b.nick)));
        out.add(reply(-28926, 0, new Wr().u8(PROMISED).s32(a.id).str(a.nick)));
    }

    /** Weddings whose time is up end: the couple is married, the couple and the guests hear it (-28916), the couple's map is given anew. */
    static void tick(World world) {
        for (java.util.Iterator<Wedding> i = world.weddings.iterator(); i.hasNext();) {
            Wedding w = i.next();
            if (System.currentTimeMillis() < w.ends) {
                continue;
            }
            i.remove();
            w.groom.marriage = MARRIED;
            w.bride.marriage = MARRIED;
            w.guests.add(w.groom);
            w.guests.add(w.bride);
            for (Ch c : w.guests) {
                c.pushes.add(reply(-28916, 0, new Wr()));
            }
            for (Ch c : new Ch[] {w.groom, w.bride}) { // the couple leaves the ceremony's pose: its map anew
                if (c.online) {
                    world.moveTo(c, c.map, c.x, c.y, c.pushes);
                }
            }
        }
    }

    /** The marriage requests of the Сваха's screens (MainCanvas 31 .. 33). */
    static void marriage(World world, Ch me, Pkt p, Rd r, List<Pkt> out) {
        Ch partner = me.partner == 0 ? null : world.chars.get(me.partner);
        boolean here = partner != null && partner.online;
        switch (p.id) {
            case -28925: { // the wedding places: st 1 the partner is not in the game
                Wr w = new Wr().u8(PLACES.length);
                for (Object[] pl : PLACES) {
                    w.u8((Integer) pl[0]).s16(0).str((String) pl[1]).u8(0).u8(0).u8((Integer) pl[2]);
                }
                out.add(reply(-28924, me.marriage == PROMISED && here ? 0 : 1, me.marriage == PROMISED && here ? w : new Wr()));
                break;
            }
            case -28923: { // the wedding at a place (b id): its tokens taken, the ceremony starts (-28917 to both)
                int place = r.u8();
                Object[] pl = null;
                for (Object[] q : PLACES) {
                    pl = (Integer) q[0] == place ? q : pl;
                }
                int cost = pl == null ? 0 : (Integer) pl[2];
                int tokens = me.countInBag(TOKEN);
                boolean busy = false;
                for (Wedding w : world.weddings) {
                    busy |= w.place == place;
                }
                int status = me.marriage != PROMISED ? 5 : !here ? 7 : pl == null ? 2 : busy ? 10 : tokens < cost ? 4 : 0;
                out.add(reply(-28922, status, new Wr().u8(place)));
                if (status != 0) {
                    break;
                }
                take(me, World.Item.of(TOKEN, cost));
                out.add(World.bagChange(1, TOKEN, cost));
                Wedding w = new Wedding();
                w.groom = me.gender == 1 ? me : partner;
                w.bride = me.gender == 1 ? partner : me;
                w.place = place;
                w.ends = System.currentTimeMillis() + WEDDING_MS;
                world.weddings.add(w);
                out.add(reply(-28917, 0, new Wr()));
                partner.pushes.add(reply(-28917, 0, new Wr()));
                // the couple is brought to the place: the square before the Сваха (town tile 18,6), the temple beside it
                world.moveTo(me, World.startMap, (byte) (17 + place), (byte) 6, out);
                world.moveTo(partner, World.startMap, (byte) (18 + place), (byte) 6, partner.pushes);
                break;
            }
            case -28921: { // the weddings under way: b n, n x (s32 groom, s32 bride, str groom, str bride)
                Wr w = new Wr().u8(world.weddings.size());
                for (Wedding x : world.weddings) {
                    w.s32(x.groom.id).s32(x.bride.id).str(x.groom.nick).str(x.bride.nick);
                }
                out.add(reply(-28920, 0, w));
                break;
            }
            case -28919: { // a guest at the wedding of s32 groom: st 0, st 1 it is over
                int id = r.s32();
                Wedding at = null;
                for (Wedding x : world.weddings) {
                    at = x.groom.id == id ? x : at;
                }
                if (at != null && !at.guests.contains(me)) {
                    at.guests.add(me);
                }
                out.add(reply(-28918, at == null ? 1 : 0, new Wr()));
                if (at != null) { // the guest is brought to the place, before the couple (WeddingScreen waits for the map)
                    world.moveTo(me, World.startMap, (byte) (17 + at.place), (byte) 7, out);
                }
                break;
            }
            default: { // -28915 divorce: the book (4625) taken, both divorced; st 1 not promised nor married
                boolean ok = me.marriage == PROMISED || me.marriage == MARRIED;
                World.Item book = null;
                for (World.Item it : me.bag) {
                    book = it.id == BOOK ? it : book;
                }
                if (!ok || book == null) {
                    out.add(reply(-28914, 1, new Wr()));
                    break;
                }
                take(me, World.Item.of(BOOK, 1));
                out.add(World.bagChange(1, BOOK, 1));
                me.marriage = DIVORCED;
                me.partner = 0;
                out.add(reply(-28914, 0, new Wr()));
                if (partner != null) {
                    partner.marriage = DIVORCED;
                    partner.partner = 0;
                    partner.pushes.add(reply(-28914, 0, new Wr()));
                }
            }
        }
    }

    static Pkt reply(int id, int status, Wr body) {
        return new Pkt(id, 0, (byte) status, body.done());
    }
}
