package com.cyvolio.minotia.system.location;

import android.content.Context;
import android.util.Log;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.system.GotaSystem;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Static helpers that parse location requests, store report settings and build the GpsInfo sent
 * through GotaSystem.
 */
public class GpsReportInfoUtils {
    private static final String KEY_SYSTEM_REPORT_COMMAND_ID = "key_system_report_command_id";
    private static final String KEY_SYSTEM_REPORT_DISPATCH_NAME = "key_system_report_dispatch_name";
    private static final String KEY_SYSTEM_REPORT_INTERVAL_TIME = "key_system_report_interval_time";
    private static final String KEY_SYSTEM_REPORT_START_TIME = "key_system_report_start_time";
    private static final String KEY_SYSTEM_REPORT_STOP_TIME = "key_system_report_stop_time";

    /**
     * Report payload read by ReportCodec. The defaults are msStatus 1, result 0, positionResult 2
     * and locationResultOk true, so callers only override what differs.
     */
    public static class GpsInfo {
        public int bearing;
        public String dispatchName;
        public String latitude;
        public int latitudeType;
        public boolean locationResultOk = true;
        public int locType;
        public String localTime;
        public String longitude;
        public int longitudeType;
        public int msStatus = 1;
        public String reqId;
        public int result = 0;
        public int positionResult = 2;
        public int radius;
        public float speed;

        public void setSpeed(float speed) {
            // 3.6 converts metres per second to kilometres per hour, so 10 becomes 36.0.
            // reportLocation assigns the field directly and skips this scaling.
            this.speed = 3.6f * speed;
        }

        public void setLatitude(double latitude) {
            // Negative latitude gives type 0 and anything else gives type 1. Longitude uses the
            // opposite mapping, so keep the two setters distinct.
            this.latitudeType = latitude < 0.0d ? 0 : 1;
            // Only the magnitude is stored; the sign travels in latitudeType.
            this.latitude = formatCoordinate(Math.abs(latitude));
        }

        public void setLongitude(double longitude) {
            this.longitudeType = longitude < 0.0d ? 1 : 0;
            this.longitude = formatCoordinate(Math.abs(longitude));
        }

        /**
         * Scales degrees by 100000 and keeps three decimals, so 31.2304 becomes "3123040.000".
         * With no required integer digit, exactly 0 gives ".000".
         */
        private String formatCoordinate(double coordinate) {
            Locale localeBak = Locale.getDefault();
            // The decimal separator is taken from the default locale when the formatter is built.
            // Forcing US here guarantees '.', and the previous default is restored afterwards.
            Locale.setDefault(Locale.US);
            DecimalFormat df = new DecimalFormat("###.000");
            String value = df.format(coordinate * 100000.0d);
            Locale.setDefault(localeBak);
            return value;
        }

        @Override
        public String toString() {
            return "GpsInfo:[req_id : " + this.reqId + " dispatchName : " + this.dispatchName + " result : " + this.result + " mstatus : " + this.msStatus + " mLocationResultOK : " + this.locationResultOk + " positionresult : " + this.positionResult + " localtime : " + this.localTime + " latitudetype : " + this.latitudeType + " latitude : " + this.latitude + " longitudetype : " + this.longitudeType + " longitude : " + this.longitude + " radius : " + this.radius + " speed : " + this.speed + " bearing : " + this.bearing + " loctype : " + this.locType;
        }
    }

    public static class LocationRequest {
        public String dispatchName;
        public String interval;
        public boolean isCancel;
        public String reqId;
        public String startTime;
        public String stopTime;
        public String timeZone;
    }

    /**
     * Returns null unless data contains "LCTR" (cancel) or "LTR" (start). A marker at index 0 is
     * not matched because the checks require index > 0.
     */
    public static LocationRequest parseGpsMessage(String data, String reqIndex) {
        LocationRequest request = new LocationRequest();
        int index = data.indexOf("LCTR");
        if (index > 0) {
            request.isCancel = true;
            request.reqId = extractValue(data, "<REQ_ID>", "</REQ_ID>");
            Log.d("GPSReportInfoUtils", "--dxp-- parserMessageGps is a cancel locate!");
        } else if (data.indexOf("LTR") > 0) {
            request.isCancel = false;
            // Only start requests read reqIndex. If "reqid=" is absent, indexOf gives -1 and the
            // id is taken from index 5.
            request.reqId = reqIndex.substring(reqIndex.indexOf("reqid=") + 6);
            request.startTime = extractValue(data, "<START_TIME>", "</START_TIME>");
            request.stopTime = extractValue(data, "<STOP_TIME>", "</STOP_TIME>");
            request.interval = extractValue(data, "<INTERVAL>", "</INTERVAL>");
            request.timeZone = extractValue(data, "<GMT_OFF>", "</GMT_OFF>");
            // For reqIndex "name=abc,reqid=7", dispatchName is "abc" and reqId is "7".
            request.dispatchName = extractValue(reqIndex, "name=", ",reqid");
        } else {
            Log.d("GPSReportInfoUtils", "--dxp-- something err when parser gps message!");
            return null;
        }
        Log.d("GPSReportInfoUtils", "--dxp-- parserMessageGps reqid:" + request.reqId);
        return request;
    }

