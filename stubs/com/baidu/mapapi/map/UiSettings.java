// Stand-in for the Baidu map SDK's UiSettings: which gestures the map view follows.
package com.baidu.mapapi.map;

public final class UiSettings {

    boolean scrollGestures = true;
    boolean zoomGestures = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) { }

    public void setCompassEnabled(boolean enabled) { }

    public void setOverlookingGesturesEnabled(boolean enabled) { }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
