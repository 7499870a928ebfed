package com.minotia.main.message;

import static org.junit.Assert.assertEquals;
import static com.minotia.main.message.MessageScreensTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.cyvolio.minotia.dataprovider.GatherTaskHelper;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.d.mms.MmsManager;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.main.message.http.Define;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.valvotor.MessageInfo;
import org.valvotor.valvotorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.HttpStandIn;
import standin.MmServer;
import standin.PttServer;

/** Issue 10, jobs 2-4: texts (also in a group's room), files (a failed one resumed from its chat row), broadcasts and gather tasks through GotaSystem, the messaging server and the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w480dp-h800dp")
public class MessagingTest {
    private static final String IMSI = "460010000010001";
    private GotaSystem gota;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        resolver = ctx.getContentResolver();
        gota = MessageScreensTest.loginToMms(ctx);
    }

    @After
    public void tearDown() {
        MmServer.stop();
    }

    private String column(String where, String column) {
        try (Cursor c = resolver.query(MessageProviderHelper.MESSAGES_URI, null, where, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    private int send(String to, String text) {
        int id = MessageHelper.getInstance().insertMessage(to, text, 0, 4, "", "chat",
                CommonUtils.getLocalNumber(), 2).values().iterator().next();
        gota.sendText(new MessageInfo(CommonUtils.getLocalName(), to, "chat", text, null, String.valueOf(id)));
        return id;
    }

    @Test
    public void incomingTextIsStoredInItsThread() throws Exception {
        MmServer.sendText("10002", "10001", "chat", "m1", "hello");
        waitFor(() -> column("body = 'hello'", "number") != null);
        assertEquals("10002", column("body = 'hello'", "number"));
        assertEquals("1", column("body = 'hello'", "type"));
        assertTrue(MessageProviderHelper.queryThreadId(RuntimeEnvironment.getApplication(), "10002", "10001", 0) != -1);
    }

    @Test
    public void sentTextReachesItsAddresseeOrIsMarkedFailed() throws Exception {
        int ok = send("10002", "to bob");
        int bad = send("99999", "to nobody");
        waitFor(() -> "1".equals(column("_id = " + bad, "status")));
        assertEquals("12", column("_id = " + ok, "status"));
        waitFor(() -> MmServer.kept("10002").toString().contains("to+bob"));
    }

    @Test
    public void groupRoomsAreJoinedWhenTheLoginComesAfterTheGroupListAndCarryGroupTexts() throws Exception {
        // the rooms joined at the start (the join task done); then the messaging server restarts
        // (rooms forgotten) and the group list comes again while logged out
        waitFor(() -> MmServer.roomMembers("1").contains(IMSI) && MmServer.roomMembers("2").contains(IMSI)
                && valvotorManager.getInstance().groupListForJoinChatRoom.isEmpty());
        int port = MmServer.port();
        MmServer.stop();
        waitFor(() -> !gota.isMmsLoginReady());
        MmServer.start(port);
        PttServer.start().sendGroupList();
        waitFor(() -> gota.getGroupUpdateState() == 4 && !valvotorManager.getInstance().groupListForJoinChatRoom.isEmpty());
        MmsManager.getInstance().login();
        waitFor(() -> MmServer.roomMembers("1").contains(IMSI));

        MmServer.sendText("10002", "1", "groupchat", "g1", "to team a");
        waitFor(() -> column("body = 'to team a'", "number") != null);
        assertEquals("20001", column("body = 'to team a'", "number"));
    }

    @Test
    public void incomingPictureIsDownloadedIntoTheAppFolder() throws Exception {
        byte[] jpeg = "picture bytes".getBytes(StandardCharsets.UTF_8);
        String url = HttpStandIn.putFile("f1", "p1.jpg", jpeg);
        MmServer.sendHttpFile("10002", "10001", "chat", "m2", "p1.jpg", url, "f1", "2");
        waitFor(() -> "22".equals(column("body_type = 1", "status")));
        File saved = new File(column("body_type = 1", "body"));
        assertTrue(saved.getPath().startsWith(Define.SAVE_PATH));
        assertEquals("picture bytes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedDownloadIsMarkedFailedAndResumes() throws Exception {
        // the link is announced before the file is on the file server
        String url = HttpStandIn.url() + HttpStandIn.FILES + "f3/p3.jpg";
        MmServer.sendHttpFile("10002", "10001", "chat", "m3", "p3.jpg", url, "f3", "2");
        waitFor(() -> "23".equals(column("body_type = 1", "status")));
        HttpStandIn.putFile("f3", "p3.jpg", "late bytes".getBytes(StandardCharsets.UTF_8));
        // the chat row's retry icon resumes the download
        Intent chat = new Intent("com.minotia.messages.list").setClass(RuntimeEnvironment.getApplication(),
                ActivityMessages.class).putExtra("number", "10002").putExtra("number_type", 2);
        ListView list = (ListView) Robolectric.buildActivity(ActivityMessages.class, chat).setup().get()
                .findViewById(R.id.message_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.message_send_state).performClick();
        waitFor(() -> "22".equals(column("body_type = 1", "status")));
        assertEquals("late bytes", new String(Files.readAllBytes(new File(column("body_type = 1", "body")).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void sentFileIsUploadedThenAnnounced() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "file to send".getBytes(StandardCharsets.UTF_8));
        int id = MessageHelper.getInstance().insertMessage("10002", file.getPath(), 4, 4, "10002", "chat",
                CommonUtils.getLocalNumber(), 2).values().iterator().next();
        HttpDownloadUtil.getInstance().async_upload(file.getPath(), id, null, "10002",
                CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), "chat", false);
        waitFor(() -> "12".equals(column("_id = " + id, "status")));
        waitFor(() -> MmServer.kept("10002").toString().contains("notes.txt"));
    }

    @Test
    public void broadcastsAndGatherTasksAreStored() throws Exception {
        MmServer.sendBroadcast("30001", "10001", "b1", "Notice", "all units report", "1700000000");
        waitFor(() -> "Notice".equals(column("body_type = 19", "heading")));
        assertEquals("all units report", column("body_type = 19", "broadcast_text"));

        MmServer.sendGatherTask("10001", "d7", "Bridge", "1700000000", "1700003600");
        waitFor(() -> GatherTaskHelper.getInstance().hasGatherTask("d7"));
        MmServer.cancelGatherTask("10001", "d7");
        waitFor(() -> !GatherTaskHelper.getInstance().hasGatherTask("d7"));
    }
}
