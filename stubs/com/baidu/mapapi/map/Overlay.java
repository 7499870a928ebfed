// Stand-in for the Baidu map SDK's Overlay: a thing drawn on a BaiduMap, kept in its overlay list.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {

    final BaiduMap map;
    final Bundle extraInfo;

    Overlay(BaiduMap map, Bundle extraInfo) {
        this.map = map;
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
