/*
 * Filters Android location fixes, keeps the last accepted one, and records through isLastValid
 * whether the latest fix passed. Acceptance depends on state set from outside: gpsGood must be
 * true for any fix to pass, and discardCount drops the first fixes while none has been accepted
 * yet. Each fix goes through isBetterLocation and then a turn check that calls
 * onChangeReportInterval. That hook only logs here, and subclasses can override it.
 */
package com.cyvolio.minotia.system.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

public class GpsLocationListener implements LocationListener {

    /**
     * Starts false, so every fix is rejected until setGpsGood(true) is called.
     */
    private boolean gpsGood;

    private int discardCount = 0;

    private Location lastLocation;
    private int discardThreshold = 2;

    /**
     * Holds the last fix that isTooFast rejected for excess speed; it is cleared when a fix is
     * accepted.
     */
    private Location pendingLocation = null;

    private boolean lastValid = false;

    /**
     * Renders epoch milliseconds as a bracketed local date-time for the log.
     */
    protected CharSequence formatTime(long time) {
        String format = "[yyyy-MM-dd HH:mm:ss]";
        return DateFormat.format((CharSequence)format, time);
    }

    /**
     * Converts a LocationProvider status code to its name; any other code gives "UNKNOWN".
     */
    protected String statusToString(int status) {
        String statusString;
        switch (status) {
            case android.location.LocationProvider.AVAILABLE:
                statusString = "AVAILABLE";
                break;

            case android.location.LocationProvider.OUT_OF_SERVICE:
                statusString = "OUT_OF_SERVICE";
                break;

            case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = "TEMPORARILY_UNAVAILABLE";
                break;

            default:
                statusString = "UNKNOWN";
                break;
        }

        return statusString;
    }

    public void onChangeReportInterval(boolean useClientInteval) {
        Log.d("AndroidLocationListener", "notifyChangeReportInterval useClientInteval: " + useClientInteval);
    }

