// Stand-in for the MM messaging server that the native messaging library (ShadowValvotorWrapper) logs in to.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A messaging server on 127.0.0.1. It keeps accounts (login jid, password, number), the sessions
 * logged in, the chat rooms and who joined them, and messages kept for accounts that are offline.
 * Each message goes to its addressee: a number or jid, or a room for "groupchat".
 * <p>
 * Wire format: one line per message, tab-separated fields, each URL-encoded. The client sends a
 * command and its arguments (LOGIN jid pwd, LOGOUT, TEXT msgId to chatType text, HTTPFILE msgId to
 * chatType fileName url fileId body, READ msgId to, JOIN room nick, LEAVE room nick); the server
 * sends an event type followed by key=value fields, in the native library's event names.
 */
public final class MmServer {
    public static final int ERR_WRONG_NAME_OR_PASSWORD = 7;
    public static final int ERR_NO_ADDRESSEE = -1;
    /** Interval of the server's pings to each session, when started by {@link #start()}. */
    public static final long PING_MS = 20 * 1000;

    private static ServerSocket server;
    private static final Map<String, String[]> accounts = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Set<String>> rooms = new HashMap<>();
    private static final Map<String, List<String>> offline = new HashMap<>();
    private static final List<String> readConfirms = new ArrayList<>();

    private MmServer() {
    }

    /** Starts the server once (any free port) and returns its port. */
    public static synchronized int start() {
        return start(0);
    }

