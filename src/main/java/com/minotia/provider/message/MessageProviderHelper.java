/*
 * Keeps message rows and their thread rows in step through the content resolver. insertMessage, or
 * its synchronized wrapper, finds the thread for a number, user and broadcast-or-not group. It
 * then either creates that thread or refreshes it from its newest row, writes the message row,
 * queues downloads for some body types when locMsgType is 1, and sends a new-message broadcast
 * carrying the thread id. Transfer progress is written back through updateHttpValues and
 * updateFileNameWhenDownloadComplete, and single deletes recompute the thread row or remove it
 * once it is empty. The instance methods start asynchronous work on a caller's AsyncQueryHandler.
 * setCurrentThreadId writes the static thread id that updateThreads compares against when choosing
 * the read flag.
 */
package com.minotia.provider.message;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.main.message.BodyMessage;
import com.minotia.main.message.LocationMsg;
import com.minotia.main.message.PhotoMsg;
import com.minotia.main.message.http.Define;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.io.File;
import java.util.HashMap;

/**
 * Static helpers for the minotia message provider. Message rows in MESSAGES_URI are grouped by
 * thread_id. Each thread row in THREADS_URI mirrors the snippet, date, read, person and type of
 * its newest message. Body types 19 and 20 are broadcasts and never share a thread with other body
 * types.
 */
public class MessageProviderHelper {

    public static final Uri CONTACTS_URI = Uri
            .parse("content://com.valtanor.dataprovider.contactprovider/contacts");
    public static final Uri MESSAGES_URI = Uri
            .parse("content://minotia.message/messages");
    public static final Uri THREADS_URI = Uri
            .parse("content://minotia.message/threads");
    private static double millisPerSecond = 1000.0;
    /**
     * Static and shared by every caller; it stays -1 until setCurrentThreadId is called. Only
     * updateThreads reads it, so a thread created by insertThread is not checked against it.
     */
    private static int currentThreadId = -1;
    private static final String TAG = MessageProviderHelper.class
            .getSimpleName();

    /**
     * Private so that getInstance is the only way to obtain an instance; the instance methods hold
     * no per-object state.
     */
    private MessageProviderHelper() {
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the instance, on the
     * first getInstance call, and class initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static MessageProviderHelper instance = new MessageProviderHelper();
    }

    public static MessageProviderHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Creates a thread row for a message that has no matching thread yet and returns its id. The
     * snippet is the body, or a localized label for media body types. The read flag follows the
     * same rule as the message row, and count starts at 1. The id comes from parsing the first
     * path segment of the URI the provider returns. A null URI or a non-numeric segment throws
     * here instead of yielding -1.
     */
    private static int insertThread(Context context, String number, long time,
            String alias, String body, int bodyType, int locMsgType,
            String user, int numberType, String uid) {
        Log.d(TAG, "insertMessageToThreads:"
                + "messageType:" + bodyType);
        ContentValues values = new ContentValues();
        // Media messages show a type label instead of their body
        if (bodyType == 1) {
            body = context.getResources().getString(R.string.body_type_picture);
        } else if (bodyType == 5) {
            body = context.getResources().getString(R.string.body_type_video);
        } else if (bodyType == 4) {
            body = context.getResources().getString(R.string.body_type_file);
        } else if (bodyType == 2) {
            body = context.getResources().getString(R.string.body_type_audio);
        } else if (bodyType == 11) {
            body = context.getResources()
                    .getString(R.string.body_type_location);
        } else if (bodyType == 18) {
            body = context.getResources().getString(
                    R.string.body_type_ptt_record_audio);
        }
        values.put("snippet", body);
        values.put("person", alias);

        // The read value is 0 for every locMsgType other than 1. With locMsgType 1 it is 0 only
        // for body types 14, 15 and 18, and 1 for every other body type. insertMessageRecord and
        // updateThreads repeat this rule.
        if (locMsgType == 1) {
            if (bodyType == 14
                    || bodyType == 15
                    || bodyType == 18) {
                values.put("read", 0);
            } else {
                values.put("read", 1);
            }
        } else {
            values.put("read", 0);
        }

        values.put("count", 1);
        values.put("number", number);
        values.put("date", time);
        // The thread's type column holds the body type of its newest message, which queryThreadId
        // and the broadcast thread queries filter on.
        values.put("type", bodyType);
        values.put("user", user);
        values.put("number_type", numberType);
        // values is cleared after the insert only to drop its contents; the returned id does not
        // depend on it.
        Uri uri = context.getContentResolver().insert(THREADS_URI, values);
        values.clear();
        return Integer.valueOf(uri.getPathSegments().get(0));
    }

