package com.evrabex.tumo2;

import static com.evrabex.tumo2.ClanPanelsTest.get;
import static com.evrabex.tumo2.WayInTest.PHONE;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

/**
 * The fights, with keys as a user plays them. A field monster is fought on the map itself, in real time
 * (BattleState): 5 hits with the class attack, 7 opens the skill bar and then '*' casts the skill of
 * shortcut 1, 1 drinks an HP potion; a kill sends 9472 and the reply 9473 brings exp, money and loot.
 * The turn battle (BattleScreen, GameManager screen 5) is the server's: the town guard (NPC 3, attack
 * function) is fought in it, a move a turn (Атака: the class attack or a skill, Рюкзак: a potion, Бежать),
 * and its end (0x1007) brings the reward.
 */
public class BattleTest extends DevilAccount {

    static final String ME = "unnamed.PlayerState", BATTLE = "unnamed.BattleScreen", SCREEN = "unnamed.GameManager";
    @Before
    public void enter() {
        way.play();
        Emulator.sleep(1500); // the first frames of the map take no walk
    }

    /** A unit: on the map 0 the player, then the map's monsters in the map file's order; in a battle its units. */
    Object unit(int slot) {
        // Reads the game's EntrySlots array by reflection. The unit's fields are read afresh on
        // each i() call.
        return Array.get(emu.state("unnamed.EntrySlots", "slots"), slot);
    }

    static int i(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    /** The CharStats the rewards go to: points = exp, exp = money. */
    Object stats() {
        return get(emu.state(ME, "instance"), "pet");
    }

    int potions() {
        Object state = emu.state(ME, "instance");
        Object[] bag = (Object[]) get(state, "bagItems");
        int n = 0;
        for (int k = 0; k < i(state, "bagCount"); k++) {
            // Item 2817 is the HP potion. Its subType holds the stack size, so a stack of 5 counts
            // as 5.
            n += i(bag[k], "itemId") == 2817 ? i(bag[k], "subType") : 0;
        }
        return n;
    }

    @Test
    public void killAWolfOnTheFieldWithAttackSkillAndPotion() {
        final Object me = unit(0);
        // the town's exit at tile (22,12): down to its row, then right into the field (map 15)
        emu.hold(Emulator.DOWN, () -> i(me, "startY") >= 200, WAIT);
        emu.hold(Emulator.RIGHT, () -> world.characters(PHONE).get(0).contains(" 15 "), WAIT);
        way.onTheMap();
        final Object wolf = unit(5); // Ночной волк of tile (8,12), 90 HP
        emu.waitFor("the wolf", () -> (Boolean) get(wolf, "active") && i(wolf, "type") == 1, WAIT);
        assertEquals(90, i(wolf, "width"));
        int exp = i(stats(), "points"), money = i(stats(), "exp"), potions = potions();
        emu.hold(Emulator.RIGHT, () -> i(me, "startX") >= 110, WAIT);

        boolean cast = false, drunk = false;
        // At most 100 rounds, so an unreachable wolf fails the assertion below instead of hanging.
        for (int k = 0; k < 100 && i(wolf, "width") > 0; k++) {
            int dx = i(wolf, "startX") - i(me, "startX"), dy = i(wolf, "startY") - i(me, "startY");
            // Turns along the larger distance. Ties go horizontal.
            emu.press(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? Emulator.LEFT : Emulator.RIGHT)
                    : (dy < 0 ? Emulator.UP : Emulator.DOWN)); // face it
            if (!cast) {
                int mp = i(me, "height");
                // 7 opens the skill bar, '*' casts shortcut 1, and 7 closes the bar again.
                emu.press('7');
                emu.press('*');
                emu.press('7');
                // On a unit, height holds MP, width HP and offX max HP.
                assertTrue("the skill's mana spent", i(me, "height") < mp);
                cast = true;
            } else if (!drunk) { // more than a bite (10 HP) down first: a bite while drinking leaves the potion seen
                if (i(me, "width") <= i(me, "offX") - 15) {
                    int hp = i(me, "width");
                    emu.press('1');
                    assertTrue("the potion healed", i(me, "width") > hp);
                    drunk = true;
                }
            } else {
                emu.press('5');
            }
        }
        assertEquals("the wolf is dead", 0, i(wolf, "width"));
        // the stand-in gives 10 exp and 5 coins a monster level (the wolf: level 2; a swing may take a tree too,
        // whose reward may come first)
        emu.waitFor("the wolf's reward", () -> i(stats(), "points") - exp >= 20, WAIT);
        assertTrue(way.server.log.toString(), way.sent("9472", "9473/0"));
        int gained = i(stats(), "points") - exp;
        // 5 coins per 10 exp, so money rises by half the exp: 20 exp gives 10 coins.
        assertEquals("money along with the exp", money + gained / 2, i(stats(), "exp"));
        assertTrue("a potion was drunk", drunk);
        assertEquals(potions - 1, potions());
    }

