/*
 * The stand-in game server's state and rules (see GameServer: a stand-in, not the real server).
 * Every reply is computed from the request and this in-memory state; reply forms follow the
 * client's readers (ServerPacketHandler, StructCodec). Status codes are the ones the client's
 * screens know (AccountForm, ShopScreen, SellScreen, ...).
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class World {

    public static final String ZONE_HOST = "zone." + GameServer.DOMAIN;
    public static final String GAME_HOST = "s1." + GameServer.DOMAIN;
    public static final String PAY_HOST = "pay." + GameServer.DOMAIN;

    // Game data ids as the jar's data files have them (tools/data.md).

    /** Start map and tile of a new character (the town), also where the dead wake up. */
    public static final short startMap = 69;
    public static final byte startX = 12;
    public static final byte startY = 10;
    /** Maps with their exits: the town and the field. */
    static final int[] MAPS = {69, 15};

    static final int HP_POTION = 2817;
    static final int MP_POTION = 2818;
    static final int GEM = 4612;
    /**
     * Item catalogue: id, rank, flags (0x80 stackable, 0x10 sellable, 0x02 tradeable), a, b, durability, price,
     * effect (statId, value). rank 1 = (level, attack), rank 2 = (defence, speed).
     */
    static final int[][] CATALOG = {
        {HP_POTION, 0, 0x92, 0, 0, 0, 50, 1, 50},
        {MP_POTION, 0, 0x92, 0, 0, 0, 50, 3, 30},
        {257, 1, 0x12, 1, 10, 100, 300, 0, 0}, {258, 1, 0x12, 1, 8, 100, 300, 0, 0},
        {259, 1, 0x12, 1, 12, 100, 300, 0, 0}, {260, 1, 0x12, 1, 8, 100, 300, 0, 0},
        {513, 2, 0x12, 6, 0, 100, 250, 0, 0}, {514, 2, 0x12, 4, 0, 100, 250, 0, 0},
        {515, 2, 0x12, 7, 0, 100, 250, 0, 0}, {516, 2, 0x12, 4, 0, 100, 250, 0, 0},
        {GEM, 0, 0x92, 0, 0, 0, 500, 0, 0}, {4616, 0, 0x92, 0, 0, 0, 100, 0, 0},
        {4617, 0, 0x92, 0, 0, 0, 100, 0, 0}, {4632, 0, 0x92, 0, 0, 0, 80, 0, 0},
        {4097, 0, 0x12, 0, 0, 0, 1000, 0, 0},
        {3186, 0, 0x92, 0, 0, 0, 100, 0, 0}, {3187, 0, 0x92, 0, 0, 0, 100, 0, 0}, {3188, 0, 0x92, 0, 0, 0, 100, 0, 0},
        {3295, 0, 0x92, 0, 0, 0, 100, 0, 0},
    };
    /** Monster level by monster id (1, 3 on the field; 2, 4 their elites; 5 spare). */
    static final int[] MONSTER_LEVEL = {0, 1, 3, 2, 4, 2};
    /** Goods of each NPC shop (shop = npc id). */
    static final Map<Integer, int[]> SHOPS = new LinkedHashMap<Integer, int[]>();
    /** NPCs of each map, in the map file's order, for the room packet: {npcId, funcFlags}. */
    static final Map<Integer, int[][]> MAP_NPCS = new LinkedHashMap<Integer, int[][]>();
    static final String[] NPC_NAMES = {"", "Торговец", "Кладовщик", "Стражник", "Кузнец", "Мудрец", "Старейшина",
        "Глава кланов", "Смотритель наград", "Сваха", "Полководец", "Укротитель", "Путник"};

    static {
        SHOPS.put(1, new int[] {HP_POTION, MP_POTION, 257, 258, 259, 260, 513, 514, 515, 516});
        MAP_NPCS.put(69, new int[][] {{1, 0x80}, {2, 0x40}, {3, 0x20}, {4, 0x04}, {5, 0x08}, {6, 0x10},
            {7, 0x102}, {8, 0x01}, {9, 0x800}, {10, 0x400}, {11, 0x200}});
    }

    private final GameServer server;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<Integer, Ch> chars = new LinkedHashMap<Integer, Ch>();
    private int nextCharId = 1001;
    final List<Clan> clans = new ArrayList<Clan>();
    /** The clan that holds the town (a city war's outcome: Siege). */
    Clan lord;
    static final int CLAN_COST = 100000;

    World(GameServer server) {
        this.server = server;
        // an account that is waiting for its SMS activation (2 messages); the stand-in has
        // no SMS line, so it stays so
        Account a = new Account("13900000002", "123456");
        a.smsLeft = 2;
        accounts.put(a.phone, a);
    }

    // ------------------------------------------------------------------ for tests: state set up as a player would

    /** An account, as a registration would make it. */
    public synchronized void addAccount(String phone, String password) {
        register(phone, password, new ArrayList<Pkt>());
    }

    /** A character, as the creation request would make it; its id, or -1 when refused. */
    public synchronized int addCharacter(String phone, String nick, int race, int gender) {
        create(phone, nick, (short) race, (short) gender, new ArrayList<Pkt>());
        for (Ch c : chars.values()) {
            if (c.nick.equals(nick)) {
                return c.id;
            }
        }
        return -1;
    }

    /** "nick race/gender level map online" of each character of the account, for checks. */
    public synchronized List<String> characters(String phone) {
        List<String> r = new ArrayList<String>();
        Account a = accounts.get(phone);
        for (Ch c : a == null ? new ArrayList<Ch>() : a.chars) {
            r.add(c.nick + " " + c.race + "/" + c.gender + " " + c.level + " " + c.map + (c.online ? " online" : ""));
        }
        return r;
    }

    public synchronized boolean hasAccount(String phone) {
        return accounts.containsKey(phone);
    }

    public synchronized int smsLeft(String phone) {
        return accounts.get(phone).smsLeft;
    }

    /** Money, as a player earns it. */
    public synchronized void addMoney(int charId, int money) {
        chars.get(charId).money += money;
    }

    /** A clan led by the character, as creating it would make it (its cost paid). */
    public synchronized void addClan(int charId, String name) {
        addMoney(charId, CLAN_COST);
        createClan(chars.get(charId), name, new ArrayList<Pkt>());
    }

    /** The character's clan takes the town, as a won siege would: the tax collected so far, and its reward. */
    public synchronized void makeLord(int charId, int tax) {
        lord = chars.get(charId).clan;
        lord.tax = tax;
        lord.rewards.add(Item.of(GEM, 1));
        lord.rewards.add(Item.of(4616, 1));
    }

    /** A second player's request as its game would send it (body fields: Byte u8, Short s16, Integer s32, String str); "id/status" of the replies and pushes it gets. */
    public synchronized List<String> request(int charId, int id, Object... body) {
        return typedRequest(charId, id, (byte) 0, body);
    }

    /** The same with a header type (a sub-command or an answer). */
    public synchronized List<String> typedRequest(int charId, int id, byte type, Object... body) {
        Wr w = new Wr();
        for (Object o : body) {
            if (o instanceof Byte) {
                w.u8((Byte) o);
            } else if (o instanceof Short) {
                w.s16((Short) o);
            } else if (o instanceof Integer) {
                w.s32((Integer) o);
            } else {
                w.str((String) o);
            }
        }
        List<Pkt> out = new ArrayList<Pkt>();
        handle(new Pkt(id, charId, type, w.done()), out);
        List<String> r = new ArrayList<String>();
        for (Pkt p : out) {
            r.add(p.id + "/" + p.type);
        }
        return r;
    }

    /** The character joins the clan the leader leads, as its leader's yes to an application makes it. */
    public synchronized void addMember(int charId, int leaderId) {
        Clans.join(this, chars.get(charId), chars.get(leaderId).clan, new ArrayList<Pkt>());
    }

    /** Items in the character's bag, as a drop or a trade would put them there. */
    public synchronized void addItem(int charId, int itemId, int count) {
        chars.get(charId).addToBag(Item.of(itemId, count));
    }

    /** "members level popularity funds weapons material" of the character's clan, or null. */
    public synchronized String clanState(int charId) {
        Clan c = chars.get(charId).clan;
        return c == null ? null : c.members.size() + " " + c.level + " " + c.popularity + " " + c.funds + " " + c.weapons
                + " " + c.material;
    }

    /** The town lord's clan name, or null. */
    public synchronized String lord() {
        return lord == null ? null : lord.name;
    }

    /** "clan rank" of the character, or null. */
    public synchronized String clanOf(int charId) {
        Ch c = chars.get(charId);
        return c.clan == null ? null : c.clan.name + " " + c.clanRank;
    }

    static final class Clan {
        short id;
        String name, notice = "";
        final List<Ch> members = new ArrayList<Ch>();
        final List<Item> rewards = new ArrayList<Item>();
        /** Tribute waiting for the lord (a tenth of the town's shop sales), and all taken so far. */
        int tax, taken;
        /** A clan being founded until it has Clans.FOUNDERS members; its level, popularity and store stocks. */
        boolean founded;
        byte level = 1;
        int popularity, funds, weapons, material;
        final List<Ch> applicants = new ArrayList<Ch>();
        /** Siege tokens paid to challenge the lord (Siege), the lord's income from them, a won war's reward due. */
        int bid, income;
        boolean siegeWon;

        int strength() {
            int n = 0;
            for (Ch m : members) {
                n += m.level;
            }
            return n;
        }
    }

    static final class Account {
        final String phone;
        final String password;
        int smsLeft;
        final List<Ch> chars = new ArrayList<Ch>();

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    static final class Item {
        short id;
        byte rank, kind, flags, count = 1;
        short durability = 100, a, b;
        int price;

        byte statId;
        short statValue;

        static Item of(int id, int count) {
            for (int[] c : CATALOG) {
                if (c[0] == id) {
                    Item i = new Item();
                    i.id = (short) id;
                    i.rank = (byte) c[1];
                    i.flags = (byte) c[2];
                    i.a = (short) c[3];
                    i.b = (short) c[4];
                    i.durability = (short) c[5];
                    i.price = c[6];
                    i.statId = (byte) c[7];
                    i.statValue = (short) c[8];
                    i.count = (byte) count;
                    return i;
                }
            }
            return null;
        }

        boolean stacks() {
            return (flags & 0x80) != 0;
        }

        /** The 28-byte item frame of StructCodec.readFrame. */
        void write(Wr w) {
            w.s16(id).u8(rank).u8(kind).u8(flags).u8(count).s16(durability).s16(a).s16(b).u8(0).u8(0);
            w.u8(statId).s16(statValue);
            for (int i = 1; i < 3; i++) {
                w.u8(0).s16(0);
            }
            w.u8(0).s32(price);
        }

        static void writeEmpty(Wr w) {
            Item e = new Item();
            e.count = 0;
            e.durability = 0;
            e.write(w);
        }
    }

    static final class Ch {
        int id;
        Account account;
        String nick;
        byte race, gender; // 1/2 and 1/2: Samurai 1/1, Sorceress 1/2, Devil 2/1, Magician 2/2
        int level = 1, exp, money = 100, honor, hp, mp;
        short map = startMap;
        byte x = startX, y = startY, facing;
        /** Skill id -> level (1..3). */
        final Map<Integer, Integer> skills = new LinkedHashMap<Integer, Integer>();
        final short[] shortcuts = new short[4];
        final List<Item> bag = new ArrayList<Item>();
        final List<Item> store = new ArrayList<Item>();
        final Item[] equip = new Item[11];
        final List<Integer> friends = new ArrayList<Integer>();
        final List<Pkt> pushes = new ArrayList<Pkt>();
        boolean online;
        short seed;
        int kills;
        /** Attribute points to give out (5 a level) and those given to strength, agility, intellect. */
        int freePoints;
        final int[] added = new int[3];
        Clan clan;
        byte clanRank; // 0 member, 2 leader

        int maxHp() {
            return (race == 1 ? 110 : 130) - (gender == 2 ? 20 : 0) + level * 20;
        }

        int maxMp() {
            return (race == 1 ? 40 : 30) + (gender == 2 ? 40 : 0) + level * 10;
        }

        int expNext() {
            return level * 100;
        }

        /** CharStats, 60 bytes (StructCodec.readDetails); max == true gives the "profile" (maxima). */
        void writeStats(Wr w, boolean max) {
            w.u8(race).u8(gender).u8(0).u8(level).u8(0).u8(0);
            int str = 5 + level * (race == 1 && gender == 1 ? 2 : 1) + added[0];
            int agi = 5 + level + added[1];
            int intl = 5 + level * (gender == 2 ? 2 : 1) + added[2];
            w.s16(0).s16(max ? maxHp() : hp).s16(max ? maxMp() : mp).s16(0).s16(0).s16(0);
            w.s16(str).s16(agi).s16(intl);
            w.s16(str * 2).s16(str * 2 + 5).s16(intl * 2).s16(intl * 2 + 5);
            w.s16(10 + level).s16(5 + level).s16(5).s16(5 + agi / 2).s16(0);
            w.u8(0).u8(0).u8(0).u8(0).u8(0).u8(0);
            w.s32(max ? Battle.MONEY_CAP : money).s32(max ? expNext() : exp).s32(max ? 100 : honor);
        }

        /** The 11 equipment slots, an empty frame for a free one. */
        void writeEquip(Wr w) {
            for (int i = 0; i < 11; i++) {
                if (equip[i] != null) {
                    equip[i].write(w);
                } else {
                    Item.writeEmpty(w);
                }
            }
        }

        /** Puts an item in the bag the way PlayerState.addBagItem does (stacks up to 99, 40 slots). */
        boolean addToBag(Item it) {
            int left = it.count;
            if (it.stacks()) {
                for (Item b : bag) {
                    if (b.id == it.id && b.flags == it.flags && b.count < 99) {
                        int n = Math.min(99 - b.count, left);
                        b.count += n;
                        left -= n;
                    }
                }
            }
            if (left == 0) {
                return true;
            }
            if (bag.size() >= 40) {
                return false;
            }
            it.count = (byte) left;
            bag.add(it);
            return true;
        }
    }

    // ------------------------------------------------------------------ requests

    void handle(Pkt p, List<Pkt> out) {
        Rd r = new Rd(p.body, 0);
        Ch me = chars.get(p.value);
        switch (p.id) {
            case 35: // zone list: s16 n, n x (s16 id, s16 port, str name, ascii host), str text
                out.add(reply(36, 0, new Wr().s16(1).s16(1).s16(server.listPort()).str("Зона 1").str(ZONE_HOST)
                        .str("Стенд: замена игрового сервера на этой машине. Выберите зону.")));
                break;
            case 16:
                login(r.str(), r.str(), out);
                break;
            case 18:
                register(r.str(), r.str(), out);
                break;
            case 20:
                characterList(r.str(), out);
                break;
            case 22:
                create(r.str(), r.str(), r.s16(), r.s16(), out);
                break;
            case 24:
                select(p.value, r.str(), out);
                break;
            case 2: // poll
                break;
            default:
                if (me == null || !me.online) {
                    server.note("no character in game for value " + p.value + ", request " + p.id + " dropped");
                    return;
                }
                game(me, p, r, out);
        }
        if (me != null && me.online && !me.pushes.isEmpty()) {
            out.addAll(me.pushes);
            me.pushes.clear();
        }
    }

    private void login(String phone, String password, List<Pkt> out) {
        Account a = accounts.get(phone);
        if (a == null) {
            out.add(reply(17, 1, new Wr().str("Номер не зарегистрирован. Сначала зарегистрируйтесь.")));
        } else if (!a.password.equals(password)) {
            out.add(reply(17, 1, new Wr().str("Неверный пароль.")));
        } else if (a.smsLeft > 0) {
            // status 16..26: the client sends (status - 15) activation messages
            out.add(reply(17, 15 + Math.min(a.smsLeft, 11), new Wr()));
        } else {
            Wr w = new Wr().s16(1).s16(1).s16(server.listPort()).str("Сервер 1").str(GAME_HOST);
            w.str("").str("").str("").str("").str("").str("");
            w.str("http://" + PAY_HOST + ":" + server.listPort() + "/recharge");
            out.add(reply(17, 0, w));
        }
    }

    private void register(String phone, String password, List<Pkt> out) {
        if (phone.length() != 11 || password.length() < 6 || password.length() > 10) {
            out.add(reply(19, 3, new Wr()));
        } else if (accounts.containsKey(phone)) {
            out.add(reply(19, 5, new Wr()));
        } else {
            accounts.put(phone, new Account(phone, password));
            out.add(reply(19, 0, new Wr()));
        }
    }

    private void characterList(String phone, List<Pkt> out) {
        Account a = accounts.get(phone);
        if (a == null || a.smsLeft > 0) {
            out.add(reply(21, 7, new Wr()));
            return;
        }
        Wr w = new Wr().s16(a.chars.size());
        for (Ch c : a.chars) {
            w.s32(c.id).s16(c.race).s16(c.gender).s16(c.level).str(c.nick);
        }
        out.add(reply(21, 0, w));
    }

    private void create(String phone, String nick, short race, short gender, List<Pkt> out) {
        Account a = accounts.get(phone);
        if (a == null || a.smsLeft > 0 || a.chars.size() >= 4 || race < 1 || race > 2 || gender < 1 || gender > 2
                || nick.trim().length() == 0 || nick.length() > 4) {
            out.add(reply(23, 7, new Wr()));
            return;
        }
        for (Ch c : chars.values()) {
            if (c.nick.equalsIgnoreCase(nick.trim())) {
                out.add(reply(23, 1, new Wr()));
                return;
            }
        }
        Ch c = new Ch();
        c.id = nextCharId++;
        c.account = a;
        c.nick = nick.trim();
        c.race = (byte) race;
        c.gender = (byte) gender;
        c.hp = c.maxHp();
        c.mp = c.maxMp();
        c.addToBag(Item.of(HP_POTION, 5));
        c.addToBag(Item.of(MP_POTION, 5));
        int cls = (race - 1) * 2 + gender - 1; // 0 Samurai, 1 Sorceress, 2 Devil, 3 Magician
        c.equip[0] = Item.of(257 + cls, 1);
        c.equip[2] = Item.of(513 + cls, 1);
        c.skills.put(1 + cls, 1); // attack
        c.skills.put(5 + cls, 1); // active
        c.skills.put(9 + cls, 1); // passive
        c.shortcuts[1] = (short) (5 + cls);
        a.chars.add(c);
        chars.put(c.id, c);
        out.add(reply(23, 0, new Wr()));
    }

    private void select(int charId, String phone, List<Pkt> out) {
        Ch c = chars.get(charId);
        if (c == null || !c.account.phone.equals(phone)) {
            out.add(reply(25, 7, new Wr()));
            return;
        }
        c.online = true;
        c.pushes.clear();
        c.seed = (short) (1 + (int) (Math.random() * 30000));
        out.add(reply(25, 0, new Wr()));
        // the client polls only after 8448, so both come in the same batch as 25
        out.add(enterWorld(c));
        out.add(room(c));
    }

    /** 8448, ServerPacketHandler.handleMapEnter. */
    private Pkt enterWorld(Ch c) {
        Wr w = new Wr();
        c.writeStats(w, true);
        c.writeStats(w, false);
        c.writeEquip(w);
        w.u8(c.bag.size());
        for (Item i : c.bag) {
            i.write(w);
        }
        w.u8(c.store.size());
        for (Item i : c.store) {
            i.write(w);
        }
        w.u8(c.skills.size());
        for (Map.Entry<Integer, Integer> e : c.skills.entrySet()) {
            w.s16(e.getKey()).u8(e.getValue());
        }
        w.u8(c.x).u8(c.y).u8(c.facing).s16(c.map).u8(0);
        for (short s : c.shortcuts) { // the client puts its class attack in slot 0
            w.s16(s);
        }
        w.u8(0).u8(0).u8(0).u8(0).u8(0).s16(0); // summary
        w.str(c.nick);
        w.s16(c.clan == null ? 0 : c.clan.id).str(c.clan == null ? "" : c.clan.name).u8(c.clanRank);
        w.u8(0).s32(0).str(""); // not married
        w.u8(0); // no pet
        w.s16(c.seed).u8(0);
        return reply(8448, 0, w);
    }

    /** 5888, ServerPacketHandler.handleRoomNotice/handleRoomEnter: the map's players and NPCs. */
    private Pkt room(Ch c) {
        Wr w = new Wr().u8(0).u8(0).s16(c.map).u8(0).u8(c.x).u8(c.y).u8(c.facing);
        List<Ch> others = new ArrayList<Ch>();
        for (Ch o : chars.values()) {
            if (o != c && o.online && o.map == c.map && others.size() < 20) {
                others.add(o);
            }
        }
        w.u8(others.size());
        for (Ch o : others) {
            w.s32(o.id).u8(0).u8(0).u8(o.x).u8(o.y).u8(o.facing).str(o.nick).u8(o.race).u8(o.gender)
                    .s16(o.level).str("").u8(0).u8(0).u8(0);
        }
        int[][] npcs = MAP_NPCS.get((int) c.map);
        w.u8(npcs == null ? 0 : npcs.length);
        if (npcs != null) {
            for (int[] n : npcs) {
                w.u8(0).s16(n[0]).s16(n[1]).u8((n[1] & 0x80) != 0 ? Town.SELL_RATE : 1).str(NPC_NAMES[n[0]]).u8(0);
                if ((n[1] & 0x20) != 0) {
                    w.str("Защищайся!");
                }
            }
        }
        return reply(5888, 0, w);
    }

    /** 5640 map transfer, then the new room. */
    private void moveTo(Ch c, short map, byte x, byte y, List<Pkt> out) {
        c.map = map;
        c.x = x;
        c.y = y;
        out.add(reply(5640, 0, new Wr().s16(map).u8(x).u8(y).u8(c.facing)));
        out.add(room(c));
    }

    // ------------------------------------------------------------------ in game

    private void game(Ch me, Pkt p, Rd r, List<Pkt> out) {
        switch (p.id) {
            case 9480: { // a portal: s16 exit map, s16 arrival tile x | y << 8; or an elite spawn notice
                short map = r.s16();
                short point = r.s16();
                boolean known = false;
                for (int m : MAPS) {
                    known |= m == map;
                }
                if (known && map != me.map) {
                    moveTo(me, map, (byte) point, (byte) (point >> 8), out);
                } else {
                    server.note("elite spawn " + point + " noted (no reply)");
                }
                break;
            }
            case 9472: // a map monster killed: s16 monster, s16 seed [, s16 map, s16 spawn]
                kill(me, r.s16(), r.s16(), out);
                break;
            case 5636: { // death: lose some exp, wake up at the start
                int lost = Math.min(me.exp, me.expNext() / 10);
                me.exp -= lost;
                me.hp = me.maxHp();
                me.mp = me.maxMp();
                out.add(reply(5637, 0, new Wr().s32(lost)));
                moveTo(me, startMap, startX, startY, out);
                break;
            }
            case 5394: // type 1: the frame's count leaves the bag (drunk, the client heals itself, or thrown away); type 0: used
                useItem(me, p.type, r.u8(), r.s16(), r.bytes(4)[3], out);
                break;
            case 4864: // chat: type = channel
                chat(me, p.type, r, out);
                break;
            case 4867: // chat filter
                out.add(reply(4868, 0, new Wr()));
                break;
            case 8192: // friend list
                friends(me, out);
                break;
            case 8194: // add friend by name
                addFriend(me, r.str(), out);
                break;
            case 8195: { // delete friend
                me.friends.remove(Integer.valueOf(r.s32()));
                out.add(reply(8197, 0, new Wr()));
                break;
            }
            case 10246: // help topic
                out.add(reply(10247, 0, new Wr().str(help(r.u8()))));
                break;
            case 10496: // ranking, type = tab
                ranking(p.type, out);
                break;
            case -31484: { // NPC shop goods: s16 shop
                int[] goods = SHOPS.get(Town.npc(me, r.s16()));
                Wr w = new Wr().u8(goods == null ? 0 : goods.length);
                if (goods != null) {
                    for (int id : goods) {
                        Item.of(id, 1).write(w);
                    }
                }
                out.add(reply(-31483, 0, w));
                break;
            }
            case -31488: // buy: s16 shop, byte free slot, frame
                buy(me, (short) Town.npc(me, r.s16()), r, out);
                break;
            case -31486: // sell: s16 shop, byte slot, frame
                sell(me, r, out);
                break;
            case 5412: // idle bag report: nothing to reload
                out.add(reply(5413, 0, new Wr()));
                break;
            case 5376: // equip (bag slot -> equipment slot) or take off (to the bag's end): b slot, b bag index
                equip(me, r.u8(), r.u8(), out);
                break;
            case 5382: { // attribute points: s16 str, s16 agi, s16 int, b flag
                int[] add = {r.s16(), r.s16(), r.s16()};
                int sum = add[0] + add[1] + add[2];
                boolean ok = add[0] >= 0 && add[1] >= 0 && add[2] >= 0 && sum <= me.freePoints;
                if (ok) {
                    for (int i = 0; i < 3; i++) {
                        me.added[i] += add[i];
                    }
                    me.freePoints -= sum;
                }
                out.add(reply(5386, ok ? 0 : 1, new Wr()));
                if (ok) {
                    out.add(playerStats(me));
                }
                break;
            }
            case 5414: // god bonuses: none on the stand-in
                out.add(reply(5415, 0, new Wr().u8(0).u8(0).u8(0).u8(0).u8(0).s16(me.freePoints)));
                break;
            case 5409: { // skill level up (1) or down (0): s16 skill, b dir
                Integer skill = (int) r.s16();
                boolean up = r.u8() == 1;
                Integer lv = me.skills.get(skill);
                boolean ok = lv != null && (up ? lv < 3 : lv > 1);
                if (ok) {
                    me.skills.put(skill, lv + (up ? 1 : -1));
                }
                out.add(reply(5410, ok ? 0 : 1, new Wr()));
                break;
            }
            case 5652: { // skill shortcut: b slot, s16 skill
                byte slot = r.u8();
                short skill = r.s16();
                if (slot > 0 && slot < 4 && me.skills.containsKey((int) skill)) {
                    me.shortcuts[slot] = skill;
                }
                out.add(reply(5653, 0, new Wr()));
                break;
            }
            case 9217: // quest log: no quests on the stand-in
                out.add(reply(9218, 0, new Wr().u8(0)));
                break;
            case 10244: { // item mall (paid currency): the stand-in's balance is never topped up
                r.u8();
                Wr w = new Wr().s32(0).u8(2);
                Item.of(HP_POTION, 10).write(w);
                Item.of(MP_POTION, 10).write(w);
                w.s32(10).s32(10);
                out.add(reply(10245, 0, w));
                break;
            }
            case 10240: // mall purchase: balance 0, so "not enough money"
                out.add(reply(10241, 1, new Wr()));
                break;
            case -29936: // storage: s16 npc, b op (0 put, 1 take, 2 discard), b slot, frame
                storage(me, r, out);
                break;
            case 5380: { // another player's card: s32 id
                Ch o = chars.get(r.s32());
                if (o == null) {
                    out.add(reply(5381, 1, new Wr()));
                    break;
                }
                Wr w = new Wr();
                o.writeStats(w, true);
                o.writeEquip(w);
                w.str("").u8(0).s32(0).str("").u8(0);
                out.add(reply(5381, 0, w));
                break;
            }
            case -32512: // 0x8100 create a clan: s16 npc, str name
                r.s16();
                createClan(me, r.str(), out);
                break;
            case 10764: // 0x2a0c clan notice
                out.add(reply(10765, 0, new Wr().str(me.clan == null ? "" : me.clan.notice)));
                break;
            case -32489: { // 0x8117 new clan notice (leader only): s16 npc, str text
                r.s16();
                boolean ok = me.clan != null && me.clanRank == 2;
                if (ok) {
                    me.clan.notice = r.str();
                }
                out.add(reply(-32488, ok ? 0 : 1, new Wr()));
                break;
            }
            case -32478: { // 0x8122 the clan's rewards: s16 npc
                Wr w = new Wr().u8(me.clan == null ? 0 : me.clan.rewards.size());
                for (Item i : me.clan == null ? new ArrayList<Item>() : me.clan.rewards) {
                    i.write(w);
                }
                out.add(reply(-32477, me.clan == null ? 1 : 0, w));
                break;
            }
            case -28665: { // 0x9007 tribute: the town lord's leader takes the tax
                Clan c = me.clan;
                if (c == null || c != lord || me.clanRank != 2) {
                    out.add(reply(-28664, 1, new Wr()));
                    break;
                }
                me.money += c.tax;
                c.taken += c.tax;
                out.add(reply(-28664, 0, new Wr().s32(c.tax).s32(c.taken)));
                c.tax = 0;
                break;
            }
            case -28667: { // 0x9005 siege ranks: the own clan, and the town lord as rival
                Wr w = new Wr();
                if (me.clan != null) {
                    writeRank(me.clan, w);
                    w.u8(lord != null && lord != me.clan ? 1 : 0);
                    if (lord != null && lord != me.clan) {
                        writeRank(lord, w);
                    }
                }
                out.add(reply(-28666, me.clan == null ? 1 : 0, w));
                break;
            }
            case -28661: { // 0x900b siege qualification: the clans by strength
                Wr w = new Wr().u8(clans.size());
                for (Clan c : clans) {
                    w.str(c.name + ": сила " + c.strength() + (c == lord ? ", владеет городом" : ""));
                }
                out.add(reply(-28660, 0, w));
                break;
            }
            case -32502: // 0x810a, 0x8102, 0x8104, 0x2a1c, 0x8126, 0x8111, 0x8113, 0x8128, 0x2a15, 0x810e, 0x8119,
            case -32510: // 0x8124, 0x8132: clan list, support, join, members, store, management (Clans)
            case -32508:
            case 10780:
            case -32474:
            case -32495:
            case -32493:
            case -32472:
            case 10773:
            case -32498:
            case -32487:
            case -32476:
            case -32462:
            case 4608: // 0x1200 type 20 a clan invitation, 0x1202 its answer (Clans)
            case 4610:
                Clans.handle(this, me, p, r, out);
                break;
            case -28671: // 0x9001, 0x9009, 0x900d, 0x9010, 0x9003: siege sign-up, requests, city war, reward, tax (Siege)
            case -28663:
            case -28659:
            case -28656:
            case -28669:
                Siege.handle(this, me, p, r, out);
                break;
            case -30463: // 0x8901 attack an NPC, and 0x1001 a move: the turn battle (Battle)
            case 4097:
                Battle.handle(me, p, r, out);
                break;
            case 9728: // log out
                me.online = false;
                out.add(reply(9729, 0, new Wr()));
                break;
            default:
                server.note("no rule for request " + p.id + " (type " + p.type + ", " + p.body.length + " bytes)");
        }
    }

    private void createClan(Ch me, String name, List<Pkt> out) {
        int status = name.length() > 8 ? 1 : me.clan != null ? 4 : me.money < CLAN_COST ? 3 : 0;
        for (Clan c : clans) {
            status = status == 0 && c.name.equals(name) ? 5 : status;
        }
        out.add(reply(-32511, status, new Wr()));
        if (status == 0) {
            Clan c = new Clan();
            c.id = (short) (clans.size() + 1);
            c.name = name;
            c.members.add(me);
            clans.add(c);
            me.clan = c;
            me.clanRank = 2;
            me.money -= CLAN_COST;
            out.add(reply(10781, 0, new Wr().s16(c.id).str(name).u8(2)));
            out.add(playerStats(me));
        }
    }

    /** A clan's entry of 0x9006: b rank, s32 id, s32 strength, b n, n x (s16 member, b level). */
    private void writeRank(Clan c, Wr w) {
        int rank = 1;
        for (Clan o : clans) {
            rank += o.strength() > c.strength() ? 1 : 0;
        }
        w.u8(rank).s32(c.id).s32(c.strength()).u8(c.members.size());
        for (Ch m : c.members) {
            w.s16(m.id).u8(m.level);
        }
    }

    private void kill(Ch me, short monster, short seed, List<Pkt> out) {
        if (seed != Battle.killSeed(me.seed)) {
            out.add(reply(9473, 1, new Wr()));
            return;
        }
        me.kills++;
        int level = monster > 0 && monster < MONSTER_LEVEL.length ? MONSTER_LEVEL[monster] : 1;
        int exp = 10 * level;
        int money = 5 * level;
        List<Item> drops = new ArrayList<Item>();
        if (monster == 2 || monster == 4) {
            Item it = Item.of(GEM, 1);
            if (me.addToBag(it)) {
                drops.add(Item.of(GEM, 1));
            }
        } else if (me.kills % 3 == 0) {
            Item it = Item.of(me.kills % 2 == 0 ? MP_POTION : HP_POTION, 1);
            if (me.addToBag(it)) {
                drops.add(Item.of(it.id, 1));
            }
        }
        me.exp += exp;
        me.money += money;
        Wr w = new Wr().u8(drops.size());
        for (int i = 0; i < drops.size(); i++) {
            w.u8(i);
            drops.get(i).write(w);
        }
        w.s32(exp).s32(me.exp).s16(0).s32(money);
        for (int i = 0; i < 11; i++) {
            Item e = me.equip[i];
            if (e != null && e.durability > 0) {
                e.durability--;
            }
            w.s16(e == null ? 0 : e.durability);
        }
        out.add(reply(9473, 0, w));
        if (me.exp >= me.expNext()) {
            me.exp -= me.expNext();
            me.level++;
            me.freePoints += 5;
            me.hp = me.maxHp();
            me.mp = me.maxMp();
            out.add(playerStats(me));
        }
    }

    private void equip(Ch me, byte slot, byte index, List<Pkt> out) {
        boolean ok = slot >= 0 && slot < 11 && slot != 8;
        if (ok && index >= 0 && index < me.bag.size()) {
            Item put = me.bag.get(index);
            int kind = put.id >> 8; // 1 weapon (slot 0), 2 armour (slot 2); the stand-in's gear has no other kinds
            if ((kind == 1 ? 0 : kind == 2 ? 2 : -1) != slot) {
                out.add(reply(5392, 1, new Wr()));
                return;
            }
            Item off = me.equip[slot];
            me.equip[slot] = put;
            if (off != null) {
                me.bag.set(index, off);
            } else {
                me.bag.remove((int) index);
            }
        } else if (ok && me.equip[slot] != null && me.bag.size() < 40) {
            me.bag.add(me.equip[slot]);
            me.equip[slot] = null;
        } else {
            ok = false;
        }
        out.add(reply(5392, ok ? 0 : 1, new Wr()));
        if (ok) {
            out.add(playerStats(me));
        }
    }

    private void storage(Ch me, Rd r, List<Pkt> out) {
        r.s16();
        byte op = r.u8();
        byte slot = r.u8();
        short id = r.s16();
        List<Item> from = op == 0 ? me.bag : me.store;
        Item it = slot >= 0 && slot < from.size() ? from.get(slot) : null;
        int status = 1;
        if (it != null && it.id == id) {
            if (op == 0 && me.store.size() < 50) {
                me.bag.remove(it);
                me.store.add(it);
                status = 0;
            } else if (op == 1 && me.addToBag(it)) {
                me.store.remove(it);
                status = 0;
            } else if (op == 2) {
                me.store.remove(it);
                status = 0;
            }
        }
        out.add(reply(-29935, status, new Wr()));
    }

    /** 5408, handlePlayerStats: current values, maxima, summary. */
    private Pkt playerStats(Ch me) {
        Wr w = new Wr();
        me.writeStats(w, false);
        me.writeStats(w, true);
        w.u8(0).u8(0).u8(0).u8(0).u8(0).s16(0);
        return reply(5408, 0, w);
    }

    private void useItem(Ch me, byte use, byte slot, short itemId, byte count, List<Pkt> out) {
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        for (int i = 0; (it == null || it.id != itemId) && i < me.bag.size(); i++) {
            it = me.bag.get(i);
        }
        if (it == null || it.id != itemId) {
            out.add(reply(5395, 1, new Wr().s16(0)));
            return;
        }
        if (use == 1) {
            if (it.id == HP_POTION) {
                me.hp = Math.min(me.maxHp(), me.hp + 50);
            } else if (it.id == MP_POTION) {
                me.mp = Math.min(me.maxMp(), me.mp + 30);
            }
        }
        if (use == 1 && it.stacks() && it.count > count) {
            it.count -= count;
        } else {
            me.bag.remove(it);
        }
        out.add(reply(5395, 0, new Wr().s16(0)));
    }

    private void chat(Ch me, byte channel, Rd r, List<Pkt> out) {
        byte face = r.u8();
        String text = r.str();
        Ch to = null;
        if (channel == 5) {
            byte mode = r.u8();
            if (mode == 0) {
                to = chars.get(r.s32());
            } else {
                String name = r.str();
                for (Ch c : chars.values()) {
                    if (c.nick.equals(name)) {
                        to = c;
                    }
                }
            }
            if (to == null || !to.online) {
                out.add(reply(4865, 3, new Wr()));
                return;
            }
        }
        Pkt msg = reply(4866, 0, new Wr().u8(channel).s32(me.id).str(me.nick).u8(face).str(text));
        for (Ch c : chars.values()) {
            if (c != me && c.online && (to == null ? channel != 2 || c.map == me.map : c == to)) {
                c.pushes.add(msg);
            }
        }
        out.add(reply(4865, 0, new Wr()));
    }

    private void friends(Ch me, List<Pkt> out) {
        Wr w = new Wr().u8(me.friends.size());
        for (int id : me.friends) {
            Ch f = chars.get(id);
            w.s32(id).str(f.nick).u8(f.online ? 1 : 0);
            if (f.online) {
                w.s16(f.map);
            }
        }
        out.add(reply(8193, 0, w));
    }

    private void addFriend(Ch me, String name, List<Pkt> out) {
        Ch f = null;
        for (Ch c : chars.values()) {
            if (c.nick.equals(name) && c != me) {
                f = c;
            }
        }
        int status = f == null ? 1 : me.friends.contains(f.id) ? 2 : me.friends.size() >= 20 ? 3 : 0;
        if (status == 0) {
            me.friends.add(f.id);
        }
        out.add(reply(8198, status, new Wr()));
    }

    private static String help(int topic) {
        switch (topic) {
            case 1:
                return "Ходите стрелками или 2/4/6/8. Клавиша 5 - атака и разговор с NPC.";
            case 2:
                return "Клавиши 1 и 3 - быстрые зелья здоровья и маны.";
            case 3:
                return "Левая софт-клавиша - меню персонажа, правая - системное меню.";
            default:
                return "Раздел " + topic + ": на стенде справки нет.";
        }
    }

    private void ranking(final byte tab, List<Pkt> out) {
        List<Ch> all = new ArrayList<Ch>(chars.values());
        Collections.sort(all, new Comparator<Ch>() {
            public int compare(Ch a, Ch b) {
                return Long.compare(score(b, tab), score(a, tab));
            }
        });
        Wr w = new Wr();
        for (int i = 0; i < 10; i++) {
            if (i < all.size()) {
                w.str(all.get(i).nick).s32((int) score(all.get(i), tab));
            } else {
                w.str("").s32(0);
            }
        }
        w.s32(all.size());
        out.add(reply(10497, 0, w));
    }

    private static long score(Ch c, int tab) {
        return tab == 1 ? c.money : tab == 2 ? c.honor : (long) c.level * 1000000 + c.exp;
    }

    private void buy(Ch me, short shop, Rd r, List<Pkt> out) {
        r.u8();
        short id = r.s16();
        r.pos += 3;
        byte count = r.u8();
        int[] goods = SHOPS.get((int) shop);
        boolean sold = false;
        for (int g : goods == null ? new int[0] : goods) {
            sold |= g == id;
        }
        Item it = sold ? Item.of(id, Math.max(1, (int) count)) : null;
        int price = it == null ? 0 : it.stacks() ? it.count * it.price : it.price;
        int status = it == null ? 3 : me.money < price ? 1 : !me.addToBag(it) ? 2 : 0;
        if (status == 0) {
            me.money -= price;
            if (lord != null) {
                lord.tax += price / 10;
            }
        }
        out.add(reply(-31487, status, new Wr()));
    }

    private void sell(Ch me, Rd r, List<Pkt> out) {
        short shop = r.s16();
        byte slot = r.u8();
        short id = r.s16();
        r.pos += 3;
        byte count = r.u8();
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        if (it == null || it.id != id || count < 1 || count > it.count) {
            out.add(reply(-31485, 1, new Wr()));
            return;
        }
        me.money += Town.sellPrice(it, count);
        server.note("sold " + count + " x " + id + " to shop " + shop);
        it.count -= count;
        if (it.count <= 0 || !it.stacks()) {
            me.bag.remove(it);
        }
        out.add(reply(-31485, 0, new Wr()));
    }

    /** The card recharge gateway (SyncThread.fetchText): it never takes a payment. */
    String recharge(byte[] body) {
        // the client reverses the query string and maps each byte b to 127 - b
        StringBuilder q = new StringBuilder();
        for (int i = body.length - 1; i >= 0; i--) {
            q.append((char) (127 - body[i]));
        }
        String query = q.toString().replaceAll("cardPW=[^&]*", "cardPW=***");
        server.note("recharge request (" + query + ") -> unpaid");
        return "Оплата не прошла: карта не принята. Счёт не пополнен.";
    }

    static Pkt reply(int id, int status, Wr body) {
        return new Pkt(id, 0, (byte) status, body.done());
    }
}
