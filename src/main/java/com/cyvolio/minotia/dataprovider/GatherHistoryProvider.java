/*
 * Exposes the GatherHistory SQLite table through a content provider. Three URI forms under one
 * authority map to codes: the whole table, one row by numeric _id, and a number URI that queries
 * read like the whole table. onCreate opens one writable database from the shared GoTaDbHelper,
 * and every operation then uses it. Inserts store empty strings for columns the caller left out.
 * Inserts, updates and deletes notify observers of the URI they touched, and inserts and deletes
 * also notify the contract's NUMBER_URI.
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

public class GatherHistoryProvider extends ContentProvider {

    /**
     * Unregistered URIs match as NO_MATCH (-1) and fall to each method's default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private GoTaDbHelper dbHelper;

    /**
     * Set once in onCreate and reused by every query, insert, update and delete.
     */
    private SQLiteDatabase database;

    static {
        // Codes: 1 for historys, 2 for history/<id>, 3 for number. The # wildcard matches only a
        // numeric segment, so history/abc is unmatched.
        sUriMatcher
                .addURI("com.cyvolio.minotia.dataprovider.gather.history",
                        "historys", 1);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gather.history",
                "history/#", 2);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gather.history",
                "number", 3);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            // A bulk delete and a single-row delete both also notify NUMBER_URI, besides uri
            // below.
            case 1: // delete multi column
                // A null selection deletes every row; the returned count is the number of rows
                // removed.
                rowsDeleted = database.delete("GatherHistory",
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        GatherHistoryContract.HistoryTable.NUMBER_URI, null);
                break;

            case 2: // delete one clumn
                // Segment 1 is the id from history/<id>. A caller selection is ANDed in
                // parentheses, so its OR terms cannot widen the match: history/7 with "a=1 OR b=2"
                // deletes where _id=7 AND (a=1 OR b=2).
                String id = uri.getPathSegments().get(1);
                if (selection == null || selection.isEmpty()) {
                    selection = "_id=" + id;
                } else {
                    selection = "_id=" + id + " AND ("
                            + selection + ")";
                }
                rowsDeleted = database.delete("GatherHistory",
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        GatherHistoryContract.HistoryTable.NUMBER_URI, null);

                break;
            default:
                // The number URI is not deletable and throws like any unmatched URI.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // The requested URI is notified after NUMBER_URI in both branches.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = "";
        // The number URI reports the directory type, like the table URI; only history/<id> is a
        // single item. Unknown URIs throw instead of returning null.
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
        Log.d("GatherHistoryProvider", "insert:" + uri);
        // Only the table URI accepts inserts; the id and number forms throw.
        if (sUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues contentValues = null;
        if (values != null) {
            // The copy keeps the defaults added below out of the caller's ContentValues; null
            // values start from an empty set.
            contentValues = new ContentValues(values);
        } else {
            contentValues = new ContentValues();
        }

        String tableName = "";
        // Each listed column the caller did not supply is stored as an empty string. A key the
        // caller supplied, even with a null value, is left as given.
        if (sUriMatcher.match(uri) == 1) {
            tableName = "GatherHistory";
            if (contentValues.containsKey("ResId") == false) {
                contentValues.put("ResId", "");
            }
            if (contentValues.containsKey("LocId") == false) {
                contentValues.put("LocId", "");
            }
            if (contentValues.containsKey("ResName") == false) {
                contentValues.put("ResName", "");
            }
            if (contentValues.containsKey("LocName") == false) {
                contentValues.put("LocName", "");
            }
            if (contentValues.containsKey("LocIcon") == false) {
                contentValues.put("LocIcon", "");
            }
            if (contentValues.containsKey("LocAddr") == false) {
                contentValues.put("LocAddr", "");
            }
            if (contentValues.containsKey("LocLong") == false) {
                contentValues.put("LocLong", "");
            }
            if (contentValues.containsKey("LocLat") == false) {
                contentValues.put("LocLat", "");
            }
            if (contentValues.containsKey("LocLongType") == false) {
                contentValues.put("LocLongType", "");
            }
            if (contentValues.containsKey("LocLatType") == false) {
                contentValues.put("LocLatType", "");
            }
            if (contentValues.containsKey("LocTime") == false) {
                contentValues.put("LocTime", "");
            }
            if (contentValues.containsKey("UserNumber") == false) {
                contentValues.put("UserNumber", "");
            }
            if (contentValues.containsKey("LocUrlIcon") == false) {
                contentValues.put("LocUrlIcon", "");
            }
            if (contentValues.containsKey("Reserve1") == false) {
                contentValues.put("Reserve1", "");
            }
        }

        try {
            // SQLiteDatabase.insert returns -1 on failure rather than throwing, so the rowId > 0
            // test sends failed inserts to the null return below.
            long rowId = database.insert(tableName, "", contentValues);
            if (rowId > 0) {
                Uri resultUri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(resultUri, null);
                if (sUriMatcher.match(uri) == 1) {
                    getContext().getContentResolver().notifyChange(
                            GatherHistoryContract.HistoryTable.NUMBER_URI, null);
                }
                return resultUri;
            }
        } catch (SQLiteConstraintException sqlce) {
            Log.e("GatherHistoryProvider", "insert " + sqlce.getMessage());
        } catch (Exception e) {
            Log.e("GatherHistoryProvider", "insert " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        Log.d("GatherHistoryProvider", "onCreate()");
        // Each field is filled only while still null, so a repeated call reuses the same helper
        // and database.
        if (dbHelper == null) {
            dbHelper = GoTaDbHelper.getInstance(getContext());
        }

        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }

        // Returning false tells the platform that the provider failed to start.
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
            // The number URI runs the same full-table query as the table URI, with the caller's
            // projection, selection, arguments and sort order passed through unchanged; distinct
            // is false and there is no limit.
            case 3:
                cursor = database.query(false, "GatherHistory",
                        projection, selection, selectionArgs, null, null,
                        sortOrder,
                        null);
                break;
            case 2: // get one data
                // parseId reads the last segment. For example, history/5 with selection "a=1"
                // gives "_id=5 and (a=1)". Sorting defaults to _id when none is given.
                String id = "_id=" + ContentUris.parseId(uri);
                if (selection != null && !"".equals(selection)) {
                    id = id + " and (" + selection + ")";
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id";
                }
                cursor = database.query("GatherHistory",
                        projection, id, selectionArgs, null, null,
                        sortOrder);
                break;
            default:
                // Unmatched URIs return a null cursor here, whereas delete, update, insert and
                // getType throw.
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
                Log.d("GatherHistoryProvider", "update 1");
                // A null selection updates every row.
                rowsUpdated = database.update("GatherHistory",
                        values, selection,
                        selectionArgs);
                break;
            case 2:// update one
                // Here the id is quoted, so history/7 gives _id= '7', and a caller selection is
                // ANDed in parentheses after it.
                String id = uri.getPathSegments().get(1);
                String where = "_id= '" + id + "'";
                if (!TextUtils.isEmpty(selection)) {
                    where = where + " AND (" + selection + ")";
                }
                rowsUpdated = database.update("GatherHistory",
                        values, where,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Updates notify only the requested URI, not NUMBER_URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

}
