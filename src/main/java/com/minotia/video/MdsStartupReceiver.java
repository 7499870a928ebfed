/*
 * Forwards the startup-completed broadcast from com.valtanor to MdsVideoTrafficManager; any other
 * action is only logged as received.
 */
package com.minotia.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtanor.mdsvideotraffic.MdsVideoTrafficManager;

public class MdsStartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MDSAPPStartUpComplete", "onReceive");
        String action = intent.getAction();
        if (action.equals("com.valtanor.action.MDS_APP_COMPLETED")) {
            Log.d("MDSAPPStartUpComplete", "ACTION_MDS_APP_COMPLETED");
            MdsVideoTrafficManager.getInstance().onMdsStartupComplete();
        }
    }
}
