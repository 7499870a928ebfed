package com.minotia.Floatwindow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.cyvolio.bluetooth.storage.SettingsStore;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.TimeUnit;

import standin.PttServer;

/** Issue 15 job 2: the floating PTT window over the MDS video app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class FloatWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The window change as the accessibility host reports it; the service it starts runs. */
    private void foreground(FloatWindowAccessibilityService a11y, String pkg) throws Exception {
        Thread.sleep(510);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        a11y.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shownOverMdsAppWithPttAndHiddenAfter() throws Exception {
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);
        ShadowSettings.setCanDrawOverlays(true);
        SettingsStore.getInstance(app).putBoolean("ptt_floating_switch", true);
        FloatWindowAccessibilityService a11y = Robolectric.setupService(FloatWindowAccessibilityService.class);
        a11y.onServiceConnected();

        foreground(a11y, "com.android.launcher3");
        foreground(a11y, "com.valtanor");
        assertTrue(FloatWindowManager.isShowing());

        FloatWindowView view = (FloatWindowView) ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        int before = PttServer.start().requests.size();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        LoggedIn.waitFor(() -> PttServer.start().requests.size() > before);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 10, 0));
        gota.hangupLTEGroupCall();
        LoggedIn.waitFor(() -> !gota.isInPttCalling());
        // an incoming duplex call waits with the incoming text
        PttServer.start().callFrom("10003", "10001", 1, 0);
        TextView status = view.findViewById(R.id.group_name);
        LoggedIn.waitFor(() -> status.getText().toString().endsWith(":" + app.getString(R.string.duplex_calling_in)));
        gota.hangupLTEPrivateCall();

        foreground(a11y, "com.android.launcher3");
        assertFalse(FloatWindowManager.isShowing());
    }
}
