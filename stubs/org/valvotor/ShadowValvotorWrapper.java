// Stand-in for the native messaging library behind ValvotorWrapper's native_* methods (a Robolectric shadow).
package org.valvotor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Does what the native library does: keeps one connection to the MM server named in the
 * LoginInfo, sends the requests ValvotorWrapper hands it, and calls back through
 * ValvotorWrapper.postEventFromNative for each event the server sends. Registered in
 * robolectric.properties ("shadows=").
 */
@Implements(ValvotorWrapper.class)
public class ShadowValvotorWrapper {
    private static final Object lock = new Object();
    private static Socket socket;
    private static Writer out;
    /** Server and account of the connection, and whether the server accepted its login. */
    private static String account;
    private static boolean accepted;

    /** Connects and logs in; the result comes back as a "login" event. An unreachable server reports nothing, so the caller's login timeout runs. */
    @Implementation
    protected int native_login(LoginInfo info) {
        String acc = info.getIp() + ":" + info.getPort() + "/" + info.getJid() + "/" + info.getPassword();
        synchronized (lock) {
            // One connection per server and account: a login while it is up is answered from it.
            if (socket != null && acc.equals(account)) {
                if (accepted) {
                    post(event("login", "err", "0"));
                }
                return 0;
            }
        }
        Socket s = new Socket();
        Socket old;
        try {
            s.connect(new InetSocketAddress(info.getIp(), Integer.parseInt(info.getPort())), 3000);
            synchronized (lock) {
                old = socket;
                socket = s;
                account = acc;
                accepted = false;
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            close(s);
            native_release();
            return -1;
        }
        close(old);
        Thread reader = new Thread(() -> read(s), "valvotor-native");
        reader.setDaemon(true);
        reader.start();
        return send("LOGIN", info.getJid(), info.getPassword());
    }

    @Implementation
    protected void native_refreshRegister(LoginInfo info) {
        synchronized (lock) {
            if (socket != null) {
                return;
            }
        }
        native_login(info);
    }

    @Implementation
    protected void native_logout() {
        send("LOGOUT");
        synchronized (lock) {
            account = null;
        }
    }

    @Implementation
    protected void native_release() {
        synchronized (lock) {
            close(socket);
            socket = null;
            out = null;
        }
    }

    @Implementation
    protected int native_sendText(MessageInfo info) {
        if (send("TEXT", info.strMsgId, info.strToJid, info.strChatType, info.strText) != 0) {
            post(event("text", "msgId", info.strMsgId, "err", "-1", "chatType", info.strChatType));
            return -1;
        }
        return 0;
    }

    @Implementation
    protected int native_http_sendFile(HttpSendFileInfo info) {
        if (send("HTTPFILE", info.strMsgid, info.strToJID, info.strDesUType, info.strFileName,
                info.strUrl, info.strFileId, info.strReserved) != 0) {
            post(event("text", "msgId", info.strMsgid, "err", "-1", "chatType", info.strDesUType));
            return -1;
        }
        return 0;
    }

    @Implementation
    protected int native_sendReplyReadConfirm(MessageInfo info) {
        return send("READ", info.strMsgId, info.strToJid);
    }

    @Implementation
    protected int native_join_chat_room(String chatroom, String nick, String groupID) {
        return send("JOIN", groupID, nick);
    }

    @Implementation
    protected int native_leave_chat_room(String chatroom, String nick, String groupID) {
        return send("LEAVE", groupID, nick);
    }

    private static int send(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(enc(f == null ? "" : f));
        }
        synchronized (lock) {
            if (out == null) {
                return -1;
            }
            try {
                out.write(sb.append('\n').toString());
                out.flush();
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    private static void read(Socket s) {
        boolean loggedIn = false;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String raw;
            while ((raw = in.readLine()) != null) {
                String[] f = raw.split("\t", -1);
                Map<String, String> m = new HashMap<>();
                m.put("type", dec(f[0]));
                for (int i = 1; i < f.length; i++) {
                    String kv = dec(f[i]);
                    int eq = kv.indexOf('=');
                    m.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
                if ("login".equals(m.get("type"))) {
                    loggedIn = "0".equals(m.get("err"));
                    synchronized (lock) {
                        if (socket == s) {
                            accepted = loggedIn;
                        }
                    }
                }
                post(m);
            }
        } catch (IOException ignored) {
        }
        boolean replaced;
        synchronized (lock) {
            replaced = socket != null && socket != s;
            if (socket == s) {
                socket = null;
                out = null;
            }
        }
        close(s);
        // A session that ends, by logout or a lost connection, is reported as logged out, unless a
        // new login has already replaced it.
        if (loggedIn && !replaced) {
            post(event("login", "err", "-9"));
        }
    }

    private static Map<String, String> event(String type, String... kv) {
        Map<String, String> m = new HashMap<>();
        m.put("type", type);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void post(Map<String, String> m) {
        ValvotorWrapper.postEventFromNative(m.get("err"), m.get("from"), m.get("user"), m.get("chatType"),
                m.get("type"), bytes(m.get("text")), m.get("fileId"), m.get("desJid"), m.get("sendName"),
                m.get("saveName"), m.get("size"), m.get("progress"), m.get("msgId"), m.get("readConfirm"),
                m.get("heading"), bytes(m.get("broadcastText")), m.get("broadcastTime"), m.get("defenseId"),
                m.get("defenseName"), m.get("taskStartTime"), m.get("taskStopTime"));
    }

    private static byte[] bytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
