package com.minotia.speaker.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvolio.TestStatics;
import com.minotia.TestMinotiaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.SpeakerApp;

/**
 * Issue 15 job 6 (the alarm text spoken through SpeakerManager is CallScreensTest's SOS test): the pause and resume
 * that SpeakerManager hands to the speaker service, and the texts a SpeakListener speaks in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerManagerTest {

    @Test
    public void pauseHoldsTextsUntilResume() {
        TestStatics.reset(SpeakerManager.class);
        SpeakerApp speaker = ((TestMinotiaApp) RuntimeEnvironment.getApplication()).speaker;
        SpeakerManager manager = SpeakerManager.getInstance();
        shadowOf(Looper.getMainLooper()).idle();

        manager.pause();
        manager.speak("one", false);
        assertTrue(speaker.spoken.isEmpty());
        manager.resume();
        assertEquals(Arrays.asList("one"), speaker.spoken);
    }

    @Test
    public void listenerSpeaksTheTextsOneAfterAnother() {
        TestStatics.reset(SpeakerManager.class);
        SpeakerApp speaker = ((TestMinotiaApp) RuntimeEnvironment.getApplication()).speaker;
        SpeakerManager manager = SpeakerManager.getInstance();
        shadowOf(Looper.getMainLooper()).idle();

        SpeakCursor cursor = new SpeakCursor("alarm", 3);
        speaker.registerListener(new SpeakListener(new String[]{"one", "two", "three"}, cursor, false));
        manager.speakWithId("one", false, cursor.currentId());
        assertEquals(Arrays.asList("one", "two", "three"), speaker.spoken);
    }
}
