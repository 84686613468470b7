package com.evrabex.tumo2;

import static com.evrabex.tumo2.ClanPanelsTest.get;
import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.LEFT;
import static com.evrabex.tumo2.WayInTest.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import stubserver.GameServer.Pkt;
import stubserver.GameServer.Rd;
import stubserver.GameServer.Wr;
import stubserver.Town;

/**
 * The jobs between players. The second player ("Друг", a Magician, of the Devil's race, on the same map) is a second account
 * in the stand-in whose steps the test sends as its game would (OtherPlayer); what reaches the first player comes
 * as pushes on its poll. Each job is checked in the game's state and in the stand-in's.
 */
public class SocialTest extends DevilAccount {

    /**
     * The second account, entered anew before each test, so every test starts with the same
     * partner.
     */
    OtherPlayer other;

    @Before
    public void enter() {
        // Entered before the user's game plays, so Друг is already on the map when the user
        // arrives and shows among the players nearby.
        other = new OtherPlayer(way.server, "13800000002", "Друг", 2, 2).enter();
        way.play();
    }

    // ------------------------------------------------------------------ chat

    @Test
    public void chatOnTheLocationPrivatelyAndFilters() {
        // A character that exists but never enters the game: the private message to it must be
        // refused as "not in the game", not as an unknown name.
        world.addAccount("13800000003", WayInTest.PASSWORD);
        world.addCharacter("13800000003", "Спит", 1, 2); // not in the game
        // key 9 on the map: the chat form; the channel Локация (the form's chat choice, its third entry)
        emu.press('9');
        Form f = chatForm();
        choose(f, "Назначения чата", 2);
        choose(f, "Выбор чата", 2);
        field(f, "Введите сообщение", "Привет");
        emu.command("Отправить");
        way.onTheMap();
        // Status 0 after the slash is the accepted send; the private message further down gets
        // status 2, the refusal shown in the tips.
        answered("4864", "4865/0", 1);
        Pkt heard = other.last(4866);
        assertNotNull("the message reached the other player", heard);
        Rd r = new Rd(heard.body, 0);
        // The pushed message reads: channel (2, Локация), sender id, sender name, one byte not
        // checked here, then the text.
        assertEquals(2, r.u8());
        assertEquals(me, r.s32());
        assertEquals("Тест", r.str());
        r.u8();
        assertEquals("Привет", r.str());
        assertTrue(log().contains("[Лока]Тест: Привет"));

        // the other's answer comes on the poll into the log
        other.send(4864, 2, new Wr().u8(1).str("Здравствуй"));
        emu.waitFor("the other's message in the log", () -> log().contains("[Лока]Друг: Здравствуй/n"), WAIT);

        // a private message to a player who is not in the game: the server's refusal shows
        emu.press('9');
        f = chatForm();
        choose(f, "Назначения чата", 2);
        choose(f, "Выбор чата", 0);
        field(f, "Приемник", "Спит");
        field(f, "Введите сообщение", "Ты тут?");
        emu.command("Отправить");
        emu.waitFor("the refusal", () -> tips().contains("Отказ в разговоре, этого чела нет в игре"), WAIT);
        answered("4864", "4865/2", 1);

        // the chat menu: Локация closed (its fourth line, key 4), back: the stand-in keeps the filter
        // then the log of all channels (its first line): screen 7
        userMenu(4);
        screen(4);
        emu.press(DOWN, 3);
        emu.press(LEFT);
        emu.press(Emulator.UP, 3);
        emu.press(FIRE);
        answered("4867", "4868/0", 1);
        screen(7);
        byte mask = (Byte) get(player(), "category");
        // Six channel bits with bit 2, Локация, cleared: 0x3f & ~0x04 = 0x3b. The game's byte and
        // the server's mask must agree.
        assertEquals(0x3f & ~(1 << 2), mask);
        assertEquals(mask, world.chatMask(me));
        // Sent on channel 2, which the user has just closed, so nothing may wait on the user's
        // poll.
        other.send(4864, 2, new Wr().u8(0).str("Слышишь?"));
        assertEquals("a closed channel is not sent", 0, world.pushesWaiting(me));
    }

