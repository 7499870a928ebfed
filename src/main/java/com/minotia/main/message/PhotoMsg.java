package com.minotia.main.message;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * A photo payload sent as JSON inside a BodyMessage: the picture's path and, when known, where it
 * was taken.
 */
public class PhotoMsg {

	public String imgPath;
	public Double latitude;
	public Double longitude;

	public JsonElement toJson() {
		return new Gson().toJsonTree(this);
	}
}
