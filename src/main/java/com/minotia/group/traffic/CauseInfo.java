/*
 * Wraps a single cause text as a Parcelable; the text is set by a constructor or read from a
 * Parcel and exposed through getCauseText.
 */
package com.minotia.group.traffic;

import android.os.Parcel;
import android.os.Parcelable;

public class CauseInfo implements Parcelable{
    public static final Creator<CauseInfo> CREATOR = new Creator<CauseInfo>() {
        @Override
        public CauseInfo createFromParcel(Parcel source) {
            return new CauseInfo(source);
        }
        @Override
        public CauseInfo[] newArray(int size) {
            return new CauseInfo[size];
        }
    };
    /**
     * Reads the one string that writeToParcel writes; with the no-argument constructor the text
     * stays null.
     */
    public CauseInfo(Parcel in) {
        mCauseText = in.readString();
    }

    public CauseInfo() {
        super();
    }
    public CauseInfo(String causeText) {
        super();
        mCauseText = causeText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    String mCauseText;

    public String getCauseText(){
        return mCauseText;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null text is written as null and is read back as null by the Parcel constructor.
        dest.writeString(mCauseText);
    }
}
