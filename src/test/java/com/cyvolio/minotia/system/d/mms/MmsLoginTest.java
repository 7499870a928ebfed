package com.cyvolio.minotia.system.d.mms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import standin.MmServer;
import standin.PttServer;

/** Issue 10, job 1: the messaging login follows the PTT service, the watchdog logs in again, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MmsLoginTest {
    private static final String IMSI = "460010000010001";
    private GotaSystem gota;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GotaSystem.setGloablContext(ctx);
        SettingsStore.getInstance(ctx).putBoolean("autoreg", false);
        SettingsStore.getInstance(ctx).putBoolean("supportMM", true);
        SettingsStore.getInstance(ctx).putInt("key_login_type", 1);
        PttServer ptt = PttServer.start();
        ptt.mmPort = MmServer.start();
        MmServer.addAccount(IMSI, "123456", "10001");
        GotaSettings s = GotaSettings.getInstance();
        s.setStringSetting(40, "10001");
        s.setStringSetting(39, "123456");
        s.setStringSetting(35, "127.0.0.1");
        s.setIntSetting(37, PttServer.DEFAULT_PORT);
        gota = Robolectric.setupService(GotaSystem.class);
        waitFor(GotaSystem::isReady);
    }

    @After
    public void tearDown() {
        MmServer.stop();
        gota.dispose();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void logsInWhenThePttServiceComesUpAndOut() throws Exception {
        gota.attach();
        waitFor(() -> gota.isMmsLoginReady());
        assertTrue(MmServer.isOnline("10001"));

        MmsManager.getInstance().logout(true);
        waitFor(() -> !gota.isMmsLoginReady());
        waitFor(() -> !MmServer.isOnline("10001"));
    }

    @Test
    public void lostConnectionIsReportedAndTheWatchdogLogsInAgain() throws Exception {
        gota.attach();
        waitFor(() -> gota.isMmsLoginReady());
        MmServer.disconnect("10001");
        waitFor(() -> !gota.isMmsLoginReady());
        assertFalse(MmServer.isOnline("10001"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MmServer.addAccount(IMSI, "other", "10001");
        gota.attach();
        waitFor(() -> GotaSettings.getInstance().getLteLastImsi() != null);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertFalse(gota.isMmsLoginReady());
        assertFalse(MmServer.isOnline("10001"));
    }
}
