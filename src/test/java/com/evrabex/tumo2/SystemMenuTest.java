package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.WayInTest.PASSWORD;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubserver.World;

/**
 * The system menu of issue 18 (right soft key on the map: GameManager screen 9, MainMenu), each entry from
 * the program's start: 0 Товар (player market), 1 Чонгжи (recharge card), 2 Магазин (item mall), 3 Ранг,
 * 4 Карта, 5 Помощь, 6 guide topics, 7 Набор (options), 8 official site, 9 Выход.
 */
public class SystemMenuTest extends DevilAccount {

    static final String MENU = "unnamed.MainMenu", STORE = "unnamed.ServerDataStore", UI = "unnamed.UiRenderer";

    @Test
    public void rankingHelpGuideAndSite() {
        world.addAccount("13800000009", PASSWORD);
        int rich = world.addCharacter("13800000009", "Враг", 1, 1);
        world.addMoney(rich, 5000);
        world.addClan(rich, "Волки");
        way.play();
        systemMenu(3); // Ранг: the richest
        emu.waitFor("money tab", () -> (Boolean) emu.state(STORE, "flagged"), WAIT);
        assertEquals("Враг 5100, Тест 100", top(2));
        emu.press(RIGHT); // reputation, level
        emu.press(RIGHT);
        emu.waitFor("level tab", () -> (Boolean) emu.state(STORE, "flagged")
                && ClanPanelsTest.get(menuPart("profileScreen"), "tabIndex").equals((byte) 2), WAIT);
        assertEquals("Тест 1, Враг 1", top(2)); // a tie keeps the order they were made in
        emu.press(RIGHT); // the clans
        emu.waitFor("clan tab", () -> (Boolean) emu.state(STORE, "flagged")
                && ClanPanelsTest.get(menuPart("profileScreen"), "tabIndex").equals((byte) 3), WAIT);
        assertEquals("Волки 1", top(1));
        emu.press(SOFT_RIGHT);
        menuState(0);

        emu.press(DOWN, 2);
        emu.press(FIRE); // Помощь: txt/help.txt
        menuState(4);
        assertTrue(lines("descLines").startsWith("Управление"));
        emu.press(FIRE);
        menuState(0);

        emu.press(DOWN);
        emu.press(FIRE); // the guide topics
        menuState(11);
        emu.press(DOWN, 6);
        emu.press(FIRE); // Деньги: topic 10
        emu.waitFor("topic text", () -> lines("listLines").contains("на рынке"), WAIT);
        assertTrue(way.sent("10246", "10247/0"));
        emu.press(FIRE);
        emu.press(SOFT_RIGHT);
        menuState(0);

        emu.press(DOWN, 2);
        emu.press(FIRE); // Официальный вебсайт: a confirmation first
        menuState(10);
        emu.press(FIRE);
        menuState(0);
        assertEquals(Arrays.asList("http://wap.gamesite.example"), emu.platformRequests);
    }

    @Test
    public void logOutAndInAgain() {
        way.play();
        systemMenu(9); // Выход: are you sure?
        emu.press(FIRE);
        emu.waitFor("polling stopped", () -> !(Boolean) emu.state("unnamed.SyncThread", "enabled"), WAIT);
        emu.waitState("unnamed.GameManager", "screen", 12, WAIT);
        way.title();
        assertTrue(way.sent("9728", "9729/0"));
        assertEquals("Тест 2/1 1 69", world.characters(WayInTest.PHONE).get(0));
        way.zone();
        way.menu(0); // fast login: the saved account and character
        way.onTheMap();
        assertEquals("Тест 2/1 1 69 online", world.characters(WayInTest.PHONE).get(0));
    }

