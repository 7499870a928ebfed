// Stand-in for the Baidu map SDK's Marker: a placed icon (or icon animation) at a point.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Marker extends Overlay {

    LatLng position;
    final List<BitmapDescriptor> icons;

    Marker(BaiduMap map, Bundle extraInfo, LatLng position, List<BitmapDescriptor> icons) {
        super(map, extraInfo);
        this.position = position;
        this.icons = icons;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
