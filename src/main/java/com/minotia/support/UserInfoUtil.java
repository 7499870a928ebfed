/*
 * Copies account and server settings from a properties file at the root of external storage into
 * GotaSettings, then stores a login type derived from the stored domain and IP. user and password
 * must be present. serverip, domain and serverport are optional and are written only when
 * non-empty and different from the stored value. If the user or password changed, the group
 * database is cleared after all settings are written.
 */
package com.minotia.support;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.cyvolio.model.PubDefine;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.io.FileInputStream;
import java.util.Properties;

public class UserInfoUtil {

    /**
     * Built once when the class loads, from the external storage root at that moment.
     */
    private static String configFilePath = Environment.getExternalStorageDirectory()
            + "/Minotia_custom.ini";

    /**
     * Returns true only when the file loads and both user and password are non-empty. An early
     * false return keeps any settings already written before it, such as a new user.
     */
    public static boolean loadCustomConfig(Context context) {
        boolean ret = false;
        Properties p = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFilePath);
            p.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
            // If opening failed, fis is still null, so the close in finally throws. The inner
            // catch prints that exception and the method still returns false.
            return ret;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GotaSettings settings = new GotaSettings(context);
        boolean needResetDatabase = false;

        String user = p.getProperty("user");
        if (TextUtils.isEmpty(user)) {
            Log.d("UserInfoUtil", "user is empty return");
            return ret;
        }
        String userNumber = settings.getUserNumber();
        Log.d("UserInfoUtil", "user " + user);
        // TextUtils.equals treats two nulls as equal. Any other difference stores the new user and
        // marks the database for clearing.
        if (!TextUtils.equals(user, userNumber)) {
            needResetDatabase = true;
            // The new user goes to setting id 40, and setting id 43 is emptied with it.
            settings.setStringSetting(40, user);
            settings.setStringSetting(43, "");
        }
        String password = p.getProperty("password");
        if (TextUtils.isEmpty(password)) {
            Log.d("UserInfoUtil", "password is empty return");
            // At this point a changed user has already been saved, even though the method returns
            // false.
            return ret;
        }
        String settingpassword = settings.getPassword();

        Log.d("UserInfoUtil", "password read");
        if (!TextUtils.equals(password, settingpassword)) {
            needResetDatabase = true;
            settings.setStringSetting(39, password);
        }

        String serverip = p.getProperty("serverip");
        String servicesetting = settings.getServiceIp();
        Log.d("UserInfoUtil", "serverip " + serverip);
        // An absent or empty serverip keeps the stored value rather than blanking it.
        if (!TextUtils.isEmpty(serverip)) {
            if (!TextUtils.equals(serverip, servicesetting)) {
                settings.setStringSetting(35, serverip);
            }
        }
        String domain = p.getProperty("domain");
        String servicedomain = settings.getServiceDomain();
        Log.d("UserInfoUtil", "domain " + domain);
        if (!TextUtils.isEmpty(domain)) {
            if (!TextUtils.equals(domain, servicedomain)) {
                settings.setStringSetting(36, domain);
            }
        }

        String servicePort = p.getProperty("serverport");
        int servicePortSetting = settings.getServicePort();
        Log.d("UserInfoUtil", "serverport " + servicePort);
        if (!TextUtils.isEmpty(servicePort)) {

            // A malformed port is only reported and the stored port is kept
            int port = servicePortSetting;
            try {
                // Trimming lets a value like " 8080 " parse to 8080. A value like "80x" fails here
                // and keeps the stored port, so nothing is written.
                port = Integer.parseInt(servicePort.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (port != servicePortSetting) {
                settings.setIntSetting(37, port);
            }

        }

        // Runs after the server ip and domain writes above, and only when user and password were
        // both present.
        SettingsStore.getInstance(MinotiaApp.getGlobalContext()).putInt("key_login_type", getLoginType());

        // Clearing comes last, after every setting has been written, and happens only when the
        // user or password differed.
        if (needResetDatabase) {
            GroupDataProvider dbp = new GroupDataProvider(context);
            dbp.clearAll();
        }
        ret = true;

        return ret;
    }

    private static int getLoginType() {
        String domain = PubDefine.DomainUtil.extractHost(GotaSettings.getInstance().getServiceDomain());
        int login_type = 0;
        if (TextUtils.isEmpty(domain)) {
            String serviceip = GotaSettings.getInstance().getServiceIp();
            if (TextUtils.isEmpty(serviceip) || serviceip.equals("0.0.0.0") ) {
                Log.d("UserInfoUtil", "log for domain , lms and pds is empty");
            } else {
                login_type = 1;
            }
        }
        return login_type;
    }
}
