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
 * The clan NPC's jobs of issue 16 (support, join, the list, leave and delete, the store, management, the
 * application) and the siege NPC's, reached as ClanPanelsTest reaches them: walk to the NPC, '#', its menu.
 * A second player is a character of another account, online in the stand-in, whose game's requests the
 * test sends (World.request); what the stand-in relays to the first player comes on its poll.
 */
public class ClanJobsTest extends DevilAccount {

    /** Clan NPC menu entries (ClanScreen.menuItems). */
    static final int SUPPORT = 1, JOIN = 2, MANAGE = 3, LEAVE = 4, DELETE = 5, LIST = 6, STORE = 7;

    @Test
    public void supportAClanThenJoiningAnotherIsRefused() {
        int lead = player("13800000009", "Лис");
        world.addClan(lead, "Волки");
        clanMenu(SUPPORT);
        screenState("clanPanel", 1);
        assertEquals("Волки (1)", hints()[0]);
        emu.press(FIRE); // support?
        emu.press(FIRE); // yes
        shows("dialogLines", "Клан поддержан успешно");
        assertEquals("Волки 0", world.clanOf(me));
        assertTrue(world.clanState(me).startsWith("2 "));
        emu.waitFor("the clan joined", () -> emu.intState("unnamed.ClanData", "state") > 0, WAIT);
        assertEquals("Волки", emu.state("unnamed.ClanData", "message"));
        assertTrue(world.request(lead, 2).contains("10784/0")); // the leader hears of the new member

        emu.press(FIRE);
        emu.press(SOFT_RIGHT); // back to the clan menu
        entry(JOIN); // Вступить в клан: the founded clans
        screenState("clanCreateScreen", 1);
        assertEquals("Волки (2)", hints()[0]);
        emu.press(FIRE);
        shows("dialogLines", "Уйдите из своего клана");
        assertEquals("Волки 0", world.clanOf(me));
    }

    @Test
    public void joinAClanItsLeaderAccepts() {
        int lead = player("13800000009", "Лис");
        world.addClan(lead, "Волки");
        world.request(player("13800000008", "Рысь"), -32510, (short) 0, (short) 1); // a supporter founds it
        clanMenu(JOIN);
        screenState("clanCreateScreen", 1);
        assertEquals("Волки (2)", hints()[0]);
        emu.press(FIRE); // join?
        emu.press(FIRE); // yes
        shows("dialogLines", "Ждите потверждения");
        assertTrue(world.request(lead, 2).contains("10779/0")); // the leader is asked
        world.request(lead, 10780, (byte) 1, me); // and says no: 10785
        emu.waitFor("refused", () -> tips().contains("вам отказали"), WAIT);
        assertEquals(null, world.clanOf(me));

        Object join = get(canvas(), "clanCreateScreen");
        fireUntil("the list", () -> (Byte) get(join, "state") == 1);
        fireUntil("join again?", () -> (Byte) get(join, "state") == 3);
        fireUntil("yes", () -> (Byte) get(join, "state") != 3);
        emu.waitFor("asked again", () -> world.request(lead, 2).contains("10779/0"), WAIT);
        world.request(lead, 10780, (byte) 0, me); // this time yes
        assertEquals("Волки 0", world.clanOf(me));
        emu.waitFor("the clan joined", () -> emu.intState("unnamed.ClanData", "state") > 0, WAIT);
        assertEquals("Волки 0", world.clanOf(me));
        assertTrue(world.clanState(me).startsWith("3 "));
    }

    @Test
    public void clanListAndTheChosenClan() {
        world.addClan(me, "Орлы");
        clanMenu(LIST);
        shows("dialogLines", "Клан не создан"); // none founded yet
        int fox = player("13800000009", "Лис");
        world.request(fox, -32510, (short) 0, (short) 1); // supports it: founded
        emu.press(FIRE);
        entry(LIST);
        screenState("clanListScreen", 1);
        assertEquals("Орлы (2)", hints()[0]);
        emu.press(FIRE); // its settings (0x8126)
        String s = shows("listLines", "Уровень:1");
        for (String w : new String[] {"Орлы (2)", ":2/10", "Законное осуществление: 0/2", "Популярность: 0", "Запасы: 0"}) {
            assertTrue(s, s.contains(w));
        }
    }

