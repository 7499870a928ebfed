package com.cyvolio.minotia.system;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.minotia.MinotiaApp;
import com.minotia.main.call.SignedIn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.PttServer;

/** GotaSystem as MinotiaApp starts and binds it, account 10001 set up for the PTT server stand-in, and a handler that collects events by what. */
class PttTestBed {
    final Context ctx = RuntimeEnvironment.getApplication();
    final PttServer server;
    final GotaSystem gota;
    private final Map<Integer, BlockingQueue<AsyncResult>> events = new HashMap<Integer, BlockingQueue<AsyncResult>>();
    final Handler handler;

    /** After MinotiaApp (TestMinotiaApp) has started and bound GotaSystem. */
    PttTestBed() throws Exception {
        server = PttServer.start();
        await("GotaSystem ready", () -> MinotiaApp.getGotaSystem() != null && broadcastSent("com.cyvolio.action.SERVICE_COMPLETED"));
        gota = MinotiaApp.getGotaSystem();
        SettingsStore.getInstance(ctx).putInt("key_login_type", 1);
        SignedIn.account();
        HandlerThread t = new HandlerThread("test");
        t.start();
        handler = new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                queue(msg.what).add((AsyncResult) msg.obj);
            }
        };
        // registration status events come under what 1
        gota.registerForRegisterStatusEvent(handler, 1, null);
    }

    synchronized BlockingQueue<AsyncResult> queue(int what) {
        BlockingQueue<AsyncResult> q = events.get(what);
        if (q == null) {
            q = new LinkedBlockingQueue<AsyncResult>();
            events.put(what, q);
        }
        return q;
    }

    /** The next event of this what; the app's clock runs on meanwhile (delayed messages come due). */
    AsyncResult next(int what) throws InterruptedException {
        AsyncResult ar = null;
        for (int i = 0; i < 200 && ar == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ar = queue(what).poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("event " + what, ar);
        return ar;
    }

    boolean broadcastSent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    void close() {
        handler.getLooper().quit();
    }
}
