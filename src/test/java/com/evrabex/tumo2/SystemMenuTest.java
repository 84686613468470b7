package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.WayInTest.PASSWORD;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.Town;
import stubserver.World;

/**
 * The system menu (right soft key on the map: GameManager screen 9, MainMenu), each entry from
 * the program's start: 0 Товар (player market), 1 Чонгжи (recharge card), 2 Магазин (item mall), 3 Ранг,
 * 4 Карта (the world map: not here, the map jobs test it), 5 Помощь, 6 guide topics, 7 Набор (options),
 * 8 official site, 9 Выход.
 */
public class SystemMenuTest extends DevilAccount {

    static final String MENU = "unnamed.MainMenu", STORE = "unnamed.ServerDataStore", UI = "unnamed.UiRenderer";

    @Test
    public void rankingHelpGuideAndSite() {
        world.addAccount("13800000009", PASSWORD);
        int rich = world.addCharacter("13800000009", "Враг", 1, 2);
        world.addMoney(rich, 5000);
        world.addClan(rich, "Волки");
        way.play();
        systemMenu(3); // Ранг: the richest
        menuKey(FIRE, 6);
        tab(0);
        assertEquals("Враг 5100, Тест 100", top(2));
        tabKey(1); // the strongest: by the attribute the tab's own line shows (intellect)
        assertEquals("Враг 7, Тест 6", top(2));
        // The pet's strength of 6 is what sets Тест's 6 on this tab.
        assertEquals(6, (int) (Short) ClanPanelsTest.get(ClanPanelsTest.get(player(), "pet"), "strength"));
        tabKey(2);
        assertEquals("Тест 1, Враг 1", top(2)); // a tie keeps the order they were made in
        tabKey(3); // the clans
        assertEquals("Волки 1", top(1));
        menuKey(SOFT_RIGHT, 0);

        down(() -> ClanPanelsTest.get(menu(), "cursor"), 5);
        menuKey(FIRE, 4); // Помощь: txt/help.txt
        assertTrue(lines("descLines").startsWith("Управление"));
        menuKey(FIRE, 0);

        down(() -> ClanPanelsTest.get(menu(), "cursor"), 6);
        menuKey(FIRE, 11); // the guide topics
        down(() -> ClanPanelsTest.get(menuPart("subMenu"), "selectedIndex"), 6);
        key(FIRE, "topic text", () -> lines("listLines").contains("на рынке")); // Деньги: topic 10
        // The topic request (10246) must be answered with status 0.
        assertTrue(way.sent("10246", "10247/0"));
        key(FIRE, "the topics", () -> ClanPanelsTest.get(menuPart("subMenu"), "state").equals((byte) 0));
        menuKey(SOFT_RIGHT, 0);

        down(() -> ClanPanelsTest.get(menu(), "cursor"), 8);
        menuKey(FIRE, 10); // Официальный вебсайт: a confirmation first
        menuKey(FIRE, 0);
        assertEquals(Arrays.asList("http://wap.gamesite.example"), emu.platformRequests);
        way.waitExit(); // this host says the game must end before the page opens
    }

    @Test
    public void logOutAndInAgain() {
        way.play();
        systemMenu(9); // Выход: are you sure?
        key(FIRE, "the question", () -> (Boolean) ClanPanelsTest.get(menu(), "confirmOpen"));
        key(FIRE, "polling stopped", () -> !(Boolean) emu.state("unnamed.SyncThread", "enabled"));
        emu.waitState("unnamed.GameManager", "screen", 12, WAIT);
        way.title();
        // The logout request (9728) is answered before the title screen; afterwards the character
        // is stored without "online".
        assertTrue(way.sent("9728", "9729/0"));
        assertEquals("Тест 2/1 1 69", world.characters(WayInTest.PHONE).get(0));
        way.zone();
        way.menu(0); // fast login: the saved account and character
        way.onTheMap();
        // After fast login the same character is marked online again.
        assertEquals("Тест 2/1 1 69 online", world.characters(WayInTest.PHONE).get(0));
    }

