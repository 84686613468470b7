package com.evrabex.tumo2;

import static com.evrabex.tumo2.WayInTest.PASSWORD;
import static com.evrabex.tumo2.WayInTest.PHONE;
import static com.evrabex.tumo2.WayInTest.WAIT;

import org.junit.After;
import org.junit.Before;

import stubserver.World;

/**
 * The in-game tests' start: the MIDlet at its title, against a stand-in holding one account with a
 * Devil, "Тест" (class 2/1: no help pop-ups for its class group; Коса дьявола 259 worn, 5 + 5 potions,
 * 100 coins).
 */
public abstract class DevilAccount {

    final WayInTest way = new WayInTest();
    Emulator emu;
    World world;
    int me;

    @Before
    public void start() throws Exception {
        way.start();
        emu = way.emu;
        world = way.server.world;
        world.addAccount(PHONE, PASSWORD);
        me = world.addCharacter(PHONE, "Тест", 2, 1);
    }

    @After
    public void stop() {
        way.stop();
    }

    /** Waits until the stand-in has answered request id with the replies ("" any) the given number of times. */
    void answered(String id, String reply, int times) {
        emu.waitFor(id + " answered " + reply + " x" + times, () -> {
            int n = 0;
            synchronized (way.server.log) {
                for (String line : way.server.log) {
                    n += line.startsWith("<- " + id + " ") && (reply.isEmpty() || line.contains("-> " + reply)) ? 1 : 0;
                }
            }
            return n == times;
        }, WAIT);
    }
}
