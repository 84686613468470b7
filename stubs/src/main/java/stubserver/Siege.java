/*
 * The stand-in's siege of the town (see GameServer: a stand-in, not the real server), beside World's tribute and
 * ranks: a clan leader pays siege tokens to challenge the town lord (the highest payer is the challenger, the
 * tokens' worth is the lord's tax income), the requests list, the city war (the turn battle of Battle in its siege
 * mode, 0x1000 type 2, against the lord's garrison), the lord changing with its result, and the winner's reward.
 * Reply forms follow ServerPacketHandler: handleAckArena, handleMapUpdateAltTwo, handleAckLevelAlt,
 * handleArenaResult, handleLevelUpdate, handleSwitchState.
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;
import stubserver.World.Clan;

import java.util.List;

final class Siege {

    /** The siege token (SiegeMenu counts it in the bag) and the lord's income from each one paid. */
    static final int TOKEN = 3295, TOKEN_WORTH = 1000;
    /** The garrison's hp for each level of the lord's members (a town with no lord: one level). */
    static final int GARRISON_HP = 40;
    /** The winner's reward, and the fee SiegeScreen names for it (the client takes it off itself). */
    static final int REWARD = 2000, FEE = 500;

    private Siege() {
    }

    static void handle(World w, Ch me, Pkt p, Rd r, List<Pkt> out) {
        Clan c = me.clan;
        switch (p.id) {
            case -28671: { // 0x9001 pay siege tokens: b count
                int n = r.u8();
                int status = c == null ? 1 : me.clanRank != 2 ? 2 : c == w.lord ? 3 : n < 1 || n > me.countInBag(TOKEN) ? 5 : 0;
                if (status == 0) {
                    me.takeFromBag(TOKEN, n);
                    c.bid += n;
                    if (w.lord != null) {
                        w.lord.income += n * TOKEN_WORTH;
                    }
                }
                out.add(World.reply(-28670, status, new Wr()));
                if (status == 0) { // 5378 type 1 takes them from the client's bag too (as a quest's items, Quests)
                    out.add(World.bagChange(1, TOKEN, n));
                }
                break;
            }
            case -28663: { // 0x9009 the requests: the lord, and the challenger if any (the war at 20:00 today)
                Clan rival = challenger(w);
                Wr b = new Wr();
                if (w.lord != null || rival != null) {
                    b.s32(w.lord == null ? 0 : w.lord.id).s16(0).str("").str(w.lord == null ? "-" : w.lord.name);
                    b.u8(0).s32(0).u8(rival == null ? 0 : 1);
                    if (rival != null) {
                        b.u8(1).u8(20).u8(0).s32(rival.id).s16(rival.bid).str("").str(rival.name).s16(0);
                    }
                }
                out.add(World.reply(-28662, w.lord == null && rival == null ? 1 : 0, b));
                break;
            }
            case -28659: { // 0x900d into the city war: the challenger's members fight the lord's garrison
                Clan rival = challenger(w);
                int status = rival == null ? 1 : c != rival ? 6 : 0;
                out.add(World.reply(-28658, status, new Wr()));
                if (status == 0) {
                    Battle.siege(me, w, GARRISON_HP * Math.max(1, w.lord == null ? 1 : w.lord.strength()), out);
                }
                break;
            }
            case -28656: { // 0x9010 the winner's reward, once, to its leader; then 5408 (as Services.clanUpgrade)
                int status = c == null ? 1 : me.clanRank != 2 ? 2 : !c.siegeWon ? 5 : me.money < FEE ? 7 : 0;
                if (status == 0) {
                    c.siegeWon = false;
                    me.money += REWARD - FEE;
                }
                out.add(World.reply(-28655, status, status == 0 ? new Wr().s32(me.money) : new Wr()));
                if (status == 0) {
                    out.add(World.playerStats(me));
                }
                break;
            }
            case -28669: { // 0x9003 the town's tax income, to the lord's leader
                boolean ok = c != null && c == w.lord && me.clanRank == 2;
                Wr b = new Wr();
                if (ok) {
                    me.money += c.income;
                    b.s32(c.income).s32(me.money);
                    c.income = 0;
                }
                out.add(World.reply(-28668, ok ? 0 : 1, b));
                break;
            }
            default:
                break;
        }
    }

    /** The clan that paid most tokens, if any. */
    static Clan challenger(World w) {
        Clan best = null;
        for (Clan c : w.clans) {
            if (c.bid > 0 && (best == null || c.bid > best.bid)) {
                best = c;
            }
        }
        return best;
    }

    /**
     * The city war's end (Battle): a won war makes the challenger's clan the lord (its reward due), and the
     * bids start over; 0x9013 (handleArenaResult) tells the result: winner, its fighters left and kills, loser.
     */
    static void ended(World w, Ch me, boolean won, List<Pkt> out) {
        Clan old = w.lord;
        String defenders = old == null ? "Гарнизон" : old.name;
        if (won) {
            w.lord = me.clan;
            me.clan.siegeWon = true;
            for (Clan c : w.clans) {
                c.bid = 0;
            }
        }
        Wr b = new Wr();
        if (won) {
            b.str(me.clan.name).u8(1).u8(1).str(defenders).u8(0).u8(0);
        } else {
            b.str(defenders).u8(1).u8(1).str(me.clan.name).u8(0).u8(0);
        }
        out.add(World.reply(-28653, 0, b));
    }
}
