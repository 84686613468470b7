/*
 * Drives the game's clan NPC and siege NPC jobs through the emulator. Other accounts' characters
 * act by sending their game's requests straight to the test server with World.request. Each test
 * seeds the world (clans, members, items, money, a lord), walks the character to an NPC and steps
 * its menus with the helpers at the end. The helpers read the game's screens by reflection on
 * MainCanvas.screen and on each screen object's state, mode or cursor. Checks cover the lines the
 * game shows, the world's records (clanOf, clanState, bag, money) and what another player's poll
 * (request type 2) reports. Every key goes through pressUntil, which repeats a press a loading
 * screen may drop.
 */
package com.evrabex.tumo2;

import static com.evrabex.tumo2.ClanPanelsTest.get;
import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static com.evrabex.tumo2.WayInTest.PASSWORD;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The clan NPC's jobs (support, join, the list, leave and delete, the store, management, the
 * application) and the siege NPC's, reached as ClanPanelsTest reaches them: walk to the NPC, '#', its menu.
 * A second player is a character of another account, online in the stand-in, whose game's requests the
 * test sends (World.request); what the stand-in relays to the first player comes on its poll.
 */
public class ClanJobsTest extends DevilAccount {

    /** Clan NPC menu entries (ClanScreen.menuItems). */
    static final int SUPPORT = 1, JOIN = 2, MANAGE = 3, LEAVE = 4, DELETE = 5, LIST = 6, STORE = 7;

    /**
     * Supporting a clan that is not yet founded makes the character a member at rank 0, and the
     * first number of the clan's state becomes 2; a JOIN from the same character afterwards is
     * refused and leaves it in Волки.
     */
    @Test
    public void supportAClanThenJoiningAnotherIsRefused() {
        int lead = player("13800000009", "Лис");
        world.addClan(lead, "Волки");
        clanMenu(SUPPORT);
        screenState("clanPanel", 1);
        // The hint gives the clan with a count in brackets: (1) here, before the support, and (2)
        // when the join list is read later.
        assertEquals("Волки (1)", hints()[0]);
        Object panel = get(canvas(), "clanPanel");
        // Two steps are needed: fire until the panel reaches its confirm state 3, then fire until
        // it leaves it, so a dropped press is repeated instead of skipping the answer.
        fireUntil("support?", () -> (Byte) get(panel, "state") == 3);
        fireUntil("yes", () -> (Byte) get(panel, "state") != 3);
        shows("dialogLines", "Клан поддержан успешно");
        assertEquals("Волки 0", world.clanOf(me));
        assertTrue(world.clanState(me).startsWith("2 "));
        // The world has already changed; waiting for ClanData.state to turn positive checks that
        // the reply reached the client.
        emu.waitFor("the clan joined", () -> emu.intState("unnamed.ClanData", "state") > 0, WAIT);
        assertEquals("Волки", emu.state("unnamed.ClanData", "message"));
        assertTrue(world.request(lead, 2).contains("10784/0")); // the leader hears of the new member

        // After the message the panel goes back to its list (state 1), and SOFT_RIGHT then backs
        // out to canvas screen 17, the clan menu that entry() expects.
        fireUntil("the list", () -> (Byte) get(panel, "state") == 1);
        pressUntil(SOFT_RIGHT, "back to the clan menu", () -> sub() == 17);
        entry(JOIN); // Вступить в клан: the founded clans
        screenState("clanCreateScreen", 1);
        assertEquals("Волки (2)", hints()[0]);
        Object join = get(canvas(), "clanCreateScreen");
        // Firing leaves the list state 1 on the confirm; the refusal follows because the character
        // already belongs to Волки.
        fireUntil("join", () -> (Byte) get(join, "state") != 1);
        shows("dialogLines", "Уйдите из своего клана");
        assertEquals("Волки 0", world.clanOf(me));
    }

