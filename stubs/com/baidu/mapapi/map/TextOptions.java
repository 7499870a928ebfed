// Stand-in for the Baidu map SDK's TextOptions: a text label at a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {

    private LatLng position;
    private String text;

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions fontSize(int size) {
        return this;
    }

    public TextOptions bgColor(int color) {
        return this;
    }

    public TextOptions fontColor(int color) {
        return this;
    }

    public TextOptions zIndex(int zIndex) {
        return this;
    }

    @Override
    Overlay createOverlay(BaiduMap map) {
        if (position == null || text == null) {
            throw new IllegalArgumentException("text and position can not be null");
        }
        return new Overlay(map, null);
    }
}
