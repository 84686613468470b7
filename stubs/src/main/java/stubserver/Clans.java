/*
 * The stand-in's clan rules beside World's create, notice and rewards (see GameServer: a stand-in, not the
 * real server): the clans listed, support of a clan being founded, the application to join and the leader's
 * answer, the chosen clan's settings, leaving and deleting, the clan store, and the leader's management
 * (member list, officers, kick, upgrade, leadership). Reply forms follow ServerPacketHandler (handleClanRank,
 * handleAckClan, handleAckCoAlt, handleClanStat, handleClanJoin, handleClanMsg, handleClanJoinError,
 * handleClanSettings, handleClanRoleUpdate, handleClanList, handleClanSignupResult, handleAckClanDonate).
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;
import stubserver.World.Clan;
import stubserver.World.Item;

import java.util.ArrayList;
import java.util.List;

final class Clans {

    /** Members a clan being founded needs (its leader and its supporters) to become a clan others may join. */
    static final int FOUNDERS = 2;
    /** By clan level (1..3): members and officers it may have. */
    static final int[] MAX_MEMBERS = {0, 10, 20, 30}, MAX_OFFICERS = {0, 2, 3, 4};
    /** The clan store's certificates (ClanStorePanel), in the category order of its reply: funds, weapons, material. */
    static final int[] CERTIFICATES = {3188, 3186, 3187};
    /** What one certificate adds to its stock, and to the clan's popularity. */
    static final int STOCK = 100, POPULARITY = 10;

    private Clans() {
    }

    static void handle(World w, Ch me, Pkt p, Rd r, List<Pkt> out) {
        switch (p.id) {
            case -32502: { // 0x810a the clans: s16 npc, b 0 those being founded / 1 those founded
                r.s16();
                boolean founded = r.u8() == 1;
                List<Clan> list = new ArrayList<Clan>();
                for (Clan c : w.clans) {
                    if (c.founded == founded) {
                        list.add(c);
                    }
                }
                Wr b = new Wr().u8(list.size());
                for (Clan c : list) {
                    b.s16(c.id).str(c.name + " (" + c.members.size() + ")");
                }
                out.add(World.reply(-32501, 0, b));
                break;
            }
            case -32510: { // 0x8102 support a clan being founded: s16 npc, s16 clan
                r.s16();
                Clan c = find(w, r.s16());
                int status = me.clan != null ? 1 : c == null ? 2 : c.founded ? 4 : 0;
                out.add(World.reply(-32509, status, new Wr()));
                if (status == 0) {
                    join(w, me, c, out);
                    c.founded = c.members.size() >= FOUNDERS;
                }
                break;
            }
            case -32508: { // 0x8104 apply to join a clan: s16 npc, s16 clan; its leader is asked (10779)
                r.s16();
                Clan c = find(w, r.s16());
                Ch leader = c == null ? null : leader(c);
                int status = c == null ? 2 : me.clan != null ? 4 : !c.founded ? 3 : !leader.online ? 5
                        : c.members.size() >= MAX_MEMBERS[c.level] ? 6 : 0;
                out.add(World.reply(-32507, status, new Wr()));
                if (status == 0) {
                    c.applicants.add(me);
                    leader.pushes.add(World.reply(10779, 0,
                            new Wr().s32(me.id).str(me.nick).u8(me.level).u8(me.race).u8(me.gender)));
                }
                break;
            }
            case 10780: { // 0x2a1c the leader's answer to an application: b 0 yes / 1 no, s32 applicant
                boolean yes = r.u8() == 0;
                Ch a = w.chars.get(r.s32());
                Clan c = me.clan;
                if (c == null || me.clanRank == 0 || a == null || !c.applicants.remove(a)) {
                    break;
                }
                if (yes && a.clan == null && c.members.size() < MAX_MEMBERS[c.level]) {
                    join(w, a, c, a.pushes);
                } else {
                    a.pushes.add(World.reply(10785, yes ? 7 : 3, new Wr()));
                }
                break;
            }
            case -32474: { // 0x8126 a clan's settings: s16 npc, s16 clan
                r.s16();
                Clan c = find(w, r.s16());
                Wr b = new Wr();
                if (c != null) {
                    b.u8(c.level).u8(c.members.size()).u8(MAX_MEMBERS[c.level]).u8(officers(c)).u8(MAX_OFFICERS[c.level]);
                    b.s32(c.popularity).s32(c.material).s32(c.funds).s32(c.weapons);
                }
                out.add(World.reply(-32473, c == null ? 1 : 0, b));
                break;
            }
            case -32495: { // 0x8111 leave the clan: s16 npc; its leader may not
                Clan c = me.clan;
                boolean ok = c != null && me.clanRank != 2;
                out.add(World.reply(-32494, ok ? 0 : 1, new Wr()));
                if (ok) {
                    tell(c, 3, me);
                    leave(me);
                }
                break;
            }
            case -32493: { // 0x8113 delete the clan: s16 npc; its leader only; the members hear 10782
                Clan c = me.clan;
                int status = c == null ? 2 : me.clanRank != 2 ? 1 : 0;
                out.add(World.reply(-32492, status, new Wr()));
                if (status == 0) {
                    for (Ch m : new ArrayList<Ch>(c.members)) {
                        leave(m);
                        if (m != me && m.online) {
                            m.pushes.add(World.reply(10782, 0, new Wr()));
                        }
                    }
                    w.clans.remove(c);
                    if (w.lord == c) {
                        w.lord = null;
                    }
                }
                break;
            }
            case -32472: // 0x8128 give a certificate to the clan store: s16 npc, b bag slot, frame
                donate(me, r, out);
                break;
            case -32498: { // 0x810e appoint (1) or dismiss (0) an officer: s16 npc, s32 member, b flag
                r.s16();
                Ch m = w.chars.get(r.s32());
                boolean appoint = r.u8() == 1;
                Clan c = me.clan;
                int status = c == null || me.clanRank != 2 ? 1 : m == null || m.clan != c ? 2 : m.clanRank == 2 ? 5
                        : appoint && officers(c) >= MAX_OFFICERS[c.level] ? 3 : 0;
                out.add(World.reply(-32496, status, new Wr()));
                if (status == 0) {
                    m.clanRank = (byte) (appoint ? 1 : 0);
                    tell(c, appoint ? 4 : 5, m);
                }
                break;
            }
            case -32487: { // 0x8119 kick a member: s16 npc, s32 member
                r.s16();
                Ch m = w.chars.get(r.s32());
                Clan c = me.clan;
                int status = c == null || me.clanRank != 2 ? 1 : m == null || m.clan != c ? 2 : m == me ? 3 : 0;
                out.add(World.reply(-32486, status, new Wr()));
                if (status == 0) {
                    tell(c, 3, m);
                    leave(m);
                }
                break;
            }
            case -32476: // 0x8124 upgrade the clan: s16 npc
                upgrade(me, out);
                break;
            case -32462: { // 0x8132 hand the leadership over: s16 npc, s32 new leader
                r.s16();
                Ch m = w.chars.get(r.s32());
                Clan c = me.clan;
                int status = c == null || me.clanRank != 2 ? 1 : m == null || m.clan != c || m == me || !m.online ? 2
                        : 0;
                out.add(World.reply(-32461, status, new Wr()));
                if (status == 0) {
                    m.clanRank = 2;
                    me.clanRank = 0;
                    tell(c, 6, m);
                }
                break;
            }
            default:
                break;
        }
    }

    static Clan find(World w, short id) {
        for (Clan c : w.clans) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    static Ch leader(Clan c) {
        for (Ch m : c.members) {
            if (m.clanRank == 2) {
                return m;
            }
        }
        return c.members.get(0);
    }

    static int officers(Clan c) {
        int n = 0;
        for (Ch m : c.members) {
            n += m.clanRank == 1 ? 1 : 0;
        }
        return n;
    }

    /** The character joins as a member: 10781 to it (into to), 10784 "joined" to the others online. */
    static void join(World w, Ch ch, Clan c, List<Pkt> to) {
        tell(c, 0, ch);
        c.members.add(ch);
        ch.clan = c;
        ch.clanRank = 0;
        for (Clan o : w.clans) {
            o.applicants.remove(ch);
        }
        to.add(World.reply(10781, 0, new Wr().s16(c.id).str(c.name).u8(0)));
    }

    static void leave(Ch ch) {
        ch.clan.members.remove(ch);
        ch.clan = null;
        ch.clanRank = 0;
    }

    /** 10784 (handleClanMsg) to the clan's members online: event 0 joined, 3 left, 4 promoted, 5 demoted, 6 leader. */
    static void tell(Clan c, int event, Ch who) {
        for (Ch m : c.members) {
            if (m.online) {
                m.pushes.add(World.reply(10784, event, new Wr().s32(who.id).str(who.nick)));
            }
        }
    }

    private static void donate(Ch me, Rd r, List<Pkt> out) {
        r.s16();
        byte slot = r.u8();
        short id = r.s16();
        r.pos += 3;
        byte count = r.u8();
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        int kind = -1;
        for (int k = 0; k < CERTIFICATES.length; k++) {
            kind = CERTIFICATES[k] == id ? k : kind;
        }
        Clan c = me.clan;
        if (c == null || it == null || it.id != id || kind < 0 || count < 1 || count > it.count) {
            out.add(World.reply(-32471, 1, new Wr()));
            return;
        }
        it.count -= count;
        if (it.count <= 0) {
            me.bag.remove(it);
        }
        int stock = kind == 0 ? (c.funds += count * STOCK) : kind == 1 ? (c.weapons += count * STOCK)
                : (c.material += count * STOCK);
        c.popularity += count * POPULARITY;
        out.add(World.reply(-32471, 0, new Wr().u8(kind).s32(stock).s32(count * POPULARITY)));
    }

    /**
     * 0x8125 (handleClanSignupResult): level L rises to L + 1 for 100 * L popularity (kept) and 100 * L of
     * each stock (taken); status 1 not leader or officer, 2 popularity, 4 top level, 6 funds, 7 weapons,
     * 8 material. The other members online hear the result too.
     */
    private static void upgrade(Ch me, List<Pkt> out) {
        Clan c = me.clan;
        int need = c == null ? 0 : 100 * c.level;
        int status = c == null || me.clanRank == 0 ? 1 : c.level >= MAX_MEMBERS.length - 1 ? 4
                : c.popularity < need ? 2 : c.funds < need ? 6 : c.weapons < need ? 7 : c.material < need ? 8 : 0;
        if (status == 0) {
            c.funds -= need;
            c.weapons -= need;
            c.material -= need;
            c.level++;
        }
        Wr b = new Wr();
        if (status == 0) {
            b.u8(c.level).u8(MAX_MEMBERS[c.level]).u8(MAX_OFFICERS[c.level]);
        }
        Pkt result = World.reply(-32475, status, b);
        out.add(result);
        for (Ch m : status == 0 ? c.members : new ArrayList<Ch>()) {
            if (m != me && m.online) {
                m.pushes.add(result);
            }
        }
    }
}