    /**
     * A join waits for the leader's answer. A refusal (10780 with byte 1) brings a tip and leaves
     * the character without a clan. A second ask, answered with byte 0, puts the character in at
     * rank 0, and the clan state's first number becomes 3.
     */
    @Test
    public void joinAClanItsLeaderAccepts() {
        int lead = player("13800000009", "Лис");
        world.addClan(lead, "Волки");
        // Рысь's support founds the clan, so it is listed under JOIN with the count (2).
        world.request(player("13800000008", "Рысь"), -32510, (short) 0, (short) 1); // a supporter founds it
        clanMenu(JOIN);
        screenState("clanCreateScreen", 1);
        assertEquals("Волки (2)", hints()[0]);
        Object join = get(canvas(), "clanCreateScreen");
        fireUntil("join?", () -> (Byte) get(join, "state") == 3);
        fireUntil("yes", () -> (Byte) get(join, "state") != 3);
        shows("dialogLines", "Ждите потверждения");
        assertTrue(world.request(lead, 2).contains("10779/0")); // the leader is asked
        // Лис's answer is sent the way its game would send it, naming the asking character's id.
        world.request(lead, 10780, (byte) 1, me); // and says no: 10785
        emu.waitFor("refused", () -> tips().contains("вам отказали"), WAIT);
        assertEquals(null, world.clanOf(me));

        fireUntil("the list", () -> (Byte) get(join, "state") == 1);
        fireUntil("join again?", () -> (Byte) get(join, "state") == 3);
        fireUntil("yes", () -> (Byte) get(join, "state") != 3);
        // The poll is repeated inside waitFor because the second ask goes out only after the
        // game's screen takes the press.
        emu.waitFor("asked again", () -> world.request(lead, 2).contains("10779/0"), WAIT);
        world.request(lead, 10780, (byte) 0, me); // this time yes
        assertEquals("Волки 0", world.clanOf(me));
        emu.waitFor("the clan joined", () -> emu.intState("unnamed.ClanData", "state") > 0, WAIT);
        assertEquals("Волки 0", world.clanOf(me));
        assertTrue(world.clanState(me).startsWith("3 "));
    }

    /**
     * While the character's own clan has no supporter, LIST answers "Клан не создан". Once Лис
     * supports it, the list shows it with count 2, and firing on the row shows its settings.
     */
    @Test
    public void clanListAndTheChosenClan() {
        world.addClan(me, "Орлы");
        clanMenu(LIST);
        shows("dialogLines", "Клан не создан"); // none founded yet
        int fox = player("13800000009", "Лис");
        world.request(fox, -32510, (short) 0, (short) 1); // supports it: founded
        // Firing closes the message until the canvas is back on menu 17; entry then selects LIST
        // again.
        fireUntil("back to the clan menu", () -> sub() == 17);
        entry(LIST);
        screenState("clanListScreen", 1);
        assertEquals("Орлы (2)", hints()[0]);
        Object list = get(canvas(), "clanListScreen");
        // The list leaves state 1 when the row is fired, and the settings lines replace the list
        // lines.
        fireUntil("its settings (0x8126)", () -> (Byte) get(list, "state") != 1);
        String s = shows("listLines", "Уровень:1");
        for (String w : new String[] {"Орлы (2)", ":2/10", "Законное осуществление: 0/2", "Популярность: 0", "Запасы: 0"}) {
            assertTrue(s, s.contains(w));
        }
    }

    /**
     * A plain member leaves. The world clears its clan, ClanData.state returns to 0, the leader's
     * clan state drops back to one member, and the leader's poll carries 10784/3.
     */
    @Test
    public void aMemberLeaves() {
        int fox = player("13800000009", "Лис");
        world.addClan(fox, "Волки");
        world.addMember(me, fox);
        clanMenu(LEAVE);
        // LEAVE puts clanScreen into its confirm state 4; firing until it changes answers yes.
        fireUntil("yes", () -> (Byte) get(get(canvas(), "clanScreen"), "state") != 4);
        shows("dialogLines", "Успешно ушёл из клана");
        assertEquals(null, world.clanOf(me));
        assertEquals(0, emu.intState("unnamed.ClanData", "state"));
        assertEquals("1 1 0 0 0 0", world.clanState(fox));
        assertTrue(world.request(fox, 2).contains("10784/3")); // the leader hears it
    }

