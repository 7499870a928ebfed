// Stand-in for the Baidu location SDK's BDLocation: one fix, built by the stand-in LocationClient from an Android fix.
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

public class BDLocation implements Parcelable {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final String time;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float speed;
    private final boolean hasSpeed;
    private final float direction;
    private final double altitude;
    private final int locType;
    private final int satelliteNumber;
    private final String addrStr;
    private final String coorType;

    BDLocation(String time, double latitude, double longitude, float radius, float speed, boolean hasSpeed,
               float direction, double altitude, int locType, int satelliteNumber, String addrStr, String coorType) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.speed = speed;
        this.hasSpeed = hasSpeed;
        this.direction = direction;
        this.altitude = altitude;
        this.locType = locType;
        this.satelliteNumber = satelliteNumber;
        this.addrStr = addrStr;
        this.coorType = coorType;
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getTime() { return time; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    /** metres */
    public float getRadius() { return radius; }
    /** km/h */
    public float getSpeed() { return speed; }
    public boolean hasSpeed() { return hasSpeed; }
    public float getDirection() { return direction; }
    public double getAltitude() { return altitude; }
    public int getLocType() { return locType; }
    public int getSatelliteNumber() { return satelliteNumber; }
    public String getAddrStr() { return addrStr; }
    public String getCoorType() { return coorType; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(time);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(radius);
        out.writeFloat(speed);
        out.writeInt(hasSpeed ? 1 : 0);
        out.writeFloat(direction);
        out.writeDouble(altitude);
        out.writeInt(locType);
        out.writeInt(satelliteNumber);
        out.writeString(addrStr);
        out.writeString(coorType);
    }

    public static final Creator<BDLocation> CREATOR = new Creator<BDLocation>() {
        @Override
        public BDLocation createFromParcel(Parcel in) {
            return new BDLocation(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat(),
                    in.readInt() != 0, in.readFloat(), in.readDouble(), in.readInt(), in.readInt(), in.readString(),
                    in.readString());
        }

        @Override
        public BDLocation[] newArray(int size) { return new BDLocation[size]; }
    };
}
