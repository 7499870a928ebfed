/*
 * Describes a talk group by name, number and a fast-group flag, passed as a Parcelable in the
 * order name, number, flag. The flag is stored as an int; setFastGroupFlag can change it after
 * creation, and isFastGroup reports it as a boolean.
 */
package com.minotia.group.traffic;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupInfo implements Parcelable{
    String mGroupName;
    String mGroupNumber;
    /**
     * Stays 0, meaning not fast, when the no-argument constructor is used.
     */
    int mIsFastGroup = 0;
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel source) {
            return new GroupInfo(source);
        }
        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
    public GroupInfo(Parcel in) {
        mGroupName = in.readString();
        mGroupNumber = in.readString();
        mIsFastGroup = in.readInt();
    }

    public GroupInfo() {
        super();
    }
    public GroupInfo(String groupName, String groupNumber, int isFastGroup) {
        super();
        mGroupName = groupName;
        mGroupNumber = groupNumber;
        mIsFastGroup = isFastGroup;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public Boolean isFastGroup(){
        // Only the value 1 counts as fast; 0, 2 or -1 all give false.
        return (mIsFastGroup == 1);
    }
    public void setFastGroupFlag(int isFast){
        mIsFastGroup = isFast;
    }

    public String getName(){
        return mGroupName;
    }

    public String getNumber(){
        return mGroupNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGroupName);
        dest.writeString(mGroupNumber);
        dest.writeInt(mIsFastGroup);
    }
}
