package com.cyvolio.minotia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.Event;
import com.cyvolio.model.StatePair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.PttServer;

/** Issue 7: calls and floor control through GotaSystem's call requests and call-status events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PttCallTest {
    private GotaSystem gota;
    private PttServer server;
    private final BlockingQueue<StatePair> states = new LinkedBlockingQueue<StatePair>();
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GotaSystem.setGloablContext(ctx);
        SettingsStore.getInstance(ctx).putBoolean("autoreg", false);
        SettingsStore.getInstance(ctx).putBoolean("supportMM", false);
        SettingsStore.getInstance(ctx).putInt("key_login_type", 1);
        server = PttServer.start();
        server.calls.clear();
        GotaSettings s = GotaSettings.getInstance();
        s.setStringSetting(40, "10001");
        s.setStringSetting(39, "123456");
        s.setStringSetting(35, "127.0.0.1");
        s.setIntSetting(37, PttServer.DEFAULT_PORT);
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
        gota = Robolectric.setupService(GotaSystem.class);
        for (int i = 0; i < 100 && !GotaSystem.isReady(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        gota.registerForCallStatusEvent(handler, 1, null);
        gota.registerForCallTempEvent(handler, 2, null);
        gota.attach();
        for (int i = 0; i < 200 && !gota.isRegistered(); i++) {
            Thread.sleep(50);
        }
        assertTrue("registered", gota.isRegistered());
    }

    @After
    public void tearDown() {
        gota.dispose();
        handler.getLooper().quit();
    }

    /** Waits for the next call state and checks it. */
    private CallRecord2 next(Status expected) throws InterruptedException {
        StatePair p = states.poll(10, TimeUnit.SECONDS);
        assertNotNull("call state " + expected, p);
        assertEquals(expected, p.to);
        return p.listener;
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
        gota.hangupLTEGroupCall();
        next(Status.LTEDEFAULT);
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("hangup|"));
    }
}
