package com.evrabex.tumo2;

import static com.evrabex.tumo2.ClanPanelsTest.get;
import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.Emulator.UP;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.GameServer.Wr;
import stubserver.Town;

/**
 * The character jobs of the user menu (left soft key on the map, Перс): attribute points (WashScreen),
 * the god bonuses (RolePanel), skills raised, lowered and put on a shortcut that is then cast on the map
 * (SkillMenu), the clan (UserMenu: members, notice, info), and the rest of the bag
 * (InventoryScreen: a chest opened with its key, a gem socketed, a present given to a player nearby).
 * A second player is put online by sending the requests its game would send straight to the stand-in.
 */
public class CharacterTest extends DevilAccount {

    static final String UI = "unnamed.UiRenderer";
    /**
     * Account phone used by secondPlayer.
     */
    static final String PHONE2 = "13800000009";

    @Test
    public void attributePointsGodBonusesAndNoClan() {
        world.addExp(me, 100); // a level: 5 free points
        way.play();
        userMenu(0); // Перс
        screen(1);
        emu.press(FIRE); // Люди приписывают: the attributes
        screen(8);
        assertEquals(5, stat("money")); // the free points
        assertEquals(7, stat("charm")); // strength: 5 + the level
        emu.press('1'); // choose
        emu.press(RIGHT); // the + column, strength's row
        emu.press(FIRE); // how many
        emu.press('9');
        emu.press(FIRE);
        shows("dialogLines", "Недостаточно");
        // The refused amount leaves the server's points as they were: 5 free, none spent.
        assertEquals("5 0/0/0", world.points(me));
        emu.press(FIRE); // the message: back to the number
        emu.press(SOFT_RIGHT); // clear it
        emu.press('2');
        emu.press(FIRE);
        // Request 5382 is answered with 5386 and the stats 5408. Two of the 5 points go to
        // strength.
        answered("5382", "5386/0 5408/0", 1);
        // 5 - 2 = 3 free, and strength's column rises by 2.
        assertEquals("3 2/0/0", world.points(me));
        // The client's stats arrive after the reply, hence the wait. Strength goes from 7 to 7 + 2
        // = 9.
        emu.waitFor("the new stats", () -> stat("money") == 3 && stat("charm") == 9, WAIT);
        emu.press(FIRE); // the message
        emu.press(SOFT_RIGHT);
        emu.press(SOFT_RIGHT); // back to the character menu
        screen(1);
        // Four rows down, from Люди приписывают to Бог совещается.
        emu.press(DOWN, 4);
        emu.press(FIRE); // Бог совещается
        screen(24);
        String s = shows("listLines", "Роль Бога:20"); // 10 a level
        for (String w : new String[] {"Доступ уровня +2", "Очистка наименьшего +0", "Качество вещи +2",
            "Питомец получает +1", "Титул клана +0"}) {
            assertTrue(s, s.contains(w));
        }
        emu.press(FIRE);
        screen(1);
        emu.press(UP);
        emu.press(FIRE); // Клан
        shows("dialogLines", "Вы не принадлежите никакому клану");
    }

