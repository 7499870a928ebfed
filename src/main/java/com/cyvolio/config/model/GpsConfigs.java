/*
 * Holds the GPS on/off broadcast names and two key/value pairs as raw strings. gpsMode and gpsType
 * store the KeyOfGpsMode and KeyOfGpsType entries, and valueOfGpsMode and valueOfGpsType store
 * their ValueOf counterparts.
 */
package com.cyvolio.config.model;

import android.util.Log;

public class GpsConfigs {

    public static class GpsBean {
        public String onAction = null;
        public String offAction = null;
        public String gpsMode = null;
        public String valueOfGpsMode = null;
        public String gpsType = null;
        public String valueOfGpsType = null;
        public GpsBean(String onAction,String offAction,String gpsMode,String gpsModeValue,String gpsType,String gpsTypeValue){
            Log.i("GPSBean","onAction="+onAction +" offAction="+offAction+" gpsMode="+gpsMode+" valueofgpsMode="+gpsModeValue+" gpsType="+gpsType+" valueofGpsType="+gpsTypeValue);
            this.onAction = onAction;
            this.offAction = offAction;
            this.gpsMode = gpsMode;
            this.valueOfGpsMode = gpsModeValue;
            this.gpsType = gpsType;
            this.valueOfGpsType = gpsTypeValue;
        }
    }

}
