package com.evrabex.tumo2;

import static com.evrabex.tumo2.Emulator.DOWN;
import static com.evrabex.tumo2.Emulator.FIRE;
import static com.evrabex.tumo2.Emulator.RIGHT;
import static com.evrabex.tumo2.Emulator.SOFT_LEFT;
import static com.evrabex.tumo2.Emulator.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import stubserver.GameServer;

/**
 * The way in: each job from the program's start, against the game server stand-in on a
 * free port, with keys pressed as a user would. GameFlow.state numbers: 14 title, 11 waiting,
 * 17 zone list, 2 main menu, 4 log in, 5 register, 6 help, 7 options, 8 game servers,
 * 9 characters, 10 class, 12 nickname, 15 SMS activation, 3 fast login.
 */
public class WayInTest {

    static final String MIDLET = "com.evrabex.tumo2.Tumo2MIDlet";
    static final String FLOW = "unnamed.GameFlow", LOOP = "unnamed.GameLoop", NET = "unnamed.NetConfig";
    static final String PHONE = "13800000001", PASSWORD = "123456";
    /**
     * Milliseconds per wait. Only the map's loading in onTheMap gets longer.
     */
    static final long WAIT = 20000;

    GameServer server;
    Emulator emu;

    @Before
    public void start() throws Exception {
        // This skips rather than fails while the MIDlet class is absent from the build.
        Assume.assumeTrue("the MIDlet is not in the build yet",
                getClass().getResource("/com/evrabex/tumo2/Tumo2MIDlet.class") != null);
        // Port 0 lets the system pick a free port; port() reports the one actually bound.
        server = new GameServer(0);
        server.start();
        // This must come before the MIDlet starts, so its connections go to this server.
        Emulator.useServer(server.port());
        emu = start(null);
        title();
    }

    /** The MIDlet, with the record store of an earlier run when given; keys count as taken when
     * the game loop has read them (GameCanvas.lastAction back to -1). */
    Emulator start(org.microemu.RecordStoreManager rms) {
        final Emulator e = Emulator.start(MIDLET, rms);
        // A press counts as done only when the game loop has read it, so the next press never
        // lands on an unread one.
        e.keyTaken = new Emulator.Check() {
            public boolean ok() {
                return e.intState("unnamed.GameCanvas", "lastAction") == -1;
            }
        };
        e.frames = () -> e.intState("unnamed.ScreenUtil", "frameCounter");
        return e;
    }

    @After
    public void stop() {
        // Either may still be null when the Assume above stopped the test before they were set.
        if (emu != null) {
            emu.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void titleAfterTheMemoryCheck() {
        // After the memory check, previousState is 1 when no low-memory warning was shown.
        assertEquals("no low-memory warning on this JVM", 1, emu.intState(FLOW, "previousState"));
    }

    @Test
    public void chooseZone() {
        connectionOff();
        zone();
        // The zone's URL is built from ZONE_HOST and the server's list port.
        assertEquals("http://" + stubserver.World.ZONE_HOST + ":" + server.listPort(), emu.state(NET, "serverUrl"));
    }

    @Test
    public void logIn() {
        server.world.addAccount(PHONE, PASSWORD);
        connectionOff();
        zone();
        logIn(PHONE, PASSWORD);
        emu.waitState(FLOW, "state", 8, WAIT);
        // The format is request id, then the reply's id and status.
        assertTrue(sent("16", "17/0"));
    }

    @Test
    public void wrongPasswordRefusedWithTheServersMessage() {
        server.world.addAccount(PHONE, PASSWORD);
        connectionOff();
        zone();
        logIn(PHONE, "654321");
        emu.waitAlert("Неверный пароль", WAIT);
        emu.waitState(FLOW, "state", 2, WAIT);
    }

    @Test
    public void registerNewAccount() {
        connectionOff();
        zone();
        register(PHONE, PASSWORD);
        emu.waitAlert("Зарегистрирован", WAIT);
        assertTrue(server.world.hasAccount(PHONE));
    }

    @Test
    public void registerRefusedForAPhoneAlreadyUsed() {
        server.world.addAccount(PHONE, PASSWORD);
        connectionOff();
        zone();
        register(PHONE, "111111");
        emu.waitAlert("уже зарегестрирован", WAIT);
        assertTrue(sent("18", "19/5"));
    }

    @Test
    public void smsActivationAsFarAsBillingGoes() {
        String phone = "13900000002"; // waits for 2 activation messages
        connectionOff();
        zone();
        logIn(phone, PASSWORD);
        emu.waitState(FLOW, "state", 15, WAIT);
        emu.press(FIRE); // send the first message
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 15, WAIT); // asked for the second
        emu.press(FIRE);
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 4, WAIT);
        assertEquals("the stand-in never activates an account", 2, server.world.smsLeft(phone));
        emu.press(SOFT_LEFT); // log in again: still waiting
        emu.waitState(FLOW, "state", 15, WAIT);
    }

