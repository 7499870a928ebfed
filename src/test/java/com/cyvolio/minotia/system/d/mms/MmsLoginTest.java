package com.cyvolio.minotia.system.d.mms;

import static com.minotia.main.message.MessageScreensTest.loginToMms;
import static com.minotia.main.message.MessageScreensTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvolio.minotia.system.GotaSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.MmServer;

/** Issue 10, job 1: the messaging login follows the PTT service, the watchdog logs in again, a logout ends it, a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class MmsLoginTest {
    private static final String IMSI = "460010000010001";
    private GotaSystem gota;

    @Before
    public void setUp() throws Exception {
        gota = loginToMms(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        MmServer.stop();
        // the PTT server's password again (wrongPasswordIsRefused changes it here)
        MmServer.addAccount(IMSI, "123456", "10001");
    }

    @Test
    public void logsInWhenThePttServiceComesUpAndOut() throws Exception {
        assertTrue(MmServer.isOnline("10001"));

        gota.detach(1, 1);
        waitFor(() -> !gota.isMmsLoginReady());
        waitFor(() -> !MmServer.isOnline("10001"));
    }

    @Test
    public void watchdogLogsInAgainAfter45sWithoutNewsFromTheServer() throws Exception {
        // the check runs 30 s after the login; by the wall clock nothing (login, ping) came for 46 s
        MmsManager.getInstance().setLastActivityTime(System.currentTimeMillis() - 46 * 1000);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> !gota.isMmsLoginReady());
        waitFor(() -> gota.isMmsLoginReady());
        assertTrue(MmServer.isOnline("10001"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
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
