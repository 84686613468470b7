package com.evrabex.tumo2;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import stubserver.GameServer;
import stubserver.GameServer.Pkt;

/**
 * A second player in the stand-in's world: its own account and character, whose steps are the requests its
 * game would send (stubs/packets.md), posted to the stand-in as GameServer.answer takes them. The replies and
 * the pushes the stand-in queued for it come back as they would on its poll (id 2).
 */
final class OtherPlayer {

    final GameServer server;
    final String phone;
    final int id;
    /** Everything the stand-in sent to this player so far. */
    final List<Pkt> got = new ArrayList<Pkt>();

    OtherPlayer(GameServer server, String phone, String nick, int race, int gender) {
        this.server = server;
        this.phone = phone;
        server.world.addAccount(phone, WayInTest.PASSWORD);
        id = server.world.addCharacter(phone, nick, race, gender);
    }

    /** Chooses the character and enters the world (24, as the character list sends it). */
    OtherPlayer enter() {
        send(24, 0, new Body().str(phone));
        return this;
    }

    /** One request of this player's game; its replies (with the pushes waiting for it). */
    List<Pkt> send(int packetId, int type, Body body) {
        List<Pkt> r = server.send(packetId, id, type, body.done());
        got.addAll(r);
        return r;
    }

    /** A poll: the pushes waiting for this player. */
    List<Pkt> poll() {
        return send(2, 0, new Body());
    }

    /** The last packet of the id this player got (polling once first), or null. */
    Pkt last(int packetId) {
        poll();
        Pkt p = null;
        for (Pkt q : got) {
            p = q.id == (short) packetId ? q : p;
        }
        return p;
    }

    /** Little-endian body writer, as ByteCodec writes (str: u16 length + UTF-8). */
    static final class Body {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Body u8(int v) {
            b.write(v);
            return this;
        }

        Body s16(int v) {
            return u8(v).u8(v >> 8);
        }

        Body s32(int v) {
            return s16(v).s16(v >> 16);
        }

        Body str(String s) {
            try {
                byte[] r = s.getBytes("UTF-8");
                s16(r.length);
                b.write(r, 0, r.length);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body raw(byte[] r) {
            b.write(r, 0, r.length);
            return this;
        }

        byte[] done() {
            return b.toByteArray();
        }
    }

    /** Little-endian reader of a packet body. */
    static final class Read {
        private final byte[] d;
        int pos;

        Read(Pkt p) {
            d = p.body;
        }

        int u8() {
            return d[pos++];
        }

        int s16() {
            return (short) ((d[pos++] & 0xff) | (d[pos++] & 0xff) << 8);
        }

        int s32() {
            return (s16() & 0xffff) | s16() << 16;
        }

        String str() {
            int n = s16() & 0xffff;
            try {
                String s = new String(d, pos, n, "UTF-8");
                pos += n;
                return s;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
