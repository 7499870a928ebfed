package com.minotia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.receiver.ConfigKeys;
import com.minotia.R;
import com.minotia.main.account.InfoActivity;
import com.minotia.main.call.SignedIn;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 14 job 7: the test screen (from InfoActivity) captures, zips and uploads logs; keep-alive and recording source. */
@RunWith(RobolectricTestRunner.class)
public class TestConfigActivityTest {

    @Test
    public void logsAreCapturedZippedAndUploaded() throws Exception {
        SignedIn.login();
        final File logDir = new File(Environment.getExternalStorageDirectory(), "eChat/log");
        final File uploaded = new File(LogFtpServer.HOME, "log.zip");
        uploaded.delete();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            info.findViewById(R.id.version_text).performClick();
        }
        Intent opened = shadowOf(info).getNextStartedActivity();
        assertEquals(TestConfigActivity.class.getName(), opened.getComponent().getClassName());
        TestConfigActivity screen = Robolectric.buildActivity(TestConfigActivity.class, opened).setup().get();
        shadowOf(screen).clearStartedServices();
        screen.findViewById(R.id.save_log).performClick();
        assertEquals(LogcatHelper.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        // the device's logcat writes the app's log into one file under eChat/log
        SignedIn.waitFor(() -> logDir.list() != null && logDir.list().length == 1
                && read(logDir.listFiles()[0]).contains("LogcatHelper: logcaton"));
        screen.findViewById(R.id.stop_log).performClick();
        assertEquals(LogcatHelper.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        String log = logDir.list()[0];

        text(screen, R.id.logserver_ip, "127.0.0.1");
        text(screen, R.id.logserver_port, String.valueOf(LogFtpServer.PORT));
        text(screen, R.id.accountname, LogFtpServer.USER);
        text(screen, R.id.accountpwd, LogFtpServer.PASSWORD);
        screen.findViewById(R.id.setanduploadlog).performClick();
        final File zip = new File(Environment.getExternalStorageDirectory(), "eChat/logzip/log.zip");
        SignedIn.waitFor(() -> zip.length() > 0 && uploaded.length() == zip.length());
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(uploaded.toPath()));
        try (ZipFile zf = new ZipFile(uploaded)) {
            String zipped = new String(zf.getInputStream(zf.getEntry("log/" + log)).readAllBytes(), "UTF-8");
            assertTrue(zipped.contains("LogcatHelper: logcaton"));
        }
        // an empty port is the FTP port
        text(screen, R.id.logserver_ip, "");
        text(screen, R.id.logserver_port, "");
        screen.findViewById(R.id.setanduploadlog).performClick();
        assertEquals(21, SettingsStore.getInstance(screen).getInt("test_ftp_port", 0));

        text(screen, R.id.recording_source, "6");
        screen.findViewById(R.id.save_recording_source).performClick();
        assertEquals(6, SettingsStore.getInstance(screen).getInt(ConfigKeys.audioRecordSourceExtra, 7));
        text(screen, R.id.natsession_interval, "30");
        screen.findViewById(R.id.save_natsession).performClick();
        assertEquals(30, SettingsStore.getInstance(screen).getInt(ConfigKeys.intervalsExtra, 2));
        assertTrue(screen.isFinishing());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void text(TestConfigActivity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }
}
