/*
 * Installs a downloaded APK either by opening the system package installer on the file or by
 * broadcasting the path and version for another component to install, chosen by
 * ConfigReader.otaBean.
 */
package com.cyvolio.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.config.ini.ConfigReader;

import java.io.File;

public class OtaConfig {
    private String tag = "OTAConfigUtil";

    private Context context = null;

    public OtaConfig(Context context) {
        this.context = context;
    }

    private boolean isInstallerEnabled() {
        // A null otaBean selects the installer path, otherwise only isNormalInterface "1" does, so
        // the else branch in installApk sees a non-null bean.
        if (ConfigReader.otaBean == null) {
            return true;
        } else {
            return TextUtils.equals(ConfigReader.otaBean.isNormalInterface, "1");
        }
    }

    public void installApk(String filepath, String version) {
        if (isInstallerEnabled()) {
            Log.d(tag, "installAPK filepath=" + filepath);
            File file = new File(filepath);
            Uri uri = Uri.fromFile(file);
            Intent installintent = new Intent(Intent.ACTION_VIEW);
            installintent.setDataAndType(uri, "application/vnd.android.package-archive");
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // an application context.
            installintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installintent);
        } else {
            // The launcher installs the package; path and version are handed over by broadcast
            Log.d(tag, "install Launcher");
            String launcherAction = ConfigReader.otaBean.installAction;
            // With no installAction nothing is sent; each extra is attached only when its key is
            // configured.
            if (!TextUtils.isEmpty(launcherAction)) {
                Intent launcherIntent = new Intent(launcherAction);
                if (!TextUtils.isEmpty(ConfigReader.otaBean.keyOfPkgPath)) {
                    launcherIntent.putExtra(ConfigReader.otaBean.keyOfPkgPath, filepath);
                }
                if (!TextUtils.isEmpty(ConfigReader.otaBean.keyOfPkgName)) {
                    launcherIntent.putExtra(ConfigReader.otaBean.keyOfPkgName, version);
                }
                context.sendBroadcast(launcherIntent);
            }
        }
    }
}
