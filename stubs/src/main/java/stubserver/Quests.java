/*
 * The stand-in's quests: the quest NPC's lists (QuestDialog to accept, QuestScreen to hand in), its
 * markers on the map ('!' a quest to take, '?' one taken), and the character's quest log (QuestScreen2).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;
import stubserver.World.Item;

public final class Quests {

    /** Goal kinds. */
    static final int BRING = 0, KILL = 1;
    /**
     * The quests: id, giver npc, goal kind, goal id (item or monster), goal count, reward money, reward
     * exp, reward item, its count.
     */
    static final int[][] QUESTS = {
        {1, 6, BRING, World.HP_POTION, 2, 100, 30, World.GEM, 1},
        {2, 6, KILL, 1, 3, 150, 50, 0, 0},
    };
    static final String[] NAMES = {"", "Зелья для стражи", "Огненные деревья"};
    static final String[] TEXTS = {"",
        "Стража устала после ночного дозора. Принесите старейшине 2 зелья здоровья.",
        "Огненные деревья подступают к городу. Срубите 3 из них на поле Ночной ветер."};
    /** Quests a character may hold at once (QuestDialog: "Список квестов полон"). */
    static final int MAX_TAKEN = 10;

    private Quests() {
    }

    static int[] quest(int id) {
        for (int[] q : QUESTS) {
            if (q[0] == id) {
                return q;
            }
        }
        return null;
    }

    /** How far the character is with a quest it holds: items in the bag or monsters killed. */
    static int progress(Ch me, int[] q) {
        if (q[2] == KILL) {
            Integer n = me.quests.get(q[0]);
            return n == null ? 0 : n;
        }
        return me.countInBag(q[3]);
    }

    static boolean done(Ch me, int[] q) {
        return progress(me, q) >= q[4];
    }

    /** The NPC's marker byte in 5888 / -30964: 0x80 a quest to take, 0x40 a quest taken from it. */
    static int marks(Ch me, int npc) {
        int m = 0;
        for (int[] q : QUESTS) {
            if (q[1] == npc) {
                m |= me.quests.containsKey(q[0]) ? 0x40 : me.questsDone.contains(q[0]) ? 0 : 0x80;
            }
        }
        return m;
    }

    /** -30964: the markers of the quest NPCs on the character's map, by their map key. */
    static Pkt markers(Ch me) {
        int[][] npcs = World.MAP_NPCS.get((int) me.map);
        Wr w = new Wr();
        List<int[]> l = new ArrayList<int[]>();
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            if ((npcs[i][1] & 0x10) != 0) {
                l.add(new int[] {(i + 1) * 256 + 4, marks(me, npcs[i][0])});
            }
        }
        w.u8(l.size());
        for (int[] e : l) {
            w.s16(e[0]).u8(e[1]);
        }
        return World.reply(-30964, 0, w);
    }

    static void handle(Ch me, Pkt p, Rd r, List<Pkt> out) {
        switch (p.id) {
            case -30970: // the NPC's quests: type 0 to take, type 1 taken (to hand in); s16 npc
                list(me, Town.npc(me, r.s16()), p.type, out);
                break;
            case -30974: { // take: s16 npc, s16 quest
                int npc = Town.npc(me, r.s16());
                int[] q = quest(r.s16());
                int status = q == null || q[1] != npc || me.questsDone.contains(q[0]) ? 5
                        : me.quests.containsKey(q[0]) ? 4 : me.quests.size() >= MAX_TAKEN ? 1 : 0;
                if (status == 0) {
                    me.quests.put(q[0], 0);
                }
                out.add(World.reply(-30973, status, new Wr()));
                out.add(markers(me));
                break;
            }
            case -30976: // hand in: s16 npc, s16 quest, b chosen reward
                handIn(me, Town.npc(me, r.s16()), quest(r.s16()), out);
                break;
            case 9217: { // the quest log: b n, n x (s16 id, str name, b 1 done / 0 not yet)
                Wr w = new Wr().u8(me.quests.size());
                for (int id : me.quests.keySet()) {
                    w.s16(id).str(NAMES[id]).u8(done(me, quest(id)) ? 1 : 0);
                }
                out.add(World.reply(9218, 0, w));
                break;
            }
            case 9219: { // a quest of the log: str text, b k, k x (s16 monster, b killed), b d, d x (s16 npc, b), b
                int[] q = quest(r.s16());
                if (q == null || !me.quests.containsKey(q[0])) {
                    out.add(World.reply(9220, 1, new Wr()));
                    break;
                }
                Wr w = new Wr().str(TEXTS[q[0]] + (q[2] == BRING ? " Собрано: " + progress(me, q) + "/" + q[4] + "." : ""));
                w.u8(q[2] == KILL ? 1 : 0);
                if (q[2] == KILL) {
                    w.s16(q[3]).u8(progress(me, q));
                }
                w.u8(0).u8(0);
                out.add(World.reply(9220, 0, w));
                break;
            }
            case 9221: { // give a quest up: s16 quest
                boolean ok = me.quests.remove((int) r.s16()) != null;
                out.add(World.reply(9222, ok ? 0 : 1, new Wr()));
                out.add(markers(me));
                break;
            }
        }
    }

    /**
     * -30969: b n, n x (s16 id, b kind; kind 0 (to take): str name, str text; kind 1 (taken): str name,
     * str text or what is missing, b 1 done / 0 not yet; then 5 x (s16 item, b count, b) given, 5 x to choose).
     */
    private static void list(Ch me, int npc, byte type, List<Pkt> out) {
        List<int[]> l = new ArrayList<int[]>();
        for (int[] q : QUESTS) {
            if (q[1] == npc && (type == 1 ? me.quests.containsKey(q[0])
                    : !me.quests.containsKey(q[0]) && !me.questsDone.contains(q[0]))) {
                l.add(q);
            }
        }
        Wr w = new Wr().u8(l.size());
        for (int[] q : l) {
            w.s16(q[0]).u8(type).str(NAMES[q[0]]);
            if (type == 0) {
                w.str(TEXTS[q[0]]);
            } else {
                boolean done = done(me, q);
                w.str(done ? TEXTS[q[0]] : "Не выполнено: " + progress(me, q) + " из " + q[4] + ".").u8(done ? 1 : 0);
            }
            w.s16(q[7]).u8(q[8]).u8(0);
            for (int i = 1; i < 10; i++) {
                w.s16(0).u8(0).u8(0);
            }
        }
        out.add(World.reply(-30969, 0, w));
    }

    /** -30975: st 0 with s32 money, s32 exp, s32 exp now; 1 not taken here, 2 not done, 3 no room for the reward. */
    private static void handIn(Ch me, int npc, int[] q, List<Pkt> out) {
        int status = q == null || q[1] != npc || !me.quests.containsKey(q[0]) ? 1 : !done(me, q) ? 2
                : q[7] != 0 && me.bag.size() >= 40 ? 3 : 0;
        if (status != 0) {
            out.add(World.reply(-30975, status, new Wr()));
            return;
        }
        me.quests.remove(q[0]);
        me.questsDone.add(q[0]);
        me.money += q[5];
        me.exp += q[6];
        out.add(World.reply(-30975, 0, new Wr().s32(q[5]).s32(q[6]).s32(me.exp)));
        World.levelUp(me, out);
        if (q[2] == BRING) { // the items go to the NPC: 5378 type 1 takes them from the client's bag
            int left = q[4];
            for (Item i : new ArrayList<Item>(me.bag)) {
                if (left > 0 && i.id == q[3]) {
                    int n = Math.min(left, i.stacks() ? i.count : 1);
                    Services.take(me.bag, i, n);
                    left -= n;
                }
            }
            out.add(World.bagChange(1, q[3], q[4]));
        }
        if (q[7] != 0) { // the reward item: 5378 type 0 puts it in the bag
            me.addToBag(Item.of(q[7], q[8]));
            out.add(World.bagChange(0, q[7], q[8]));
        }
        out.add(markers(me));
    }

    /** A map monster killed: counts for the kill quests the character holds. */
    static void killed(Ch me, int monster) {
        for (Map.Entry<Integer, Integer> e : me.quests.entrySet()) {
            int[] q = quest(e.getKey());
            if (q[2] == KILL && q[3] == monster && e.getValue() < q[4]) {
                e.setValue(e.getValue() + 1);
            }
        }
    }

    // ------------------------------------------------------------------ for tests

    /** "id:progress" of each quest the character holds, then "done:" and the ids handed in. */
    public static String of(World world, int charId) {
        synchronized (world) {
            Ch me = world.chars.get(charId);
            StringBuilder s = new StringBuilder();
            for (int id : me.quests.keySet()) {
                s.append(id).append(':').append(progress(me, quest(id))).append(' ');
            }
            return s.append("done:").append(me.questsDone).toString();
        }
    }
}
