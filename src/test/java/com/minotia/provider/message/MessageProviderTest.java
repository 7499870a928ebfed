package com.minotia.provider.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyvolio.minotia.dataprovider.GotaSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Issue 10, job 6 and the store's rules: the message provider for other apps, threads in step, status changes, paging. */
@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {
    private static final Uri MESSAGES = Uri.parse("content://minotia.message/messages");
    private static final Uri THREADS = Uri.parse("content://minotia.message/threads");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ShadowLooper.idleMainLooper();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        GotaSettings.getInstance().setStringSetting(40, "10001");
    }

    private String one(Uri uri, String where, String column) {
        try (Cursor c = resolver.query(uri, new String[] {column}, where, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int insert(String number, String body) {
        return MessageHelper.getInstance().insertMessage(number, body, 0, 1, number, "chat", "10001", 2)
                .values().iterator().next();
    }

    @Test
    public void otherAppsReadAndWriteMessagesAndThreads() {
        ContentValues v = new ContentValues();
        v.put("number", "555");
        v.put("body", "from another app");
        Uri row = resolver.insert(MESSAGES, v);
        String threadId = one(MESSAGES, "_id = " + row.getLastPathSegment(), "thread_id");
        assertEquals("555", one(THREADS, "_id = " + threadId, "number"));

        v.clear();
        v.put("status", 2);
        assertEquals(1, resolver.update(MESSAGES, v, "_id = ?", new String[] {row.getLastPathSegment()}));
        assertEquals("2", one(MESSAGES, "_id = " + row.getLastPathSegment(), "status"));
        assertEquals(1, resolver.delete(MESSAGES, "_id = ?", new String[] {row.getLastPathSegment()}));
        assertEquals(null, one(MESSAGES, "_id = " + row.getLastPathSegment(), "body"));
    }

    @Test
    public void aThreadMirrorsItsNewestMessage() {
        insert("10002", "first");
        int last = insert("10002", "second");
        int thread = MessageProviderHelper.queryThreadId(RuntimeEnvironment.getApplication(), "10002", "10001", 0);
        assertEquals("second", one(THREADS, "_id = " + thread, "snippet"));

        MessageProviderHelper.deleteOneSmsById(RuntimeEnvironment.getApplication(), last, thread);
        assertEquals("first", one(THREADS, "_id = " + thread, "snippet"));
    }

    @Test
    public void downloadedAndFailedStatusesAreWritten() {
        int id = insert("10002", "placeholder");
        MessageHelper.getInstance().updateFileMessageDownloaded("/sdcard/eChat/p.jpg", "p.jpg", id);
        assertEquals("2", one(MESSAGES, "_id = " + id, "status"));
        assertEquals("/sdcard/eChat/p.jpg", one(MESSAGES, "_id = " + id, "body"));
        assertEquals("1", one(MESSAGES, "_id = " + id, "body_type"));
        MessageHelper.getInstance().markMessageFailed(id);
        assertEquals("20", one(MESSAGES, "_id = " + id, "status"));
    }

    @Test
    public void aPageIsTheNewestMessagesOldestFirst() {
        for (int i = 1; i <= 25; i++) {
            insert("10003", "m" + i);
        }
        int thread = MessageProviderHelper.queryThreadId(RuntimeEnvironment.getApplication(), "10003", "10001", 0);
        int total = MessageHelper.getInstance().countThreadMessages(thread);
        final List<String> page = new ArrayList<String>();
        MessageProviderHelper.getInstance().startQueryMessages(new AsyncQueryHandler(resolver) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                while (cursor.moveToNext()) {
                    page.add(cursor.getString(cursor.getColumnIndex("body")));
                }
                cursor.close();
            }
        }, 1, thread, 20, total - 20);
        for (int i = 0; i < 100 && page.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(25, total);
        assertEquals(20, page.size());
        assertEquals("m6", page.get(0));
        assertTrue(page.get(19).equals("m25"));
    }
}
