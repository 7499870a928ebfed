/*
 * Filters Baidu location SDK fixes and keeps the last accepted one as WGS-84 coordinates, accuracy
 * radius, speed, bearing and a device timestamp, which callers read through the getters. The
 * constructor picks one of two listeners by mode and applies a 3-second scan span. start registers
 * that listener and starts the client, and stop unregisters it and stops the client. The report
 * listener passes each fix through isBetterLocation, whose checks compare it with lastLocation and
 * may park a too-fast fix in pendingLocation. It then tells the BaiduLocationCallback the outcome
 * and sends a turn flag to the IntervalListener. The sign-in listener skips those checks and
 * accepts any fix that has a time and a longitude of at least one millionth of a degree.
 */
package com.cyvolio.minotia.system.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wrap Baidu map location SDK with single position method call and method to receive location
 *
 */
public class BaiduLocationManager {

    /**
     * The constructor compares its type argument with these values, and any type other than
     * MODE_SIGN_IN selects the report listener.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_SIGN_IN = 1;

    private final String tag = "BaiduLocation";
    private LocationClient locationClient = null;

    /**
     * The constructor replaces this default. stop unregisters whichever instance is held here, so
     * it must not change between start and stop.
     */
    private BDLocationListener locationListener = new ReportLocationListener();
    /**
     * Holds the last fix accepted by the report listener, or the last non-null fix seen by the
     * sign-in listener. The filters measure each new fix against it, and getLocation copies its
     * raw values.
     */
    private BDLocation lastLocation;
    /**
     * Holds a fix that isTooFast rejected for exceeding 50 m/s, so the next fast fix can be
     * compared with it. It is cleared when the report listener accepts a fix.
     */
    private BDLocation pendingLocation;

    /**
     * Device clock time at acceptance in yyyyMMddHHmmss form, not the fix's own time.
     */
    private String formattedTime;
    private double wgs84Lon;
    private double wgs84Lat;
    private float radius = 0;
    private float speed = 0;
    /**
     * Whole degrees in the range 0..359, derived from the fix direction.
     */
    private int bearing = 0;


    /**
     * Set true when a fix is accepted, and set false only by the sign-in listener on a null or
     * invalid fix; the report listener never clears it.
     */
    private boolean located = false;
    private int rejectCount = 0;

    private BaiduLocationCallback callback = null;

    private IntervalListener listener;

    /**
     * construction
     */
    public BaiduLocationManager(Context context, int type, BaiduLocationCallback listener) {
        Log.d(tag,"create");
        locationClient = new LocationClient(context);
        this.callback = listener;
        if(type == MODE_SIGN_IN) {
            locationListener = new SignInLocationListener();
        } else {
            locationListener = new ReportLocationListener();
        }
        // Default scan span of 3000 ms; start replaces it with the caller's interval before the
        // client runs.
        applyLocationOption(3 * 1000);  /// 3 seconds
    }

    /**
     * Returns the distance in metres between the WGS-84 conversions of the two fixes, truncated to
     * an int, so 30.9 m becomes 30.
     */
    private int distanceBetween(BDLocation newLocation, BDLocation oldLocation) {
        // Baidu fixes are GCJ-02, so both points are converted to WGS-84 first. The provider name
        // only labels the Location; distanceTo uses just the coordinates.
        Location x = new Location(oldLocation.getLocType()== 61 ? "gps" : "network" );
        GeoPoint xx = CoordinateTransform.gcj02ToWgs84(oldLocation.getLatitude(), oldLocation.getLongitude());
        x.setLatitude(xx.getLatitude());
        x.setLongitude(xx.getLongitude());

        Location y = new Location(newLocation.getLocType()== 61? "gps":"network");
        GeoPoint yy = CoordinateTransform.gcj02ToWgs84(newLocation.getLatitude(), newLocation.getLongitude());
        y.setLatitude(yy.getLatitude());
        y.setLongitude(yy.getLongitude());

        int distance = (int) x.distanceTo(y);

        Log.d(tag, "distance=" + distance);
        return distance;
    }

