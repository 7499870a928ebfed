package com.cyvolio.config.model;

import android.util.Log;

public class PttConfigs {

    /**
     * Holds the PTT section as raw strings; a missing key leaves its field null. keyCode is the
     * key's number (ini valueOfKeycode) and valueKeyCode the name of the extra that carries it
     * (ini keyOfKeyCode), as PttKeyReceiver reads them.
     */
    public static class PttBean {
        public String action = null;
        public String upAction = null;
        public String isKeyEvent = null;
        public String keyCode = null;
        public String valueKeyCode = null;
        public String keyAction = null;

        public PttBean(String downAction, String upAction, String isKeyEventMethod, String keyOfKeycode, String valueOfKeycode, String keyOfKeyAction) {
            Log.i("PttBean", "action=" + downAction + " upAction=" + upAction + " isKeyEvent=" + isKeyEventMethod + " keyOfKeycode=" + keyOfKeycode + " valueOfKeycode=" + valueOfKeycode + " keyOfKeyAction=" + keyOfKeyAction);
            this.action = downAction;
            this.upAction = upAction;
            this.isKeyEvent = isKeyEventMethod;
            this.valueKeyCode = keyOfKeycode;
            this.keyCode = valueOfKeycode;
            this.keyAction = keyOfKeyAction;
        }
    }
}
