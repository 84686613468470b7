/*
 * The stand-in's system menu jobs beside World (MainMenu, screen 9): the player market (BackpackSellMenu,
 * 0x3001-0x300b), the item mall in the paid currency (ShopScreen2, 0x2800/0x2804) and the guide topics
 * (CharacterMenuScreen, 0x2806 topics 4..14). The paid balance is never topped up here: only a test's own
 * call (setBalance) sets one.
 */
package stubserver;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.World.Ch;
import stubserver.World.Item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SystemMenu implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Lots on one page of 0x3008 (BackpackSellMenu's grid holds 40), and a seller's shelf. */
    static final int PAGE = 40, SHELF = 10;

    /** Mall goods by ShopScreen2 category (SysMenu.getLastChoice 1..7): item ids; each priced at MALL_PRICE. */
    static final int[][] MALL = {
        {},
        {World.MP_POTION}, // Навыки
        {4617}, // Рисунки
        {World.HP_POTION, World.MP_POTION, World.HORN, World.CHARM}, // Потребление
        {4632, 4097}, // Чармочки
        {World.GEM}, // Руда
        {4616, 4617}, // Сокровища
        {World.HP_POTION, World.GEM}, // Продажа
    };

    /** Guide topics of CharacterMenuScreen (request topic 4 + entry), in its entries' order. */
    static final String[] GUIDE = {
        "Основные признаки: сила, ловкость и интеллект. Каждый уровень даёт 5 очков, раздайте их в меню Перс.",
        "Атака: подойдите к монстру и нажмите 5, бой идёт по ходам.",
        "Навыки: клавиша 7 открывает панель, *, 0 и # применяют навыки 1-3.",
        "Введение: левая софт-клавиша - меню персонажа, правая - системное меню.",
        "Очистка вещи: кузнец в городе очищает и чинит вещи.",
        "Улучшение вещи: кузнец вставляет драгоценный камень в оружие.",
        "Деньги: их дают монстры и торговец за проданные вещи; на рынке вещи продают другим игрокам.",
        "Питомец: его даёт яйцо питомца, кормите его кормом для питомца.",
        "Питомец в яйце: откройте яйцо в рюкзаке.",
        "Развитие питомца: питомец растёт в бою вместе с вами.",
        "Перерождение питомца: у Укротителя в городе.",
    };

    /** A market lot: its offset (id), seller, item, price and when it was put up (seconds). */
    static final class Lot implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        short id;
        int seller;
        Item item;
        int price, start;
    }

    final List<Lot> lots = new ArrayList<Lot>();
    private short nextLot = 1;
    /** Paid currency by account phone: set only by a test (setBalance). */
    final Map<String, Integer> balances = new LinkedHashMap<String, Integer>();

    // ------------------------------------------------------------------ player market

    /** 0x3001 put up for sale: b bag slot, frame (count = how many of a stack), s32 price, s16 minutes. */
    void sell(Ch me, Rd r, List<Pkt> out) {
        byte slot = r.u8();
        short id = r.s16();
        r.pos += 3;
        byte count = r.u8();
        r.pos += 22;
        int price = r.s32();
        Item it = slot >= 0 && slot < me.bag.size() ? me.bag.get(slot) : null;
        int shelf = 0;
        for (Lot l : lots) {
            shelf += l.seller == me.id ? 1 : 0;
        }
        int status = it == null || it.id != id || (it.flags & 0x08) == 0 || price <= 0 ? 2
                : shelf >= SHELF ? 1 : me.money < fee(price) ? 3 : 0;
        int n = it == null ? 0 : it.stacks() ? count : 1;
        if (status == 0 && (n < 1 || n > it.count)) {
            status = 2;
        }
        if (status != 0) {
            out.add(World.reply(12290, status, new Wr()));
            return;
        }
        me.money -= fee(price);
        Lot l = new Lot();
        l.id = nextLot++;
        l.seller = me.id;
        l.item = Item.of(id, n);
        l.item.durability = it.durability;
        l.price = price;
        l.start = (int) (System.currentTimeMillis() / 1000);
        lots.add(l);
        it.count -= n;
        if (it.count <= 0 || !it.stacks()) {
            me.bag.remove(it);
        }
        out.add(World.reply(12290, 0, new Wr().s32(me.money)));
    }

    /** The market's fee for a lot, as BackpackSellMenu shows it: a twentieth of the price, 500..10000. */
    static int fee(int price) {
        return Math.min(10000, Math.max(500, price / 20));
    }

    /** 0x3007 the lots on sale, page by page (b 0, b page) -> 0x3008; 0x3009 one's own -> 0x300a. */
    void list(World w, Ch me, boolean own, int page, List<Pkt> out) {
        List<Lot> shown = new ArrayList<Lot>();
        for (Lot l : lots) {
            if (own ? l.seller == me.id : l.seller != me.id) {
                shown.add(l);
            }
        }
        shown = own ? shown : shown.subList(Math.min(shown.size(), page * PAGE), Math.min(shown.size(), page * PAGE + PAGE));
        Wr wr = new Wr().u8(shown.size());
        for (Lot l : shown) {
            String seller = w.chars.get(l.seller).nick;
            wr.s16(l.id);
            l.item.write(wr);
            wr.str(seller).s32(l.price).s32(l.start).str(seller).s16(0).s16(0);
        }
        out.add(World.reply(own ? 12298 : 12296, 0, wr));
    }

    /** 0x3005 buy a lot (s16 offset, frame) -> 0x3004 the buyer's money; the seller gets 0x300b. */
    void buy(World w, Ch me, Rd r, List<Pkt> out) {
        Lot l = lot(r.s16());
        int status = l == null || l.item.id != r.s16() || l.seller == me.id ? 1 : me.money < l.price ? 2 : 0;
        if (status == 0 && !me.addToBag(Item.of(l.item.id, l.item.count))) {
            status = 3;
        }
        if (status != 0) {
            out.add(World.reply(12292, status, new Wr()));
            return;
        }
        lots.remove(l);
        me.money -= l.price;
        Ch seller = w.chars.get(l.seller);
        seller.money += l.price;
        out.add(World.reply(12292, 0, new Wr().s32(me.money)));
        Wr sold = new Wr();
        l.item.write(sold);
        seller.pushes.add(World.reply(12299, 0, sold.s32(seller.money)));
    }

    /** 0x3003 take one's own lot back (s16 offset, frame) to the store -> 0x3006 the item. */
    void takeBack(Ch me, Rd r, List<Pkt> out) {
        Lot l = lot(r.s16());
        int status = l == null || l.seller != me.id || l.item.id != r.s16() ? 1 : me.store.size() >= 50 ? 2 : 0;
        if (status != 0) {
            out.add(World.reply(12294, status, new Wr()));
            return;
        }
        lots.remove(l);
        me.store.add(l.item);
        Wr wr = new Wr();
        l.item.write(wr);
        out.add(World.reply(12294, 0, wr));
    }

    private Lot lot(short id) {
        for (Lot l : lots) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ item mall

    static int mallPrice(Item it) {
        return Math.max(1, it.price / 10);
    }

    /** 0x2804 the goods of a category (b category) -> 0x2805: s32 balance, b n, n frames, n prices. */
    void mall(Ch me, int category, List<Pkt> out) {
        int[] goods = category > 0 && category < MALL.length ? MALL[category] : new int[0];
        Wr w = new Wr().s32(balance(me)).u8(goods.length);
        for (int id : goods) {
            Item.of(id, 1).write(w);
        }
        for (int id : goods) {
            w.s32(mallPrice(Item.of(id, 1)));
        }
        out.add(World.reply(10245, 0, w));
    }

    /** 0x2800 a mall purchase (b category, frame; a stack's count in the frame) -> 0x2801. */
    void mallBuy(Ch me, Rd r, List<Pkt> out) {
        int category = r.u8();
        short id = r.s16();
        r.pos += 3;
        byte count = r.u8();
        boolean sold = false;
        for (int g : category > 0 && category < MALL.length ? MALL[category] : new int[0]) {
            sold |= g == id;
        }
        Item it = sold ? Item.of(id, 1) : null;
        if (it != null && it.stacks()) {
            it.count = (byte) Math.max(1, (int) count);
        }
        int cost = it == null ? 0 : mallPrice(it) * it.count;
        int status = it == null ? 3 : balance(me) < cost ? 1 : !me.addToBag(it) ? 2 : 0;
        if (status == 0) {
            balances.put(me.account.phone, balance(me) - cost);
        }
        out.add(World.reply(10241, status, new Wr()));
    }

    int balance(Ch me) {
        Integer b = balances.get(me.account.phone);
        return b == null ? 0 : b;
    }

    // ------------------------------------------------------------------ guide

    /** The text of a guide topic (4 + CharacterMenuScreen entry), or null. */
    static String guide(int topic) {
        return topic >= 4 && topic < 4 + GUIDE.length ? GUIDE[topic - 4] : null;
    }
}
