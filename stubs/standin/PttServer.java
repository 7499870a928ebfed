// Stand-in for the PTT/SIP dispatch server behind the Linphone core stand-in: keeps accounts, groups, dispatchers
// (from ptt-data.txt), the registered user, calls and the floor, and answers in the server's message formats.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PttServer {
    public static final int DEFAULT_PORT = 13001;
    public static final int PAGE_SIZE = 20;

    /** What the server sends to a client (the Linphone core). Registration states are the core's values. */
    public interface Client {
        void onRegistration(int state, String message);

        void onMessage(String from, String url, String text);

        void onCall(CallInfo call, String state, String message);
    }

    public static class Account {
        public String number, password, name, imsi, permission, workGroup, gbCode;
        public int gpsFrequency;
    }

    public static class Group {
        public String gid, gmdn, name;
        public int property;
        public List<String> members = new ArrayList<String>();
    }

    public static class Dispatcher {
        public String number, name, userType, imsi, fleet;
    }

    public static class CallInfo {
        public long callId;
        public String sipCallId;
        public int type, prio, mediaPort;
        /** The call priority the server gives the call: 1 is the highest, 15 (the default) the lowest. */
        public int priority = 15;
        public String caller, callerName, target;
        public String speaker;
        public boolean connected;
    }

    private static final Map<Integer, PttServer> RUNNING = new HashMap<Integer, PttServer>();

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final List<Group> groups = new ArrayList<Group>();
    public final List<Dispatcher> dispatchers = new ArrayList<Dispatcher>();
    public final Map<String, CallInfo> calls = new LinkedHashMap<String, CallInfo>();
    /** Requests the server got, "kind|to|text", newest last. */
    public final List<String> requests = new ArrayList<String>();
    public int lifeTime = 3600;
    public long answerDelayMs = 300;
    private final int port;
    private final ExecutorService wire = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PttServer");
        t.setDaemon(true);
        return t;
    });
    private Client client;
    private Account user;
    private long nextCallId = 1;

    private PttServer(int port) {
        this.port = port;
    }

    /** Starts (once) the server for 127.0.0.1:port with the data file. */
    public static synchronized PttServer start(int port) {
        PttServer s = RUNNING.get(port);
        if (s == null) {
            s = new PttServer(port);
            s.load();
            RUNNING.put(port, s);
            final int pdsPort = port;
            // The login redirect (LMS): /login?decrypt1=<user>&decrypt2= answers "ip:port;" of this server.
            HttpStandIn.start();
            HttpStandIn.handle("/login", ex -> HttpStandIn.reply(ex, 200, "127.0.0.1:" + pdsPort + ";"));
        }
        return s;
    }

    public static PttServer start() {
        return start(DEFAULT_PORT);
    }

    /** The server a client reaches at host:port, or null (nothing answers). */
    public static synchronized PttServer find(String host, int port) {
        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            return null;
        }
        return RUNNING.get(port);
    }

    private void load() {
        InputStream in = PttServer.class.getResourceAsStream("ptt-data.txt");
        try {
            if (in == null) {
                in = new FileInputStream(new File(System.getProperty("ptt.data", "stubs/standin/ptt-data.txt")));
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if ("account".equals(f[0])) {
                    Account a = new Account();
                    a.number = f[1];
                    a.password = f[2];
                    a.name = f[3];
                    a.imsi = f[4];
                    a.permission = f[5];
                    a.gpsFrequency = Integer.parseInt(f[6]);
                    accounts.put(a.number, a);
                    // one user base: the messaging server knows the account by its IMSI and the same password
                    MmServer.addAccount(a.imsi, a.password, a.number);
                } else if ("group".equals(f[0])) {
                    Group g = new Group();
                    g.gid = f[1];
                    g.gmdn = f[2];
                    g.name = f[3];
                    g.property = Integer.parseInt(f[4]);
                    g.members.addAll(Arrays.asList(f[5].split(",")));
                    groups.add(g);
                } else if ("dispatcher".equals(f[0])) {
                    Dispatcher d = new Dispatcher();
                    d.number = f[1];
                    d.name = f[2];
                    d.userType = f[3];
                    d.imsi = f[4];
                    d.fleet = f[5];
                    dispatchers.add(d);
                }
            }
            r.close();
        } catch (Exception e) {
            throw new IllegalStateException("PttServer data: " + e, e);
        }
    }

    private void post(Runnable r) {
        wire.execute(r);
    }

    private void later(long ms, Runnable r) {
        ((java.util.concurrent.ScheduledExecutorService) wire).schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    public synchronized Account registeredUser() {
        return user;
    }

    public synchronized List<Group> groupsOf(String number) {
        List<Group> list = new ArrayList<Group>();
        for (Group g : groups) {
            if (g.members.contains(number)) {
                list.add(g);
            }
        }
        return list;
    }

    private Group group(String gmdn) {
        for (Group g : groups) {
            if (g.gmdn.equals(gmdn)) {
                return g;
            }
        }
        return null;
    }

    // ---- registration ----

    public synchronized void register(Client c, String number, String password) {
        requests.add("register|" + number + "|");
        Account a = accounts.get(number);
        if (a == null) {
            post(() -> c.onRegistration(4, "Registration failed;Cause:167"));
            return;
        }
        if (!a.password.equals(password)) {
            post(() -> c.onRegistration(4, "Registration failed;Cause:6"));
            return;
        }
        boolean fresh = client != c || user != a;
        client = c;
        user = a;
        String reply = "IMSI:" + a.imsi + ";LifeTime:" + lifeTime + ";MMIP:127.0.0.1;MMPort:" + MmServer.start()
                + ";MDSIP:127.0.0.1;MDSPort:" + MdsServer.start() + ";MDSHttpPort:" + HttpStandIn.start()
                + ";MDCSIP:127.0.0.1;MDCSPort:" + HttpStandIn.start() + ";OTAIP:127.0.0.1;OTAPort:" + HttpStandIn.start()
                + ";GrpUpdate:2" + (a.workGroup != null ? ";WorkGMDN:" + a.workGroup : "");
        post(() -> c.onRegistration(2, reply));
        if (fresh) {
            later(100, () -> {
                sendGroupList();
                sendAddrBook();
                sendUserInfo();
            });
        }
    }

    public synchronized void unregister(Client c) {
        requests.add("unregister||");
        if (client == c) {
            client = null;
            user = null;
            post(() -> c.onRegistration(3, "Registration cleared;Cause:0"));
        }
    }

    public synchronized void keepAlive(Client c) {
        boolean ok = client == c && user != null;
        post(() -> c.onRegistration(ok ? 5 : 6, ok ? "Heartbeat ok" : "Heartbeat failed"));
    }

    /** The server restarts: it forgets the registration without telling the client. */
    public synchronized void restart() {
        client = null;
        user = null;
    }

    /** Ends the user's registration from the server side with the given cause (166 logged in elsewhere, ...). */
    public synchronized void kick(int cause) {
        Client c = client;
        client = null;
        user = null;
        if (c != null) {
            post(() -> c.onRegistration(3, "Registration cleared;Cause:" + cause));
        }
    }

    // ---- pushed lists ----

    private void send(String url, String text) {
        Client c;
        synchronized (this) {
            c = client;
        }
        if (c != null) {
            post(() -> c.onMessage("pds", url, text));
        }
    }

    /** The user's groups, all of them (UpdType=0), in pages of PAGE_SIZE. */
    public synchronized void sendGroupList() {
        if (user == null) {
            return;
        }
        List<String> items = new ArrayList<String>();
        for (Group g : groupsOf(user.number)) {
            items.add(groupXml(g, 1));
        }
        sendPaged("GrpInfoList", items, 0);
    }

    /** One change to the user's group list: oprMode 1 add, 2 remove, 3 replace (UpdType=1). */
    public synchronized void sendGroupChange(Group g, int oprMode) {
        sendPaged("GrpInfoList", Arrays.asList(groupXml(g, oprMode)), 1);
    }

    private String groupXml(Group g, int oprMode) {
        return "<GrpInfo><GID>" + g.gid + "</GID><GMDN>" + g.gmdn + "</GMDN><GroupName>" + g.name
                + "</GroupName><GrpProperty>" + g.property + "</GrpProperty><OprMode>" + oprMode + "</OprMode></GrpInfo>";
    }

    /** The dispatchers (address book), all of them (UpdType=0). */
    public synchronized void sendAddrBook() {
        List<String> items = new ArrayList<String>();
        for (Dispatcher d : dispatchers) {
            items.add(contactXml(d, 1));
        }
        sendPaged("ContactList", items, 0);
    }

    private String contactXml(Dispatcher d, int oprMode) {
        return "<Contact><FleetNum>" + d.fleet + "</FleetNum><MDN>" + d.number + "</MDN><IMSI>" + d.imsi
                + "</IMSI><SubscriberName>" + d.name + "</SubscriberName><UserType>" + d.userType + "</UserType><OprMode>"
                + oprMode + "</OprMode></Contact>";
    }

    private void sendPaged(String tag, List<String> items, int updType) {
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        for (int p = 1; p <= pages; p++) {
            List<String> page = items.subList((p - 1) * PAGE_SIZE, Math.min(items.size(), p * PAGE_SIZE));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + tag + " Num=\"" + page.size()
                    + "\"><Currentpage>" + p + "</Currentpage><Totalpage>" + pages + "</Totalpage>");
            for (String s : page) {
                sb.append(s);
            }
            send("sip:pds;UpdType=" + updType, sb.append("</").append(tag).append(">").toString());
        }
    }

    /** The user's info (OprType 0): name, permission, GPS frequency. */
    public synchronized void sendUserInfo() {
        if (user != null) {
            send("pttUserInfoUpt;OprType=0", "Name=" + user.name + ";Permission=" + user.permission + ";Frequency="
                    + user.gpsFrequency + ";HighPrecision=0");
        }
    }

    /** An alarm text from the dispatch desk. */
    public void sendAlarmText(String text) {
        send("pttTextMessage", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Alarm><Content>" + text + "</Content></Alarm>");
    }

    /** A dispatcher's location request (LTR) or its cancel (LCTR), as the server forwards it. */
    public void sendLocationRequest(String dispatcher, String reqId, String xml) {
        send("name=" + dispatcher + ",reqid=" + reqId, xml);
    }

    // ---- requests from the client ----

    /** Whether the server got this request (recorded in {@link #requests} under its lock). */
    public synchronized boolean requested(String request) {
        return requests.contains(request);
    }

    public synchronized void request(Client c, String kind, String to, String text) {
        requests.add(kind + "|" + to + "|" + text);
        if (client != c || user == null) {
            return;
        }
        switch (kind) {
            case "modifyUserName":
                user.name = text;
                send("pttUserInfoUpt;OprType=1", "Cause=0");
                break;
            case "modifyUserPwd":
                boolean ok = user.password.equals(to) && text != null && text.length() >= 6;
                if (ok) {
                    user.password = text;
                    MmServer.addAccount(user.imsi, text, user.number);
                }
                send("pttUserInfoUpt;OprType=2", "Cause=" + (ok ? 0 : 1));
                break;
            case "queryGroupMemberInfo":
                String[] t = text.split(";");
                queryMembers(to, Integer.parseInt(t[0]), t[1]);
                break;
            case "setWorkGroupMDN":
                user.workGroup = text;
                break;
            case "sendGBCode":
                user.gbCode = text;
                break;
            case "startEmergAlarm":
                String dispatcher = to == null ? "" : to.replaceFirst("^sip:", "").replaceFirst("@.*$", "");
                boolean known = isDispatcher(dispatcher);
                send(known ? "pttEmergAlarm success;cause=0" : "pttEmergAlarm fail;cause=-1", "");
                break;
            default:
                break;
        }
    }

    /** Member query reply: "count;cur/total;group;[name:]number:status[:gbCode];..." per page (names for type 1); status 1 online, 2 offline. */
    private void queryMembers(String gmdn, int qryType, String repType) {
        Group g = group(gmdn);
        if (g == null) {
            send("pttInfoQry;QryType=" + qryType + ";Cause=1;GDN=" + gmdn + ";RepType=" + repType, "");
            return;
        }
        int pages = Math.max(1, (g.members.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        for (int p = 1; p <= pages; p++) {
            List<String> page = g.members.subList((p - 1) * PAGE_SIZE, Math.min(g.members.size(), p * PAGE_SIZE));
            StringBuilder sb = new StringBuilder(page.size() + ";" + p + "/" + pages + ";" + gmdn);
            for (String n : page) {
                Account a = accounts.get(n);
                boolean online = user != null && user.number.equals(n);
                sb.append(';');
                if (qryType == 1) {
                    sb.append(a != null ? a.name : "").append(':');
                }
                sb.append(n).append(':').append(online ? 1 : 2);
                if (a != null && a.gbCode != null) {
                    sb.append(':').append(a.gbCode);
                }
            }
            send("pttInfoQry;QryType=" + qryType + ";Cause=0;GDN=" + gmdn + ";RepType=" + repType, sb.toString());
        }
    }

    // ---- calls and floor ----

    private String callText(CallInfo ci) {
        return "InactiveTime:30;SpeakTime:60;From:" + ci.target + ";MDN:" + ci.caller + ";Name:" + ci.callerName + ";";
    }

    private void callEvent(CallInfo ci, String state, String message) {
        Client c;
        synchronized (this) {
            c = client;
        }
        if (c != null) {
            post(() -> c.onCall(ci, state, message));
        }
    }

    /** Outgoing call from the user to a group number or a member; returns the call id. */
    public synchronized long invite(Client c, String dest, int type, int prio, String sipCallId) {
        requests.add("invite|" + dest + "|" + type);
        CallInfo ci = new CallInfo();
        ci.callId = nextCallId++;
        ci.sipCallId = sipCallId;
        ci.type = type;
        ci.prio = prio;
        ci.caller = user != null ? user.number : null;
        ci.callerName = user != null ? user.name : null;
        ci.target = dest;
        ci.mediaPort = 20000 + (int) (ci.callId * 4);
        calls.put(sipCallId, ci);
        if (client != c || user == null) {
            callEvent(ci, "Error", "Cause:3;");
            calls.remove(sipCallId);
            return ci.callId;
        }
        Group g = group(dest);
        if (g != null || type == 80) {
            ci.connected = true;
            // The member who starts a group call holds the floor first.
            ci.speaker = ci.caller;
            callEvent(ci, "OutgoingProgress", "");
            callEvent(ci, "Connected", callText(ci));
        } else if (!accounts.containsKey(dest) && !isDispatcher(dest)) {
            calls.remove(sipCallId);
            // the call's progress comes first, then the refusal (30: called party does not exist); a refused call gets no call id
            ci.callId = 0;
            callEvent(ci, "OutgoingProgress", "");
            callEvent(ci, "Error", "Cause:30;");
        } else if (type == 1 || type == 10) {
            callEvent(ci, "OutgoingProgress", "");
            callEvent(ci, "OutgoingRinging", "");
            later(answerDelayMs, () -> answer(sipCallId));
        } else {
            ci.connected = true;
            callEvent(ci, "OutgoingProgress", "");
            callEvent(ci, "Connected", callText(ci));
        }
        return ci.callId;
    }

    private boolean isDispatcher(String number) {
        for (Dispatcher d : dispatchers) {
            if (d.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /** The other side of a ringing call answers. */
    public synchronized void answer(String sipCallId) {
        CallInfo ci = calls.get(sipCallId);
        if (ci != null && !ci.connected) {
            ci.connected = true;
            callEvent(ci, "Connected", callText(ci));
        }
    }

    /** A call toward the user: from a member to a group number (group call) or to the user (private/duplex). */
    public synchronized CallInfo callFrom(String from, String target, int type, int prio) {
        return callFrom(from, target, type, prio, 15);
    }

    /** The same, with the call priority the server gives the call (lower is higher). */
    public synchronized CallInfo callFrom(String from, String target, int type, int prio, int priority) {
        CallInfo ci = new CallInfo();
        ci.priority = priority;
        ci.callId = nextCallId++;
        ci.sipCallId = "srv-" + ci.callId;
        ci.type = type;
        ci.prio = prio;
        ci.caller = from;
        Account a = accounts.get(from);
        ci.callerName = a != null ? a.name : from;
        ci.target = target;
        ci.mediaPort = 20000 + (int) (ci.callId * 4);
        calls.put(ci.sipCallId, ci);
        callEvent(ci, "IncomingReceived", callText(ci));
        return ci;
    }

    public synchronized void accept(Client c, String sipCallId) {
        requests.add("accept|" + sipCallId + "|");
        CallInfo ci = calls.get(sipCallId);
        if (ci != null && !ci.connected) {
            ci.connected = true;
            callEvent(ci, "Connected", callText(ci));
            if (group(ci.target) != null || ci.type == 80) {
                // In a group call the caller speaks first; the user is told who speaks.
                ci.speaker = ci.caller;
                callEvent(ci, "CallUpdatedByRemote", "AlertType:0;MDN:" + ci.caller + ";Name:" + ci.callerName + ";SpeakTime:60;");
            }
        }
    }

    public synchronized void hangup(Client c, String sipCallId, int cause) {
        requests.add("hangup|" + sipCallId + "|" + cause);
        CallInfo ci = calls.remove(sipCallId);
        if (ci != null) {
            callEvent(ci, "CallEnd", "Cause:" + cause + ";");
        }
    }

    /** The other side ends the call. */
    public synchronized void remoteHangup(String sipCallId, int cause) {
        CallInfo ci = calls.remove(sipCallId);
        if (ci != null) {
            callEvent(ci, "CallEnd", "Cause:" + cause + ";");
        }
    }

    /** The user asks for (request) or gives back the floor. One speaker at a time. */
    public synchronized void floor(Client c, String sipCallId, boolean request) {
        requests.add("floor|" + sipCallId + "|" + request);
        CallInfo ci = calls.get(sipCallId);
        if (ci == null || user == null) {
            return;
        }
        if (request) {
            if (ci.speaker == null || ci.speaker.equals(user.number)) {
                ci.speaker = user.number;
                callEvent(ci, "CallUpdatedByRemote", "FloorRequestOk;SpeakTime:60;");
            } else {
                callEvent(ci, "CallUpdatedByRemote", "FloorRequestFailed;Cause:1;");
            }
        } else if (user.number.equals(ci.speaker)) {
            ci.speaker = null;
            callEvent(ci, "CallUpdatedByRemote", "FloorReleaseOk;");
        } else {
            callEvent(ci, "CallUpdatedByRemote", "FloorReleaseFailed;");
        }
    }

    /** Another member takes (or gives back) the floor; the user is told who speaks. */
    public synchronized void memberFloor(String sipCallId, String number, boolean take) {
        CallInfo ci = calls.get(sipCallId);
        if (ci == null) {
            return;
        }
        if (take) {
            boolean deprive = user != null && user.number.equals(ci.speaker);
            ci.speaker = number;
            if (deprive) {
                callEvent(ci, "CallUpdatedByRemote", "FloorDeprive;");
            }
            Account a = accounts.get(number);
            callEvent(ci, "CallUpdatedByRemote", "AlertType:0;MDN:" + number + ";Name:" + (a != null ? a.name : number) + ";SpeakTime:60;");
        } else if (number.equals(ci.speaker)) {
            ci.speaker = null;
            callEvent(ci, "CallUpdatedByRemote", "AlertType:1;MDN:" + number + ";FloorListen;");
        }
    }
}