    /**
     * Returns the _id of the first thread row for this number and user, or -1 when there is none.
     * Body types 19 and 20 search only threads whose type is 19 or 20, and every other body type
     * searches only the remaining threads. So one number and user can own one broadcast thread and
     * one ordinary thread, and insertMessage creates a thread only when the matching group has
     * none.
     */
    public static int queryThreadId(Context ctx, String number, String user,
            int messageType) {
        Cursor cursor;
        // Broadcast messages (body types 19 and 20) have their own threads
        if (messageType == 19
                || messageType == 20) {
            cursor = ctx
                    .getContentResolver()
                    .query(THREADS_URI,
                            new String[] { "_id" },
                            "number = ?  and user = ? and type in (?,?)",
                            new String[] { number, user,
                                    String.valueOf(19),
                                    String.valueOf(20) }, null);
        } else {
            cursor = ctx
                    .getContentResolver()
                    .query(THREADS_URI,
                            new String[] { "_id" },
                            "number = ?  and user = ? and type not in (?,?)",
                            new String[] { number, user,
                                    String.valueOf(19),
                                    String.valueOf(20) }, null);
        }

        // The finally block closes the cursor on both the found and the not-found return. A null
        // cursor simply yields -1.
        try {
            if (null != cursor && cursor.getCount() != 0
                    && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns the URI returned by the message insert into the row id for the download calls. It
     * yields -1 for a null URI, and it also yields -1 when any exception is thrown during parsing,
     * such as a non-numeric first segment.
     */
    private static int getIdByUri(Uri insertMessageUri) {
        int msgId = -1;
        try {
            if (insertMessageUri != null) {
                msgId = Integer.valueOf(insertMessageUri.getPathSegments().get(
                        0));
            }
        } catch (Exception e) {
            Log.e("--eChathttp", "--SmsProviderHelp--getIdbyUri has an Exception");
            msgId = -1;
        }

        return msgId;
    }

    /**
     * Builds and inserts one message row and returns the provider's URI for it, which may be null.
     * The initial status depends on locMsgType and body type. After the insert, when locMsgType is
     * 1, it queues downloads for pictures and audio, broadcast pictures, locations and video first
     * frames. Each download is keyed by the new row id, so progress updates can find the row.
     */
    private static Uri insertMessageRecord(Context context, String number,
            String body, String msgId, String fileId, long timeStamp,
            int messageType, int locMsgType, int threadId, String alias,
            String user, int numberType, String uid, String needReadConfirm,
            String heading, String broadcastText, String broadcastId) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // Draft messages get a prefix in front of their body
        if (locMsgType == 6) {
            String draft = context.getResources().getString(
                    R.string.message_save_draft);
            body = draft + body;
        }

        values.put("body", body);
        values.put("fileid", fileId);

        // With locMsgType 1 the person column is also filled. The initial status is 20 for body
        // types 1, 2 and 11, 24 for 4, and 32 for 5. Any other body type gets no status value at
        // all.
        if (locMsgType == 1) {
            if (messageType == 14
                    || messageType == 15
                    || messageType == 18) {
                values.put("read", 0);
            } else {
                values.put("read", 1);
            }
            values.put("person", alias);
            switch (messageType) {
            case 1:
            case 2:
            case 11:
                values.put("status", 20);
                break;
            case 4:
                values.put("status", 24);
                break;
            case 5:
                values.put("status", 32);
                break;
            default:
                break;
            }

            Log.d("--eChathttp", "--SmsProviderHelp--insertMessageToSms--" + "number:"
                    + number + "--body:" + body + "--service:" + msgId
                    + "--fileId:" + fileId + "--messageType:" + messageType
                    + "--type:" + locMsgType + "--threadid:" + threadId
                    + "--person:" + alias + "--userNumber:" + user
                    + "--numberType:" + numberType + "--uid:" + broadcastId
                    + "--msgId:" + uid + "--needReadConfirm:" + needReadConfirm);

            Log.d("SmsProviderHelp", "heading:" + heading + ",broadcastText:"
                    + broadcastText);

        } else {

            // When locMsgType is not 1, media body types 1, 2, 4, 5 and 11 start at status 10,
            // every other body type starts at 12, and read is always 0. Status 12 is one of the
            // two values that make updateHttpValues refuse later status changes.
            switch (messageType) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 11:
                values.put("status", 10);

                break;
            default:
                values.put("status", 12);
                break;
            }
            values.put("read", 0);
        }

        // thread_id ties the row to the thread found or created by insertMessage.
        // refreshThreadSnippet, updateThreads, deleteOneSmsById and the thread queries all select
        // on it.
        values.put("thread_id", threadId);
        values.put("service", msgId);
        values.put("fileid", fileId);
        values.put("type", locMsgType);
        values.put("date", timeStamp);
        values.put("body_type", messageType);
        values.put("user", user);
        values.put("number_type", numberType);
        values.put("message_id", uid);
        values.put("read_confirm", needReadConfirm);

        values.put("heading", heading);
        values.put("broadcast_text", broadcastText);
        values.put("from_user", broadcastId);
        // The insert has to run before any download starts, because the downloads need the new row
        // id that getIdByUri parses from this URI.
        Uri insertMessageUri = context.getContentResolver().insert(
                MESSAGES_URI, values);

        // For body types 1 and 2, a body that parses as a BodyMessage with a photo part gives its
        // imgPath as the file name. If parsing fails, or the message has no photo part, the raw
        // body is used as the path.
        if (locMsgType == 1
                && (messageType == 1 || messageType == 2)) {

            Log.d("--eChathttp",
                    "--SmsProviderHelp--receive--pic--or--audio--autodownload--messageType:"
                            + messageType);
            int msgInserId = getIdByUri(insertMessageUri);

            BodyMessage msg = BodyMessage.parse(body);
            PhotoMsg pmsg = msg != null ? msg.toPhoto() : null;
            String fileName = CommonUtils.getFileName(pmsg == null ? body
                    : pmsg.imgPath);

            HttpDownloadUtil.getInstance().download(msgInserId, msgId, fileId,
                    fileName, Define.SAVE_PATH, null, false, number);
        }

        // Broadcast body type 20 always treats the raw body as the file path, without trying
        // BodyMessage parsing.
        if (locMsgType == 1
                && messageType == 20) {

            Log.d("SmsProviderHelp",
                    "receive broadcast picture--messageType:" + messageType);
            int msgInserId = getIdByUri(insertMessageUri);

            String fileName = CommonUtils.getFileName(body);

            HttpDownloadUtil.getInstance().download(msgInserId, msgId, fileId,
                    fileName, Define.SAVE_PATH, null, false, number);
        }

        if (locMsgType == 1
                && messageType == 11) {

            int msgInserId = getIdByUri(insertMessageUri);

            // If the body does not parse as a location message, the raw body is taken as the
            // path, as for pictures.
            BodyMessage locBody = BodyMessage.parse(body);
            LocationMsg lmsg = locBody != null ? locBody.toLocation() : null;
            String fileName = CommonUtils.getFileName(lmsg == null ? body
                    : lmsg.imgPath);
            HttpDownloadUtil.getInstance().download(msgInserId, msgId, fileId,
                    fileName, Define.SAVE_PATH, null, false, number);
        }

        // For body type 5 only the first-frame picture is downloaded, and its flag is set to true.
        // The service id, file id and file name are rewritten to point at the picture and not at
        // the video.
        if (locMsgType == 1
                && messageType == 5) {

            Log.d("--eChathttp",
                    "--SmsProviderHelp--reveive--video--autodownload the first frame picture");

            int msgInserId = getIdByUri(insertMessageUri);

            // For example, a service id of "abc.mp4" becomes "abc.jpg" and a file id of "F1"
            // becomes "F1-jpg". A body ending in "Clip.MP4" gives the lowercased name "clip.jpg".
            // replace changes every "mp4" in the text, not only the extension.
            String msgidJpg = msgId.replace("mp4", "jpg");
            String fileidJpg = fileId + "-jpg";
            String fileNameJpg = CommonUtils.getFileName(body).toLowerCase()
                    .replace("mp4", "jpg");

            boolean isVideo = true;
            HttpDownloadUtil.getInstance().download(msgInserId, msgidJpg,
                    fileidJpg, fileNameJpg, Define.SAVE_PATH, null, isVideo,
                    number);
        }

        return insertMessageUri;
    }

    /**
     * Runs insertMessage while holding the class lock, so two calls through this method cannot
     * both find no thread and each create one. Calls made straight to insertMessage are not
     * serialized by this lock.
     */
    public synchronized static HashMap<Integer, Integer> insertMessageSync(
            Context context, String number, String body, int messageType,
            int locMsgType, String threadIdString, String service,
            String user, int numberType, String msgId, String needReadConfirm,
            String heading, String timestamp, String broadcastText,
            String fromUser, String fileId) {
        return insertMessage(context, number, body, fileId, messageType,
                locMsgType, threadIdString, service, user, numberType, msgId,
                needReadConfirm, heading, timestamp, broadcastText, fromUser);
    }

    /**
     * Inserts one message and returns a map with a single entry from thread id to message row id,
     * or {-1: -1} when the input is rejected. It resolves the context, looks up the thread,
     * creates or refreshes that thread around the message insert, and finally broadcasts the
     * thread id.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Integer> insertMessage(Context context,
            String number, String body, String fileId, int messageType,
            int locMsgType, String threadIdString, String service,
            String user, int numberType, String msgId, String needReadConfirm,
            String heading, String timestamp, String broadcastText,
            String fromUser) {
        Log.d("SmsProviderHelp", "insertMessage--");
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        // A non-null heading skips validation entirely. Without a heading, an empty number is
        // always rejected, and an empty body is rejected unless locMsgType is 8.
        if ((heading == null)
                && (TextUtils.isEmpty(number) || (locMsgType != 8 && TextUtils
                        .isEmpty(body)))) {
            map.put(Integer.valueOf(-1), Integer.valueOf(-1));
            return map;
        }

        // The timestamp is given in seconds
        long time = timestamp != null ? (1000L * Long
                .parseLong(timestamp)) : System.currentTimeMillis();
        int threadId = -1;
        // A null context falls back to the application's global context, so every later provider
        // call uses resolvedContext.
        Context resolvedContext = context == null ? MinotiaApp.getGlobalContext()
                : context;
        threadId = queryThreadId(resolvedContext, number, user, messageType);
        // The contact name is looked up once and written into the thread row and the message row
        // as the person column.
        String person = CommonUtils.getContactName(number, numberType);
        Uri insertMessageUri = null;
        // For a new thread, the thread row is created first so that its id can go into the message
        // row's thread_id. The snippet is the heading when one is given, otherwise the body.
        if (threadId == -1) {
            if (heading != null) {
                threadId = insertThread(resolvedContext, number, time, person,
                        heading, messageType, locMsgType, user, numberType,
                        threadIdString);
            } else {
                threadId = insertThread(resolvedContext, number, time, person,
                        body, messageType, locMsgType, user, numberType,
                        threadIdString);
            }
            insertMessageUri = insertMessageRecord(resolvedContext, number, body,
                    fromUser, fileId, time, messageType, locMsgType, threadId,
                    person, user, numberType, msgId, needReadConfirm, heading,
                    broadcastText, threadIdString);
        } else {
            // An existing thread is refreshed only after the message insert, because updateThreads
            // reads the newest row of the thread to take its date and snippet.
            insertMessageUri = insertMessageRecord(resolvedContext, number, body,
                    fromUser, fileId, time, messageType, locMsgType, threadId,
                    person, user, numberType, msgId, needReadConfirm, heading,
                    broadcastText, threadIdString);
            updateThreads(resolvedContext, locMsgType, threadId, messageType,
                    person);
        }
        // Unlike getIdByUri, this parse is unguarded. A null URI or a non-numeric first segment
        // throws here, and no broadcast is sent.
        int insertMessageId = Integer.valueOf(insertMessageUri
                .getPathSegments().get(0));
        // The broadcast goes out only after both the thread and the message rows are written, so a
        // receiver that queries by the thread id finds the new message.
        sendNewMessageBroadcast(resolvedContext, insertMessageId, threadId);
        map.put(Integer.valueOf(threadId), Integer.valueOf(insertMessageId));
        return map;

    }

    /**
     * Deletes a single message row through the global context. The thread row is left untouched,
     * whereas deleteOneSmsById also recomputes the thread.
     */
    public static void deleteMessageById(int messageId) {
        MinotiaApp.getGlobalContext()
                .getContentResolver()
                .delete(MESSAGES_URI, "_id = ?",
                        new String[] { String.valueOf(messageId) });
    }

    /**
     * Overwrites only the status column of the row whose _id equals messageId. It does not go
     * through the 22/12 guard in updateHttpValues.
     */
    public static void updateMessageStatus(int status, Context context,
            String messageId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(MESSAGES_URI, values, "_id= ?",
                new String[] { String.valueOf(messageId) });
        values.clear();
    }

    /**
     * Like updateMessageStatus, but it also writes upload_error_count in the same update, so both
     * values change together.
     */
    public static void updateMessageStatusAndErrorCount(int status,
            Context context, String messageId, int uploadErrorCount) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("upload_error_count", uploadErrorCount);
        context.getContentResolver().update(MESSAGES_URI, values, "_id= ?",
                new String[] { String.valueOf(messageId) });
        values.clear();
    }

