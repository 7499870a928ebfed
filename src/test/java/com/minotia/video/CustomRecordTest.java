package com.minotia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.minotia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    @Test
    public void takeCutShortByLeavingTheScreenIsAppendedToTheEarlierTake() throws Exception {
        ActivityController<CustomRecordActivity> controller = Robolectric.buildActivity(CustomRecordActivity.class).setup();
        CustomRecordActivity screen = controller.get();
        View control = screen.findViewById(R.id.record_control);
        control.performClick();
        // a take of a second on both clocks: the recorder names each take by the wall clock's second
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        control.performClick();
        control.performClick();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the user leaves the screen in the second take and comes back
        controller.pause().stop();
        controller.restart().resume();
        screen.findViewById(R.id.record_confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("videoPath");
        Track sound = MovieCreator.build(path).getTracks().get(0);
        assertEquals("two takes of a second", 2.0, (double) sound.getDuration() / sound.getTrackMetaData().getTimescale(), 0.1);
    }
}