    @Test
    public void rechargeCardAnsweredUnpaid() {
        way.play();
        systemMenu(1); // Чонгжи: the recharge form
        emu.waitFor("recharge form", () -> emu.current() instanceof Form, WAIT);
        emu.command("ОК"); // the first way: a card
        emu.waitFor("card fields", () -> ((Form) emu.current()).size() == 4, WAIT);
        Form form = (Form) emu.current();
        ((TextField) form.get(1)).setString("12345");
        typeInto((TextField) form.get(2), "123456789012345678");
        emu.command("ОК");
        emu.waitAlert("неправильный номер карты", WAIT);
        emu.command("OK"); // the alert's (Latin) dismiss command
        emu.waitFor("the form again", () -> emu.current() == form, WAIT);
        ((TextField) form.get(1)).setString("A1B2C3D4E5F6G7H8J");
        emu.command("ОК");
        emu.waitAlert("Счёт не пополнен", WAIT);
        String sent = null;
        synchronized (way.server.log) {
            for (String line : way.server.log) {
                sent = line.startsWith("recharge request") ? line : sent;
            }
        }
        assertTrue(sent, sent.contains("mobile=" + WayInTest.PHONE + "&amount=10&serverip=" + World.ZONE_HOST + ":" + way.server.listPort()));
        assertTrue(sent, sent.contains("&cardSN=A1B2C3D4E5F6G7H8J&cardPW=***"));
        assertEquals(0, world.balance(me));
    }

    @Test
    public void itemMallRefusedWhileUnpaid() {
        way.play();
        systemMenu(2); // Магазин: the categories
        menuState(5);
        emu.press(FIRE); // Продажа (category 7)
        mallState(0);
        assertEquals("2817:5 4612:50 balance 0", goods());
        emu.press(FIRE); // Зелье здоровья
        mallState(1);
        emu.press('1'); // buy: more than the balance
        mallState(4);
        assertTrue(lines("dialogLines").contains("Недостаточно денег"));
        assertTrue(!way.sent("10240", ""));
        emu.press(FIRE);
        mallState(0);
        emu.press(SOFT_RIGHT);
        menuState(5);

        world.setBalance(me, 100); // a test's own call: the stand-in never tops a balance up
        emu.press(DOWN, 3);
        emu.press(FIRE); // Потребление (category 3)
        mallState(0);
        assertEquals("2817:5 2818:5 balance 100", goods());
        emu.press(FIRE); // Зелье здоровья
        mallState(1);
        emu.press('1'); // buy: how many (1)
        mallState(2);
        emu.press(Emulator.SOFT_LEFT);
        mallState(4);
        assertTrue(way.sent("10240", "10241/0"));
        assertTrue(lines("dialogLines").contains("Успешная покупка"));
        assertEquals(95, world.balance(me));
        assertEquals(95, emu.state(STORE, "currentId"));
        assertEquals("2817x6 2818x5", stubserver.Town.bag(world, me));
        assertEquals(2, ((Number) ClanPanelsTest.get(emu.state(TownTest.PLAYER, "instance"), "bagCount")).intValue());
    }

    // ------------------------------------------------------------------ steps and the game's state

    /** Right soft key on the map: the system menu (screen 9); then its entry. */
    void systemMenu(int entry) {
        emu.press(SOFT_RIGHT);
        emu.waitState("unnamed.GameManager", "screen", 9, WAIT);
        menuState(0);
        emu.press(DOWN, entry);
        emu.press(FIRE);
    }

    /**
     * Text typed into a field, as a phone's keypad enters it. (MicroEmulator's setString takes a NUMERIC
     * field's text only when it parses as an int; the card password is 18 digits.)
     */
    static void typeInto(TextField field, String text) {
        try {
            java.lang.reflect.Field f = TextField.class.getDeclaredField("field");
            f.setAccessible(true);
            f.set(field, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    void mallState(int state) {
        emu.waitFor("mall state " + state, () -> (Integer) ClanPanelsTest.get(menuPart("chatScreen"), "state") == state, WAIT);
    }

    /** The mall's goods on show, "id:price ...", and the balance it holds. */
    String goods() {
        StringBuilder s = new StringBuilder();
        for (Object item : (Object[]) emu.state(STORE, "members")) {
            s.append(ClanPanelsTest.get(item, "itemId")).append(':').append(ClanPanelsTest.get(item, "count")).append(' ');
        }
        return s.append("balance ").append(emu.state(STORE, "currentId")).toString();
    }

    /** The first n rows of the ranking tab on show: "name value, ...". */
    String top(int n) {
        String[] names = (String[]) emu.state(STORE, "labels");
        int[] values = (int[]) emu.state(STORE, "levels");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i == 0 ? "" : ", ").append(names[i]).append(' ').append(values[i]);
        }
        return s.toString();
    }

    String lines(String field) {
        return String.join(" ", (String[]) emu.state(UI, field));
    }
}
