/*
 * Holds the three DeviceInfo flags as raw strings; the only constructor assigns all three, so the
 * "1" initial values never survive construction.
 */
package com.cyvolio.config.model;

import android.util.Log;

public class  DeviceConfigs {

    public static class  DeviceBean {
        public String supportInputMethod = "1";
        public String foucsCanRemovedLR = "1";
        public String isTouchDevice = "1";
        public DeviceBean  (String canInput,String rightLeft,String isTouch) {
            Log.i("DeviceBean","supportInputMethod="+canInput + " foucsCanRemovedLR="+rightLeft +" isTounch="+isTouch);
            this.supportInputMethod = canInput;
            foucsCanRemovedLR = rightLeft;
            isTouchDevice = isTouch;
        }
    }

}