    /**
     * Returns the milliseconds from time2 to time1, which is positive when time1 is later. Both
     * strings must match the pattern used in parseTime.
     */
    private long timeDiff(String time1, String time2) {
        Date d1 = parseTime(time1);
        Date d2 = parseTime(time2);
        return d1.getTime() - d2.getTime();
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone. On a parse failure it prints
     * the stack trace and returns the current time, so timeDiff still gets a number.
     */
    private Date parseTime(String _time) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = sdf.parse(_time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * Only the report listener uses this gate. A fix with no time, or with a latitude or longitude
     * below 1e-6 degrees, is rejected even when no earlier fix exists. A valid first fix is
     * accepted as is. Later fixes must pass every check below in order, and the first check that
     * fails decides the rejection.
     */
    private boolean isBetterLocation(BDLocation newLocation){
        boolean isBetter = true;
        if (newLocation.getTime() == null || newLocation.getLongitude() < 1e-6 || newLocation.getLatitude() < 1e-6) {
            Log.d(tag, "invalid data");
            isBetter = false;
        } else {
            if (lastLocation != null) {
                // This check runs first, so the time gap seen by the later checks is always
                // positive and computeSpeed never returns a negative speed.
                Boolean isNewer = timeDiff(newLocation.getTime(), lastLocation.getTime()) > 0;
                // Rejects a fix whose radius grows by more than 200 m. The int cast truncates the
                // growth, so 200.9 m still passes.
                Boolean isSignificantlyLessAccurate = (int)(newLocation.getRadius() - lastLocation.getRadius()) > 200;
                if (!isNewer) {
                    Log.d(tag, "Not newer location.");
                    isBetter = false;
                } else if (isSignificantlyLessAccurate) {
                    Log.d(tag, "Significantly less accurate.");
                    isBetter = false;
                } else if (newLocation.hasSpeed() && Math.abs(newLocation.getSpeed()) < 1e-6 && lastLocation.hasSpeed() && Math.abs(lastLocation.getSpeed()) < 1e-6) {
                    Log.d(tag, "It seems the device does not move.");
                    isBetter = false;
                } else if (isWrongProviderFar(newLocation)) {
                    Log.d(tag, "wrongProviderWhenLongDistanceInShortTime " );
                    isBetter = false;
                } else if (isWrongDistanceAtLowSpeed(newLocation)) {
                    Log.d(tag, "wrongDistanceWhenLowSpeedInShortTime " );
                    isBetter = false;
                } else if(!isTooFast(newLocation)) {
                    Log.d(tag, "The current postion speed too Faster than the last position");
                    isBetter = false;
                } else {
                    Log.d(tag, "Better.");
                    rejectCount = 0;
                }
            }
        }
        return isBetter;
    }

    /**
     * Returns metres per second: the distance from distanceBetween divided by the millisecond gap,
     * times 1000. For example, 150 m over 3000 ms gives 0.05 * 1000 = 50. A zero gap returns 0.
     */
    private double computeSpeed(BDLocation a, BDLocation b){
        double distance = distanceBetween(a, b);
        long diff = timeDiff(a.getTime(), b.getTime());
        if(diff ==0){
            return 0.0d;
        }else {
            return distance / diff * 1000.0d;
        }
    }

    /**
     * Flags a jump between location types: the type differs from the last accepted fix, the
     * distance is over 100 m, and less than 90 s have passed. A 250 m jump 20 s later is flagged,
     * while the same jump 2 minutes later passes.
     */
    private boolean isWrongProviderFar(BDLocation newLocation) {
        boolean isWrongProviderFar = false;
        if (newLocation.getLocType() != lastLocation.getLocType()) {
            int distance = distanceBetween(newLocation, lastLocation);
            if (distance > 100) {
                long timeDelta = timeDiff(newLocation.getTime(), lastLocation.getTime());
                if (timeDelta < 90 * 1000) {
                    isWrongProviderFar = true;
                }
            }
        }

        return isWrongProviderFar;
    }

    /**
     * Builds a fresh option set on every call with GPS on, high-accuracy mode, no address or POI
     * list and the cache disabled. Only the scan span, in milliseconds, differs between calls.
     */
    private void applyLocationOption(int interval) {
        LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setIsNeedAddress(false);
        option.setScanSpan(interval);        /*Time interval*/
        option.setIsNeedLocationPoiList(false);
            option.disableCache(true);
            locationClient.setLocOption(option);
    }

    /**
     * Flags a fix that lies more than 30 m away within 60 s, in either direction of time, when
     * both fixes report a speed below 0.1.
     */
    private boolean isWrongDistanceAtLowSpeed(BDLocation newLocation){
        boolean isWrongDistanceLowSpeed = false;
        int distance = distanceBetween(lastLocation, newLocation);
        long timeDelta = timeDiff(newLocation.getTime(), lastLocation.getTime());
        Log.d(tag, "timeDelta=" + timeDelta);

        if(lastLocation.hasSpeed() && lastLocation.getSpeed() < 0.1f && newLocation.hasSpeed() && newLocation.getSpeed() < 0.1f && distance > 30 && Math.abs(timeDelta) < 60 * 1000) {
            isWrongDistanceLowSpeed = true;
        }
        return isWrongDistanceLowSpeed;
    }

    /**
     * Returns true when the speed from lastLocation is under 50 m/s. A faster fix is also accepted
     * if its speed relative to pendingLocation is lower. Otherwise it replaces pendingLocation and
     * is rejected. Example: a fix 600 m from the last one after 10 s gives 60 m/s and is parked. A
     * next fix 620 m from the last one at 11 s gives about 56 m/s, but only 20 m/s from the parked
     * fix, so it is accepted.
     */
    private boolean isTooFast(BDLocation newLocation) {
        double speed = computeSpeed(newLocation, lastLocation);
        Log.d(tag, "speed = " + speed);
        if (speed < 50) {
            return true;
        }else {
            if (pendingLocation != null) {
                double pendingSpeed = computeSpeed(newLocation, pendingLocation);
                if (pendingSpeed < speed) {
                    return true;
                }
            }

            pendingLocation = newLocation;
            return false;
        }
    }

    /**
     * Stops locationClient.
     */
    public void stop() {
        // Removes the listener chosen in the constructor, then stops the client; start registers
        // that listener again.
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
    }

    /**
     * The interval is applied before the listener is registered and the client started, so the
     * first scan already uses it.
     */
    public void start(int interval) {
        applyLocationOption(interval);
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
    }

    public void setListener(IntervalListener listener1) {
        this.listener = listener1;
    }

    /**
     * Forwards the flag to the IntervalListener if one is set; with no listener the flag is
     * dropped.
     */
    public void notifyListener(boolean changeInterval) {
        if(listener != null) {
            listener.onIntervalChange(changeInterval);
        }
    }

    /**
     * Reapplies the scan span only while the client is running. Before start the value is ignored,
     * and start's own interval takes effect instead.
     */
    public void updateInterval(int param) {
        Log.d(tag, "try setAlarm param: " + param);
        if (locationClient != null && locationClient.isStarted()) {
            applyLocationOption(param);
        }
    }

    public boolean isLocated() {
        return located;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public double getWgs84Lon() {
        return wgs84Lon;
    }
    public double getWgs84Lat() {
        return wgs84Lat;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public int getBearing() {
        return bearing;
    }

    /**
     * Builds a new Location from the raw GCJ-02 values of lastLocation, with no WGS-84 conversion,
     * unlike the coordinate getters. It returns null until a fix is stored, and the provider is
     * always labelled "gps".
     */
    public Location getLocation() {
        Location result = null;
        if(lastLocation != null) {
            result = new Location("gps");
            result.setLatitude(lastLocation.getLatitude());
            result.setLongitude(lastLocation.getLongitude());
            result.setAccuracy(lastLocation.getRadius());
            result.setAltitude(lastLocation.getAltitude());
            result.setSpeed(lastLocation.getSpeed());
            result.setBearing(lastLocation.getDirection());
        }

        return result;
    }

    /**
     * Description: this class is used to receive callback object from BaiduLocationManager,
     * and then call methods to notify other module
     *
     */
    private class SignInLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null){
                Log.i(tag, "SignLocationListenner onReceiveLocation location is null");
                located = false;
                return;
            }
            // This assignment comes before the validity check below, so getLocation reflects this
            // fix even when it is then reported as lost.
            lastLocation = location;

            // output debug information
            StringBuffer sb = new StringBuffer(256);
            sb.append("gcj02 time : ");
            sb.append(location.getTime());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append(" lontitude : ");
            sb.append(location.getLongitude());
            sb.append(" radius : ");
            sb.append(location.getRadius());
            sb.append(" locType : ");
            sb.append(location.getLocType());

            if (location.getLocType() == BDLocation.TypeGpsLocation){
                sb.append(" speed : ");
                sb.append(location.getSpeed());
                sb.append(" satellite : ");
                sb.append(location.getSatelliteNumber());
                // Speed is refreshed only for GPS-type fixes; other types keep the previous value.
                speed = location.getSpeed();
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                sb.append(" addr : ");
                sb.append(location.getAddrStr());
            }
            Log.d(tag, sb.toString());

            // Only the time and longitude are checked here; the latitude and the report listener's
            // motion filters are not applied.
            if (location.getTime() == null || location.getLongitude() < 1.0/(1000*1000)) {
                located = false;
                callback.onLocationLost();
                return;
            }
            radius = location.getRadius();
            // Truncates the direction to whole degrees, raises negatives to 0 and wraps 360 to 0.
            // For example, 359.7 gives 359 and -1 gives 0.
            bearing = (int)location.getDirection();
            if(bearing < 0) {
                bearing = 0;
            }
            bearing = bearing % 360;

            GeoPoint gps84 = CoordinateTransform.gcj02ToWgs84(location.getLatitude(), location.getLongitude());
            wgs84Lon = gps84.getLongitude();
            wgs84Lat = gps84.getLatitude();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date();
            sdf.format(date);

            formattedTime = sdf.format(date);
            located = true;
            // The callback runs after every field has been updated, so getters called inside
            // onLocationFound already see this fix.
            callback.onLocationFound();
            Log.d(tag, "signIn wgs84 lon:" + wgs84Lon + " wgs84 lat:" + wgs84Lat);
        }
    }
    /**
     * Listener for normal reporting: it filters each fix through isBetterLocation and, on
     * acceptance, updates the shared fields and reports turns.
     */
    private class ReportLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix only sends false to the IntervalListener; the callback is not told, and
            // located keeps its value.
            if(location == null) {
                Log.d(tag, "invalid location");
                notifyListener(false);
                return;
            }

            // output debug information
            StringBuffer sb = new StringBuffer(256);
            sb.append("gcj02 time : ");
            sb.append(location.getTime());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append(" lontitude : ");
            sb.append(location.getLongitude());
            sb.append(" bearing : ");
            sb.append(location.getDirection());
            sb.append(" radius : ");
            sb.append(location.getRadius());
            sb.append(" has speed ");
            sb.append(location.hasSpeed());
            sb.append(" locType : ");
            sb.append(location.getLocType());

            if (location.getLocType() == BDLocation.TypeGpsLocation){
                sb.append(" speed : ");
                sb.append(location.getSpeed());
                sb.append(" satellite : ");
                sb.append(location.getSatelliteNumber());
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                sb.append(" addr : ");
                sb.append(location.getAddrStr());
            }
            Log.d(tag, sb.toString());

            // A rejected fix leaves lastLocation, located and the getter fields unchanged, while
            // the callback still receives onLocationLost.
            if (!isBetterLocation(location)) {
                callback.onLocationLost();
                notifyListener(false);
            } else {
                // previousLocation is captured before lastLocation is replaced, so the turn check
                // compares two consecutive accepted fixes.
                BDLocation previousLocation = lastLocation;
                lastLocation = location;
                pendingLocation = null;
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    speed = location.getSpeed();
                }

                if(previousLocation != null) {
                    // Computes the smaller angle between the two directions. For example, 350 and
                    // 10 give 340, which folds to 360 - 340 = 20.
                    double deltaBearing = Math.abs(location.getDirection() - previousLocation.getDirection());
                    if (deltaBearing > 180) {
                        deltaBearing = 360 - deltaBearing;
                    }
                    Log.d(tag, "delta bearing: " + deltaBearing);
                    boolean speed10KmperH = location.getSpeed() > 2.78;
                    Log.d(tag, "speed whether beyond ten kilometers per hour : " + speed10KmperH);
                    // Sends true only for a turn of more than 60 degrees while the speed exceeds
                    // 2.78. The first accepted fix sends no flag.
                    notifyListener(deltaBearing > 60 && speed10KmperH);
                }


                radius = location.getRadius();
                bearing = (int)location.getDirection();
                if(bearing < 0) {
                    bearing = 0;
                }
                bearing = bearing % 360;

                GeoPoint gps84 = CoordinateTransform.gcj02ToWgs84(location.getLatitude(), location.getLongitude());
                wgs84Lon = gps84.getLongitude();
                wgs84Lat = gps84.getLatitude();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                sdf.format(date);

                formattedTime = sdf.format(date);
                located = true;
                callback.onLocationFound();
                Log.d(tag, "wgs84 lon:" + wgs84Lon + " wgs84 lat:" + wgs84Lat);
            }
        }
    }

    /**
     * Description: this interface is used to receive callback object from BaiduLocationManager,
     * and then call methods to notify other module
     *
     */
    public interface BaiduLocationCallback {
        /**
         * Called after a fix is accepted and all getter fields are updated.
         */
        void onLocationFound();
        /**
         * Called for a fix that fails validation. Neither listener calls it for a null fix.
         */
        void onLocationLost();
    }
}
