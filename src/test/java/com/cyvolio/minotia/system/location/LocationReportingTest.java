package com.cyvolio.minotia.system.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.MdsServer;
import standin.PttServer;

/** Issue 12 job 1: a dispatcher's location request from the PTT server starts reports to the MDS location server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationReportingTest {
    private GotaSystem gota;
    private PttServer server;
    private LocationManager locationManager;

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
        s.setStringSetting(44, "127.0.0.1");
        s.setIntSetting(45, MdsServer.start());
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gota = Robolectric.setupService(GotaSystem.class);
        waitFor(GotaSystem::isReady);
        gota.attach();
        waitFor(gota::isRegistered);
        MdsServer.reports.clear();
    }

    @After
    public void tearDown() {
        gota.dispose();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static String serverTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date(ms));
    }

    private static List<String> reportsOf(String number) {
        List<String> lines = new ArrayList<String>();
        synchronized (MdsServer.reports) {
            for (String line : MdsServer.reports) {
                if (line.startsWith(number + ";")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    @Test
    public void locationRequestReportsEachIntervalUntilCancelled() throws Exception {
        long now = System.currentTimeMillis();
        server.sendLocationRequest("30001", "7", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REPORT><LTR><START_TIME>"
                + serverTime(now) + "</START_TIME><STOP_TIME>" + serverTime(now + 3600000) + "</STOP_TIME><INTERVAL>5000</INTERVAL><GMT_OFF>+08</GMT_OFF></LTR></REPORT>");
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.2304);
            fix.setLongitude(121.4737);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis() + i * 1000);
            shadowOf(locationManager).simulateLocation(fix);
        }
        waitFor(() -> reportsOf("10001").size() >= 2);
        String line = reportsOf("10001").get(0);
        assertTrue(line, line.startsWith("10001;1;6;0;"));

        server.sendLocationRequest("30001", "7", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REPORT><LCTR><REQ_ID>7</REQ_ID></LCTR></REPORT>");
        waitFor(() -> GpsReportInfoUtils.getReportInterval(RuntimeEnvironment.getApplication()) == 0);
        int reported = reportsOf("10001").size();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals(reported, reportsOf("10001").size());
    }
}
