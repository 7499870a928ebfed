package com.valtanor.mdsvideotraffic;

import android.util.Log;

/**
 * Keeps the link to the MDS video app's traffic service in step with both apps' lives: binds once
 * the MDS app reports it has started, and releases the binding when this app exits.
 */
public class MdsVideoTrafficManager {

    private static MdsVideoTrafficManager instance;

    public static synchronized MdsVideoTrafficManager getInstance() {
        if (instance == null) {
            instance = new MdsVideoTrafficManager();
        }
        return instance;
    }

    private MdsVideoTrafficManager() {
    }

    public void onMdsStartupComplete() {
        TrafficServiceUtils utils = TrafficServiceUtils.getInstance();
        Log.d("MdsVideoTrafficManager", "onMdsStartupComplete connected=" + utils.isConnected());
        if (!utils.isConnected()) {
            utils.init();
        }
    }

    public void notifyAppExit() {
        Log.d("MdsVideoTrafficManager", "notifyAppExit");
        TrafficServiceUtils.getInstance().stopService();
    }
}