    @Test
    public void skillRaisedPutOnAShortcutAndCast() {
        world.addExp(me, 30);
        world.addItem(me, 4609, 1); // a scroll of forgetting
        way.play();
        userMenu(0);
        screen(1);
        emu.press(DOWN);
        emu.press(FIRE); // Навыки
        screen(12);
        Object menu = get(emu.state(SCREENS, "instance"), "battleScreen");
        emu.waitFor("the skills", () -> (Byte) get(menu, "state") == 2, WAIT);
        // the grid: the class attack 3, the active skills 7 and 15, the passive 11
        emu.press(RIGHT);
        emu.press(FIRE); // Теневой удар
        emu.press('1'); // raise it: 5 of the 30 exp
        emu.press(FIRE); // yes
        answered("5409", "5410/0 5408/0", 1);
        shows("dialogLines", "Успех");
        // Each skill is listed as id:level, then the four shortcuts. The raise took Теневой удар
        // (7) from level 1 to 2.
        assertEquals("3:1 7:2 11:1 15:1 [0, 7, 0, 0]", world.skills(me));
        assertEquals(2, level(7));
        // The raise cost 5 of the 30 exp, leaving 25.
        emu.waitFor("the exp spent", () -> stat("points") == 25, WAIT);
        emu.press(FIRE); // the message
        emu.press('3'); // lower it again: a scroll of forgetting
        emu.press(FIRE); // yes
        answered("5409", "5410/0", 2);
        shows("dialogLines", "Успех");
        assertEquals("3:1 7:1 11:1 15:1 [0, 7, 0, 0]", world.skills(me));
        assertEquals(1, level(7));
        // The scroll 4609 is used up, and only the potions remain.
        assertEquals("2817x5 2818x5", Town.bag(world, me));
        emu.waitFor("the scroll spent", () -> bag().equals("2817x5 2818x5"), WAIT);
        emu.press(FIRE); // the message
        emu.press(FIRE); // back to the grid
        emu.press(UP); // above the grid: change the shortcuts
        emu.press(FIRE);
        emu.press(FIRE); // yes
        emu.press(RIGHT);
        emu.press(FIRE); // Теневой удар is on shortcut 1 already
        shows("dialogLines", "Навык установлен!");
        emu.press(FIRE);
        emu.press(RIGHT);
        emu.press(FIRE); // Кровавая жатва
        emu.press(FIRE); // yes: the slot
        emu.press(RIGHT); // shortcut 2 (key 0 on the map)
        emu.press(FIRE);
        answered("5652", "5653/0", 1);
        // Shortcut 2 now holds skill 15.
        assertEquals("3:1 7:1 11:1 15:1 [0, 7, 15, 0]", world.skills(me));
        // The client keeps the class attack 3 in slot 0, while the server's list shows 0 there.
        assertArrayEquals(new short[] {3, 7, 15, 0}, (short[]) get(player(), "slotIds"));
        emu.press(FIRE); // the message
        emu.press('0'); // to the map
        emu.waitState("unnamed.GameManager", "screen", 1, WAIT);
        Object unit = java.lang.reflect.Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // Waits until attrs[2] reaches attrsMax[2]. The max must be above 0, so values not yet
        // loaded do not pass.
        emu.waitFor("shortcut 2 ready", () -> ((int[]) get(player(), "attrs"))[2] >= ((int[]) get(player(), "attrsMax"))[2]
                && ((int[]) get(player(), "attrsMax"))[2] > 0, WAIT);
        int mp = ((Number) get(unit, "height")).intValue();
        emu.press('7'); // the skill bar
        emu.press('0'); // shortcut 2
        emu.press('7');
        // height is the player's MP.
        assertEquals("Кровавая жатва's 5 MP", mp - 5, ((Number) get(unit, "height")).intValue());
    }

    @Test
    public void clanMembersNoticeAndInfo() {
        OtherPlayer friend = secondPlayer();
        int other = friend.id;
        world.addClan(other, "Орлы");
        // the leader's notice, as its game sends it from the clan NPC (0x8117: s16 npc, str text)
        friend.send(-32489, 0, new Wr().s16(0x104).str("Сбор у кузнеца"));
        world.joinClan(me, other);
        way.play();
        userMenu(0);
        screen(1);
        emu.press(DOWN, 3);
        emu.press(FIRE); // Клан
        screen(22);
        emu.press(FIRE); // Члены
        screen(21);
        answered("10773", "10774/0", 1);
        emu.waitFor("the members", () -> (Byte) emu.state("unnamed.ClanData", "count") == 2, WAIT);
        assertArrayEquals(new String[] {"Друг", "Тест"}, (String[]) emu.state("unnamed.ClanData", "names"));
        assertArrayEquals(new byte[] {2, 0}, (byte[]) emu.state("unnamed.ClanData", "kinds")); // leader, member
        assertArrayEquals(new byte[] {1, 1}, (byte[]) emu.state("unnamed.ClanData", "levels")); // both online
        answered("10764", "10765/0", 1);
        emu.waitFor("the notice", () -> String.join(" ", (String[]) emu.state("unnamed.MapScreen", "tipTexts"))
                .contains("Внимание клан: Сбор у кузнеца"), WAIT);
        // Друг made a friend from the list (its row's actions: chat, friend, team)
        pressUntil(FIRE, () -> get(get(screens(), "mailScreen"), "state").equals((byte) 1));
        emu.press(RIGHT);
        emu.press(FIRE);
        answered("8194", "8198/0", 1);
        assertEquals("[" + other + "]", world.friends(me));
        emu.press(FIRE); // "Друг успешно добавлен"
        emu.press(SOFT_RIGHT);
        screen(22);
        emu.press(DOWN);
        emu.press(FIRE); // Признак: the clan's info
        screen(23);
        String s = shows("listLines", "Орлы");
        for (String w : new String[] {"Уровень:1", ":2/10", "Законное осуществление: 0/2", "Популярность: 2"}) {
            assertTrue(s, s.contains(w));
        }
    }

