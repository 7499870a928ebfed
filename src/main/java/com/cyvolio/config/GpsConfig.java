/*
 * Turns GPS on or off by broadcasting an action taken from ConfigReader.gpsBean, optionally with
 * two extras whose keys and values also come from that bean. turnOnGps and turnOffGps pick the
 * action and a timer value, parsed from the first or second ':'-separated part of valueOfGpsMode,
 * and sendGpsBroadcast then decides from the four mode and type fields whether to send the bare
 * action, the action with both extras, or nothing.
 */
package com.cyvolio.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class GpsConfig {
    private String tag = "GPSConfigUtil";
    private Context context = null;

    public GpsConfig(Context context) {
        this.context = context;
    }

    // With no extras configured the bare action is sent; with all of them configured both extras are attached.
    private void sendGpsBroadcast(String action, int timerMinute) {
        // When only some of the four fields are set, neither branch matches and no broadcast is
        // sent.
        if (isConfigEmpty()) {
            Log.i(tag, "isCondition1 sendGpsBroadCast");
            final Intent intent0 = new Intent(action);
            context.sendBroadcast(intent0);
        } else if (isConfigComplete()) {
            Log.i(tag, "isCondition2 sendGpsBroadCast");
            final Intent intent1 = new Intent(action);
            // The mode extra uses the gpsMode string itself as its key and carries timerMinute as
            // an int.
            intent1.putExtra(com.cyvolio.config.ini.ConfigReader.gpsBean.gpsMode, timerMinute);
            // valueOfGpsType must be an integer string, or NumberFormatException escapes to
            // turnOnGps or turnOffGps.
            intent1.putExtra(com.cyvolio.config.ini.ConfigReader.gpsBean.gpsType, Integer.valueOf(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsType));
            context.sendBroadcast(intent1);
        }
    }

    // paramsConfig holds the turn-on and turn-off values separated by ':'
    private int parseFirstInt(String paramsConfig) {
        // 3 is the fallback when valueOfGpsMode is null or its first part is not an integer, e.g.
        // "5:0" gives 5 and "x:0" gives 3.
        int extraValueOne = 3;
        try {
            String[] params = paramsConfig.split(":");
            extraValueOne = Integer.valueOf(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraValueOne;
    }

    private int parseSecondInt(String paramsConfig) {
        // 0 is the fallback when there is no second part; "5" gives 0 because the index error is
        // caught, and "5:2" gives 2.
        int extraValueOne = 0;
        try {
            String[] params = paramsConfig.split(":");
            extraValueOne = Integer.valueOf(params[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraValueOne;
    }

    private boolean isConfigEmpty() {
        // Null and empty fields count alike here, since TextUtils.isEmpty treats both as empty.
        return TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.gpsMode)
                && TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsMode)
                && TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.gpsType)
                && TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsType);
    }

    private boolean isConfigComplete() {
        return !TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.gpsMode)
                && !TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsMode)
                && !TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.gpsType)
                && !TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsType);
    }

    /**
     * Requires ConfigReader.gpsBean to be non-null. Nothing is sent when onAction is empty.
     */
    public void turnOnGps() {
        Log.i(tag, "turnOnGps");
        if (!TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.onAction)){
            sendGpsBroadcast(com.cyvolio.config.ini.ConfigReader.gpsBean.onAction, parseFirstInt(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsMode));
        }
    }

    public void turnOffGps() {
        Log.i(tag, "turnOffGps");
        if (!TextUtils.isEmpty(com.cyvolio.config.ini.ConfigReader.gpsBean.offAction)){
            sendGpsBroadcast(com.cyvolio.config.ini.ConfigReader.gpsBean.offAction, parseSecondInt(com.cyvolio.config.ini.ConfigReader.gpsBean.valueOfGpsMode));
        }
    }
}