    @Test
    public void raceAndClanChannelsReachTheirOwnOnly() {
        // Фея is of another race, so her race channel must not reach the user.
        OtherPlayer fairy = new OtherPlayer(way.server, "13800000004", "Фея", 1, 2).enter(); // a Sorceress: another race
        world.addClan(other.id, "Волки");
        fairy.send(4864, 1, new Wr().u8(0).str("Раса феи"));
        // Sent before the user joins the clan, so it must never reach the log.
        other.send(4864, 4, new Wr().u8(0).str("Клан без тебя")); // the user is in no clan
        other.send(4864, 1, new Wr().u8(0).str("Наша раса"));
        emu.waitFor("the own race's message", () -> log().contains("[Раса]Друг: Наша раса"), WAIT);
        world.joinClan(me, other.id);
        other.send(4864, 4, new Wr().u8(0).str("Клан с тобой"));
        emu.waitFor("the own clan's message", () -> log().contains("[Клан]Друг: Клан с тобой"), WAIT);
        // Both messages were sent before the ones awaited above, so they would be in the log by
        // now had they been delivered.
        assertFalse(log(), log().contains("Раса феи") || log().contains("Клан без тебя"));
    }

    @Test
    public void worldChatAndAProposalToAnotherRaceWithTheMallsItems() {
        OtherPlayer fairy = new OtherPlayer(way.server, "13800000004", "Фея", 1, 2).enter();
        // World chat takes this horn; the check after the send shows it spent on both sides.
        world.addItem(me, 4611, 1); // the horn, as the item mall sells it (SystemMenuTest buys one)
        emu.waitFor("the horn in the bag", () -> bag().contains("4611x1"), WAIT);
        emu.press('9');
        Form f = chatForm();
        choose(f, "Назначения чата", 2);
        choose(f, "Выбор чата", 5); // Мир
        field(f, "Введите сообщение", "Всем");
        emu.command("Отправить");
        way.onTheMap();
        answered("4864", "4865/0", 1);
        assertNotNull("every player online hears it", fairy.last(4866));
        assertNotNull(other.last(4866));
        // The game's bag must match the server's after the horn is used up.
        assertEquals("the horn used up", Town.bag(world, me), bag());
        assertFalse(bag().contains("4611"));

        world.addItem(me, 5387, 1); // the ring
        world.addItem(me, 4626, 1); // the charm, as the item mall sells it
        emu.waitFor("the charm in the bag", () -> bag().contains("4626x1"), WAIT);
        // The proposal goes to a player of another race, with the ring and the charm in the bag.
        matchmaker(1);
        emu.waitFor("the list", () -> java.util.Arrays.asList((String[]) get(mainCanvasScreen("spouseChoiceScreen"), "names"))
                .contains("Фея"), WAIT);
        Object list = mainCanvasScreen("spouseChoiceScreen");
        // Moves down until the selection is Фея's index, since her place in the list is not fixed.
        pressUntil(DOWN, () -> (Integer) get(list, "selected") == java.util.Arrays.asList((String[]) get(list, "names")).indexOf("Фея"));
        emu.press(FIRE);
        emu.press(FIRE); // yes
        answered("4608", "4611/0", 1);
        fairy.send(4610, 0, new Wr());
        // The value 1 of this field is the promised state; the server's record holds the same
        // state and the partner's id.
        emu.waitFor("promised", () -> emu.intState("unnamed.GameState4", "difficulty") == 1, WAIT);
        assertEquals("1 " + fairy.id, world.marriage(me));
    }

    // ------------------------------------------------------------------ players nearby

