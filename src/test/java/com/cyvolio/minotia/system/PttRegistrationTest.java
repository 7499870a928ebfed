package com.cyvolio.minotia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.PubDefine;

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

import standin.PttServer;

/** Issue 4: GotaSystem starts the LTE module and registers with the PTT server through attach(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PttRegistrationTest {
    private GotaSystem gota;
    private PttServer server;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GotaSystem.setGloablContext(ctx);
        SettingsStore.getInstance(ctx).putBoolean("autoreg", false);
        SettingsStore.getInstance(ctx).putBoolean("supportMM", false);
        SettingsStore.getInstance(ctx).putInt("key_login_type", 1);
        server = PttServer.start();
        GotaSettings s = GotaSettings.getInstance();
        s.setStringSetting(40, "10001");
        s.setStringSetting(39, "123456");
        s.setStringSetting(35, "127.0.0.1");
        s.setIntSetting(37, PttServer.DEFAULT_PORT);
        HandlerThread t = new HandlerThread("test");
        t.start();
        handler = new Handler(t.getLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                events.add(((AsyncResult) msg.obj).userObj);
            }
        };
        gota = Robolectric.setupService(GotaSystem.class);
        for (int i = 0; i < 100 && !GotaSystem.isReady(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("GotaSystem ready", GotaSystem.isReady());
        gota.registerForRegisterStatusEvent(handler, 1, null);
    }

    @After
    public void tearDown() {
        gota.dispose();
        handler.getLooper().quit();
    }

    private PubDefine.Flags nextStatus() throws InterruptedException {
        Object o = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("registration status", o);
        return (PubDefine.Flags) o;
    }

    @Test
    public void attachRegistersAndSavesTheReply() throws Exception {
        gota.attach();
        PubDefine.Flags status = nextStatus();
        assertEquals(0, status.flagA);
        assertTrue(gota.isRegistered());
        assertEquals("460010000010001", GotaSettings.getInstance().getLteLastImsi());
        assertEquals("127.0.0.1", GotaSettings.getInstance().getMmServerIp());
    }
}