    /**
     * The checks run in order, and the first one that fails rejects the fix. gpsGood comes first,
     * then the start discard, which applies only while no fix has been accepted. The coordinate
     * and motion checks run only once lastLocation is set.
     */
    protected boolean isBetterLocation(Location newLocation) {
        Boolean isBetter = false;
        if(!gpsGood){
            Log.d("AndroidLocationListener", "Bad gps.");
        }else if (lastLocation == null && ! shouldDiscardStartLocation(newLocation)) {
            //discard some positions at the beginning when start location
            Log.d("AndroidLocationListener", "discard some positions at the beginning when start location");
        } else if (lastLocation == null) {
            isBetter = true;
        } else if (newLocation.getLongitude() < 1E-6 || newLocation.getLatitude() < 1E-6) {
            Log.d("AndroidLocationListener", "invalid data");
        } else{
            // Android fix times are epoch milliseconds, so a fix with the same timestamp counts as
            // not newer.
            Boolean isNewer = newLocation.getTime() - lastLocation.getTime() > 0;
            Boolean isSignificantlyLessAccurate = (int)(newLocation.getAccuracy() - lastLocation.getAccuracy()) > 200;
            // Any fix from a different provider than the last accepted one is rejected.
            Boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), lastLocation.getProvider());
            if (!isNewer){
                Log.d("AndroidLocationListener", "Not newer location.") ;
            }else if (isSignificantlyLessAccurate) {
                Log.d("AndroidLocationListener", "Significantly less accurate.");
            } else if (!isFromSameProvider) {
                Log.d("AndroidLocationListener", "Not same provider.");
            } else if(isWrongDistanceAtLowSpeed(newLocation)) {
                Log.d("AndroidLocationListener", "Distance wrong distance when speed is too low.");
            } else if(!isTooFast(newLocation)) {
                Log.d("AndroidLocationListener", "The current postion speed too Faster than the last position");
            } else {
                Log.d("AndroidLocationListener", "Better.");
                isBetter = true;
            }
        }
        return isBetter;
    }

    public void setDiscardCount(int _count) {
        if (this.discardCount != _count) {
            this.discardCount = _count;
        }
    }

    public void setGpsGood(boolean gps) {
        if (this.gpsGood != gps) {
            this.gpsGood = gps;
        }
    }

    public boolean isLastValid() {
        return lastValid;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns false, and counts the fix, for the first discardThreshold calls. With discardCount 0
     * and a threshold of 2, the first and second calls return false as the count becomes 1 and
     * then 2. The third call returns true, so the third fix is accepted. setDiscardCount(0)
     * restarts the count.
     */
    private boolean shouldDiscardStartLocation(Location location){
        Log.d("AndroidLocationListener", "discardLocationWhenStartLocationCount=" + discardCount);
        if(discardCount < discardThreshold){
            discardCount ++;
            return false;
        } else{
            return true;
        }
    }

    /**
     * Returns metres per second from distanceTo and the absolute millisecond gap. For example, 100
     * m over 2000 ms gives 50.
     */
    private double computeSpeed(Location a, Location b){
        double distance = a.distanceTo(b);
        long diff = Math.abs(a.getTime() - b.getTime());
        if(diff ==0){
            return 0.0d;
        }else{
            return distance/diff * 1000.0d;
        }
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return TextUtils.equals(provider1, provider2);
    }

    /**
     * Android's getSpeed returns 0 for a fix without speed, so such fixes count as below 0.1 here.
     * A move of more than 30 m within 60 s while both speeds are below 0.1 flags the fix.
     */
    private boolean isWrongDistanceAtLowSpeed(Location location) {
        double distance = location.distanceTo(lastLocation);
        long timeDelta = location.getTime() - lastLocation.getTime();
        if (lastLocation.getSpeed() < 0.1f && location.getSpeed() < 0.1f  && distance > 30 && Math.abs(timeDelta) < 60000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true for an acceptable speed: under 50 m/s, or lower relative to pendingLocation
     * than to lastLocation. Otherwise the fix is parked in pendingLocation and rejected.
     */
    private boolean isTooFast(Location location){
        double speed = computeSpeed(location, lastLocation);
        Log.d("AndroidLocationListener", "speed = " + speed);
        if (speed < 50) {
            return true;
        }else {
            if (pendingLocation != null) {
                double pendingSpeed = computeSpeed(location, pendingLocation);
                if (pendingSpeed < speed) {
                    return true;
                }
            }

            pendingLocation = location;
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            Log.d("AndroidLocationListener", "invalid location");
            onChangeReportInterval(false);
            return;
        }

        Log.d("AndroidLocationListener", "------------------onLocationChanged------------------");
        Log.d("AndroidLocationListener", "                  provider: " + location.getProvider());
        Log.d("AndroidLocationListener", "\t\t\t\t      time: " + location.getTime() + formatTime(location.getTime()));
        Log.d("AndroidLocationListener", "\t\t\t\t  location: " + location.getLatitude() + ", " + location.getLongitude());
        Log.d("AndroidLocationListener", "\t\t\t\t  accuracy: " + location.getAccuracy());
        Log.d("AndroidLocationListener", "\t\t\t\t     speed: " + location.getSpeed());
        Log.d("AndroidLocationListener", "\t\t\t\t   bearing: " + location.getBearing());
        Log.d("AndroidLocationListener", "\t\t\t\t  altitude: " + location.getAltitude());
        Log.d("AndroidLocationListener", "\t\t\t\t isGpsGood: " + gpsGood);

        // lastValid is set for every non-null fix, so isLastValid describes the most recent fix,
        // whether it was accepted or not.
        lastValid = isBetterLocation(location);
        // Captured before lastLocation is replaced. The turn check therefore compares against the
        // previously accepted fix, and it runs even when this fix was rejected.
        Location previousLocation = lastLocation;
        if (lastValid) {
            lastLocation = location;
            pendingLocation = null;       // clear pending location
        } else {
            Log.i("AndroidLocationListener", "Bad: " + location.getLatitude() + ", " + location.getLongitude());
        }

        if (previousLocation != null) {
            // Computes the smaller angle between the two bearings. For example, 350 and 10 give
            // 340, which folds to 20.
            double deltaBearing = Math.abs(location.getBearing() - previousLocation.getBearing());
            if (deltaBearing > 180) {
                deltaBearing = 360 - deltaBearing;
            }
            Log.d("AndroidLocationListener", "delta bearing: " + deltaBearing);
            // Android speed is in metres per second, and 2.78 m/s is about 10 km/h.
            boolean speed10KmperH = location.getSpeed() > 2.78;
            Log.d("AndroidLocationListener", "speed whether beyond ten kilometers per hour : " + speed10KmperH);
            onChangeReportInterval(deltaBearing > 60 && speed10KmperH);
        }

        Log.d("AndroidLocationListener", "==================onLocationChanged==================");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("AndroidLocationListener", "onProviderDisabled " + provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
        Log.d("AndroidLocationListener", "onProviderEnabled " +  provider);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("AndroidLocationListener", "onStatusChanged provider\uff1a " + provider + " status: " + statusToString(status) + ", " + extras);
    }
	
	/**
	 * GpsLocationManager calls onGoodLocation or onBadLocation after each fix, according to
	 * isLastValid.
	 */
	public interface GpsLocationCallback {
        void onGoodLocation(Location location);
        void onBadLocation(Location location);
    }
}
