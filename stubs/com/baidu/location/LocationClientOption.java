// Stand-in for the Baidu location SDK's LocationClientOption: the settings the stand-in LocationClient reads.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy }

    /** Coordinate system of the fixes; the SDK's default is GCJ-02. */
    public String coorType = "gcj02";
    boolean openGps;
    boolean needAddress;
    int scanSpan;

    public void setOpenGps(boolean open) { openGps = open; }
    public void setLocationMode(LocationMode mode) { }
    public void setIsNeedAddress(boolean need) { needAddress = need; }
    /** ms between fixes */
    public void setScanSpan(int span) { scanSpan = span; }
    public void setIsNeedLocationPoiList(boolean need) { }
    public void disableCache(boolean disable) { }
    public void setLocationNotify(boolean notify) { }
    public void setIsNeedLocationDescribe(boolean need) { }
    public void SetIgnoreCacheException(boolean ignore) { }
    public void setEnableSimulateGps(boolean enable) { }
}
