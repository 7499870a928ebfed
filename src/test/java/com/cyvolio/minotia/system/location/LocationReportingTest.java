package com.cyvolio.minotia.system.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.minotia.dataprovider.SignInRecordHelper;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.signin.SignInInfo;
import com.cyvolio.minotia.system.signin.SignInManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import com.minotia.main.call.SignedIn;

import standin.MdsServer;
import standin.PttServer;

/** Issue 12 job 1: a dispatcher's location request from the PTT server starts reports to the MDS location server. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportingTest {
    private GotaSystem gota;
    private PttServer server;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        server = PttServer.start();
        gota = SignedIn.login();
        // the user info after registration starts the user's own periodic reporting (30 s)
        waitFor(() -> GpsReportInfoUtils.getReportInterval(ctx) == 30000);
        MdsServer.reports.clear();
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

    private static int positions(String number) {
        int n = 0;
        for (String line : reportsOf(number)) {
            n += line.split(";", -1).length >= 13 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void locationRequestReportsEachIntervalUntilCancelled() throws Exception {
        long now = System.currentTimeMillis();
        server.sendLocationRequest("30001", "7", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REPORT><LTR><START_TIME>"
                + serverTime(now) + "</START_TIME><STOP_TIME>" + serverTime(now + 3600000) + "</STOP_TIME><INTERVAL>5000</INTERVAL><GMT_OFF>+08</GMT_OFF></LTR></REPORT>");
        waitFor(() -> GpsReportInfoUtils.getReportInterval(RuntimeEnvironment.getApplication()) == 5000);
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int i = 1; i <= 4; i++) {
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f * i, true, true, true, false, 0f, false, 0f);
        }
        shadowOf(locationManager).simulateGnssStatus(sky.build());
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.2304 + i * 0.0001);
            fix.setLongitude(121.4737);
            fix.setAccuracy(10);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            Thread.sleep(50);
        }
        waitFor(() -> positions("10001") >= 2);
        String[] line = MdsServer.latest.get("10001");
        assertEquals("6", line[2]);
        assertEquals("3123060.000", line[7]);
        assertEquals("12147370.000", line[9]);

        server.sendLocationRequest("30001", "7", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REPORT><LCTR><REQ_ID>7</REQ_ID></LCTR></REPORT>");
        waitFor(() -> GpsReportInfoUtils.getReportInterval(RuntimeEnvironment.getApplication()) == 0);
        Thread.sleep(1500); // a report already queued for the UDP sender still goes out
        int reported = reportsOf("10001").size();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals(reported, reportsOf("10001").size());
    }

    @Test
    public void locationRequestWithGpsOffSendsTheInisGpsOnAction() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        long now = System.currentTimeMillis();
        server.sendLocationRequest("30001", "8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REPORT><LTR><START_TIME>"
                + serverTime(now) + "</START_TIME><STOP_TIME>" + serverTime(now + 3600000) + "</STOP_TIME><INTERVAL>5000</INTERVAL><GMT_OFF>+08</GMT_OFF></LTR></REPORT>");
        // the ini's [GPS] section names the vendor's on action: it goes out, not the location settings
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.GPS_ON".equals(i.getAction())));
    }

    @Test
    public void signInSendsTheFixAndStoresTheServersAnswer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BaiduLocationManager here = new BaiduLocationManager(ctx, BaiduLocationManager.MODE_SIGN_IN,
                new BaiduLocationManager.BaiduLocationCallback() {
                    @Override
                    public void onLocationFound() {
                    }

                    @Override
                    public void onLocationLost() {
                    }
                });
        here.start(3000);
        SignedIn.gpsFix(locationManager);
        ShadowLooper.idleMainLooper();
        assertTrue(here.isLocated());
        final List<Long> answers = new ArrayList<Long>();
        SignInManager.getInstance().addListener((result, time) -> answers.add(result == 0 ? time : -1L));

        gota.signIn(here);
        waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0) > 0);
        String[] report = MdsServer.latest.get("10001");
        assertEquals("7", report[2]);
        assertEquals(3123040, Double.parseDouble(report[7]), 2);
        List<SignInInfo> records = SignInRecordHelper.getInstance().queryOneDayRecords(DateUtils2.formatDateMillis(answers.get(0)), "10001");
        assertEquals(1, records.size());
        // stored with the position the sign-in was sent with, each in its own column
        assertEquals(31.2304, records.get(0).getLatitude(), 0.001);
        assertEquals(121.4737, records.get(0).getLongitude(), 0.001);
        here.stop();
    }
}
