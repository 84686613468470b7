package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_LEFT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.Emulator.UP;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

import stubserver.GameServer.Wr;
import stubserver.Quests;
import stubserver.Services;
import stubserver.Town;

/**
 * The NPC services of the town, from the map with keys: talking to an NPC, the storekeeper's store
 * (Кладовщик, tile 4,5), the elder's quests (Старейшина, 12,5) with the quest log of the character menu,
 * the smith (Кузнец, 8,5: repair, compose, level-up, wash, refine, quality upgrade), the sage's quiz
 * (Мудрец, 10,5), the reward board (Смотритель наград, 16,5) and the clan item upgrade (Глава кланов,
 * 14,5). Each result is checked in the game's state and in the stand-in's.
 */
public class NpcServicesTest extends DevilAccount {

    static final String CANVAS = "unnamed.MainCanvas", UI = "unnamed.UiRenderer";

    /**
     * Talk, then the store: a full store refuses a potion it has no stack for, takes two of the kind it
     * stacks, gives one back, throws the stack away, and holds the rest for the next visit.
     */
    @Test
    public void talkAndStorage() {
        // an earlier visit left 3 health potions and 49 scythes: the store (50 places) is full
        Services.addToStore(world, me, 2817, 3);
        for (int i = 0; i < 49; i++) {
            Services.addToStore(world, me, 259, 1);
        }
        way.play();
        toNpc(4);
        until(FIRE, () -> canvasIs(4)); // Спросить
        shows("dialogLines", "Кладовщик: оставьте вещи у меня, я сберегу их до вашего возвращения.");
        until(FIRE, () -> canvasIs(0));
        option(1, 10); // Склад
        assertEquals(Services.store(world, me), store());
        until('1', () -> canvasIs(9)); // the bag
        until(RIGHT, () -> emu.intState(UI, "bagSelected") == 1);
        to("tradeMenu", "state", FIRE, 1); // Зелье маны x5
        to("tradeMenu", "state", '1', 2); // put in: how many
        emu.press('2');
        to("tradeMenu", "state", FIRE, 4);
        shows("dialogLines", "Склад полон");
        assertEquals(0, requests("-29936"));
        to("tradeMenu", "state", FIRE, 0);
        until(LEFT, () -> emu.intState(UI, "bagSelected") == 0);
        to("tradeMenu", "state", FIRE, 1); // Зелье здоровья x5: it stacks onto the stored three
        to("tradeMenu", "state", '1', 2);
        emu.press('2');
        sent(FIRE, "-29936");
        answered("-29936", "-29935/0", 1);
        shows("dialogLines", "Успешно");
        assertEquals("2817x5", store().substring(0, 6));
        assertEquals("2817x3 2818x5", bag());
        assertEquals(Services.store(world, me) + " / " + Town.bag(world, me), store() + " / " + bag());
        to("tradeMenu", "state", FIRE, 0);
        until(SOFT_RIGHT, () -> canvasIs(10)); // back to the store
        to("inventoryActionMenu", "state", '3', 2); // take: how many
        emu.press('1');
        sent(FIRE, "-29936");
        answered("-29936", "-29935/0", 2);
        assertEquals("2817x4", store().substring(0, 6));
        assertEquals("2817x4 2818x5", bag());
        assertEquals(Services.store(world, me) + " / " + Town.bag(world, me), store() + " / " + bag());
        to("inventoryActionMenu", "state", FIRE, 0);
        until('7', () -> (Boolean) emu.state(UI, "confirmFlag")); // throw away?
        sent(FIRE, "-29936");
        answered("-29936", "-29935/0", 3);
        assertEquals(49, storeCount());
        assertEquals("2817x4 2818x5", bag());
        assertEquals(Services.store(world, me) + " / " + Town.bag(world, me), store() + " / " + bag());
        to("inventoryActionMenu", "state", FIRE, 0);
        until(SOFT_RIGHT, () -> canvasIs(0));
        until(SOFT_RIGHT, () -> emu.intState("unnamed.GameManager", "screen") == 1);
        // the next visit
        until('#', () -> emu.intState("unnamed.GameManager", "screen") == 4);
        canvas(0);
        option(1, 10);
        assertEquals(49, storeCount());
        assertEquals(Services.store(world, me), store());
    }