    /**
     * The leader's LEAVE is refused. DELETE removes the clan for the leader and for Лис alike, and
     * Лис's poll carries 10782/0.
     */
    @Test
    public void theLeaderMayNotLeaveButDeletes() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        world.addMember(fox, me);
        clanMenu(LEAVE);
        shows("dialogLines", "Нельзя уйти из клана");
        // Firing closes the refusal until clanScreen is back at state 0, the plain menu, so
        // entry() can move its cursor.
        fireUntil("the menu", () -> (Byte) get(get(canvas(), "clanScreen"), "state") == 0);
        entry(DELETE);
        // State 6 is DELETE's confirm in clanScreen.
        fireUntil("yes", () -> (Byte) get(get(canvas(), "clanScreen"), "state") != 6);
        shows("dialogLines", "Клан успешно удалён");
        assertEquals(null, world.clanOf(me));
        assertEquals(null, world.clanOf(fox));
        assertEquals(0, emu.intState("unnamed.ClanData", "state"));
        assertTrue(world.request(fox, 2).contains("10782/0")); // the member hears it
    }

    /**
     * With 3 certificates in the bag, asking for 9 is refused. Giving 2 shows "Запасы
     * увеличены200", so each certificate counts 100 here. One certificate, 3188x1, stays in the
     * bag.
     */
    @Test
    public void certificatesGivenToTheClanStore() {
        world.addClan(me, "Орлы");
        world.addItem(me, 3188, 3); // Грамота фондов
        clanMenu(STORE);
        Object store = screen(27, "clanStorePanel");
        // clanStorePanel's state is an Integer, unlike the Byte states of most other screens, so
        // the cast differs.
        fireUntil("how many?", () -> (Integer) get(store, "state") == 1);
        // Each digit is pressed again until UiRenderer.numberInput shows the number; a dropped
        // press would leave 0.
        pressUntil('9', "9", () -> number() == 9);
        fireUntil("9", () -> dialog().contains("Недостаточно")); // only 3 in the bag
        // SOFT_RIGHT clears the typed 9 back to 0 before the 2 is typed.
        pressUntil(SOFT_RIGHT, "cleared", () -> number() == 0);
        pressUntil('2', "2", () -> number() == 2);
        fireUntil("2", () -> (Integer) get(store, "state") != 1);
        shows("dialogLines", "Запасы увеличены200");
        assertEquals("1 1 20 200 0 0", world.clanState(me));
        assertTrue(stubserver.Town.bag(world, me).contains("3188x1"));
    }

    /**
     * A leader with two members whose gifts fill the store steps through three manage entries.
     * Appointing himself is refused, and Лис is appointed at rank 1. Kicking himself is refused,
     * and Рысь is kicked. The clan is upgraded twice, and a third try meets the top level.
     */
    @Test
    public void theLeaderAppointsKicksAndUpgrades() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        int lynx = player("13800000008", "Рысь");
        world.addMember(fox, me);
        world.addMember(lynx, me);
        // Лис gives 10 of each of the three items from bag slot 2, with the same store request its
        // game sends.
        for (int id : new int[] {3188, 3186, 3187}) { // a member's gifts to the store: popularity 300, stocks 1000
            world.addItem(fox, id, 10);
            world.request(fox, -32472, (short) 0, (byte) 2, (short) id, // bag slot 2, after the potions
                (byte) 0, (byte) 0, (byte) 0, (byte) 10);
        }
        clanMenu(MANAGE);
        manage(1); // Назначение: the members (10773)
        Object assign = screen(22, "assignMenu");
        // The member list is ready when assignMenu is at state 0 with row 0 selected; rows follow
        // ClanData.names, Тест, Лис, Рысь.
        emu.waitFor("members", () -> (Byte) get(assign, "state") == 0 && (Integer) get(assign, "selectedRow") == 0, WAIT);
        assertEquals("Тест Лис Рысь", String.join(" ", (String[]) emu.state("unnamed.ClanData", "names")));
        // Row 0 is the leader himself, so this appointment ends in the refusal text.
        fireUntil("the leader himself", () -> (Byte) get(assign, "state") == 1);
        fireUntil("appoint", () -> (Byte) get(assign, "state") == 2);
        shows("dialogLines", "назначать и удалять Bangzhu");
        fireUntil("the list", () -> (Byte) get(assign, "state") == 0);
        pressUntil(DOWN, "Лис", () -> (Integer) get(assign, "selectedRow") == 1);
        fireUntil("Лис", () -> (Byte) get(assign, "state") == 1);
        fireUntil("appoint", () -> (Byte) get(assign, "state") == 2);
        shows("dialogLines", "Лис");
        assertEquals("Орлы 1", world.clanOf(fox));
        assertTrue(world.request(fox, 2).contains("10784/4"));
        fireUntil("the list", () -> (Byte) get(assign, "state") == 0);
        // SOFT_RIGHT backs out until the canvas shows screen 21, the manage menu that manage()
        // requires.
        pressUntil(SOFT_RIGHT, "the manage menu", () -> sub() == 21);

        manage(3); // Kick
        Object kick = screen(23, "memberListScreen");
        emu.waitFor("members", () -> (Byte) get(kick, "mode") == 0, WAIT);
        // memberListScreen tracks mode rather than state: 0 the list, 5 the kick confirm, 1 the
        // result message.
        fireUntil("oneself: kick?", () -> (Byte) get(kick, "mode") == 5);
        fireUntil("yes", () -> (Byte) get(kick, "mode") == 1);
        shows("dialogLines", "Невозможно выгнать");
        fireUntil("the list", () -> (Byte) get(kick, "mode") == 0);
        // Cursor 2 is the third name, Рысь.
        pressUntil(DOWN, "Рысь", () -> (Integer) get(kick, "cursor") == 2);
        fireUntil("Рысь: kick?", () -> (Byte) get(kick, "mode") == 5);
        fireUntil("yes", () -> (Byte) get(kick, "mode") == 1);
        shows("dialogLines", "Kick успешен");
        assertEquals(null, world.clanOf(lynx));
        assertTrue(world.request(lynx, 2).contains("10784/3"));
        fireUntil("the list", () -> (Byte) get(kick, "mode") == 0);
        pressUntil(SOFT_RIGHT, "the manage menu", () -> sub() == 21);

        manage(4); // Улучшить клан
        Object menu = get(canvas(), "clanScreen2");
        // clanScreen2's mode 4 is the upgrade confirm; firing until the mode changes answers yes.
        fireUntil("yes", () -> (Integer) get(menu, "mode") != 4);
        shows("dialogLines", "Клан улучшен успешно2");
        assertEquals("2 2 300 900 900 900", world.clanState(me));
        for (String result : new String[] {"Клан улучшен успешно3", "Уже самый высокий уровень"}) {
            // again: level 2 needs popularity 200 (kept) and 200 of each stock; then the top level
            fireUntil("message closed", () -> (Integer) get(menu, "mode") == 0);
            fireUntil("upgrade?", () -> (Integer) get(menu, "mode") == 4);
            fireUntil("yes", () -> (Integer) get(menu, "mode") != 4);
            shows("dialogLines", result);
        }
        // Worked through the state: the stocks start at 1000, are 900 after the first upgrade and
        // 700 after the second, while popularity stays 300. The top-level refusal changes nothing.
        assertEquals("2 3 300 700 700 700", world.clanState(me));
    }

    /**
     * The invite form refuses an empty name with an alert; then Лис is named. Лис's poll shows the
     * invitation as 4609/20, and its yes (4610, byte 0) brings a tip to the leader and puts Лис in
     * the clan at rank 0.
     */
    @Test
    public void aPlayerOnlineInvitedJoins() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        clanMenu(MANAGE);
        manage(2); // Пригласить: the name form
        emu.waitFor("invite form", () -> emu.current() instanceof javax.microedition.lcdui.Form, WAIT);
        emu.command("ОК");
        assertEquals("Поле не может быть пустым", emu.waitAlert("пустым", WAIT));
        emu.command("OK");
        emu.waitFor("invite form", () -> emu.current() instanceof javax.microedition.lcdui.Form, WAIT);
        emu.fill("Лис");
        emu.command("ОК"); // 0x1200 type 20
        emu.waitFor("invited", () -> world.request(fox, 2).contains("4609/20"), WAIT);
        // typedRequest sends the invitation answer as Лис's game would.
        world.typedRequest(fox, 4610, (byte) 0); // yes
        emu.waitFor("the answer", () -> tips().contains("ЛисПримите ваше приглашение"), WAIT);
        assertEquals("Орлы 0", world.clanOf(fox));
        assertEquals("2 1 0 0 0 0", world.clanState(me));
    }

    /**
     * Handing the leadership to Лис makes him rank 2 and the character rank 0, so MANAGE is
     * refused. When Лис hands it back, the character is rank 2 again. A second hand-over, to Лис
     * after he has left, is refused, and the character keeps the clan.
     */
    @Test
    public void theLeadershipHandedOverThenManagingRefused() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        world.addMember(fox, me);
        clanMenu(MANAGE);
        manage(6); // Bangzhu: hand over
        Object hand = screen(46, "leaderTransferScreen");
        emu.waitFor("members", () -> (Byte) get(hand, "state") == 0 && (Integer) get(hand, "selectedIndex") == 0, WAIT);
        pressUntil(DOWN, "Лис", () -> (Integer) get(hand, "selectedIndex") == 1);
        fireUntil("Лис", () -> (Byte) get(hand, "state") != 0);
        shows("dialogLines", "Лис");
        assertEquals("Орлы 0", world.clanOf(me));
        assertEquals("Орлы 2", world.clanOf(fox));
        assertTrue(world.request(fox, 2).contains("10784/6"));
        assertEquals(0, ((Number) emu.state("unnamed.ClanData", "rank")).intValue());
        fireUntil("the list", () -> (Byte) get(hand, "state") == 0);
        pressUntil(SOFT_RIGHT, "the manage menu", () -> sub() == 21);
        // Two steps back: from 21, the manage menu, to 17, the clan menu.
        pressUntil(SOFT_RIGHT, "the clan menu", () -> sub() == 17);
        entry(MANAGE);
        shows("dialogLines", "Вы не можете управлять кланом");

        world.request(fox, -32462, (short) 0, me); // Лис hands it back (10784/6)
        // The hand-back reaches the game only through its poll, so ClanData.rank is polled until
        // it reads 2.
        emu.waitFor("the leader again", () -> ((Number) emu.state("unnamed.ClanData", "rank")).intValue() == 2, WAIT);
        fireUntil("the menu", () -> (Byte) get(get(canvas(), "clanScreen"), "state") == 0);
        entry(MANAGE);
        manage(6);
        Object again = screen(46, "leaderTransferScreen");
        emu.waitFor("members", () -> (Byte) get(again, "state") == 0 && (Integer) get(again, "selectedIndex") == 0, WAIT);
        pressUntil(DOWN, "Лис", () -> (Integer) get(again, "selectedIndex") == 1);
        // Лис leaves after the cursor is already on him and before the fire, so the game still
        // sends the hand-over for a member who has gone.
        world.request(fox, -32495, (short) 0); // Лис leaves meanwhile: the hand-over is refused (status 2)
        fireUntil("Лис", () -> (Byte) get(again, "state") != 0);
        shows("dialogLines", "Выбирите нового Bangzhu");
        assertEquals("Орлы 2", world.clanOf(me));
        assertEquals(2, ((Number) emu.state("unnamed.ClanData", "rank")).intValue());
    }

    /**
     * The leader's game is running before the applications, so each one arrives as a push shown as
     * a choice on GameManager screen 10. FIRE accepts Рысь and SOFT_RIGHT refuses Волк.
     */
    @Test
    public void theLeaderAnswersApplications() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        world.request(fox, -32510, (short) 0, (short) 1); // supports it: founded
        way.play();
        int lynx = player("13800000008", "Рысь");
        // The applicant's own reply to the application carries -32507/0.
        assertTrue(world.request(lynx, -32508, (short) 0, (short) 1).contains("-32507/0")); // applies
        shows("choiceLines", "Рысь/"); // the leader's InviteController (10779)
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        fireUntil("yes (0x2a1c)", () -> emu.intState("unnamed.GameManager", "screen") != 10);
        emu.waitFor("joined", () -> "Орлы 0".equals(world.clanOf(lynx)), WAIT);
        assertTrue(world.request(lynx, 2).contains("10781/0"));
        emu.waitFor("the leader hears it", () -> tips().contains("Рысь Присоединённый"), WAIT);

        int wolf = player("13800000007", "Волк");
        world.request(wolf, -32508, (short) 0, (short) 1);
        shows("choiceLines", "Волк/");
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        pressUntil(SOFT_RIGHT, "no", () -> emu.intState("unnamed.GameManager", "screen") != 10);
        emu.waitFor("refused", () -> world.request(wolf, 2).contains("10785/3"), WAIT);
        assertEquals(null, world.clanOf(wolf));
        assertEquals("3 1 0 0 0 0", world.clanState(me));
    }

    /** Siege NPC menu entries (NpcMenu2 for the function flag 0x400). */
    static final int REQUESTS = 1, REWARD = 2, TAX = 3, WAR = 5, PAY = 6;

    /**
     * The challenger pays siege tokens (9 is refused, 2 are paid and 1 is left), appears in the
     * requests list, wins the city war and becomes lord. Its reward adds 1500 money, and a later
     * sale checks that the client's money matches the world's.
     */
    @Test
    public void theCityWarMakesTheChallengerTheLord() {
        int fox = player("13800000009", "Лис");
        world.addClan(fox, "Волки");
        world.makeLord(fox, 0);
        world.addClan(me, "Орлы");
        world.addItem(me, 3295, 3); // Знак осады
        world.addMoney(me, 1000); // the reward's fee is 500
        talkToTheGeneral();
        npcEntry(REQUESTS); // 0x9009
        String s = shows("listLines", "Волки");
        assertTrue(s, s.contains("не будет осады"));
        // Firing closes the list until the NPC menu, sub-screen 0, is back.
        fireUntil("the menu", () -> sub() == 0);

        npcEntry(PAY); // 0x9001
        Object pay = screen(39, "siegeMenu");
        fireUntil("yes", () -> (Byte) get(pay, "state") == 4);
        // The message gives the 3 tokens held before the amount is asked.
        shows("dialogLines", "Вы имеете3");
        fireUntil("how many?", () -> (Byte) get(pay, "state") == 3);
        pressUntil('9', "9", () -> number() == 9);
        fireUntil("9", () -> (Byte) get(pay, "state") != 3);
        shows("dialogLines", "число"); // more than the bag holds
        fireUntil("the menu", () -> sub() == 0);
        npcEntry(PAY);
        Object pay2 = screen(39, "siegeMenu");
        fireUntil("yes", () -> (Byte) get(pay2, "state") == 4);
        fireUntil("how many?", () -> (Byte) get(pay2, "state") == 3);
        pressUntil('2', "2", () -> number() == 2);
        fireUntil("2", () -> (Byte) get(pay2, "state") != 3);
        shows("dialogLines", "Успех!!!");
        assertTrue(stubserver.Town.bag(world, me).contains("3295x1"));
        // The bag is compared until the client's copy catches up with the world's after the
        // payment.
        emu.waitFor("the tokens paid out of the client's bag", () -> bag().equals(stubserver.Town.bag(world, me)), WAIT);
        fireUntil("the menu", () -> sub() == 0);

        npcEntry(REQUESTS);
        s = shows("listLines", "Орлы");
        assertTrue(s, s.contains("Сегодня 20Пункт00"));
        fireUntil("the menu", () -> sub() == 0);

        npcEntry(WAR); // 0x900d: the city war, the turn battle in its siege mode
        emu.waitState("unnamed.GameManager", "screen", 5, WAIT);
        // The war opens GameManager screen 5, and BattleScreen.side must read 2 before any move.
        assertEquals(2, ((Number) get(emu.state("unnamed.BattleScreen", "instance"), "side")).intValue());
        // Each pass waits for the character's move and uses the class attack; myMove returns false
        // once the game leaves screen 5, which ends the loop.
        while (myMove()) {
            emu.press(FIRE); // Атака
            emu.press(FIRE); // the class attack
        }
        shows("dialogLines", "Победа");
        assertEquals("Орлы", world.lord());
        // Money is read before the reward so the reward shows as a difference.
        int money = stubserver.Town.money(world, me);
        // The result dialog must be closed (dialogOpen false) before way.onTheMap.
        fireUntil("the result read", () -> !(Boolean) emu.state("unnamed.GameManager", "dialogOpen"));
        way.onTheMap();
        pressUntil('#', "talk", () -> emu.intState("unnamed.GameManager", "screen") == 4);
        npcEntry(REWARD); // 0x9010
        Object reward = screen(35, "siegeScreen");
        fireUntil("yes", () -> (Byte) get(reward, "siegeState") != 1);
        shows("dialogLines", "Награда");
        assertEquals(money + 1500, stubserver.Town.money(world, me));
        fireUntil("the menu", () -> sub() == 0);
        pressUntil(SOFT_RIGHT, "the map", () -> emu.intState("unnamed.GameManager", "screen") == 1);
        sellOne(); // the next money gain counts on the client too (the stats, 5408, come again after the reward)
        // Worked: the reward's 1500 plus 25 from the sale gives money + 1525, and the client's
        // money() must match it.
        assertEquals(money + 1525, stubserver.Town.money(world, me));
        assertEquals(stubserver.Town.money(world, me), money());
    }

    /**
     * As lord, the character collects the tax, leaving 2100 money in the world. It cannot start
     * the war, because Волки are the challenger, and gets no reward, because no war was won.
     */
    @Test
    public void theLordsTaxAndWhatTheLordMayNotDo() {
        world.addClan(me, "Орлы");
        world.makeLord(me, 0);
        int fox = player("13800000009", "Лис");
        world.addClan(fox, "Волки");
        world.addItem(fox, 3295, 2);
        // Волки challenge the town with their 2 tokens, and the reply carries -28670/0.
        assertTrue(world.request(fox, -28671, (byte) 2).contains("-28670/0")); // Волки challenge the town
        talkToTheGeneral();
        npcEntry(TAX); // 0x9003
        Object tax = screen(36, "incomeScreen");
        fireUntil("yes", () -> (Byte) get(tax, "state") != 2);
        shows("dialogLines", "Выплата налогов");
        assertEquals(2100, stubserver.Town.money(world, me));
        fireUntil("the menu", () -> sub() == 0);
        npcEntry(WAR);
        shows("dialogLines", "Команда не может"); // the lord's clan is not the challenger
        fireUntil("the menu", () -> sub() == 0);
        npcEntry(REWARD);
        Object reward = screen(35, "siegeScreen");
        fireUntil("yes", () -> (Byte) get(reward, "siegeState") != 1);
        shows("dialogLines", "Вы не участвовали в осаде"); // no war won
    }

    /** Walks to the siege NPC (Полководец at x 320) and talks. */
    void talkToTheGeneral() {
        way.play();
        // Slot 0 of EntrySlots is the character's figure on the map; its startX and startY follow
        // the walk.
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // Holding RIGHT until x 320 and then UP until y 110 or less brings the character within
        // reach for '#'.
        emu.hold(Emulator.RIGHT, () -> (Integer) get(feet, "startX") >= 320, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT);
        // GameManager screen 4 is the NPC talk.
        pressUntil('#', "talk", () -> emu.intState("unnamed.GameManager", "screen") == 4);
    }

    /** On the NPC's menu (NpcMenu2): down to the entry, and fire. */
    void npcEntry(int entry) {
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        // Sub-screen 0 of the canvas holds npcMenu2.
        Object menu = screen(0, "npcMenu2");
        emu.waitFor("entry " + entry, () -> {
            // Only DOWN is pressed, so the cursor must start at or above the entry.
            if ((Integer) get(menu, "cursor") < entry) {
                emu.press(DOWN);
            }
            return (Integer) get(menu, "cursor") == entry;
        }, WAIT);
        // Firing until the sub-screen leaves 0 means the entry's own screen has opened.
        fireUntil("entry " + entry, () -> sub() != 0);
    }

    /** Waits for the next move in the turn battle (BattleScreen.state 1); false once it is over. */
    boolean myMove() {
        // The wait ends either when the game leaves battle screen 5 or when BattleScreen.state is
        // 1; the return value tells which.
        emu.waitFor("my move", () -> emu.intState("unnamed.GameManager", "screen") != 5
            || ((Number) get(emu.state("unnamed.BattleScreen", "instance"), "state")).intValue() == 1, WAIT);
        return emu.intState("unnamed.GameManager", "screen") == 5;
    }

    /** Presses FIRE until the check holds: a press that a screen dropped is pressed again. */
    void fireUntil(String what, Emulator.Check done) {
        pressUntil(FIRE, what, done);
    }

    /** Presses the key until the check holds (under load a screen may drop a key in its loading frames). */
    void pressUntil(int key, String what, Emulator.Check done) {
        // At most 5 presses are made, each followed by up to 3 s of polling every 50 ms, and the
        // loop stops as soon as the check holds; the worst case is about 15 s.
        for (int i = 0; i < 5 && !holds(done); i++) {
            emu.press(key);
            long end = System.currentTimeMillis() + 3000;
            while (!holds(done) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The outcome is left to emu.waitFor with 1 in place of WAIT, under the step's name.
        emu.waitFor(what, done, 1);
    }

    static boolean holds(Emulator.Check c) {
        try {
            // A check that throws, such as a ClassCastException or NullPointerException on a
            // screen object still loading, counts as not yet holding.
            return c.ok();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Before the start's stop (DevilAccount): the game's threads outlive the MIDlet, and its map screen's idle
     * bag report (5412) would reach the next test's stand-in as this character's id (1001 in every test) and
     * take that test's pushes; with the id 0 the stand-in drops it.
     */
    @org.junit.After
    public void forgetTheCharacter() throws ReflectiveOperationException {
        Object state = emu.state("unnamed.PlayerState", "instance");
        // PlayerState.instance may be null when the game never reached a character.
        if (state != null) {
            state.getClass().getField("dayIndex").setInt(state, 0);
        }
    }

    /** On a failure, the stand-in's log (one line per request and its replies). */
    @org.junit.Rule
    public org.junit.rules.TestWatcher log = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            // The server's log is printed only for a failed test, prefixed by the test method's
            // name.
            System.err.println(d.getMethodName() + ": stand-in log " + way.server.log);
        }
    };

    /** A second player: a character of another account, online as its game's character choice (24) makes it. */
    int player(String phone, String nick) {
        world.addAccount(phone, PASSWORD);
        // The returned id is the sender of every later World.request from this character.
        int id = world.addCharacter(phone, nick, 1, 1);
        // Request 24 with the phone puts the character online, so pushes to it can be polled with
        // request 2.
        world.request(id, 24, phone);
        return id;
    }

    /** Walks to the clan NPC (Глава кланов at x 224, as ClanPanelsTest.talkTo), its "Клан" menu, the entry. */
    void clanMenu(int entry) {
        way.play();
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // The clan NPC stands at x 224 on the same row as the general, reached by the same walk.
        emu.hold(Emulator.RIGHT, () -> (Integer) get(feet, "startX") >= 224, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT);
        pressUntil('#', "talk", () -> emu.intState("unnamed.GameManager", "screen") == 4);
        // Entry 1 of the NPC's own menu opens the clan menu, canvas screen 17.
        npcEntry(1); // Клан
        entry(entry);
    }

    /** On the clan NPC's menu (its first frames drop keys): down to the entry, and fire. */
    void entry(int entry) {
        // The canvas must show screen 17 before clanScreen's cursor is read.
        emu.waitFor("clan menu", () -> ((Number) get(canvas(), "screen")).intValue() == 17, WAIT);
        Object menu = get(canvas(), "clanScreen");
        emu.waitFor("entry " + entry, () -> {
            if ((Integer) get(menu, "cursor") < entry) {
                emu.press(DOWN);
            }
            return (Integer) get(menu, "cursor") == entry;
        }, WAIT);
        // Either the canvas leaves 17, for entries that open their own screen, or clanScreen
        // leaves state 0, for entries that confirm or answer within it.
        fireUntil("entry " + entry, () -> sub() != 17 || (Byte) get(menu, "state") != 0);
    }

    /** On the manage menu (ClanScreen2): down to the entry, and fire. */
    void manage(int entry) {
        Object menu = screen(21, "clanScreen2");
        emu.waitFor("manage entry " + entry, () -> {
            // Unlike npcEntry and entry, the cursor here is moved either way, so any starting row
            // works.
            int c = (Integer) get(menu, "cursor");
            if (c != entry) {
                emu.press(c < entry ? DOWN : Emulator.UP);
            }
            return (Integer) get(menu, "cursor") == entry;
        }, WAIT);
        // The entry has been taken when the canvas leaves 21 or clanScreen2's mode leaves 0.
        fireUntil("manage entry " + entry, () -> sub() != 21 || (Integer) get(menu, "mode") != 0);
    }

    /** Waits for the MainCanvas sub-screen; its screen object. */
    Object screen(int id, String field) {
        emu.waitFor("screen " + field, () -> ((Number) get(canvas(), "screen")).intValue() == id, WAIT);
        // The screen object is read once here, and the tests keep that reference for their later
        // state checks.
        return get(canvas(), field);
    }

    /** The MainCanvas sub-screen on display. */
    int sub() {
        return ((Number) get(canvas(), "screen")).intValue();
    }

    /** The number being typed (UiRenderer's number pad). */
    int number() {
        return emu.intState("unnamed.UiRenderer", "numberInput");
    }

    String dialog() {
        return String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"));
    }

    Object canvas() {
        return emu.state("unnamed.MainCanvas", "instance");
    }

    /** Waits until the MainCanvas screen object (its field name) is in the state (a list shown takes keys). */
    void screenState(String screen, int state) {
        // The field is looked up again on every poll, so a screen object created late is still
        // found.
        emu.waitFor(screen + " state " + state, () -> ((Number) get(get(canvas(), screen), "state")).intValue() == state, WAIT);
    }

    /** The map's tips (MapScreen.addTip) now shown. */
    String tips() {
        Object[] t = (Object[]) emu.state("unnamed.MapScreen", "tipTexts");
        StringBuilder b = new StringBuilder();
        // A null tip array counts as no tips; each tip is followed by a space.
        for (Object o : t == null ? new Object[0] : t) {
            b.append(o).append(' ');
        }
        return b.toString();
    }

    String[] hints() {
        return (String[]) emu.state("unnamed.ClanData", "hints");
    }

    String shows(String lines, String words) {
        // The lines are read again after the wait, so the returned text may include lines shown
        // after the words appeared.
        emu.waitFor(words, () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", lines)).contains(words), WAIT);
        return String.join(" ", (String[]) emu.state("unnamed.UiRenderer", lines));
    }
}
