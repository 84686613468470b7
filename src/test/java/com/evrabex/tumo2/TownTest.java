package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.Emulator.UP;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

import stubserver.Town;

/**
 * The everyday town jobs from the map, with keys: the character's menu (left soft key: Перс, Рюкзак,
 * Вещи), a potion from the bag, a weapon taken off and put on, and the shop NPC (Торговец, tile 2,5)
 * buying and selling. Each result is checked in the game's state and in the stand-in's.
 */
public class TownTest extends DevilAccount {

    @Before
    public void enter() {
        // Each test begins on the map with the account's first character, so every key sequence
        // below counts from there.
        way.play();
    }

    @Test
    public void characterInfoAndBag() {
        userMenu(0); // Перс
        screen(1);
        emu.press(FIRE); // Люди приписывают: the character's attributes, under the name
        screen(8);
        assertEquals("Тест", ClanPanelsTest.get(player(), "message"));
        emu.press(SOFT_RIGHT);
        screen(1);
        emu.press(SOFT_RIGHT);
        screen(0);
        emu.press(DOWN);
        emu.press(FIRE); // Рюкзак
        screen(11);
        assertEquals(2, bagCount());
        // The bag reads as id x count, space separated. 2817 is Зелье здоровья and 2818 Зелье
        // маны, by the names DataFilesTest checks.
        assertEquals("2817x5 2818x5", bag());
        // The game's bag must agree with the one the server keeps for this character.
        assertEquals(Town.bag(world, me), bag());
    }

    @Test
    public void potionDrunkAndTwoThrownAway() {
        userMenu(1); // Рюкзак
        screen(11);
        emu.press(FIRE); // the first item: Зелье здоровья x5
        emu.press('1'); // use
        // The last argument counts the answers to this request so far, so the second use of the
        // same request below waits for 2.
        answered("5394", "5395/0", 1);
        // One potion drunk: 5 becomes 4.
        assertEquals("2817x4 2818x5", bag());
        assertEquals(Town.bag(world, me), bag());
        emu.press(FIRE); // the message
        emu.press(RIGHT);
        emu.press(FIRE); // Зелье маны x5
        emu.press('3'); // throw away?
        emu.press(FIRE); // yes: how many
        emu.press('2');
        emu.press(FIRE);
        answered("5394", "5395/0", 2);
        // Two thrown away: 5 becomes 3.
        assertEquals("2817x4 2818x3", bag());
        assertEquals(Town.bag(world, me), bag());
    }

    @Test
    public void weaponOffAndOn() {
        userMenu(2); // Вещи
        screen(2);
        // ClothesShop takes keys once its background has loaded, three frames after the screen opens
        emu.waitFor("equipment loaded", () -> (Integer) ClanPanelsTest.get(ClanPanelsTest.get(screens(), "shopScreen"),
                "state") == 1, WAIT);
        emu.press(DOWN);
        emu.press(LEFT); // helmet -> armour -> weapon
        // Slot 0 is the weapon, reached by DOWN then LEFT from the helmet.
        assertEquals(0, ((Number) emu.state("unnamed.ClothesShop", "selected")).intValue());
        emu.press(FIRE);
        emu.press('3'); // take off
        answered("5376", "5392/0", 1);
        // A worn id of 0 means no weapon; the scythe (259) is now in the bag as 259x1.
        assertEquals("0 2817x5 2818x5 259x1", worn() + " " + bag());
        assertEquals(Town.worn(world, me) + " " + Town.bag(world, me), worn() + " " + bag());
        emu.press(FIRE); // the message
        emu.press(FIRE); // the empty slot: what fits it
        emu.press(FIRE); // the scythe
        emu.press('1'); // put on
        answered("5376", "5392/0", 2);
        assertEquals("259 2817x5 2818x5", worn() + " " + bag());
        assertEquals(Town.worn(world, me) + " " + Town.bag(world, me), worn() + " " + bag());
    }

    @Test
    public void buyAndSellAtTheShop() {
        // The character's entry, whose position the walk below is measured by.
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // the map's first frame (BattleState.updateDirection): a walk before it keeps the facing the map began with
        emu.waitFor("a map frame", () -> (Integer) ClanPanelsTest.get(feet, "timer") == -1, WAIT);
        // A held key is released once the bound is met, so the character ends at or just past it.
        emu.hold(LEFT, () -> (Integer) ClanPanelsTest.get(feet, "startX") <= 40, WAIT);
        emu.hold(UP, () -> (Integer) ClanPanelsTest.get(feet, "startY") <= 110, WAIT);
        emu.press('#'); // talk
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        emu.press(DOWN);
        emu.press(FIRE); // Магазин
        emu.press(FIRE); // buy
        answered("-31484", "-31483/0", 1);
        emu.press(FIRE); // Зелье здоровья
        emu.press('1'); // buy
        emu.press(FIRE); // 1
        answered("-31488", "-31487/0", 1);
        // The purchase lowers the money to 50; the sale below adds 25, giving 75.
        emu.waitFor("the purchase", () -> money() == 50, WAIT);
        assertEquals("2817x6 2818x5", bag());
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me), money() + " " + bag());
        emu.press(FIRE); // the message
        emu.press(SOFT_RIGHT);
        emu.press(DOWN);
        emu.press(FIRE); // sell
        emu.press(FIRE); // Зелье здоровья
        emu.press('1'); // sell
        emu.press(FIRE); // 1
        answered("-31486", "-31485/0", 1);
        emu.waitFor("the sale", () -> money() == 75, WAIT);
        assertEquals("2817x5 2818x5", bag());
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me), money() + " " + bag());
        // a purchase the shop refuses (its purse emptied behind the game's back) leaves the money and the bag
        world.addMoney(me, -75);
        emu.press(FIRE); // the message
        emu.press(SOFT_RIGHT);
        emu.press(UP);
        emu.press(FIRE); // buy
        answered("-31484", "-31483/0", 2);
        emu.press(FIRE); // Зелье здоровья
        emu.press('1'); // buy
        emu.press(FIRE); // 1
        // A status other than 0 refuses the purchase.
        answered("-31488", "-31487/1", 1);
        emu.waitFor("the refusal", () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"))
                .contains("Qian Bugou"), WAIT);
        // The refusal changes nothing on the game's side: still 75 and the same bag.
        assertEquals("75 2817x5 2818x5", money() + " " + bag());
    }

    // ------------------------------------------------------------------ steps and the game's state


    int bagCount() {
        return ((Number) ClanPanelsTest.get(player(), "bagCount")).intValue();
    }

    /** The worn weapon's id (0: none). */
    String worn() {
        Object weapon = ((Object[]) ClanPanelsTest.get(player(), "equipSlots"))[0];
        // An empty slot reads as 0.
        return String.valueOf(weapon == null ? 0 : ClanPanelsTest.get(weapon, "itemId"));
    }
}
