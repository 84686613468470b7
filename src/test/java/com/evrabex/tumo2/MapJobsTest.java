package com.evrabex.tumo2;

import static com.evrabex.tumo2.ClanPanelsTest.get;
import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_LEFT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.WayInTest.PHONE;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The map's own jobs, with keys from the program's start: walking (a blocked tile stops the walk) and changing
 * map through the exits (9480 -> 5640 + 5888, the loading screen (GameManager 6), the other map's NPCs or
 * monsters); the menu keys (left soft key the user menu, right soft key the system menu, 0 the tab chosen in
 * Options, 9 the chat); the world map (screen 8) from the system menu and from 9 with the skill bar open; death
 * (5636 -> 5637 + 5640 + 5888: exp lost, HP back, at the stand-in's start tile); the help prompts (screen 11,
 * 10246 -> 10247) of a character of class group 1.
 */
public class MapJobsTest extends DevilAccount {

    /**
     * GameManager's static state is read under this class name; screen 1 is the map, 2 the
     * ScreenManager screens, 6 the loading, 8 the world map, 9 the system menu, 11 the help
     * prompts.
     */
    static final String SCREEN = "unnamed.GameManager";

    /** A map unit: 0 the player, then the map's monsters or NPCs. */
    Object unit(int slot) {
        // Reads the game's slot array by reflection, so each call sees the current slot object;
        // slot 0 is always the player.
        return Array.get(emu.state("unnamed.EntrySlots", "slots"), slot);
    }

