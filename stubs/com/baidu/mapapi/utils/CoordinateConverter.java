// Stand-in for the Baidu map SDK's CoordinateConverter: COMMON (GCJ-02) points to BD-09.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;
import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;

public class CoordinateConverter {

    public enum CoordType { COMMON }

    private LatLng point;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng point) {
        this.point = point;
        return this;
    }

    public LatLng convert() {
        if (point == null) {
            return null;
        }
        GeoPoint bd = CoordinateTransform.gcj02ToBd09(point.latitude, point.longitude);
        return new LatLng(bd.getLatitude(), bd.getLongitude());
    }
}
