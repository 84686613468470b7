/*
 * The stand-in's side of the fights (see GameServer: a stand-in, not the real server).
 * Map monsters are fought on the map by the client itself (BattleState); the server hears of a kill
 * (9472) and of the player's death (5636) and answers them in World. The turn battle (the client's
 * BattleScreen, GameManager screen 5) is the server's: an NPC with the attack function (0x20, the
 * town guard) is fought in it. Reply forms follow ServerPacketHandler: 0x8902 handleExtraInvite,
 * 0x1000 handleDoorUpdate, 0x1002 handleBattleResult, 0x1004 handleTaskUpdate, 0x1007 handleStageUpdate.
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Battle {

    /**
     * The money field of the maxima record (profile): the client zeroes the money once it is above it
     * (GameManager.updateLogic), so it is a cap, not the money.
     */
    static final int MONEY_CAP = 100000000;

    /** The guard's fight: hp, attack, and the reward of a win (exp, money). */
    static final int GUARD_HP = 80, GUARD_ATTACK = 8, GUARD_EXP = 30, GUARD_MONEY = 20;

    /** Unit ids: position << 8 | side (BattleScreen's target codes); the player left, the NPC right. */
    static final int ME = 0, FOE = 1;

    /** A turn battle under way, by character id. */
    private static final Map<Integer, Fight> FIGHTS = new HashMap<Integer, Fight>();

    static final class Fight {
        short npc;
        int hp = GUARD_HP;
        int turn = 1;
        /** A city war's world (Siege), told of its end; null: the guard's fight. */
        World war;
    }

    private Battle() {
    }

    /** The check value a kill carries: the client keeps the map-enter seed as PlayerState.setSeed makes it. */
    static short killSeed(short seed) {
        return (short) (23 * (seed / 39 + seed % 70) + 17 * (seed % 37 + seed / 100));
    }

    /** 0x8901 (s16 npc) opens a turn battle; 0x1001 (b mode, s16 skill or bag slot, s16 target, b turn) is a move. */
    static void handle(World.Ch me, Pkt p, Rd r, List<Pkt> out) {
        if (p.id == -30463) {
            Fight f = new Fight();
            f.npc = r.s16();
            out.add(reply(-30462, 0, new Wr()));
            open(me, f, 0, out);
            return;
        }
        Fight f;
        synchronized (FIGHTS) {
            f = FIGHTS.get(me.id);
        }
        byte mode = r.u8();
        short what = r.s16();
        r.s16(); // target: the guard is the only foe
        if (f == null) {
            out.add(reply(4098, 5, new Wr()));
            return;
        }
        Wr pending = new Wr();
        int pendingCount = 0;
        Wr steps = new Wr();
        int stepCount = 0;
        if (mode == 0 && what == -1) { // run away: the guard lets the player go
            end(me);
            out.add(reply(4098, 7, new Wr()));
            return;
        } else if (mode == 1) { // a potion from the bag
            World.Item it = what >= 0 && what < me.bag.size() ? me.bag.get(what) : null;
            if (it == null || it.statId == 0) {
                out.add(reply(4098, 1, new Wr()));
                return;
            }
            if (--it.count <= 0) {
                me.bag.remove((int) what);
            }
            int up = it.statId == 1 ? Math.min(it.statValue, me.maxHp() - me.hp) : Math.min(it.statValue, me.maxMp() - me.mp);
            if (it.statId == 1) {
                me.hp += up;
            } else {
                me.mp += up;
            }
            pending.s16(ME).u8(1);
            unit(pending, 0, it.statId, 2, up);
            pendingCount++;
        } else { // a skill: the class attack (1..4) or the active skill (5..8, 5 MP)
            int cost = what > 4 ? 5 : 0;
            if (!me.skills.containsKey((int) what)) {
                out.add(reply(4098, 2, new Wr()));
                return;
            }
            if (me.mp < cost) {
                out.add(reply(4098, 3, new Wr()));
                return;
            }
            me.mp -= cost;
            World.Item weapon = me.equip[0];
            int damage = 10 + 2 * me.level + (weapon == null ? 0 : weapon.b);
            if (what > 4) {
                damage += damage / 2;
            }
            damage = Math.min(damage, f.hp);
            f.hp -= damage;
            steps.s16(ME).u8(0).s16(what).u8(1).s16(FOE);
            unit(steps, 1, 1, 1, damage);
            stepCount++;
        }
        out.add(reply(4098, 0, new Wr()));
        if (f.hp > 0) { // the guard strikes back
            int damage = Math.min(GUARD_ATTACK, me.hp);
            me.hp -= damage;
            steps.s16(FOE).u8(0).s16(1).u8(1).s16(ME);
            unit(steps, 1, 1, 1, damage);
            stepCount++;
        }
        Wr w = new Wr().u8(f.turn++).u8(pendingCount).raw(pending.done()).u8(stepCount).raw(steps.done());
        out.add(reply(4100, 0, w));
        if (f.hp <= 0 || me.hp <= 0) {
            end(me);
            Wr e = new Wr();
            for (int i = 0; i < 11; i++) {
                e.s16(me.equip[i] == null ? 0 : me.equip[i].durability);
            }
            if (f.hp <= 0) {
                me.exp += GUARD_EXP;
                me.money += GUARD_MONEY;
                e.u8(1).u8(0).s32(GUARD_EXP).s32(me.exp).s32(GUARD_MONEY);
            } else {
                me.hp = 1; // beaten, not killed: the guard stops
                e.u8(0).s16(0);
            }
            out.add(reply(4103, 0, e));
            World.levelUp(me, out);
            if (f.war != null) {
                Siege.ended(f.war, me, f.hp <= 0, out);
            }
        }
    }

    /** 0x1000 type = side (2: the siege mode, no bag): the player against the foe (the guard's sprite). */
    private static void open(World.Ch me, Fight f, int side, List<Pkt> out) {
        synchronized (FIGHTS) {
            FIGHTS.put(me.id, f);
        }
        Wr w = new Wr().u8(2);
        w.s16(ME).s16(me.hp).u8(0).s32(me.id).str(me.nick).u8(me.race).u8(me.gender);
        w.s16(FOE).s16(f.hp).u8(1).s16(3); // the guard, NPC 3 (its battle sprite n3)
        out.add(reply(4096, side, w));
    }

    /** A city war (Siege): the same turn battle in its siege mode, the lord's garrison (hp) as the foe. */
    static void siege(World.Ch me, World world, int hp, List<Pkt> out) {
        Fight f = new Fight();
        f.npc = 3;
        f.hp = hp;
        f.war = world;
        open(me, f, 2, out);
    }

    private static void end(World.Ch me) {
        synchronized (FIGHTS) {
            FIGHTS.remove(me.id);
        }
    }

    /** The 20-byte battle unit record (StructCodec.readBody): one stat change, extra 2 = up, else down. */
    static void unit(Wr w, int level, int stat, int extra, int value) {
        w.u8(level).s16(0).u8(stat).u8(0).u8(0).u8(0).u8(0).u8(extra).u8(0).u8(0).u8(0).u8(0).u8(0);
        w.s16(value).s16(0).s16(0);
    }

    private static Pkt reply(int id, int status, Wr body) {
        return new Pkt(id, 0, (byte) status, body.done());
    }
}
