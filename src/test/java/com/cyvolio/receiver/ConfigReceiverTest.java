package com.cyvolio.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyvolio.bluetooth.storage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Issue 3 job 4: the config broadcasts reach their settings through the receiver the app registers. */
@RunWith(RobolectricTestRunner.class)
public class ConfigReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepaliveAndAudioSourceBroadcastsReachTheirSettings() throws Exception {
        app.sendBroadcast(new Intent(ConfigKeys.keepaliveTimeAction).putExtra(ConfigKeys.intervalsExtra, 15));
        app.sendBroadcast(new Intent(ConfigKeys.audioRecordSourceAction).putExtra(ConfigKeys.audioRecordSourceExtra, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(15, SettingsStore.getInstance(app).getInt(ConfigKeys.intervalsExtra, 0));
        Field source = LinphoneManager.getLc().getClass().getDeclaredField("audioRecordingSource");
        source.setAccessible(true);
        assertEquals(1, source.getInt(LinphoneManager.getLc()));
    }
}
