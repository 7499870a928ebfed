package com.cyvolio.config.ini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyvolio.config.FastKeyConfig;
import com.cyvolio.config.FunctionConfig;
import com.cyvolio.config.GpsConfig;
import com.cyvolio.config.LedConfig;
import com.cyvolio.config.OtaConfig;
import com.cyvolio.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Properties;

/** Issue 3 job 2: the app's start reads echat_adpt.ini into the beans the config classes act on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdaptationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startReadsTheIniIntoTheBeans() {
        assertTrue(IniReader.getInstance().isLoaded());
        assertEquals("android.intent.action.PTT_DOWN", ConfigReader.pttBean.action);
        assertTrue(DeviceInfo.getInstance().isSupportInputMethod());
        assertTrue(new FunctionConfig().isSupportMM());
        assertEquals(7, new FunctionConfig().getRecordingSource());
        assertTrue(new FastKeyConfig().isKeyEnabled(ConfigReader.fastKeySos));
        assertEquals(-1, new FastKeyConfig().getKeyCode(ConfigReader.fastKeySos));
    }

    @Test
    public void vendorBroadcastsForLedsGpsAndInstall() {
        new LedConfig(app).turnOnLed1();
        new LedConfig(app).turnOffLed2();
        new GpsConfig(app).turnOnGps();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent speak = find(sent, "android.intent.action.LED_SPEAK");
        assertEquals(1, speak.getIntExtra("color", -1));
        assertEquals(1, speak.getIntExtra("on", -1));
        Intent listenOff = find(sent, "android.intent.action.LED_LISTEN_IDLE");
        assertEquals(0, listenOff.getIntExtra("color", -1));
        assertEquals(0, listenOff.getIntExtra("on", -1));
        // no GPS extras configured: the bare action goes out
        assertNull(find(sent, "android.intent.action.GPS_ON").getExtras());
        // and also with the mode value left out of the ini
        IniReader.getInstance().sections.get("GPS").remove("ValueOfGpsMode");
        ConfigReader.getInstance().readGpsConfig();
        new GpsConfig(app).turnOffGps();
        assertNull(find(shadowOf(app).getBroadcastIntents(), "android.intent.action.GPS_OFF").getExtras());

        new OtaConfig(app).installApk("/sdcard/update.apk", "com.minotia");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pttKeyNumberAndExtraNameAndMissingKeys() {
        Properties ptt = IniReader.getInstance().sections.get("PTT");
        ptt.setProperty("keyOfKeyCode", "keycode");
        ptt.setProperty("valueOfKeycode", "261");
        ConfigReader.getInstance().readPttConfig();
        assertEquals("261", ConfigReader.pttBean.keyCode);
        assertEquals("keycode", ConfigReader.pttBean.valueKeyCode);

        IniReader.getInstance().sections.get("FUNCTION").remove("isSupportDuplex");
        IniReader.getInstance().sections.remove("GPS");
        ConfigReader.getInstance().readAllConfigs();
        assertTrue(new FunctionConfig().isSupportDuplex());
        assertNull(ConfigReader.gpsBean.onAction);
    }

    private static Intent find(List<Intent> intents, String action) {
        for (Intent i : intents) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("not sent: " + action);
    }
}
