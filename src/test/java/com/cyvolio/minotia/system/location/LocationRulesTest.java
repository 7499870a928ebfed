package com.cyvolio.minotia.system.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Issue 12: the fix filters of the Baidu path and the coordinate conversions. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    private int found;
    private int lost;
    private long fixTime = System.currentTimeMillis();

    @Test
    public void conversionsInvertEachOtherAndStopAtChinasBox() {
        GeoPoint gcj = CoordinateTransform.wgs84ToGcj02(31.2304, 121.4737);
        GeoPoint wgs = CoordinateTransform.gcj02ToWgs84(gcj.getLatitude(), gcj.getLongitude());
        assertEquals(31.2304, wgs.getLatitude(), 2e-5);
        assertEquals(121.4737, wgs.getLongitude(), 2e-5);
        GeoPoint bd = CoordinateTransform.gcj02ToBd09(gcj.getLatitude(), gcj.getLongitude());
        GeoPoint back = CoordinateTransform.bd09ToGcj02(bd.getLatitude(), bd.getLongitude());
        assertEquals(gcj.getLatitude(), back.getLatitude(), 5e-6);
        assertEquals(gcj.getLongitude(), back.getLongitude(), 5e-6);
        assertNull(CoordinateTransform.wgs84ToGcj02(48.8566, 2.3522));
        assertEquals(2.3522, CoordinateTransform.wgs84ToGcj02Lenient(48.8566, 2.3522).getLongitude(), 0);
    }

    private void fix(LocationManager lm, String provider, double lat) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(121.4737);
        l.setAccuracy(20);
        fixTime += 5000;
        l.setTime(fixTime);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void baiduFixesThatJumpAreRejectedUntilConfirmed() {
        Context ctx = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BaiduLocationManager baidu = new BaiduLocationManager(ctx, BaiduLocationManager.MODE_NORMAL,
                new BaiduLocationManager.BaiduLocationCallback() {
                    @Override
                    public void onLocationFound() {
                        found++;
                    }

                    @Override
                    public void onLocationLost() {
                        lost++;
                    }
                });
        baidu.start(3000);
        fix(lm, LocationManager.GPS_PROVIDER, 31.2304);
        assertEquals(1, found);
        // a network fix 1.1 km away 5 s later: another provider jumping far
        fix(lm, LocationManager.NETWORK_PROVIDER, 31.2404);
        assertEquals(1, lost);
        assertEquals(31.2304, baidu.getWgs84Lat(), 1e-4);
        // 2.2 km in 10 s is too fast, until the next fix lies near it
        fix(lm, LocationManager.GPS_PROVIDER, 31.2504);
        assertEquals(2, lost);
        fix(lm, LocationManager.GPS_PROVIDER, 31.2505);
        assertEquals(2, found);
        assertEquals(31.2505, baidu.getWgs84Lat(), 1e-4);
        baidu.stop();
    }
}