    @Test
    public void rechargeCardAnsweredUnpaid() {
        way.play();
        systemMenu(1); // Чонгжи: the recharge form
        key(FIRE, "recharge form", () -> emu.current() instanceof Form);
        emu.command("ОК"); // the first way: a card
        emu.waitFor("card fields", () -> ((Form) emu.current()).size() == 4, WAIT);
        Form form = (Form) emu.current();
        ((TextField) form.get(1)).setString("12345");
        typeInto((TextField) form.get(2), "123456789012345678");
        emu.command("ОК");
        // Card number "12345" is refused before the second try.
        emu.waitAlert("неправильный номер карты", WAIT);
        emu.command("OK"); // the alert's (Latin) dismiss command
        emu.waitFor("the form again", () -> emu.current() == form, WAIT);
        ((TextField) form.get(1)).setString("A1B2C3D4E5F6G7H8J");
        emu.command("ОК");
        emu.waitAlert("Счёт не пополнен", WAIT);
        String sent = null;
        synchronized (way.server.log) {
            for (String line : way.server.log) {
                // The last "recharge request" line wins. The lock is held because the server's
                // thread appends to this log.
                sent = line.startsWith("recharge request") ? line : sent;
            }
        }
        assertTrue(sent, sent.contains("mobile=" + WayInTest.PHONE + "&amount=10&serverip=" + World.ZONE_HOST + ":" + way.server.listPort()));
        // The password goes into the request masked; only the serial number is in clear.
        assertTrue(sent, sent.contains("&cardSN=A1B2C3D4E5F6G7H8J&cardPW=***"));
        assertEquals(0, world.balance(me));
    }

    @Test
    public void itemMallRefusedWhileUnpaid() {
        way.play();
        systemMenu(2); // Магазин: the categories
        menuKey(FIRE, 5);
        key(FIRE, "Продажа (category 7): 2817:5 4612:50 balance 0",
                () -> mallState() == 0 && goods().equals("2817:5 4612:50 balance 0"));
        mallKey(FIRE, 1); // Зелье здоровья
        mallKey('1', 4); // buy: more than the balance
        assertTrue(lines("dialogLines").contains("Недостаточно денег"));
        // The purchase is refused before a 10240 request is ever sent.
        assertTrue(!way.sent("10240", ""));
        mallKey(FIRE, 0);
        menuKey(SOFT_RIGHT, 5);

        world.setBalance(me, 100); // a test's own call: the stand-in never tops a balance up
        down(() -> ClanPanelsTest.get(menuPart("mapScreen"), "cursor"), 3);
        key(FIRE, "Потребление (category 3): 2817:5 2818:5 4611:5 4626:50 balance 100",
                () -> mallState() == 0 && goods().equals("2817:5 2818:5 4611:5 4626:50 balance 100"));
        key(RIGHT, "cursor at 1", () -> emu.intState("unnamed.InventoryGrid", "cursor") == 1);
        key(RIGHT, "cursor at 2", () -> emu.intState("unnamed.InventoryGrid", "cursor") == 2);
        mallKey(FIRE, 1); // Рупор (the world chat's horn: SocialTest)
        mallKey('1', 2); // buy: how many (1)
        key(Emulator.SOFT_LEFT, "bought", () -> mallState() == 4 && way.sent("10240", "10241/0"));
        assertTrue(lines("dialogLines").contains("Успешная покупка"));
        // 100 - 5 for the horn (4611:5 in the list) = 95, and the mall's currentId shows the same
        // balance.
        assertEquals(95, world.balance(me));
        assertEquals(95, emu.state(STORE, "currentId"));
        assertEquals("2817x5 2818x5 4611x1", Town.bag(world, me));
        assertEquals("2817x5 2818x5 4611x1", bag());
    }

