/*
 * Exposes the GatherTask SQLite table through a content provider, mirroring the history provider.
 * The tasks, task/<id> and number URIs map to codes 1, 2 and 3, and the number URI is read like
 * the whole table. onCreate opens one writable database from the shared GoTaDbHelper, which every
 * operation then uses. Inserts store empty strings for any of the seven task columns the caller
 * left out. Changes notify the touched URI, and inserts and deletes also notify NUMBER_URI.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class GatherTaskProvider extends ContentProvider {

    /**
     * URIs that match no pattern give NO_MATCH (-1) and reach each method's default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private GoTaDbHelper dbHelper;

    /**
     * Opened once in onCreate and shared by all four operations.
     */
    private SQLiteDatabase database;

    static {
        // The # in task/# accepts only digits, so task/abc matches nothing.
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gather.task",
                "tasks", 1);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gather.task",
                "task/#", 2);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gather.task",
                "number", 3);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            // A bulk delete also notifies NUMBER_URI. Deleting a single row does too, before uri
            // below.
            case 1: // delete multi column
                // With a null selection every task row is removed, and the count returned says how
                // many.
                rowsDeleted = database.delete("GatherTask",
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        GatherTaskContract.TaskTable.NUMBER_URI, null);
                break;

            case 2: // delete one clumn
                // The id comes from path segment 1 of task/<id>, and a caller selection is wrapped
                // in parentheses after AND: task/3 with "x=1 OR y=2" deletes where _id=3 AND (x=1
                // OR y=2).
                String id = uri.getPathSegments().get(1);
                if (selection == null || selection.isEmpty()) {
                    selection = "_id=" + id;
                } else {
                    selection = "_id=" + id + " AND ("
                            + selection + ")";
                }
                rowsDeleted = database.delete("GatherTask",
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        GatherTaskContract.TaskTable.NUMBER_URI, null);
                break;
            default:
                // Deleting through the number URI throws, like any unmatched URI.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = "";
        // Codes 1 and 3 both report the directory type, code 2 the single-item type; anything else
        // throws.
        switch (sUriMatcher.match(uri)) {
            case 1: // get multi data
            case 3:
                contentType = "vnd.android.cursor.dir/vnd.cyvolio.contacts";
                break;
            case 2: // get one data
                contentType = "vnd.android.cursor.item/vnd.cyvolio.contacts";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d("GatherTaskProvider", "insert:" + uri);
        // Inserts are accepted only on the tasks URI.
        if (sUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues contentValues = null;
        if (values != null) {
            // The values are copied so the defaults below leave the caller's object unchanged.
            contentValues = new ContentValues(values);
        } else {
            contentValues = new ContentValues();
        }

        String tableName = "";
        // A column the caller did not supply is stored as an empty string; a supplied key, even
        // one holding null, is kept as given.
        if (sUriMatcher.match(uri) == 1) {
            tableName = "GatherTask";
            if (contentValues.containsKey("DefenseId") == false) {
                contentValues.put("DefenseId", "");
            }
            if (contentValues.containsKey("DefenseName") == false) {
                contentValues.put("DefenseName", "");
            }
            if (contentValues.containsKey("StartTime") == false) {
                contentValues.put("StartTime", "");
            }
            if (contentValues.containsKey("StopTime") == false) {
                contentValues.put("StopTime", "");
            }
            if (contentValues.containsKey("UserNumber") == false) {
                contentValues.put("UserNumber", "");
            }
            if (contentValues.containsKey("Reserve1") == false) {
                contentValues.put("Reserve1", "");
            }
            if (contentValues.containsKey("Reserve2") == false) {
                contentValues.put("Reserve2", "");
            }
        }

        try {
            // A failed insert returns -1, which skips the notifications and leads to the null
            // return.
            long rowId = database.insert(tableName, "", contentValues);
            if (rowId > 0) {
                Uri resultUri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(resultUri, null);
                if (sUriMatcher.match(uri) == 1) {
                    getContext().getContentResolver().notifyChange(
                            GatherTaskContract.TaskTable.NUMBER_URI, null);
                }
                return resultUri;
            }
        } catch (SQLiteConstraintException sqlce) {
            Log.e("GatherTaskProvider", "insert " + sqlce.getMessage());
        } catch (Exception e) {
            Log.e("GatherTaskProvider", "insert " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        Log.d("GatherTaskProvider", "onCreate()");
        // Guarded by null checks, so later calls keep the same helper and database.
        if (dbHelper == null) {
            dbHelper = GoTaDbHelper.getInstance(getContext());
        }

        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }

        // A false result marks the provider as failed to load.
        if (database == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case 1: // get multi data
            // Codes 1 and 3 run the same full-table query with the caller's arguments unchanged.
            case 3:
                cursor = database.query(false, "GatherTask",
                        projection, selection, selectionArgs, null, null,
                        sortOrder,
                        null);
                break;
            case 2: // get one data
                // For example, task/5 with selection "a=1" gives "_id=5 and (a=1)". Sorting defaults
                // to _id.
                String id = "_id=" + ContentUris.parseId(uri);
                if (selection != null && !"".equals(selection)) {
                    id = id + " and (" + selection + ")";
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id";
                }
                cursor = database.query("GatherTask",
                        projection, id, selectionArgs, null, null,
                        sortOrder);
                break;
            default:
                // Unmatched URIs yield a null cursor rather than an exception.
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rowsUpdated = 0;
        switch (sUriMatcher.match(uri)) {
            case 1:// update multi
                Log.d("GatherTaskProvider", "update 1");
                rowsUpdated = database.update("GatherTask",
                        values, selection,
                        selectionArgs);
                break;
            case 2:// update one
                // The id is quoted here, so task/3 gives _id= '3', with a caller selection ANDed
                // in parentheses.
                String id = uri.getPathSegments().get(1);
                String where = "_id= '" + id + "'";
                if (!TextUtils.isEmpty(selection)) {
                    where = where + " AND (" + selection + ")";
                }
                rowsUpdated = database.update("GatherTask",
                        values, where,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Updates notify only the given URI; NUMBER_URI is not notified.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

}