    public static synchronized int start(int port) {
        if (server != null) {
            return server.getLocalPort();
        }
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ServerSocket ss = server;
        daemon("MmServer", () -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    daemon("MmServer-session", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon("MmServer-ping", () -> {
            while (!ss.isClosed()) {
                try {
                    Thread.sleep(PING_MS);
                } catch (InterruptedException e) {
                    return;
                }
                pingAll();
            }
        });
        return server.getLocalPort();
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Session s : new ArrayList<>(sessions.values())) {
            s.close();
        }
        sessions.clear();
        rooms.clear();
    }

    public static synchronized int port() {
        return server.getLocalPort();
    }

    /** Adds or replaces an account: the login jid, its password and the number it is reached by. */
    public static synchronized void addAccount(String jid, String password, String number) {
        accounts.put(jid, new String[] {password, number});
    }

    public static synchronized boolean isOnline(String jidOrNumber) {
        return sessions.containsKey(jidOf(jidOrNumber));
    }

    public static synchronized Set<String> roomMembers(String room) {
        Set<String> m = rooms.get(room);
        return m == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(m);
    }

    /** The messages kept for an offline account, each as its wire line. */
    public static synchronized List<String> kept(String jidOrNumber) {
        List<String> k = offline.get(jidOf(jidOrNumber));
        return k == null ? new ArrayList<String>() : new ArrayList<>(k);
    }

    /** The read confirms received, each "from:msgId:to". */
    public static synchronized List<String> readConfirms() {
        return new ArrayList<>(readConfirms);
    }

    /** Sends a ping to every session, as the server does every {@link #PING_MS}. */
    public static synchronized void pingAll() {
        for (Session s : sessions.values()) {
            s.send("ping");
        }
    }

    /** Drops a session as a lost connection would. */
    public static synchronized void disconnect(String jidOrNumber) {
        Session s = sessions.remove(jidOf(jidOrNumber));
        if (s != null) {
            s.close();
        }
    }

    // --- what other members, the dispatcher and the defense system send ---

    /** A text from {@code from} (a number) to a person, or to a room when chatType is "groupchat". */
    public static synchronized int sendText(String from, String to, String chatType, String msgId, String text) {
        return deliver(from, to, chatType, "text", "from", fromOf(from, to, chatType), "user", from,
                "chatType", chatType, "msgId", msgId, "text", text, "readConfirm", "false", "err", "0");
    }

    /** A file that {@code from} uploaded to the file server, announced by its link. */
    public static synchronized int sendHttpFile(String from, String to, String chatType, String msgId,
            String fileName, String url, String fileId, String body) {
        return deliver(from, to, chatType, "recvFileHttp", "from", fromOf(from, to, chatType), "user", from,
                "chatType", chatType, "msgId", msgId, "sendName", fileName, "saveName", url, "fileId", fileId,
                "text", body, "readConfirm", "false", "err", "0");
    }

    public static synchronized int sendBroadcast(String from, String to, String msgId, String heading,
            String text, String timeSeconds) {
        return deliver(from, to, "chat", "Broadcasttext", "from", from, "user", from, "chatType", "chat",
                "msgId", msgId, "heading", heading, "broadcastText", text, "broadcastTime", timeSeconds,
                "readConfirm", "true", "err", "0");
    }

    public static synchronized int sendBroadcastFile(String from, String to, String msgId, String heading,
            String timeSeconds, String fileName, String url, String fileId) {
        return deliver(from, to, "chat", "recvBroadcastFileHttp", "from", from, "user", from,
                "chatType", "chat", "msgId", msgId, "heading", heading, "broadcastTime", timeSeconds,
                "sendName", fileName, "saveName", url, "fileId", fileId, "readConfirm", "true", "err", "0");
    }

    public static synchronized int sendGatherTask(String to, String defenseId, String defenseName,
            String startTime, String stopTime) {
        return deliver("mds", to, "chat", "reportGatherTask", "from", "mds", "user", "mds", "chatType", "chat",
                "defenseId", defenseId, "defenseName", defenseName, "taskStartTime", startTime,
                "taskStopTime", stopTime, "err", "0");
    }

    public static synchronized int cancelGatherTask(String to, String defenseId) {
        return deliver("mds", to, "chat", "cancelGatherTask", "from", "mds", "user", "mds", "chatType", "chat",
                "defenseId", defenseId, "err", "0");
    }

    // --- internals ---

    private static String fromOf(String from, String to, String chatType) {
        return "groupchat".equals(chatType) ? to : from;
    }

    private static String jidOf(String jidOrNumber) {
        if (accounts.containsKey(jidOrNumber)) {
            return jidOrNumber;
        }
        for (Map.Entry<String, String[]> e : accounts.entrySet()) {
            if (e.getValue()[1] != null && e.getValue()[1].equals(jidOrNumber)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static String numberOf(String jid) {
        String[] a = accounts.get(jid);
        return a == null || a[1] == null ? jid : a[1];
    }

    /**
     * Delivers one event to the addressee (offline accounts get it at their next login) or to each
     * member of the room but the sender. Returns 0, or ERR_NO_ADDRESSEE when nobody can get it.
     */
    private static int deliver(String from, String to, String chatType, String type, String... kv) {
        String line = line(type, kv);
        if ("groupchat".equals(chatType)) {
            Set<String> members = rooms.get(to);
            if (members == null) {
                return ERR_NO_ADDRESSEE;
            }
            String fromJid = jidOf(from);
            for (String jid : members) {
                if (!jid.equals(fromJid) && sessions.containsKey(jid)) {
                    sessions.get(jid).send(line);
                }
            }
            return 0;
        }
        String jid = jidOf(to);
        if (jid == null) {
            return ERR_NO_ADDRESSEE;
        }
        Session s = sessions.get(jid);
        if (s != null) {
            s.send(line);
        } else {
            offline.computeIfAbsent(jid, k -> new ArrayList<>()).add(line);
        }
        return 0;
    }

    private static void serve(Socket socket) {
        Session session = new Session(socket);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            String raw;
            while ((raw = in.readLine()) != null) {
                String[] f = raw.split("\t", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = dec(f[i]);
                }
                synchronized (MmServer.class) {
                    if (!handle(session, f)) {
                        break;
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (MmServer.class) {
                if (session.jid != null && sessions.get(session.jid) == session) {
                    sessions.remove(session.jid);
                }
            }
            session.close();
        }
    }

    /** Handles one command; false ends the session. */
    private static boolean handle(Session s, String[] f) {
        String cmd = f[0];
        if ("LOGIN".equals(cmd)) {
            String[] acc = accounts.get(f[1]);
            if (acc == null || !acc[0].equals(f[2])) {
                s.send(line("login", "err", String.valueOf(ERR_WRONG_NAME_OR_PASSWORD)));
                return false;
            }
            Session old = sessions.put(f[1], s);
            if (old != null && old != s) {
                old.close();
            }
            s.jid = f[1];
            s.send(line("login", "err", "0"));
            List<String> kept = offline.remove(s.jid);
            if (kept != null) {
                for (String l : kept) {
                    s.send(l);
                }
            }
            return true;
        }
        if (s.jid == null) {
            return false;
        }
        String me = numberOf(s.jid);
        switch (cmd) {
            case "LOGOUT":
                return false;
            case "TEXT": {
                int r = deliver(me, f[2], f[3], "text", "from", fromOf(me, f[2], f[3]), "user", me,
                        "chatType", f[3], "msgId", f[1], "text", f[4], "readConfirm", "false", "err", "0");
                s.send(r == 0 ? line("recvReceipts", "msgId", f[1], "err", "0")
                        : line("text", "msgId", f[1], "err", String.valueOf(r), "chatType", f[3]));
                return true;
            }
            case "HTTPFILE": {
                int r = deliver(me, f[2], f[3], "recvFileHttp", "from", fromOf(me, f[2], f[3]), "user", me,
                        "chatType", f[3], "msgId", f[1], "sendName", f[4], "saveName", f[5], "fileId", f[6],
                        "text", f[7], "readConfirm", "false", "err", "0");
                if (r != 0) {
                    s.send(line("text", "msgId", f[1], "err", String.valueOf(r), "chatType", f[3]));
                }
                return true;
            }
            case "READ":
                readConfirms.add(me + ":" + f[1] + ":" + f[2]);
                String to = jidOf(f[2]);
                if (to != null && sessions.containsKey(to)) {
                    sessions.get(to).send(line("recvReceipts", "msgId", f[1], "from", me, "err", "0"));
                }
                return true;
            case "JOIN":
                rooms.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(s.jid);
                return true;
            case "LEAVE":
                Set<String> m = rooms.get(f[1]);
                if (m != null) {
                    m.remove(s.jid);
                }
                return true;
            default:
                return true;
        }
    }

    static String line(String type, String... kv) {
        StringBuilder sb = new StringBuilder(enc(type));
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append('\t').append(enc(kv[i] + "=" + (kv[i + 1] == null ? "" : kv[i + 1])));
        }
        return sb.toString();
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static final class Session {
        final Socket socket;
        Writer out;
        String jid;

        Session(Socket socket) {
            this.socket = socket;
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                out = null;
            }
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException | NullPointerException ignored) {
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
