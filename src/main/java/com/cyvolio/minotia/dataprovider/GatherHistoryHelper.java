/*
 * Reads and writes gather history records through the gather history content provider, using the
 * application-wide context held by GotaSystem. Callers first get the lazily created single
 * instance, then query by resource id and current user, query by user number, or insert a record.
 * Both queries go through queryHistory, which orders rows by _id descending. Each returned row
 * becomes a GatherHistoryInfo by fixed column position, and the cursor is closed once read.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.util.ArrayList;

public class GatherHistoryHelper {

    private static GatherHistoryHelper instance;

    private GatherHistoryHelper(Context context) {

        resolver = context.getContentResolver();
    }

    /**
     * Creates the instance only on the first call made after GotaSystem has a global context.
     * Before that it returns null, so every caller must check the result.
     */
    public static GatherHistoryHelper getInstance() {
        if (instance == null) {
            if (GotaSystem.getGlobalContext() != null) {
                instance = new GatherHistoryHelper(GotaSystem.getGlobalContext());
            }
        }
        return instance;
    }

    /**
     * MESSAGES
     */
    public static final Uri MESSAGES_URI = Uri.parse("content://minotia.message/messages");
    /**
     * Static and set by the constructor. While it is null, queryHistory returns null and both
     * getters return empty lists.
     */
    private static ContentResolver resolver = null;


    /**
     * Reads by column position because queryHistory passes a null projection, so positions follow
     * the table's column order. Index 0 is skipped and indices 1 to 14 fill the fields in that
     * order.
     */
    private GatherHistoryInfo cursorToRecord(Cursor cursor) {
        GatherHistoryInfo info = new GatherHistoryInfo();
        info.setResId(cursor.getString(1));
        info.setLocId(cursor.getString(2));
        info.setResName(cursor.getString(3));
        info.setLocName(cursor.getString(4));
        info.setLocIcon(cursor.getString(5));
        info.setLocAddress(cursor.getString(6));
        info.setLocLongitude(cursor.getString(7));
        info.setLocLatitude(cursor.getString(8));
        info.setLocLongitudeType(cursor.getString(9));
        info.setLocLatitudeType(cursor.getString(10));
        info.setLocTime(cursor.getString(11));
        info.setUserNumber(cursor.getString(12));
        info.setLocUrlIcon(cursor.getString(13));
        info.setReserve1(cursor.getString(14));
        return info;
    }

    /**
     * Returns rows from the history collection URI newest first by _id, or null if there is no
     * resolver or the query throws. The caller must close a returned cursor.
     */
    private Cursor queryHistory(String where, String[] whereArgs) {

        Cursor cursor = null;
        if (resolver == null) {
            return null;
        }
        try {
            cursor = resolver.query(GatherHistoryContract.HistoryTable.HISTORYS_URI, null, where, whereArgs, "_id desc");
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    public ArrayList<GatherHistoryInfo> getHistoryByResId(String resId) {

        String userNumber = "";
        if (GotaSettings.getInstance() != null) {
            userNumber = GotaSettings.getInstance().getUserNumber();
        }
        ArrayList<GatherHistoryInfo> historyList = new ArrayList<GatherHistoryInfo>();
        // Both values must be non-empty, otherwise an empty list is returned. The % wrapping makes
        // the user number a substring match, so user number 12 also matches a stored 3125.
        if (!TextUtils.isEmpty(userNumber) && !TextUtils.isEmpty(resId)) {
            Cursor cursor = queryHistory("ResId = ? AND UserNumber like ?",
                    new String[] { resId, "%" + userNumber + "%" });
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GatherHistoryInfo info = cursorToRecord(cursor);
                    if (info != null) {
                        historyList.add(info);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

        } else {
            Log.d("GatherHistoryHelper", "userNumber is null");
        }
        return historyList;
    }

    /**
     * A null record is skipped. Otherwise its toContentValues output is inserted and the returned
     * row URI is dropped.
     */
    public void addHistory(GatherHistoryInfo gatherHistoryInfo) {
        if (gatherHistoryInfo != null) {
            Log.d("GatherHistoryHelper", "addGatherHistory");
            ContentValues values = gatherHistoryInfo.toContentValues();
            resolver.insert(GatherHistoryContract.HistoryTable.HISTORYS_URI, values);
        }
    }

    /**
     * The argument is matched as a substring of UserNumber, not as a resource id. Empty input
     * gives an empty list.
     */
    public ArrayList<GatherHistoryInfo> getHistoryByUserNumber(String resId) {

        ArrayList<GatherHistoryInfo> historyList = new ArrayList<GatherHistoryInfo>();
        if (!TextUtils.isEmpty(resId)) {
            Cursor cursor = queryHistory("UserNumber like ?", new String[] { "%" + resId + "%" });
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GatherHistoryInfo info = cursorToRecord(cursor);
                    if (info != null) {
                        historyList.add(info);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

        } else {
            Log.d("GatherHistoryHelper", "userNumber is null");
        }
        return historyList;
    }

}