    @Test
    public void gameServerList() {
        server.world.addAccount(PHONE, PASSWORD);
        connectionOff();
        zone();
        logIn(PHONE, PASSWORD);
        emu.waitState(FLOW, "state", 8, WAIT);
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 9, WAIT);
        assertEquals("http://" + stubserver.World.GAME_HOST + ":" + server.listPort(), emu.state(NET, "serverUrl"));
    }

    @Test
    public void createACharacterOfEachClass() {
        server.world.addAccount(PHONE, PASSWORD);
        toCharacters();
        String[] nicks = {"sam", "vol", "dya", "mag"}; // typed: the device's keys carry no Cyrillic
        for (int k = 0; k < 4; k++) {
            // With no characters the cursor already sits on the empty slot, so no step is needed
            // the first time.
            emu.press(RIGHT, k == 0 ? 0 : 1); // the empty slot after the last character
            emu.press(FIRE);
            emu.waitState(FLOW, "state", 10, WAIT);
            // k steps right pick class k.
            emu.press(RIGHT, k); // the class
            nick(nicks[k]);
            emu.waitState(FLOW, "state", 9, WAIT); // "Перс создан" flashes by: the list is asked again at once
            // Nick, class group/sub, level 1, start map. k = 0..3 gives 1/1, 1/2, 2/1, 2/2.
            assertEquals(nicks[k] + " " + (k > 1 ? 2 : 1) + "/" + (k % 2 == 0 ? 1 : 2) + " 1 " + stubserver.World.startMap,
                    server.world.characters(PHONE).get(k));
        }
    }

    @Test
    public void takenNicknameRefused() {
        server.world.addAccount("13800000009", PASSWORD);
        server.world.addCharacter("13800000009", "maks", 1, 1);
        server.world.addAccount(PHONE, PASSWORD);
        toCharacters();
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 10, WAIT);
        nick("maks");
        emu.waitAlert("уже существует", WAIT);
        emu.waitState(FLOW, "state", 10, WAIT);
        assertTrue(server.world.characters(PHONE).isEmpty());
    }

    @Test
    public void refusedNicknamesLeaveTheClassScreenTakingKeys() {
        server.world.addAccount(PHONE, PASSWORD);
        toCharacters();
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 10, WAIT);
        // Empty and blank nicknames are refused, and so is one of six letters.
        String[][] refused = {{"", "не может быть пустым"}, {"   ", "не может быть пустым"}, {"Abcdef", "слишком длинный"}};
        for (String[] r : refused) {
            nick(r[0]);
            emu.waitAlert(r[1], WAIT);
            emu.waitState(FLOW, "state", 10, WAIT);
            // The key is sent only once the alert has gone, so it reaches the class screen.
            emu.waitFor("the alert gone", () -> emu.current() == emu.state("unnamed.GameLoop", "display"), WAIT);
            // the window's keys go through the input method: the class screen takes them, not the hidden Form's field
            emu.windowKey(KeyEvent.VK_RIGHT, '\0');
        }
        // No refused nickname produced a request 22.
        assertFalse(sent("22", ""));
        nick("sam");
        emu.waitState(FLOW, "state", 9, WAIT);
        assertEquals("sam 1/2 1 " + stubserver.World.startMap, server.world.characters(PHONE).get(0));
    }

    @Test
    public void chooseACharacterAndEnterTheWorld() {
        enterWorld();
        assertTrue(sent("24", "25/0 8448/0 5888/0"));
    }

    @Test
    public void fastLoginFromTheSavedRecord() {
        enterWorld();
        emu.stop();
        // The new run reuses the record store the first run saved.
        emu = start(emu.recordStore());
        title();
        assertFalse("the connection setting came back from the record store", (Boolean) emu.state(NET, "online"));
        zone();
        // Item 0 is fast login, which uses the saved record.
        menu(0);
        onTheMap();
        // The server's log is the failure message.
        assertTrue(server.log.toString(), sent("24", "25/0 8448/0 5888/0"));
    }

    @Test
    public void titleHelp() {
        connectionOff();
        zone();
        menu(3);
        emu.waitState(FLOW, "state", 6, WAIT);
        emu.press(SOFT_RIGHT);
        emu.waitState(FLOW, "state", 2, WAIT);
    }

    @Test
    public void titleOptionsSavedAndRestored() {
        // The sound setting is toggled below, so the restored value must be the opposite.
        boolean sound = (Boolean) emu.state("unnamed.SoundManager", "enabled");
        emu.type("2");
        emu.waitState(FLOW, "state", 7, WAIT);
        emu.press(FIRE); // sound
        emu.press(DOWN);
        emu.press(FIRE); // connection
        emu.press(SOFT_RIGHT);
        emu.waitState(FLOW, "state", 14, WAIT);
        emu.stop();
        emu = start(emu.recordStore());
        title();
        assertEquals(!sound, emu.state("unnamed.SoundManager", "enabled"));
        assertEquals(false, emu.state(NET, "online"));
    }

    @Test
    public void exitFromTheTitle() {
        emu.type("3");
        waitExit();
    }

    @Test
    public void exitFromTheMainMenu() {
        connectionOff();
        zone();
        menu(5);
        waitExit();
    }

    // ------------------------------------------------------------------ steps

    void title() {
        emu.waitState(FLOW, "state", 14, WAIT);
    }

    /** Title key 2, the options' second entry (connection through the CMWAP proxy) off, back. */
    void connectionOff() {
        emu.type("2");
        emu.waitState(FLOW, "state", 7, WAIT);
        emu.press(DOWN);
        emu.press(FIRE);
        assertEquals(false, emu.state(NET, "online"));
        emu.press(SOFT_RIGHT);
        title();
    }

    /** Title key 1: the zone list, its notice closed, the first zone chosen: main menu. */
    void zone() {
        emu.type("1");
        emu.waitState(FLOW, "state", 17, WAIT);
        emu.press(FIRE);
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 2, WAIT);
    }

    /** Main menu item: 0 fast login, 1 log in, 2 register, 3 help, 4 options, 5 exit. */
    void menu(int item) {
        // The cursor steps DOWN `item` times from the first entry.
        emu.press(DOWN, item);
        emu.press(FIRE);
    }

    void logIn(String phone, String password) {
        fillIn(1, 4, phone, password);
    }

    void register(String phone, String password) {
        fillIn(2, 5, phone, password, password);
    }

    /** A main menu form (its GameFlow state): the fields typed one under another, then the left soft key. */
    void fillIn(int item, int state, String... fields) {
        menu(item);
        emu.waitState(FLOW, "state", state, WAIT);
        // Fields sit one under another, with DOWN between them but not before the first.
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                emu.press(DOWN);
            }
            emu.type(fields[i]);
        }
        emu.press(SOFT_LEFT);
    }

    void toCharacters() {
        connectionOff();
        zone();
        logIn(PHONE, PASSWORD);
        emu.waitState(FLOW, "state", 8, WAIT);
        emu.press(FIRE);
        emu.waitState(FLOW, "state", 9, WAIT);
    }

    /** Class screen: choose (fire in MicroEmulator's window), then the nickname Form, the nickname typed into its field. */
    void nick(String nick) {
        // Enter in the window acts as fire.
        emu.windowKey(KeyEvent.VK_ENTER, '\0');
        emu.waitState(FLOW, "state", 12, WAIT);
        // Typing waits until the Form is the current displayable.
        emu.waitFor("nickname form", new Emulator.Check() {
            public boolean ok() {
                return emu.current() instanceof javax.microedition.lcdui.Form;
            }
        }, WAIT);
        emu.typeText(nick);
        // The command is found by its label, "ОК".
        emu.command("ОК");
    }

    void enterWorld() {
        server.world.addAccount(PHONE, PASSWORD);
        server.world.addCharacter(PHONE, "Тест", 1, 1);
        play();
    }

    /** From the title into the map with the account's first character. */
    void play() {
        toCharacters();
        emu.press(FIRE);
        onTheMap();
    }

    /** GameLoop state 2, the loading screen (6), then the map (1). */
    void onTheMap() {
        emu.waitState(LOOP, "state", 2, WAIT);
        // Loading the map takes longer, so this wait allows 60 s.
        emu.waitState("unnamed.GameManager", "screen", 1, 60000);
    }

    void waitExit() {
        emu.waitFor("the game loop ends", new Emulator.Check() {
            public boolean ok() {
                return !(Boolean) emu.state(LOOP, "running");
            }
        }, WAIT);
    }

    /** Whether the stand-in got request id and answered with the replies (id/status ...). */
    boolean sent(String id, String replies) {
        // The log is locked for the whole loop, so no line is added to it mid-iteration.
        synchronized (server.log) {
            for (String line : server.log) {
                // A line starts with "<- " and the id, and carries "-> " and the replies.
                if (line.startsWith("<- " + id + " ") && line.contains("-> " + replies)) {
                    return true;
                }
            }
        }
        return false;
    }
}
