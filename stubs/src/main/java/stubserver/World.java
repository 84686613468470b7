/*
 * The stand-in game server's state and rules (see GameServer: a stand-in, not the real server).
 * Every reply is computed from the request and this state (kept in a file when the stand-in runs
 * as the program, see GameServer: so every class of it is Serializable); reply forms follow the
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

public final class World implements java.io.Serializable {

    public static final String ZONE_HOST = "zone." + GameServer.DOMAIN;
    public static final String GAME_HOST = "s1." + GameServer.DOMAIN;
    public static final String PAY_HOST = "pay." + GameServer.DOMAIN;

    // Game data ids as the jar's data files have them (tools/data.md).

    /** Start map and tile of a new character (the town), also where the dead wake up. */
    public static final short startMap = 69;
    public static final byte startX = 12;
    public static final byte startY = 10;
    /** Maps with their exits: the town, the field and the boars' pool beyond it. */
    static final int[] MAPS = {69, 15, 14};

    static final int HP_POTION = 2817;
    static final int MP_POTION = 2818;
    static final int GEM = 4612;
    /** A present (kind 22: InventoryScreen gives it to another player). */
    static final int GIFT = 5633;
    /** The world chat's horn (ChatForm: one used up a message) and the charm a proposal to another race needs (SpouseChoiceScreen). */
    static final int HORN = 4611, CHARM = 4626;
    /**
     * Item catalogue: id, rank, flags (0x80 stackable, 0x10 sellable, 0x08 tradeable between players: DealScreen,
     * BackpackSellMenu; 0x02 repairable: RepairScreen), a, b, durability, price, effect (statId, value). rank 1 = (level, attack), rank 2 = (defence, speed).
     */
    static final int[][] CATALOG = {
        {HP_POTION, 0, 0x9a, 0, 0, 0, 50, 1, 50},
        {MP_POTION, 0, 0x9a, 0, 0, 0, 50, 3, 30},
        {257, 1, 0x1a, 1, 10, 100, 300, 0, 0}, {258, 1, 0x1a, 1, 8, 100, 300, 0, 0},
        {259, 1, 0x1a, 1, 12, 100, 300, 0, 0}, {260, 1, 0x1a, 1, 8, 100, 300, 0, 0},
        {513, 2, 0x1a, 6, 0, 100, 250, 0, 0}, {514, 2, 0x1a, 4, 0, 100, 250, 0, 0},
        {515, 2, 0x1a, 7, 0, 100, 250, 0, 0}, {516, 2, 0x1a, 4, 0, 100, 250, 0, 0},
        {CharacterMenu.SKILL_TOKEN, 0, 0x9a, 0, 0, 0, 300, 0, 0},
        {GEM, 0, 0x9a, 0, 0, 0, 500, 0, 0}, {4616, 0, 0x9a, 0, 0, 0, 100, 0, 0},
        {4617, 0, 0x9a, 0, 0, 0, 100, 0, 0}, {4632, 0, 0x9a, 0, 0, 0, 80, 0, 0},
        {4097, 0, 0x1a, 0, 0, 0, 1000, 0, 0},
        {GIFT, 0, 0x1a, 0, 0, 0, 200, 0, 0},
        {HORN, 0, 0x9a, 0, 0, 0, 50, 0, 0}, {CHARM, 0, 0x9a, 0, 0, 0, 500, 0, 0},
        {4627, 0, 0x9a, 0, 0, 0, 200, 0, 0}, {4628, 0, 0x9a, 0, 0, 0, 200, 0, 0},
        {4630, 0, 0x9a, 0, 0, 0, 400, 0, 0}, {4631, 0, 0x9a, 0, 0, 0, 400, 0, 0},
        {4633, 0, 0x9a, 0, 0, 0, 100, 0, 0}, {4641, 0, 0x9a, 0, 0, 0, 300, 0, 0},
        {3584, 0, 0x9a, 0, 0, 0, 300, 0, 0}, {3585, 0, 0x9a, 0, 0, 0, 300, 0, 0},
        {3840, 0, 0x9a, 0, 0, 0, 150, 0, 0},
        {4620, 0, 0x9a, 0, 0, 0, 200, 0, 0}, {4622, 0, 0x9a, 0, 0, 0, 300, 0, 0}, {4642, 0, 0x9a, 0, 0, 0, 400, 0, 0},
        {3329, 0, 0x9a, 0, 0, 0, 20, 0, 0}, {4353, 0, 0x9a, 0, 0, 0, 100, 0, 0},
        {4615, 0, 0x9a, 0, 0, 0, 100, 0, 0}, {4621, 0, 0x9a, 0, 0, 0, 300, 0, 0},
        {5387, 0, 0x1a, 0, 0, 0, 1000, 0, 0}, {4624, 0, 0x9a, 0, 0, 0, 500, 0, 0}, {4625, 0, 0x1a, 0, 0, 0, 500, 0, 0},
        {3186, 0, 0x9a, 0, 0, 0, 100, 0, 0}, {3187, 0, 0x9a, 0, 0, 0, 100, 0, 0}, {3188, 0, 0x9a, 0, 0, 0, 100, 0, 0},
        {3295, 0, 0x9a, 0, 0, 0, 100, 0, 0},
    };
    /** Monster level by monster id (1, 3 on the field; 2, 4 their elites; 5 in the pool, 6 its elite; 7 spare). */
    static final int[] MONSTER_LEVEL = {0, 1, 3, 2, 4, 2, 4, 1};
    /** Goods of each NPC shop (shop = npc id). */
    static final Map<Integer, int[]> SHOPS = new LinkedHashMap<Integer, int[]>();
    /** NPCs of each map, in the map file's order, for the room packet: {npcId, funcFlags}. */
    static final Map<Integer, int[][]> MAP_NPCS = new LinkedHashMap<Integer, int[][]>();

    static {
        SHOPS.put(1, new int[] {HP_POTION, MP_POTION, 257, 258, 259, 260, 513, 514, 515, 516});
        MAP_NPCS.put(69, new int[][] {{1, 0x80}, {2, 0x40}, {3, 0x20}, {4, 0x04}, {5, 0x08}, {6, 0x10},
            {7, 0x102}, {8, 0x01}, {9, 0x800}, {10, 0x400}, {11, 0x200}});
    }

    /** Not kept: the server that holds this world sets itself here (GameServer). */
    transient GameServer server;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<Integer, Ch> chars = new LinkedHashMap<Integer, Ch>();
    private int nextCharId = 1001;
    final List<Clan> clans = new ArrayList<Clan>();
    final List<Social.Wedding> weddings = new ArrayList<Social.Wedding>();
    /** The clan that holds the town (a city war's outcome: Siege). */
    Clan lord;
    static final int CLAN_COST = 100000;
    /** The system menu's market lots and paid balances. */
    final SystemMenu system = new SystemMenu();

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

    /** Experience, as kills earn it: the levels it makes, each with its free attribute points. */
    public synchronized void addExp(int charId, int exp) {
        Ch c = chars.get(charId);
        c.exp += exp;
        levelUp(c);
    }

    /** Free attribute points, and the points given to strength, agility, intellect. */
    public synchronized String points(int charId) {
        Ch c = chars.get(charId);
        return c.freePoints + " " + c.added[0] + "/" + c.added[1] + "/" + c.added[2];
    }

    /** "skill:level" of each skill, then the 4 shortcut slots. */
    public synchronized String skills(int charId) {
        Ch c = chars.get(charId);
        StringBuilder s = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : c.skills.entrySet()) {
            s.append(e.getKey()).append(':').append(e.getValue()).append(' ');
        }
        return s.append(java.util.Arrays.toString(c.shortcuts)).toString();
    }

    /** The character in the world on its map, as its own player's way in would make it. */
    public synchronized void online(int charId) {
        chars.get(charId).online = true;
    }

    /** "hp/max exp x,y" of the character, for checks. */
    public synchronized String vitals(int charId) {
        Ch c = chars.get(charId);
        return c.hp + "/" + c.maxHp() + " " + c.exp + " " + c.x + "," + c.y;
    }

    /** A clan led by the character, as creating it would make it (its cost paid). */
    public synchronized void addClan(int charId, String name) {
        addMoney(charId, CLAN_COST);
        createClan(chars.get(charId), name, new ArrayList<Pkt>());
    }

    /** The character joins the clan of another, as a member (rank 0), as an accepted application would make it. */
    public synchronized void joinClan(int charId, int memberOf) {
        Ch c = chars.get(charId);
        c.clan = chars.get(memberOf).clan;
        c.clan.members.add(c);
        c.clanRank = 0;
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

    /** The paid balance of the character's account: only a test sets one (the stand-in never tops it up). */
    public synchronized void setBalance(int charId, int balance) {
        system.balances.put(chars.get(charId).account.phone, balance);
    }

    public synchronized int balance(int charId) {
        return system.balance(chars.get(charId));
    }

    /** "item x count price seller" of each market lot, in the order they were put up. */
    public synchronized List<String> lots() {
        List<String> r = new ArrayList<String>();
        for (SystemMenu.Lot l : system.lots) {
            r.add(l.item.id + "x" + l.item.count + " " + l.price + " " + chars.get(l.seller).nick);
        }
        return r;
    }

    /** "id x count" of each item in the character's store. */
    public synchronized String store(int charId) {
        StringBuilder s = new StringBuilder();
        for (Item i : chars.get(charId).store) {
            s.append(s.length() == 0 ? "" : " ").append(i.id).append('x').append(i.count);
        }
        return s.toString();
    }

    /** The chat channels the character hears (4867). */
    public synchronized byte chatMask(int charId) {
        return chars.get(charId).chatMask;
    }

    /** The ids of the character's friends. */
    public synchronized String friends(int charId) {
        return chars.get(charId).friends.toString();
    }

    /** "names, captain name" of the character's team, "" when in none. */
    public synchronized String team(int charId) {
        Social.Team t = chars.get(charId).team;
        if (t == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (Ch m : t.members) {
            b.append(b.length() == 0 ? "" : " ").append(m.nick);
        }
        return b + ", captain " + t.leader.nick;
    }

    /** The character's HP as the stand-in holds it. */
    public synchronized int hp(int charId) {
        return chars.get(charId).hp;
    }

    /** An item in the character's bag, as a quest or a drop gives it (in the game: 5378 on its poll). */
    public synchronized void addItem(int charId, int id, int count) {
        Ch c = chars.get(charId);
        c.addToBag(Item.of(id, count));
        if (c.online) {
            c.pushes.add(bagChange(0, id, count));
        }
    }

    /** "marriage partnerId" of the character (0 none, 1 promised, 2 married, 3 divorced). */
    public synchronized String marriage(int charId) {
        return chars.get(charId).marriage + " " + chars.get(charId).partner;
    }

    /** A system message, as the server announces one: 4866 on the world channel (0) from "Вызванный", the sender the client takes for the system's (no player's nick: 4 letters at most), to the players online. */
    public synchronized void announce(String text) {
        Pkt p = reply(4866, 0, new Wr().u8(0).s32(0).str("Вызванный").u8(0).str(text));
        for (Ch c : chars.values()) {
            if (c.online) {
                c.pushes.add(p);
            }
        }
    }

    /** A map effect (5424, stage 1..6; 4..6 draw effect/1) for the character online, as the server starts one. */
    public synchronized void mapEffect(int charId, int stage) {
        Ch c = chars.get(charId);
        if (c.online) {
            c.pushes.add(reply(5424, 0, new Wr().s16(stage)));
        }
    }

    /** The weddings under way end in ms from now (the clock's Social.WEDDING_MS, held or cut short for a test). */
    public synchronized void weddingsEndIn(long ms) {
        for (Social.Wedding w : weddings) {
            w.ends = System.currentTimeMillis() + ms;
        }
    }

    /** How many pushes wait for the character's next poll. */
    public synchronized int pushesWaiting(int charId) {
        return chars.get(charId).pushes.size();
    }

    static final class Clan implements java.io.Serializable {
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

    static final class Account implements java.io.Serializable {
        final String phone;
        final String password;
        int smsLeft;
        final List<Ch> chars = new ArrayList<Ch>();

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    static final class Item implements java.io.Serializable {
        short id;
        byte rank, kind, flags, count = 1, grade;
        short durability = 100, a, b;
        int price;

        byte statId;
        short statValue;
        /** Gems socketed (CharacterMenu.socket). */
        byte gems;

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
            w.u8(grade).s32(price);
        }

        static void writeEmpty(Wr w) {
            Item e = new Item();
            e.count = 0;
            e.durability = 0;
            e.write(w);
        }
    }

    static final class Ch implements java.io.Serializable {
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
        /** Pet places bought at the pet NPC, and the pets in them (Pets). */
        int petPlaces;
        final List<Pets.Pet> pets = new ArrayList<Pets.Pet>();
        /** Quests taken (id -> monsters killed for it) and those handed in (Quests). */
        final Map<Integer, Integer> quests = new LinkedHashMap<Integer, Integer>();
        final List<Integer> questsDone = new ArrayList<Integer>();
        /** Reputation (CharStats), the sage's free quizzes taken, the quiz being answered (-1 none; Services). */
        int reputation, quizzes, quiz = -1;
        /** When the character posted a challenge on the reward board (ms; 0 none; Services). */
        long challenged;
        /** The player whose invitation (4609) this one holds, 0: none, and its type. */
        int invitedBy;
        byte inviteType;
        Social.Team team;
        Social.Deal deal;
        /** The player this one agreed to fight (a yes to type 16) until the fight starts, and the fight. */
        int duelWith;
        Social.Fight fight;
        /** Marriage (Social: 0 none, 1 promised, 2 married, 3 divorced) and the partner's id. */
        byte marriage;
        int partner;
        /** The chat channels the player hears (bit = channel, 4867); all at first. */
        byte chatMask = 0x3f;

        int maxHp() {
            return (race == 1 ? 110 : 130) - (gender == 2 ? 20 : 0) + level * 20;
        }

        int maxMp() {
            return (race == 1 ? 40 : 30) + (gender == 2 ? 40 : 0) + level * 10;
        }

        int expNext() {
            return level * 100;
        }

        /** The third attribute (the client's CharStats.strength, shown as Интеллект). */
        int intellect() {
            return 5 + level * (gender == 2 ? 2 : 1) + added[2];
        }

        /** CharStats, 60 bytes (StructCodec.readDetails); max == true gives the "profile" (maxima). */
        void writeStats(Wr w, boolean max) {
            w.u8(race).u8(gender).u8(0).u8(level).u8(freePoints).u8(0);
            int str = 5 + level * (race == 1 && gender == 1 ? 2 : 1) + added[0];
            int agi = 5 + level + added[1];
            int intl = intellect();
            w.s16(0).s16(max ? maxHp() : hp).s16(max ? maxMp() : mp).s16(0).s16(0).s16(0);
            w.s16(str).s16(agi).s16(intl);
            w.s16(str * 2).s16(str * 2 + 5).s16(intl * 2).s16(intl * 2 + 5);
            w.s16(10 + level).s16(5 + level).s16(5).s16(5 + agi / 2).s16(0);
            w.u8(0).u8(0).u8(reputation).u8(0).u8(0).u8(0);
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

        /** How many of the item id the bag holds. */
        int countInBag(int id) {
            int n = 0;
            for (Item it : bag) {
                n += it.id == id ? it.count : 0;
            }
            return n;
        }

        /** n of the item id out of the bag, from its stacks in turn. */
        void takeFromBag(int id, int n) {
            for (int i = 0; i < bag.size() && n > 0; i++) {
                Item it = bag.get(i);
                if (it.id == id) {
                    int k = Math.min(n, it.count);
                    it.count -= k;
                    n -= k;
                    if (it.count == 0) {
                        bag.remove(i--);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ requests

    void handle(Pkt p, List<Pkt> out) {
        Social.tick(this);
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
        c.skills.put(13 + cls, 1); // second active, for a shortcut slot of its own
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
        Social.online(this, c, true);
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
        w.u8(c.x).u8(c.y).u8(c.facing).s16(c.map).u8(c.chatMask);
        for (short s : c.shortcuts) { // the client puts its class attack in slot 0
            w.s16(s);
        }
        w.u8(0).u8(0).u8(0).u8(0).u8(0).s16(0); // summary
        w.str(c.nick);
        w.s16(c.clan == null ? 0 : c.clan.id).str(c.clan == null ? "" : c.clan.name).u8(c.clanRank);
        Ch partner = chars.get(c.partner);
        w.u8(c.marriage).s32(c.partner).str(partner == null ? "" : partner.nick);
        Pets.writeActive(c, w);
        w.s16(c.seed).u8(c.petPlaces);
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
            Social.writePlayer(w, o);
        }
        int[][] npcs = MAP_NPCS.get((int) c.map);
        w.u8(npcs == null ? 0 : npcs.length);
        if (npcs != null) {
            for (int[] n : npcs) {
                w.u8(0).s16(n[0]).s16(n[1]).u8((n[1] & 0x80) != 0 ? Town.SELL_RATE : 1).str(Services.WORDS[n[0]])
                        .u8(Quests.marks(c, n[0]));
                if ((n[1] & 0x20) != 0) {
                    w.str("Защищайся!");
                }
            }
        }
        return reply(5888, 0, w);
    }

    /** 5640 map transfer, then the new room. */
    void moveTo(Ch c, short map, byte x, byte y, List<Pkt> out) {
        Social.seen(this, c, false);
        c.map = map;
        c.x = x;
        c.y = y;
        Social.seen(this, c, true);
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
            case 4867: // chat filter: b channel mask
                me.chatMask = r.u8();
                out.add(reply(4868, 0, new Wr()));
                break;
            case 8192: // friend list
                friends(me, out);
                break;
            case 8194: // add friend by name
                addFriend(me, r.str(), out);
                break;
            case 8195: { // delete friend
                int id = r.s32();
                if (me.friends.remove(Integer.valueOf(id))) {
                    Social.befriended(me, chars.get(id), false);
                }
                out.add(reply(8197, 0, new Wr()));
                break;
            }
            case 10246: // help topic
                out.add(reply(10247, 0, new Wr().str(help(r.u8()))));
                break;
            case 10496: // ranking, type = tab
                ranking(p.type, me, out);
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
            case 5382: // attribute points: s16 str, s16 agi, s16 int, b flag
                CharacterMenu.points(me, r, out);
                break;
            case 5414: // god bonuses
                out.add(CharacterMenu.gods(me));
                break;
            case 5409: // skill level up (1) or down (0): s16 skill, b dir
                CharacterMenu.skillLevel(me, r, out);
                break;
            case 5652: { // skill shortcut: b slot, s16 skill
                byte slot = r.u8();
                short skill = r.s16();
                if (slot > 0 && slot < 4 && me.skills.containsKey((int) skill)) {
                    me.shortcuts[slot] = skill;
                }
                out.add(reply(5653, 0, new Wr()));
                break;
            }
            case 9217: // the quest log, a quest of it, giving one up; the quest NPC (Quests)
            case 9219:
            case 9221:
            case -30970:
            case -30974:
            case -30976:
                Quests.handle(me, p, r, out);
                break;
            case 10244: // item mall (paid currency): b category; the stand-in's balance is never topped up
                system.mall(me, r.u8(), out);
                break;
            case 10240: // mall purchase: b category, frame
                system.mallBuy(me, r, out);
                break;
            case 12289: // the player market (SystemMenu): put up for sale
                system.sell(me, r, out);
                break;
            case 12291: // take one's own back
                system.takeBack(me, r, out);
                break;
            case 12293: // buy
                system.buy(this, me, r, out);
                break;
            case 12295: // the lots by page: b 0, b page
                r.u8();
                system.list(this, me, false, r.u8(), out);
                break;
            case 12297: // one's own lots
                system.list(this, me, true, 0, out);
                break;
            case -29936: // storage: s16 npc, b op (0 put, 1 take, 2 discard), b slot, frame
                storage(me, r, out);
                break;
            case -29695: // the smith's repair (Services)
                Services.repair(me, r, out);
                break;
            case -31744: // the smith's compose (Services)
                Services.compose(me, r, out);
                break;
            case -30719: // the sage's quiz and recipe: the questions, the answers (Services)
            case -30717:
                Services.quiz(me, p.id, r, out);
                break;
            case -29183: // the reward board: list, challenge, answer, reward (Services)
            case -29181:
            case -29179:
            case -29177:
                Services.board(this, me, p.id, out);
                break;
            case -29435: // the clan item upgrade: the fees, an upgrade (Services)
            case -29433:
                Services.clanUpgrade(me, p.id, r, out);
                break;
            case -29439: // the smith's wash, refine and quality upgrade (Services)
            case -29431:
            case -29437:
                Services.forge(me, p.id, r, out);
                break;
            case 5380: { // another player's card: s32 id
                Ch o = chars.get(r.s32());
                if (o == null || !o.online) { // the player left
                    out.add(reply(5381, 1, new Wr()));
                    break;
                }
                Wr w = new Wr();
                o.writeStats(w, true);
                o.writeEquip(w);
                Ch spouse = chars.get(o.partner);
                w.str(o.clan == null ? "" : o.clan.name).u8(o.marriage).s32(o.partner).str(spouse == null ? "" : spouse.nick);
                Pets.writeActive(o, w);
                out.add(reply(5381, 0, w));
                break;
            }
            case -32512: // 0x8100 create a clan: s16 npc, str name
                r.s16();
                createClan(me, r.str(), out);
                break;
            case 10773: // 0x2a15 clan members
                out.add(CharacterMenu.members(me));
                break;
            case 10790: // 0x2a26 clan info
                out.add(CharacterMenu.clanInfo(10791, me.clan));
                break;
            case 5416: // give an item to another player
                CharacterMenu.give(this, me, r, out);
                break;
            case 5650: // socket a gem
                CharacterMenu.socket(me, r, out);
                break;
            case 12545: // open a chest with its key
                CharacterMenu.chest(me, r, out);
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
            case -28394: // 0x9116 … 0x910e the pets (Pets)
            case -28392:
            case -28416:
            case -28414:
            case -28412:
            case -28408:
            case -28406:
            case -28400:
            case -28398:
            case -28396:
            case -28404:
            case -28402:
                Pets.handle(this, me, p, r, out);
                break;
            case -32502: // 0x810a, 0x8102, 0x8104, 0x2a1c, 0x8126, 0x8111, 0x8113, 0x8128, 0x2a15, 0x810e, 0x8119,
            case -32510: // 0x8124, 0x8132: clan list, support, join, members, store, management (Clans)
            case -32508:
            case 10780:
            case -32474:
            case -32495:
            case -32493:
            case -32472:
            case -32498:
            case -32487:
            case -32476:
            case -32462:
                Clans.handle(this, me, p, r, out);
                break;
            case -28671: // 0x9001, 0x9009, 0x900d, 0x9010, 0x9003: siege sign-up, requests, city war, reward, tax (Siege)
            case -28663:
            case -28659:
            case -28656:
            case -28669:
                Siege.handle(this, me, p, r, out);
                break;
            case -30463: // 0x8901 attack an NPC, and 0x1001 a move: the turn battle (Battle; with a player: Social)
            case 4097:
                if (p.id == 4097 && me.fight != null) {
                    Social.move(me, r, out);
                    break;
                }
                Battle.handle(me, p, r, out);
                break;
            case 4608: // an invitation: type = what for
                Social.invite(this, me, p.type, r, out);
                break;
            case 4610: // the answer to one
                Social.answer(this, me, p.type, out);
                break;
            case 4612: // the inviter's countdown ran out
                Social.cancel(this, me);
                break;
            case 4352: // a trade's offer
                Social.offer(me, r, out);
                break;
            case 4355: // a trade confirmed (type 0) or called off (1)
                Social.confirm(me, p.type, out);
                break;
            case -28925: // marriage: the wedding places, the wedding, the weddings under way, a guest, divorce
            case -28923:
            case -28921:
            case -28919:
            case -28915:
                Social.marriage(this, me, p, r, out);
                break;
            case 6145: // leave the team
                Social.leave(me, me, out);
                break;
            case 6149: // the captain puts a member out: s32 id
                Social.leave(me, chars.get(r.s32()), out);
                break;
            case 9728: // log out
                Social.cancel(this, me);
                if (me.deal != null) {
                    Social.confirm(me, (byte) 1, new ArrayList<Pkt>());
                }
                Social.leave(me, me, out);
                Social.online(this, me, false);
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
        Quests.killed(me, monster);
        int level = monster > 0 && monster < MONSTER_LEVEL.length ? MONSTER_LEVEL[monster] : 1;
        int exp = 10 * level;
        int money = 5 * level;
        List<Item> drops = new ArrayList<Item>();
        if (monster == 2 || monster == 4 || monster == 6) {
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
        levelUp(me, out);
    }

    /** After exp came in (a kill, a quest, the sage, the board): a level, then the new stats (5408) after the reply. */
    static void levelUp(Ch me, List<Pkt> out) {
        if (levelUp(me)) {
            out.add(playerStats(me));
        }
    }

    /** A level once the exp reaches expNext, with 5 free attribute points. */
    private static boolean levelUp(Ch me) {
        boolean up = false;
        if (me.exp >= me.expNext()) {
            me.exp -= me.expNext();
            me.level++;
            me.freePoints += 5;
            me.hp = me.maxHp();
            me.mp = me.maxMp();
            up = true;
        }
        return up;
    }

    private void equip(Ch me, byte slot, byte index, List<Pkt> out) {
        boolean ok = slot >= 0 && slot < 11 && slot != 8;
        if (slot == 8) {
            ok = Pets.choose(me, index);
        } else if (ok && index >= 0 && index < me.bag.size()) {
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
        r.pos += 3;
        byte count = r.u8(); // the count the client moves (of a stack)
        List<Item> from = op == 0 ? me.bag : me.store;
        Item it = slot >= 0 && slot < from.size() ? from.get(slot) : null;
        int status = 1;
        if (it != null && it.id == id && (!it.stacks() || count > 0 && count <= it.count)) {
            Item moved = it.stacks() ? Item.of(id, count) : it;
            if (op == 0 && Services.toStore(me, moved)) {
                Services.take(me.bag, it, count);
                status = 0;
            } else if (op == 1 && me.addToBag(moved)) {
                Services.take(me.store, it, count);
                status = 0;
            } else if (op == 2) {
                Services.take(me.store, it, count);
                status = 0;
            }
        }
        out.add(reply(-29935, status, new Wr()));
    }

    /** 5408, handlePlayerStats: current values, maxima, summary. */
    static Pkt playerStats(Ch me) {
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
            if (to == null || !to.online || (to.chatMask & 1 << 5) == 0) {
                out.add(reply(4865, to == null || !to.online ? 2 : 1, new Wr()));
                return;
            }
        }
        if (channel == 0) { // the world channel uses up a horn
            Item horn = CharacterMenu.at(me, -1, (short) HORN);
            if (horn == null) {
                out.add(reply(4865, 1, new Wr()));
                return;
            }
            CharacterMenu.takeOne(me, horn);
        }
        Pkt msg = reply(4866, 0, new Wr().u8(channel).s32(me.id).str(me.nick).u8(face).str(text));
        for (Ch c : chars.values()) {
            if (c != me && c.online && (c.chatMask & 1 << channel) != 0
                    && (to != null ? c == to : channel == 1 ? c.race == me.race : channel == 2 ? c.map == me.map
                    : channel == 3 ? me.team != null && c.team == me.team : channel != 4 || me.clan != null && c.clan == me.clan)) {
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
            Social.befriended(me, f, true);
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
                String guide = SystemMenu.guide(topic);
                return guide != null ? guide : "Раздел " + topic + ": на стенде справки нет.";
        }
    }

    /**
     * 0x2901, RankingScreen's tabs: 0 the richest (money), 1 "Сильные" by the attribute its own line shows
     * (CharStats.strength: the third attribute sent, intellect), 2 level (exp breaks ties),
     * 3 the clans by strength; then the asker's own clan's strength (the tab's own line; 0 without a clan).
     */
    private void ranking(final byte tab, Ch me, List<Pkt> out) {
        List<String> names = new ArrayList<String>();
        final Map<String, Long> scores = new LinkedHashMap<String, Long>();
        if (tab == 3) {
            for (Clan c : clans) {
                names.add(c.name);
                scores.put(c.name, (long) c.strength());
            }
        } else {
            for (Ch c : chars.values()) {
                names.add(c.nick);
                scores.put(c.nick, score(c, tab));
            }
        }
        Collections.sort(names, new Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(scores.get(b), scores.get(a));
            }
        });
        Wr w = new Wr();
        for (int i = 0; i < 10; i++) {
            if (i < names.size()) {
                long v = scores.get(names.get(i));
                w.str(names.get(i)).s32((int) (tab == 2 ? v / 1000000 : v));
            } else {
                w.str("").s32(0);
            }
        }
        w.s32(me.clan == null ? 0 : me.clan.strength());
        out.add(reply(10497, 0, w));
    }

    private static long score(Ch c, int tab) {
        return tab == 0 ? c.money : tab == 1 ? c.intellect() : (long) c.level * 1000000 + c.exp;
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

    /** 5378 (handleItemBatch) for one item: type 0 puts count of it in the client's bag, type 1 takes them out. */
    static Pkt bagChange(int type, int id, int count) {
        Wr w = new Wr().u8(1);
        Item.of(id, count).write(w);
        return reply(5378, type, w);
    }
}
