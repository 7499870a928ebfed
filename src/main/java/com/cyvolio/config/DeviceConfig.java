/*
 * Reports device capabilities from the static ConfigReader.deviceBean; each query returns true
 * when that bean is null and otherwise true only for the exact string "1".
 */
package com.cyvolio.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.config.ini.ConfigReader;

public class DeviceConfig {
    private String tag = "DeviceConfigUtil";

    private Context context = null;

    public boolean isSupportInputMethod() {
       // With no bean loaded every query here answers true, while a loaded bean with an empty or
       // absent field answers false.
       if(ConfigReader.deviceBean == null){
           return true;
       }
       String supportInputMethod=ConfigReader.deviceBean.supportInputMethod;
        Log.i(tag, "supportInputMethod =" + supportInputMethod);
        return TextUtils.equals(supportInputMethod,"1");
    }

    public boolean isFocusCanRemovedLR() {
        if(ConfigReader.deviceBean == null){
            return true;
        }
        Log.i(tag, "getFoucsCanRemovedLR=" + ConfigReader.deviceBean.foucsCanRemovedLR);
        // TextUtils.equals accepts null, so a null field gives false rather than an exception.
        return TextUtils.equals(ConfigReader.deviceBean.foucsCanRemovedLR,"1");
    }

    public boolean isTouchDevice() {
        if(ConfigReader.deviceBean == null){
            return true;
        }
        Log.i(tag, "getIsTouchDevice=" + ConfigReader.deviceBean.isTouchDevice);
        return TextUtils.equals(ConfigReader.deviceBean.isTouchDevice,"1");
    }
}
