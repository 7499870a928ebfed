package com.cyvolio.minotia.system.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handler for the location session. Message 1 is a location request, 2 a registration state, 3 the
 * fix timeout and 4 the retry.
 */
public class GpsManager extends Handler {
    private final int MSG_AGAIN = 4;
    private final int MSG_REG_STATE = 2;
    private final int MSG_TIMEOUT = 3;
    private final int MSG_UNUSED = 5;
    private LocationCallback callback = null;
    private Context context;
    private GpsLocationReporter reporter = null;
    /**
     * Starts at 1, so a first state of 0 counts as a change but cancels nothing.
     */
    private int regState = 1;

    public interface LocationCallback {
        void onResult(boolean gpsEnabled);
    }

    public GpsManager(Context cx, LocationCallback cb) {
        this.context = cx;
        this.callback = cb;
        this.reporter = new GpsLocationReporter(cx, new GpsLocationListener.GpsLocationCallback() {
            @Override
            public void onGoodLocation(Location location) {
                GpsManager.this.onGpsLocationSuccess();
            }

            @Override
            public void onBadLocation(Location location) {
                GpsManager.this.onGpsLocationFailed();
            }
        });
        // Resumes a session saved by the reporter and tells the callback when GPS is off.
        if (this.reporter.isNeedStartLocation()) {
            log("need start location");
            this.reporter.startLocation();
            if (!this.reporter.isGpsEnabled() && this.callback != null) {
                this.callback.onResult(false);
            }
        }
        if (GotaSystem.getInstance() != null) {
            // Service status events arrive here as message 2.
            GotaSystem.getInstance().registerForServiceStatusEvent(this, 2, null);
        }
    }

    // Parses "yyyyMMddHHmmss" and shifts it by the given GMT offset (e.g. "+08") relative to the local zone.
    private long parseGpsTime(String time, String timeZone) {
        long timestamp = 0;
        if (time != null && time.length() == 14) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            int zone = parseZoneHours(timeZone);
            int systemZone = TimeZone.getDefault().getRawOffset();
            int exchangeZone = systemZone;
            // exchangeZone is the local raw offset minus the request offset. A device at UTC+2
            // with "+08" gets -21,600,000 ms, so "…080000" becomes 00:00 UTC.
            if (zone >= 0 && zone <= 12) {
                String opr = timeZone.substring(0, 1);
                if (opr.charAt(0) == '+') {
                    exchangeZone -= ((zone * 60) * 60) * 1000;
                } else if (opr.charAt(0) == '-') {
                    exchangeZone += ((zone * 60) * 60) * 1000;
                }
            } else {
                // An offset outside 0..12, or a sign other than '+' or '-', leaves the time read
                // as UTC. Raw offsets ignore daylight saving.
                log("time zone error");
            }
            try {
                Date d = formatter.parse(time);
                log("time exchangeZone=" + exchangeZone);
                timestamp = d.getTime() + ((long) exchangeZone);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            log("time string error");
        }
        // Returns 0 for a string of the wrong length or one that fails to parse.
        return timestamp;
    }

