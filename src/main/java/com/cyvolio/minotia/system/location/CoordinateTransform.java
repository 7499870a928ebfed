package com.cyvolio.minotia.system.location;

/**
 * Coordinate transform
 */
public class CoordinateTransform {

    /**
     * Equals pi × 3000 / 180 and is used by gcj02ToBd09 and its inverse bd09ToGcj02.
     */
    public static double xPi = 52.35987755982988;
    public static double pi = 3.1415926535897932384626;
    /**
     * earthRadius is the ellipsoid semi-major axis in metres and eccentricitySq its squared first
     * eccentricity. Both feed the metre-to-degree conversion below.
     */
    public static double earthRadius = 6378245.0;
    public static double eccentricitySq = 0.00669342162296594323;

    /**
     * 84 to 火星坐标系 (GCJ-02)
     * returns null if the point is outside China
     *
     * @param lat latitude
     * @param lng longitude
     * @return The new coordinates after the conversion
     */
    public static GeoPoint wgs84ToGcj02(double lat, double lng) {
        GeoPoint point;
        // Returns null outside the bounding box, so callers must check for it; wgs84ToGcj02Lenient
        // returns the input point instead.
        if (isOutOfChina(lat, lng)) {
            point = null;
        } else {
            // Both offsets are polynomial and sine functions of the distance from longitude 105,
            // latitude 35.
            double dLSLngAxisTransValue = transformLng(lng - 105.0, lat - 35.0);
            double dlSLatAxisTransValue = transformLat(lng - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * pi;
            double radLatAxis = Math.sin(radLat);
            radLatAxis = 1 - eccentricitySq * radLatAxis * radLatAxis;
            double conditionParam = Math.sqrt(radLatAxis);
            // radLatAxis × conditionParam equals (1 − e² sin² φ)^1.5, so the divisor is the
            // meridian radius of curvature. This converts the latitude offset from metres to
            // degrees.
            dlSLatAxisTransValue = (dlSLatAxisTransValue * 180.0) / ((earthRadius * (1 - eccentricitySq)) / (radLatAxis * conditionParam) * pi);
            // Uses the prime-vertical radius times cos φ, the length of one radian of longitude at
            // this latitude.
            dLSLngAxisTransValue = (dLSLngAxisTransValue * 180.0) / (earthRadius / conditionParam * Math.cos(radLat) * pi);
            point = new GeoPoint(lat + dlSLatAxisTransValue, lng + dLSLngAxisTransValue);
        }
        return point;
    }

    /**
     * 火星坐标系 (GCJ-02) to 84
     */
    public static GeoPoint gcj02ToWgs84(double lat, double lng) {
        // A one-step inverse: the offset computed at the GCJ point is subtracted as if computed at
        // the WGS point. Outside the box the offset is zero, so the input is returned unchanged.
        GeoPoint gps = wgs84ToGcj02Lenient(lat, lng);
        double longitude = lng * 2 - gps.getLongitude();
        double latitude = lat * 2 - gps.getLatitude();
        return new GeoPoint(latitude, longitude);
    }

    /**
     * 火星坐标系 (GCJ-02) to 百度坐标系 (BD-09)
     */
    public static GeoPoint gcj02ToBd09(double lat, double lng) {
        // Converts to polar form, perturbs the radius and angle slightly, then shifts by 0.0065 in
        // longitude and 0.006 in latitude.
        double radius = Math.sqrt(lng * lng + lat * lat);
        double convertParam1 = 0.00002 * Math.sin(xPi * lat);
        double convertParam2 = 0.000003 * Math.cos(xPi * lng);
        radius = radius + convertParam1;
        double angleRad = Math.atan2(lat, lng) + convertParam2;
        double bdLng = Math.cos(angleRad) * radius + 0.0065;
        double bdLat = Math.sin(angleRad) * radius + 0.006;
        return new GeoPoint(bdLat, bdLng);
    }

    /**
     * 百度坐标系 (BD-09) to 火星坐标系 (GCJ-02)
     */
    public static GeoPoint bd09ToGcj02(double lat, double lng) {
        // Undoes the shift first, reversing the order of gcj02ToBd09.
        double norUpBdLng = lng - 0.0065;
        double norUpBdLat = lat - 0.006;
        double angleRad = Math.sqrt(norUpBdLng * norUpBdLng + norUpBdLat * norUpBdLat);
        double convertParam1 = Math.sin(xPi * norUpBdLat);
        angleRad = angleRad - 0.00002 * convertParam1;
        convertParam1 = Math.cos(norUpBdLng * xPi);
        convertParam1 = Math.atan2(norUpBdLat, norUpBdLng) - 0.000003 * convertParam1;
        double gcjLng = angleRad * Math.cos(convertParam1);
        double gcjLat = angleRad * Math.sin(convertParam1);
        return new GeoPoint(gcjLat, gcjLng);
    }

    /**
     * @return true if the point is outside China, false otherwise
     */
    public static boolean isOutOfChina(double lat, double lng) {
        // A rectangle, not a national border: points in neighbouring areas inside the rectangle
        // still get the offset.
        return (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271);
    }

    /**
     * Like wgs84ToGcj02, but returns the input point unchanged if it is outside China
     */
    public static GeoPoint wgs84ToGcj02Lenient(double lat, double lng) {
        GeoPoint point;
        if (isOutOfChina(lat, lng)) {
            point = new GeoPoint(lat, lng);
        } else {
            double dLSLngAxisTransValue = transformLng(lng - 105.0, lat - 35.0);
            double dlSLatAxisTransValue = transformLat(lng - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * pi;
            double radLatAxis = Math.sin(radLat);
            radLatAxis = 1 - eccentricitySq * radLatAxis * radLatAxis;
            double conditionParam = Math.sqrt(radLatAxis);
            dlSLatAxisTransValue = (dlSLatAxisTransValue * 180.0) / ((earthRadius * (1 - eccentricitySq)) / (radLatAxis * conditionParam) * pi);
            dLSLngAxisTransValue = (dLSLngAxisTransValue * 180.0) / (earthRadius / conditionParam * Math.cos(radLat) * pi);
            point = new GeoPoint(lat + dlSLatAxisTransValue, lng + dLSLngAxisTransValue);
        }
        return point;
    }

    public static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

}
