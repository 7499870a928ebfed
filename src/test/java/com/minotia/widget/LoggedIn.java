package com.minotia.widget;

import static org.junit.Assert.assertTrue;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.MinotiaApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.PttServer;

/** Waits for the started app's PTT service and logs it in to the PTT server stand-in as 10001, work group known. */
public final class LoggedIn {
    private LoggedIn() {
    }

    /** The PTT service as the started app bound it. */
    public static GotaSystem up() throws Exception {
        waitFor(() -> MinotiaApp.getGotaSystem() != null && GotaSystem.isReady());
        // A device's boot clock is long past the app's 1 s interval between call attempts (moved on once the service is
        // ready, as the app's delayed start-up steps expect on a device).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        return MinotiaApp.getGotaSystem();
    }

    public static void attach(GotaSystem gota) throws Exception {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).putInt("key_login_type", 1);
        GotaSettings s = GotaSettings.getInstance();
        s.setStringSetting(40, "10001");
        s.setStringSetting(39, "123456");
        s.setStringSetting(35, "127.0.0.1");
        s.setIntSetting(37, PttServer.DEFAULT_PORT);
        gota.attach();
        waitFor(gota::isRegistered);
        // the work group, which a PTT press calls, comes with the server's group list
        waitFor(() -> GroupDataProvider.getInstance() != null && GroupDataProvider.getInstance().getFirstFastCall() != null);
    }

    /** Runs the main looper until the condition holds (20 s of the looper's clock and of real time at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