    /**
     * The elder's quests: both taken, the potion quest handed in for its reward (its 30 exp a level, at 70), the kill
     * quest not done refused; then the quest log shows the one left with its goal, and it is given up.
     */
    @Test
    public void questsAndLog() {
        world.addExp(me, 70);
        way.play();
        toNpc(12);
        assertEquals(true, emu.state(CANVAS, "flagA")); // '!': a quest to take
        option(1, 16); // Квест
        until(FIRE, () -> canvasIs(2)); // Следущий квест
        answered("-30970", "-30969/0", 1);
        shows("questDialog", 0); // the list
        to("questDialog", "state", FIRE, 2); // Зелья для стражи
        shows("descLines", "Принесите старейшине 2 зелья здоровья.");
        sent(FIRE, "-30974"); // take it
        answered("-30974", "-30973/0", 1);
        shows("dialogLines", "Квест принят!");
        to("questDialog", "state", FIRE, 0);
        to("questDialog", "state", FIRE, 2); // Огненные деревья
        shows("descLines", "Срубите 3 из них");
        sent(FIRE, "-30974");
        answered("-30974", "-30973/0", 2);
        shows("dialogLines", "Квест принят!");
        assertEquals("1:5 2:0 done:[]", Quests.of(world, me));
        until(FIRE, () -> canvasIs(16)); // none left to take: back to the quest menu, which now offers the hand-in only
        assertEquals(false, emu.state(CANVAS, "flagA"));
        assertEquals(true, emu.state(CANVAS, "flagB"));
        until(FIRE, () -> canvasIs(15)); // Выполненые квесты
        answered("-30970", "-30969/0", 2);
        shows("questScreen", 3); // the list
        to("questScreen", "cursor", 1);
        to("questScreen", "state", FIRE, 2); // Огненные деревья: not done
        shows("descLines", "Не выполнено: 0 из 3.");
        assertEquals(0, requests("-30976"));
        to("questScreen", "state", FIRE, 3);
        to("questScreen", "cursor", 0);
        to("questScreen", "state", FIRE, 5); // Зелья для стражи: done
        shows("descLines", "Стража устала");
        to("questScreen", "state", SOFT_RIGHT, 3); // back: the list, nothing handed in
        assertEquals(0, requests("-30976"));
        to("questScreen", "state", FIRE, 5);
        to("questScreen", "state", FIRE, 6); // the reward
        sent('1', "-30976"); // hand in
        answered("-30976", "-30975/0", 1);
        shows("descLines", "Квест выполнен успешно!");
        assertEquals(200, money());
        // the potions leave the bag and the gem comes with the pushes after the reply
        emu.waitFor("the bag after the hand-in", () -> "2817x3 2818x5 4612x1".equals(bag()), WAIT);
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me), money() + " " + bag());
        levelled("2 0");
        assertEquals("2:0 done:[1]", Quests.of(world, me));
        to("questScreen", "state", FIRE, 3);
        until(SOFT_RIGHT, () -> canvasIs(16));
        until(SOFT_RIGHT, () -> canvasIs(0));
        until(SOFT_RIGHT, () -> emu.intState("unnamed.GameManager", "screen") == 1);
        // the quest log: Перс -> Квесты
        until(SOFT_LEFT, () -> emu.intState("unnamed.GameManager", "screen") == 2);
        screen(0);
        until(FIRE, () -> (Integer) ClanPanelsTest.get(emu.state("unnamed.ScreenManager", "instance"), "screenId") == 1);
        for (int i = emu.intState("unnamed.UserMenuScreen", "selectedIndex"); i < 2;
                i = emu.intState("unnamed.UserMenuScreen", "selectedIndex")) {
            int next = i + 1;
            until(DOWN, () -> emu.intState("unnamed.UserMenuScreen", "selectedIndex") == next);
        }
        until(FIRE, () -> (Integer) ClanPanelsTest.get(emu.state("unnamed.ScreenManager", "instance"), "screenId") == 9);
        answered("9217", "9218/0", 1);
        emu.waitFor("the quest log", () -> (Byte) ClanPanelsTest.get(ClanPanelsTest.get(emu.state("unnamed.ScreenManager",
                "instance"), "roleScreen"), "state") == 0, WAIT);
        assertEquals("Огненные деревья", String.join(",", (String[]) call("unnamed.GameState", "getSkillNames")));
        sent(FIRE, "9219");
        String goal = shows("descLines", "0-Огненное дерево");
        assertTrue(goal, goal.contains("Срубите 3 из них"));
        until(FIRE, () -> emu.intState(UI, "selectedIndex") == 1); // give it up?
        sent(FIRE, "9221");
        answered("9221", "9222/0", 1);
        shows("dialogLines", "Квестов нет");
        assertEquals("done:[1]", Quests.of(world, me));
    }

    /**
     * The smith's repair: the worn scythe (40/100) and armour (80/100) at once for 54 + 15 coins, a sword in the
     * bag (70/100) for 27; a staff in the bag (0/100) costs 90, more than the 4 coins left: refused.
     */
    @Test
    public void repair() {
        Services.wear(world, me, 0, 40);
        Services.wear(world, me, 2, 80);
        Services.give(world, me, 257, 1);
        Services.give(world, me, 258, 1);
        Services.set(world, me, 2, 70, 0, 0);
        Services.set(world, me, 3, 0, 0, 0);
        way.play();
        toNpc(8);
        option(1, 11); // Строить
        to("npcMenu3", "selected", 1);
        until(FIRE, () -> canvasIs(12)); // Ремонтировать
        to("npcMenu", "selectedLabel", 1);
        until(FIRE, () -> canvasIs(14)); // Вещь: the worn items
        emu.waitFor("the worn items", () -> (Byte) ClanPanelsTest.get(ClanPanelsTest.get(emu.state(CANVAS, "instance"),
                "repairScreen"), "state") == 1, WAIT);
        to("repairScreen", "state", '1', 2); // all of them
        shows("choiceLines", "69");
        sent(FIRE, "-29695");
        answered("-29695", "-29694/0", 1);
        shows("dialogLines", "Отремонтировано");
        assertEquals(31, money());
        assertEquals("100 100", durability(0) + " " + durability(2));
        assertEquals("259:100 515:100 / 2817:0 2818:0 257:70 258:0", Services.durability(world, me));
        assertEquals(Town.money(world, me), money());
        to("repairScreen", "state", FIRE, 1);
        until(SOFT_RIGHT, () -> canvasIs(12));
        to("npcMenu", "selectedLabel", 0);
        until(FIRE, () -> canvasIs(13)); // Рюкзаки: the bag
        bagTo(2);
        to("repairScreen2", "state", FIRE, 1); // the sword
        shows("choiceLines", "27");
        sent(FIRE, "-29695");
        answered("-29695", "-29694/0", 2);
        shows("dialogLines", "Отремонтировано");
        to("repairScreen2", "state", FIRE, 0);
        bagTo(3);
        to("repairScreen2", "state", FIRE, 1); // the staff
        shows("choiceLines", "90");
        sent(FIRE, "-29695");
        answered("-29695", "-29694/1", 1);
        shows("dialogLines", "Недостаточно денег!");
        assertEquals(4, money());
        assertEquals("100 0", bagDurability(2) + " " + bagDurability(3));
        assertEquals("259:100 515:100 / 2817:0 2818:0 257:100 258:0", Services.durability(world, me));
        assertEquals(Town.money(world, me), money());
    }

    /**
     * The smith's stones: a sword washed (grade 0 -> 1, attack + 1), a staff at grade 9 refused a wash; the
     * sword refused a refine (below grade 9), the staff refined (attack + 2); the sword's quality upgraded
     * (white -> cyan, attack + 3).
     */
    @Test
    public void washRefineAndUpgrade() {
        Services.give(world, me, 257, 1);
        Services.give(world, me, 258, 1);
        Services.set(world, me, 3, 100, 9, 0);
        Services.give(world, me, 4620, 2);
        Services.give(world, me, 4642, 2);
        Services.give(world, me, 4622, 1);
        way.play();
        toNpc(8);
        option(2, 24); // Очистка
        put("upgradeMenu", 0, 0);
        sent(FIRE, "-29439");
        answered("-29439", "-29438/0", 1);
        shows("dialogLines", "Успех");
        assertEquals("257:1:0:11 258:9:0:8", gear());
        assertEquals("2817x5 2818x5 257x1 258x1 4620x1 4642x2 4622x1", bag());
        assertEquals(Services.gear(world, me) + " / " + Town.bag(world, me), gear() + " / " + bag());
        dismiss();
        put("upgradeMenu", 1, 0);
        until(FIRE, () -> (Boolean) emu.state(UI, "dialogActive")); // the staff is at the highest grade
        shows("dialogLines", "Уже самый высокий уровень");
        assertEquals(1, requests("-29439"));
        dismiss();
        until(SOFT_RIGHT, () -> canvasIs(0));
        option(4, 24); // Cuilian: refine
        put("upgradeMenu", 0, 0);
        until(FIRE, () -> (Boolean) emu.state(UI, "dialogActive")); // the sword is below grade 9
        shows("dialogLines", "Недостаточный Уровень");
        assertEquals(0, requests("-29431"));
        dismiss();
        until(UP, () -> field("upgradeMenu", "cursorRow") == 0);
        to("upgradeMenu", "state", FIRE, 1);
        bagTo(1);
        to("upgradeMenu", "state", FIRE, 0); // the staff
        until(DOWN, () -> field("upgradeMenu", "cursorRow") == 1);
        sent(FIRE, "-29431");
        answered("-29431", "-29430/0", 1);
        shows("dialogLines", "Cuilian");
        assertEquals("257:1:0:11 258:9:0:10", gear());
        assertEquals(Services.gear(world, me) + " / " + Town.bag(world, me), gear() + " / " + bag());
        dismiss();
        until(SOFT_RIGHT, () -> canvasIs(0));
        option(3, 28); // Улучшить: quality
        put("equipmentUpgrade", 0, 0);
        sent(FIRE, "-29437");
        answered("-29437", "-29436/0", 1);
        shows("dialogLines", "Вещь улучшена успешно");
        assertEquals("257:1:1:14 258:9:0:10", gear());
        assertEquals("2817x5 2818x5 257x1 258x1 4620x1 4642x1", bag());
        assertEquals(Services.gear(world, me) + " / " + Town.bag(world, me), gear() + " / " + bag());
    }

    /**
     * The smith's compose: three of four ore without a recipe refused (a missing part), then with the sword's
     * recipe: a sword made, the three ore and the recipe used up, 50 coins taken. Then its level-up: with a
     * stone the sword (level 1) goes a level up for 100 coins (attack + 5, back at the bag's end); once more it
     * costs 200, more than the 50 left: refused.
     */
    @Test
    public void composeAndLevelUp() {
        world.addMoney(me, 100);
        Services.give(world, me, 3329, 4);
        Services.give(world, me, 4353, 1);
        Services.give(world, me, 4621, 2);
        way.play();
        toNpc(8);
        option(1, 11); // Строить
        until(FIRE, () -> canvasIs(1)); // Соеденить
        to("fusionScreen", "state", FIRE, 1); // the ore slot
        to("fusionScreen", "state", FIRE, 3); // Железная руда x4: how many
        emu.press('3');
        to("fusionScreen", "state", FIRE, 0);
        to("fusionScreen", "row", 2);
        sent(FIRE, "-31744"); // compose
        answered("-31744", "-31743/2", 1);
        shows("dialogLines", "Нет рисунка");
        assertEquals(200, money());
        dismiss();
        to("fusionScreen", "row", 1);
        until(RIGHT, () -> field("fusionScreen", "column") == 1);
        to("fusionScreen", "state", FIRE, 1); // the recipe slot
        to("fusionScreen", "state", FIRE, 0); // Рисунок меча
        to("fusionScreen", "row", 2);
        sent(FIRE, "-31744");
        answered("-31744", "-31743/0", 1);
        shows("dialogLines", "Поздровляю, вещи соединились");
        assertEquals(150, money());
        assertEquals("2817x5 2818x5 3329x1 4621x2 257x1", bag());
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me), money() + " " + bag());
        dismiss();
        until(SOFT_RIGHT, () -> canvasIs(11));
        to("npcMenu3", "selected", 2);
        until(FIRE, () -> canvasIs(1)); // Повысить LVL
        for (int i = 1; i <= 2; i++) {
            to("fusionScreen", "state", FIRE, 1); // the stone slot
            to("fusionScreen", "state", FIRE, 0); // Штанга Нюйвы
            to("fusionScreen", "row", 1);
            until(RIGHT, () -> field("fusionScreen", "column") == 1);
            to("fusionScreen", "state", FIRE, 1); // the item slot
            to("fusionScreen", "state", FIRE, 0); // the sword
            to("fusionScreen", "row", 2);
            sent(FIRE, "-31744"); // level up
            answered("-31744", "-31743/" + (i == 1 ? 0 : 5), i == 1 ? 2 : 1); // the compose was the first 0
            if (i == 1) {
                shows("dialogLines", "Поздровляю, вещи соединились");
                assertEquals(50, money());
                assertEquals("2817x5 2818x5 3329x1 4621x1 257x1", bag());
                assertEquals("257:0:0:15", gear());
                Object sword = ((Object[]) ClanPanelsTest.get(player(), "bagItems"))[4];
                assertEquals(2, ((Number) ClanPanelsTest.get(sword, "level")).intValue());
                assertEquals(Town.money(world, me) + " " + Town.bag(world, me) + " " + Services.gear(world, me),
                        money() + " " + bag() + " " + gear());
                dismiss();
                to("fusionScreen", "row", 0);
            }
        }
        shows("dialogLines", "Нужно 200");
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me) + " " + Services.gear(world, me),
                money() + " " + bag() + " " + gear());
    }

    /**
     * The sage: the Q-coin quiz refused (paid coins, none on the stand-in), then the quiz with a recipe: two of
     * three answers right, 2 x 20 exp (a level, at 60) and 2 x 2 reputation, the recipe used up.
     */
    @Test
    public void quizWithRecipe() {
        world.addExp(me, 60);
        Services.give(world, me, 4615, 1);
        way.play();
        toNpc(10);
        option(1, 5); // Ответ
        to("npcQuestMenu", "state", FIRE, 1); // Турецкие монеты
        sent(FIRE, "-30719"); // OK
        answered("-30719", "-30718/1", 1);
        shows("dialogLines", "Недостаточно монет");
        to("npcQuestMenu", "state", FIRE, 0);
        to("npcQuestMenu", "selectedIndex", 1);
        to("npcQuestMenu", "state", FIRE, 1); // Рецепт
        sent(FIRE, "-30719"); // OK
        answered("-30719", "-30718/0", 1);
        assertEquals("2817x5 2818x5", bag());
        shows("listLines", "Кто в городе продаёт зелья?");
        until(RIGHT, () -> field("npcQuestMenu", "answerIndex") == 1);
        to("npcQuestMenu", "questionIndex", FIRE, 1); // Торговец: right
        shows("listLines", "Что кузнец соединяет");
        to("npcQuestMenu", "questionIndex", FIRE, 2); // Меч: right
        shows("listLines", "Чем открывают сундук?");
        sent(FIRE, "-30717"); // Камнем: wrong
        answered("-30717", "-30716/0", 1);
        String result = shows("dialogLines", "Неправельный ответ");
        assertTrue(result, result.replace(" ", "").contains("Номер3Неправельныйответ"));
        levelled("2 0");
        assertEquals(4, ((Number) ClanPanelsTest.get(ClanPanelsTest.get(player(), "pet"), "reputation")).intValue());
        assertEquals("0 4", Services.expAndReputation(world, me));
        assertEquals(Town.bag(world, me), bag());
    }

    /**
     * The reward board: the brackets listed, a challenge posted (the list shows it), none to answer refused,
     * the reward refused while the challenge waits and given once it has waited five minutes unanswered (its 20 exp a
     * level, at 80). Then another's challenge answered: none while its poster is logged out; once he is back, the fee
     * taken, the turn battle with the challenger starts.
     */
    @Test
    public void rewardBoard() {
        world.addExp(me, 80);
        OtherPlayer other = new OtherPlayer(way.server, "13800000002", "Друг", 2, 2).enter();
        way.play();
        toNpc(16);
        option(1, 29); // Награда
        sent(FIRE, "-29183"); // the brackets
        answered("-29183", "-29182/0", 1);
        shows("duelMenu", 3); // the list
        assertEquals("- - -", String.join(" ", (String[]) emu.state("unnamed.GameData", "textLines")));
        to("duelMenu", "state", SOFT_RIGHT, 0);
        to("duelMenu", "cursorIndex", 1);
        sent(FIRE, "-29181"); // challenge
        answered("-29181", "-29180/0", 1);
        shows("dialogLines", "вызов отменяется");
        to("duelMenu", "state", FIRE, 0);
        to("duelMenu", "cursorIndex", 0);
        sent(FIRE, "-29183"); // the brackets again
        answered("-29183", "-29182/0", 2);
        shows("duelMenu", 3);
        assertEquals("Тест - -", String.join(" ", (String[]) emu.state("unnamed.GameData", "textLines")));
        assertEquals(1, ((byte[]) emu.state("unnamed.GameData", "rawData"))[0]);
        to("duelMenu", "state", SOFT_RIGHT, 0);
        to("duelMenu", "cursorIndex", 2);
        sent(FIRE, "-29179"); // answer a challenge: none but the own
        answered("-29179", "-29178/3", 1);
        shows("dialogLines", "Никто не нападал на игрока");
        to("duelMenu", "state", FIRE, 0);
        to("duelMenu", "cursorIndex", 3);
        sent(FIRE, "-29177"); // the reward: the challenge still waits
        answered("-29177", "-29176/1", 1);
        shows("dialogLines", "после окончания боя");
        to("duelMenu", "state", FIRE, 0);
        Services.waited(world, me, 5);
        sent(FIRE, "-29177"); // the reward
        answered("-29177", "-29176/0", 1);
        shows("dialogLines", "Деньги: 50");
        assertEquals(150, money());
        levelled("2 0");
        assertEquals(150, Town.money(world, me));
        to("duelMenu", "state", FIRE, 0);
        assertEquals(0, SocialTest.status(other.send(-29181, 0, new Wr().s16(0)), -29180)); // the other's challenge
        other.send(9728, 0, new Wr()); // its poster logs out: none to answer, the fee stays
        to("duelMenu", "cursorIndex", 2);
        sent(FIRE, "-29179");
        answered("-29179", "-29178/3", 2);
        to("duelMenu", "state", FIRE, 0);
        assertEquals(150, Town.money(world, me));
        other.enter(); // back: the challenge is still his
        sent(FIRE, "-29179"); // answer it
        answered("-29179", "-29178/0 4096/1", 1); // the fee, then the battle (side 1; the challenger's is 0)
        emu.waitState("unnamed.GameManager", "screen", 5, WAIT);
        Object foe = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0); // the challenger: side 0
        emu.waitFor("the challenger with its 130 HP", () -> BattleTest.i(foe, "width") == 130, WAIT);
        assertEquals("Друг", ClanPanelsTest.get(foe, "text"));
        assertEquals(0, other.last(4096).type);
        assertEquals(140, money());
        assertEquals(140, Town.money(world, me));
    }

    /**
     * The clan item upgrade: the fees listed; a clan member's sword upgraded for 100 coins (quality 0 -> 1,
     * attack + 2), then refused for too little money (200 for quality 1); the next money gain (a sale) counts on the
     * client too: the stats (5408, the money's maximum) come again after the upgrade's reply.
     */
    @Test
    public void clanItemUpgrade() {
        world.addClan(me, "Клан");
        Services.give(world, me, 257, 1);
        way.play();
        toNpc(14);
        option(2, 41); // Улучшить
        answered("-29435", "-29434/0", 1);
        String fees = shows("dialogLines", "200");
        assertTrue(fees, fees.contains("100") && fees.contains("400"));
        to("clanUpgradePanel", "state", FIRE, 3);
        to("clanUpgradePanel", "state", FIRE, 4); // spend money: the bag's equipment
        sent(FIRE, "-29433"); // the sword
        answered("-29433", "-29432/0", 1);
        shows("dialogLines", "Улучшение успешно!");
        assertEquals(0, money());
        assertEquals("257:0:1:12", gear());
        assertEquals(Town.money(world, me) + " " + Services.gear(world, me), money() + " " + gear());
        to("clanUpgradePanel", "state", FIRE, 4);
        sent(FIRE, "-29433"); // again
        answered("-29433", "-29432/3", 1);
        shows("dialogLines", "Недостаточно денег!");
        assertEquals("257:0:1:12", Services.gear(world, me));
        assertEquals(Town.money(world, me) + " " + Services.gear(world, me), money() + " " + gear());
        to("clanUpgradePanel", "state", FIRE, 4);
        until(SOFT_RIGHT, () -> canvasIs(0));
        until(SOFT_RIGHT, () -> emu.intState("unnamed.GameManager", "screen") == 1); // the map
        sellOne();
        assertEquals(25, Town.money(world, me));
        assertEquals(Town.money(world, me), money());
    }

    /**
     * On the smith's two-slot screens (UpgradeMenu, EquipmentUpgrade): the item (the n-th candidate), the stone
     * (the m-th), then down to the "do" button.
     */
    void put(String screen, int item, int stone) {
        String side = screen.equals("upgradeMenu") ? "cursorSide" : "cursorX";
        String row = screen.equals("upgradeMenu") ? "cursorRow" : "cursorY";
        to(screen, "state", FIRE, 1);
        bagTo(item);
        to(screen, "state", FIRE, 0);
        until(RIGHT, () -> field(screen, side) == 1);
        to(screen, "state", FIRE, 1);
        bagTo(stone);
        to(screen, "state", FIRE, 0);
        until(DOWN, () -> field(screen, row) == 1);
    }

    /** The bag grid's cursor (UiRenderer.bagSelected) moved right or left to i. */
    void bagTo(int i) {
        for (int at = emu.intState(UI, "bagSelected"); at != i; at = emu.intState(UI, "bagSelected")) {
            int next = at < i ? at + 1 : at - 1;
            until(at < i ? RIGHT : LEFT, () -> emu.intState(UI, "bagSelected") == next);
        }
    }

    /** The message over a smith's screen closed. */
    void dismiss() {
        until(FIRE, () -> !(Boolean) emu.state(UI, "dialogActive"));
    }

    /** Waits for the stats a level brings (5408 after the reply), then "level exp" in the game and in the stand-in. */
    void levelled(String levelAndExp) {
        String level = levelAndExp.split(" ")[0];
        emu.waitFor("level " + level, () -> level.equals("" + ClanPanelsTest.get(ClanPanelsTest.get(player(), "pet"),
                "sex")), WAIT);
        Object pet = ClanPanelsTest.get(player(), "pet");
        assertEquals(levelAndExp, ClanPanelsTest.get(pet, "sex") + " " + ClanPanelsTest.get(pet, "points"));
        assertEquals(levelAndExp, world.characters(WayInTest.PHONE).get(0).split(" ")[2] + " "
                + Services.expAndReputation(world, me).split(" ")[0]);
    }

    // ------------------------------------------------------------------ steps and the game's state

    /** Walks from the start to below the NPC standing at tile (tileX, 5) and talks to it: its menu. */
    void toNpc(int tileX) {
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        emu.waitFor("a map frame", () -> (Integer) ClanPanelsTest.get(feet, "timer") == -1, WAIT);
        int x = tileX * 16 + 8;
        if ((Integer) ClanPanelsTest.get(feet, "startX") > x) {
            emu.hold(LEFT, () -> (Integer) ClanPanelsTest.get(feet, "startX") <= x, WAIT);
        } else if ((Integer) ClanPanelsTest.get(feet, "startX") < x) {
            emu.hold(RIGHT, () -> (Integer) ClanPanelsTest.get(feet, "startX") >= x, WAIT);
        }
        emu.hold(UP, () -> (Integer) ClanPanelsTest.get(feet, "startY") <= 110, WAIT);
        until('#', () -> emu.intState("unnamed.GameManager", "screen") == 4); // talk
        canvas(0);
    }

    /** The NPC menu's option n (its cursor checked after each key), then the screen it opens. */
    void option(int n, int screen) {
        for (int i = cursor(); i < n; i = cursor()) {
            int next = i + 1;
            until(DOWN, () -> cursor() == next);
        }
        until(FIRE, () -> (Integer) ClanPanelsTest.get(emu.state(CANVAS, "instance"), "screen") == screen);
    }

    boolean canvasIs(int id) {
        return (Integer) ClanPanelsTest.get(emu.state(CANVAS, "instance"), "screen") == id;
    }

    /** A field of an NPC screen (MainCanvas's field screen). */
    int field(String screen, String field) {
        return ((Number) ClanPanelsTest.get(ClanPanelsTest.get(emu.state(CANVAS, "instance"), screen), field)).intValue();
    }

    /** Moves the screen's cursor field to the target with DOWN / UP, checked after each key. */
    void to(String screen, String field, int target) {
        for (int i = field(screen, field); i != target; i = field(screen, field)) {
            int next = i < target ? i + 1 : i - 1;
            until(i < target ? DOWN : UP, () -> field(screen, field) == next);
        }
    }

    /** Presses the key until the screen's field has the value. */
    void to(String screen, String field, int key, int value) {
        until(key, () -> field(screen, field) == value);
    }

    int cursor() {
        return (Integer) ClanPanelsTest.get(ClanPanelsTest.get(emu.state(CANVAS, "instance"), "npcMenu2"), "cursor");
    }

    /** A key that sends request id: pressed again if the game dropped it (under load), until the request is sent. */
    void sent(int key, String id) {
        int n = requests(id) + 1;
        until(key, () -> requests(id) >= n);
    }

    /** Presses the key until the check holds: a key the game dropped (a frame late under load) is pressed again. */
    void until(int key, Emulator.Check done) {
        for (int i = 0; i < 4; i++) {
            emu.press(key);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                try {
                    if (done.ok()) {
                        return;
                    }
                } catch (RuntimeException e) {
                    // not there yet
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        emu.waitFor("the effect of key " + key, done, 1);
    }

    void canvas(int id) {
        emu.waitFor("NPC screen " + id, () -> (Integer) ClanPanelsTest.get(emu.state(CANVAS, "instance"), "screen") == id,
                WAIT);
    }

    /** Waits until the game's message (dialogLines) or description (descLines) shows the words. */
    String shows(String lines, String words) {
        emu.waitFor(words, () -> String.join(" ", (String[]) emu.state(UI, lines)).contains(words), WAIT);
        return String.join(" ", (String[]) emu.state(UI, lines));
    }

    /** Waits until the NPC screen (a field of MainCanvas) is in the state: it takes keys there. */
    void shows(String screen, int state) {
        emu.waitFor(screen + " state " + state, () -> ((Number) ClanPanelsTest.get(ClanPanelsTest.get(emu.state(CANVAS,
                "instance"), screen), "state")).intValue() == state, WAIT);
    }

    Object call(String className, String method) {
        try {
            java.lang.reflect.Method m = Class.forName(className, true, (ClassLoader) ClanPanelsTest.get(emu, "loader"))
                    .getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    /** How many times the client has sent request id. */
    int requests(String id) {
        int n = 0;
        synchronized (way.server.log) {
            for (String line : way.server.log) {
                n += line.startsWith("<- " + id + " ") ? 1 : 0;
            }
        }
        return n;
    }

    String store() {
        return items("storeItems", "storeCount");
    }

    int storeCount() {
        return ((Number) ClanPanelsTest.get(player(), "storeCount")).intValue();
    }

    /** "id:grade:quality:attack or defence" of each bag item that is equipment. */
    String gear() {
        Object[] items = (Object[]) ClanPanelsTest.get(player(), "bagItems");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((Number) ClanPanelsTest.get(player(), "bagCount")).intValue(); i++) {
            int rank = ((Number) ClanPanelsTest.get(items[i], "rank")).intValue();
            if (rank != 0) {
                s.append(s.length() == 0 ? "" : " ").append(ClanPanelsTest.get(items[i], "itemId")).append(':')
                        .append(ClanPanelsTest.get(items[i], "grade")).append(':').append(ClanPanelsTest.get(items[i], "kind"))
                        .append(':').append(ClanPanelsTest.get(items[i], rank == 1 ? "attack" : "defense"));
            }
        }
        return s.toString();
    }

    int durability(int slot) {
        return ((Number) ClanPanelsTest.get(((Object[]) ClanPanelsTest.get(player(), "equipSlots"))[slot], "state"))
                .intValue();
    }

    int bagDurability(int i) {
        return ((Number) ClanPanelsTest.get(((Object[]) ClanPanelsTest.get(player(), "bagItems"))[i], "state")).intValue();
    }
}
