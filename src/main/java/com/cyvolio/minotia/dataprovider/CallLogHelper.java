/*
 * Records calls in a content-provider call log and counts its rows. The constructor takes the
 * ContentResolver from the given Context, and both public methods do nothing and return 0 while it
 * is null. addCallLog inserts one row and then calls getCallCount to keep the log near 500 rows by
 * dropping the oldest entry. It also remembers the last stored number in a field shared by all
 * instances.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cyvolio.model.CallRecord;
import com.cyvolio.model.PubDefine;

public class CallLogHelper {
    /**
     * Left null when the constructor got no Context; both public methods check it before touching
     * the provider.
     */
    private ContentResolver m_resolver_ = null;
    private final static String LOG_TAG = "CallLogHelper";
    /**
     * Static, so it holds the last number successfully added through any instance, not just this
     * one.
     */
    static private String m_lastNumber_ = "";

    public CallLogHelper(Context context) {
        if (context != null) {
            m_resolver_ = context.getContentResolver();
        } else {
            Log.e(LOG_TAG, "Context is empty");
        }
    }

    public int getCallCount(PubDefine.CallFilter filter) {
        int count = 0;
        if (m_resolver_ != null) {
            String filterString = "";
            // For ALL the selection stays empty, so every row is counted. Otherwise a filter
            // constant with ordinal 2 yields "CallType=2", which matches rows that addCallLog
            // wrote with a direction ordinal of 2.
            if (filter != PubDefine.CallFilter.ALL)
                filterString = "CallType=" + Integer.toString(filter.ordinal());

            String[] projection = {"Number"};
            Cursor cursor = m_resolver_.query(CallLogContract.CallLogColumns.callLogNumberUri, projection, filterString, null, null);
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    // Add a new call log
    // Return value:  0, operate failed
    // Return value: >0, record row id
    public long addCallLog(CallRecord record) {
        long recordId = 0;
        if (m_resolver_ == null) {
            return recordId;
        }

        if ((record == null) || (record.getText() == null))
            return recordId;

        Log.i(LOG_TAG, "add a call log, phone=" + record.getText());
        Log.i(LOG_TAG, "add a call log, callmode=" + String.valueOf(record.getPriority()));
        Log.i(LOG_TAG, "add a call log, callattr=" + String.valueOf(record.getRetryCount()));
        Log.i(LOG_TAG, "add a call log, callservice=" + String.valueOf(record.getStatus()));

        // Add a call log
        ContentValues values = new ContentValues();
        values.put("Number", record.getText());
        // Stored as the enum ordinal in text form, the same form getCallCount compares against.
        values.put("CallType", Integer.toString(record.getDirection().ordinal()));
        // Milliseconds from the Date; the trim below orders rows by this value.
        values.put("CallTime", record.getTime().getTime());
        values.put("Duration", Integer.toString(record.getDuration()));
        values.put("CallMode", Integer.toString(record.getPriority()));
        values.put("CallService", Integer.toString(record.getStatus()));
        values.put("CallAttr", Integer.toString(record.getRetryCount()));
        values.put("Unread", Integer.toString(record.getErrorCode()));

        Uri uri = m_resolver_.insert(CallLogContract.CallLogColumns.callLogsUri, values);

        Log.i(LOG_TAG, "Insert a call log");

        // Delete the first record if the count of total records is greater than 500.
        int count = getCallCount(PubDefine.CallFilter.ALL);
        // Only one row is dropped per insert: at 500 rows an insert makes 501, and the row with
        // the earliest CallTime goes, leaving 500.
        if (count > 500) {
            m_resolver_.delete(CallLogContract.CallLogColumns.callLogsUri, "_id IN (SELECT _id FROM CallLog ORDER BY CallTime ASC LIMIT 1)", null);
            Log.i(LOG_TAG, "CallLogHelperDelete the first record.");
        }

        // Get the ID of the inserted record
        if (uri == null) {
            Log.i(LOG_TAG, "uri is null");
        } else {
            try {
                // parseId reads the trailing numeric path segment. If that fails, the exception is
                // logged, 0 is returned and the last number is not updated.
                recordId = ContentUris.parseId(uri);
                m_lastNumber_ = record.getText();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return recordId;
    }
}