    @Test
    public void playersNearbyAndTheirCard() {
        userMenu(5); // Аудитория локации
        screen(5);
        assertEquals("[Друг]", java.util.Arrays.toString((String[]) get(list(), "playerNames")));
        // Place 1 of the action bar is the card; the order of actions is the one listed for the
        // same race.
        nearbyAction(1); // the player's actions (same race: Чат, Показ инфы, Команда, Торг, PvP, Друг): the card (20)
        screen(20);
        answered("5380", "5381/0", 1);
        emu.waitFor("the card", () -> get(get(screens(), "chatScreen"), "phase").equals((byte) 3), WAIT);
        Object card = emu.state("unnamed.GameState", "playerInfo");
        // The card's fields are read under these names; the two values must be 1 and 7 for the
        // test's Magician.
        assertEquals("the Magician's level and intellect", "1 7",
                get(card, "sex") + " " + get(card, "strength"));
        Object[] worn = (Object[]) emu.state("unnamed.GameState", "items");
        assertEquals("the stand-in's Magician wears 260 and 516", "260 516", get(worn[0], "itemId") + " " + get(worn[2], "itemId"));
        emu.press(Emulator.SOFT_RIGHT);
        screen(5);

        // the other player leaves: the stand-in tells (5641), and the card of one who left is refused
        other.send(9728, 0, new Wr());
        // The leaving player is gone once the buddy id list is empty; only then is the card asked
        // for again.
        emu.waitFor("the player gone from the map", () -> ((int[]) get(emu.state("unnamed.BuddyList", "instance"),
                "buddyIds")).length == 0, WAIT);
        nearbyAction(1);
        // Status 1: the card of a player who left is refused, and the dialog says so.
        answered("5380", "5381/1", 1);
        emu.waitFor("the refusal", () -> String.valueOf(emu.state("unnamed.UiRenderer", "dialogLines") == null ? ""
                : String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"))).contains("Игрок вышел"), WAIT);
    }

    // ------------------------------------------------------------------ friends

    @Test
    public void friendAddedFromTheListChattedAndDeleted() {
        // Друг from the players nearby (its sixth action); a second time is refused
        userMenu(5);
        screen(5);
        // Asked twice: the first request is accepted (8198/0), the second refused (8198/2) because
        // the player is a friend already.
        for (int k = 1; k <= 2; k++) {
            nearbyAction(5);
            // FIRE closes the "Запрос послан" notice; the list must be back in mode 0 before the
            // next action.
            pressUntil(FIRE, () -> get(list(), "mode").equals((byte) 0)); // "Запрос послан" closed
        }
        answered("8194", "8198/0", 1);
        answered("8194", "8198/2", 1);
        emu.waitFor("the refusal", () -> tips().contains("Этот игрок Ваш друг"), WAIT);
        assertEquals("[" + other.id + "]", world.friends(me));
        Rd heard = new Rd(other.last(8210).body, 0);
        assertEquals(me + " Тест", heard.s32() + " " + heard.str());

        // the friend list: online, on the town's map; its chat action writes to the friend
        emu.press(Emulator.SOFT_RIGHT);
        toMap();
        userMenu(3);
        screen(3);
        answered("8192", "8193/0", 1);
        // Format "name online map": 1 online, 69 the map id, as friend() builds it.
        emu.waitFor("the list", () -> "Друг 1 69".equals(friend(0)), WAIT);
        emu.press(FIRE);
        emu.press(FIRE); // Чат
        Form f = chatForm();
        assertEquals("Друг", ((TextField) item(f, "Приемник")).getString());
        field(f, "Введите сообщение", "Ау");
        emu.command("Отправить");
        answered("4864", "4865/0", 1);
        Rd r = new Rd(other.last(4866).body, 0);
        // Channel 5 is the private channel the friend list's chat writes to.
        assertEquals(5, r.u8());

        // its info action: the friend's card (20); its team action: the friend asked (4609 type 24), and says no
        way.onTheMap();
        userMenu(3);
        screen(3);
        answered("8192", "8193/0", 2);
        emu.waitFor("the list", () -> "Друг 1 69".equals(friend(0)), WAIT);
        emu.press(FIRE);
        emu.press(Emulator.RIGHT, 2);
        emu.press(FIRE); // Инфо
        screen(20);
        answered("5380", "5381/0", 1);
        emu.press(Emulator.SOFT_RIGHT);
        screen(3);
        emu.press(FIRE);
        emu.press(Emulator.RIGHT, 3);
        emu.press(FIRE); // Команда
        answered("4608", "", 1);
        // The other's poll must carry the team invitation, 4609 of type 24.
        assertEquals(24, status(other.poll(), 4609));
        other.send(4610, 1, new Wr());
        emu.press(Emulator.SOFT_RIGHT);
        toMap();
        emu.waitFor("the no", () -> tips().contains("Вам отказали в приглашение в команду"), WAIT);

        // the friend leaves the game: the list shows it offline, with only Удалить; deleted after the question
        other.send(9728, 0, new Wr());
        way.onTheMap();
        userMenu(3);
        screen(3);
        answered("8192", "8193/0", 3);
        // Offline now: online 0 and map 0, and the entry offers only deletion.
        emu.waitFor("the list", () -> "Друг 0 0".equals(friend(0)), WAIT);
        emu.press(FIRE);
        emu.press(FIRE); // Удалить друга
        emu.press(FIRE); // Да
        answered("8195", "8197/0", 1);
        // The game's friend list is empty, as is the server's.
        assertEquals(0, ((Vector<?>) emu.state("unnamed.GameState", "ids")).size());
        assertEquals("[]", world.friends(me));
        // the emptied list has no entry to act on
        emu.press(FIRE);
        emu.press(FIRE);
        Object friends = get(screens(), "sceneScreen");
        // On the empty list FIRE does nothing: no entry is selected (-1) and the screen stays in
        // state 0.
        assertEquals("-1 0", get(friends, "selectedIndex") + " " + get(friends, "state"));
    }

    // ------------------------------------------------------------------ invitations

    @Test
    public void invitationReceivedRefusedThenCancelled() {
        // the other asks to trade: the question (screen 10), refused with the right soft key
        assertEquals(0, status(other.send(4608, 17, new Wr().u8(0).s32(me)), 4611));
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        emu.waitFor("the question", () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "choiceLines"))
                .startsWith("Друг/"), WAIT);
        emu.press(Emulator.SOFT_RIGHT);
        answered("4610", "", 1);
        way.onTheMap();
        // The reply heard by the other has type 1, the no.
        assertEquals("the other hears the no", 1, other.last(4614).type);

        // asked to a team, and the other's countdown runs out (4612): the question gives way to the notice
        other.send(4608, 24, new Wr().u8(0).s32(me));
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        // The countdown's end replaces the open question with a notice.
        other.send(4612, 0, new Wr());
        emu.waitFor("the notice", () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"))
                .contains("Другая сторона отменила приглашение"), WAIT);
        emu.press(FIRE);
        way.onTheMap();
        other.send(4608, 24, new Wr().u8(1).str("Нет")); // and a name of no player: refused
        // An invitation naming no player is refused with status 2.
        assertEquals(2, status(other.got, 4611));
    }

