package com.minotia.main.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.DeviceInfo;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.main.account.AccountActivity;
import com.minotia.main.contacts.TempCallActivity;
import com.minotia.widget.DuplexCallingActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.GotaKeyMonitor;
import standin.PttServer;
import standin.SpeakerApp;

/** Issue 8: the PTT bars, keys, duplex and temporary-group screens on the main screens with the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    private static long lastClock;
    private GotaSystem gota;
    private final PttServer server = PttServer.start();

    @Test
    public void pttByScreenButtonAndKeysWithTheBarsFollowing() throws Exception {
        Activity screen = start();
        View ptt = MinotiaApp.mCallBottomView.findViewById(R.id.call_state_image);
        touch(ptt, MotionEvent.ACTION_DOWN);
        state(Status.LTESPEAK);
        bar("Team A", screen.getString(R.string.me));
        touch(ptt, MotionEvent.ACTION_UP);
        state(Status.LTEIDLE);
        bar("Team A", screen.getString(R.string.pttcall_idle));
        server.memberFloor(server.calls.keySet().iterator().next(), "10002", true);
        state(Status.LTELISTEN);
        bar("Team A", "Bob");
        server.memberFloor(server.calls.keySet().iterator().next(), "10002", false);
        state(Status.LTEIDLE);

        // the device's PTT key broadcast (PttKeyReceiver, from the ini) and the vendor key service
        later(1000);
        screen.sendBroadcast(new Intent("android.intent.action.PTT_DOWN"));
        state(Status.LTESPEAK);
        screen.sendBroadcast(new Intent("android.intent.action.PTT_UP"));
        state(Status.LTEIDLE);
        GotaKeyMonitor keys = GotaKeyMonitor.install(RuntimeEnvironment.getApplication());
        assertNotNull(keys.getHandler());
        later(1000);
        keys.pttKey(true);
        state(Status.LTESPEAK);
        keys.pttKey(false);
        state(Status.LTEIDLE);
        // a Bluetooth headset's TALK button
        later(1000);
        headset("TALK", 1);
        state(Status.LTESPEAK);
        headset("TALK", 0);
        state(Status.LTEIDLE);
        // a press too soon after the last one is refused
        later(1000);
        keys.pttKey(true);
        keys.pttKey(false);
        later(100);
        keys.pttKey(true);
        assertEquals(screen.getString(R.string.ptt_key_press_too_frequent_tips), ShadowToast.getTextOfLatestToast());
        gota.hangupLTEGroupCall();
        state(Status.LTEDEFAULT);
        SignedIn.waitFor(() -> top().getVisibility() == View.GONE);
    }

    @Test
    public void duplexCallPlacedAndIncomingScreenAnswered() throws Exception {
        Activity screen = start();
        CallController2.getInstance().placeCall("10002", 3, 0);
        state(Status.LTECONNECT);
        bar("10002", screen.getString(R.string.duplex_calling));
        SignedIn.waitFor(() -> top().findViewById(R.id.elapse_time).getVisibility() == View.VISIBLE);
        server.remoteHangup(server.calls.keySet().iterator().next(), 0);
        state(Status.LTEDEFAULT);

        // incoming: it rings, the duplex screen answers, counts the time and shows the end
        later(1000);
        server.callFrom("10003", "10001", 1, 0);
        state(Status.LTEWAITING);
        assertTrue(CallController2.getInstance().isDuplexInComingCall());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        DuplexCallingActivity duplex = Robolectric.buildActivity(DuplexCallingActivity.class).setup().get();
        assertEquals("Carol", text(duplex, R.id.calling_name));
        duplex.findViewById(R.id.connect_answer).performClick();
        state(Status.LTECONNECT);
        assertTrue(audio.getMode() != AudioManager.MODE_RINGTONE);
        later(2000);
        assertEquals("00:02", text(duplex, R.id.calling_time));
        server.remoteHangup(server.calls.keySet().iterator().next(), 0);
        state(Status.LTEDEFAULT);
        assertEquals(duplex.getString(R.string.duplex_call_end), text(duplex, R.id.calling_status));
        SignedIn.waitFor(duplex::isFinishing);
    }

    @Test
    public void tempGroupCallFromChosenMembers() throws Exception {
        start();
        ArrayList<String> numbers = new ArrayList<String>(Arrays.asList("10002", "10003"));
        ArrayList<String> names = new ArrayList<String>(Arrays.asList("Bob", "Carol"));
        // as the group-members screen does with the checked members
        CallController2.getInstance().placeGroupCall(numbers, 4, 0);
        Intent intent = new Intent().putExtra("temp_group_member_mdn", numbers).putExtra("temp_group_member_name", names);
        TempCallActivity temp = Robolectric.buildActivity(TempCallActivity.class, intent).setup().get();
        assertTrue(text(temp, R.id.create_temp_group).endsWith("Bob, Carol"));
        state(Status.LTEIDLE);
        assertEquals(R.drawable.message_button_p,
                shadowOf(temp.findViewById(R.id.temp_call_layout).getBackground()).getCreatedFromResId());
        assertTrue(server.requests.contains("invite|null|80"));
        gota.hangupLTETempGrpCall();
        state(Status.LTEDEFAULT);
        assertEquals(View.VISIBLE, temp.findViewById(R.id.end_call).getVisibility());
        assertEquals(View.VISIBLE, temp.findViewById(R.id.end_time).getVisibility());
        // start again with the same members
        later(1000);
        temp.findViewById(R.id.start_temp_call).performClick();
        state(Status.LTEIDLE);
        gota.hangupLTETempGrpCall();
        state(Status.LTEDEFAULT);
    }

    @Test
    public void sosKeyAlarmsAndAlarmTextIsShownAndSpoken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeakerApp speaker = SpeakerApp.install(app);
        // an E700, where the app takes the server's alarm texts
        Field model = DeviceInfo.class.getDeclaredField("model");
        model.setAccessible(true);
        model.set(DeviceInfo.getInstance(), "e700");
        Activity screen = start();
        GotaKeyMonitor.install(RuntimeEnvironment.getApplication()).keyLong(285);
        SignedIn.waitFor(() -> screen.getString(R.string.alarm_success).equals(text(top(), R.id.speaker_name)));
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("startEmergAlarm|30001"));

        server.sendAlarmText("Fire at gate 3");
        SignedIn.waitFor(() -> speaker.spoken.contains("Fire at gate 3 Fire at gate 3 "));
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Fire at gate 3", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(gota.getAlarmSpeakTag());
    }

    @Test
    public void fastKeysDoWhatTheirSectionNames() throws Exception {
        Activity screen = start();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.intent.action.KEY_GROUP_MEMBER"));
        ShadowLooper.idleMainLooper();
        Intent members = shadowOf(app).getNextStartedActivity();
        assertEquals("com.echat.group.number.list", members.getAction());
        assertEquals(GroupDataProvider.getInstance().getFirstFastCall().getNumber(), members.getStringExtra("keycode_number"));
        app.sendBroadcast(new Intent("android.intent.action.KEY_GROUP"));
        ShadowLooper.idleMainLooper();
        assertEquals("com.minotia.main.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        app.sendBroadcast(new Intent("android.intent.action.KEY_SILENCE"));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        app.sendBroadcast(new Intent("android.intent.action.KEY_SILENCE"));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // the hang-up key ends a private call
        CallController2.getInstance().placeCall("10002", 0, 0);
        state(Status.LTEIDLE);
        app.sendBroadcast(new Intent("android.intent.action.KEY_HANGUP"));
        state(Status.LTEDEFAULT);
    }

    @Test
    public void ledsFollowTheCallStates() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        GotaKeyMonitor keys = GotaKeyMonitor.install(RuntimeEnvironment.getApplication());
        shadowOf(app).clearBroadcastIntents();
        keys.pttKey(true);
        state(Status.LTESPEAK);
        keys.pttKey(false);
        state(Status.LTEIDLE);
        server.memberFloor(server.calls.keySet().iterator().next(), "10002", true);
        state(Status.LTELISTEN);
        server.memberFloor(server.calls.keySet().iterator().next(), "10002", false);
        state(Status.LTEIDLE);
        later(1000);
        ArrayList<String> sent = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String led = i.getAction();
            if (led != null && led.startsWith("android.intent.action.LED_")
                    && (sent.isEmpty() || !led.equals(sent.get(sent.size() - 1)))) {
                sent.add(led);
            }
        }
        assertEquals(Arrays.asList("android.intent.action.LED_SPEAK", "android.intent.action.LED_SPEAK_IDLE",
                "android.intent.action.LED_LISTEN", "android.intent.action.LED_LISTEN_IDLE"), sent);
        gota.hangupLTEGroupCall();
        state(Status.LTEDEFAULT);
    }

    /** Signed in, on a screen with the call bars, a little after the last call attempt. */
    private Activity start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        gota = SignedIn.login();
        server.calls.clear();
        SignedIn.waitFor(() -> GroupDataProvider.getInstance().getFirstFastCall() != null);
        Activity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // the clock goes on from the last test, as a device's does, past the last call attempt
        later(Math.max(1500, lastClock + 1500 - SystemClock.elapsedRealtime()));
        return screen;
    }

    @After
    public void keepTime() {
        lastClock = SystemClock.elapsedRealtime();
    }

    private void state(Status status) throws InterruptedException {
        SignedIn.waitFor(() -> gota.getCurrentCallState() == status.ordinal());
    }

    /** Time goes on: the app's clock, and (for the key filter's wall clock) a little real time. */
    private static void later(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(Math.min(ms, 400));
    }

    private static View top() {
        return MinotiaApp.mTopView.findViewById(R.id.call_top_view);
    }

    private static void bar(String group, String speaker) throws InterruptedException {
        SignedIn.waitFor(() -> group.equals(text(top(), R.id.group_name)) && speaker.equals(text(top(), R.id.speaker_name)));
    }

    private static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static void headset(String command, int value) {
        Intent intent = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{command, value});
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
