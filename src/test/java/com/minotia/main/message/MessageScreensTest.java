package com.minotia.main.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.TestMinotiaApp;
import com.minotia.common.CommonUtils;
import com.minotia.main.MainActivity;
import com.minotia.main.call.SignedIn;
import com.minotia.main.contacts.ContactsChooseActivity;
import com.minotia.main.contacts.GroupFilterActivity;
import com.minotia.main.contacts.PersonEditOrAddActivity;
import com.minotia.map.MapActivity;
import com.minotia.map.SendLocationActivity;
import com.minotia.video.CustomRecordActivity;
import com.minotia.main.broadcast.BroadcastMessageActivity;
import com.minotia.main.broadcast.BroadcastThreadsActivity;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.minotia.provider.message.ThreadItem;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.HttpStandIn;
import standin.MediaProvider;
import standin.MmServer;
import standin.PttServer;

/** Issue 11: the message screens as the app opens them, on the messaging server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w480dp-h800dp")
public class MessageScreensTest {
    private GotaSystem gota;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        gota = loginToMms(ctx);
    }

    /** The app's PTT service attached as 10001 and logged in to the messaging server stand-in. */
    public static GotaSystem loginToMms(Context ctx) throws Exception {
        SettingsStore.getInstance(ctx).putInt("key_login_type", 1);
        ShadowLooper.idleMainLooper();
        GotaSystem gota = MinotiaApp.getGotaSystem();
        SignedIn.account();
        // an attach before the phone is up is dropped (GotaSystem.isReady is still true from an earlier test's app)
        waitFor(() -> java.util.Arrays.stream(shadowOf((Application) ctx).getBroadcastIntents().toArray(new Intent[0]))
                .anyMatch(i -> i != null && "com.cyvolio.action.SERVICE_COMPLETED".equals(i.getAction())));
        gota.attach();
        waitFor(() -> gota.isMmsLoginReady());
        // the registration and the service state each start a login: let the later one run too
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return gota;
    }

    @After
    public void tearDown() {
        MmServer.stop();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private int incoming(String number, String text) {
        return MessageHelper.getInstance().insertMessage(number, text, 0, 1, number, "chat", "10001", 2)
                .values().iterator().next();
    }

    private ActivityController<ActivityMessages> openChat(String number) {
        Intent intent = new Intent("com.minotia.messages.list").setClass(ctx, ActivityMessages.class)
                .putExtra("number", number).putExtra("number_type", 2);
        return Robolectric.buildActivity(ActivityMessages.class, intent).setup();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.message_list);
    }

    private static String rowText(ListView list, int position) {
        MessageLayout row = (MessageLayout) list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.body_summary)).getText().toString();
    }

    private String status(String where) {
        return column(where, "status");
    }

    private String column(String where, String column) {
        try (Cursor c = ctx.getContentResolver().query(MessageProviderHelper.MESSAGES_URI, new String[] {column},
                where, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void conversationListShowsThreadsNewestFirst() throws Exception {
        incoming("10002", "older");
        incoming("10003", "newer");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView threads = (ListView) main.findViewById(R.id.minotia_list);
        // the work group's thread, which the login made, is pinned first; the others follow newest first
        waitFor(() -> threads.getAdapter() != null && threads.getAdapter().getCount() >= 3);
        String first = ((TextView) threads.getAdapter().getView(1, null, threads).findViewById(R.id.summary)).getText().toString();
        assertEquals("newer", first);
    }

    @Test
    public void aThreadIsDeletedFromItsSwipeMenuOrItsLongPressDialog() throws Exception {
        incoming("10002", "swiped away");
        incoming("10003", "pressed away");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView threads = (ListView) main.findViewById(R.id.minotia_list);
        waitFor(() -> threads.getAdapter() != null && row(threads, "10002") >= 0 && row(threads, "10003") >= 0);
        threads.getAdapter().getView(row(threads, "10002"), null, threads).findViewById(R.id.child_right_delete).performClick();
        confirm();
        waitFor(() -> status("body = 'swiped away'") == null && row(threads, "10002") < 0);

        int pressed = row(threads, "10003");
        threads.getOnItemLongClickListener().onItemLongClick(threads, threads.getAdapter().getView(pressed, null, threads), pressed, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_tv_id).performClick();
        confirm();
        waitFor(() -> status("body = 'pressed away'") == null && row(threads, "10003") < 0);
    }

    private static int row(ListView threads, String number) {
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            if (number.equals(((ThreadItem) threads.getAdapter().getItem(i)).getNumber())) {
                return i;
            }
        }
        return -1;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chatShowsTheThreadNewestAtTheBottomAndIncomingMessagesAsTheyArrive() throws Exception {
        incoming("10002", "one");
        incoming("10002", "two");
        Activity chat = openChat("10002").get();
        ListView list = list(chat);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("two", rowText(list, 1));

        MmServer.sendText("10002", "10001", "chat", "m9", "three");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("three", rowText(list, 2));
    }

    @Test
    public void chatTitleCallsAndOpensDetailsAndTheMenuAddsAPicture() throws Exception {
        Activity chat = openChat("10002").get();
        PttServer server = PttServer.start();
        // a call is placed only a second after the boot clock's start and the last call
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        chat.findViewById(R.id.message_ptt).performClick();
        waitFor(() -> server.requested("invite|10002|2"));
        gota.hangupLTEPrivateCall();
        waitFor(() -> !gota.isInPttCalling());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        chat.findViewById(R.id.message_call).performClick();
        waitFor(() -> server.requested("invite|10002|1"));
        gota.hangupLTEPrivateCall();
        chat.findViewById(R.id.message_detials).performClick();
        assertEquals(ActivityDetails.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        // the option menu is a key device's (no touch phone): the menu key shows it
        Object phone = SignedIn.deviceModel("T298S");
        try {
            Activity keyed = openChat("10002").get();
            keyed.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            keyed.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            ShadowLooper.idleMainLooper();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView items = (ListView) menu.getContentView().findViewById(R.id.list);
            items.performItemClick(items.getAdapter().getView(ActivityMessages.MENU_ITEM_IAMGE, null, items),
                    ActivityMessages.MENU_ITEM_IAMGE, 0);
            Intent picker = shadowOf(keyed).getNextStartedActivityForResult().intent;
            assertEquals(ActivityImages.class.getName(), picker.getComponent().getClassName());
        } finally {
            SignedIn.deviceModel(phone);
        }
    }

    @Test
    public void composeSendsTheTypedText() throws Exception {
        Activity chat = openChat("10002").get();
        ((EditText) chat.findViewById(R.id.message_eidt)).setText("typed text");
        chat.findViewById(R.id.send_message).performClick();
        waitFor(() -> "12".equals(status("body = 'typed text'")));
        waitFor(() -> MmServer.kept("10002").toString().contains("typed+text"));
        assertEquals("", ((EditText) chat.findViewById(R.id.message_eidt)).getText().toString());
    }

    @Test
    public void aFailedTextIsResentFromItsRow() throws Exception {
        Activity chat = openChat("10004").get();
        ((EditText) chat.findViewById(R.id.message_eidt)).setText("retry me");
        chat.findViewById(R.id.send_message).performClick();
        waitFor(() -> "1".equals(status("body = 'retry me'")));
        MmServer.addAccount("460010000010004", "123456", "10004");
        ListView list = list(chat);
        waitFor(() -> list.getAdapter().getCount() == 1);
        MessageLayout row = (MessageLayout) list.getAdapter().getView(0, null, list);
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.message_send_state).getVisibility());
        row.findViewById(R.id.message_send_state).performClick();
        waitFor(() -> MmServer.kept("10004").toString().contains("retry+me"));
    }

    @Test
    public void pickerReturnsTheChosenPicture() throws Exception {
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        Intent intent = new Intent("action.zxts.image.single").setClass(ctx, ActivityImages.class);
        ActivityController<ActivityImages> c = Robolectric.buildActivity(ActivityImages.class, intent).setup();
        Activity images = c.get();
        waitFor(() -> "(1)".equals(((TextView) images.findViewById(R.id.tv_images_picture)).getText().toString()));
        images.findViewById(R.id.llayout_picture).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) images.findViewById(R.id.gv_images);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        images.findViewById(R.id.ibt_pictrue_send).performClick();
        Intent result = shadowOf(images).getResultIntent();
        ArrayList<?> chosen = (ArrayList<?>) result.getSerializableExtra("images_path");
        assertEquals("/sdcard/Pictures/a.jpg", ((ImageInfo) chosen.get(0)).getPath());
    }

    @Test
    public void detailsCallSetTheWorkGroupAndClearTheHistory() throws Exception {
        incoming("10002", "to clear");
        Activity details = details("10002", 2, -1);
        PttServer server = PttServer.start();
        // a call is placed only a second after the boot clock's start and the last call
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        details.findViewById(R.id.ptt_call_item).performClick();
        waitFor(() -> server.requested("invite|10002|2"));
        gota.hangupLTEPrivateCall();
        waitFor(() -> !gota.isInPttCalling());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.all_ptt_call_item).getVisibility());
        details.findViewById(R.id.all_ptt_call_item).performClick();
        waitFor(() -> server.requested("invite|10002|1"));
        gota.hangupLTEPrivateCall();

        details("20002", 1, -1).findViewById(R.id.set_group_item).performClick();
        confirm();
        waitFor(() -> "20002".equals(GroupDataProvider.getInstance().getFirstFastCall().getNumber()));

        details.findViewById(R.id.empty_record).performClick();
        confirm();
        waitFor(() -> status("body = 'to clear'") == null);
    }

    @Test
    public void detailsSetTheDefaultDispatcherAndOpenMembersLocationAndContact() throws Exception {
        Activity dispatcher = details("30001", 2, 1);
        waitFor(() -> new AddrBookHelper(ctx).getAddrBookByNumber("30001") != null);
        dispatcher.findViewById(R.id.set_group_item).performClick();
        confirm();
        assertEquals("30001", GotaSettings.getInstance().getDefaultDispatcher());

        Activity group = details("20001", 1, -1);
        group.findViewById(R.id.group_item_relative).performClick();
        waitFor(() -> shadowOf(group).peekNextStartedActivity() != null);
        Intent members = shadowOf(group).getNextStartedActivity();
        assertEquals(GroupFilterActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("20001", members.getStringExtra("keycode_number"));
        group.findViewById(R.id.location_layout).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());

        Activity person = details("10002", 2, -1);
        person.findViewById(R.id.contanct_item).performClick();
        ShadowActivity.IntentForResult add = shadowOf(person).getNextStartedActivityForResult();
        Activity edit = Robolectric.buildActivity(PersonEditOrAddActivity.class, add.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_person_name)).setText("Bob");
        edit.findViewById(R.id.save).performClick();
        waitFor(() -> edit.isFinishing());
        shadowOf(person).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(person.getString(R.string.edit_contact), ((TextView) person.findViewById(R.id.contanct)).getText().toString());
        person.findViewById(R.id.contanct_item).performClick();
        assertFalse(shadowOf(person).getNextStartedActivity().getBooleanExtra("flag_edit", true));
    }

    private Activity details(String number, int numberType, int userType) {
        Intent intent = new Intent().setClass(ctx, ActivityDetails.class).putExtra("number", number)
                .putExtra("number_type", numberType).putExtra("user_type", userType);
        return Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
    }

    @Test
    public void forwardSendsTheMessageToTheChosenTarget() throws Exception {
        int id = incoming("10003", "pass it on");
        Intent intent = new Intent("com.minotia.messages.list").setClass(ctx, ActivityMessages.class)
                .putExtra("number", "10002").putExtra("number_type", 2)
                .putExtra("forward", true).putExtra("message_id", id);
        Robolectric.buildActivity(ActivityMessages.class, intent).setup();
        waitFor(() -> MmServer.kept("10002").toString().contains("pass+it+on"));
        assertNotNull(status("number = '10002' and body = 'pass it on'"));
    }

    @Test
    public void aGroupTappedInTheForwardChooserGetsTheMessage() throws Exception {
        int id = incoming("10003", "pass it to the team");
        Intent forward = new Intent("com.minotia.message.forward").putExtra("_id", id).putExtra("number", "10003");
        Activity chooser = Robolectric.buildActivity(ContactsChooseActivity.class, forward).setup().get();
        ListView groups = (ListView) chooser.findViewById(R.id.group_list);
        waitFor(() -> groups.getAdapter().getCount() == 2);
        String group = ((com.cyvolio.model.GroupContact) groups.getAdapter().getItem(0)).getNumber();
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        assertTrue(chooser.isFinishing());
        Intent chat = shadowOf(chooser).getNextStartedActivity().setClass(ctx, ActivityMessages.class);
        Robolectric.buildActivity(ActivityMessages.class, chat).setup();
        waitFor(() -> "12".equals(status("number = '" + group + "' and body = 'pass it to the team'")));
    }

    /** Opens the compose panel's entry; returns the request of the screen it starts. */
    private Intent panelEntry(ActivityController<ActivityMessages> chat, int entry) {
        chat.get().findViewById(R.id.add_more).performClick();
        chat.get().findViewById(entry).performClick();
        return shadowOf(chat.get()).peekNextStartedActivityForResult().intent;
    }

    /** Hands the chat the finished screen's result as the host does, and brings the chat back. */
    private static void answer(ActivityController<ActivityMessages> chat, Intent started, Activity screen) {
        shadowOf(chat.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        chat.pause().resume();
    }

    /** The file that the file server keeps under the given name. */
    private static File uploaded(String name) {
        for (File id : new File(HttpStandIn.dataDir(), "files").listFiles()) {
            if (new File(id, name).exists()) {
                return new File(id, name);
            }
        }
        return null;
    }

    @Test
    public void composePanelSendsThePickedLocation() throws Exception {
        ActivityController<ActivityMessages> chat = openChat("10002");
        Intent started = panelEntry(chat, R.id.add_location);
        SendLocationActivity send = Robolectric.buildActivity(SendLocationActivity.class, started).setup().get();
        LocationManager locations = (LocationManager) send.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SignedIn.gpsFix(locations);
        waitFor(() -> send.findViewById(R.id.tv_send).isEnabled());
        send.findViewById(R.id.tv_send).performClick();
        waitFor(() -> send.isFinishing());
        answer(chat, started, send);
        waitFor(() -> "12".equals(status("body_type = 11")));
        LocationMsg sent = BodyMessage.parse(column("body_type = 11", "body")).toLocation();
        assertEquals(shadowOf(send).getResultIntent().getStringExtra("snapshot"), sent.imgPath);
        waitFor(() -> MmServer.kept("10002").toString().contains(new File(sent.imgPath).getName()));
    }

    @Test
    public void composePanelSendsTheClipRecordedInTwoTakesAsOne() throws Exception {
        ActivityController<ActivityMessages> chat = openChat("10002");
        Intent started = panelEntry(chat, R.id.add_video);
        CustomRecordActivity record = Robolectric.buildActivity(CustomRecordActivity.class, started).setup().get();
        android.view.View control = record.findViewById(R.id.record_control);
        for (int take = 0; take < 2; take++) {
            assertTrue(control.isShown());
            control.performClick();
            // a take of a second on both clocks: the recorder names each take by the wall clock's second
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            control.performClick();
        }
        record.findViewById(R.id.record_confirm).performClick();
        answer(chat, started, record);
        waitFor(() -> "12".equals(status("body_type = 5")));
        String clip = new File(column("body_type = 5", "body")).getName();
        waitFor(() -> MmServer.kept("10002").toString().contains(clip));
        try (Cursor clips = ctx.getContentResolver().query(MessageProviderHelper.MESSAGES_URI, null, "body_type = 5", null, null)) {
            assertEquals(1, clips.getCount());
        }
        Track sound = MovieCreator.build(uploaded(clip).getPath()).getTracks().get(0);
        assertEquals("two takes of a second", 2.0, (double) sound.getDuration() / sound.getTrackMetaData().getTimescale(), 0.1);
    }

    @Test
    public void composePanelCameraEntrySendsThePictureTheCameraAppWrote() throws Exception {
        ActivityController<ActivityMessages> chat = openChat("10002");
        panelEntry(chat, R.id.add_camera);
        ((TestMinotiaApp) ctx).camera.capture(chat.get());
        chat.pause().resume();
        waitFor(() -> "12".equals(status("body_type = 1")));
        String picture = new File(column("body_type = 1", "body")).getName();
        waitFor(() -> MmServer.kept("10002").toString().contains(picture));
        assertNotNull(BitmapFactory.decodeFile(uploaded(picture).getPath()));
    }

    @Test
    public void composePanelSendsTheFileThePickerChose() throws Exception {
        File picked = new File(ctx.getCacheDir(), "picked.txt");
        Files.write(picked.toPath(), "picked bytes".getBytes(StandardCharsets.UTF_8));
        ActivityController<ActivityMessages> chat = openChat("10002");
        Intent started = panelEntry(chat, R.id.add_file);
        // the system picker answers with the file's content URI
        shadowOf(chat.get()).receiveResult(started, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/file" + picked.getPath())));
        chat.pause().resume();
        waitFor(() -> "12".equals(status("body_type = 4")));
        waitFor(() -> MmServer.kept("10002").toString().contains("picked.txt"));
        assertEquals("picked bytes", new String(Files.readAllBytes(uploaded("picked.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void broadcastsAreListedAndReadWithAConfirm() throws Exception {
        MmServer.sendBroadcast("30001", "10001", "b1", "Notice", "all units report", "1700000000");
        waitFor(() -> status("body_type = 19") != null);
        Activity threads = Robolectric.buildActivity(BroadcastThreadsActivity.class).setup().get();
        ListView list = (ListView) threads.findViewById(R.id.broadcast_threads_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(threads).getNextStartedActivity();
        assertEquals(BroadcastMessageActivity.class.getName(), open.getComponent().getClassName());
        Activity message = Robolectric.buildActivity(BroadcastMessageActivity.class, open).setup().get();
        ListView items = (ListView) message.findViewById(R.id.broadcast_message_list);
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
        TextView heading = (TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.heading);
        assertEquals("Notice", heading.getText().toString());
        waitFor(() -> !MmServer.readConfirms().isEmpty());
        assertFalse(MmServer.readConfirms().get(0).isEmpty());
    }

    /** The platform's media store (the device's media provider), holding one picture. */
    public static class FakeMedia extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
            c.addRow(new Object[] {1, "a.jpg", "/sdcard/Pictures/a.jpg", 10});
            return c;
        }
    }
}
