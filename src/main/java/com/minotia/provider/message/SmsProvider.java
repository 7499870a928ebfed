package com.minotia.provider.message;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * The Content-Provider that provides access to the messages and threads tables.
 */
public class SmsProvider extends ContentProvider {
    private static final Uri contentUri = Uri.parse("content://minotia.message");

    /**
     * Maps only the two paths directly under the authority, so URIs with further segments, such as
     * messages/5, fall to the default branches.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("minotia.message", "messages", 1);
        uriMatcher.addURI("minotia.message", "threads", 2);
    }

    private SQLiteOpenHelper dbHelper;

    /**
     * Inserts a thread for the number and returns the id of the thread stored for it.
     *
     * @param number
     * @return thread_id
     */
    private long getThreadId(Context context, String number) {
    	
		// Always inserts a new thread row first, even when one already exists for the number.
		ContentValues values = new ContentValues();
		values.put("number", number);
		Uri uri = getContext().getContentResolver().insert(MessageProviderHelper.THREADS_URI, values);

	    int threadId = Integer.valueOf(uri.getPathSegments().get(0));

		Cursor cursor = null;

		try {
			// The lookup runs with no sort order. If the number already has an older thread,
			// whichever matching row comes first replaces the id just inserted.
			cursor = getContext().getContentResolver().query(MessageProviderHelper.THREADS_URI, new String[] { "_id" }, "number = ? ", new String[] { number }, null);

			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				threadId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return threadId;
	}

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int match = uriMatcher.match(uri);
        String table = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (match) {
            case 1:
                table = "messages";
                break;
            case 2:
                table = "threads";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL" + uri.toString());
        }
        int count = db.delete(table, whereClause, whereArgs);
        if(count > 0){
            Uri deleteUri = Uri.withAppendedPath(uri, "delete/" + (whereArgs != null && whereArgs.length > 0 ? whereArgs[0] : ""));
            Log.d("SmsProvider", "--deleteUri:" + deleteUri);
            notifyChange(deleteUri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Classifies by the number of path segments. One numeric segment is an item, and any other
        // single segment or none is a directory. Two segments give the chat item type only when
        // the first is "conversations". Three or more give null.
        switch (uri.getPathSegments().size()) {
            case 0:
                return "vnd.android.cursor.dir/sms";
            case 1:
                try {
                    Integer.parseInt(uri.getPathSegments().get(0));
                    return "vnd.android.cursor.item/sms";
                } catch (NumberFormatException ignored) {
                }
                return "vnd.android.cursor.dir/sms";
            case 2:
                return uri.getPathSegments().get(0).equals("conversations") ? "vnd.android.cursor.item/sms-chat" : "vnd.android.cursor.item/sms";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        String table = null;
        switch (match) {
            case 1:
                table = "messages";
                break;
            case 2:
                table = "threads";
                break;
            default:
                Log.e("SmsProvider", "Invalid insert request: " + uri + "default" + match);
                return null;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (table.equals("messages")) {
            boolean addDate = false;
            boolean addType = false;
            if (values == null) {
                values = new ContentValues(1);
                addDate = true;
                addType = true;
            } else {
                // Work on a copy so the caller's values stay untouched
                values = new ContentValues(values);
                addDate = !values.containsKey("date");
                addType = !values.containsKey("type");
            }
            if (addDate)
                values.put("date", System.currentTimeMillis());
            Long threadId = values.getAsLong("thread_id");
            String address = values.getAsString("number");
            // A thread is looked up only when thread_id is missing or 0 and a number is present;
            // otherwise the row is stored with whatever thread_id it carries.
            if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address))
                values.put("thread_id", getThreadId(getContext() ,address));
        } else if (table.equals("threads")) {
            if (values == null)
                values = new ContentValues(1);
        } else if (values == null) {
            values = new ContentValues(1);
        }
        // Passing "body" as the null-column hack lets an empty ContentValues still insert a row.
        long rowId = db.insert(table, "body", values);
        Uri insertedUri = null;
        if (rowId > 0) {
            Uri uriTemp = Uri.withAppendedPath(uri, "insert/" + rowId);
            Log.d("SmsProvider", "--insertUrl:" + uriTemp);
            notifyChange(uriTemp);
            // The returned uri takes the table name as its authority, not minotia.message.
            insertedUri = Uri.parse("content://" + table + "/" + rowId);
            Log.d("SmsProvider", "insert " + insertedUri + " succeeded");
        } else {
            Log.e("SmsProvider", "insert: failed! " + values.toString() +"match"+match);
        }
        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = SmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    	Cursor ret = null;
    	
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	
    	int match = uriMatcher.match(uri);
        switch (match) {
        case 1:
            qb.setTables("messages");
            break;
        case 2:
            qb.setTables("threads");
            break;
        default:
            Log.e("SmsProvider", "Invalid qurey request: " + uri + "match" + match);
            return ret;
        }
        // A caller's sort order wins; otherwise messages come newest first, and threads come in no
        // defined order.
        String orderBy = null;
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        } else if (qb.getTables().equals("messages")) {
            orderBy = "date DESC";
        }
        ret = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, orderBy);
        // Notifications arrive under the authority root, and with descendants included by default,
        // the insert/update/delete URIs sent by this provider still reach these cursors.
        ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the first where argument is logged and used in the notification URI.
        String arg = whereArgs != null && whereArgs.length > 0 ? whereArgs[0] : null;
        Log.d("SmsProvider","update uri:" + uri + " where:" + where + " where args:" + arg);
        String table;
        switch (uriMatcher.match(uri)) {
            case 1: {
                table = "messages";
                break;
            }
            case 2: {
                table = "threads";
                break;
            }
            default:
                throw new UnsupportedOperationException(
                    "Update URI " + uri + " not supported");
        }
        where = DatabaseUtils.concatenateWhere(where, "");
        Log.d("SmsProvider","this values ----" + values+" uri"+uri);
        // concatenateWhere with an empty second clause returns the caller's clause unchanged, but
        // turns a null clause into "", and an empty clause updates every row of the table.
        count = db.update(table, values, where, whereArgs);
        if (count > 0) {
			Log.d("SmsProvider", "update " + uri + " succeededvalues" + values.toString() + "where" + where);
            // For example, an update whose first argument is "7" notifies …/threads/update/7; the
            // where clause itself is not part of the URI.
            Uri uriTemp = Uri.withAppendedPath(uri, "update/" + (whereArgs != null && whereArgs.length > 0 ? whereArgs[0] : ""));
            Log.d("SmsProvider", "--updateUri:" + uriTemp);
            notifyChange(uriTemp);
        }
        return count;
    }

}
