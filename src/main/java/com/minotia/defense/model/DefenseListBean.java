/*
 * Holds one protection area from a list reply: its name, address, schedule strings, status and
 * images, plus a coordinate stored as magnitudes with a sign type per axis. The signed getters
 * turn those into real latitude and longitude, and getLatLng converts them from GCJ-02 to BD-09
 * for a Baidu map. Instances move between components as Parcelables, so the constructor must read
 * fields in exactly the order writeToParcel writes them, and bundle() wraps one under the key
 * "location". Equality and hashing look only at the four coordinate fields.
 */
package com.minotia.defense.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;

import java.util.ArrayList;

public class DefenseListBean implements Parcelable {
    // 防护区编号
    public int defenseID;
    public int seqNum;
    // 区域名称
    public String name;
    // 地址
    public String address;
    // 备注
    public String remark;
    public int longitudetype;
    public double longitude;
    public int latitudetype;
    public double latitude;
    public int status;
    public String startTime;
    public String stopTime;
    public ArrayList<DefenseListImgBean> image;
    public int imageCount;

    // longitudetype 0 keeps the stored value, any other type negates it
    public double getLongitude() {
        if (longitudetype==0)
            return longitude;
        else

            return -longitude;
    }
    public LatLng getLatLng(){
        // Uses the signed getters, not the raw fields, so a stored longitude of 116.4 with
        // longitudetype 1 enters the transform as -116.4.
        GeoPoint wgsCoordinate= CoordinateTransform.gcj02ToBd09(getLatitude() ,getLongitude());
        return new LatLng(wgsCoordinate.getLatitude(),wgsCoordinate.getLongitude());
    }
    // latitudetype 0 negates the stored value, any other type keeps it
    public double getLatitude() {
        // For example, latitude 39.9 with latitudetype 0 comes back as -39.9.
        if (latitudetype==0)
            return -latitude;
        else

            return latitude;
    }

    public static final Creator<DefenseListBean> CREATOR = new Creator<DefenseListBean>() {
        public DefenseListBean createFromParcel(Parcel source) {
            return new DefenseListBean(source);
        }

        public DefenseListBean[] newArray(int size) {
            return new DefenseListBean[size];
        }
    };

    public DefenseListBean() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either side without the
     * other shifts every later value.
     */
    public DefenseListBean(Parcel in) {

        defenseID=in.readInt();
        seqNum=in.readInt();
        name=in.readString();
        address=in.readString();
        remark=in.readString();
        longitudetype=in.readInt();
        longitude=in.readDouble();
        latitudetype=in.readInt();
        latitude=in.readDouble();
        status=in.readInt();
        startTime=in.readString();
        stopTime=in.readString();
        // The class loader of DefenseListImgBean lets the Parcel recreate the list elements
        // through that class's CREATOR.
        image=in.readArrayList(DefenseListImgBean.class.getClassLoader());
        imageCount=in.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(defenseID);
        dest.writeInt(seqNum);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(remark);
        dest.writeInt(longitudetype);
        dest.writeDouble(longitude);
        dest.writeInt(latitudetype);
        dest.writeDouble(latitude);
        dest.writeInt(status);
        dest.writeString(startTime);
        dest.writeString(stopTime);
        dest.writeList(image);
        dest.writeInt(imageCount);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        // Two beans count as equal when both coordinate values and both sign types match, even if
        // name, ID or images differ; for null or any other type, Object.equals gives false.
        if (o != null && (o instanceof DefenseListBean))
        {
            DefenseListBean that = (DefenseListBean)o;
            ret = (that.longitude == this.longitude) && (that.longitudetype == this.longitudetype)
                    && (that.latitude == this.latitude) && (that.latitudetype == this.latitudetype);
        }

        else{
            ret = super.equals(o);}

        return ret;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // Mixes the same four fields that equals compares, so equal beans hash alike.
        result = 37 * result + Double.valueOf(longitude).hashCode();
        result = 37 * result + Long.valueOf(longitudetype).hashCode();
        result = 37 * result + Double.valueOf(latitude).hashCode();
        result = 37 * result + Long.valueOf(latitudetype).hashCode();

        return result;
    }

    public Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("location", this);
        return bundle;
    }
    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }
}
