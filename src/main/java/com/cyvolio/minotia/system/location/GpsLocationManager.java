/*
 * Requests GPS-provider fixes from Android's LocationManager and feeds satellite quality to a
 * GpsLocationListener subclass. Before Android 7 a status listener does this, and from Android 7 a
 * GNSS callback does. Either one sets gpsGood once four satellites have a signal strength above
 * 15, which the listener requires before it accepts any fix. After each fix the subclass caches
 * the listener's last accepted location, tells the GpsLocationCallback whether the fix passed, and
 * forwards turn flags to the IntervalListener. reportLocation sends the cached location to
 * GotaSystem, and setAlarm restarts updates with a new interval.
 */
package com.cyvolio.minotia.system.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.cyvolio.minotia.system.GotaSystem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class GpsLocationManager {

	private LocationManager locationManager;

	private Location lastLocation;
	private IntervalListener listener;

	/**
	 * This subclass passes the base class's filtering results to the outer manager's listeners and
	 * cache.
	 */
	private GpsLocationListener gpsListener = new GpsLocationListener(){
		@Override
		public void onChangeReportInterval(boolean useClientInteval) {
			super.onChangeReportInterval(useClientInteval);
			if (listener != null) {
				listener.onIntervalChange(useClientInteval);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			// super runs first, so getLastLocation and isLastValid already reflect this fix when
			// they are read below.
			super.onLocationChanged(location);
			// The base class never resets its lastLocation to null once set, so this copy only
			// waits for the first accepted fix.
			Location tempLocation = getLastLocation();
			if (tempLocation != null) {
				GpsLocationManager.this.lastLocation = tempLocation;
			}
			
			if(callback != null){
				if(isLastValid() ){
					// The raw fix is passed in both branches, so onBadLocation receives the
					// rejected fix itself.
					callback.onGoodLocation(location);
				}else{
					callback.onBadLocation(location);
				}
			}
			
			Log.d("AndroidLocationManager", "onLocationChanged(gps)" + GpsLocationManager.this.lastLocation);
		}
	};

	private android.location.GpsStatus.Listener gpsStatusListener = new android.location.GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					GpsStatus status = locationManager.getGpsStatus(null);
					int maxSatellite	= status.getMaxSatellites();
					Iterator<GpsSatellite> it	= status.getSatellites().iterator();
					int count = 0;
					// When the maximum satellite count is below 4, gpsGood keeps its previous
					// value. Counting stops once 4 satellites have an SNR above 15.
					if (maxSatellite >= 4) {
						while (it.hasNext() && count <= maxSatellite) {
							GpsSatellite s = it.next();
							if (s.getSnr() > 15) {
								count ++;
								if(count >= 4){
									break;
								}
							}
						}
						gpsListener.setGpsGood(count >= 4);  
					}
					break;
				default:
					break;
			}
		}		
	};

	/**
	 * The same satellite check for Android 7 and later, where GpsStatus is no longer served: GPS
	 * counts as good once 4 satellites have a carrier-to-noise density above 15 dB-Hz.
	 */
	private GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			int count = 0;
			// A report with fewer than 4 satellites leaves gpsGood unchanged, and the loop stops
			// once 4 strong satellites are counted.
			if (status.getSatelliteCount() >= 4) {
				for (int i = 0; i < status.getSatelliteCount() && count < 4; i++) {
					if (status.getCn0DbHz(i) > 15) {
						count++;
					}
				}
				gpsListener.setGpsGood(count >= 4);
			}
		}
	};

	private GpsLocationListener.GpsLocationCallback callback;

	/**
	 * The satellite check is registered here, before any location request, so gpsGood can be set
	 * early. requestGpsUpdates registers it again.
	 */
	public GpsLocationManager(Context context, GpsLocationListener.GpsLocationCallback callback) {
		this.callback = callback;
		this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locationManager.registerGnssStatusCallback(gnssStatusCallback);
			} else {
				locationManager.addGpsStatusListener(gpsStatusListener);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String currentTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		return sdf.format(date);
	}

	public void clearListener() {
		this.listener = null;
	}

	public void startGpsUpdates(int interval) {
		requestGpsUpdates(interval);
	}

	public void setListener(IntervalListener listener1) {
		this.listener = listener1;
	}

	/**
	 * Sends nothing unless GotaSystem exists, its service state is 0 and a location has been
	 * cached; otherwise it only logs. The location sent is the last accepted fix, which can be
	 * older than the latest fix received, and localTime is the device clock at send time.
	 */
	public void reportLocation(String sendId, String destId, int locType) {
		if(GotaSystem.getInstance() == null){
			Log.d("AndroidLocationManager", "reportGPSinfo GotaSystem.getInstance(): " + GotaSystem.getInstance());
		} else if(GotaSystem.getInstance().getCurrentServiceState() != 0){
			Log.d("AndroidLocationManager", "reportGPSinfo system not register, current service state: " + GotaSystem.getInstance().getCurrentServiceState());
		} else if(lastLocation == null){
			Log.d("AndroidLocationManager", "reportGPSinfo current is null");
		} else{
			GpsReportInfoUtils.GpsInfo gpsMsg = new GpsReportInfoUtils.GpsInfo();
			gpsMsg.msStatus = 1;
			gpsMsg.reqId = sendId;
			gpsMsg.dispatchName = destId;
			gpsMsg.localTime = currentTimeString();
			gpsMsg.setLatitude(lastLocation.getLatitude());
			gpsMsg.setLongitude(lastLocation.getLongitude());
			gpsMsg.setSpeed(lastLocation.getSpeed());
			// Accuracy and bearing are truncated to whole metres and whole degrees.
			gpsMsg.radius = (int) lastLocation.getAccuracy();
			gpsMsg.bearing = (int) lastLocation.getBearing();
			gpsMsg.locType = locType;
			Log.d("AndroidLocationManager", "reportGPSinfo " + gpsMsg);
			GotaSystem.getInstance().reportGpsInfo(gpsMsg);
		}
	}

	/**
	 * Resets the start-discard count, removes location updates, and unregisters the satellite
	 * check that matches the Android version.
	 */
	public void stopGpsLocation() {
		Log.d("AndroidLocationManager", "stopGPSLocation ");
		if (gpsListener != null) {
			Log.d("AndroidLocationManager", "resetLocationCount");
			gpsListener.setDiscardCount(0);
		}
		locationManager.removeUpdates(gpsListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
		} else {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
	}

	public void requestGpsUpdates(int interval) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.registerGnssStatusCallback(gnssStatusCallback);
		} else {
			locationManager.addGpsStatusListener(gpsStatusListener);
		}
		// Asks for fixes at most once per interval milliseconds and only after a move of at least
		// 2 m, delivered on the looper returned by GotaSystem.myLooper().
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, interval, 2, gpsListener, GotaSystem.myLooper());
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Stops first, which resets the discard count and unregisters the satellite check, then
	 * registers both again with the new interval.
	 */
	public void setAlarm(int param) {   // "param" means interval
		Log.d("AndroidLocationManager", "try setAlarm param: " + param);
		if (locationManager != null) {
			stopGpsLocation();
			requestGpsUpdates(param);
		}
	}
}
