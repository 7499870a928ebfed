/*
 * Carries one gathered location record between components and into storage. The Parcel constructor
 * and writeToParcel move thirteen fields through a Parcel in one fixed order, and CREATOR rebuilds
 * instances from that stream. toBundle wraps the object under the key "location", and
 * toContentValues maps all fourteen fields, reserve1 included, to column names for a database row.
 * Equality and hash use locId alone, so two records with the same locId count as one entry in
 * sets, maps and list lookups.
 */
package com.cyvolio.minotia.system.gather;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class GatherHistoryInfo implements Parcelable{

    /**
     * The fields are public as well as behind getters, so callers may set them directly; every
     * value is kept as a string, coordinates and time included, and none is parsed in this class.
     */
    public String resId;
    public String locId;
    public String resName;//type

    public String locName;
    public String locIcon;//icon
    public String locAddress;//地址

    /**
     * Kept as text exactly as supplied; no numeric range is checked anywhere in this class.
     */
    public String locLongitude;//经度
    public String locLatitude; //纬度

    public String locLongitudeType;//经度度类型

    public String locLatitudeType;// 维度类型

    public String locTime; //定位时间

    public String userNumber; //用户账号

    public String locUrlIcon;//url 头像

    /**
     * Because it is left out of the Parcel, a copy read back through CREATOR has it null, yet
     * toContentValues still writes it, so such a copy stores Reserve1 as null.
     */
    public String reserve1;

    /**
     * Leaves every field null; callers fill it through setters or the public fields.
     */
    public GatherHistoryInfo() {

    }

    // reserve1 不参与序列化
    public GatherHistoryInfo(Parcel parcel) {
        // Reads must follow writeToParcel's order exactly, one string per field; if two lines are
        // swapped on only one side, values silently land in the wrong fields instead of failing.
        this.resId = parcel.readString();
        this.locId = parcel.readString();
        this.resName = parcel.readString();
        this.locName = parcel.readString();
        this.locIcon = parcel.readString();
        this.locAddress = parcel.readString();
        this.locLongitude = parcel.readString();
        this.locLatitude = parcel.readString();
        this.locLongitudeType = parcel.readString();
        this.locLatitudeType = parcel.readString();
        this.locTime = parcel.readString();
        this.userNumber = parcel.readString();
        this.locUrlIcon = parcel.readString();
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    /**
     * 0 tells Android the parcel holds no file descriptors or other special objects.
     */
    public int describeContents() {
        return 0;
    }

    public String getLocIcon() {
        return locIcon;
    }

    public void setLocIcon(String locIcon) {
        this.locIcon = locIcon;
    }

    @Override
    public boolean equals(Object object) {
        // Only locId is compared, and TextUtils.equals treats two null ids as equal, so two
        // records that both lack a locId count as the same; anything else, null included, goes to
        // Object.equals, which is identity and returns false.
        if (object != null && object instanceof GatherHistoryInfo)
            return android.text.TextUtils.equals(((GatherHistoryInfo)object).locId, this.locId);
        else
            return super.equals(object);
    }

    public String getLocAddress() {
        return locAddress;
    }

    public void setLocAddress(String locAddress) {
        this.locAddress = locAddress;
    }

    public String getLocLongitude() {
        return locLongitude;
    }

    public void setLocLongitude(String locLongitude) {
        this.locLongitude = locLongitude;
    }

    public String getLocLatitude() {
        return locLatitude;
    }

    public void setLocLatitude(String locLatitude) {
        this.locLatitude = locLatitude;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, as equals compares the id only.
        return locId != null ? locId.hashCode() : 0;
    }

    public String getLocLongitudeType() {
        return locLongitudeType;
    }

    public void setLocLongitudeType(String locLongitudeType) {
        this.locLongitudeType = locLongitudeType;
    }

    public String getLocLatitudeType() {
        return locLatitudeType;
    }

    public void setLocLatitudeType(String locLatitudeType) {
        this.locLatitudeType = locLatitudeType;
    }

    public String getLocTime() {
        return locTime;
    }

    public void setLocTime(String locTime) {
        this.locTime = locTime;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserver1) {
        this.reserve1 = reserver1;
    }

    /**
     * Writes thirteen strings in the order the Parcel constructor reads them, and flag is not
     * used; a new field must go at the same position in both places.
     */
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.resId);
        parcel.writeString(this.locId);
        parcel.writeString(this.resName);
        parcel.writeString(this.locName);
        parcel.writeString(this.locIcon);
        parcel.writeString(this.locAddress);
        parcel.writeString(this.locLongitude);
        parcel.writeString(this.locLatitude);
        parcel.writeString(this.locLongitudeType);
        parcel.writeString(this.locLatitudeType);
        parcel.writeString(this.locTime);
        parcel.writeString(this.userNumber);
        parcel.writeString(this.locUrlIcon);
    }

    /**
     * 把自己传来的Location信息转化成 ContentValues 形式
     */
    public ContentValues toContentValues() {
        // Column names differ from field names, e.g. locAddress goes to LocAddr and locLongitude
        // to LocLong; a null field is put as a null value, so the key is present with NULL rather
        // than missing.
        ContentValues contentValues = new ContentValues();

        contentValues.put("ResId", getResId());
        contentValues.put("LocId", getLocId());
        contentValues.put("ResName", getResName());
        contentValues.put("LocName", getLocName());
        contentValues.put("LocIcon", getLocIcon());
        contentValues.put("LocAddr", getLocAddress());
        contentValues.put("LocLong", getLocLongitude());
        contentValues.put("LocLat", getLocLatitude());
        contentValues.put("LocLongType", getLocLongitudeType());
        contentValues.put("LocLatType", getLocLatitudeType());
        contentValues.put("LocTime", getLocTime());
        contentValues.put("UserNumber", getUserNumber());
        contentValues.put("LocUrlIcon", getLocUrlIcon());
        contentValues.put("Reserve1", getReserve1());

        return contentValues;
    }

    /**
     * 把自己以 "location" 为键放入 Bundle
     */
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        // A receiver reads it back with getParcelable("location"); any instance rebuilt from a
        // Parcel comes through CREATOR and so lacks reserve1.
        bundle.putParcelable("location", this);
        return bundle;
    }

    public String getLocUrlIcon() {
        return locUrlIcon;
    }

    public void setLocUrlIcon(String locUrlIcon) {
        this.locUrlIcon = locUrlIcon;
    }

    public String toString(){
        // Labels do not all match field names: resName prints as type, locName as name and locIcon
        // as icon.
        return "GatherHistoryInfo{" +
                "resId='" + resId + '\'' +
                ", locId=" + locId + '\'' +
                ", type='" + resName + '\''+
                ", name=" + locName + '\'' +
                ", icon=" + locIcon + '\''+
                ", address=" + locAddress + '\''+
                ", longitude=" + locLongitude + '\'' +
                ", latitude=" + locLatitude + '\'' +
                ", longitudetype=" + locLongitudeType + '\'' +
                ", latitudetype=" + locLatitudeType + '\'' +
                ", time=" + locTime + '\'' +
                ", userNumber=" + userNumber + '\'' +
                ", urlIcon=" + locUrlIcon + '\'' +
                ", reserver1=" + reserve1 +
                '}';
    }

    /**
     * Required by Parcelable: Android uses it to rebuild records through the Parcel constructor
     * and to allocate typed arrays of them.
     */
    public static final Creator<GatherHistoryInfo> CREATOR = new Creator<GatherHistoryInfo>() {
        @Override
        public GatherHistoryInfo createFromParcel(Parcel parcel) {
            return new GatherHistoryInfo(parcel);
        }

        @Override
        public GatherHistoryInfo[] newArray(int arrarSize) {
            return new GatherHistoryInfo[arrarSize];
        }
    };
}
