/*
 * Holds one location report with fixed-point coordinates and separate sign fields, and can be
 * parcelled or printed as JSON. Equality and hashing use only cimsi, name and the four coordinate
 * fields, so time, way, speed and type are ignored. The getters decode the fixed-point values to
 * degrees, and getLatLng treats the result as GCJ-02 and converts it to BD09 for the Baidu map.
 */
package com.minotia.map.vo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;

public class UeLocation implements Parcelable {

    public String cimsi;
    /**
     * 经度数值，单位为 1/100000 度，正负由 nlongitudetype 决定
     */
    public long   nlongitude;
    public long   nlongitudetype;
    /**
     * 纬度数值，单位为 1/100000 度，正负由 nlatitudetype 决定
     */
    public long   nlatitude;
    public long   nlatitudetype;
    public long   ntime;
    public int    nway;
    public int    nspeed;
    public String name;
    public String type;

    public UeLocation() {

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; changing one without the
     * other shifts every later field.
     */
    public UeLocation(Parcel in) {
        cimsi = in.readString();
        nlongitude = in.readLong();
        nlongitudetype = in.readLong();
        nlatitude = in.readLong();
        nlatitudetype = in.readLong();
        ntime = in.readLong();
        nway = in.readInt();
        nspeed = in.readInt();
        name = in.readString();
        type = in.readString();
    }

    /**
     * Wraps this object under the key "location" so it can be passed as intent or fragment
     * arguments.
     */
    public Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("location", this);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cimsi);
        dest.writeLong(nlongitude);
        dest.writeLong(nlongitudetype);
        dest.writeLong(nlatitude);
        dest.writeLong(nlatitudetype);
        dest.writeLong(ntime);
        dest.writeInt(nway);
        dest.writeInt(nspeed);
        dest.writeString(name);
        dest.writeString(type);
    }

    /**
     * Any object that is not a UeLocation falls back to identity equality; two reports that differ
     * only in time or speed count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof UeLocation) {
            UeLocation loc = (UeLocation) obj;
            return loc.nlongitude == nlongitude &&
                    loc.nlongitudetype == nlongitudetype &&
                    loc.nlatitude == nlatitude &&
                    loc.nlatitudetype == nlatitudetype &&
                    TextUtils.equals(cimsi, loc.cimsi) &&
                    TextUtils.equals(name, loc.name)
                    ;
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Mixes the same six fields that equals compares, with multiplier 37, so equal objects always
     * share a hash; int overflow just wraps.
     */
    @Override
    public int hashCode() {

        int hash = cimsi != null ? cimsi.hashCode() : 0;
        hash = hash * 37 + (name != null ? name.hashCode() : 0);
        hash = hash * 37 + Long.valueOf(nlongitude).hashCode();
        hash = hash * 37 + Long.valueOf(nlongitudetype).hashCode();
        hash = hash * 37 + Long.valueOf(nlatitude).hashCode();
        hash = hash * 37 + Long.valueOf(nlatitudetype).hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static final Creator<UeLocation> CREATOR = new Creator<UeLocation>() {
        @Override
        public UeLocation createFromParcel(Parcel in) {
            return new UeLocation(in);
        }

        @Override
        public UeLocation[] newArray(int size) {
            return new UeLocation[size];
        }
    };

    /**
     * A latitude type of 0 makes the value negative, e.g. 3112345 with type 1 gives 31.12345 and
     * with type 0 gives -31.12345.
     */
    public double getLatitude() {
        return (nlatitudetype == 0 ? -nlatitude : nlatitude) / 100000.0;
    }

    /**
     * The sign rule is the reverse of latitude: type 0 keeps the value positive, e.g. 12145678
     * with type 0 gives 121.45678 and any other type gives -121.45678.
     */
    public double getLongitude() {
        return (nlongitudetype == 0 ? nlongitude : -nlongitude) / 100000.0;
    }

    public LatLng getLatLng() {
        GeoPoint latLng = CoordinateTransform.gcj02ToBd09(getLatitude(), getLongitude());
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

}
