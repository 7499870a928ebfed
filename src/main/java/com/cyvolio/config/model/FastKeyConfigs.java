/*
 * Holds one fast-key entry: isBroadcastType, action, keyCode and valueKeyCode take the
 * isBroadcastType, BroadcastName, keyOfKeyCode and valueOfKeycode values in turn, nulls kept.
 */
package com.cyvolio.config.model;

import android.util.Log;

public class  FastKeyConfigs {

    public static class FastKeyBean {
        public String isBroadcastType = null;
        public String action = null;
        public String valueKeyCode = null;
        public String keyCode = null;

        public FastKeyBean(String receiverType,String broadcastName,String keyOfKeyCode,String valueKeyCode){
            Log.i("FastKeyBean","Action="+broadcastName +" isBroadcast="+receiverType+" keycode="+keyOfKeyCode+" valueKeyCode="+valueKeyCode);
            this.isBroadcastType = receiverType;
            action = broadcastName;
            keyCode = keyOfKeyCode;
            this.valueKeyCode = valueKeyCode;
        }
    }


}
