/*
 * Adds, updates, deletes and lists gather tasks through a content provider. Each task holds a
 * defense id, defense name, start and stop time, and user number. A lazily built singleton sets
 * the static ContentResolver used by every operation. Selections are built as SQL text with
 * escapeSql, and user numbers match through LIKE with % on both sides. Several methods read the
 * current user number from GotaSettings and fall back to the empty string, and '%%' then matches
 * every non-null UserNumber.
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
import com.cyvolio.minotia.system.gather.GatherTaskInfo;

import java.util.ArrayList;

public class GatherTaskHelper {

    public static final Uri messageUri = Uri.parse("content://minotia.message/messages");
    private static ContentResolver resolver = null;
    private static GatherTaskHelper instance = null;

    private GatherTaskHelper(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Returns null until GotaSystem has a global context.
     */
    public static GatherTaskHelper getInstance() {
        if (instance == null) {
            if (GotaSystem.getGlobalContext() != null) {
                instance = new GatherTaskHelper(GotaSystem.getGlobalContext());
            }
        }
        return instance;
    }

    // Doubles single quotes so the value can be placed inside a SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // DefenseId, DefenseName,StartTime,StopTime,UserNumber
    private GatherTaskInfo parseGatherTask(Cursor cur) {
        // Column 0 (_id) is skipped. Positions 1 to 5 must follow the provider's column order for
        // a null projection.
        GatherTaskInfo gatherTaskInfo = new GatherTaskInfo();
        gatherTaskInfo.setDefenseId(cur.getString(1));
        gatherTaskInfo.setDefenseName(cur.getString(2));
        gatherTaskInfo.setStartTime(cur.getString(3));
        gatherTaskInfo.setStopTime(cur.getString(4));
        gatherTaskInfo.setUserNumber(cur.getString(5));

        return gatherTaskInfo;
    }

    /**
     * Any count of zero or more counts as success, so deleting no rows still returns true. Only a
     * null resolver gives -1 and false.
     */
    private boolean deleteGatherTasks(String where) {
        int count = -1;
        if (resolver != null) {
            count = resolver.delete(GatherTaskContract.TaskTable.TASKS_URI, where, null);
        }
        Log.d("GatherTaskHelper", "deleteGatherTask--count = " + count);

        return (count >= 0);
    }

    /**
     * Returns null when the resolver is unset or the query throws, so callers check for null.
     */
    private Cursor queryGatherTasks(String where) {
        Cursor cursor = null;
        if (resolver != null) {
            try {
                cursor = resolver.query(GatherTaskContract.TaskTable.TASKS_URI, null, where, null, "_id desc");
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return cursor;

    }

    public void addGatherTask(GatherTaskInfo gatherTaskInfo) {
        if (gatherTaskInfo != null) {
            Log.d("GatherTaskHelper", "addGatherTask");
            ContentValues values = gatherTaskInfo.toContentValues();

            resolver.insert(GatherTaskContract.TaskTable.TASKS_URI, values);
        }
    }

    /**
     * Only the name and times are rewritten, and DefenseId plus the UserNumber pattern choose the
     * rows. A null userNumber stays null through escapeSql and becomes the text "null" in the
     * pattern.
     */
    public void updateGatherTask(String defenseId, String defenseName,
            String startTime, String stopTime, String userNumber) {
        Log.d("GatherTaskHelper", "updateGatherTask--defenseId=" + defenseId);

        ContentValues values = new ContentValues();
        values.put("DefenseName", defenseName);
        values.put("StartTime", startTime);
        values.put("StopTime", stopTime);

        String where = "DefenseId = '" + escapeSql(defenseId) + "'" + " AND " + "UserNumber like '%" + escapeSql(userNumber) + "%'";

        resolver.update(GatherTaskContract.TaskTable.TASKS_URI, values , where, null);
        values.clear();
    }

    public boolean deleteGatherTasksByUserNumber(String userNumber) {
        String where = "UserNumber like '%" + escapeSql(userNumber) + "%'";
        return deleteGatherTasks(where);
    }


    /**
     * The user number comes from GotaSettings, not from the caller.
     */
    public boolean deleteGatherTasksByDefenseId(String defenseId) {
        String userNumber = "";
        if (GotaSettings.getInstance() != null) {
            userNumber = GotaSettings.getInstance().getUserNumber();
        }

        String where = "DefenseId = '" + escapeSql(defenseId) + "'" + " AND " + "UserNumber like '%" + escapeSql(userNumber) + "%'";
        Log.d("GatherTaskHelper", "deleteGatherTaskByDefenseId--where:" +where);

        return deleteGatherTasks(where);
    }

    public boolean hasGatherTask(String defenseId) {
        String userNumber = "";
        if (GotaSettings.getInstance() != null) {
            userNumber = GotaSettings.getInstance().getUserNumber();
        }


        String where = "DefenseId = '" + escapeSql(defenseId) + "'" + " AND " + "UserNumber like '%" + escapeSql(userNumber) + "%'";
        Cursor curs = queryGatherTasks(where);

        if (curs != null) {
            try {
                // The return happens inside try, and the finally block still closes the cursor.
                if (curs.getCount() != 0)
                    return true;
            } finally {
                if (curs != null) {
                    curs.close();
                    curs = null;
                }
            }
        }
        return false;
    }

    public ArrayList<GatherTaskInfo> findGatherTasksByUserNumber(String userNumber) {
        ArrayList<GatherTaskInfo> addrBookNode = new ArrayList<GatherTaskInfo>();
        // A null or empty user number returns an empty list without querying.
        if(!TextUtils.isEmpty(userNumber)) {
            String where = "UserNumber like '%" + escapeSql(userNumber) + "%'";
            Cursor curs = queryGatherTasks(where);

            if (curs != null) {
                while (curs.moveToNext()) {
                    GatherTaskInfo taskInfo = parseGatherTask(curs);
                    if (taskInfo != null)
                        addrBookNode.add(taskInfo);
                }
                if (curs != null) {
                    curs.close();
                    curs = null;
                }

            }
        } else {
            Log.d("GatherTaskHelper", "userNumber is null");
        }
        return addrBookNode;
    }
}
