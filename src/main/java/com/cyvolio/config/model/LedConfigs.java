/*
 * Holds the four LED broadcast action names and the color and switch key values from the LED
 * section, passed through the constructor as raw strings.
 */
package com.cyvolio.config.model;

import android.util.Log;

public class  LedConfigs {
    public static class  LedBean {
        public String speakAction = null; //action
        public String listenAction = null;//action
        public String speakToIdleAction = null;//action
        public String listenToIdleAction = null;//action
        public String colorKeyValue = null ;//value of color
        public String switchKeyValue = null;//value of switch
        /**
         * spare1 to spare3 are not set by the constructor and start null.
         */
        public String spare1 = null;
        public String spare2 = null;
        public String spare3 = null;
        public LedBean(String speakAction,String listenAction,String speakToIdleAction,String listenToIdleAction,String colorKeyValue,String switchKeyValue){
            Log.i("LEDBean","actions="+speakAction+" actionl="+listenAction+" acitionstoi="+speakToIdleAction+" keyvalue0="+colorKeyValue+" keyvalue1="+switchKeyValue);
            this.speakAction = speakAction;
            this.listenAction = listenAction;
            this.speakToIdleAction = speakToIdleAction;
            this.listenToIdleAction = listenToIdleAction;
            this.colorKeyValue = colorKeyValue;
            this.switchKeyValue = switchKeyValue;
        }
    }
}
