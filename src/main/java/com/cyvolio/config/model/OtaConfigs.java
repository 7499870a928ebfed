/*
 * Holds the OTA settings as raw strings; the constructor takes path before name and overwrites
 * isNormalInterface's "1" initial value with what it is given, null included.
 */
package com.cyvolio.config.model;

import android.util.Log;

public class OtaConfigs {

    public static class OtaBean {
        public String isNormalInterface = "1";
        public String installAction = null;
        public String keyOfPkgPath = null;
        public String keyOfPkgName = null;
        public OtaBean (String isNoramlInterface, String installAction,String keyOfpkgPath,String keyOfPkgName) {
            Log.i("OTABean", "isNormalInterface="+isNoramlInterface+"installAction="+installAction+" keyOfPkgPath="+keyOfpkgPath+" keyOfPkgName="+keyOfPkgName);
            this.isNormalInterface = isNoramlInterface;
            this.installAction = installAction;
            this.keyOfPkgPath = keyOfpkgPath;
            this.keyOfPkgName = keyOfPkgName;
        }
    }


}