    @Test
    public void chestGemAndPresent() {
        OtherPlayer friend = secondPlayer();
        int other = friend.id;
        world.addItem(me, 5633, 1); // a present
        world.addItem(me, 4616, 2); // two chests, one key
        world.addItem(me, 4617, 1);
        world.addItem(me, 4612, 1); // a gem
        way.play();
        userMenu(1); // Рюкзак
        screen(11);
        // The starting potions come first, then the items in the order they were added.
        assertEquals("2817x5 2818x5 5633x1 4616x2 4617x1 4612x1", bag());

        pick(3); // a chest
        emu.press(FIRE);
        emu.press('1'); // open
        answered("12545", "12546/0", 1);
        shows("dialogLines", "Открыт доступ к товарам");
        // Opening used up the key 4617 and one chest, and put the scythe 259 last.
        assertEquals("2817x5 2818x5 5633x1 4616x1 4612x1 259x1", bag());
        // The client's bag and the server's must agree after each step.
        assertEquals(Town.bag(world, me), bag());
        emu.press(FIRE);
        emu.press(FIRE);
        emu.press('1'); // the other chest: no key left
        shows("dialogLines", "Вы отменили действие");
        emu.press(FIRE);
        emu.press(FIRE);

        pick(5); // the chest's scythe, quality 1 (cyan)
        emu.press(FIRE);
        assertEquals(12, attack(5));
        emu.press('1'); // use the gem
        emu.press(FIRE); // OK
        answered("5650", "5651/0", 1);
        shows("dialogLines", "Атрибуты увеличины");
        // Removing the key moved the scythe from slot 5 to slot 4. The gem raised its attack from
        // 12 to 14.
        assertEquals(14, attack(4));
        assertEquals("2817x5 2818x5 5633x1 4616x1 259x1", bag());
        assertEquals(Town.bag(world, me), bag());
        emu.press(FIRE);

        pick(2); // the present
        emu.press(FIRE);
        emu.press('1'); // give: the players here
        emu.press(FIRE); // Друг
        answered("5416", "5417/0", 1);
        shows("dialogLines", "Успех");
        assertEquals("2817x5 2818x5 4616x1 259x1", bag());
        assertEquals(Town.bag(world, me), bag());
        assertEquals("2817x5 2818x5 5633x1", Town.bag(world, other));
        // 5378 is the push that the other player's game receives.
        assertTrue("the present pushed to the other player's game", friend.last(5378) != null);
    }

    // ------------------------------------------------------------------ the second player, as its game talks

    /** A second account's character, online on the town map: its game's select request (24). */
    OtherPlayer secondPlayer() {
        return new OtherPlayer(way.server, PHONE2, "Друг", 1, 1).enter();
    }

    // ------------------------------------------------------------------ steps and the game's state


    /** Waits until the lines of the game's message (dialogLines) or list (listLines) show the words. */
    String shows(String lines, String words) {
        // The lines are read again after the wait, so the returned text is at least as new as the
        // match.
        emu.waitFor(words, () -> String.join(" ", (String[]) emu.state(UI, lines)).contains(words), WAIT);
        return String.join(" ", (String[]) emu.state(UI, lines));
    }

    /** A field of the current stats (CharStats "pet"): money = free points, charm = strength. */
    int stat(String field) {
        return ((Number) get(get(player(), "pet"), field)).intValue();
    }

    /** "id x count" of each bag item, as Town.bag gives the stand-in's. */

    /** The level the game holds for the skill. */
    int level(int skill) {
        // Skills are matched by id in entryIds. Returns 0 when the player lacks the skill.
        short[] ids = (short[]) get(player(), "entryIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == skill) {
                return ((byte[]) get(player(), "entryLevels"))[i];
            }
        }
        return 0;
    }

    int attack(int slot) {
        return ((Number) get(((Object[]) get(player(), "bagItems"))[slot], "attack")).intValue();
    }

    /** Moves the bag's cursor to the slot. */
    void pick(int slot) {
        int cols = emu.intState(UI, "bagCols");
        // At most 20 moves. The assertion below then names the slot that was not reached.
        for (int k = 0; k < 20; k++) {
            int at = ((Number) emu.state(UI, "bagSelected")).intValue();
            if (at == slot) {
                return;
            }
            // Moves by row first, then by column within the row.
            emu.press(slot / cols > at / cols ? DOWN : slot / cols < at / cols ? UP : slot > at ? RIGHT : LEFT);
        }
        assertEquals(slot, ((Number) emu.state(UI, "bagSelected")).intValue());
    }
}