    @Test
    public void aMemberLeaves() {
        int fox = player("13800000009", "Лис");
        world.addClan(fox, "Волки");
        world.addMember(me, fox);
        clanMenu(LEAVE);
        emu.press(FIRE); // yes
        shows("dialogLines", "Успешно ушёл из клана");
        assertEquals(null, world.clanOf(me));
        assertEquals(0, emu.intState("unnamed.ClanData", "state"));
        assertEquals("1 1 0 0 0 0", world.clanState(fox));
        assertTrue(world.request(fox, 2).contains("10784/3")); // the leader hears it
    }

    @Test
    public void theLeaderMayNotLeaveButDeletes() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        world.addMember(fox, me);
        clanMenu(LEAVE);
        shows("dialogLines", "Нельзя уйти из клана");
        emu.press(FIRE);
        entry(DELETE);
        emu.press(FIRE); // yes
        shows("dialogLines", "Клан успешно удалён");
        assertEquals(null, world.clanOf(me));
        assertEquals(null, world.clanOf(fox));
        assertEquals(0, emu.intState("unnamed.ClanData", "state"));
        assertTrue(world.request(fox, 2).contains("10782/0")); // the member hears it
    }

    @Test
    public void certificatesGivenToTheClanStore() {
        world.addClan(me, "Орлы");
        world.addItem(me, 3188, 3); // Грамота фондов
        clanMenu(STORE);
        emu.waitFor("clan store", () -> ((Number) get(canvas(), "screen")).intValue() == 27, WAIT);
        emu.press(FIRE); // the certificates: how many?
        emu.type("9");
        emu.press(FIRE);
        shows("dialogLines", "Недостаточно"); // only 3 in the bag
        emu.press(SOFT_RIGHT); // clear
        emu.type("2");
        emu.press(FIRE);
        shows("dialogLines", "Запасы увеличены200");
        assertEquals("1 1 20 200 0 0", world.clanState(me));
        assertTrue(stubserver.Town.bag(world, me).contains("3188x1"));
    }

    @Test
    public void theLeaderAppointsKicksAndUpgrades() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        int lynx = player("13800000008", "Рысь");
        world.addMember(fox, me);
        world.addMember(lynx, me);
        for (int id : new int[] {3188, 3186, 3187}) { // a member's gifts to the store: popularity 300, stocks 1000
            world.addItem(fox, id, 10);
            world.request(fox, -32472, (short) 0, (byte) 2, (short) id, // bag slot 2, after the potions
                (byte) 0, (byte) 0, (byte) 0, (byte) 10);
        }
        clanMenu(MANAGE);
        manage(1); // Назначение: the members (10773)
        Object assign = screen(22, "assignMenu");
        emu.waitFor("members", () -> (Byte) get(assign, "state") == 0 && (Integer) get(assign, "selectedRow") == 0, WAIT);
        assertEquals("Тест Лис Рысь", String.join(" ", (String[]) emu.state("unnamed.ClanData", "names")));
        emu.press(FIRE); // the leader himself
        emu.press(FIRE);
        shows("dialogLines", "назначать и удалять Bangzhu");
        emu.press(FIRE);
        emu.press(DOWN);
        emu.press(FIRE); // Лис: appoint
        emu.press(FIRE);
        shows("dialogLines", "Лис");
        assertEquals("Орлы 1", world.clanOf(fox));
        assertTrue(world.request(fox, 2).contains("10784/4"));
        emu.press(FIRE);
        emu.press(SOFT_RIGHT);

        manage(3); // Kick
        Object kick = screen(23, "memberListScreen");
        emu.waitFor("members", () -> (Byte) get(kick, "mode") == 0, WAIT);
        emu.press(FIRE); // oneself: kick?
        emu.press(FIRE);
        shows("dialogLines", "Невозможно выгнать");
        emu.press(FIRE);
        emu.press(DOWN, 2);
        emu.press(FIRE); // Рысь: kick?
        emu.press(FIRE);
        shows("dialogLines", "Kick успешен");
        assertEquals(null, world.clanOf(lynx));
        assertTrue(world.request(lynx, 2).contains("10784/3"));
        emu.press(FIRE);
        emu.press(SOFT_RIGHT);

        manage(4); // Улучшить клан
        emu.press(FIRE);
        shows("dialogLines", "Клан улучшен успешно2");
        assertEquals("2 2 300 900 900 900", world.clanState(me));
        Object menu = get(canvas(), "clanScreen2");
        for (String result : new String[] {"Клан улучшен успешно3", "Уже самый высокий уровень"}) {
            // again: level 2 needs popularity 200 (kept) and 200 of each stock; then the top level
            fireUntil("message closed", () -> (Integer) get(menu, "mode") == 0);
            fireUntil("upgrade?", () -> (Integer) get(menu, "mode") == 4);
            fireUntil("yes", () -> (Integer) get(menu, "mode") != 4);
            shows("dialogLines", result);
        }
        assertEquals("2 3 300 700 700 700", world.clanState(me));
    }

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
        world.typedRequest(fox, 4610, (byte) 0); // yes
        emu.waitFor("the answer", () -> tips().contains("ЛисПримите ваше приглашение"), WAIT);
        assertEquals("Орлы 0", world.clanOf(fox));
        assertEquals("2 1 0 0 0 0", world.clanState(me));
    }

    @Test
    public void theLeadershipHandedOverThenManagingRefused() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        world.addMember(fox, me);
        clanMenu(MANAGE);
        manage(6); // Bangzhu: hand over
        Object hand = screen(46, "leaderTransferScreen");
        emu.waitFor("members", () -> (Byte) get(hand, "state") == 0 && (Integer) get(hand, "selectedIndex") == 0, WAIT);
        emu.press(DOWN);
        emu.press(FIRE); // Лис
        shows("dialogLines", "Лис");
        assertEquals("Орлы 0", world.clanOf(me));
        assertEquals("Орлы 2", world.clanOf(fox));
        assertTrue(world.request(fox, 2).contains("10784/6"));
        assertEquals(0, ((Number) emu.state("unnamed.ClanData", "rank")).intValue());
        emu.press(FIRE);
        emu.press(SOFT_RIGHT); // to the manage menu
        emu.waitFor("manage menu", () -> ((Number) get(canvas(), "screen")).intValue() == 21, WAIT);
        emu.press(SOFT_RIGHT); // to the clan menu
        entry(MANAGE);
        shows("dialogLines", "Вы не можете управлять кланом");
    }

    @Test
    public void theLeaderAnswersApplications() {
        world.addClan(me, "Орлы");
        int fox = player("13800000009", "Лис");
        world.request(fox, -32510, (short) 0, (short) 1); // supports it: founded
        way.play();
        int lynx = player("13800000008", "Рысь");
        assertTrue(world.request(lynx, -32508, (short) 0, (short) 1).contains("-32507/0")); // applies
        shows("choiceLines", "Рысь/"); // the leader's InviteController (10779)
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        emu.press(FIRE); // yes (0x2a1c)
        emu.waitFor("joined", () -> "Орлы 0".equals(world.clanOf(lynx)), WAIT);
        assertTrue(world.request(lynx, 2).contains("10781/0"));
        emu.waitFor("the leader hears it", () -> tips().contains("Рысь Присоединённый"), WAIT);

        int wolf = player("13800000007", "Волк");
        world.request(wolf, -32508, (short) 0, (short) 1);
        shows("choiceLines", "Волк/");
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        emu.press(SOFT_RIGHT); // no
        emu.waitFor("refused", () -> world.request(wolf, 2).contains("10785/3"), WAIT);
        assertEquals(null, world.clanOf(wolf));
        assertEquals("3 1 0 0 0 0", world.clanState(me));
    }

    /** Siege NPC menu entries (NpcMenu2 for the function flag 0x400). */
    static final int REQUESTS = 1, REWARD = 2, TAX = 3, WAR = 5, PAY = 6;

    @Test
    public void theCityWarMakesTheChallengerTheLord() {
        int fox = player("13800000009", "Лис");
        world.addClan(fox, "Волки");
        world.makeLord(fox, 0);
        world.addClan(me, "Орлы");
        world.addItem(me, 3295, 3); // Знак осады
        world.addMoney(me, 1000); // the reward's fee is 500
        talkToTheGeneral();
        siege(REQUESTS); // 0x9009
        String s = shows("listLines", "Волки");
        assertTrue(s, s.contains("не будет осады"));
        emu.press(FIRE);

        siege(PAY); // 0x9001
        Object pay = screen(39, "siegeMenu");
        fireUntil("yes", () -> (Byte) get(pay, "state") == 4);
        shows("dialogLines", "Вы имеете3");
        fireUntil("how many?", () -> (Byte) get(pay, "state") == 3);
        emu.type("9");
        fireUntil("9", () -> (Byte) get(pay, "state") != 3);
        shows("dialogLines", "число"); // more than the bag holds
        emu.press(FIRE);
        siege(PAY);
        Object pay2 = screen(39, "siegeMenu");
        fireUntil("yes", () -> (Byte) get(pay2, "state") == 4);
        fireUntil("how many?", () -> (Byte) get(pay2, "state") == 3);
        emu.type("2");
        fireUntil("2", () -> (Byte) get(pay2, "state") != 3);
        shows("dialogLines", "Успех!!!");
        assertTrue(stubserver.Town.bag(world, me).contains("3295x1"));
        emu.press(FIRE);

        siege(REQUESTS);
        s = shows("listLines", "Орлы");
        assertTrue(s, s.contains("Сегодня 20Пункт00"));
        emu.press(FIRE);

        siege(WAR); // 0x900d: the city war, the turn battle in its siege mode
        emu.waitState("unnamed.GameManager", "screen", 5, WAIT);
        assertEquals(2, ((Number) get(emu.state("unnamed.BattleScreen", "instance"), "side")).intValue());
        while (myMove()) {
            emu.press(FIRE); // Атака
            emu.press(FIRE); // the class attack
        }
        shows("dialogLines", "Победа");
        assertEquals("Орлы", world.lord());
        int money = stubserver.Town.money(world, me);
        emu.press(FIRE);
        way.onTheMap();
        emu.press('#');
        siege(REWARD); // 0x9010
        emu.press(FIRE);
        shows("dialogLines", "Награда");
        assertEquals(money + 1500, stubserver.Town.money(world, me));
    }

    @Test
    public void theLordsTaxAndWhatTheLordMayNotDo() {
        world.addClan(me, "Орлы");
        world.makeLord(me, 0);
        int fox = player("13800000009", "Лис");
        world.addClan(fox, "Волки");
        world.addItem(fox, 3295, 2);
        assertTrue(world.request(fox, -28671, (byte) 2).contains("-28670/0")); // Волки challenge the town
        talkToTheGeneral();
        siege(TAX); // 0x9003
        emu.press(FIRE);
        shows("dialogLines", "Выплата налогов");
        assertEquals(2100, stubserver.Town.money(world, me));
        emu.press(FIRE);
        siege(WAR);
        shows("dialogLines", "Команда не может"); // the lord's clan is not the challenger
        emu.press(FIRE);
        siege(REWARD);
        emu.press(FIRE);
        shows("dialogLines", "Вы не участвовали в осаде"); // no war won
    }

    /** Walks to the siege NPC (Полководец at x 320) and talks. */
    void talkToTheGeneral() {
        way.play();
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        emu.hold(Emulator.RIGHT, () -> (Integer) get(feet, "startX") >= 320, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT);
        emu.press('#');
    }

    /** On the NPC's menu (NpcMenu2): down to the entry, and fire. */
    void siege(int entry) {
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        Object menu = screen(0, "npcMenu2");
        emu.waitFor("entry " + entry, () -> {
            if ((Integer) get(menu, "cursor") < entry) {
                emu.press(DOWN);
            }
            return (Integer) get(menu, "cursor") == entry;
        }, WAIT);
        emu.press(FIRE);
    }

    /** Waits for the next move in the turn battle (BattleScreen.state 1); false once it is over. */
    boolean myMove() {
        emu.waitFor("my move", () -> emu.intState("unnamed.GameManager", "screen") != 5
            || ((Number) get(emu.state("unnamed.BattleScreen", "instance"), "state")).intValue() == 1, WAIT);
        return emu.intState("unnamed.GameManager", "screen") == 5;
    }

    /** Presses FIRE until the check holds: a press that a screen dropped is pressed again. */
    void fireUntil(String what, Emulator.Check done) {
        for (int i = 0; i < 5 && !holds(done); i++) {
            emu.press(FIRE);
            long end = System.currentTimeMillis() + 3000;
            while (!holds(done) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        emu.waitFor(what, done, 1);
    }

    static boolean holds(Emulator.Check c) {
        try {
            return c.ok();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** On a failure, the stand-in's log (one line per request and its replies). */
    @org.junit.Rule
    public org.junit.rules.TestWatcher log = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            System.err.println(d.getMethodName() + ": stand-in log " + way.server.log);
        }
    };

    /** A second player: a character of another account, online as its game's character choice (24) makes it. */
    int player(String phone, String nick) {
        world.addAccount(phone, PASSWORD);
        int id = world.addCharacter(phone, nick, 1, 1);
        world.request(id, 24, phone);
        return id;
    }

    /** Walks to the clan NPC (Глава кланов at x 224, as ClanPanelsTest.talkTo), its "Клан" menu, the entry. */
    void clanMenu(int entry) {
        way.play();
        Object feet = Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        emu.hold(Emulator.RIGHT, () -> (Integer) get(feet, "startX") >= 224, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT);
        emu.press('#');
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        emu.press(DOWN);
        emu.press(FIRE); // Клан
        entry(entry);
    }

    /** On the clan NPC's menu (its first frames drop keys): down to the entry, and fire. */
    void entry(int entry) {
        emu.waitFor("clan menu", () -> ((Number) get(canvas(), "screen")).intValue() == 17, WAIT);
        Object menu = get(canvas(), "clanScreen");
        emu.waitFor("entry " + entry, () -> {
            if ((Integer) get(menu, "cursor") < entry) {
                emu.press(DOWN);
            }
            return (Integer) get(menu, "cursor") == entry;
        }, WAIT);
        emu.press(FIRE);
    }

    /** On the manage menu (ClanScreen2): down to the entry, and fire. */
    void manage(int entry) {
        Object menu = screen(21, "clanScreen2");
        emu.waitFor("manage entry " + entry, () -> {
            int c = (Integer) get(menu, "cursor");
            if (c != entry) {
                emu.press(c < entry ? DOWN : Emulator.UP);
            }
            return (Integer) get(menu, "cursor") == entry;
        }, WAIT);
        emu.press(FIRE);
    }

    /** Waits for the MainCanvas sub-screen; its screen object. */
    Object screen(int id, String field) {
        emu.waitFor("screen " + field, () -> ((Number) get(canvas(), "screen")).intValue() == id, WAIT);
        return get(canvas(), field);
    }

    Object canvas() {
        return emu.state("unnamed.MainCanvas", "instance");
    }

    /** Waits until the MainCanvas screen object (its field name) is in the state (a list shown takes keys). */
    void screenState(String screen, int state) {
        emu.waitFor(screen + " state " + state, () -> ((Number) get(get(canvas(), screen), "state")).intValue() == state, WAIT);
    }

    /** The map's tips (MapScreen.addTip) now shown. */
    String tips() {
        Object[] t = (Object[]) emu.state("unnamed.MapScreen", "tipTexts");
        StringBuilder b = new StringBuilder();
        for (Object o : t == null ? new Object[0] : t) {
            b.append(o).append(' ');
        }
        return b.toString();
    }

    String[] hints() {
        return (String[]) emu.state("unnamed.ClanData", "hints");
    }

    String shows(String lines, String words) {
        emu.waitFor(words, () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", lines)).contains(words), WAIT);
        return String.join(" ", (String[]) emu.state("unnamed.UiRenderer", lines));
    }
}
