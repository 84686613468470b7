/*
 * The stand-in's NPC services beside World: what each NPC says (its talk), the storage and the smith.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;

import stubserver.World.Ch;
import stubserver.World.Item;

public final class Services {

    /**
     * Each NPC's words by npc id: the text of its 5888 entry, which the client keeps per NPC
     * (GameData.getStringValue) and shows when the player talks to it (MessageScreen).
     */
    static final String[] WORDS = {"",
        "Торговец: зелья и оружие, всё для дороги. Загляните в мой товар.",
        "Кладовщик: оставьте вещи у меня, я сберегу их до вашего возвращения.",
        "Стражник: проход охраняется. Не ищите ссоры.",
        "Кузнец: соберу, починю и улучшу ваше снаряжение, были бы деньги.",
        "Мудрец: отвечу на вопросы и обменяю рецепты.",
        "Старейшина: городу нужна помощь. Возьмите у меня задание.",
        "Глава кланов: здесь создают кланы и улучшают клановые вещи.",
        "Смотритель наград: доска наград открыта для смелых.",
        "Сваха: помогу найти пару и сыграть свадьбу.",
        "Полководец: осада города и поле битвы ждут кланы.",
        "Укротитель: питомцы растут, если их кормить.",
        "Путник: я здесь проездом."};

    /** The store's size: the client's PlayerState.storeItems. */
    static final int STORE_SIZE = 50;

    private Services() {
    }

    /**
     * Puts an item in the store the way the client's TradeMenu.addToStore does (stacks of one id up to
     * 99, the rest in a new slot); false, and nothing changed, when the store is full
     * (PlayerState.isStoreFull).
     */
    static boolean toStore(Ch me, Item it) {
        int room = me.store.size() < STORE_SIZE ? 99 : 0;
        for (Item s : me.store) {
            room += it.stacks() && s.id == it.id ? 99 - s.count : 0;
        }
        if (room < (it.stacks() ? it.count : 1)) {
            return false;
        }
        int left = it.stacks() ? it.count : 0;
        for (Item s : me.store) {
            if (left > 0 && s.id == it.id && s.count < 99) {
                int n = Math.min(99 - s.count, left);
                s.count += n;
                left -= n;
            }
        }
        if (left > 0 || !it.stacks()) {
            it.count = (byte) (it.stacks() ? left : it.count);
            me.store.add(it);
        }
        return true;
    }

    /** n of a stack (or the whole item) out of a list. */
    static void take(List<Item> from, Item it, int n) {
        if (it.stacks() && it.count > n) {
            it.count -= n;
        } else {
            from.remove(it);
        }
    }

    /** An item's full durability: its catalogue value, as item.bin has it (the client's MapInfo.frameCount). */
    static int maxDurability(Item it) {
        for (int[] c : World.CATALOG) {
            if (c[0] == it.id) {
                return c[5];
            }
        }
        return 0;
    }

    /** What the smith takes to mend an item, as UiRenderer.getItemSellPrice counts it. */
    static int repairCost(Item it) {
        int max = maxDurability(it);
        return max <= 0 ? 0 : it.price * (max - it.durability) * 30 / (max * 100);
    }

    /**
     * -29695 repair: s16 npc, b mode (0 the one item, 1 all), b where (1 the bag, 0 the worn items), b slot
     * -> -29694 st 0 mended (money taken), 1 not enough money, 2 nothing to mend there.
     */
    static void repair(Ch me, Rd r, List<Pkt> out) {
        r.s16();
        byte mode = r.u8();
        byte where = r.u8();
        byte slot = r.u8();
        List<Item> items = new ArrayList<Item>();
        List<Item> all = where == 1 ? me.bag : Arrays.asList(me.equip);
        for (int i = 0; i < all.size(); i++) {
            Item it = all.get(i);
            if (it != null && (mode == 1 || i == slot) && (it.flags & 2) != 0 && it.durability < maxDurability(it)) {
                items.add(it);
            }
        }
        int cost = 0;
        for (Item it : items) {
            cost += repairCost(it);
        }
        int status = items.isEmpty() ? 2 : me.money < cost ? 1 : 0;
        if (status == 0) {
            for (Item it : items) {
                it.durability = (short) maxDurability(it);
            }
            me.money -= cost;
        }
        out.add(World.reply(-29694, status, new Wr()));
    }

    /** The smith's stones: wash (UpgradeMenu), refine (its legacy form), quality upgrade (EquipmentUpgrade). */
    static final int WASH_STONE = 4620, REFINE_STONE = 4642, UPGRADE_STONE = 4622;

    /**
     * -29439 wash, -29431 refine, -29437 upgrade: s16 npc, b slot, frame (the item), b slot, frame (the stone) ->
     * the id + 1 with st 0 and the changed item's frame (one stone used up); 2 the item is not there, 3 the
     * stone is not; wash: 4 the item is at grade 9 already (grade + 1, its attack or defence + 1); refine: 5 the
     * item is below grade 9 (attack or defence + 2); upgrade: 4 its quality is the highest (quality + 1, + 3).
     */
    static void forge(Ch me, short id, Rd r, List<Pkt> out) {
        r.s16();
        byte slot = r.u8();
        short itemId = r.s16();
        r.pos += 26;
        byte stoneSlot = r.u8();
        short stoneId = r.s16();
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        Item stone = stoneSlot >= 0 && stoneSlot < me.bag.size() ? me.bag.get(stoneSlot) : null;
        int want = id == -29439 ? WASH_STONE : id == -29431 ? REFINE_STONE : UPGRADE_STONE;
        int status = it == null || it.id != itemId || it.rank == 0 ? 2
                : stone == null || stone.id != stoneId || stone.id != want ? 3
                : id == -29439 ? (it.grade >= 9 ? 4 : 0) : id == -29431 ? (it.grade < 9 ? 5 : 0) : it.kind >= 3 ? 4 : 0;
        Wr w = new Wr();
        if (status == 0) {
            int plus = id == -29439 ? 1 : id == -29431 ? 2 : 3;
            if (it.rank == 1) {
                it.b += plus;
            } else {
                it.a += plus;
            }
            it.grade += id == -29439 ? 1 : 0;
            it.kind += id == -29437 ? 1 : 0;
            take(me.bag, stone, 1);
            it.write(w);
        }
        out.add(World.reply(id + 1, status, w));
    }

    /** The smith's recipes: recipe, ore, ore per item, result, fee. */
    static final int[][] RECIPES = {{4353, 3329, 3, 257, 50}};

    /**
     * -31744 compose: s16 npc, 4 x b bag slot (-1 empty: ore, charm, helper, recipe), 4 x frame (the count
     * of each) -> -31743 st 0 + frame (the item made: the recipe and the ore in threes used up, the fee taken),
     * 1 too little ore, 2 no recipe, 5 + s32 fee (too little money); then always s32 money.
     */
    static void compose(Ch me, Rd r, List<Pkt> out) {
        r.s16();
        byte[] slots = r.bytes(4);
        Item[] put = new Item[4];
        int[] counts = new int[4];
        for (int i = 0; i < 4; i++) {
            short id = r.s16();
            r.pos += 3;
            counts[i] = r.u8();
            r.pos += 22;
            Item it = slots[i] >= 0 && slots[i] < me.bag.size() ? me.bag.get(slots[i]) : null;
            put[i] = it != null && it.id == id && counts[i] <= (it.stacks() ? it.count : 1) ? it : null;
        }
        if (put[3] != null && put[3].rank != 0) {
            levelUp(me, put, counts, out);
            return;
        }
        int[] recipe = null;
        for (int[] c : RECIPES) {
            recipe = put[3] != null && put[3].id == c[0] ? c : recipe;
        }
        int made = recipe == null || put[0] == null || put[0].id != recipe[1] ? 0 : counts[0] / recipe[2];
        int status = recipe == null ? 2 : made < 1 ? 1 : me.money < recipe[4] ? 5 : me.bag.size() >= 40 ? 4 : 0;
        Wr w = new Wr();
        if (status == 5) {
            w.s32(recipe[4]);
        } else if (status == 0) {
            take(me.bag, put[0], counts[0] - counts[0] % recipe[2]);
            take(me.bag, put[3], 1);
            me.money -= recipe[4];
            Item it = Item.of(recipe[3], 1);
            me.addToBag(it);
            it.write(w);
        }
        out.add(World.reply(-31743, status, w.s32(me.money)));
    }

    /** The sage's questions: the question, its answers, the right one. */
    static final String[][] QUESTIONS = {
        {"Кто в городе продаёт зелья?", "Кузнец", "Торговец", "Стражник", "1"},
        {"Что кузнец соединяет из трёх руд по рисунку меча?", "Меч", "Зелье", "Ключ", "0"},
        {"Чем открывают сундук?", "Камнем", "Ключом", "Косой", "1"},
    };
    /** The sage's recipe (NpcQuestMenu option 1); free quizzes a character may take (option 2: "4 шанса"). */
    static final int RECIPE = 4615, FREE_QUIZZES = 4;
    /** Exp and reputation for each right answer: with the recipe, and free. */
    static final int[][] QUIZ_REWARD = {{0, 0}, {20, 2}, {10, 1}};

    /**
     * -30719 the sage: s16 npc, b option (0 Q coins: paid, the stand-in's balance is none; 1 with a recipe; 2 free)
     * -> -30718 st 0: s32 Q coins left, b Q coins spent, b n, n x (s16 id, b m, str question, m x str answer); else
     * 1 no coins / no recipe / right (option 2: no free quiz left). -30717 the answers: s16 npc, b option, b n,
     * n x b answer -> -30716 st 0: b n, n x (b right, s32 exp, s16 reputation), s32 exp now; 1 not the questions
     * asked.
     */
    static void quiz(Ch me, short id, Rd r, List<Pkt> out) {
        r.s16();
        byte option = r.u8();
        if (id == -30719) {
            Item recipe = null;
            for (Item i : me.bag) {
                recipe = i.id == RECIPE ? i : recipe;
            }
            int status = option == 1 ? (recipe == null ? 1 : 0) : option == 2 ? (me.quizzes >= FREE_QUIZZES ? 2 : 0) : 1;
            Wr w = new Wr();
            if (status == 0) {
                if (option == 1) {
                    take(me.bag, recipe, 1);
                } else {
                    me.quizzes++;
                }
                me.quiz = option;
                w.s32(0).u8(0).u8(QUESTIONS.length);
                for (int q = 0; q < QUESTIONS.length; q++) {
                    w.s16(q + 1).u8(QUESTIONS[q].length - 2).str(QUESTIONS[q][0]);
                    for (int a = 1; a < QUESTIONS[q].length - 1; a++) {
                        w.str(QUESTIONS[q][a]);
                    }
                }
            }
            out.add(World.reply(-30718, status, w));
            return;
        }
        byte[] answers = r.bytes(r.u8());
        if (me.quiz < 1 || me.quiz != option || answers.length != QUESTIONS.length) {
            out.add(World.reply(-30716, 1, new Wr()));
            return;
        }
        Wr w = new Wr().u8(answers.length);
        for (int q = 0; q < answers.length; q++) {
            boolean right = answers[q] == Integer.parseInt(QUESTIONS[q][QUESTIONS[q].length - 1]);
            int exp = right ? QUIZ_REWARD[option][0] : 0;
            int rep = right ? QUIZ_REWARD[option][1] : 0;
            me.exp += exp;
            me.reputation += rep;
            w.u8(right ? 1 : 0).s32(exp).s16(rep);
        }
        me.quiz = -1;
        out.add(World.reply(-30716, 0, w.s32(me.exp)));
        World.levelUp(me, out);
    }

    /**
     * The reward board (DuelMenu): level brackets of 10; a challenge posted that nobody answers within
     * CHALLENGE_MS wins the board's reward; answering another's challenge costs ANSWER_FEE. Only the challenges of
     * players online are listed and answered (the poster's own stays his while he is away).
     */
    static final int BRACKETS = 3, ANSWER_FEE = 10, REWARD_MONEY = 50, REWARD_EXP = 20;
    static final long CHALLENGE_MS = 5 * 60 * 1000L;

    /**
     * -29183 the brackets -> -29182: b n, n x (s32 bracket, str the longest-waiting challenger, b challengers,
     * s16 minutes it waits). -29181 post a challenge -> -29180 st 0, 6 one posted already. -29179 answer the
     * challenge of another in the bracket -> -29178 st 0 + s32 fee (that challenge ends; the turn battle between the
     * two starts, Social.fight), 3 + s32 0 none to answer, 4 too little money.
     * -29177 the reward -> -29176 st 0: s32 money, s32 exp, s32 exp now (the challenge waited unanswered);
     * 1 it still waits; 4 none posted. (The s16 the client sends is the NPC's byte: one board here.)
     */
    static int bracket(Ch c) {
        return Math.min(BRACKETS - 1, (c.level - 1) / 10);
    }

    /** A challenge on the board in the bracket: posted by a player online. */
    private static boolean waits(Ch c, int bracket) {
        return c.online && c.challenged > 0 && bracket(c) == bracket;
    }

    static void board(World world, Ch me, short id, List<Pkt> out) {
        long now = System.currentTimeMillis();
        int bracket = bracket(me);
        Ch other = null;
        for (Ch c : world.chars.values()) {
            other = c != me && waits(c, bracket) && (other == null || c.challenged < other.challenged) ? c : other;
        }
        if (id == -29183) {
            Wr w = new Wr().u8(BRACKETS);
            for (int b = 0; b < BRACKETS; b++) {
                Ch first = null;
                int n = 0;
                for (Ch c : world.chars.values()) {
                    if (waits(c, b)) {
                        n++;
                        first = first == null || c.challenged < first.challenged ? c : first;
                    }
                }
                w.s32(b).str(first == null ? "-" : first.nick).u8(n)
                        .s16(first == null ? 0 : (int) ((now - first.challenged) / 60000));
            }
            out.add(World.reply(-29182, 0, w));
        } else if (id == -29181) {
            int status = me.challenged > 0 ? 6 : 0;
            me.challenged = status == 0 ? now : me.challenged;
            out.add(World.reply(-29180, status, new Wr()));
        } else if (id == -29179) {
            int status = other == null ? 3 : me.money < ANSWER_FEE ? 4 : 0;
            Wr w = new Wr();
            if (status == 0) {
                other.challenged = 0;
                me.money -= ANSWER_FEE;
            }
            if (status == 0 || status == 3) { // handleMailPay reads the money taken with both
                w.s32(status == 0 ? ANSWER_FEE : 0);
            }
            out.add(World.reply(-29178, status, w));
            if (status == 0) { // the challenger and the one who answered fight it out, as a PK: the client starts it on 4096
                Social.fight(me, other, out);
            }
        } else {
            int status = me.challenged == 0 ? 4 : now - me.challenged < CHALLENGE_MS ? 1 : 0;
            Wr w = new Wr();
            if (status == 0) {
                me.challenged = 0;
                me.money += REWARD_MONEY;
                me.exp += REWARD_EXP;
                w.s32(REWARD_MONEY).s32(REWARD_EXP).s32(me.exp);
            }
            out.add(World.reply(-29176, status, w));
            World.levelUp(me, out);
        }
    }

    /** The clan item upgrade's fee by the item's quality (the frame's kind byte); the last quality has none. */
    static final int[] CLAN_FEES = {100, 200, 400};

    /**
     * -29435 the fees: s16 npc -> -29434 b n, n x (b quality, s32 fee). -29433 an upgrade (clan members only):
     * s16 npc, b bag slot, frame -> -29432 st 0: s32 money now, frame (quality + 1, attack or defence + 2), then 5408
     * (ClanUpgradePanel writes the money into the maxima too; the stats, read a frame after it, put the maximum back);
     * 2 the item is not at that slot, 3 too little money, 4 not a clan member or the highest quality.
     */
    static void clanUpgrade(Ch me, short id, Rd r, List<Pkt> out) {
        r.s16();
        if (id == -29435) {
            Wr w = new Wr().u8(CLAN_FEES.length);
            for (int q = 0; q < CLAN_FEES.length; q++) {
                w.u8(q).s32(CLAN_FEES[q]);
            }
            out.add(World.reply(-29434, 0, w));
            return;
        }
        byte slot = r.u8();
        short itemId = r.s16();
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        int status = it == null || it.id != itemId || it.rank == 0 ? 2
                : me.clan == null || it.kind < 0 || it.kind >= CLAN_FEES.length ? 4 : me.money < CLAN_FEES[it.kind] ? 3 : 0;
        Wr w = new Wr();
        if (status == 0) {
            me.money -= CLAN_FEES[it.kind];
            it.kind++;
            if (it.rank == 1) {
                it.b += 2;
            } else {
                it.a += 2;
            }
            w.s32(me.money);
            it.write(w);
        }
        out.add(World.reply(-29432, status, w));
        if (status == 0) {
            out.add(World.playerStats(me));
        }
    }

    /** The level-up stone (FusionScreen's other form, slot 0) and the fee for each level the item has. */
    static final int LEVEL_STONE = 4621, LEVEL_FEE = 100;

    /**
     * -31744 in FusionScreen's level-up form (an item in slot 3): the stone in slot 0 -> -31743 st 0 + frame
     * (the item a level up, attack or defence + 5; the stone used up, the fee taken; the client puts the
     * item back at the bag's end), 1 no stone, 5 + s32 fee (level x 100), then s32 money.
     */
    static void levelUp(Ch me, Item[] put, int[] counts, List<Pkt> out) {
        Item it = put[3];
        int level = it.rank == 1 ? it.a : 1;
        int fee = LEVEL_FEE * level;
        int status = put[0] == null || put[0].id != LEVEL_STONE ? 1 : me.money < fee ? 5 : 0;
        Wr w = new Wr();
        if (status == 5) {
            w.s32(fee);
        } else if (status == 0) {
            take(me.bag, put[0], Math.max(1, counts[0]));
            me.bag.remove(it);
            me.money -= fee;
            if (it.rank == 1) {
                it.a++;
                it.b += 5;
            } else {
                it.a += 5;
            }
            me.addToBag(it);
            it.write(w);
        }
        out.add(World.reply(-31743, status, w.s32(me.money)));
    }

    // ------------------------------------------------------------------ for tests

    /** "id x count" of each stored item, in store order. */
    public static String store(World world, int charId) {
        synchronized (world) {
            return Town.items(world.chars.get(charId).store);
        }
    }

    /** Items in the character's store, as an earlier visit to the storekeeper would have left them. */
    public static void addToStore(World world, int charId, int itemId, int count) {
        synchronized (world) {
            world.chars.get(charId).store.add(Item.of(itemId, count));
        }
    }

    /** The durability of a worn item, as fights would have worn it. */
    public static void wear(World world, int charId, int slot, int durability) {
        synchronized (world) {
            world.chars.get(charId).equip[slot].durability = (short) durability;
        }
    }

    /** Items in the bag, as a drop or a purchase would have put them. */
    public static void give(World world, int charId, int itemId, int count) {
        synchronized (world) {
            world.chars.get(charId).addToBag(Item.of(itemId, count));
        }
    }

    /** A bag item's durability, grade and quality, as fights and earlier smithing would have left them. */
    public static void set(World world, int charId, int bagIndex, int durability, int grade, int quality) {
        synchronized (world) {
            Item it = world.chars.get(charId).bag.get(bagIndex);
            it.durability = (short) durability;
            it.grade = (byte) grade;
            it.kind = (byte) quality;
        }
    }

    /** "id:grade:quality:attack or defence" of each bag item that is equipment. */
    public static String gear(World world, int charId) {
        synchronized (world) {
            StringBuilder s = new StringBuilder();
            for (Item it : world.chars.get(charId).bag) {
                if (it.rank != 0) {
                    s.append(s.length() == 0 ? "" : " ").append(it.id).append(':').append(it.grade).append(':')
                            .append(it.kind).append(':').append(it.rank == 1 ? it.b : it.a);
                }
            }
            return s.toString();
        }
    }

    /** Time passing for the character's posted challenge. */
    public static void waited(World world, int charId, int minutes) {
        synchronized (world) {
            world.chars.get(charId).challenged -= minutes * 60000L;
        }
    }

    /** "exp reputation" of the character. */
    public static String expAndReputation(World world, int charId) {
        synchronized (world) {
            Ch me = world.chars.get(charId);
            return me.exp + " " + me.reputation;
        }
    }

    /** "id:durability" of the worn items, then "/" and those of the bag. */
    public static String durability(World world, int charId) {
        synchronized (world) {
            Ch me = world.chars.get(charId);
            StringBuilder s = new StringBuilder();
            for (Item it : me.equip) {
                s.append(it == null ? "" : it.id + ":" + it.durability + " ");
            }
            s.append('/');
            for (Item it : me.bag) {
                s.append(' ').append(it.id).append(':').append(it.durability);
            }
            return s.toString();
        }
    }
}
