/*
 * Describes one location entry with an ID, name and icon. It moves between components as a
 * Parcelable whose constructor reads an int and two strings in the order writeToParcel writes
 * them, and LocationSourceListBean carries a list of these. Equality compares all three fields,
 * and toString renders Gson JSON.
 */
package com.minotia.defense.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class LocationLocListBean implements Parcelable {
    public int id;
    public String name;
    public String icon;

    public static final Creator<LocationLocListBean> CREATOR = new Creator<LocationLocListBean>() {
        public LocationLocListBean createFromParcel(Parcel source) {
            return new LocationLocListBean(source);
        }

        public LocationLocListBean[] newArray(int size) {
            return new LocationLocListBean[size];
        }
    };

    public LocationLocListBean() {
    }

    public LocationLocListBean(Parcel in) {

        id=in.readInt();
        name=in.readString();
        icon=in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null && (o instanceof LocationLocListBean))
        {
            LocationLocListBean that = (LocationLocListBean)o;
            // Null-safe string comparison: two null names or two null icons count as equal.
            ret = (that.id == this.id) && TextUtils.equals(that.name, this.name)
                    && TextUtils.equals(that.icon, this.icon) ;
        }

        else{
            ret = super.equals(o);}

        return ret;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // Only name and icon feed the hash, never id; this still agrees with equals, since equal
        // beans share both strings.
        result = 37 * result + (name != null ? name.hashCode() : 0);
        result = 37 * result + (name != null ? name.hashCode() : 0);

        result = 37 * result + (icon != null ? icon.hashCode() : 0);


        return result;
    }

    public Bundle bundle() {
        Bundle bundle = new Bundle();
        // Wraps this bean under the key "location" in a new Bundle.
        bundle.putParcelable("location", this);
        return bundle;
    }
    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }

}
