package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.WayInTest.PASSWORD;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The clan and town-lord screens, each reached from the town map with keys: walk to the
 * NPC, '#' to talk, its menu. Town NPCs stand at y 96: Глава кланов (7) at x 224, Полководец (10) at 320.
 */
public class ClanPanelsTest extends DevilAccount {

    @Test
    public void clanNameFormCreatesTheClan() {
        world.addMoney(me, 100000);
        talkTo(224);
        emu.press(DOWN);
        emu.press(FIRE); // Клан
        emu.press(FIRE); // Создать клан
        emu.waitFor("clan name form", () -> emu.current() instanceof Form, WAIT);
        assertEquals("Название клана", ((Form) emu.current()).get(0).getLabel());
        emu.fill("Орлы");
        emu.command("ОК");
        emu.press(FIRE); // pay
        shows("dialogLines", "Клан успешно создан");
        assertEquals("Орлы 2", world.clanOf(me));
    }

    @Test
    public void tributeOfTheTownLord() {
        world.addClan(me, "Орлы");
        world.makeLord(me, 2500);
        talkTo(320);
        int money = money();
        emu.press(DOWN, 4);
        emu.press(FIRE); // Получите дань
        emu.press(FIRE); // yes
        shows("dialogLines", "Получена дань 2500");
        assertEquals(money + 2500, money()); // credited as money
    }

    @Test
    public void ranksWithTheLordAsRival() {
        world.addAccount("13800000009", PASSWORD);
        int lord = world.addCharacter("13800000009", "Враг", 1, 1);
        world.addClan(lord, "Волки");
        world.makeLord(lord, 0);
        world.addClan(me, "Орлы");
        talkTo(320);
        emu.press(DOWN, 7);
        emu.press(FIRE); // Ранг, Квалификация
        String s = shows("listLines", "Квалификация");
        for (String w : new String[] {"Ранг: 1", me + " Уровень:1", "Ранг соперника: 1", lord + " Уровень:1",
            "Волки: сила 1, владеет городом", "Орлы: сила 1"}) {
            assertTrue(w, s.contains(w));
        }
    }

    @Test
    public void clanRewardsListed() {
        world.addClan(me, "Орлы");
        world.makeLord(me, 0);
        talkTo(224);
        emu.press(DOWN);
        emu.press(FIRE); // Клан
        emu.press(DOWN, 3);
        emu.press(FIRE); // Управление кланом
        emu.press(DOWN, 5);
        emu.press(FIRE); // Клан вознаграждён
        emu.waitFor("rewards", () -> (Byte) get(get(emu.state("unnamed.MainCanvas", "instance"), "clanRewardPanel"), "state") == 1, WAIT);
        emu.press(FIRE); // the first reward
        shows("dialogLines", "Драгоценный камень");
    }

    /** On the map, walks right to the NPC standing at x, up to it, and talks. */
    void talkTo(int x) {
        way.play();
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        emu.hold(Emulator.RIGHT, () -> (Integer) get(feet, "startX") >= x, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT);
        emu.press('#');
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
    }

    /** A field of a game object (read through its own class loader's class). */
    static Object get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the lines of the game's message (dialogLines) or list (listLines) show the words. */
    String shows(String lines, String words) {
        emu.waitFor(words, () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", lines)).contains(words), WAIT);
        return String.join(" ", (String[]) emu.state("unnamed.UiRenderer", lines));
    }
}
