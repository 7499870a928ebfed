package com.cyvolio.minotia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cyvolio.minotia.dataprovider.CallLogHelper;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.Event;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.StatePair;
import com.minotia.R;
import com.minotia.main.call.SignedIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.PttServer;

/** Issue 7: calls and floor control through GotaSystem's call requests and call-status events, in the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class PttCallTest {
    private GotaSystem gota;
    private PttServer server;
    private Handler handler;
    private final BlockingQueue<StatePair> states = new LinkedBlockingQueue<StatePair>();
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

    @Before
    public void setUp() throws Exception {
        server = PttServer.start();
        server.calls.clear();
        server.requests.clear();
        // The network is up: the system's sticky connectivity broadcast reaches the service as it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        gota = SignedIn.login();
        HandlerThread t = new HandlerThread("test");
        t.start();
        handler = new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object o = ((AsyncResult) msg.obj).userObj;
                if (msg.what == 1) {
                    states.add((StatePair) o);
                } else {
                    events.add((Event) o);
                }
            }
        };
        gota.registerForCallStatusEvent(handler, 1, null);
        gota.registerForCallTempEvent(handler, 2, null);
    }

    @After
    public void tearDown() {
        handler.getLooper().quit();
    }

    /** Waits for the next call state and checks it. */
    private CallRecord2 next(Status expected) throws InterruptedException {
        StatePair p = states.poll(10, TimeUnit.SECONDS);
        assertNotNull("call state " + expected, p);
        assertEquals(expected, p.to);
        return p.listener;
    }

    /** Waits for the next call event of the given type and returns its payload. */
    private Object event(int type) throws InterruptedException {
        for (Event e = events.poll(10, TimeUnit.SECONDS); e != null; e = events.poll(10, TimeUnit.SECONDS)) {
            if (e.eventType == type) {
                return e.payload;
            }
        }
        throw new AssertionError("no call event " + type);
    }


    private String currentSipCallId() {
        return server.calls.keySet().iterator().next();
    }

    @Test
    public void groupCallFloorAndHangup() throws Exception {
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        next(Status.LTEWAITING);
        // The caller holds the floor first; with the PTT key up it is given back.
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        // PTT key down: the floor is requested and granted.
        gota.requestFloor();
        gota.setPttSosStatus(true);
        next(Status.LTESPEAK);
        // PTT key up: the floor is released and the call stays up.
        gota.setPttSosStatus(false);
        gota.releasePTT();
        next(Status.LTEIDLE);
        // Another member speaks: the app listens and knows who.
        server.memberFloor(currentSipCallId(), "10002", true);
        CallRecord2 record = next(Status.LTELISTEN);
        assertEquals("10002", record.speakNum);
        // While the member speaks, a floor request is refused with its cause.
        events.clear();
        gota.requestFloor();
        gota.setPttSosStatus(true);
        assertEquals(1, event(21));
        gota.setPttSosStatus(false);
        String sip = currentSipCallId();
        gota.hangupLTEGroupCall();
        next(Status.LTEDEFAULT);
        assertTrue(server.requested("hangup|" + sip + "|0"));
    }

    @Test
    public void unansweredFloorRequestTimesOut() throws Exception {
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        // The server has lost the call, so the floor request gets no answer.
        synchronized (server) {
            server.calls.clear();
        }
        events.clear();
        long start = SystemClock.uptimeMillis();
        gota.requestFloor();
        gota.setPttSosStatus(true);
        // The request timer runs on the app's clock, which waitFor moves on.
        final Event[] timeout = new Event[1];
        SignedIn.waitFor(() -> {
            for (Event e = events.poll(); e != null && timeout[0] == null; e = events.poll()) {
                timeout[0] = e.eventType == 5 ? e : null;
            }
            return timeout[0] != null;
        });
        assertEquals(0, timeout[0].payload);
        assertTrue(SystemClock.uptimeMillis() - start >= 4000);
        assertTrue(states.isEmpty());
    }

    @Test
    public void incomingGroupCallListensToTheCaller() throws Exception {
        PttServer.CallInfo in = server.callFrom("10002", "20001", 3, 0);
        next(Status.LTEWAITING);
        CallRecord2 record = next(Status.LTELISTEN);
        assertEquals("20001", record.callNum);
        assertEquals("10002", record.speakNum);
        server.memberFloor(in.sipCallId, "10002", false);
        next(Status.LTEIDLE);
        server.remoteHangup(in.sipCallId, 0);
        next(Status.LTEDEFAULT);
    }

    @Test
    public void hangUpMatchesTheCallKindAndExitEndsAGroupCall() throws Exception {
        // With the PTT key held the caller keeps the floor it starts with.
        gota.setPttSosStatus(true);
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        // A private-call hang-up leaves a group call alone; leaving the group ends it.
        gota.hangupLTEPrivateCall();
        gota.exitLTEGroupCall();
        next(Status.LTEDEFAULT);
        int hangups = 0;
        synchronized (server) {
            for (String r : server.requests) {
                hangups += r.startsWith("hangup|") ? 1 : 0;
            }
        }
        assertEquals(1, hangups);
    }

    @Test
    public void privateCallOutgoingAndIncoming() throws Exception {
        // 19999 is no account: the server refuses the call, which ends at once with its cause (30) and the app's tip
        gota.makeLTECall(CallRecord2.create("19999", 3, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTEDEFAULT);
        assertEquals(30, ((Number) event(21)).intValue());
        SignedIn.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.btrunc_cause_calledparty_not_exist)
                .equals(ShadowToast.getTextOfLatestToast()));
        // and the next call goes out
        gota.makeLTECall(CallRecord2.create("10002", 0, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        gota.hangupLTEPrivateCall();
        next(Status.LTEDEFAULT);
        // An incoming private PTT call is taken and listened to; the other side ends it.
        PttServer.CallInfo in = server.callFrom("10002", "10001", 2, 0);
        next(Status.LTEWAITING);
        CallRecord2 record = next(Status.LTELISTEN);
        assertEquals(1, record.callDirection);
        server.remoteHangup(in.sipCallId, 0);
        next(Status.LTEDEFAULT);
    }

    @Test
    public void duplexCallOutgoingAndIncoming() throws Exception {
        gota.makeLTECall(CallRecord2.create("10002", 3, 0, 0, 0));
        next(Status.LTEWAITING);
        // Ringing at the other side, then it answers; it also hangs up.
        assertEquals("10002", ((CallRecord2) event(14)).callNum);
        next(Status.LTECONNECT);
        server.remoteHangup(currentSipCallId(), 0);
        next(Status.LTEDEFAULT);
        // Incoming: answered, then hung up here.
        PttServer.CallInfo in = server.callFrom("10002", "10001", 1, 0);
        next(Status.LTEWAITING);
        gota.acceptLTECall();
        next(Status.LTECONNECT);
        gota.hangupLTEPrivateCall();
        next(Status.LTEDEFAULT);
        assertTrue(server.requested("hangup|" + in.sipCallId + "|0"));
        // Incoming: rejected while it rings.
        server.callFrom("10003", "10001", 1, 0);
        next(Status.LTEWAITING);
        gota.rejectLTECall();
        next(Status.LTEDEFAULT);
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void endedCallsLeaveTheirCallLogRows() throws Exception {
        CallLogHelper callLog = new CallLogHelper(RuntimeEnvironment.getApplication());
        // A group call placed here and hung up: an outgoing row.
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        gota.hangupLTEGroupCall();
        next(Status.LTEDEFAULT);
        SignedIn.waitFor(() -> callLog.getCallCount(PubDefine.CallFilter.OUTGOING) == 1);
        // An incoming private call the other side ends: an incoming row.
        PttServer.CallInfo in = server.callFrom("10002", "10001", 2, 0);
        next(Status.LTEWAITING);
        next(Status.LTELISTEN);
        server.remoteHangup(in.sipCallId, 0);
        next(Status.LTEDEFAULT);
        SignedIn.waitFor(() -> callLog.getCallCount(PubDefine.CallFilter.INCOMING) == 1);
        // An incoming duplex call whose caller gives up while it rings: one missed row only.
        in = server.callFrom("10002", "10001", 1, 0);
        next(Status.LTEWAITING);
        server.remoteHangup(in.sipCallId, 0);
        next(Status.LTEDEFAULT);
        SignedIn.waitFor(() -> callLog.getCallCount(PubDefine.CallFilter.MISSED) == 1);
        assertEquals(1, callLog.getCallCount(PubDefine.CallFilter.INCOMING));
    }

    @Test
    public void tempGroupCallToChosenMembers() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\r\n<ptttempgrpinfolist Num=\"2\">\r\n<UDN utype=\"1\">10002</UDN>\r\n"
                + "<UDN utype=\"1\">10003</UDN>\r\n</ptttempgrpinfolist>";
        gota.makeLTECall(CallRecord2.createWithXml(xml, "application/ptttempgroupcall+xml", null, 4, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        assertTrue(server.requested("invite|10002,10003|80"));
        gota.hangupLTETempGrpCall();
        next(Status.LTEDEFAULT);
    }

    @Test
    public void privateCallPreemptsGroupCall() throws Exception {
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        String group = currentSipCallId();
        server.callFrom("10002", "10001", 2, 0);
        next(Status.LTEDEFAULT);
        SignedIn.waitFor(() -> server.requested("hangup|" + group + "|6"));
        next(Status.LTEWAITING);
        assertEquals("10002", next(Status.LTELISTEN).callNum);
    }

    @Test
    public void busyPrivateCallIsDeclined() throws Exception {
        gota.makeLTECall(CallRecord2.create("10002", 0, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        PttServer.CallInfo busy = server.callFrom("10003", "10001", 2, 0);
        assertEquals("10003", ((PubDefine.NumberEntry) event(11)).number);
        SignedIn.waitFor(() -> server.requested("hangup|" + busy.sipCallId + "|6"));
        assertTrue(states.isEmpty());
    }

    @Test
    public void higherPriorityCallIsOfferedThenRejectedOrAccepted() throws Exception {
        gota.makeLTECall(CallRecord2.create("10002", 0, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        String current = currentSipCallId();
        // A private call of a higher priority (1) is offered; rejected, it is declined and the call goes on.
        PttServer.CallInfo high = server.callFrom("10003", "10001", 2, 0, 1);
        assertEquals("10003", ((PubDefine.CallTypeInfo) event(24)).groupNum);
        gota.rejectLTEHighCall();
        SignedIn.waitFor(() -> server.requested("hangup|" + high.sipCallId + "|2"));
        assertTrue(states.isEmpty());
        // Offered again and accepted: the current call ends (cause 3) and the new one is taken.
        server.callFrom("10003", "10001", 2, 0, 1);
        event(24);
        gota.acceptLTEHighCall();
        next(Status.LTEDEFAULT);
        assertTrue(server.requested("hangup|" + current + "|3"));
        next(Status.LTEWAITING);
        assertEquals("10003", next(Status.LTELISTEN).callNum);
    }

    @Test
    public void telephonyCallEndsThePttCallAndResetsTheWorkGroup() throws Exception {
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        next(Status.LTEWAITING);
        next(Status.LTESPEAK);
        next(Status.LTEIDLE);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        next(Status.LTEDEFAULT);
        server.requests.clear();
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && !server.requested("setWorkGroupMDN|null|20001"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.requested("setWorkGroupMDN|null|20001"));
    }
}