    @Test
    public void playerMarket() throws Exception {
        OtherPlayer seller = new OtherPlayer(way.server, "13800000009", "Прод", 1, 1).enter();
        world.addMoney(seller.id, 10000); // as earned: the market's fee is at least 500
        sell(seller, 0, 2817, 2, 60); // 2 of its 5 health potions
        sell(seller, 1, 2818, 1, 99999);
        world.addMoney(me, 1000);
        way.play();
        systemMenu(0); // Товар: buy, sell, one's own goods
        menuKey(FIRE, 1);
        marketKey(FIRE, 10); // buy: the pages
        marketKey(FIRE, 11); // the first page
        // With two lots up, the store's limit field shows 2.
        assertEquals(2, ((Number) emu.state(STORE, "limit")).intValue());
        marketKey(FIRE, 4); // the potions
        assertTrue(lines("listLines"), lines("listLines").contains("Владелец: Прод"));
        marketKey('1', 7); // buy
        assertTrue(lines("dialogLines").contains("Покупка успешна"));
        // Buyer: 100 + 1000 - 60 = 1040; the lot's 2 potions join the 5 in the bag.
        assertEquals("1040 2817x7 2818x5", Town.money(world, me) + " " + Town.bag(world, me));
        assertEquals("1040 2817x7 2818x5", money() + " " + bag());
        // Seller: 10000 + 100 at the start, less the two listing fees (500 for the 60 lot, 4999
        // for the 99999 lot), plus the 60 from this sale.
        assertEquals(10100 - 500 - 4999 + 60, Town.money(world, seller.id));
        Rd told = new Rd(seller.last(12299).body, 0); // on its poll: what was bought, its money now
        assertEquals(2817, told.s16());
        // The money follows the 28-byte item frame.
        told.pos = 28;
        assertEquals(10100 - 500 - 4999 + 60, told.s32());
        marketKey(FIRE, 10);
        marketKey(FIRE, 11);
        marketKey(FIRE, 4); // the mana potion at 99999
        marketKey('1', 7);
        assertTrue(lines("dialogLines").contains("Недостаточно денег"));
        assertEquals(Arrays.asList("2818x1 99999 Прод"), world.lots());
        marketKey(FIRE, 10);
        marketKey(SOFT_RIGHT, 0);

        down(() -> ClanPanelsTest.get(menuPart("itemScreen"), "menuCursor"), 1);
        marketKey(FIRE, 12); // sell: the goods go back to the store if not bought
        marketKey(FIRE, 11); // the bag
        key(RIGHT, "the second bag item", () -> emu.state(UI, "bagSelected").equals((byte) 1));
        marketKey(FIRE, 4); // the mana potions
        marketKey('1', 9); // how many
        key('2', "2 of them", () -> emu.intState(UI, "numberInput") == 2);
        marketKey(FIRE, 5);
        for (String price : new String[] {"3", "30", "300"}) {
            key(price.charAt(price.length() - 1), "price " + price, () -> priceValue() == Integer.parseInt(price));
        }
        // a gold digit (right: the gold part), then a silver digit taken back (left, back key): the gold stays
        key(RIGHT, "the gold part", () -> pricePart() == 1);
        // The gold part counts in units of 10000: 1 gold over 300 silver gives 10300.
        key('1', "1 gold", () -> priceValue() == 10300);
        key(LEFT, "the silver part", () -> pricePart() == 0);
        // The back key drops the last silver digit only: 10300 becomes 10030 and the gold is kept.
        key(SOFT_RIGHT, "a silver digit taken back", () -> priceValue() == 10030);
        key(RIGHT, "the gold part", () -> pricePart() == 1);
        // In the gold part the back key clears the gold, leaving the 30 silver.
        key(SOFT_RIGHT, "the gold taken back", () -> priceValue() == 30);
        key('0', "price 300", () -> priceValue() == 300);
        key(FIRE, "the fee shown", () -> (Boolean) ClanPanelsTest.get(menuPart("itemScreen"), "confirming"));
        marketKey(FIRE, 7); // confirmed
        assertTrue(lines("dialogLines").contains("Вещь выставлена на продажу"));
        assertEquals(Arrays.asList("2818x1 99999 Прод", "2818x2 300 Тест"), world.lots());
        // Listing at 300 takes the 500 minimum fee: 1040 - 500 = 540. Two of the five mana potions
        // leave the bag.
        assertEquals("540 2817x7 2818x3", Town.money(world, me) + " " + Town.bag(world, me));
        assertEquals("540 2817x7 2818x3", money() + " " + bag());
        marketKey(FIRE, 11);
        marketKey(SOFT_RIGHT, 0);

        down(() -> ClanPanelsTest.get(menuPart("itemScreen"), "menuCursor"), 2);
        marketKey(FIRE, 11); // one's own goods
        marketKey(FIRE, 4);
        marketKey('1', 7); // take back
        assertTrue(lines("dialogLines").contains("Вещи теперь на складе"));
        assertEquals(Arrays.asList("2818x1 99999 Прод"), world.lots());
        assertEquals("2818x2", world.store(me));
        // The taken-back lot lands in the character's store, which the game now counts as one
        // entry.
        assertEquals(1, ((Number) ClanPanelsTest.get(player(), "storeCount")).intValue());
    }