    // ------------------------------------------------------------------ team

    @Test
    public void teamInvitedKickedThenCaptainLeavesAndSoDoI() {
        // invited from the players nearby (Команда, the third action); the other says yes: the member list (6144)
        userMenu(5);
        screen(5);
        nearbyAction(2);
        answered("4608", "4611/0", 1);
        assertEquals(24, other.last(4609).type);
        other.send(4610, 0, new Wr());
        waitTeam("Тест Друг, captain Тест");
        assertEquals("Тест Друг, captain Тест", world.team(me));
        // asked once more: the stand-in refuses, the player is in a team already
        nearbyAction(2);
        // Status 5: the player is already in a team.
        answered("4608", "4611/5", 1);
        emu.waitFor("the refusal", () -> tips().contains("Игрок вступил в команду"), WAIT);

        // the team menu (now the user menu's first entry): the member put out
        emu.press(Emulator.SOFT_RIGHT);
        toMap();
        userMenu(0);
        screen(19);
        teamAction(1, 1); // Друг: Выгнать
        emu.press(FIRE); // yes
        answered("6149", "", 1);
        assertEquals("", world.team(me));
        // The kicked member hears 6146 carrying its own id.
        assertEquals("the other hears it", other.id, new Rd(other.last(6146).body, 0).s32());
        // editMode false means the game shows the user in no team.
        assertEquals(false, emu.state("unnamed.ClanMemberCache", "editMode"));
        emu.press(FIRE);
        screen(0);
        emu.press(Emulator.SOFT_RIGHT);
        way.onTheMap();

        // the other's team now, with a third player; its captain leaves: the post passes to me, then I leave
        OtherPlayer third = new OtherPlayer(way.server, "13800000003", "Трое", 2, 1).enter();
        // Друг invites the user into its own team; the question opens as screen 10.
        other.send(4608, 24, new Wr().u8(0).s32(me));
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        emu.press(FIRE); // yes
        waitTeam("Друг Тест, captain Друг");
        other.send(4608, 24, new Wr().u8(0).s32(third.id));
        third.send(4610, 0, new Wr());
        waitTeam("Друг Тест Трое, captain Друг");
        // The captain leaves: the post passes to the user, the next member in order.
        other.send(6145, 0, new Wr());
        waitTeam("Тест Трое, captain Тест");
        assertEquals("Тест Трое, captain Тест", world.team(me));
        userMenu(0);
        screen(19);
        teamAction(0, 1); // myself: Покинуть команду
        emu.press(FIRE); // yes
        answered("6145", "6146/0", 2);
        emu.waitFor("out of the team", () -> tips().contains("Вы ушли из команды"), WAIT);
        assertEquals(false, emu.state("unnamed.ClanMemberCache", "editMode"));
        assertEquals("", world.team(me));
        // With the user gone the third player is alone, and the server keeps no team for it
        // either.
        assertEquals("", world.team(third.id));
    }

    // ------------------------------------------------------------------ trade