    private static String formatCoordinate(double coordinate) {
        Locale localeBak = Locale.getDefault();
        Locale.setDefault(Locale.US);
        String value = new DecimalFormat("###.000").format(100000.0d * coordinate);
        Locale.setDefault(localeBak);
        return value;
    }

    /**
     * Returns the text between the first start tag and the first end tag, so "<A>12</A>" gives
     * "12". Returns null if the start tag is missing or the end tag comes before the value.
     * Adjacent tags give "".
     */
    private static String extractValue(String data, String tagStart, String tagEnd) {
        int tagIndex = data.indexOf(tagStart);
        int start = tagIndex + tagStart.length();
        int end = data.indexOf(tagEnd);
        String value = null;
        if (tagIndex >= 0 && end >= start) {
            value = data.substring(start, end);
            Log.d("GPSReportInfoUtils", "getValueFromString:" + value);
        }
        return value;
    }

    /**
     * When no store is available, nothing is saved and no error is raised.
     */
    public static void saveReportParams(long interval, long startTime, long stopTime, String reqID, String dispatchName, Context context) {
        Log.d("GPSReportInfoUtils", "saveGPSReportSystemParam interval=" + interval + ", start=" + startTime + ", stop= " + stopTime + ", systemid= " + reqID);
        SettingsStore storage = SettingsStore.getInstance(context);
        if (storage != null) {
            storage.putLong(KEY_SYSTEM_REPORT_INTERVAL_TIME, interval);
            storage.putLong(KEY_SYSTEM_REPORT_START_TIME, startTime);
            storage.putLong(KEY_SYSTEM_REPORT_STOP_TIME, stopTime);
            storage.putString(KEY_SYSTEM_REPORT_COMMAND_ID, reqID);
            storage.putString(KEY_SYSTEM_REPORT_DISPATCH_NAME, dispatchName);
        }
    }

    /**
     * Sends nothing and only logs unless the service state is 0. Coordinates are sent as
     * magnitudes plus type flags.
     */
    public static void reportLocation(BaiduLocationManager locationManager, String reqID, boolean careReq, String dispatchName, int type) {
        if (GotaSystem.getInstance().getCurrentServiceState() == 0) {
            GpsInfo info = new GpsInfo();
            if (careReq) {
                info.msStatus = 1;
            } else {
                info.msStatus = 0;
            }
            info.result = 0;
            info.locationResultOk = true;
            info.reqId = reqID;
            info.dispatchName = dispatchName;
            info.localTime = locationManager.getFormattedTime();
            double lat = locationManager.getWgs84Lat();
            Log.d("GPSReportInfoUtils", "latitude =" + lat);
            info.latitudeType = 1;
            if (lat < 0.0d) {
                info.latitudeType = 0;
                lat *= -1.0d;
            }
            info.latitude = formatCoordinate(lat);
            double lon = locationManager.getWgs84Lon();
            Log.d("GPSReportInfoUtils", "longitude =" + lon);
            info.longitudeType = 0;
            if (lon < 0.0d) {
                info.longitudeType = 1;
                lon *= -1.0d;
            }
            info.longitude = formatCoordinate(lon);
            // The radius is truncated to whole units.
            info.radius = (int) locationManager.getRadius();
            info.speed = locationManager.getSpeed();
            info.bearing = locationManager.getBearing();
            info.locType = type;
            Log.d("GPSReportInfoUtils", "baidu reportGPSinfo " + info);
            GotaSystem.getInstance().reportGpsInfo(info);
            return;
        }
        Log.d("GPSReportInfoUtils", "system not register");
    }

    /**
     * Coordinates are set to "-1", but locationResultOk is false, so the codecs leave out all
     * position fields.
     */
    public static void reportInvalidInfo(String reqID, boolean careReq, String dispatchName, int type) {
        Log.d("GPSReportInfoUtils", "report invaild info");
        if (GotaSystem.getInstance().getCurrentServiceState() == 0) {
            GpsInfo info = new GpsInfo();
            info.result = 0;
            info.longitude = "-1";
            info.latitude = "-1";
            if (careReq) {
                info.msStatus = 1;
            } else {
                info.msStatus = 0;
            }
            info.locationResultOk = false;
            info.reqId = reqID;
            info.dispatchName = dispatchName;
            info.locType = type;
            GotaSystem.getInstance().reportGpsInfo(info);
            return;
        }
        Log.d("GPSReportInfoUtils", "system not register");
    }

    /**
     * Error reports always use msStatus 2 and locType 5 and carry no position.
     */
    public static void reportLocationError(String reqID, String dispatchName) {
        if (GotaSystem.getInstance().getCurrentServiceState() == 0) {
            GpsInfo info = new GpsInfo();
            info.result = 0;
            info.msStatus = 2;
            info.locationResultOk = false;
            info.reqId = reqID;
            info.dispatchName = dispatchName;
            info.locType = 5;
            GotaSystem.getInstance().reportGpsInfo(info);
            return;
        }
        Log.d("GPSReportInfoUtils", "system not register");
    }

    /**
     * Returns 0 when no interval has been saved.
     */
    public static long getReportInterval(Context context) {
        return SettingsStore.getInstance(context).getLong(KEY_SYSTEM_REPORT_INTERVAL_TIME, 0);
    }
}
