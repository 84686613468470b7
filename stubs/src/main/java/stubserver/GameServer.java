/*
 * A STAND-IN for the Tumo2 game server, not the real server (which is not here).
 * A plain HTTP server for this machine only, speaking the client's format (SyncThread):
 * POST, a 12-byte header then the body, little-endian (ByteCodec); a request batch has
 * id 161, a reply batch id 160, a poll (id 2) fetches the pushes queued for a character.
 * Each request is answered from a small state (World): accounts, characters, position, bag,
 * money. Started as the program (main, as stubs/play does), it keeps that state across its
 * restarts in a file, target/stand-in-world.ser (the World object, Java serialization): read at
 * start, written after each request that changed it; delete the file (or mvn clean) to start
 * afresh. A GameServer made in code (the tests) starts from an empty world and stores nothing.
 * Billing stays in force: the stand-in never marks an account paid or activated, and its card
 * recharge gateway always answers unpaid.
 *
 * Start: java -cp target/classes stubserver.GameServer [port]   (default 11110, the port of
 * the client's first, fixed URL), from the project's directory
 * It listens on 127.0.0.1 only. The client reaches it by its host names
 * (game-server.example and the names in the zone and server lists), which a run
 * setting maps to this machine: -Djdk.net.hosts.file=stubs/hosts, or an HTTP proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); in the proxy form any
 * port works. A request for any other host (e.g. the CMWAP proxy 10.0.0.172) is refused.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * HTTP/1.1 on a plain ServerSocket, one request per connection. (com.sun.net.httpserver does
 * not do here: through a proxy, Java's HTTP client asks for the client's path-less URL as
 * "POST http://game-server.example:11110 HTTP/1.1", and that server answers 404 to an empty path.)
 */
public final class GameServer implements Runnable {

    /** Host names the stand-in answers for; all end with this suffix. */
    public static final String DOMAIN = "game-server.example";
    /** Where the program (main) keeps its world across restarts. */
    public static final File STORE = new File("target/stand-in-world.ser");

    private final ServerSocket socket;
    public final World world;
    /** One line per packet in and out, for tests and for the console. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public boolean echo;
    /** The file the world is kept in (null: kept in memory only), and its last written bytes. */
    private final File store;
    private byte[] stored;

    /** A stand-in with an empty world, kept in memory only. */
    public GameServer(int port) throws IOException {
        this(port, null);
    }