    @Test
    public void optionsSavedRestoredAndActing() throws Exception {
        new OtherPlayer(way.server, "13800000009", "Прод", 1, 1).enter(); // another player on the town map
        OtherPlayer friend = new OtherPlayer(way.server, "13800000010", "Друг", 1, 1);
        way.play();
        world.request(me, 8194, "Друг"); // Друг among the character's friends (SocialTest adds one through the game)
        emu.waitFor("the other player shown", () -> shown("Прод"), WAIT);
        // as the game starts (each option 0): a friend's coming, system info and the map's effects shown
        friend.enter();
        world.announce("Обновление");
        world.mapEffect(me, 4);
        emu.waitFor("notices and effects shown", () -> tips().contains("Ваш друг Друг Прибыл в игру")
                && tips().contains("Вызванный: Обновление") && ClanPanelsTest.get(map(), "effectImage") != null, WAIT);

        boolean sound = (Boolean) emu.state("unnamed.SoundManager", "enabled");
        systemMenu(7); // Набор: the options form
        key(FIRE, "options form", () -> emu.current() instanceof Form && ((Form) emu.current()).size() == 8);
        Form form = (Form) emu.current();
        // -1 leaves form item 4 as it is. The sound entry is set to the opposite of the current
        // state, so the restart checks that a change was saved.
        int[] choice = {1, 0, 1, 1, -1, 1, 1, sound ? 1 : 0}; // chat window, key 0, players, effects, -, friends, info, sound
        for (int i = 0; i < choice.length; i++) {
            if (choice[i] >= 0) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(choice[i], true);
            }
        }
        emu.command("ОК");
        menuState(0);
        // The six settings and then the sound flag, in the order options() lists them.
        assertEquals("1 0 1 1 1 1 " + !sound, options());
        key(SOFT_RIGHT, "the map", () -> emu.intState("unnamed.GameManager", "screen") == 1);
        emu.waitFor("the other player hidden", () -> !shown("Прод"), WAIT);

        // now a friend's leaving, system info and the effects are not shown; a player's word still is. (The chat
        // window's see-through fill, drawRGB with alpha, is written unblended by MicroEmulator: both styles look black.)
        friend.send(9728, 0, new Wr());
        world.announce("Сбор");
        world.mapEffect(me, 4);
        OtherPlayer ivan = new OtherPlayer(way.server, "13800000011", "Иван", 1, 2).enter();
        world.addItem(ivan.id, 4611, 1); // the world chat's horn
        // Sent after the leaving, the announcement and the effect, so once the word is shown the
        // earlier notices have already been handled and can be checked as absent.
        ivan.send(4864, 0, new Wr().u8(1).str("Привет")); // after them on the poll
        emu.waitFor("the player's word", () -> tips().contains("Иван: Привет"), WAIT);
        assertTrue(tips(), !tips().contains("Оставел") && !tips().contains("Сбор"));
        emu.waitFor("the effect over", () -> ((Number) ClanPanelsTest.get(map(), "spawnStage")).intValue() == 0
                && ((short[]) emu.state("unnamed.MapScreen", "spawnQueue"))[0] == 0, WAIT);
        // The effect was shown before the change; now the effect has run out without an image.
        assertEquals(null, ClanPanelsTest.get(map(), "effectImage"));
        key('0', "attributes", this::attributes); // key 0: now the attributes (ScreenManager 8), not the bag

