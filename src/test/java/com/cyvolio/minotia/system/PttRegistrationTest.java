package com.cyvolio.minotia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.model.PubDefine;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.linphone.LinphoneManager;

import standin.HttpStandIn;
import standin.PttServer;

/** Issue 4: GotaSystem starts the LTE module and registers with the PTT server through attach(). */
@RunWith(RobolectricTestRunner.class)
public class PttRegistrationTest {
    private PttTestBed bed;
    private GotaSystem gota;
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        bed = new PttTestBed();
        gota = bed.gota;
        server = bed.server;
    }

    @After
    public void tearDown() {
        bed.close();
    }

    private PubDefine.Flags nextStatus() throws InterruptedException {
        return (PubDefine.Flags) bed.next(1).userObj;
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        PttTestBed.await(what, condition);
    }

    private boolean registerRetryArmed() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.minotia.system.lte.sip.REGISTER_ALARM_RECEIVER".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startAnnouncesTheServiceAndAttachRegistersWithTheReplySaved() throws Exception {
        assertTrue(bed.broadcastSent("com.cyvolio.action.SERVICE_COMPLETED"));
        gota.attach();
        PubDefine.Flags status = nextStatus();
        assertEquals(0, status.flagA);
        assertTrue(gota.isRegistered());
        assertEquals("10001", server.registeredUser().number);
        assertEquals("460010000010001", GotaSettings.getInstance().getLteLastImsi());
        assertEquals("127.0.0.1", GotaSettings.getInstance().getMmServerIp());
        assertEquals(HttpStandIn.port(), SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getInt("MDSHttpPort", 0));
        assertTrue("re-register armed for the life time", registerRetryArmed());
    }

    @Test
    public void detachLogsOut() throws Exception {
        gota.attach();
        assertEquals(0, nextStatus().flagA);
        gota.detach(1, 0);
        await("logged out at the server", () -> server.registeredUser() == null);
        assertFalse(registerRetryArmed());
    }

    @Test
    public void wrongPasswordComesBackAsItsCause() throws Exception {
        GotaSettings.getInstance().setStringSetting(39, "654321");
        gota.attach();
        PubDefine.Flags status = nextStatus();
        assertEquals(1, status.flagA);
        assertEquals(6, status.flagB);
        assertFalse(gota.isRegistered());
    }

    @Test
    public void unknownAccountComesBackAsItsCauseAndStopsRetrying() throws Exception {
        GotaSettings.getInstance().setStringSetting(40, "19999");
        gota.attach();
        PubDefine.Flags status = nextStatus();
        assertEquals(1, status.flagA);
        assertEquals(167, status.flagB);
        assertFalse(registerRetryArmed());
    }

    @Test
    public void failedHeartbeatsRegisterAgain() throws Exception {
        gota.attach();
        assertEquals(0, nextStatus().flagA);
        server.restart();
        await("registered again after three failed heartbeats", () -> server.registeredUser() != null);
    }

    @Test
    public void kickOutFromTheServerComesBackAsItsCause() throws Exception {
        gota.attach();
        assertEquals(0, nextStatus().flagA);
        server.kick(166);
        assertEquals(166, nextStatus().flagB);
        assertFalse(gota.isRegistered());
    }

    @Test
    public void newNetworkLogsInAgainThroughTheRedirectAndLostNetworkLogsOut() throws Exception {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).putInt("key_login_type", 0);
        GotaSettings.getInstance().setStringSetting(36, "127.0.0.1:" + HttpStandIn.start());
        GotaSettings.getInstance().setStringSetting(35, "127.0.0.2");
        gota.attach();
        assertEquals(1, nextStatus().flagA);
        assertTrue("an unreachable server is tried again", registerRetryArmed());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinphoneManager.getInstance().connectivityChanged(cm, false);
        LinphoneManager.getInstance().connectivityChanged(cm, true);
        await("registered through the redirect", () -> server.registeredUser() != null);
        assertEquals("127.0.0.1", GotaSettings.getInstance().getServiceIp());
        LinphoneManager.getInstance().connectivityChanged(cm, false);
        await("logged out", () -> server.registeredUser() == null);
    }
}
