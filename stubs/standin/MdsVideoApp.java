// Stand-in for the outside MDS video app (package com.valtanor): installed in the package manager, answers binds to org.mdsvideotraffic.AIDL_SERVICE and keeps the push and pull requests it is given.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.valtanor.mdsvideotraffic.IMdsVideoTraffic;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class MdsVideoApp extends IMdsVideoTraffic.Stub {
    /** Requests in arrival order, as "push NUMBER" or "pull NUMBER". */
    public final List<String> requests = new ArrayList<String>();
    private boolean enabled = true;
    private String status = "idle";

    public static MdsVideoApp install(Application app) {
        MdsVideoApp mds = new MdsVideoApp();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.valtanor";
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        Intent intent = new Intent("org.mdsvideotraffic.AIDL_SERVICE").setPackage("com.valtanor");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.valtanor", "com.valtanor.MdsVideoTrafficService"), mds);
        return mds;
    }

    private synchronized boolean request(String kind, String number) {
        if (!enabled || number == null || number.isEmpty()) {
            return false;
        }
        requests.add(kind + " " + number);
        status = kind + " " + number;
        return true;
    }

    @Override
    public boolean pushNumber(String number) {
        return request("push", number);
    }

    @Override
    public boolean pullNumber(String number) {
        return request("pull", number);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public boolean isActive() {
        return !"idle".equals(status);
    }

    @Override
    public boolean setMode(boolean isRelay) {
        return enabled;
    }

    @Override
    public boolean isReady() {
        return enabled;
    }
}
