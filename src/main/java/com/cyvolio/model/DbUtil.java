/*
 * Tests whether a SQLite table has a given column by reading the column set of an empty query.
 */
package com.cyvolio.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbUtil {
	public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = null;
        boolean exists = false;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names.
            cursor = db.rawQuery("SELECT * FROM "+ tableName +" LIMIT 0", null);
            exists = (null != cursor && cursor.getColumnIndex(columnName) != -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in every path, including after an exception.
            if (null != cursor) cursor.close();
        }
        Log.d("DBUtil", "columnName=" + columnName + " in table:" + tableName
                + " is " + exists);
        return exists;
	}
}
