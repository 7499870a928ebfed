package com.minotia.locksreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.receiver.ConfigKeys;
import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.R;
import com.minotia.widget.LoggedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.PttServer;

/** Issue 15 job 3: the lock screen on screen-off, its virtual PTT button and slide to unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LockScreenTest {

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void opensOnScreenOffSpeaksAndSlidesOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);
        // Turned on while the PTT service runs, as the test screen's switch does.
        SettingsStore.getInstance(app).putBoolean(ConfigKeys.lockScreenVirtualPttEnable, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (opened != null && !"com.minotia.lockscreen".equals(opened.getAction())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.minotia.lockscreen", opened.getAction());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, opened).setup().get();
        // an incoming duplex call waits with the incoming text
        PttServer.start().callFrom("10003", "10001", 1, 0);
        TextView status = lock.findViewById(R.id.tv_workgroup_status);
        LoggedIn.waitFor(() -> lock.getString(R.string.duplex_calling_in).equals(status.getText().toString()));
        gota.hangupLTEPrivateCall();
        LoggedIn.waitFor(() -> !gota.isInPttCalling());
        View ptt = lock.findViewById(R.id.ptt_btn);
        int before = PttServer.start().requests.size();
        touch(ptt, MotionEvent.ACTION_DOWN, 10, 10);
        LoggedIn.waitFor(() -> PttServer.start().requests.size() > before);
        touch(ptt, MotionEvent.ACTION_UP, 10, 10);

        // The slider button (36 px: 60 px art at 0.6) starts where the 180 px background starts.
        SockView sock = lock.findViewById(R.id.sockview);
        float y = sock.getHeight() / 2f;
        touch(sock, MotionEvent.ACTION_DOWN, sock.getWidth() / 2f - 90 + 18, y);
        touch(sock, MotionEvent.ACTION_MOVE, sock.getWidth() / 2f + 90, y);
        touch(sock, MotionEvent.ACTION_UP, sock.getWidth() / 2f + 90, y);
        assertTrue(lock.isFinishing());
    }
}
