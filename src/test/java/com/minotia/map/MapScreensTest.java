package com.minotia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.location.GpsReportInfoUtils;
import com.cyvolio.minotia.system.location.ReportCodec;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.main.call.SignedIn;
import com.minotia.main.message.LocationMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MdsServer;
import standin.PttServer;

/** Issue 13 jobs 1-3: the member map, showing a received location, sending my location. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    private int udpPort;

    @Before
    public void setUp() throws Exception {
        SignedIn.login();
        // the MDS server the registration reply named
        udpPort = GotaSettings.getInstance().getMdsServerPort();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Another terminal's position report reaching the MDS server. */
    private void report(String number, double lat, double lng) throws Exception {
        GpsReportInfoUtils.GpsInfo info = new GpsReportInfoUtils.GpsInfo();
        info.localTime = "20261216120000";
        info.setLatitude(lat);
        info.setLongitude(lng);
        byte[] line = ReportCodec.buildReportLine(info, number, 1).getBytes();
        byte[] frame = new byte[line.length + 5];
        System.arraycopy(line, 0, frame, 5, line.length);
        ReportCodec.writeHeader(frame, (short) frame.length);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), udpPort));
        }
        waitFor(() -> MdsServer.latest.containsKey(number));
    }

    @Test
    public void memberMapShowsTheListedMembersAndRefreshes() throws Exception {
        report("10002", 31.2304, 121.4737);
        report("10003", 31.2404, 121.4837);
        Activity temp = Robolectric.setupActivity(Activity.class);
        MapActivity.startForUserList(temp, new ArrayList<String>(Arrays.asList("10002", "10003", "10004")));
        Intent open = shadowOf(temp).getNextStartedActivity();
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        waitFor(() -> map.markerManager.locations.size() == 2);
        // a marker is named by the member's account name
        assertEquals("Bob", map.markerManager.locations.get(0).name);
        report("10004", 31.2504, 121.4937);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> map.markerManager.locations.size() == 3);
        // an incoming duplex call waits with the incoming text
        PttServer.start().callFrom("10003", "10001", 1, 0);
        TextView status = map.findViewById(R.id.tv_workgroup_status);
        waitFor(() -> map.getString(R.string.duplex_calling_in).equals(status.getText().toString()));
        MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
    }

    @Test
    public void receivedLocationGoesToAMapAppOrSaysNoneIsThere() {
        LocationMsg msg = new LocationMsg("Gate", new com.baidu.mapapi.model.LatLng(31.2364, 121.4804));
        ShowLocationActivity show = Robolectric.buildActivity(ShowLocationActivity.class,
                new Intent().putExtra("location", msg)).setup().get();
        assertEquals("Gate", ((TextView) show.findViewById(R.id.my_address)).getText().toString());
        show.findViewById(R.id.start_navigation).performClick();
        PopupWindow choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choices.getContentView().findViewById(R.id.gaode_map).performClick();
        assertEquals(show.getString(R.string.gaode_map_uninstall), ShadowToast.getTextOfLatestToast());

        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(show.getPackageManager()).installPackage(amap);
        ComponentName navi = new ComponentName("com.autonavi.minimap", "com.autonavi.minimap.Navi");
        shadowOf(show.getPackageManager()).addActivityIfNotPresent(navi);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("androidamap");
        shadowOf(show.getPackageManager()).addIntentFilterForActivity(navi, filter);
        show.findViewById(R.id.start_navigation).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gaode_map).performClick();
        Intent started = shadowOf(show).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.getDataString(), started.getDataString().startsWith("androidamap://navi?"));
    }

    @Test
    public void sendLocationReturnsThePickedPointAndASnapshot() throws Exception {
        final SendLocationActivity send = Robolectric.setupActivity(SendLocationActivity.class);
        LocationManager lm = (LocationManager) send.getSystemService("location");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SignedIn.gpsFix(lm);
        final ListView list = send.findViewById(R.id.address_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0 && send.findViewById(R.id.tv_send).isEnabled());
        send.findViewById(R.id.tv_send).performClick();
        waitFor(() -> send.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        Intent result = shadowOf(send).getResultIntent();
        assertNotNull(result.getParcelableExtra("location"));
        assertTrue(new java.io.File(result.getStringExtra("snapshot")).exists());
    }
}
