package com.cyvolio.minotia.system.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.model.DeviceInfo;
import com.cyvolio.config.GpsConfig;
import com.cyvolio.config.ini.ConfigReader;

public class LocationHelper {
    /**
     * Returns 0 for off, 1 for E700/E350, and 3 for every other board, including Rx03/Dj.
     */
    private static int computeLocationMode(boolean isOpen) {
        if (!isOpen) {
            return 0;
        }
        if (DeviceInfo.getInstance().isE700() || DeviceInfo.getInstance().isE350()) {
            return 1;
        }
        if (DeviceInfo.getInstance().isBoardRx03OrDj()) {
            // this board keeps the default mode
        }
        return 3;
    }

    /**
     * Any failure while sending is printed and swallowed.
     */
    public static void sendSettingsIntent(Context cx) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory("android.intent.category.ALTERNATIVE");
        intent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(cx, 0, intent, 0).send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * E700/E350 broadcast only when the requested state differs from the current one. The settings
     * fallback sends the same broadcast whether opening or closing.
     */
    public static void changeLocationMode(Context cx, boolean toOpen) {
        int newMode = computeLocationMode(toOpen);
        Log.d("LocationHelper", "changeLocationMode  flag " + toOpen + ", mode " + newMode);
        if (DeviceInfo.getInstance().isE700() || DeviceInfo.getInstance().isE350()) {
            if (newMode == 0 && !isGpsOpen(cx)) {
                Log.d("LocationHelper", "changeLocationMode gps already off");
            } else if (newMode == 1 && isGpsOpen(cx)) {
                Log.d("LocationHelper", "changeLocationMode gps already on");
            } else {
                Log.d("LocationHelper", "changeLocationMode change mode");
                Intent intent = new Intent("com.gota.location.MODE_CHANGED");
                intent.putExtra("state_mode", newMode);
                cx.sendBroadcast(intent);
            }
        } else if (hasLocationConfig()) {
            toggleGps(cx, toOpen);
        } else {
            sendSettingsIntent(cx);
        }
    }

    /**
     * True only when gpsBean exists and both its on and off actions are non-empty.
     */
    private static boolean hasLocationConfig() {
        return (ConfigReader.gpsBean == null || TextUtils.isEmpty(ConfigReader.gpsBean.onAction) || TextUtils.isEmpty(ConfigReader.gpsBean.offAction)) ? false : true;
    }

    /**
     * Other devices get "". On E700/E350 the settings value may be null.
     */
    public static String getLocationProviders(Context cx) {
        String strLocationMode = "";
        if (DeviceInfo.getInstance().isE700() || DeviceInfo.getInstance().isE350()) {
            strLocationMode = Settings.Secure.getString(cx.getContentResolver(), "location_providers_allowed");
        }
        Log.d("LocationHelper", "getLocationMode " + strLocationMode);
        return strLocationMode;
    }

    private static void toggleGps(Context cx, boolean enable) {
        Log.d("LocationHelper", "toggleGpsForAdpt flag=" + enable);
        GpsConfig gpsControl = new GpsConfig(cx);
        if (enable) {
            gpsControl.turnOnGps();
        } else {
            gpsControl.turnOffGps();
        }
    }

    /**
     * Only E700/E350 report a real state; every other device returns false.
     */
    public static boolean isGpsOpen(Context cx) {
        boolean isOpen = false;
        if (DeviceInfo.getInstance().isE700() || DeviceInfo.getInstance().isE350()) {
            String locationMode = getLocationProviders(cx);
            if (locationMode != null && locationMode.contains("gps")) {
                isOpen = true;
            }
            Log.d("LocationHelper", "isGPSOpen " + isOpen);
            return isOpen;
        }
        Log.d("LocationHelper", "isGPSOpen " + false);
        return false;
    }
}
