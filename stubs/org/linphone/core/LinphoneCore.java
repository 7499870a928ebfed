// Stand-in for the vendor-modified Linphone core (PTT calls, floor, account and GPS requests); it talks to the
// PTT/SIP server stand-in standin.PttServer found at the registered host and port, and reports through its listener.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.PttServer;

public class LinphoneCore implements PttServer.Client {

    public enum GlobalState {
        GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown, GlobalNetworkup, GlobalNetworkdown
    }

    public static class RegistrationState {
        public static final RegistrationState RegistrationNone = new RegistrationState(0, "RegistrationNone");
        public static final RegistrationState RegistrationProgress = new RegistrationState(1, "RegistrationProgress");
        public static final RegistrationState RegistrationOk = new RegistrationState(2, "RegistrationOk");
        public static final RegistrationState RegistrationCleared = new RegistrationState(3, "RegistrationCleared");
        public static final RegistrationState RegistrationFailed = new RegistrationState(4, "RegistrationFailed");
        public static final RegistrationState HeartbeatOk = new RegistrationState(5, "HeartbeatOk");
        public static final RegistrationState HeartbeatFailed = new RegistrationState(6, "HeartbeatFailed");
        private static final RegistrationState[] VALUES = {RegistrationNone, RegistrationProgress, RegistrationOk,
                RegistrationCleared, RegistrationFailed, HeartbeatOk, HeartbeatFailed};
        private final int value;
        private final String name;

        private RegistrationState(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static RegistrationState fromInt(int value) {
            return VALUES[value];
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final LinphoneCoreListener listener;
    private final Map<String, LinphoneCall> calls = new HashMap<String, LinphoneCall>();
    private PttServer server;
    private String user, password, host;
    private int port;
    private long keepAlivePeriod;
    private volatile boolean registered;
    private ScheduledFuture<?> keepAliveTask;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LinphoneCoreTimer");
        t.setDaemon(true);
        return t;
    });
    private int videoDevice;
    private boolean micMuted;
    private int rtpMode;
    private int audioRecordingSource;

    public LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
        listener.globalState(this, GlobalState.GlobalOn, "Ready");
    }

    // ---- account and registration ----

