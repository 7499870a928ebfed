/*
 * Carries a call notice made of a group name, a speaker name and an integer call state, passed
 * across components as a Parcelable. Values come either from the three-argument constructor or
 * from a Parcel, and the class exposes only getters for them.
 */
package com.minotia.group.traffic;

import android.os.Parcel;
import android.os.Parcelable;

public class CallMessageInfo implements Parcelable{
    String mGroupName;
    String mSpeakerName;
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    int mCallState = 0;
    public static final Creator<CallMessageInfo> CREATOR = new Creator<CallMessageInfo>() {
        @Override
        public CallMessageInfo createFromParcel(Parcel source) {
            return new CallMessageInfo(source);
        }
        @Override
        public CallMessageInfo[] newArray(int size) {
            return new CallMessageInfo[size];
        }
    };
    /**
     * Must read in the order writeToParcel writes: group name, speaker name, call state.
     */
    public CallMessageInfo(Parcel in) {
        mGroupName = in.readString();
        mSpeakerName = in.readString();
        mCallState = in.readInt();
    }

    public CallMessageInfo() {
        super();
    }
    public CallMessageInfo(String groupName, String speakeName, int callState) {
        super();
        mGroupName = groupName;
        mSpeakerName = speakeName;
        mCallState = callState;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public int getCallState(){
        return mCallState;
    }
    public String getGroupName(){
        return mGroupName;
    }

    public String getSpeakName(){
        return mSpeakerName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGroupName);
        dest.writeString(mSpeakerName);
        dest.writeInt(mCallState);
    }
}
