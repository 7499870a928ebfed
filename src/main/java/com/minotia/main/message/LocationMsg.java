/*
 * Holds a place picked on a map, with its coordinates, descriptive text and an image path, and
 * carries it between components as a Parcelable or converts it into a Gson JSON tree.
 */
package com.minotia.main.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class LocationMsg implements Parcelable {

	public double longitude;
	public double latitude;
	public int bearing;
	public int altitude;
	public int accuracy;
	public String title;
	public String address;
	public String country;
	public String zip;
	public String tel;
	public String imgPath;

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other misaligns every later field.
	 */
	public LocationMsg(Parcel source) {
		this.longitude = source.readDouble();
		this.latitude = source.readDouble();
		this.bearing = source.readInt();
		this.altitude = source.readInt();
		this.accuracy = source.readInt();
		this.title = source.readString();
		this.address = source.readString();
		this.country = source.readString();
		this.zip = source.readString();
		this.tel = source.readString();
		this.imgPath = source.readString();
	}

	public LocationMsg() {

	}

	/**
	 * Copies the POI's name, address, coordinates, phone and post code; bearing, altitude and
	 * accuracy stay 0, and country and imgPath stay null.
	 */
	public LocationMsg(PoiInfo info) {
		this.title = info.name;
		this.address = info.address;
		this.latitude = info.location.latitude;
		this.longitude = info.location.longitude;
		this.tel = info.phoneNum;
		this.zip = info.postCode;
	}

	/**
	 * The title doubles as the address.
	 */
	public LocationMsg(String title,LatLng point) {
		this.title = title;
		this.address = title;
		this.latitude = point.latitude;
		this.longitude = point.longitude;
    }
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeInt(bearing);
		dest.writeInt(altitude);
		dest.writeInt(accuracy);
		dest.writeString(title);
		dest.writeString(address);
		dest.writeString(country);
		dest.writeString(zip);
		dest.writeString(tel);
		dest.writeString(imgPath);
	}

	public static final Parcelable.Creator<LocationMsg> CREATOR = new Parcelable.Creator<LocationMsg>() {
		public LocationMsg createFromParcel(Parcel in) {
			return new LocationMsg(in);
		}

		public LocationMsg[] newArray(int size) {
			return new LocationMsg[size];
		}
	};

	public JsonElement toJson() {
		// Gson serializes the instance fields reflectively and by default skips the static
		// CREATOR.
		return new Gson().toJsonTree(this);
	}
}