    /** Walks to the town guard (x 96), talks ('#'), Атаковать, OK to its "Защищайся!": the battle opens. */
    void attackTheGuard() {
        final Object me = unit(0);
        emu.hold(Emulator.LEFT, () -> i(me, "startX") <= 104, WAIT);
        emu.hold(Emulator.UP, () -> i(me, "startY") <= 110, WAIT);
        emu.press('#');
        emu.waitState(SCREEN, "screen", 4, WAIT);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE);
        emu.waitState(SCREEN, "screen", 5, WAIT);
    }

    /** Waits for the next move (BattleScreen.state 1); false once the battle is over. */
    boolean myMove() {
        // Ends either when the battle screen closes or at state 1, so a finished battle never
        // stalls the wait.
        emu.waitFor("my move", () -> emu.intState(SCREEN, "screen") != 5
                || i(emu.state(BATTLE, "instance"), "state") == 1, WAIT);
        return emu.intState(SCREEN, "screen") == 5;
    }

    @Test
    public void beatTheTownGuardInTheTurnBattle() {
        attackTheGuard();
        Object guard = unit(1);
        assertEquals(80, i(guard, "width"));
        int money = i(stats(), "exp"), potions = potions();
        world.addExp(me, 80); // 20 short of level 2: the win's 30 make it
        assertTrue(myMove());
        emu.press(Emulator.FIRE); // Атака
        emu.press(Emulator.RIGHT); // the skill after the class attack
        emu.press(Emulator.FIRE);
        assertTrue(myMove());
        // 1.5 x (10 + 2 x 1 + 12) = 36, which leaves the guard 80 - 36 = 44 HP.
        assertEquals("the skill hit for 1.5 x (10 + 2 x level + the scythe's 12)", 80 - 36, i(guard, "width"));
        int hp = i(unit(0), "width");
        emu.press(Emulator.DOWN); // Рюкзак
        emu.press(Emulator.FIRE);
        emu.press(Emulator.FIRE); // the first potion
        assertTrue(myMove());
        // The potion's 50 HP is capped at max HP (offX), then the guard's hit takes 8.
        assertEquals("healed, then hit by the guard", Math.min(hp + 50, i(unit(0), "offX")) - 8, i(unit(0), "width"));
        assertEquals(potions - 1, potions());
        while (myMove()) {
            emu.press(Emulator.FIRE); // Атака
            emu.press(Emulator.FIRE); // the class attack
        }
        way.onTheMap();
        assertTrue(way.server.log.toString(), way.sent("4097", "4098/0 4100/0 4103/0"));
        emu.waitFor("the win's level", () -> "2 10".equals(get(stats(), "sex") + " " + i(stats(), "points")), WAIT);
        assertTrue(world.characters(PHONE).toString(), world.characters(PHONE).get(0).startsWith("Тест 2/1 2 "));
        assertTrue("the level's full HP, the exp past it: " + world.vitals(me), world.vitals(me).startsWith("170/170 10 "));
        // The win pays 20 coins.
        assertEquals("the win's money", money + 20, i(stats(), "exp"));
    }

    @Test
    public void runFromTheGuard() {
        attackTheGuard();
        assertTrue(myMove());
        emu.press(Emulator.UP); // Бежать
        emu.press(Emulator.FIRE);
        way.onTheMap();
        assertTrue(way.server.log.toString(), way.sent("4097", "4098/7"));
    }
}