        emu.stop(); // the next start: the options come back from the record store
        // The new emulator gets the old record store, so only what the game wrote there can bring
        // the options back.
        way.emu = emu = way.start(emu.recordStore());
        way.title();
        assertEquals(!sound, emu.state("unnamed.SoundManager", "enabled"));
        way.zone();
        way.menu(0);
        way.onTheMap();
        assertEquals("1 0 1 1 1 1 " + !sound, options());
        key('0', "attributes", this::attributes);
    }

    /** The seller puts an item up as BackpackSellMenu does (0x3001: bag slot, the item's frame, price, 30 minutes). */
    static void sell(OtherPlayer seller, int slot, int item, int count, int price) {
        byte[] frame = new byte[28];
        // The item id is little-endian in bytes 0 and 1, and the count is at byte 5; every other
        // frame byte stays zero.
        frame[0] = (byte) item;
        frame[1] = (byte) (item >> 8);
        frame[5] = (byte) count;
        seller.send(12289, 0, new Wr().u8(slot).raw(frame).s32(price).s16(30));
        // The listing must be answered with a 12290 of type 0 before the test goes on, or the
        // buyer's pages would miss this lot.
        assertEquals("12290 status 0", 0, seller.last(12290).type);
    }

    // ------------------------------------------------------------------ steps and the game's state

    /** Right soft key on the map: the system menu (screen 9), its cursor on the entry. */
    void systemMenu(int entry) {
        key(SOFT_RIGHT, "the system menu", () -> emu.intState("unnamed.GameManager", "screen") == 9 && menuState() == 0);
        // The menu opens with its cursor at 0, so entry is also the number of DOWN presses.
        down(() -> ClanPanelsTest.get(menu(), "cursor"), entry);
    }

    /**
     * A key and what it does. A key the game takes is gone when its loop reads it (GameCanvas.lastAction),
     * but a press released before that read (a stalled frame on a loaded machine) is lost, as on a phone:
     * pressed again then.
     */
    void key(int keyCode, String what, Emulator.Check done) {
        // At most three presses: the first two wait 4000 ms each, so a lost press is retried
        // quickly, and the third waits the full WAIT and lets its failure through.
        for (int i = 0;; i++) {
            emu.press(keyCode);
            try {
                emu.waitFor(what, done, i < 2 ? 4000 : WAIT);
                return;
            } catch (AssertionError e) {
                // Only the third failure is thrown; the earlier ones mean the press may have been
                // lost and is repeated.
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    /** DOWN until the cursor is at the place. */
    void down(java.util.function.Supplier<Object> cursor, int place) {
        // The cursor is read again on every step, and each press waits for exactly one step.
        // Nothing is pressed when the cursor is already at or past the place.
        while (((Number) cursor.get()).intValue() < place) {
            int next = ((Number) cursor.get()).intValue() + 1;
            key(DOWN, "cursor at " + next, () -> ((Number) cursor.get()).intValue() == next);
        }
    }

    void menuKey(int keyCode, int state) {
        key(keyCode, "system menu state " + state, () -> menuState() == state);
    }

    void marketKey(int keyCode, int state) {
        key(keyCode, "market state " + state, () -> (Integer) ClanPanelsTest.get(menuPart("itemScreen"), "state") == state);
    }

    void mallKey(int keyCode, int state) {
        key(keyCode, "mall state " + state, () -> mallState() == state);
    }

    /** RIGHT: the next ranking tab, asked again. */
    void tabKey(int tab) {
        key(RIGHT, "ranking tab " + tab, () -> ClanPanelsTest.get(menuPart("profileScreen"), "tabIndex").equals((byte) tab));
        tab(tab);
    }

    int menuState() {
        return (Integer) ClanPanelsTest.get(menu(), "state");
    }

    int mallState() {
        return (Integer) ClanPanelsTest.get(menuPart("chatScreen"), "state");
    }

    int priceValue() {
        return (Integer) ClanPanelsTest.get(menuPart("itemScreen"), "priceValue");
    }

    int pricePart() {
        return (Byte) ClanPanelsTest.get(menuPart("itemScreen"), "priceEditPart");
    }

    /**
     * Text typed into a field, as a phone's keypad enters it. (MicroEmulator's setString takes a NUMERIC
     * field's text only when it parses as an int; the card password is 18 digits.)
     */
    static void typeInto(TextField field, String text) {
        try {
            // This sets TextField's own "field" directly, bypassing setString, which would reject
            // 18 digits because they are beyond int's 10-digit range.
            java.lang.reflect.Field f = TextField.class.getDeclaredField("field");
            f.setAccessible(true);
            f.set(field, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void tab(int tab) {
        // tabKey waits only for the tab index. This wait also needs the store's flagged field, so
        // top reads rows only after both hold.
        emu.waitFor("ranking tab " + tab, () -> (Boolean) emu.state(STORE, "flagged")
                && ClanPanelsTest.get(menuPart("profileScreen"), "tabIndex").equals((byte) tab), WAIT);
    }

    void menuState(int state) {
        emu.waitFor("system menu state " + state, () -> (Integer) ClanPanelsTest.get(menu(), "state") == state, WAIT);
    }

    Object menu() {
        return emu.state(MENU, "instance");
    }

    Object menuPart(String field) {
        return ClanPanelsTest.get(menu(), field);
    }

    /** OptionsForm's settings as the game holds them: chat window, key 0, players, effects, friends, info, sound. */
    String options() {
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"windowStyleSetting", "inventoryTabSetting", "playersSetting", "effectsSetting",
            "friendsSetting", "systemInfoSetting"}) {
            s.append(emu.state("unnamed.OptionsForm", f)).append(' ');
        }
        return s.append(emu.state("unnamed.SoundManager", "enabled")).toString();
    }

    Object map() {
        return ClanPanelsTest.get(emu.state("unnamed.GameManager", "instance"), "map");
    }

    String tips() {
        return Arrays.toString((Object[]) emu.state("unnamed.MapScreen", "tipTexts"));
    }

    boolean attributes() {
        return emu.intState("unnamed.GameManager", "screen") == 2
                && (Integer) ClanPanelsTest.get(emu.state(TownTest.SCREENS, "instance"), "screenId") == 8;
    }

    /** Whether a unit of the map with the name is active (EntrySlots). */
    boolean shown(String name) {
        Object[] slots = (Object[]) emu.state("unnamed.EntrySlots", "slots");
        // Only the first count slots are looked at, and null slots are skipped. A unit with the
        // name that is not active counts as hidden.
        for (int i = 0; i < emu.intState("unnamed.EntrySlots", "count"); i++) {
            if (slots[i] != null && name.equals(ClanPanelsTest.get(slots[i], "text"))
                    && (Boolean) ClanPanelsTest.get(slots[i], "active")) {
                return true;
            }
        }
        return false;
    }


    /** The mall's goods on show, "id:price ...", and the balance it holds. */
    String goods() {
        StringBuilder s = new StringBuilder();
        // Each entry is shown as itemId:count; in the mall the count field holds the price.
        for (Object item : (Object[]) emu.state(STORE, "members")) {
            s.append(ClanPanelsTest.get(item, "itemId")).append(':').append(ClanPanelsTest.get(item, "count")).append(' ');
        }
        // In the mall, currentId holds the balance.
        return s.append("balance ").append(emu.state(STORE, "currentId")).toString();
    }

    /** The first n rows of the ranking tab on show: "name value, ...". */
    String top(int n) {
        String[] names = (String[]) emu.state(STORE, "labels");
        int[] values = (int[]) emu.state(STORE, "levels");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // This assumes the store holds at least n rows; fewer throws.
            s.append(i == 0 ? "" : ", ").append(names[i]).append(' ').append(values[i]);
        }
        return s.toString();
    }

    String lines(String field) {
        return String.join(" ", (String[]) emu.state(UI, field));
    }
}