    @Test
    public void tradeWithThePlayerThenACancelledOne() {
        // asked from the players nearby (Торг, обмен, the fourth action); the other says yes: the deal screen (15)
        userMenu(5);
        screen(5);
        nearbyAction(3);
        answered("4608", "4611/0", 1);
        assertEquals(17, other.last(4609).type);
        other.send(4610, 0, new Wr());
        screen(15);
        // my offer: one HP potion (the first slot: the bag, the potion, its card, count 1) and 30 coins
        emu.press(FIRE, 4);
        emu.press(DOWN); // the money: the silver field
        emu.press(Emulator.RIGHT);
        emu.type("30");
        emu.press('*'); // offer
        answered("4352", "4353/0", 1);
        Rd seen = new Rd(other.last(4354).body, 0);
        // The other sees the money (30), the count (1) and the item (2817) in this order.
        assertEquals("30 1 2817", seen.s32() + " " + seen.u8() + " " + seen.s16());
        // the other's offer: two MP potions (its bag slot 1), no money; both confirm
        other.send(4352, 0, new Wr().s32(0).u8(1).u8(1).s16(2818).u8(0).u8(0).u8(0x9a).u8(2).raw(new byte[22]));
        emu.waitFor("the other's offer", () -> (Boolean) get(deal(), "ready"), WAIT);
        emu.press('0'); // confirm
        answered("4355", "4356/0", 1);
        other.send(4355, 0, new Wr());
        emu.waitFor("the deal done", () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"))
                .contains("Сделка успешно прошла"), WAIT);
        // Both started with 100 coins and five of each potion: the user 100 - 30 = 70, 5 - 1 = 4
        // HP and 5 + 2 = 7 MP potions.
        assertEquals("70 2817x4 2818x7", money() + " " + bag());
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me), money() + " " + bag());
        // The other: 100 + 30 = 130, 5 + 1 = 6 HP and 5 - 2 = 3 MP potions.
        assertEquals("130 2817x6 2818x3", Town.money(world, other.id) + " " + Town.bag(world, other.id));
        emu.press(FIRE);
        way.onTheMap();

        // the other asks for a trade; a count above what the bag holds is refused; the other calls it off
        other.send(4608, 17, new Wr().u8(0).s32(me));
        emu.waitState("unnamed.GameManager", "screen", 10, WAIT);
        emu.press(FIRE); // yes
        screen(15);
        emu.press(FIRE, 3); // the bag, the potion, its card: the count
        emu.press('9'); // 19 HP potions: there are 4
        emu.press(FIRE);
        emu.waitFor("the refusal", () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"))
                .contains("Недостаточно"), WAIT);
        emu.press(FIRE);
        other.send(4355, 1, new Wr());
        emu.waitFor("the deal off", () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines"))
                .contains("Сделка была отменена"), WAIT);
        // The cancelled deal must leave both sides as after the first.
        assertEquals("nothing changed", "70 2817x4 2818x7", money() + " " + bag());
        assertEquals(Town.money(world, me) + " " + Town.bag(world, me), money() + " " + bag());
        assertEquals("130 2817x6 2818x3", Town.money(world, other.id) + " " + Town.bag(world, other.id));
    }

    // ------------------------------------------------------------------ PK

    @Test
    public void pkWithThePlayerFoughtToTheEnd() {
        // PvP from the players nearby (the fifth action); the other says yes and calls the fight: the turn battle (5)
        userMenu(5);
        screen(5);
        nearbyAction(4);
        answered("4608", "4611/0", 1);
        assertEquals(16, other.last(4609).type);
        other.send(4610, 0, new Wr());
        // The other calls the fight; status 0 of its 4611 reply means the server accepted it.
        assertEquals(0, status(other.send(4608, 16, new Wr().u8(0).s32(me)), 4611));
        emu.waitState("unnamed.GameManager", "screen", 5, WAIT);
        Object foe = java.lang.reflect.Array.get(emu.state("unnamed.EntrySlots", "slots"), 1);
        // The foe's slot 1 holds the Magician; its width field carries the HP.
        emu.waitFor("the Magician with its 130 HP", () -> BattleTest.i(foe, "width") == 130, WAIT);
        // 90 exp given now, so the win's 10 make the next level.
        world.addExp(me, 90); // the win's 10 exp make a level
        int turns = 0;
        while (myMove()) {
            emu.press(FIRE); // Атака
            emu.press(FIRE); // the class attack
            answered("4097 value=" + me, "4098/0", ++turns);
            // Type 4 is the other's class attack, sent for each turn the user has taken.
            other.send(4097, 0, new Wr().u8(0).s16(4).s16(0).u8(turns)); // its class attack
            if (turns == 1) {
                Object mine = java.lang.reflect.Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
                // After one exchange: foe 130 - 24 = 106, user 150 - 20 = 130.
                emu.waitFor("the turn: the scythe's 24 and the staff's 20", () -> BattleTest.i(foe, "width") == 130 - 24
                        && BattleTest.i(mine, "width") == 150 - 20, WAIT);
            }
        }
        way.onTheMap();
        // Five blows leave 130 - 120 = 10 HP; the sixth brings the total to 144, past 130.
        assertEquals("six blows of 24 take 130 HP", 6, turns);
        emu.waitFor("the win's level", () -> "2 0".equals(get(get(player(), "pet"), "sex") + " "
                + BattleTest.i(get(player(), "pet"), "points")), WAIT);
        // The beaten player is kept at 1 HP, and the user is healed to the new level's full HP.
        assertEquals(1, world.hp(other.id));
        assertEquals("the level's full HP", 170, world.hp(me));
    }

    /** Waits for the next move (BattleScreen.state 1); false once the battle is over. */
    boolean myMove() {
        // Also stops when the battle screen is left, so the loop cannot wait on a move after the
        // battle ends.
        emu.waitFor("my move", () -> emu.intState("unnamed.GameManager", "screen") != 5
                || BattleTest.i(emu.state("unnamed.BattleScreen", "instance"), "state") == 1, WAIT);
        return emu.intState("unnamed.GameManager", "screen") == 5;
    }

    // ------------------------------------------------------------------ marriage

    @Test
    public void proposalWeddingAndDivorceAtTheMatchmaker() {
        matchmaker(1); // Предложение: the women on the map
        emu.waitFor("the list", () -> "[Друг]".equals(java.util.Arrays.toString((String[]) get(mainCanvasScreen("spouseChoiceScreen"),
                "names"))), WAIT);
        // Without the ring the proposal is refused, with the dialog saying so.
        emu.press(FIRE); // no ring yet
        shows("е можете найти себе жену");
        emu.press(FIRE);
        world.addItem(me, 5387, 1); // the ring, as a quest gives it
        emu.waitFor("the ring in the bag", () -> bag().contains("5387x1"), WAIT);
        emu.press(FIRE);
        emu.press(FIRE); // yes
        answered("4608", "4611/0", 1);
        assertEquals(21, other.last(4609).type);
        other.send(4610, 0, new Wr());
        emu.waitFor("promised", () -> emu.intState("unnamed.GameState4", "difficulty") == 1, WAIT);
        assertEquals("Друг", emu.state("unnamed.GameState4", "playerName"));
        assertEquals(other.id, emu.intState("unnamed.GameState4", "score"));
        assertEquals("1 " + other.id, world.marriage(me));
        assertEquals("1 " + me, world.marriage(other.id));
        emu.press(Emulator.SOFT_RIGHT);

        // the wedding: the square takes a token; without one the screen says so
        npcMenuEntry(3);
        // Each later visit to the menu sends the request again, hence the count 2 further down.
        answered("-28925", "-28924/0", 1);
        emu.press(FIRE); // the square
        emu.press(FIRE); // yes
        shows("Недостаточно");
        emu.press(FIRE);
        world.addItem(me, 4624, 1);
        emu.waitFor("the token in the bag", () -> bag().contains("4624x1"), WAIT);
        npcMenuEntry(3);
        answered("-28925", "-28924/0", 2);
        emu.press(FIRE);
        emu.press(FIRE);
        // The wedding request's answer carries three replies, each with its status.
        answered("-28923", "-28922/0 5378/1 -28917/0", 1);
        way.onTheMap(); // brought to the square
        // the wedding lasts 4 s; its end comes on a poll (5 s on the map), after the map's loading: a long wait under load
        emu.waitFor("married", () -> emu.intState("unnamed.GameState4", "difficulty") == 2, 3 * WAIT);
        assertEquals("2 " + other.id, world.marriage(me));
        assertEquals("the token spent", Town.bag(world, me), bag());

        // divorce: the book it takes comes, then the question
        world.addItem(me, 4625, 1);
        emu.waitFor("the book in the bag", () -> bag().contains("4625x1"), WAIT);
        Object feet = java.lang.reflect.Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        // Timer -1 marks a frame on the map; the walking keys act only then.
        emu.waitFor("a map frame", () -> (Integer) get(feet, "timer") == -1, WAIT);
        // Walks up until the feet reach y 110, which leaves the user facing the matchmaker.
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT); // facing her
        emu.press('#');
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        npcCursor(4); // Развод
        emu.press(FIRE); // yes
        answered("-28915", "5378/1 -28914/0", 1);
        // The value 3 of this field is divorced; the server holds state 3 with no partner on both
        // sides.
        emu.waitFor("divorced", () -> emu.intState("unnamed.GameState4", "difficulty") == 3, WAIT);
        assertEquals("3 0", world.marriage(me));
        assertEquals("3 0", world.marriage(other.id));
        assertEquals(Town.bag(world, me), bag());
    }

    @Test
    public void guestAtAnotherCouplesWedding() {
        matchmaker(2); // Церемония (screen 31), as a guest: no wedding under way, the screen says so
        answered("-28921", "-28920/0", 1);
        shows("непроводили свадьбу");
        emu.press(FIRE);
        // Друг and a third player are promised and wed at the square (held there until the test ends it)
        OtherPlayer groom = new OtherPlayer(way.server, "13800000003", "Трое", 2, 1).enter();
        // Трое proposes to Друг by name, and Друг accepts.
        groom.send(4608, 21, new Wr().u8(1).str("Друг"));
        other.send(4610, 0, new Wr());
        world.addItem(groom.id, 4624, 1);
        assertEquals(0, status(groom.send(-28923, 0, new Wr().u8(1)), -28922));
        // Keeps the ceremony running longer than any wait in this test; set to 0 further down to
        // end it at once.
        world.weddingsEndIn(10 * WAIT);
        npcMenuEntry(2);
        answered("-28921", "-28920/0", 2);
        emu.waitFor("the wedding listed", () -> "[Трое]".equals(java.util.Arrays.toString((String[]) emu.state("unnamed.WeddingScreen",
                "partnerNames"))), WAIT);
        emu.press(FIRE); // a guest: brought to the square, where the couple stands in the ceremony
        answered("-28919", "-28918/0", 1);
        way.onTheMap();
        assertEquals(true, emu.state("unnamed.GameState4", "sfxOn"));
        assertEquals(groom.id + " " + other.id + " Трое Друг", emu.state("unnamed.GameState4", "lastIndex") + " "
                + emu.state("unnamed.GameState4", "currentIndex") + " " + emu.state("unnamed.GameState4", "title") + " "
                + emu.state("unnamed.GameState4", "subtitle"));
        assertTrue(world.vitals(me).endsWith(" 18,7"));
        // the wedding ends: the guest hears it on its poll, the couple is married
        world.weddingsEndIn(0);
        // The end comes on the guest's poll, so the wait is longer than one WAIT.
        emu.waitFor("the ceremony over", () -> !(Boolean) emu.state("unnamed.GameState4", "sfxOn"), 2 * WAIT);
        assertEquals("2 " + other.id, world.marriage(groom.id));
        assertEquals(0, emu.intState("unnamed.GameState4", "difficulty"));
    }

    /** Walks to the Сваха (town tile 18,5) and opens an entry of her menu (0 talk, 1 proposal .. 4 divorce). */
    void matchmaker(int entry) {
        Object feet = java.lang.reflect.Array.get(emu.state("unnamed.EntrySlots", "slots"), 0);
        emu.waitFor("a map frame", () -> (Integer) get(feet, "timer") == -1, WAIT);
        // Right first, then up, to the pixel limits of the matchmaker's tile; '#' then opens her
        // menu as screen 4.
        emu.hold(Emulator.RIGHT, () -> (Integer) get(feet, "startX") >= 296, WAIT);
        emu.hold(Emulator.UP, () -> (Integer) get(feet, "startY") <= 110, WAIT);
        emu.press('#');
        emu.waitState("unnamed.GameManager", "screen", 4, WAIT);
        npcCursor(entry);
    }

    /** In the NPC's menu: the entry chosen. */
    void npcCursor(int entry) {
        pressUntil(DOWN, () -> (Integer) get(mainCanvasScreen("npcMenu2"), "cursor") == entry);
        emu.press(FIRE);
    }

    /** From the matchmaker's screens back in her menu: its entry. */
    void npcMenuEntry(int entry) {
        // The game manager may be null between screens; the null check lets the wait keep polling
        // then.
        emu.waitFor("the matchmaker's menu", () -> (Integer) get(emu.state("unnamed.GameManager", "instance") == null
                ? null : get(emu.state("unnamed.GameManager", "instance"), "clan"), "screen") == 0, WAIT);
        npcCursor(entry);
    }

    Object mainCanvasScreen(String name) {
        return get(get(emu.state("unnamed.GameManager", "instance"), "clan"), name);
    }

    void shows(String words) {
        emu.waitFor(words, () -> String.join(" ", (String[]) emu.state("unnamed.UiRenderer", "dialogLines")).contains(words), WAIT);
    }

    // ------------------------------------------------------------------ steps and the game's state

    Object deal() {
        return get(screens(), "skillScreen");
    }

    /** The status of the last reply of the id among the packets. */
    static int status(java.util.List<Pkt> got, int id) {
        // Keeps the last match, so a later reply of the same id overrides an earlier one; -1 when
        // none came.
        int st = -1;
        for (Pkt p : got) {
            st = p.id == (short) id ? p.type : st;
        }
        return st;
    }

    /** Waits for the game's team to be so (the actual one in the failure). */
    void waitTeam(String expected) {
        try {
            emu.waitFor("the team " + expected, () -> team().equals(expected), WAIT);
        } catch (AssertionError e) {
            // The failure shows both teams, so a mismatch between the game and the server is seen
            // at once.
            throw new AssertionError(e.getMessage() + ": the game's team " + team() + ", the stand-in's " + world.team(me));
        }
    }

    /** "names, captain name" of the game's team (ClanMemberCache), "" when in none. */
    String team() {
        // editMode false: the user is in no team, whatever the cache's other fields hold.
        if (!(Boolean) emu.state("unnamed.ClanMemberCache", "editMode")) {
            return "";
        }
        int n = emu.intState("unnamed.ClanMemberCache", "count");
        String[] names = (String[]) emu.state("unnamed.ClanMemberCache", "names");
        int[] ids = (int[]) emu.state("unnamed.ClanMemberCache", "ids");
        int captain = emu.intState("unnamed.ClanMemberCache", "currentId");
        StringBuilder b = new StringBuilder();
        String c = "";
        for (int i = 0; i < n; i++) {
            b.append(i == 0 ? "" : " ").append(names[i]);
            // The captain is the name whose id equals currentId; the captain part stays empty if
            // no id matches.
            c = ids[i] == captain ? names[i] : c;
        }
        return b + ", captain " + c;
    }

    /** On the players nearby (screen 5): the first player's action bar, the action at its place chosen. */
    void nearbyAction(int place) {
        // Mode 1 is the action bar of the selected player; FIRE is pressed until it opens.
        pressUntil(FIRE, () -> get(list(), "mode").equals((byte) 1));
        pressUntil(Emulator.RIGHT, () -> (Integer) get(list(), "actionIndex") == place);
        emu.press(FIRE);
    }

    /** On the team menu (screen 19): the member's action at its place chosen. */
    void teamAction(int member, int place) {
        Object menu = get(screens(), "tipScreen");
        pressUntil(DOWN, () -> (Byte) get(menu, "selected") == member);
        pressUntil(FIRE, () -> (Byte) get(menu, "state") == 1);
        pressUntil(Emulator.RIGHT, () -> (Byte) get(menu, "cursor") == place);
        emu.press(FIRE);
    }

    /** Back to the map from the user menu (its right soft key). */
    void toMap() {
        // Screen 1 is the map; from any other screen go through the user menu (screen 0) and its
        // right soft key.
        if (emu.intState("unnamed.GameManager", "screen") != 1) {
            screen(0);
            emu.press(Emulator.SOFT_RIGHT);
        }
        way.onTheMap();
    }

    /** "name online map" of the friend list's entry (GameState). */
    String friend(int i) {
        return ((Vector<?>) emu.state("unnamed.GameState", "names")).get(i) + " "
                + ((Vector<?>) emu.state("unnamed.GameState", "levels")).get(i) + " "
                + ((Vector<?>) emu.state("unnamed.GameState", "ranks")).get(i);
    }

    Object list() {
        return get(screens(), "selectScreen");
    }


    Form chatForm() {
        // Waits until the current screen is a Form holding the message field, not just any form.
        emu.waitFor("the chat form", () -> emu.current() instanceof Form && item((Form) emu.current(), "Введите") != null,
                WAIT);
        return (Form) emu.current();
    }

    /** The item of the chat form whose label starts so (also one the form holds but does not show now). */
    static Item item(Form f, String label) {
        // Read by field name, since a field the form holds but does not show cannot be found among
        // the form's shown items.
        for (String name : new String[] {"recipientField", "messageField", "chatGroup", "assignGroup", "faceGroup"}) {
            Item i = (Item) get(f, name);
            // The label is matched by its start, so "Введите" finds "Введите сообщение".
            if (i != null && i.getLabel() != null && i.getLabel().startsWith(label)) {
                return i;
            }
        }
        return null;
    }

    /** Chooses an entry of a choice group, as the phone's UI does: the form's listener hears of it. */
    void choose(Form f, String label, int index) {
        ChoiceGroup g = (ChoiceGroup) item(f, label);
        // A set from code does not tell the form's ItemStateListener, so the form's
        // itemStateChanged is called by hand below.
        g.setSelectedIndex(index, true);
        try {
            f.getClass().getMethod("itemStateChanged", Item.class).invoke(f, g);
        } catch (Exception e) {
            // Any reflection failure stops the test, rather than leaving the form's state
            // unchanged without notice.
            throw new IllegalStateException(e);
        }
    }

    static void field(Form f, String label, String text) {
        ((TextField) item(f, label)).setString(text);
    }

    /** The chat log's entries (MessageLog). */
    String log() {
        return String.valueOf((Vector<?>) emu.state("unnamed.MessageLog", "texts"));
    }

    /** The map's running tips (MapScreen). */
    String tips() {
        return java.util.Arrays.toString((Object[]) emu.state("unnamed.MapScreen", "tipTexts"));
    }
}
