package com.minotia.main.call;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.DeviceInfo;
import com.minotia.RegistController;
import com.minotia.MinotiaApp;
import com.minotia.common.CommonUtils;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.PttServer;

/** The app started with its stand-ins and registered on the PTT server stand-in as 10001 (Alice). */
public final class SignedIn {
    private SignedIn() {
    }

    public static GotaSystem login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).putInt("key_login_type", 1);
        account();
        // the PTT service this app binds (not one an earlier test's app left behind)
        final GotaSystem earlier = MinotiaApp.getGotaSystem();
        waitFor(() -> MinotiaApp.getGotaSystem() != null && MinotiaApp.getGotaSystem() != earlier);
        final GotaSystem gota = MinotiaApp.getGotaSystem();
        SettingsStore.getInstance(app).putBoolean("verify", true);
        RegistController.getInstance().doAttach(app);
        waitFor(() -> gota.getCurrentServiceState() == 0);
        // the group list that follows has given the app its work group (a group call is refused before)
        waitFor(() -> !CommonUtils.getCurrentGroupName().isEmpty());
        return gota;
    }

    /** Account 10001 and the PTT server stand-in on 127.0.0.1, in the app's settings. */
    public static void account() {
        GotaSettings settings = GotaSettings.getInstance();
        settings.setStringSetting(40, "10001");
        settings.setStringSetting(39, "123456");
        settings.setStringSetting(35, "127.0.0.1");
        settings.setIntSetting(37, PttServer.DEFAULT_PORT);
    }

    /** Makes the app take the device for this model (its per-model branches); returns the model it had. */
    public static Object deviceModel(Object model) throws ReflectiveOperationException {
        Field field = DeviceInfo.class.getDeclaredField("model");
        field.setAccessible(true);
        Object was = field.get(DeviceInfo.getInstance());
        field.set(DeviceInfo.getInstance(), model);
        return was;
    }

    /** A fresh GPS fix at the test point (31.2304, 121.4737), as the device's GPS reports it. */
    public static void gpsFix(LocationManager locations) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(locations).simulateLocation(fix);
    }

    /** Runs the main looper, its clock going on as real time does, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }
}