    public void login(String user, String password, String host, int port) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        listener.registrationState(this, RegistrationState.RegistrationProgress, "Registration in progress");
        server = PttServer.find(host, port);
        if (server == null) {
            listener.registrationState(this, RegistrationState.RegistrationFailed, "io error");
            return;
        }
        server.register(this, user, password);
    }

    public void refreshRegisters() {
        if (server == null) {
            login(user, password, host, port);
        } else {
            server.register(this, user, password);
        }
    }

    public void logout() {
        if (server != null) {
            server.unregister(this);
        }
        registered = false;
    }

    public void keepAlive(String from, String to) {
        if (server != null) {
            server.keepAlive(this);
        } else {
            listener.registrationState(this, RegistrationState.HeartbeatFailed, "no server");
        }
    }

    /**
     * While logged in, a keep-alive goes to the server every period (ms); its answer comes back as
     * HeartbeatOk or HeartbeatFailed.
     */
    public synchronized void setKeepAlivePeriod(long period) {
        keepAlivePeriod = period;
        if (keepAliveTask != null) {
            keepAliveTask.cancel(false);
            keepAliveTask = null;
        }
        if (period > 0) {
            keepAliveTask = timer.scheduleAtFixedRate(() -> {
                if (server != null && registered) {
                    server.keepAlive(this);
                }
            }, period, period, TimeUnit.MILLISECONDS);
        }
    }

    public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
    }

    public void setLoader(int type, int value) {
    }

    // ---- account requests answered by SIP MESSAGE ----

    void send(String kind, String to, String text) {
        if (server != null) {
            server.request(this, kind, to, text);
        }
    }

    public LinphoneChatRoom createChatRoom(String to) {
        return new LinphoneChatRoom(this, to);
    }

    public void modifyUserName(String name) {
        send("modifyUserName", null, name);
    }

    public void modifyUserPwd(String oldPwd, String newPwd) {
        send("modifyUserPwd", oldPwd, newPwd);
    }

    public void queryGroupMemberInfo(String number, int type, int onlineType) {
        send("queryGroupMemberInfo", number, type + ";" + onlineType);
    }

    public void setWorkGroupMDN(String number) {
        send("setWorkGroupMDN", null, number);
    }

    public void sendGBCode(String to, String code) {
        send("sendGBCode", to, code);
    }

    public void reportGpsInfo(String line) {
        send("reportGpsInfo", null, line);
    }

    public void startEmergAlarm(String to) {
        send("startEmergAlarm", to, null);
    }

    // ---- calls ----

    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        int lt = url.lastIndexOf('<');
        int gt = url.lastIndexOf('>');
        if (lt < 0 || gt < lt) {
            throw new LinphoneCoreException("bad address " + url);
        }
        String uri = url.substring(lt + 1, gt);
        int colon = uri.indexOf(':');
        String rest = uri.substring(colon + 1);
        String userName = null;
        int at = rest.indexOf('@');
        if (at >= 0) {
            userName = rest.substring(0, at);
            rest = rest.substring(at + 1);
        }
        int pc = rest.lastIndexOf(':');
        try {
            return new LinphoneAddress(userName,
                    pc < 0 ? rest : rest.substring(0, pc), pc < 0 ? 5060 : Integer.parseInt(rest.substring(pc + 1)));
        } catch (NumberFormatException e) {
            throw new LinphoneCoreException("bad port " + url);
        }
    }

    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams();
    }

    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (server == null || to == null) {
            throw new LinphoneCoreException("not registered");
        }
        LinphoneCallParams p = params.copy();
        p.sipCallId = UUID.randomUUID().toString();
        p.callerMdn = user;
        p.name = to.getUserName();
        LinphoneCall call = new LinphoneCall(p, LinphoneCall.CallDirection.Outgoing, to.getUserName());
        synchronized (calls) {
            calls.put(p.sipCallId, call);
        }
        call.state = LinphoneCall.State.OutgoingInit;
        listener.callState(this, call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        String dest = to.getUserName();
        if (dest == null && p.xml != null) {
            // A temporary group call names its members in the body: <UDN utype="1">number</UDN>...
            StringBuilder members = new StringBuilder();
            for (String part : p.xml.split("</UDN>")) {
                int gt = part.lastIndexOf('>');
                if (part.contains("<UDN") && gt >= 0) {
                    members.append(members.length() > 0 ? "," : "").append(part.substring(gt + 1).trim());
                }
            }
            dest = members.toString();
        }
        p.onlineCallId = server.invite(this, dest, p.callType, p.prioAttribute, p.sipCallId);
        call.params.onlineCallId = p.onlineCallId;
        return call;
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        if (server != null && call != null) {
            server.accept(this, call.params.sipCallId);
        }
    }

    public void terminateCall(LinphoneCall call) {
        if (server != null && call != null) {
            server.hangup(this, call.params.sipCallId, call.callCause);
        }
    }

    public void declineCall(LinphoneCall call) {
        terminateCall(call);
    }

    public void pttFloor(LinphoneCall call, int request) {
        if (server != null && call != null) {
            server.floor(this, call.params.sipCallId, request == 1);
        }
    }

    // ---- media (no media engine: values are kept) ----

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public void setRtpEnable(int mode) {
        rtpMode = mode;
    }

    public void setNetinfo(int type, String ip, int port1, int port2) {
    }

    public void setAmrParam(int port, int format, int codec) {
    }

    public void setMediaConsultInfo(long callId, String number) {
    }

    public LinphoneCall setPttCall(int mediaType, int direction) {
        synchronized (calls) {
            for (LinphoneCall c : calls.values()) {
                return c;
            }
        }
        // The media session outlives a call that has just ended.
        return new LinphoneCall(new LinphoneCallParams(), LinphoneCall.CallDirection.Outgoing, null);
    }

    public void setSampleRate(int rate) {
    }

    public void setDisplaySize(int w, int h, int dw, int dh) {
    }

    public void initCapture() {
    }

    public void restartAudioStream() {
    }

    public void setVideoDevice(int id) {
        videoDevice = id;
    }

    public int getVideoDevice() {
        return videoDevice;
    }

    public void setVideoWindow(Object window) {
    }

    public void setPreviewWindow(Object window) {
    }

    public void setAudioRecordingSource(int source) {
        audioRecordingSource = source;
    }

    public void startRecording(String path) {
        listener.displayStatus(this, "Record start.");
    }

    public void stopRecording() {
        listener.displayStatus(this, "Record complete.");
    }

    public void takeSnapshot(String path) {
        listener.displayStatus(this, path);
    }

    public void destroy() {
        logout();
        timer.shutdownNow();
        listener.globalState(this, GlobalState.GlobalOff, "Off");
    }

    // ---- PttServer.Client: what the server sends ----

    @Override
    public void onRegistration(int state, String message) {
        // Keep-alives go out from a successful registration until it is cleared or fails.
        if (state == 2) {
            registered = true;
        } else if (state == 3 || state == 4) {
            registered = false;
        }
        listener.registrationState(this, RegistrationState.fromInt(state), message);
    }

    @Override
    public void onMessage(String from, String url, String text) {
        listener.messageReceived(this, new LinphoneAddress(from, host, port), new LinphoneChatMessage(text, url));
    }

    @Override
    public void onCall(PttServer.CallInfo info, String state, String message) {
        LinphoneCall call;
        synchronized (calls) {
            call = calls.get(info.sipCallId);
            if (call == null) {
                LinphoneCallParams p = new LinphoneCallParams();
                p.sipCallId = info.sipCallId;
                p.onlineCallId = info.callId;
                p.callType = info.type;
                p.prioAttribute = info.prio;
                p.callerMdn = info.caller;
                p.name = info.callerName;
                call = new LinphoneCall(p, LinphoneCall.CallDirection.Incoming, info.caller);
                calls.put(info.sipCallId, call);
            }
        }
        call.remotePort = info.mediaPort;
        // The server's answer can come before invite has returned the call id.
        call.params.onlineCallId = info.callId;
        call.params.priority = info.priority;
        LinphoneCall.State s = LinphoneCall.State.valueOf(state);
        call.state = s;
        listener.callState(this, call, s, message);
        if (s == LinphoneCall.State.CallEnd || s == LinphoneCall.State.Error) {
            synchronized (calls) {
                calls.remove(info.sipCallId);
            }
            call.state = LinphoneCall.State.CallReleased;
            listener.callState(this, call, LinphoneCall.State.CallReleased, "Call released");
        }
    }
}
