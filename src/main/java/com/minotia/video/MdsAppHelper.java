/*
 * Static helpers for the external package com.valtanor: they check whether it is installed and
 * launchable, notify it and this app when the app exits, and start its call service using stored
 * server settings. notifyMdsAppExit and startGotaCallService do nothing when the package is
 * missing.
 */
package com.minotia.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.valtanor.mdsvideotraffic.MdsVideoTrafficManager;

import java.util.Set;
import java.util.function.Consumer;

public class MdsAppHelper {

    /**
     * A missing package raises NameNotFoundException, which is caught, so the result is false.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null;
    }

    public static boolean isMdsInstalled() {
        return isPackageInstalled(MinotiaApp.getGlobalContext(), "com.valtanor");
    }

    /**
     * Returns true only if com.valtanor has a launch intent whose categories include LAUNCHER. No
     * launch intent, or no categories, gives false.
     */
    public static boolean hasLauncherCategory() {
        Intent intent = MinotiaApp.getGlobalContext().getPackageManager().getLaunchIntentForPackage("com.valtanor");
        if (intent != null) {
            Log.d("MDSVideoCall", intent.getAction() + " \n" + intent.getComponent());
            Set<String> categorySet = intent.getCategories();
            if (categorySet != null) {
                // Iterable.forEach exists only from API 24, so older devices skip the category
                // logging but still reach the check below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    categorySet.forEach(new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            Log.d("MDSVideoCall", "" + s);
                        }
                    });
                }
                return categorySet.contains("android.intent.category.LAUNCHER");
            }
        }
        return false;
    }

    /**
     * Requires both the installed package and isFeatureO. It then notifies the traffic manager and
     * sends an ordered broadcast of action.com.minotia.finish with no receiver permission.
     */
    public static void notifyMdsAppExit() {
        if (!isMdsInstalled()) {
            return;
        }

        if (!DeviceInfo.getInstance().isFeatureO()) {
            return;
        }
        MdsVideoTrafficManager.getInstance().notifyAppExit();
        Log.d("APPExit", "notify mds that echat app has exited");
        MinotiaApp.getGlobalContext().sendOrderedBroadcast(new Intent("action.com.minotia.finish", null), null);
    }

    public static void startGotaCallService() {
        Log.d("gotaCallconn", "startGotaCallService");
        Context context = MinotiaApp.getGlobalContext();
        if (!isPackageInstalled(context, "com.valtanor")) {
            return;
        }

        SettingsStore settings = SettingsStore.getInstance(context);
        // The stored settings fall back to an empty IP and port 5080 when they are unset.
        final String mdcsIp = settings.getString("MDCSIP", "");
        final String imsi = GotaSettings.getInstance().getLteLastImsi();
        final int mdcsPort = settings.getInt("MDCSPort", 5080);
        Log.d("gotaCallconn", " mdcsip = " + mdcsIp + " imsi =" + imsi + " port" + mdcsPort);
        Intent intent = new Intent();
        intent.setAction("com.valtanor.service.gotacall");
        // Setting the package makes the service intent explicit, targeting com.valtanor alone.
        intent.setPackage("com.valtanor");
        intent.putExtra("fromother", true);
        intent.putExtra("mdcsip", mdcsIp);
        intent.putExtra("mdcsport", mdcsPort);
        intent.putExtra("imsi", imsi);
        context.startService(intent);
    }
}
