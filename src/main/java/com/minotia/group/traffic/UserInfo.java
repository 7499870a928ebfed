/*
 * Carries a user name and number in a Bundle from GroupService to its client. writeToParcel writes
 * the name and then the number, and the Parcel constructor reads them back in that same order.
 */
package com.minotia.group.traffic;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
	String userName;
	String userNumber;
	
	public UserInfo(String userName, String userNumber) {
		super();
		this.userName = userName;
		this.userNumber = userNumber;
	}

	/**
	 * The read order must match writeToParcel, or the two fields swap.
	 */
	public UserInfo(Parcel in) {
		this.userName = in.readString();
		this.userNumber = in.readString();
	}

	public UserInfo() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(userName);
		dest.writeString(userNumber);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public String getUserName() {
		return userName;
	}

	public String getUserNumber() {
		return userNumber;
	}
}