    /**
     * Removes every message row for this number and user across all of their threads. Thread rows
     * are not deleted or refreshed here.
     */
    public static void deleteMessagesByNumberAndUser(
            ContentResolver contentResolver, String number, String user) {
        contentResolver.delete(MESSAGES_URI,
                "number = ? AND user = ?",
                new String[] { number, user });
    }

    /**
     * Resets a thread's date and snippet from its newest message by date. Body types 1, 5, 4, 2
     * and 18 show their localized label, and any other body type shows its raw body. An empty
     * thread gets date 0 and an empty snippet. The read, person and type columns are left as they
     * are.
     */
    public static void refreshThreadSnippet(Context context, int threadId) {
        Cursor cursor = context.getContentResolver().query(
                MESSAGES_URI,
                new String[] { "date", "body", "body_type" },
                "thread_id = ?",
                new String[] { String.valueOf(threadId) },
                "date DESC");
        ContentValues values = new ContentValues();
        // Only the first row of the date DESC order is read, so the thread ends up with the newest
        // message's date.
        if (null != cursor && cursor.getCount() != 0) {
            cursor.moveToFirst();
            values.put(
                    "date",
                    cursor.getLong(cursor
                            .getColumnIndex("date")));
            String snippet = cursor
                    .getString(cursor
                            .getColumnIndex("body"));
            int messageType = cursor.getInt(cursor
                    .getColumnIndex("body_type"));
            if (messageType == 1) {
                snippet = context.getResources().getString(
                        R.string.body_type_picture);
            } else if (messageType == 5) {
                snippet = context.getResources().getString(
                        R.string.body_type_video);
            } else if (messageType == 4) {
                snippet = context.getResources().getString(
                        R.string.body_type_file);
            } else if (messageType == 2) {
                snippet = context.getResources().getString(
                        R.string.body_type_audio);
            } else if (messageType == 18) {
                snippet = context.getResources().getString(
                        R.string.body_type_ptt_record_audio);
            }
            values.put("snippet", snippet);
        } else {
            values.put("date", 0);
            values.put("snippet", "");
        }
        context.getContentResolver().update(THREADS_URI, values,
                "_id = ?",
                new String[] { String.valueOf(threadId) });
        if (cursor != null) {
            cursor.close();
        }
        values.clear();
    }

