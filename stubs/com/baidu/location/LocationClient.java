// Stand-in for the Baidu location SDK's LocationClient: takes fixes from Android's LocationManager and hands them on as BDLocation (GCJ-02, or BD-09 for coorType "bd09ll").
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private Handler handler;
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
        if (started) {
            locationManager.removeUpdates(fixListener);
            requestUpdates();
        }
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        started = true;
        requestUpdates();
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(fixListener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Asks for one fix now: 0 when asked, 1 when the client is not started, 2 without a listener.
     * The newest fix Android knows is handed on, if any.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        if (listeners.isEmpty()) {
            return 2;
        }
        final Location last = newestKnown();
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(last);
                }
            });
        }
        return 0;
    }

    private void requestUpdates() {
        long span = Math.max(option.scanSpan, 1000);
        for (String provider : providers()) {
            try {
                locationManager.requestLocationUpdates(provider, span, 0, fixListener, handler.getLooper());
            } catch (RuntimeException e) {
                // provider missing or not permitted: no fixes from it
            }
        }
    }

    private String[] providers() {
        return option.openGps ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER};
    }

    private Location newestKnown() {
        Location newest = null;
        for (String provider : providers()) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (RuntimeException e) {
                // provider missing or not permitted
            }
        }
        return newest;
    }

    private void deliver(Location fix) {
        if (!started) {
            return;
        }
        GeoPoint point = CoordinateTransform.wgs84ToGcj02Lenient(fix.getLatitude(), fix.getLongitude());
        if ("bd09ll".equals(option.coorType)) {
            point = CoordinateTransform.gcj02ToBd09(point.getLatitude(), point.getLongitude());
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
        int satellites = fix.getExtras() != null ? fix.getExtras().getInt("satellites") : 0;
        String address = option.needAddress
                ? String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude()) : null;
        BDLocation location = new BDLocation(time, point.getLatitude(), point.getLongitude(), fix.getAccuracy(),
                fix.getSpeed() * 3.6f, fix.hasSpeed(), fix.getBearing(), fix.getAltitude(),
                gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, satellites, address, option.coorType);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
