/*
 * Groups location entries under one source that has its own ID, name, icon and count. It travels
 * as a Parcelable that holds the nested LocationLocListBean list. Identity is by id alone, so two
 * sources with the same id are equal and hash alike even when their lists differ.
 */
package com.minotia.defense.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LocationSourceListBean implements Parcelable {
    public int count;

    public ArrayList<LocationLocListBean> location;

    public int id;
    public String name;
    public String icon;

    public static final Creator<LocationSourceListBean> CREATOR = new Creator<LocationSourceListBean>() {
        public LocationSourceListBean createFromParcel(Parcel source) {
            return new LocationSourceListBean(source);
        }

        public LocationSourceListBean[] newArray(int size) {
            return new LocationSourceListBean[size];
        }
    };

    public LocationSourceListBean() {
    }

    /**
     * The read order is id, name, icon, list, count, which differs from the field declaration
     * order; it must mirror writeToParcel exactly.
     */
    public LocationSourceListBean(Parcel in) {

        id=in.readInt();
        name=in.readString();
        icon=in.readString();
        // The element class loader lets the Parcel find LocationLocListBean's CREATOR.
        location=in.readArrayList(LocationLocListBean.class.getClassLoader());
        count=in.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeList(location);
        dest.writeInt(count);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean    ret = false;
        if (o != null && (o instanceof LocationSourceListBean))
        {
            ret = (((LocationSourceListBean)o).id == this.id) ;
        }

        else{
            ret = super.equals(o);}

        return ret;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // Because result starts at 0, the hash equals the id itself: id 12 hashes to 12.
        result = 37 * result + id;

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