    static int i(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    int screen() {
        return emu.intState(SCREEN, "screen");
    }

    /** The active units of a type (1 monster, 2 NPC) on the client's map. */
    int units(int type) {
        int n = 0;
        // Starts at 1 so the player in slot 0 is never counted, and re-reads the count on each
        // pass.
        for (int k = 1; k < emu.intState("unnamed.EntrySlots", "count"); k++) {
            // A slot still in the array but not active is not counted.
            n += (Boolean) get(unit(k), "active") && i(unit(k), "type") == type ? 1 : 0;
        }
        return n;
    }

    /** Waits for the map's first frame (BattleState.updateDirection): a walk before it is not taken. */
    void firstFrame() {
        // The player's timer is -1 only once a map frame has run; a key held before that is lost.
        emu.waitFor("a map frame", () -> i(unit(0), "timer") == -1, WAIT);
    }

    /** Holds a direction until the player stands still (a blocked tile); its position "x,y". */
    String walkUntilStopped(int key) {
        final Object me = unit(0);
        // The last position and the time it was first seen; the one-element arrays let the lambda
        // update them.
        final String[] last = {""};
        final long[] since = {0};
        emu.hold(key, () -> {
            String at = i(me, "startX") + "," + i(me, "startY");
            // Any change of position restarts the 2-second clock, so the hold ends only after 2000
            // ms standing on one spot.
            if (!at.equals(last[0])) {
                last[0] = at;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 2000;
        }, WAIT);
        return last[0];
    }

    /**
     * Holds a direction through an exit until the other map is loaded and on screen (a key let go during the
     * loading would leave the walk going on the new map); the client's screens on the way.
     */
    String walkInto(int key, int map) {
        final StringBuilder seen = new StringBuilder();
        emu.hold(key, () -> {
            // One character per screen; a screen above 9 gives a non-digit (11 gives ';').
            char s = (char) ('0' + screen());
            // Repeats are collapsed: screens 1,1,6,6,1 are kept as "161".
            if (seen.length() == 0 || seen.charAt(seen.length() - 1) != s) {
                seen.append(s);
            }
            // Both must hold: screen 1 alone is also true on the old map before the exit is taken.
            return screen() == 1 && emu.intState(SCREEN, "selectedId") == map;
        }, WAIT);
        assertTrue(world.characters(PHONE).get(0).endsWith(" " + map + " online"));
        return seen.toString();
    }

    /** At the arrival tile, or within the step or two that the held key walked on from it. */
    void arrivedAt(int x, int y) {
        // Tile to pixel: x is the tile's centre (16x + 8), y its bottom edge (16y + 16); tile
        // (3,12) is (56, 208).
        int dx = i(unit(0), "startX") - (16 * x + 8), dy = i(unit(0), "startY") - (16 * y + 16);
        assertTrue("at the arrival tile (" + x + "," + y + "), off by " + dx + "," + dy,
                Math.abs(dx) < 16 && Math.abs(dy) < 16);
    }

    @Test
    public void walkIntoTheFieldAndBack() {
        way.play();
        firstFrame();
        assertEquals("the town's NPCs", 11, units(2));
        // right along row 10: the border column 23 stops the walk, and it is no exit
        String at = walkUntilStopped(RIGHT);
        // The pixel x divided by 16 is the column: 360 gives 22.
        assertEquals("stopped before the border tile, column 22", 22, Integer.parseInt(at.split(",")[0]) / 16);
        assertEquals(1, screen());
        // A walk against the border must not ask for a map change.
        assertFalse(way.sent("9480", ""));
        // down the column into the exit at (22,12)
        String screens = walkInto(DOWN, 15);
        assertTrue(way.server.log.toString(), way.sent("9480", "5640/0 5888/0"));
        assertTrue("the loading screen came: " + screens, screens.contains("6"));
        assertEquals("the field's monsters, no NPCs", 6, units(1));
        assertEquals(0, units(2));
        arrivedAt(3, 12);
        // left into the field's exit at (1,12): back in the town, by its exit
        screens = walkInto(LEFT, 69);
        assertTrue("the loading screen came: " + screens, screens.contains("6"));
        assertEquals("the town's NPCs again", 11, units(2));
        assertEquals(0, units(1));
        arrivedAt(20, 12);
        assertEquals("Тест 2/1 1 69 online", world.characters(PHONE).get(0));
    }

    /** GameManager.screen, and for the ScreenManager screens (2) the sub-screen: "2/11". */
    String at() {
        int s = screen();
        // The sub-screen is read only for screen 2; every other screen is its number alone.
        return s == 2 ? s + "/" + get(emu.state("unnamed.ScreenManager", "instance"), "screenId") : String.valueOf(s);
    }

    void waitAt(String where) {
        try {
            emu.waitFor("screen " + where, () -> at().equals(where), WAIT);
        } catch (AssertionError e) {
            // Adds the screen actually reached and the current displayable to the message, and
            // keeps the timeout as the cause.
            throw new AssertionError(e.getMessage() + ", at " + at() + " " + emu.current(), e);
        }
    }

    /** Right soft key: the system menu; down to the entry (a key lost under load is pressed again), fire. */
    void systemMenu(int entry) {
        emu.press(SOFT_RIGHT);
        waitAt("9");
        // The system menu's cursor lives in GameManager's "pvp" field.
        Object menu = get(emu.state(SCREEN, "instance"), "pvp");
        // At most 20 presses, stopping at the entry; the assert after it catches a cursor that
        // never got there or went past.
        for (int k = 0; k < 20 && i(menu, "cursor") < entry; k++) {
            emu.press(DOWN);
        }
        assertEquals(entry, i(menu, "cursor"));
        emu.press(FIRE);
    }

    @Test
    public void menuKeysOnTheMap() {
        way.play();
        emu.press(SOFT_LEFT); // the user menu
        waitAt("2/0");
        emu.press(SOFT_RIGHT);
        waitAt("1");
        emu.press(SOFT_RIGHT); // the system menu
        waitAt("9");
        emu.press(SOFT_RIGHT);
        waitAt("1");
        emu.press('0'); // the tab of Options' "0 инвентарь": Рюкзак at first
        waitAt("2/11");
        emu.press(SOFT_RIGHT);
        waitAt("2/0");
        emu.press(SOFT_RIGHT);
        waitAt("1");
        systemMenu(7); // Набор: the options; key 0 to Навыки
        emu.waitFor("the options", () -> emu.current() instanceof Form, WAIT);
        ChoiceGroup tab = (ChoiceGroup) ((Form) emu.current()).get(1);
        // The tab starts at index 2; choosing index 1 makes key 0 open 2/12 below instead of 2/11.
        assertEquals(2, tab.getSelectedIndex());
        tab.setSelectedIndex(1, true);
        emu.command("ОК");
        emu.press(SOFT_RIGHT);
        waitAt("1");
        emu.press('0');
        waitAt("2/12");
        // the skill list takes keys once loaded, five frames after it opens
        emu.waitFor("the skills loaded", () -> i(get(emu.state("unnamed.ScreenManager", "instance"), "battleScreen"),
                "state") == 2, WAIT);
        emu.press(SOFT_RIGHT); // back through the character menu
        waitAt("2/1");
        emu.press(SOFT_RIGHT);
        waitAt("2/0");
        emu.press(SOFT_RIGHT);
        waitAt("1");
        emu.press('9'); // the chat
        // The current displayable can be null while the displays change.
        emu.waitFor("the chat form", () -> emu.current() != null && emu.current().getClass().getName().equals("unnamed.ChatForm"), WAIT);
        assertEquals("2/6", at());
        emu.command("Назад");
        waitAt("1");
    }

    Object map() {
        return get(emu.state(SCREEN, "instance"), "map");
    }

    /** The world map's hint under the arrow (the place's name), or null while the arrow is on no place. */
    String worldMapHint() {
        Object map = map();
        // The hint counts only while redrawNeeded is set; pageX indexes the hint texts.
        return (Boolean) get(map, "redrawNeeded") ? ((String[]) get(map, "hintTexts"))[i(map, "pageX")] : null;
    }

    @Test
    public void worldMapFromTheSystemMenuAndFromTheSkillBar() {
        way.play();
        systemMenu(4); // Карта
        waitAt("8");
        emu.waitFor("the arrow on the town", () -> "Город Moyun".equals(worldMapHint()), WAIT);
        // the arrow runs left while the key is held, and stays at the picture's edge
        final int[] least = {999};
        final long[] edge = {0};
        emu.hold(LEFT, () -> {
            least[0] = Math.min(least[0], i(map(), "scrollX"));
            // The edge time is taken once, when scrollX first reaches 2 or less, and is not moved
            // after that.
            edge[0] = edge[0] == 0 && least[0] <= 2 ? System.currentTimeMillis() : edge[0];
            // Keeps the key held half a second past the edge to show that the arrow does not run
            // off.
            return edge[0] > 0 && System.currentTimeMillis() - edge[0] > 500; // held on at the edge
        }, WAIT);
        assertTrue("the arrow kept on the picture: " + least[0], least[0] >= 0);
        assertEquals(null, worldMapHint());
        emu.press(SOFT_RIGHT);
        waitAt("1");
        // into the field; there key 7 opens the skill bar and 9 the world map
        Object me = unit(0);
        // Row 12's bottom is at y 208, so y 200 or more puts the player on the exit's row before
        // the walk right.
        emu.hold(DOWN, () -> i(me, "startY") >= 200, WAIT);
        walkInto(RIGHT, 15);
        emu.press('7');
        assertTrue((Boolean) get(map(), "menuOpen"));
        emu.press('9');
        waitAt("8");
        // map 15 is in the world map's group {15, 16, 17} (MapScreen.iconIdGroups)
        emu.waitFor("the arrow on the field", () -> "пещера Guiqi / свиньи, души".equals(worldMapHint()), WAIT);
        emu.press(SOFT_RIGHT);
        waitAt("1");
        emu.press('7');
        // A second 7 closes the skill bar that the first one opened.
        assertFalse((Boolean) get(map(), "menuOpen"));
    }

    /** The tips running over the map's top line. */
    String tips() {
        StringBuilder s = new StringBuilder();
        for (String t : (String[]) emu.state("unnamed.MapScreen", "tipTexts")) {
            // Null entries are skipped and each tip ends with "|", so a match on "10|" is the
            // whole number.
            s.append(t == null ? "" : t + "|");
        }
        return s.toString();
    }

    @Test
    public void dieToABoarAndWakeUpInTheTown() {
        // 50 exp; a death costs a tenth of a level's exp, 10, leaving the 40 checked below.
        world.addExp(me, 50);
        way.play();
        final Object hero = unit(0);
        firstFrame();
        emu.hold(DOWN, () -> i(hero, "startY") >= 200, WAIT);
        walkInto(RIGHT, 15);
        walkInto(RIGHT, 14); // through the field (a wolf may bite on the way) into the boars' pool
        assertEquals("the pool's boars", 2, units(1));
        // the boar of tile (7,12) comes once the player is within 3 tiles, and bites for 200
        final Object boar = unit(1);
        // 48 px is 3 tiles of 16.
        emu.hold(RIGHT, () -> Math.abs(i(boar, "startX") - i(hero, "startX")) < 48, WAIT);
        // it misses now and then, and the player strikes back, but its 400 HP outlast the bites it takes
        final String[] tip = {""};
        // The fight gets three times the usual wait; the tips are kept in tip[0] for the failure
        // message.
        emu.waitFor("the death's tip", () -> (tip[0] = tips()).contains("опыт за смерть"), 3 * WAIT);
        assertTrue(tip[0], tip[0].contains("У вас отняли опыт за смерть: 10|"));
        assertTrue(way.server.log.toString(), way.sent("5636", "5637/0 5640/0 5888/0"));
        emu.waitFor("back in the town", () -> screen() == 1 && emu.intState(SCREEN, "selectedId") == 69, WAIT);
        assertEquals("the stand-in's start tile, HP back, a tenth of a level's exp lost",
                "150/150 40 12,10 Тест 2/1 1 69 online", world.vitals(me) + " " + world.characters(PHONE).get(0));
        Object woken = unit(0);
        assertEquals("HP back on the client", 150, i(woken, "width"));
        // Undoes the tile-to-pixel mapping of arrivedAt: startY 176 gives 176 / 16 - 1 = 10.
        assertEquals("at the start tile (12,10)", "12,10", i(woken, "startX") / 16 + "," + (i(woken, "startY") / 16 - 1));
        assertEquals("the client's exp", 40, i(get(emu.state("unnamed.PlayerState", "instance"), "pet"), "points"));
        assertEquals("the town's NPCs", 11, units(2));
    }

    /** The text of the message box on screen (UiRenderer's lines, joined). */
    String message() {
        StringBuilder s = new StringBuilder();
        for (String line : (String[]) emu.state("unnamed.UiRenderer", "dialogLines")) {
            // Each line is trimmed and the lines are joined by single spaces, so a match does not
            // depend on how the box wraps.
            s.append(s.length() == 0 ? "" : " ").append(line.trim());
        }
        return s.toString();
    }

    /** How many times the stand-in answered request id with the reply. */
    int answered(String id, String reply) {
        int n = 0;
        // The log is read under its own lock, so the count comes from a single pass.
        synchronized (way.server.log) {
            for (String line : way.server.log) {
                // The trailing space after the id keeps a request whose id has this one as a
                // prefix from matching.
                n += line.startsWith("<- " + id + " ") && line.contains("-> " + reply) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void helpPromptsForANewSamurai() {
        world.addCharacter(PHONE, "Сам", 1, 1); // class group 1 gets the prompts (the Devil's group 2 none)
        way.toCharacters();
        emu.press(RIGHT);
        emu.press(FIRE);
        way.onTheMap();
        // some frames on the map, then the first topic is asked and its text shown
        waitAt("11");
        emu.waitFor("the first topic", () -> message().startsWith("Ходите стрелками"), WAIT);
        // Exactly one topic has been asked so far.
        assertEquals(1, answered("10246", "10247/0"));
        emu.press(FIRE);
        assertEquals("Вам нужна помощь?", String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "choiceLines")).trim());
        emu.press(FIRE); // Да: the next topic
        emu.waitFor("the second topic", () -> message().startsWith("Клавиши 1 и 3"), WAIT);
        assertEquals(2, answered("10246", "10247/0"));
        emu.press(FIRE);
        emu.press(SOFT_RIGHT); // Нет: no more prompts
        waitAt("1");
        assertEquals("no prompt left", 3, emu.intState(SCREEN, "helpRequests"));
        // After 3 s on the map, still no new prompt: the screen stays 1 and the count stays at 2.
        Emulator.sleep(3000); // more than the 50 frames before a prompt
        assertEquals("1", at());
        assertEquals(2, answered("10246", "10247/0"));
    }
}