    /** A stand-in keeping its world in the file: the world read from it when there is one. */
    GameServer(int port, File store) throws IOException {
        socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        this.store = store;
        World w = null;
        if (store != null && store.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
                w = (World) in.readObject();
                System.out.println("world read from " + store + " (" + w.accounts.size() + " accounts, "
                        + w.chars.size() + " characters)");
            } catch (Exception e) {
                System.out.println("could not read " + store + " (" + e + ", written by another build?): "
                        + "starting from an empty world, which replaces it");
            }
        }
        world = w != null ? w : new World(this);
        world.server = this;
    }

    public void start() {
        Thread t = new Thread(this, "stand-in accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    /**
     * The port the zone and server lists give. The client reads the zone's port as a signed s16,
     * so a port above 32767 (a free port the system picked) is given as the code's own 11110;
     * that form is only used through the proxy setting, where the port in a URL is not dialled.
     */
    public int listPort() {
        return port() <= 32767 ? port() : 11110;
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 11110, STORE);
        s.echo = true;
        System.out.println("Tumo2 game server stand-in on 127.0.0.1:" + s.port()
                + " (hosts: " + DOMAIN + ", " + World.ZONE_HOST + ", " + World.GAME_HOST + ", " + World.PAY_HOST + ")");
        s.run();
    }

    void note(String line) {
        log.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public void run() {
        while (!socket.isClosed()) {
            final Socket c;
            try {
                c = socket.accept();
            } catch (IOException e) {
                break;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serve(c);
                }
            }, "stand-in request");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket c) {
        try {
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String[] head = readHead(in).split("\r\n");
            String[] line = head[0].split(" ");
            String host = null;
            int length = 0;
            for (int i = 1; i < head.length; i++) {
                int k = head[i].indexOf(':');
                String name = k > 0 ? head[i].substring(0, k).trim().toLowerCase(Locale.ROOT) : "";
                String value = k > 0 ? head[i].substring(k + 1).trim() : "";
                if (name.equals("host")) {
                    host = value;
                } else if (name.equals("content-length")) {
                    length = Integer.parseInt(value);
                }
            }
            if (line.length > 1 && line[1].startsWith("http://")) {
                host = line[1].substring(7); // proxy form: the target's authority
            }
            host = hostName(host == null ? "" : host);
            byte[] body = new byte[length];
            int got = 0;
            while (got < length) {
                int n = in.read(body, got, length - got);
                if (n < 0) {
                    break;
                }
                got += n;
            }
            if (!host.equals("localhost") && !host.equals("127.0.0.1") && !host.endsWith(DOMAIN)) {
                note("refused request for host " + host);
                reply(out, 502, ("no route to " + host + " from the stand-in").getBytes("UTF-8"));
            } else if (!line[0].equals("POST")) {
                reply(out, 405, new byte[0]);
            } else if (host.equals(World.PAY_HOST)) {
                String text;
                synchronized (world) {
                    text = world.recharge(body);
                }
                reply(out, 200, text.getBytes("UTF-8"));
            } else {
                reply(out, 200, answer(body));
            }
            save();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // gone
            }
        }
    }

    /** Writes the world to its file when it differs from what was written last (a new file, then renamed). */
    private void save() throws IOException {
        if (store == null) {
            return;
        }
        synchronized (world) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ObjectOutputStream o = new ObjectOutputStream(b)) {
                o.writeObject(world);
            }
            byte[] now = b.toByteArray();
            if (!Arrays.equals(now, stored)) {
                File next = new File(store.getPath() + ".new");
                store.getAbsoluteFile().getParentFile().mkdirs();
                Files.write(next.toPath(), now);
                Files.move(next.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
                stored = now;
            }
        }
    }

    /** Request line and headers, up to the empty line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int ch;
        while ((ch = in.read()) >= 0) {
            b.append((char) ch);
            int n = b.length();
            if (n >= 4 && b.charAt(n - 1) == '\n' && b.charAt(n - 2) == '\r' && b.charAt(n - 3) == '\n') {
                break;
            }
        }
        return b.toString();
    }

    /** "host:port/path" or "host:port" -> "host". */
    private static String hostName(String authority) {
        String h = authority;
        int k = h.indexOf('/');
        if (k >= 0) {
            h = h.substring(0, k);
        }
        k = h.lastIndexOf(':');
        if (k > 0 && h.indexOf(']') < k) {
            h = h.substring(0, k);
        }
        return h.toLowerCase(Locale.ROOT);
    }

    private static void reply(OutputStream out, int code, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** One HTTP body in, one out: unpack a 161 batch, answer each request, pack the replies. */
    byte[] answer(byte[] in) {
        Rd h = new Rd(in, 0);
        short id = h.s16();
        int len = h.s16();
        int value = h.s32();
        h.pos = 10;
        byte type = h.u8();
        if (in.length < 12 || len < 0) {
            return header(-1, 0, 0, (byte) 0);
        }
        // the client writes count body bytes after the 12-byte header
        byte[] body = new byte[Math.min(len, in.length - 12)];
        System.arraycopy(in, 12, body, 0, body.length);
        List<Pkt> out = new ArrayList<Pkt>();
        if (id == 161) {
            Rd b = new Rd(body, 0);
            for (int i = 0; i < (type & 0xff) && b.pos + 9 <= body.length; i++) {
                int n = b.s16();
                Pkt p = new Pkt(b.s16(), b.s32(), b.u8(), b.bytes(n));
                request(p, out);
            }
        } else {
            request(new Pkt(id, value, type, body), out);
        }
        if (out.isEmpty()) {
            return header(-1, 0, 0, (byte) 0);
        }
        if (out.size() == 1) {
            Pkt p = out.get(0);
            Wr w = new Wr();
            w.raw(header(p.id, p.body.length, p.value, p.type));
            w.raw(p.body);
            return w.done();
        }
        Wr b = new Wr();
        for (Pkt p : out) {
            b.s16(p.body.length).s16(p.id).s32(p.value).u8(p.type).raw(p.body);
        }
        byte[] all = b.done();
        Wr w = new Wr();
        w.raw(header(160, all.length, 0, (byte) out.size()));
        w.raw(all);
        return w.done();
    }

    /** For tests: one request as another player's client sends it (value = its character id); the replies. */
    public List<Pkt> send(int id, int value, int type, byte[] body) {
        List<Pkt> out = new ArrayList<Pkt>();
        request(new Pkt(id, value, (byte) type, body), out);
        return out;
    }

    private void request(Pkt p, List<Pkt> out) {
        int before = out.size();
        synchronized (world) {
            world.handle(p, out);
        }
        StringBuilder s = new StringBuilder("<- ").append(p.id).append(" value=").append(p.value)
                .append(" type=").append(p.type).append(" len=").append(p.body.length).append(" ->");
        for (int i = before; i < out.size(); i++) {
            s.append(' ').append(out.get(i).id).append('/').append(out.get(i).type);
        }
        if (p.id != 2 || out.size() > before) {
            note(s.toString());
        }
    }

    private static byte[] header(int id, int len, int value, byte type) {
        Wr w = new Wr();
        w.s16(id).s16(len).s32(value).u8(0).u8(0).u8(type).u8(0);
        return w.done();
    }

    /** A packet: id, value (character id), type (sub-command or status), body. */
    public static final class Pkt implements java.io.Serializable {
        public final short id;
        public final int value;
        public final byte type;
        public final byte[] body;

        public Pkt(int id, int value, byte type, byte[] body) {
            this.id = (short) id;
            this.value = value;
            this.type = type;
            this.body = body;
        }
    }

    /** Little-endian reader, the mirror of ByteCodec/RecordReader. */
    public static final class Rd {
        final byte[] d;
        public int pos;

        public Rd(byte[] d, int pos) {
            this.d = d;
            this.pos = pos;
        }

        public boolean more() {
            return pos < d.length;
        }

        public byte u8() {
            return pos < d.length ? d[pos++] : 0;
        }

        public short s16() {
            return (short) ((u8() & 0xff) | (u8() & 0xff) << 8);
        }

        public int s32() {
            return (u8() & 0xff) | (u8() & 0xff) << 8 | (u8() & 0xff) << 16 | (u8() & 0xff) << 24;
        }

        public byte[] bytes(int n) {
            n = Math.max(0, Math.min(n, d.length - pos));
            byte[] r = new byte[n];
            System.arraycopy(d, pos, r, 0, n);
            pos += n;
            return r;
        }

        public String str() {
            int n = s16() & 0xffff;
            try {
                return new String(bytes(n), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Little-endian writer, the mirror of ByteCodec. */
    public static final class Wr {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        public Wr u8(int v) {
            b.write(v);
            return this;
        }

        public Wr s16(int v) {
            return u8(v).u8(v >> 8);
        }

        public Wr s32(int v) {
            return s16(v).s16(v >> 16);
        }

        public Wr raw(byte[] r) {
            b.write(r, 0, r.length);
            return this;
        }

        /** u16 length and UTF-8 bytes; the client reads only the low length byte, so at most 255. */
        public Wr str(String s) {
            byte[] r;
            try {
                r = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            int n = Math.min(r.length, 255);
            s16(n);
            b.write(r, 0, n);
            return this;
        }

        public byte[] done() {
            return b.toByteArray();
        }
    }
}
