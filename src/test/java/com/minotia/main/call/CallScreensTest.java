package com.minotia.main.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.TestMinotiaApp;
import com.minotia.main.account.AccountActivity;
import com.minotia.main.contacts.TempCallActivity;
import com.minotia.widget.DuplexCallingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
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
        touch(ptt, MotionEvent.ACTION_UP);
        state(Status.LTEIDLE);
        settle();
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
        bar("Team A", screen.getString(R.string.me));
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
        ended();
        SignedIn.waitFor(() -> top().getVisibility() == View.GONE);
    }

    @Test
    public void duplexCallIncomingScreenAnsweredAndOnePlaced() throws Exception {
        Activity screen = start();
        // incoming: it rings, the duplex screen answers, counts the time and shows the end
        server.callFrom("10003", "10001", 1, 0);
        state(Status.LTEWAITING);
        assertTrue(CallController2.getInstance().isDuplexInComingCall());
        bar("10003", screen.getString(R.string.duplex_calling_in));
        assertEquals(screen.getString(R.string.duplex_calling_in), notified());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        DuplexCallingActivity duplex = Robolectric.buildActivity(DuplexCallingActivity.class).setup().get();
        assertEquals("10003", text(duplex, R.id.calling_name));
        duplex.findViewById(R.id.connect_answer).performClick();
        state(Status.LTECONNECT);
        assertTrue(audio.getMode() != AudioManager.MODE_RINGTONE);
        later(2000);
        // the elapsed time counts
        assertTrue(text(duplex, R.id.calling_time).matches("00:0[12]"));
        server.remoteHangup(server.calls.keySet().iterator().next(), 0);
        ended();
        assertEquals(duplex.getString(R.string.duplex_call_end), text(duplex, R.id.calling_status));
        SignedIn.waitFor(duplex::isFinishing);

        // placed from the screen
        later(3000);
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CallController2.getInstance().placeCall("10002", 3, 0);
        // while 10002 rings, the ringback (dudutone.wav: 2 s) plays
        SignedIn.waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
        assertEquals(2000, players.get(0).getDuration());
        assertEquals(screen.getString(R.string.duplex_calling_out), notified());
        state(Status.LTECONNECT);
        bar("10002", screen.getString(R.string.duplex_calling));
        SignedIn.waitFor(() -> top().findViewById(R.id.elapse_time).getVisibility() == View.VISIBLE);
        gota.hangupLTEPrivateCall();
        ended();
    }

    @Test
    public void placingACallIsRefusedWithItsMessage() throws Exception {
        Activity screen = start();
        CallController2 calls = CallController2.getInstance();
        calls.placeCall("", 0, 0);
        toast(screen.getString(R.string.person_num_is_empty));
        calls.placeCall("10002", 0, 0);
        // a second attempt within a second
        calls.placeCall("20001", 1, 0);
        toast(screen.getString(R.string.pttcall_lte_time_interval));
        state(Status.LTEIDLE);
        later(1500);
        // a group call while in a private call
        calls.placeCall("20001", 1, 0);
        toast(screen.getString(R.string.pttcall_lte_conversation));
        gota.hangupLTEPrivateCall();
        ended();
    }

    private static void toast(String text) throws InterruptedException {
        SignedIn.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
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
        assertTrue(new ArrayList<String>(server.requests).stream().anyMatch(r -> r.startsWith("invite|") && r.endsWith("|80")));
        gota.hangupLTETempGrpCall();
        ended();
        assertEquals(View.VISIBLE, temp.findViewById(R.id.end_call).getVisibility());
        assertEquals(View.VISIBLE, temp.findViewById(R.id.end_time).getVisibility());
        // start again with the same members
        later(1000);
        temp.findViewById(R.id.start_temp_call).performClick();
        state(Status.LTEIDLE);
        gota.hangupLTETempGrpCall();
        ended();
    }

    @Test
    public void sosKeyAlarmsAndAlarmTextIsSpoken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeakerApp speaker = ((TestMinotiaApp) app).speaker;
        // an E700, where the app takes the server's alarm texts
        SignedIn.deviceModel("e700");
        Activity screen = start();
        GotaKeyMonitor.install(RuntimeEnvironment.getApplication()).keyLong(285);
        SignedIn.waitFor(() -> screen.getString(R.string.alarm_success).equals(text(top(), R.id.speaker_name)));
        assertTrue(new ArrayList<String>(server.requests).stream().anyMatch(r -> r.startsWith("startEmergAlarm|") && r.contains("30001")));

        server.sendAlarmText("Fire at gate 3");
        SignedIn.waitFor(() -> speaker.spoken.contains("Fire at gate 3 Fire at gate 3 "));
        // once spoken, calls are allowed again
        SignedIn.waitFor(() -> !gota.getAlarmSpeakTag());
    }

    @Test
    public void ledsFollowTheCallStates() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        GotaKeyMonitor keys = GotaKeyMonitor.install(RuntimeEnvironment.getApplication());
        // the group call is up (a press and release), then the LEDs follow each floor change
        keys.pttKey(true);
        keys.pttKey(false);
        state(Status.LTEIDLE);
        settle();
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
        ended();
    }

    /** Signed in, on a screen with the call bars, a little after the last call attempt. */
    private Activity start() throws Exception {
        gota = SignedIn.login();
        server.calls.clear();
        SignedIn.waitFor(() -> GroupDataProvider.getInstance().getFirstFastCall() != null);
        Activity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        CallController2.getInstance().addStateListener(states);
        seen.clear();
        // the clock goes on from the last test, as a device's does, past the last call attempt
        later(Math.max(1500, lastClock + 1500 - SystemClock.elapsedRealtime()));
        return screen;
    }

    @After
    public void keepTime() {
        CallController2.getInstance().removeStateListener(states);
        lastClock = SystemClock.elapsedRealtime();
    }

    /** A call just placed by a press may still pass through a floor grant and release: let it settle. */
    private void settle() throws InterruptedException {
        // until a second passes with no new state (a loaded machine may bring the grant and release late)
        for (int size = -1; size != seen.size(); ) {
            size = seen.size();
            later(1000);
        }
        seenUpTo = seen.size();
    }

    private void ended() throws InterruptedException {
        state(Status.LTEDEFAULT);
    }

    /** Waits until the call screens are told of the state (after the ones already seen). */
    private void state(Status status) throws InterruptedException {
        SignedIn.waitFor(() -> seen.subList(seenUpTo, seen.size()).contains(status));
        seenUpTo += seen.subList(seenUpTo, seen.size()).indexOf(status) + 1;
    }

    /** The call states as CallController2 hands them to the call screens. */
    private final List<Status> seen = new CopyOnWriteArrayList<Status>();
    private int seenUpTo;
    private final CallListeners.StateListener states = new CallListeners.StateListener() {
        public void onDefault(int state, CallRecord2 callInfo) {
            seen.add(Status.LTEDEFAULT);
        }

        public void onWaiting(CallRecord2 callInfo) {
            seen.add(Status.LTEWAITING);
        }

        public void onConnect(CallRecord2 callInfo) {
            seen.add(Status.LTECONNECT);
        }

        public void onIdle(int state, CallRecord2 callInfo) {
            seen.add(Status.LTEIDLE);
        }

        public void onListen(int state, CallRecord2 callInfo) {
            seen.add(Status.LTELISTEN);
        }

        public void onSpeak(int state, CallRecord2 callInfo) {
            seen.add(Status.LTESPEAK);
        }
    };

    /** Time goes on: the app's clock, and (for the key filter's wall clock) a little real time. */
    private static void later(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(Math.min(ms, 400));
    }

    private static View top() {
        return MinotiaApp.mTopView.findViewById(R.id.call_top_view);
    }

    private static void bar(String group, String speaker) throws InterruptedException {
        try {
            SignedIn.waitFor(() -> group.equals(text(top(), R.id.group_name)) && speaker.equals(text(top(), R.id.speaker_name)));
        } catch (AssertionError e) {
            throw new AssertionError("top bar: " + text(top(), R.id.group_name) + " / " + text(top(), R.id.speaker_name));
        }
    }

    /** The call line of the app's notification. */
    private static String notified() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return text(shadowOf(manager).getNotification(111).contentView.apply(app, null), R.id.notifier_call_status);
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
