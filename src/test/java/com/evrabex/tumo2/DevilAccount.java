package com.evrabex.tumo2;

import static com.evrabex.tumo2.WayInTest.PASSWORD;
import static com.evrabex.tumo2.WayInTest.PHONE;
import static com.evrabex.tumo2.WayInTest.WAIT;

import org.junit.After;
import org.junit.Before;

import stubserver.World;

/**
 * The in-game tests' start: the MIDlet at its title, against a stand-in holding one account with a
 * Devil, "Тест" (class 2/1: no help pop-ups for its class group; Коса дьявола 259 worn, 5 + 5 potions,
 * 100 coins).
 */
public abstract class DevilAccount {

    static final String SCREENS = "unnamed.ScreenManager";

    final WayInTest way = new WayInTest();
    Emulator emu;
    World world;
    int me;

    @Before
    public void start() throws Exception {
        way.start();
        emu = way.emu;
        world = way.server.world;
        world.addAccount(PHONE, PASSWORD);
        // Class 2/1 is chosen so that no class-group help pop-ups come between the keys of a test.
        me = world.addCharacter(PHONE, "Тест", 2, 1);
    }

    @After
    public void stop() {
        way.stop();
    }

    /** Waits until the stand-in has answered request id with the replies ("" any) the given number of times. */
    void answered(String id, String reply, int times) {
        emu.waitFor(id + " answered " + reply + " x" + times, () -> {
            int n = 0;
            synchronized (way.server.log) {
                for (String line : way.server.log) {
                    // An empty reply counts any answer to the id; otherwise the log line must
                    // contain that reply.
                    n += line.startsWith("<- " + id + " ") && (reply.isEmpty() || line.contains("-> " + reply)) ? 1 : 0;
                }
            }
            // The count must equal times exactly: one answer too many keeps the check false until
            // the timeout.
            return n == times;
        }, WAIT);
    }

    /** The user menu from the map (left soft key), its entry chosen from the top (the menu keeps its cursor). */
    void userMenu(int entry) {
        emu.press(Emulator.SOFT_LEFT);
        emu.waitState("unnamed.GameManager", "screen", 2, WAIT);
        screen(0);
        // The menu keeps its cursor between openings, so it is first driven to the top; entry is
        // an index from the top.
        pressUntil(Emulator.UP, () -> emu.intState("unnamed.UserMenu2", "cursor") == 0);
        pressUntil(Emulator.DOWN, () -> emu.intState("unnamed.UserMenu2", "cursor") == entry);
        emu.press(Emulator.FIRE);
    }

    /** Presses the key until the check holds (a key may be dropped while the game is busy). */
    void pressUntil(int key, Emulator.Check check) {
        // At most 12 presses; then waitFor spends the rest of the wait and fails with a screenshot
        // if the check still doesn't hold.
        for (int k = 0; k < 12 && !check.ok(); k++) {
            emu.press(key);
        }
        emu.waitFor("after keys " + key, check, WAIT);
    }

    /** Waits for the user menu's screen (ScreenManager.screenId). */
    void screen(int id) {
        emu.waitFor("user menu screen " + id, () -> (Integer) ClanPanelsTest.get(screens(), "screenId") == id, WAIT);
    }

    Object screens() {
        return emu.state(SCREENS, "instance");
    }

    Object player() {
        return emu.state("unnamed.PlayerState", "instance");
    }

    /** "id x count" of each item of a list of the player's (bagItems/bagCount ...), as Town.bag gives the stand-in's. */
    String items(String field, String count) {
        Object[] items = (Object[]) ClanPanelsTest.get(player(), field);
        // The count bounds the loop, not the array length, since slots past it are not part of the
        // list.
        int n = ((Number) ClanPanelsTest.get(player(), count)).intValue();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Entries are "itemIdxsubType", joined by single spaces with none before the first.
            s.append(i == 0 ? "" : " ").append(ClanPanelsTest.get(items[i], "itemId")).append('x')
                    .append(ClanPanelsTest.get(items[i], "subType"));
        }
        return s.toString();
    }

    String bag() {
        return items("bagItems", "bagCount");
    }

    /**
     * A money gain the client counts itself: from the map, walks to the merchant (Торговец, tile 2,5) and sells
     * him one of the bag's first stack (SellScreen adds the price to the money), and closes the message; the
     * stand-in has answered the sale.
     */
    void sellOne() {
        Object feet = java.lang.reflect.Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // A timer of -1 is taken to mean the map is drawn and takes walking keys.
        emu.waitFor("a map frame", () -> (Integer) ClanPanelsTest.get(feet, "timer") == -1, WAIT);
        emu.hold(Emulator.LEFT, () -> (Integer) ClanPanelsTest.get(feet, "startX") <= 40, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) ClanPanelsTest.get(feet, "startY") <= 110, WAIT);
        pressUntil('#', () -> emu.intState("unnamed.GameManager", "screen") == 4); // talk
        emu.waitFor("the NPC menu", () -> npcScreen(null, "screen") == 0, WAIT);
        pressUntil(Emulator.DOWN, () -> npcScreen("npcMenu2", "cursor") == 1);
        pressUntil(Emulator.FIRE, () -> npcScreen(null, "screen") == 3); // Магазин
        pressUntil(Emulator.DOWN, () -> npcScreen("npcDialogMenu", "selection") == 1);
        pressUntil(Emulator.FIRE, () -> npcScreen(null, "screen") == 7); // sell
        // Each pair is a key and the sell screen state it must lead to; the lambda captures that
        // step's array.
        for (int[] step : new int[][] {{Emulator.FIRE, 1}, {'1', 3}, {Emulator.FIRE, 5}, {Emulator.FIRE, 0}}) {
            // the first stack; sell; one; the message closed, a frame after the sale
            pressUntil(step[0], () -> npcScreen("sellScreen", "state") == step[1]);
        }
        // Exactly one answer is required, so a repeated sale request makes this wait fail.
        answered("-31486", "-31485/0", 1);
    }

    /** An int field of an NPC screen (a MainCanvas field; null: of MainCanvas itself). */
    int npcScreen(String screen, String field) {
        Object canvas = emu.state("unnamed.MainCanvas", "instance");
        Object o = screen == null ? canvas : ClanPanelsTest.get(canvas, screen);
        return ((Number) ClanPanelsTest.get(o, field)).intValue();
    }

    /** The money the game holds (CharStats "pet": exp = money). */
    int money() {
        // Money is read from the pet's exp field, as the doc comment states.
        return (Integer) ClanPanelsTest.get(ClanPanelsTest.get(player(), "pet"), "exp");
    }
}
