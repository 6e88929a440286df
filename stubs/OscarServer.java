/*
 * Stand-in for the numeric-id (OSCAR) servers, for runs and tests on this machine. It is no part
 * of the program: a small login server and service server that do the real work from a data file
 * of accounts, passwords, server-side lists and user details.
 *
 *     java stubs/OscarServer.java stubs/oscar.txt [loginPort servicePort]
 *
 * Data file lines (fields separated by tabs):
 *     account <id> <password> <nick>          an account; ids with '@' use the old login
 *     group   <owner> <group id> <name>       a group of the owner's server list
 *     contact <owner> <id> <group id> <nick> [wait]   a contact, optionally awaiting authorization
 *     permit|deny|ignore <owner> <id>          the visible, invisible and ignore lists
 *     info    <id> <field>=<value> ...         details: nick first last email city state phone
 *                                              fax address mobile workaddress worklocation
 *                                              organization role age gender homepage birthday
 *                                              notes interests
 * Edits made by the clients are written back to the file.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class OscarServer {
    static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86, (byte) 0xDB, (byte) 0x92,
            0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    static final class Item {
        String kind;
        String owner;
        String id;
        int groupId;
        int itemId;
        String name;
        boolean waiting;
    }

    final Path file;
    final Map<String, String[]> accounts = new LinkedHashMap<>();
    final List<Item> items = new ArrayList<>();
    final Map<String, Map<String, String>> info = new LinkedHashMap<>();
    final Map<String, String> cookies = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, List<byte[]>> offline = new HashMap<>();
    final int servicePort;
    final Random random = new Random();

    OscarServer(Path file, int servicePort) throws IOException {
        this.file = file;
        this.servicePort = servicePort;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 2 || line.startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "account":
                    accounts.put(f[1], new String[] {f[2], f.length > 3 ? f[3] : f[1]});
                    break;
                case "info":
                    Map<String, String> m = info.computeIfAbsent(f[1], k -> new LinkedHashMap<>());
                    for (int i = 2; i < f.length; ++i) {
                        int eq = f[i].indexOf('=');
                        m.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                    }
                    break;
                default:
                    Item it = new Item();
                    it.kind = f[0];
                    it.owner = f[1];
                    if ("group".equals(f[0])) {
                        it.groupId = Integer.parseInt(f[2]);
                        it.name = f[3];
                        it.id = f[3];
                    } else if ("contact".equals(f[0])) {
                        it.id = f[2];
                        it.groupId = Integer.parseInt(f[3]);
                        it.name = f.length > 4 ? f[4] : f[2];
                        it.waiting = f.length > 5 && "wait".equals(f[5]);
                        it.itemId = items.size() + 1;
                    } else {
                        it.id = f[2];
                        it.itemId = items.size() + 1;
                    }
                    items.add(it);
            }
        }
    }

    synchronized void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> a : accounts.entrySet()) {
            sb.append("account\t").append(a.getKey()).append('\t').append(a.getValue()[0]).append('\t').append(a.getValue()[1]).append('\n');
        }
        for (Item it : items) {
            if ("group".equals(it.kind)) {
                sb.append("group\t").append(it.owner).append('\t').append(it.groupId).append('\t').append(it.name);
            } else if ("contact".equals(it.kind)) {
                sb.append("contact\t").append(it.owner).append('\t').append(it.id).append('\t').append(it.groupId).append('\t')
                        .append(it.name).append(it.waiting ? "\twait" : "");
            } else {
                sb.append(it.kind).append('\t').append(it.owner).append('\t').append(it.id);
            }
            sb.append('\n');
        }
        for (Map.Entry<String, Map<String, String>> i : info.entrySet()) {
            sb.append("info\t").append(i.getKey());
            for (Map.Entry<String, String> e : i.getValue().entrySet()) {
                sb.append('\t').append(e.getKey()).append('=').append(e.getValue());
            }
            sb.append('\n');
        }
        Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- framing ----

    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out u8(int v) {
            b.write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out u32(long v) {
            return u16((int) (v >> 16)).u16((int) v);
        }

        Out le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out le32(long v) {
            return le16((int) v).le16((int) (v >> 16));
        }

        Out bytes(byte[] d) {
            b.write(d, 0, d.length);
            return this;
        }

        Out tlv(int tag, byte[] v) {
            return u16(tag).u16(v.length).bytes(v);
        }

        Out lnts(String s) {
            byte[] d = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            return le16(d.length + 1).bytes(d).u8(0);
        }

        Out uin(String s) {
            byte[] d = s.getBytes(StandardCharsets.UTF_8);
            return u8(d.length).bytes(d);
        }

        byte[] get() {
            return b.toByteArray();
        }
    }

    static int u16(byte[] d, int o) {
        return (d[o] & 0xFF) << 8 | d[o + 1] & 0xFF;
    }

    static int le16(byte[] d, int o) {
        return d[o] & 0xFF | (d[o + 1] & 0xFF) << 8;
    }

    static long le32(byte[] d, int o) {
        return le16(d, o) | (long) le16(d, o + 2) << 16;
    }

    static Map<Integer, byte[]> tlvs(byte[] d, int o) {
        Map<Integer, byte[]> m = new HashMap<>();
        while (o + 4 <= d.length) {
            int len = u16(d, o + 2);
            if (o + 4 + len > d.length) {
                break;
            }
            byte[] v = new byte[len];
            System.arraycopy(d, o + 4, v, 0, len);
            m.put(u16(d, o), v);
            o += 4 + len;
        }
        return m;
    }

    static String str(byte[] d) {
        return new String(d, StandardCharsets.UTF_8);
    }

    abstract class Peer implements Runnable {
        final Socket socket;
        final OutputStream out;
        int seq = 1;

        Peer(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        synchronized void flap(int channel, byte[] data) throws IOException {
            out.write(new Out().u8(0x2A).u8(channel).u16(seq++).u16(data.length).bytes(data).get());
            out.flush();
        }

        void snac(int family, int command, long requestId, byte[] data) throws IOException {
            flap(2, new Out().u16(family).u16(command).u16(0).u32(requestId).bytes(data).get());
        }

        public void run() {
            try {
                flap(1, new Out().u32(1).get());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] h = new byte[6];
                    in.readFully(h);
                    byte[] d = new byte[u16(h, 4)];
                    in.readFully(d);
                    if (2 == h[1]) {
                        byte[] payload = new byte[d.length - 10];
                        System.arraycopy(d, 10, payload, 0, payload.length);
                        snacIn(u16(d, 0), u16(d, 2), u16(d, 6) << 16 | u16(d, 8), payload);
                    } else if (1 == h[1]) {
                        hello(tlvs(d, 4));
                    } else if (4 == h[1]) {
                        break;
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            closed();
        }

        abstract void hello(Map<Integer, byte[]> t) throws Exception;

        abstract void snacIn(int family, int command, long requestId, byte[] p) throws Exception;

        void closed() {
        }
    }

    /** The login server: the key exchange for numeric ids, the old login for names with '@'. */
    final class Login extends Peer {
        byte[] key;

        Login(Socket s) throws IOException {
            super(s);
        }

        String address() {
            return "localhost:" + servicePort;
        }

        String cookie(String id) {
            String c = Long.toHexString(random.nextLong());
            synchronized (OscarServer.this) {
                cookies.put(c, id);
            }
            return c;
        }

        void hello(Map<Integer, byte[]> t) throws Exception {
            if (!t.containsKey(1)) {
                return;
            }
            String id = str(t.get(1));
            byte[] pw = t.get(2);
            for (int i = 0; i < pw.length; ++i) {
                pw[i] ^= ROAST[i % ROAST.length];
            }
            String[] a = accounts.get(id);
            Out o = new Out().tlv(1, id.getBytes(StandardCharsets.UTF_8));
            if (null == a) {
                o.tlv(8, new Out().u16(1).get());
            } else if (!a[0].equals(str(pw))) {
                o.tlv(8, new Out().u16(5).get());
            } else {
                o.tlv(5, address().getBytes(StandardCharsets.UTF_8)).tlv(6, cookie(id).getBytes(StandardCharsets.UTF_8));
            }
            flap(4, o.get());
            socket.close();
        }

        void snacIn(int family, int command, long rid, byte[] p) throws Exception {
            Map<Integer, byte[]> t = tlvs(p, 0);
            if (0x17 == family && 6 == command) {
                key = Long.toString(random.nextLong() & Long.MAX_VALUE).getBytes(StandardCharsets.US_ASCII);
                snac(0x17, 7, rid, new Out().u16(key.length).bytes(key).get());
            } else if (0x17 == family && 2 == command) {
                String id = str(t.get(1));
                String[] a = accounts.get(id);
                Out o = new Out().tlv(1, id.getBytes(StandardCharsets.UTF_8));
                if (null == a) {
                    o.tlv(8, new Out().u16(1).get());
                } else {
                    // The digest is always built over the MD5 of the password. A client that
                    // hashes the plain password instead, a form AIM login servers also accept,
                    // gets error 5 here.
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(key);
                    md5.update(MessageDigest.getInstance("MD5").digest(a[0].getBytes(StandardCharsets.UTF_8)));
                    md5.update("AOL Instant Messenger (SM)".getBytes(StandardCharsets.US_ASCII));
                    if (!MessageDigest.isEqual(md5.digest(), t.get(0x25))) {
                        o.tlv(8, new Out().u16(5).get());
                    } else {
                        o.tlv(5, address().getBytes(StandardCharsets.UTF_8)).tlv(6, cookie(id).getBytes(StandardCharsets.UTF_8));
                    }
                }
                snac(0x17, 3, rid, o.get());
                flap(4, new byte[0]);
                socket.close();
            }
        }
    }

    /** A signed-on id on the service server. */
    final class Session extends Peer {
        String id;
        int status = -1;
        long since = System.currentTimeMillis() / 1000;
        final List<String> watched = new ArrayList<>();

        Session(Socket s) throws IOException {
            super(s);
        }

        void hello(Map<Integer, byte[]> t) throws Exception {
            synchronized (OscarServer.this) {
                id = t.containsKey(6) ? cookies.remove(str(t.get(6))) : null;
            }
            if (null == id) {
                socket.close();
                return;
            }
            // Only these six families are offered, fewer than a real service server lists. The
            // version request that follows (1/0x17) is answered by echoing the client's own list
            // back.
            snac(1, 3, 0, new Out().u16(1).u16(2).u16(3).u16(4).u16(0x13).u16(0x15).get());
        }

        void snacIn(int family, int command, long rid, byte[] p) throws Exception {
            switch (family << 16 | command) {
                case 0x10017:
                    snac(1, 0x18, rid, p);
                    snac(1, 0x13, 0, new Out().u16(4).get());
                    break;
                case 0x10006:
                    // The rate request is answered with zero rate classes, where a real server
                    // sends its classes and limits. The client's later rate acknowledgement falls
                    // to the empty default branch.
                    snac(1, 7, rid, new Out().u16(0).get());
                    break;
                case 0x1000E:
                    snac(1, 0x0F, rid, selfInfo());
                    break;
                case 0x130002:
                    // TLV 4 carries one value, 200, the maximum for contacts, where a real server
                    // lists a maximum for each item type.
                    snac(0x13, 3, rid, new Out().tlv(4, new Out().u16(200).get()).get());
                    break;
                case 0x130004:
                case 0x130005:
                    // Both the plain list request and the check-if-changed request (5) get the
                    // whole list. The "list unchanged" reply of a real server is never sent, and
                    // the trailing timestamp is always the current time.
                    snac(0x13, 6, rid, roster());
                    break;
                case 0x1001E:
                    status = u16(tlvs(p, 0).get(6), 2);
                    synchronized (OscarServer.this) {
                        sessions.put(id, this);
                    }
                    snac(1, 0x0F, rid, selfInfo());
                    notifyWatchers(true);
                    break;
                case 0x10002:
                    deliverOffline();
                    break;
                case 0x30004:
                    for (int o = 0; o < p.length; o += 1 + (p[o] & 0xFF)) {
                        String who = new String(p, o + 1, p[o] & 0xFF, StandardCharsets.UTF_8);
                        watched.add(who);
                        Session s = session(who);
                        if (null != s) {
                            snac(3, 0x0B, 0, s.presence());
                        }
                    }
                    break;
                case 0x30005:
                    watched.remove(new String(p, 1, p[0] & 0xFF, StandardCharsets.UTF_8));
                    break;
                case 0x40006:
                    relayMessage(p);
                    break;
                case 0x40014:
                    relay(p, 0x14);
                    break;
                case 0x20005: {
                    String who = new String(p, 3, p[2] & 0xFF, StandardCharsets.UTF_8);
                    Session s = session(who);
                    // The away text is a made-up "status N" string, or empty when the user is not
                    // signed on, where a real server returns the away message the user has set.
                    String away = null == s ? "" : "status " + s.status;
                    snac(2, 6, rid, new Out().uin(who).u16(0).u16(0).tlv(4, away.getBytes(StandardCharsets.UTF_8)).get());
                    break;
                }
                case 0x130008:
                case 0x130009:
                case 0x13000A:
                    // One status word answers the whole SNAC, and editList reads only its first
                    // item. A real server sends one status per item.
                    snac(0x13, 0x0E, rid, new Out().u16(editList(command, p)).get());
                    break;
                case 0x13001A: {
                    String who = new String(p, 1, p[0] & 0xFF, StandardCharsets.UTF_8);
                    Session s = session(who);
                    if (null != s) {
                        // An authorization request reaches only a user who is signed on and is
                        // otherwise dropped, where a real ICQ server keeps it for later delivery.
                        s.snac(0x13, 0x1B, 0, new Out().uin(id).u8(1).u16(0).get());
                    }
                    break;
                }
                case 0x150002:
                    meta(rid, p);
                    break;
                default:
            }
        }

        byte[] selfInfo() {
            return new Out().uin(id).u16(0).u16(1).tlv(6, new Out().u16(0).u16(Math.max(0, status)).get()).get();
        }

        byte[] presence() {
            return new Out().uin(id).u16(0).u16(2).tlv(6, new Out().u16(0).u16(status).get())
                    .tlv(3, new Out().u32(since).get()).get();
        }

        void notifyWatchers(boolean online) throws IOException {
            List<Session> all;
            synchronized (OscarServer.this) {
                all = new ArrayList<>(sessions.values());
            }
            for (Session s : all) {
                if (s != this && s.watched.contains(id)) {
                    if (online) {
                        s.snac(3, 0x0B, 0, presence());
                    } else {
                        s.snac(3, 0x0C, 0, new Out().uin(id).u16(0).u16(0).get());
                    }
                }
            }
        }

        void closed() {
            synchronized (OscarServer.this) {
                if (sessions.get(id) == this) {
                    sessions.remove(id);
                }
            }
            try {
                notifyWatchers(false);
            } catch (IOException e) {
            }
        }

        byte[] roster() {
            Out items = new Out();
            int count = 0;
            synchronized (OscarServer.this) {
                for (Item it : OscarServer.this.items) {
                    if (!it.owner.equals(id)) {
                        continue;
                    }
                    ++count;
                    if ("group".equals(it.kind)) {
                        items.u16(it.name.getBytes(StandardCharsets.UTF_8).length).bytes(it.name.getBytes(StandardCharsets.UTF_8))
                                .u16(it.groupId).u16(0).u16(1).u16(0);
                    } else {
                        Out data = new Out();
                        int kind = 0;
                        if ("contact".equals(it.kind)) {
                            data.tlv(0x131, it.name.getBytes(StandardCharsets.UTF_8));
                            if (it.waiting) {
                                data.tlv(0x66, new byte[0]);
                            }
                        } else {
                            kind = "permit".equals(it.kind) ? 2 : "deny".equals(it.kind) ? 3 : 14;
                        }
                        byte[] d = data.get();
                        byte[] n = it.id.getBytes(StandardCharsets.UTF_8);
                        items.u16(n.length).bytes(n).u16(it.groupId).u16(it.itemId).u16(kind).u16(d.length).bytes(d);
                    }
                }
            }
            return new Out().u8(0).u16(count).bytes(items.get()).u32(System.currentTimeMillis() / 1000).get();
        }

        /** Adds (8), updates (9) or deletes (0x0a) an item of the own server list; 0 is success. */
        int editList(int command, byte[] p) throws IOException {
            int nameLength = u16(p, 0);
            String name = new String(p, 2, nameLength, StandardCharsets.UTF_8);
            int o = 2 + nameLength;
            int groupId = u16(p, o);
            int itemId = u16(p, o + 2);
            int kind = u16(p, o + 4);
            Map<Integer, byte[]> t = tlvs(p, o + 8);
            String k = 0 == kind ? "contact" : 2 == kind ? "permit" : 3 == kind ? "deny" : 14 == kind ? "ignore" : "group";
            synchronized (OscarServer.this) {
                Item found = null;
                for (Item it : items) {
                    if (it.owner.equals(id) && it.kind.equals(k) && it.id.equals(name)
                            && (0 == kind ? it.itemId == itemId : true)) {
                        found = it;
                    }
                }
                if (0x0A == command) {
                    if (null == found) {
                        return 2;
                    }
                    items.remove(found);
                } else {
                    if (null == found) {
                        if (9 == command) {
                            return 2;
                        }
                        found = new Item();
                        found.kind = k;
                        found.owner = id;
                        found.id = name;
                        items.add(found);
                    }
                    found.groupId = groupId;
                    found.itemId = itemId;
                    found.name = t.containsKey(0x131) ? str(t.get(0x131)) : null == found.name ? name : found.name;
                }
                save();
            }
            return 0;
        }

        void relayMessage(byte[] p) throws IOException {
            int n = p[10] & 0xFF;
            String to = new String(p, 11, n, StandardCharsets.UTF_8);
            byte[] body = new byte[p.length - 11 - n];
            System.arraycopy(p, 11 + n, body, 0, body.length);
            byte[] msg = new Out().bytes(java.util.Arrays.copyOf(p, 10)).uin(id).u16(0).u16(0).bytes(body).get();
            Session s = session(to);
            // A message to an id with no account is dropped with no reply, where a real server
            // answers the sender with an error SNAC.
            if (null != s) {
                s.snac(4, 7, 0, msg);
            } else if (accounts.containsKey(to)) {
                synchronized (OscarServer.this) {
                    offline.computeIfAbsent(to, k -> new ArrayList<>()).add(msg);
                }
            }
        }

        void relay(byte[] p, int command) throws IOException {
            int n = p[10] & 0xFF;
            Session s = session(new String(p, 11, n, StandardCharsets.UTF_8));
            if (null != s) {
                byte[] rest = java.util.Arrays.copyOfRange(p, 11 + n, p.length);
                s.snac(4, command, 0, new Out().bytes(java.util.Arrays.copyOf(p, 10)).uin(id).bytes(rest).get());
            }
        }

        void deliverOffline() throws IOException {
            List<byte[]> stored;
            synchronized (OscarServer.this) {
                stored = offline.remove(id);
            }
            for (int i = 0; null != stored && i < stored.size(); ++i) {
                snac(4, 7, 0, stored.get(i));
            }
        }

        void metaReply(long rid, int subtype, byte[] data) throws IOException {
            byte[] chunk = new Out().le32(Long.parseLong(id)).le16(0x07da).le16(0).le16(subtype).bytes(data).get();
            snac(0x15, 3, rid, new Out().tlv(1, new Out().le16(chunk.length).bytes(chunk).get()).get());
        }

        void meta(long rid, byte[] p) throws IOException {
            byte[] chunk = tlvs(p, 0).get(1);
            int type = le16(chunk, 6);
            // Offline-message requests (0x3c) get no answer here. Stored messages are instead
            // pushed as ordinary incoming messages once the client sends 1/2, where a real ICQ
            // server answers this request with one meta reply per message and an end marker.
            if (0x3c == type) {
                return;
            }
            int subtype = le16(chunk, 10);
            int o = 12;
            if (0x04b2 == subtype) {
                Map<String, String> m = details(Long.toString(le32(chunk, o)));
                metaReply(rid, 0xc8, new Out().u8(0x0a).lnts(m.get("nick")).lnts(m.get("first")).lnts(m.get("last"))
                        .lnts(m.get("email")).lnts(m.get("city")).lnts(m.get("state")).lnts(m.get("phone")).lnts(m.get("fax"))
                        .lnts(m.get("address")).lnts(m.get("mobile")).get());
                metaReply(rid, 0xd2, new Out().u8(0x0a).lnts(m.get("workaddress")).lnts(m.get("worklocation"))
                        .lnts(m.get("workstate")).lnts(m.get("workzip")).lnts(m.get("workphone")).lnts("").le16(0)
                        .lnts(m.get("organization")).lnts(m.get("role")).lnts(m.get("keywords")).get());
                String[] birthday = m.getOrDefault("birthday", "0.0.0").split("\\.");
                metaReply(rid, 0xdc, new Out().u8(0x0a).le16(Integer.parseInt(m.getOrDefault("age", "0")))
                        .u8(Integer.parseInt(m.getOrDefault("gender", "0"))).lnts(m.get("homepage"))
                        .le16(Integer.parseInt(birthday[2])).u8(Integer.parseInt(birthday[1])).u8(Integer.parseInt(birthday[0]))
                        .get());
                metaReply(rid, 0xe6, new Out().u8(0x0a).lnts(m.get("notes")).get());
                String interests = m.getOrDefault("interests", "");
                Out in = new Out().u8(0x0a).u8(interests.isEmpty() ? 0 : interests.split(",").length);
                for (String i : interests.isEmpty() ? new String[0] : interests.split(",")) {
                    in.le16(1).lnts(i);
                }
                metaReply(rid, 0xf0, in.get());
            } else if (0x0c3a == subtype) {
                Map<String, String> m = details(id);
                synchronized (OscarServer.this) {
                    for (; o + 4 <= chunk.length; o += 4 + le16(chunk, o + 2)) {
                        int tag = le16(chunk, o);
                        int len = le16(chunk, o + 2);
                        String key = 0x154 == tag ? "nick" : 0x140 == tag ? "first" : 0x14a == tag ? "last"
                                : 0x190 == tag ? "city" : 0x19a == tag ? "state" : 0x213 == tag ? "homepage"
                                : 0x1ae == tag ? "organization" : 0x1b8 == tag ? "role" : 0x1c2 == tag ? "keywords"
                                : 0x15e == tag ? "email" : null;
                        if (null != key && len >= 2) {
                            m.put(key, new String(chunk, o + 6, Math.max(0, le16(chunk, o + 4) - 1), StandardCharsets.UTF_8));
                        } else if (0x17c == tag) {
                            m.put("gender", Integer.toString(chunk[o + 4]));
                        } else if (0x23a == tag) {
                            m.put("birthday", le16(chunk, o + 8) + "." + le16(chunk, o + 6) + "." + le16(chunk, o + 4));
                        }
                    }
                    save();
                }
                metaReply(rid, 0x0c3f, new Out().u8(0x0a).get());
            } else if (0x055f == subtype) {
                search(rid, chunk, o);
            }
        }

        Map<String, String> details(String who) {
            synchronized (OscarServer.this) {
                return info.computeIfAbsent(who, k -> new LinkedHashMap<>());
            }
        }

        /** Fields: tag as written, a length byte, the value; every given field must match. */
        void search(long rid, byte[] d, int o) throws IOException {
            Map<String, String> want = new HashMap<>();
            String uin = null;
            int gender = 0;
            int ageMin = 0;
            int ageMax = 999;
            boolean onlineOnly = false;
            while (o + 3 <= d.length) {
                int tag = le16(d, o);
                int len = d[o + 2] & 0xFF;
                int v = o + 3;
                if (0x136 == tag) {
                    uin = Long.toString(le32(d, v));
                } else if (0x17c == tag) {
                    gender = d[v];
                } else if (0x168 == tag) {
                    ageMin = le16(d, v);
                    ageMax = le16(d, v + 2);
                } else if (0x230 == tag) {
                    onlineOnly = 1 == d[v];
                } else {
                    String key = 0x154 == tag ? "nick" : 0x140 == tag ? "first" : 0x14a == tag ? "last" : 0x15e == tag
                            ? "email" : 0x190 == tag ? "city" : "state";
                    want.put(key, new String(d, v, Math.max(0, len - 1), StandardCharsets.UTF_8));
                }
                o = v + len;
            }
            List<String> found = new ArrayList<>();
            synchronized (OscarServer.this) {
                for (String who : accounts.keySet()) {
                    Map<String, String> m = info.getOrDefault(who, new HashMap<>());
                    boolean ok = (null == uin || uin.equals(who)) && (0 == gender || Integer.toString(gender).equals(m.get("gender")))
                            && (!onlineOnly || sessions.containsKey(who));
                    int age = Integer.parseInt(m.getOrDefault("age", "0"));
                    ok &= 0 == ageMin && 999 == ageMax || age >= ageMin && age <= ageMax;
                    for (Map.Entry<String, String> w : want.entrySet()) {
                        ok &= m.getOrDefault(w.getKey(), "").toLowerCase().contains(w.getValue().toLowerCase());
                    }
                    if (ok && -1 == who.indexOf('@')) {
                        found.add(who);
                    }
                }
            }
            if (found.isEmpty()) {
                metaReply(rid, 0x01ae, new Out().u8(0x32).get());
            }
            for (int i = 0; i < found.size(); ++i) {
                String who = found.get(i);
                Map<String, String> m = details(who);
                byte[] rec = new Out().le32(Long.parseLong(who)).lnts(m.get("nick")).lnts(m.get("first")).lnts(m.get("last"))
                        .lnts(m.get("email")).u8("1".equals(m.get("auth")) ? 0 : 1).le16(null == session(who) ? 0 : 1)
                        .u8(Integer.parseInt(m.getOrDefault("gender", "0"))).le16(Integer.parseInt(m.getOrDefault("age", "0")))
                        .get();
                metaReply(rid, i == found.size() - 1 ? 0x01ae : 0x01a4, new Out().u8(0x0a).le16(rec.length).bytes(rec).get());
            }
        }
    }

    Session session(String who) {
        synchronized (this) {
            return sessions.get(who);
        }
    }

    void listen(ServerSocket server, boolean login) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(login ? new Login(s) : new Session(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int loginPort = args.length > 1 ? Integer.parseInt(args[1]) : 5190;
        int servicePort = args.length > 2 ? Integer.parseInt(args[2]) : 5191;
        OscarServer server = new OscarServer(Paths.get(args[0]), servicePort);
        server.listen(new ServerSocket(servicePort), false);
        server.listen(new ServerSocket(loginPort), true);
        System.out.println("oscar stand-in listening on " + loginPort + " and " + servicePort);
        Thread.sleep(Long.MAX_VALUE);
    }
}
