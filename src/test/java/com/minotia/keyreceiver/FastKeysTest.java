package com.minotia.keyreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallStates.Status;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.SignedIn;
import com.minotia.widget.EchatWidgetUpdater;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 8 job 6: the fast keys of the ini's FASTKEY sections (KeyBroadcastManager) each do what their section names. */
@RunWith(RobolectricTestRunner.class)
public class FastKeysTest {

    @Test
    public void fastKeysDoWhatTheirSectionNames() throws Exception {
        GotaSystem gota = SignedIn.login();
        SignedIn.waitFor(() -> GroupDataProvider.getInstance().getFirstFastCall() != null);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.intent.action.KEY_GROUP_MEMBER"));
        ShadowLooper.idleMainLooper();
        Intent members = shadowOf(app).getNextStartedActivity();
        assertEquals("com.echat.group.number.list", members.getAction());
        assertEquals(GroupDataProvider.getInstance().getFirstFastCall().getNumber(), members.getStringExtra("keycode_number"));
        app.sendBroadcast(new Intent("android.intent.action.KEY_GROUP"));
        ShadowLooper.idleMainLooper();
        assertEquals("com.minotia.start", shadowOf(app).getNextStartedActivity().getAction());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        app.sendBroadcast(new Intent("android.intent.action.KEY_SILENCE"));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        app.sendBroadcast(new Intent("android.intent.action.KEY_SILENCE"));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // channel up and down with no widget service running (stopped as the app's exit stops it) leave the work group as it is
        EchatWidgetUpdater.getInstance().stopWidgetService();
        ShadowLooper.idleMainLooper();
        String workGroup = GroupDataProvider.getInstance().getFirstFastCall().getNumber();
        app.sendBroadcast(new Intent("android.intent.action.KEY_GROUP_UP"));
        app.sendBroadcast(new Intent("android.intent.action.KEY_GROUP_DOWN"));
        ShadowLooper.idleMainLooper();
        assertEquals(workGroup, GroupDataProvider.getInstance().getFirstFastCall().getNumber());
        // the hang-up key ends a private call
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        CallController2.getInstance().placeCall("10002", 0, 0);
        SignedIn.waitFor(() -> gota.getCurrentCallState() == Status.LTEIDLE.ordinal());
        app.sendBroadcast(new Intent("android.intent.action.KEY_HANGUP"));
        SignedIn.waitFor(() -> gota.getCurrentCallState() == Status.LTEDEFAULT.ordinal()
                || gota.getCurrentCallState() == Status.UNDEFINE.ordinal());
    }
}