    /**
     * Sends an intent carrying only the thread id, under the "_id" extra; insertMessageId is not
     * put into it. Receivers have to query the thread to find the new message.
     */
    public static void sendNewMessageBroadcast(Context context,
            int insertMessageId, int threadId) {
        Intent intent = new Intent("action.zxts.gotasms.newmsg");

        intent.putExtra("_id", threadId);
        context.sendBroadcast(intent);
    }

    /**
     * Refreshes an existing thread after a message insert. It takes the date and snippet from the
     * thread's highest _id, which is the row just inserted, and then sets read, person and type.
     * When the thread has no rows, date and snippet are left unchanged.
     */
    private static void updateThreads(Context context, int locMsgType,
            int threadId, int messageType, String person) {
        Log.d("smsProviderHelp", "updateThreads");
        ContentValues values = new ContentValues();
        // Broadcast threads use the newest row's heading as the snippet instead of its body, which
        // matches the heading that insertMessage passes when it creates such a thread.
        if (messageType == 20
                || messageType == 19) {
            Log.d("smsProviderHelp", "updateBroadcastThreads");
            Cursor cursor = context
                    .getContentResolver()
                    .query(MESSAGES_URI,
                            new String[] { "date", "heading" },
                            "thread_id = ?",
                            new String[] { String.valueOf(threadId) },
                            "_id DESC");
            if (null != cursor && cursor.getCount() != 0) {
                cursor.moveToFirst();
                values.put(
                        "date",
                        cursor.getLong(0));
                String snippet = cursor.getString(1);
                Log.d("smsProviderHelp", "heading:" + snippet);
                values.put("snippet", snippet);
                cursor.close();
            }
        } else {
            Cursor cursor = context
                    .getContentResolver()
                    .query(MESSAGES_URI,
                            new String[] { "date", "body" },
                            "thread_id = ?",
                            new String[] { String.valueOf(threadId) },
                            "_id DESC");
            if (null != cursor && cursor.getCount() != 0) {
                cursor.moveToFirst();
                values.put(
                        "date",
                        cursor.getLong(0));
                String snippet = cursor.getString(1);
                // The label is chosen from the body type of the new message, not from the
                // body_type column of the row that was read; with an _id DESC order these are
                // normally the same row.
                if (messageType == 1) {
                    snippet = context.getResources().getString(
                            R.string.body_type_picture);
                } else if (messageType == 5) {
                    snippet = context.getResources().getString(
                            R.string.body_type_video);
                } else if (messageType == 4) {
                    snippet = context.getResources().getString(
                            R.string.body_type_file);
                } else if (messageType == 2) {
                    snippet = context.getResources().getString(
                            R.string.body_type_audio);
                } else if (messageType == 11) {
                    snippet = context.getResources().getString(
                            R.string.body_type_location);
                } else if (messageType == 18) {
                    snippet = context.getResources().getString(
                            R.string.body_type_ptt_record_audio);
                }
                values.put("snippet", snippet);

                cursor.close();
            }
        }

        // The currently opened thread is never marked as read=1 here
        if (locMsgType == 1
                && threadId != currentThreadId) {
            if (messageType == 14
                    || messageType == 15
                    || messageType == 18) {
                values.put("read", 0);
            } else {
                values.put("read", 1);
            }
        } else {
            values.put("read", 0);
        }

        Log.d(TAG, "--updateThreads:" + "--type:" + locMsgType + "--threadId:"
                + threadId + "--mThreadId:" + currentThreadId + "--person:"
                + person + "--bodyType:" + messageType);
        // The type column takes the new message's body type, and queryThreadId uses this column to
        // tell broadcast threads apart.
        values.put("person", person);
        values.put("type", messageType);
        context.getContentResolver().update(THREADS_URI, values,
                "_id = ?", new String[] { String.valueOf(threadId) });
        values.clear();
    }

