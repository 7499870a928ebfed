/*
 * JSON envelope for message bodies: a type string plus raw JSON data. It is built from a
 * LocationMsg or PhotoMsg and read back with parse and the matching to-method, which returns null
 * when the type differs.
 */
package com.minotia.main.message;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

public class BodyMessage {
    private final static String TAG = "BodyMessage";

    public static final String TYPE_LOCATION = "location";
    public static final String TYPE_PHOTO = "photo";

    public String type;
    /**
     * Kept as a raw element so it can be decoded into whichever class the type names.
     */
    public JsonElement data;

    public BodyMessage(){
        
    }

    public BodyMessage(LocationMsg data) {
        this.type = TYPE_LOCATION;
        this.data = data.toJson();
    }

    public BodyMessage(PhotoMsg data) {
        this.type = TYPE_PHOTO;
        this.data = data.toJson();
    }

    /**
     * Malformed JSON is logged and yields null, so callers must check the result.
     */
    static public BodyMessage parse(String content) {
        BodyMessage message = null;
        try {
            message = new Gson().fromJson(content, new TypeToken<BodyMessage>() {
            }.getType());
        } catch (Exception e) {
            Log.i(TAG, "BodyMessage " + e);
        }
        return message;
    }

    public boolean isLocationMsg() {
        return TextUtils.equals(type, TYPE_LOCATION);
    }

    public boolean isPhotoMsg() {
        return TextUtils.equals(type, TYPE_PHOTO);
    }

    public LocationMsg toLocation() {
        if (isLocationMsg()) {
            return new Gson().fromJson(data, new TypeToken<LocationMsg>() {
            }.getType());
        }
        return null;
    }

    public PhotoMsg toPhoto() {
        // A photo type with no data yields null.
        if (isPhotoMsg()) {
            if (data != null) {
                return new Gson().fromJson(data, new TypeToken<PhotoMsg>() {
                }.getType());
            }
        }
        return null;
    }

    public String toString() {
        // Gson skips static fields, so the output holds only type and data and can be read back by
        // parse.
        return new Gson().toJson(this);
    }
}
