package com.evrabex.tumo2;

import java.util.ArrayList;
import java.util.List;

import stubserver.GameServer;
import stubserver.GameServer.Pkt;
import stubserver.GameServer.Wr;

/**
 * A second player in the stand-in's world: its own account and character, whose steps are the requests its
 * game would send (stubs/packets.md), posted to the stand-in as GameServer.answer takes them. The replies and
 * the pushes the stand-in queued for it come back as they would on its poll (id 2).
 */
final class OtherPlayer {

    /**
     * The server, this player's account and its character id, which is sent as the sender of every
     * request.
     */
    final GameServer server;
    final String phone;
    final int id;
    /** Everything the stand-in sent to this player so far. */
    final List<Pkt> got = new ArrayList<Pkt>();

    OtherPlayer(GameServer server, String phone, String nick, int race, int gender) {
        this.server = server;
        this.phone = phone;
        // The account shares the password of the main test account; the character is created
        // before any request, so every send carries a valid id.
        server.world.addAccount(phone, WayInTest.PASSWORD);
        id = server.world.addCharacter(phone, nick, race, gender);
    }

    /** Chooses the character and enters the world (24, as the character list sends it). */
    OtherPlayer enter() {
        send(24, 0, new Wr().str(phone));
        return this;
    }

    /** One request of this player's game; its replies (with the pushes waiting for it). */
    List<Pkt> send(int packetId, int type, Wr body) {
        // Every reply is also kept in got, so last() can find a packet that arrived on any earlier
        // request.
        List<Pkt> r = server.send(packetId, id, type, body.done());
        got.addAll(r);
        return r;
    }

    /** A poll: the pushes waiting for this player. */
    List<Pkt> poll() {
        return send(2, 0, new Wr());
    }

    /** The last packet of the id this player got (polling once first), or null. */
    Pkt last(int packetId) {
        // Polling first collects the pushes queued since this player's last request.
        poll();
        Pkt p = null;
        for (Pkt q : got) {
            // Pkt.id is a short, so ids above 32767 are compared wrapped: 0x9108 (37128) matches
            // -28408. A later match replaces an earlier one, so the newest packet wins.
            p = q.id == (short) packetId ? q : p;
        }
        return p;
    }
}