    /**
     * Changes only the thread's person column. The person column on its message rows is left
     * unchanged; updateMessagesPersonAndNumber is the method that covers those.
     */
    public static void updateThreadPerson(Context context, int threadId,
            String person) {
        ContentValues values = new ContentValues();
        values.put("person", person);
        context.getContentResolver().update(THREADS_URI, values,
                "_id = ? ", new String[] { String.valueOf(threadId) });
    }

    /**
     * Writes transfer progress for message row id. An empty fileId leaves the fileid column
     * unchanged, and the percent goes into the seen column. The stored status is checked only when
     * a new status is supplied.
     */
    public static void updateHttpValues(Context context, int id, String fileId,
            int status, int percent) {
        Log.d("--eChathttp", "--SmsProviderHelp--updateHttpUploadDownloadValues--"
                + "id:" + id + "--fileId:" + fileId + "--status:" + status
                + "--percent:" + percent);
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(fileId)) {
            values.put("fileid", fileId);
        }
        // -88 leaves the value unchanged
        if (-88 != status) {
            // If the stored status is 22 or 12, the method returns before any write. The file id
            // and percent in this same call are then dropped as well. A missing row reads as -1
            // and does not block the update.
            int dbStatus = queryCurrentStatusById(context, id);
            if (dbStatus == 22
                    || dbStatus == 12) {
                Log.d("--eChathttp",
                        "--updateHttpUploadDownloadValues--current status is :"
                                + dbStatus + "--success--we do not update it");
                return;
            }
            values.put("status", status);
        }
        if (-88 != percent) {
            values.put("seen", percent);
        }
        context.getContentResolver().update(MESSAGES_URI, values,
                "_id = ?",
                new String[] { String.valueOf(id) });
        values.clear();
    }

    /**
     * Same flow as updateHttpValues. The error count is stored only alongside a status change and
     * only when it is positive, so a count of 0 never clears upload_error_count.
     */
    public static void updateHttpValuesWithErrorCount(Context context, int id,
            String fileId, int status, int percent, int errorCount) {
        Log.d("--eChathttp", "--SmsProviderHelp--updateHttpUploadDownloadValues--"
                + "id:" + id + "--fileId:" + fileId + "--status:" + status
                + "--percent:" + percent + "--errorCount:" + errorCount);
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(fileId)) {
            values.put("fileid", fileId);
        }
        // -88 leaves the value unchanged
        if (-88 != status) {
            int dbStatus = queryCurrentStatusById(context, id);
            if (dbStatus == 22
                    || dbStatus == 12) {
                Log.d("SmsProviderHelp",
                        "--updateHttpUploadDownloadValues--current status is :"
                                + dbStatus + "--success--we do not update it");
                return;
            }
            values.put("status", status);
            if (errorCount > 0) {
                values.put("upload_error_count", errorCount);
            }
        }
        if (-88 != percent) {
            values.put("seen", percent);
        }
        context.getContentResolver().update(MESSAGES_URI, values,
                "_id = ?",
                new String[] { String.valueOf(id) });
        values.clear();
    }

    /**
     * Sets person and number together on the thread row. updateMessagesPersonAndNumber applies the
     * same values to the thread's message rows.
     */
    public static void updateThreadPersonAndNumber(Context context,
            int threadId, String person, String number) {
        ContentValues values = new ContentValues();
        values.put("person", person);
        values.put("number", number);
        context.getContentResolver().update(THREADS_URI, values,
                "_id = ? ", new String[] { String.valueOf(threadId) });
    }

    /**
     * Returns the body of the row with this _id, or null when there is no such row. The cursor is
     * closed in both cases.
     */
    public static String getMessageBody(Context context, int id) {
        String sndMsgBody = null;
        Cursor cursor = context.getContentResolver().query(
                MESSAGES_URI,
                new String[] { "body" },
                "_id = ?",
                new String[] { String.valueOf(id) }, null);
        if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
            sndMsgBody = cursor.getString(cursor
                    .getColumnIndex("body"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return sndMsgBody;
    }

    /**
     * Deletes one message and then rebuilds the thread row from its newest remaining message by
     * date. When no message is left, the thread row is deleted instead. The delete must come
     * first, so that the following query no longer sees the removed row.
     */
    public static void deleteOneSmsById(Context context, int localId,
            int threadId) {
        Log.d("--eChathttp", "--SmsProviderHelp--deleteOneSmsById--" + "id:" + localId
                + "--threadId:" + threadId);
        context.getContentResolver().delete(MESSAGES_URI, "_id = ?",
                new String[] { String.valueOf(localId) });
        Cursor cursor = context
                .getContentResolver()
                .query(MESSAGES_URI,
                        new String[] { "date", "body", "read", "body_type" },
                        "thread_id = ?",
                        new String[] { String.valueOf(threadId) },
                        "date DESC");
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("date",
                    cursor.getLong(0));
            String snippet = cursor.getString(1);
            int sms_read = cursor.getInt(2);
            int messageType = cursor.getInt(3);
            // Pictures and videos show their file name without extension
            if (messageType == 1
                    || messageType == 5) {
                File file = new File(snippet);
                if (file != null
                        && file.getName().lastIndexOf(".") != -1) {
                    snippet = file.getName().substring(
                            0,
                            file.getName().lastIndexOf("."));
                }
            }
            values.put("snippet", snippet);
            // read and type are copied from the remaining newest row, unlike refreshThreadSnippet,
            // which leaves them unchanged.
            values.put("read", sms_read);
            values.put("type", messageType);
            context.getContentResolver().update(THREADS_URI, values,
                    "_id = ?",
                    new String[] { String.valueOf(threadId) });
            values.clear();
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // The thread row is removed only after the cursor is closed. The MessageHelper call
            // that follows runs only on this empty-thread path.
            context.getContentResolver().delete(
                    THREADS_URI,
                    "_id = ?",
                    new String[] { String.valueOf(threadId) });
            MessageHelper.getInstance().checkWorkGroupExistThenInsert();
        }
    }

    /**
     * Rewrites a message body once a download has finished. A body holding a photo or location
     * BodyMessage keeps its JSON and only its imgPath is replaced with fileName. Any other body,
     * including one that is missing or fails to parse, is replaced by fileName itself. An empty
     * fileName is only logged, and the update still goes ahead.
     */
    public static void updateFileNameWhenDownloadComplete(Context context,
            int id, String fileName) {
        Log.d("--eChathttp", "--SmsProviderHelp--updateFileNameWhenDownloadComplete--"
                + "id:" + id + "--fileName:" + fileName);
        ContentValues values = new ContentValues();
        if (TextUtils.isEmpty(fileName)) {
            Log.e("--eChathttp",
                    "--SmsProviderHelp--updateFileNameWhenDownloadComplete--fileName is empty");
        }
        final String sndMsgBody = getMessageBody(context, id);
        if (!TextUtils.isEmpty(sndMsgBody)) {
            BodyMessage msg = BodyMessage.parse(sndMsgBody);
            if (msg != null) {
                if (msg.isPhotoMsg()) {
                    PhotoMsg pmsg = msg.toPhoto();
                    if (pmsg != null) {
                        pmsg.imgPath = fileName;
                        // msg.data has to be replaced with the re-serialized photo before
                        // msg.toString(); otherwise the stored body would keep the old path.
                        msg.data = pmsg.toJson();
                        values.put("body", msg.toString());
                    }
                } else if (msg.isLocationMsg()) {
                    LocationMsg lmsg = msg.toLocation();
                    if (lmsg != null) {
                        lmsg.imgPath = fileName;
                        msg.data = lmsg.toJson();
                        values.put("body", msg.toString());
                    }
                }
            }
        }

        // This fallback covers every path that did not set a body: a null or empty body, a body
        // that fails to parse, a message that is neither photo nor location, or a null conversion
        // result.
        if (!values.containsKey("body")) {
            values.put("body", fileName);
        }
        context.getContentResolver().update(MESSAGES_URI, values,
                "_id = ? ",
                new String[] { String.valueOf(id) });
        values.clear();
    }

    /**
     * Updates person and number on every message row in the thread. The thread row itself is
     * updated by updateThreadPersonAndNumber.
     */
    public static void updateMessagesPersonAndNumber(Context context,
            int threadId, String person, String number) {
        ContentValues values = new ContentValues();
        values.put("person", person);
        values.put("number", number);
        context.getContentResolver().update(MESSAGES_URI, values,
                "thread_id" + " = ? ",
                new String[] { String.valueOf(threadId) });
    }

    /**
     * Writes the string "false" and not a boolean, because getReadConfirmMessageIds matches
     * read_confirm against the string "true".
     */
    public static void clearReadConfirm(Context context, String thread_id) {
        ContentValues values = new ContentValues();
        values.put("read_confirm", "false");
        context.getContentResolver().update(MESSAGES_URI, values,
                "thread_id" + " = ? ", new String[] { String.valueOf(thread_id) });
    }

    /**
     * Returns the status column of one message row, or -1 when the row is missing or the cursor is
     * null. The finally block closes the cursor even if the query throws.
     */
    private static int queryCurrentStatusById(Context context, int id) {
        Log.d("--eChathttp", "--SmsProviderHelp--queryCurrentStatusById--" + "id:"
                + id);
        int status = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MESSAGES_URI,
                    new String[] { "status" },
                    "_id = ?",
                    new String[] { String.valueOf(id) }, null);
            if (null != cursor && cursor.getCount() != 0) {
                cursor.moveToFirst();
                status = cursor.getInt(0);
            } else {
                status = -1;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d("--eChathttp", "--SmsProviderHelp--queryCurrentStatusById--" + "status:"
                + status);
        return status;
    }

    /**
     * Sets only the thread's read column. Its messages keep their own read values.
     */
    public static void updateThreadReadState(Context context, int threadId,
            int readState) {
        ContentValues values = new ContentValues();
        values.put("read", readState);
        context.getContentResolver().update(THREADS_URI, values,
                "_id = ? ", new String[] { String.valueOf(threadId) });
    }

    /**
     * Collects the message_id values of the thread's rows marked with read_confirm "true" and
     * returns them as a comma-joined string. If the result is not empty, those flags are then
     * cleared, so each id is returned only once.
     */
    public String getReadConfirmMessageIds(Context context, String thread_id) {
        Cursor cursor = context
                .getContentResolver()
                .query(MESSAGES_URI,
                        new String[] { "message_id" },
                        "thread_id = ?  and read_confirm = ?",
                        new String[] { thread_id, "true" },
                        "_id DESC");

        String tmp = "";
        if (null != cursor && cursor.getCount() != 0 && cursor.moveToFirst()) {
            try {
                while (!cursor.isAfterLast()) {
                    String messageId = cursor.getString(0);
                    Log.d("SmsProviderHelp", "--messageId:" + messageId);
                    // Prepending while walking in _id DESC order leaves the ids in ascending _id
                    // order with a trailing comma. For example, rows with _id 7 ("a") and 5 ("b")
                    // give "a," and then "b,a,".
                    tmp = messageId + "," + tmp;
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.d("SmsProviderHelp", "--MsgID:" + tmp);
        // Flags are cleared only when at least one id was found. This clears every read_confirm in
        // the thread, not just the rows that were read.
        if (!TextUtils.isEmpty(tmp)) {
            clearReadConfirm(context, thread_id);
        }
        return tmp;
    }

    /**
     * Starts an asynchronous query of the current user's threads, newest first. Threads with
     * number_type 3 are left out. The cursor arrives in the handler's onQueryComplete under the
     * given token.
     */
    public void startQueryThreads(AsyncQueryHandler handler, int token) {
        if (handler == null) {
            Log.e(TAG, "startQueryThread handler == null");
            return;
        }
        // Cancelling first drops a pending query with the same token that has not started yet, so
        // that an older request cannot be delivered after this one.
        handler.cancelOperation(token);
        String myNumber = "";
        if (GotaSettings.getInstance() != null) {
            myNumber = GotaSettings.getInstance().getUserNumber();
        }
        handler.startQuery(token, null, THREADS_URI, null,
                "user = ? and number_type <> ? ", new String[] { myNumber,
                        String.valueOf(3) },
                "date DESC");
    }

    /**
     * Pages through a thread's messages in ascending _id order, leaving out type 8 and broadcast
     * body types 19 and 20. The limit and offset are appended to the order clause. For example,
     * recordMax 20 and offsetCnt 40 give "_id ASC  limit 20 offset 40", which returns rows 41 to
     * 60.
     */
    public void startQueryMessages(AsyncQueryHandler handler, int token,
            int threadId, int recordMax, int offsetCnt) {
        if (handler == null) {
            Log.e(TAG, "startQueryMessages handler == null");
            return;
        } else {
            Log.d(TAG, "--startQueryMessages--thread:" + threadId + "--limit:"
                    + recordMax + "--offset:" + offsetCnt);
        }
        handler.cancelOperation(token);

        // When GotaSettings has no instance, no query is started and the handler receives no
        // callback for this token.
        if (GotaSettings.getInstance() != null) {
            handler.startQuery(
                    token,
                    null,
                    MESSAGES_URI,
                    null,
                    "thread_id = ? and type <> ? and body_type not in (?,?) ",
                    new String[] { String.valueOf(threadId),
                            String.valueOf(8),
                            String.valueOf(19),
                            String.valueOf(20) },
                    "_id ASC  limit "
                            + recordMax + " offset " + offsetCnt);
        }
    }

    /**
     * Looks up one message by _id and number with the same exclusions as startQueryMessages. No
     * cancelOperation runs here, so earlier queries with this token stay pending.
     */
    public void startQueryMessageById(AsyncQueryHandler handler, int token,
            String id, String phoneNumber) {
        if (handler == null) {
            Log.e(TAG, "startQueryMessageById handler == null");
            return;
        } else {
            Log.d(TAG, "--startQueryMessageById--token:" + token + "--messageId:" + id
                    + "--number:" + phoneNumber);
        }
        handler.startQuery(
                token,
                null,
                MESSAGES_URI,
                null,
                "_id = ? and number = ? and type <> ? and body_type not in (?,?) ",
                new String[] {
                        id, phoneNumber, String.valueOf(8),
                        String.valueOf(19),
                        String.valueOf(20) }, null);
    }

    /**
     * Updates one message by _id. With no handler the update runs synchronously on the calling
     * thread, and context must then be non-null. With a handler it runs asynchronously and reports
     * back under token. The first check only logs.
     */
    public void startUpdateMessage(AsyncQueryHandler handler, Context context,
            int messageId, ContentValues values, int token) {
        if (context == null && values == null) {
            Log.d("error", "null point error");
        }
        if (handler == null) {
            context.getContentResolver().update(MESSAGES_URI, values,
                    "_id = ? ", new String[] { String.valueOf(messageId) });
        } else {
            handler.startUpdate(token, null, MESSAGES_URI, values,
                    "_id = ? ", new String[] { String.valueOf(messageId) });
        }
    }

    /**
     * Writes the static id that updateThreads compares against, so it affects every caller. Pass a
     * value that matches no thread to stop the exclusion.
     */
    public void setCurrentThreadId(int threadId) {
        Log.d(TAG, "--setThreadId:" + threadId);
        currentThreadId = threadId;
    }

    /**
     * Queries the broadcast messages of one thread, meaning body types 19 and 20 excluding type 8,
     * newest _id first.
     */
    public void startQueryBroadcastMessages(AsyncQueryHandler handler,
            int token, int threadId) {
        if (handler == null) {
            Log.e(TAG, "startQueryBroadcastMessages handler == null");
            return;
        } else {
            Log.d(TAG, "--startQueryMessages--thread:" + threadId);
        }
        handler.cancelOperation(token);

        handler.startQuery(
                token,
                null,
                MESSAGES_URI,
                null,
                "thread_id = ? and type <> ? and body_type in (?,?) ",
                new String[] { String.valueOf(threadId),
                        String.valueOf(8),
                        String.valueOf(19),
                        String.valueOf(20) },
                "_id DESC");
    }

    /**
     * Queries the current user's broadcast threads, the thread rows whose type is 19 or 20, newest
     * date first. This is the counterpart of the thread query in startQueryThreads.
     */
    public void startQueryBroadcastThreads(AsyncQueryHandler handler, int token) {
        if (handler == null) {
            Log.e(TAG, "startQueryBroadcastThread handler == null");
            return;
        }
        handler.cancelOperation(token);
        String myNumber = "";
        if (GotaSettings.getInstance() != null) {
            myNumber = GotaSettings.getInstance().getUserNumber();
        }
        handler.startQuery(
                token,
                null,
                THREADS_URI,
                null,
                "user = ? and type in (?,?) ",
                new String[] { myNumber,
                        String.valueOf(19),
                        String.valueOf(20) },
                "date DESC");
    }

    /**
     * Queues two asynchronous deletes under one token: the thread row first and then its messages.
     * cancelOperation runs only before both are queued, so it does not cancel either of them.
     */
    public void startDeleteThread(AsyncQueryHandler handler, int threadId,
            int token) {
        if (handler == null) {
            Log.e(TAG, "startDelete handler == null");
            return;
        }
        handler.cancelOperation(token);
        handler.startDelete(token, null, THREADS_URI, "_id = ?",
                new String[] { String.valueOf(threadId) });
        handler.startDelete(token, null, MESSAGES_URI,
                "thread_id = ?",
                new String[] { String.valueOf(threadId) });
    }

    /**
     * Walks the matching rows and stops at the first whose read column parses as 1, returning
     * true. It returns false for an empty result. A read value that is not a number throws inside
     * the loop; the exception is caught and printed, and the method returns what it had found so
     * far.
     */
    public boolean hasUnreadMessages(Context context, String number,
            String user, int messageType) {
        boolean hasUnread = false;

        Cursor cursor = context
                .getContentResolver()
                .query(MESSAGES_URI,
                        new String[] { "read" },
                        "number = ?  and user = ? and thread_id = ?",
                        new String[] { number, user, String.valueOf(messageType) }, null);
        boolean tmp = (null == cursor || cursor.getCount() == 0 || !cursor.moveToFirst()) ? true
                : false;
        try {
            while (!tmp) {
                if (cursor.isAfterLast()) {
                    tmp = true;
                    break;
                }
                int read = Integer.valueOf(cursor.getString(0));
                if (read == 1) {
                    hasUnread = true;
                    cursor.close();
                    break;
                } else {
                    cursor.moveToNext();
                    tmp = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasUnread;
    }

    /**
     * Queries the current user's broadcast messages (body types 19 and 20) whose read column is
     * not 0. The caller takes the count from the cursor delivered under token.
     */
    public void startQueryUnreadBroadcastCount(AsyncQueryHandler handler,
            int token) {
        if (handler == null) {
            Log.e(TAG, "queryBroadcastMessageNotReadSize handler == null");
            return;
        }
        handler.cancelOperation(token);
        String myNumber = "";
        if (GotaSettings.getInstance() != null) {
            myNumber = GotaSettings.getInstance().getUserNumber();
        }
        handler.startQuery(
                token,
                null,
                MESSAGES_URI,
                null,
                "user = ?  and body_type in (?,?)  and read <> ? ",
                new String[] { myNumber,
                        String.valueOf(19),
                        String.valueOf(20),
                        String.valueOf(0) },
                "date DESC");
    }
}