    /**
     * Reads the two digits after the sign, so "+08" gives 8. Returns -1 for null, short or
     * non-numeric input.
     */
    private static int parseZoneHours(String timeZone) {
        if (timeZone == null || timeZone.length() < 3) {
            return -1;
        }
        try {
            return Integer.parseInt(timeZone.substring(1, 3));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void log(String msg) {
        Log.d("GpsManager", msg);
    }

    public void onGpsLocationSuccess() {
        log("onGPSlocationSuccess");
        if (hasMessages(3)) {
            removeMessages(3);
        }
        // Each good fix pushes the 10-minute (600000 ms) timeout further out.
        sendEmptyMessageDelayed(3, 600000);
    }

    public void setLocationType(int type) {
        if (this.reporter != null) {
            this.reporter.changeLocationType(type);
        }
    }

    public void startLocationRequest(long interval, long startTime, long stopTime, String reqId, String dispatchName) {
        log("startLocationRequest");
        // The callback is only a warning; the request still proceeds with GPS off.
        if (!this.reporter.isGpsEnabled() && this.callback != null) {
            this.callback.onResult(false);
        }
        this.reporter.saveLocationRequestInfo(interval, startTime, stopTime, reqId, dispatchName);
        this.reporter.startLocation();
        // The fix timeout is armed only for location type 0.
        if (this.reporter.getLocationType() == 0) {
            sendEmptyMessageDelayed(3, 600000);
        }
    }

    public void setPosition(BaiduLocationManager baiduLocationManager) {
        if (this.reporter != null) {
            this.reporter.reportPunchInOrOut(baiduLocationManager);
        }
    }

    public void onGpsLocationFailed() {
        log("onGPSlocationFailed");
    }

    public Location getLocation() {
        return this.reporter.getLastLocation();
    }

    public void unregisterStatusListener() {
        if (GotaSystem.getInstance() != null) {
            GotaSystem.getInstance().unregisterForServiceStatusEvent(this);
        }
    }

    public void cancelLocationRequest() {
        log("cancelLocationRequest");
        // Pending timeout and retry messages are dropped first so neither restarts location after
        // the cancel. The saved request is then reset to zeros and empty strings.
        removeMessages(3);
        removeMessages(4);
        this.reporter.stopLocation(true);
        this.reporter.saveLocationRequestInfo(0, 0, 0, "", "");
    }

    public void reportLocationClosed() {
        log("reportLocationClosed");
        this.reporter.startReportClose();
    }

    public void cancelReportLocationClosed() {
        log("cancelReportLocationClosed");
        this.reporter.stopReportClose();
    }

    public void restoreReport() {
        if (this.reporter != null) {
            this.reporter.reportSignIn();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            AsyncResult ar = (AsyncResult) msg.obj;
            GpsReportInfoUtils.LocationRequest request = (GpsReportInfoUtils.LocationRequest) ar.userObj;
            if (request == null) {
                log("location request empty");
                return;
            }
            log("location request startTime=" + request.startTime + ", stopTime=" + request.stopTime + ", interval=" + request.interval + ", timeZone=" + request.timeZone + ", iscancel=" + request.isCancel + ", req_id=" + request.reqId);
            // Start and stop fall back to 0 when unparsable, but a bad interval drops the whole
            // request.
            if (!request.isCancel) {
                String timeZone = request.timeZone;
                long start = parseGpsTime(request.startTime, timeZone);
                long stop = parseGpsTime(request.stopTime, timeZone);
                long interval;
                try {
                    interval = (long) Integer.parseInt(request.interval);
                } catch (NumberFormatException e) {
                    log("interval error");
                    return;
                }
                String dispatchName = request.dispatchName;
                startLocationRequest(interval, start, stop, request.reqId, dispatchName);
            } else {
                cancelLocationRequest();
            }
        } else if (msg.what == 2) {
            int state = ((Integer) ((AsyncResult) msg.obj).userObj).intValue();
            log("reg state=" + state);
            // Repeated identical states are ignored. Any change to a non-zero state ends the
            // session.
            if (this.regState != state) {
                this.regState = state;
                if (this.regState != 0) {
                    removeMessages(3);
                    removeMessages(4);
                    cancelLocationRequest();
                }
            }
        } else if (msg.what == 3) {
            // After 10 minutes without a good fix, location is switched off for 5 minutes (300000
            // ms) and then retried.
            log("EVT_LOCATION_TIMEOUT ");
            removeMessages(4);
            LocationHelper.changeLocationMode(this.context, false);
            this.reporter.stopLocation(false);
            sendEmptyMessageDelayed(4, 300000);
        } else if (msg.what == 4) {
            // The retry re-arms the 10-minute timeout, so without fixes the cycle is 10 minutes on
            // and 5 minutes off.
            log("EVT_AGAIN_LOCATION ");
            removeMessages(3);
            LocationHelper.changeLocationMode(this.context, true);
            this.reporter.startLocation();
            sendEmptyMessageDelayed(3, 600000);
        }
    }
}
