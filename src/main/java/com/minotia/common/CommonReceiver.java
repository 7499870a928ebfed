/*
 * Routes broadcasts three ways: boot completion, a package being added or replaced, and everything
 * else, which is handed to CommonIntentService by retargeting the received intent itself. On boot,
 * whitelisted or variant A devices start the "com.minotia.start" activity only in LTE work mode,
 * while restricted devices set MinotiaApp.bBootForI6 and pass the boot intent on to the service.
 * The package branch restarts the call service through MdsAppHelper for a single package name, and
 * only when MdsAppHelper.isMdsInstalled() or isFeatureO() is true.
 */
package com.minotia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.video.MdsAppHelper;
import com.cyvolio.model.DeviceInfo;

public class CommonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CommonReceiver", "onRecieve :" + intent);
        // getAction is dereferenced directly, so every broadcast routed here must carry an action.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (DeviceInfo.getInstance().isInDeviceWhitelist() || DeviceInfo.getInstance()
                    .isVariantA()) {
                if (DeviceInfo.getInstance().isLteWorkMode(context)) {
                    Intent startMinotia = new Intent("com.minotia.start");
                    startMinotia.setPackage("com.minotia");
                    // Starting an activity from a receiver's context needs a new task, or
                    // startActivity throws.
                    startMinotia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startMinotia);

                } else {
                    Log.d("CommonReceiver", "is not minotia group mode,do not start LoginActvity");
                    return;
                }

            } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
                Log.d("CommonReceiver", " I6 start gotasystem");
                MinotiaApp.bBootForI6 = true;
                // The action stays BOOT_COMPLETED, which matches no branch in CommonIntentService,
                // so that service dispatches a message with what 0.
                intent.setClass(context, CommonIntentService.class);
                context.startService(intent);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {

            String packageName = null;

            if (intent.getData() != null) {
                // Package broadcasts carry a "package:" URI, whose scheme-specific part is the
                // bare package name.
                packageName = intent.getData().getSchemeSpecificPart();
            }

            Log.d("CommonReceiver", "packageName " + packageName);

            if (packageName != null && packageName.equals("com.valtanor")) {
                // Adding or replacing com.valtanor restarts the call service only when MDS is
                // installed or feature O is on.
                if (MdsAppHelper.isMdsInstalled() || DeviceInfo.getInstance().isFeatureO()) {
                    MdsAppHelper.startGotaCallService();
                }
            }
        } else {
            // The original action and extras are kept, so CommonIntentService chooses its branch
            // from this same action string.
            intent.setClass(context, CommonIntentService.class);
            context.startService(intent);
        }

    }
}
