/*
 * Describes one image attached to a protection area by file ID, file name and URL. It is parcelled
 * as three strings in a fixed order so it can sit inside DefenseListBean's image list. Equality
 * and hashing use all three fields, and toString renders it as Gson JSON.
 */
package com.minotia.defense.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class DefenseListImgBean implements Parcelable{
    public String fileid;
    public String filename;
    public String url;

    public static final Creator<DefenseListImgBean> CREATOR = new Creator<DefenseListImgBean>() {
        public DefenseListImgBean createFromParcel(Parcel source) {
            return new DefenseListImgBean(source);
        }

        public DefenseListImgBean[] newArray(int size) {
            return new DefenseListImgBean[size];
        }
    };

    public DefenseListImgBean() {
    }

    /**
     * Reads the strings in the order writeToParcel writes them: fileid, filename, url.
     */
    public DefenseListImgBean(Parcel in) {

        fileid=in.readString();
        filename=in.readString();
        url=in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileid);
        dest.writeString(filename);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null && (o instanceof DefenseListImgBean))
        {
            DefenseListImgBean that = (DefenseListImgBean)o;
            // TextUtils.equals treats two null strings as equal, so images with the same missing
            // fields still match.
            ret = TextUtils.equals(that.fileid, this.fileid) && TextUtils.equals(that.filename, this.filename)
                    && TextUtils.equals(that.url, this.url) ;
        }

        else{
            ret = super.equals(o);}

        return ret;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // A null field adds 0, which matches the null handling in equals.
        result = 37 * result + (fileid != null ? fileid.hashCode() : 0);
        result = 37 * result + (filename != null ? filename.hashCode() : 0);

        result = 37 * result + (url != null ? url.hashCode() : 0);


        return result;
    }

    public Bundle bundle() {
        Bundle bundle = new Bundle();
        // Stores this bean under the key "location", the same key the other beans use.
        bundle.putParcelable("location", this);
        return bundle;
    }
    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }

}
