package com.cyvolio.minotia.system.d.mms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.MinotiaApp;
import com.minotia.main.call.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import standin.MmServer;

/** Issue 10, job 1: the messaging login follows the PTT service, a logout ends it, a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class MmsLoginTest {
    private static final String IMSI = "460010000010001";
    private GotaSystem gota;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(ctx).putInt("key_login_type", 1);
        ShadowLooper.idleMainLooper();
        gota = MinotiaApp.getGotaSystem();
        SignedIn.account();
        waitFor(GotaSystem::isReady);
    }

    @After
    public void tearDown() {
        MmServer.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void logsInWhenThePttServiceComesUpAndOut() throws Exception {
        gota.attach();
        waitFor(() -> gota.isMmsLoginReady());
        assertTrue(MmServer.isOnline("10001"));

        gota.detach(1, 1);
        waitFor(() -> !gota.isMmsLoginReady());
        waitFor(() -> !MmServer.isOnline("10001"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        gota.attach();
        waitFor(() -> gota.isMmsLoginReady());
        MmsManager.getInstance().logout(true);
        waitFor(() -> !gota.isMmsLoginReady());
        MmServer.addAccount(IMSI, "other", "10001");
        MmsManager.getInstance().login();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertFalse(gota.isMmsLoginReady());
        assertFalse(MmServer.isOnline("10001"));
    }
}
