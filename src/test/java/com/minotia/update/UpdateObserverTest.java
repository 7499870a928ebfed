package com.minotia.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.cyvolio.config.model.FunctionConfig;
import com.cyvolio.minotia.system.update.UpdateManager;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.main.call.SignedIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MdsServer;

/** Issue 12 job 4: the update check against the update server stand-in, as UpdateObserver reports it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateObserverTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void check(String expected) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowToast.reset();
        UpdateManager.getInstance(app).checkNewVersion(true);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void latestVersionAndUnreachableServerEachEndInTheirMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.login();
        MdsServer.publish(null, null, false);
        check(app.getString(R.string.latest_version));
        UpdateManager.getInstance(app).setServerAddress("127.0.0.1", "1");
        check(app.getString(R.string.upgrade_server_unreachable));
    }

    @Test
    public void newerVersionDownloadsAndAsksToInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.login();
        MdsServer.publish("9.9", new byte[2048], false);
        Activity top = Robolectric.setupActivity(Activity.class);
        ActivityHolder.setActivity(top);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

        UpdateManager.getInstance(app).checkNewVersion(true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(UpdateManager.getInstance(app).isApkDownloaded());
        assertEquals(app.getString(R.string.version_update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void brokenLauncherPackageLeavesTheDownloadedUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.login();
        MdsServer.publish("9.8", new byte[2048], false);
        UpdateManager.getInstance(app).checkNewVersion(false);
        waitFor(() -> UpdateManager.getInstance(app).isApkDownloaded());

        File launcher = new File(app.getCacheDir(), "launcher.apk");
        try (FileOutputStream out = new FileOutputStream(launcher)) {
            out.write(new byte[512]);
        }
        String useLauncher = FunctionConfig.useLauncher;
        FunctionConfig.useLauncher = "1";
        try {
            UpdateManager.getInstance(app).installLauncher(launcher.getAbsolutePath());
        } finally {
            FunctionConfig.useLauncher = useLauncher;
        }
        // the downloaded update stays, the broken launcher package goes
        assertTrue(UpdateManager.getInstance(app).isApkDownloaded());
        assertFalse(launcher.exists());
    }
}
