package com.minotia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.minotia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Issue 15 job 5: a short clip recorded with the start's back camera and recorder comes back as the screen's result. */
@RunWith(RobolectricTestRunner.class)
public class CustomRecordTest {

    @Test
    public void recordedClipIsReturned() {
        CustomRecordActivity screen = Robolectric.buildActivity(CustomRecordActivity.class).setup().get();
        View control = screen.findViewById(R.id.record_control);

        control.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        control.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_confirm).getVisibility());
        screen.findViewById(R.id.record_confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("videoPath");
        assertTrue(path, path.matches(".*/video/VID_\\d{8}_\\d{6}\\.mp4") && new File(path).length() > 0);
    }
}
