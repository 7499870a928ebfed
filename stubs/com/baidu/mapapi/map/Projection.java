// Stand-in for the Baidu map SDK's Projection: screen points to map points, flat at the map's zoom.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private final MapStatus status;

    Projection(MapStatus status) {
        this.status = status;
    }

    /** degrees per pixel at the given zoom (256-pixel world at zoom 0) */
    static double degreesPerPixel(float zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    public LatLng fromScreenLocation(Point point) {
        double d = degreesPerPixel(status.zoom);
        return new LatLng(status.target.latitude - (point.y - status.targetScreen.y) * d,
                status.target.longitude + (point.x - status.targetScreen.x) * d);
    }

    Point toScreenLocation(LatLng latLng) {
        double d = degreesPerPixel(status.zoom);
        return new Point((int) Math.round(status.targetScreen.x + (latLng.longitude - status.target.longitude) / d),
                (int) Math.round(status.targetScreen.y - (latLng.latitude - status.target.latitude) / d));
    }
}
