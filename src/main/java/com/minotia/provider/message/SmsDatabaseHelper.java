/*
 * Opens and versions the local SQLite store for messages and threads, shared through one lazily
 * created instance. onCreate builds both tables from scratch. From below version 4, onUpgrade
 * rebuilds the tables by renaming the old ones, creating the current layout and copying matching
 * columns back; later versions only add the missing columns, one version step at a time.
 * onDowngrade rebuilds empty tables when leaving version 7. The create statements always describe
 * the newest layout, which is why each column addition first checks whether the column already
 * exists.
 */
package com.minotia.provider.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvolio.model.DbUtil;

import java.util.Arrays;

public class SmsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zxts.gotasms.db";
    private static final int DATABASE_VERSION = 7;
    private static final String TAG = "SmsDatabaseHelper";
    /**
     * Held for the life of the process, so the helper keeps the first caller's context.
     */
    private static SmsDatabaseHelper instance;

    static {
        instance = null;
    }

    private SmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot each construct a helper; later calls
     * ignore their context argument.
     */
    public static synchronized SmsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmsDatabaseHelper(context);
        }
        return instance;
    }

    // Copies rows from threads_temp into threads, leaving out the snippet_time column
    private void copyThreads(SQLiteDatabase db) {
        String sql;
        String str = null;
        Cursor tableInfo = db.rawQuery("PRAGMA table_info(threads_temp)", null);
        Log.d(TAG, "thread.getCount() = " + tableInfo.getCount());
        // Only a threads_temp with exactly 14 columns is copied; with any other layout the new
        // threads table stays empty after the upgrade.
        if (tableInfo != null && tableInfo.getCount() != 0 && tableInfo.getCount() == 14) {
            // One slot per column minus the excluded one, so the 14 old columns yield 13 names,
            // matching the 13 columns of the new threads table.
            String[] parameter = new String[(tableInfo.getCount() - 1)];
            int nameColumn = tableInfo.getColumnIndex("name");
            if (nameColumn != -1) {
                int i = 0;
                tableInfo.moveToFirst();
                while (!tableInfo.isAfterLast()) {
                    if (!tableInfo.getString(nameColumn).equals("snippet_time")) {
                        parameter[i++] = tableInfo.getString(nameColumn);
                    }
                    tableInfo.moveToNext();
                }
                // Arrays.toString gives a bracketed list such as "[_id, date, count]"; cutting the
                // first and last character leaves "_id, date, count", which serves as both the
                // insert and the select column list.
                str = Arrays.toString(parameter);
                String columnList = str.substring(1, str.length() - 1);
                sql = "INSERT INTO threads(" + columnList + ") SELECT " + columnList + " FROM threads_temp";
                Log.d(TAG, " sql thread " + sql);
                db.execSQL(sql);
                tableInfo.close();
            }
        }
    }

    // Copies rows from messages_temp into messages, leaving out the body_time column
    private void copyMessages(SQLiteDatabase db) {
        String sql;
        String str = null;
        Cursor tableInfo = db.rawQuery("PRAGMA table_info(messages_temp)", null);
        Log.d(TAG, "message.getCount() = " + tableInfo.getCount());
        // Only a 20-column messages_temp is copied, giving 19 names; each must also be a column of
        // messages or the insert fails, and the columns of messages that are not named take their
        // declared defaults.
        if (tableInfo != null && tableInfo.getCount() != 0 && tableInfo.getCount() == 20) {
            String[] parameter = new String[(tableInfo.getCount() - 1)];
            int nameColumn = tableInfo.getColumnIndex("name");
            if (nameColumn != -1) {
                int i = 0;
                tableInfo.moveToFirst();
                while (!tableInfo.isAfterLast()) {
                    if (!tableInfo.getString(nameColumn).equals("body_time")) {
                        parameter[i++] = tableInfo.getString(nameColumn);
                    }
                    tableInfo.moveToNext();
                }
                str = Arrays.toString(parameter);
                String columnList = str.substring(1, str.length() - 1);
                sql = "INSERT INTO messages(" + columnList + ") SELECT " + columnList + " FROM messages_temp";
                Log.d(TAG, " sql message " + sql);
                db.execSQL(sql);
                tableInfo.close();
            }
        }
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS threads");
        db.execSQL("DROP TABLE IF EXISTS messages");
    }

    private void createTables(SQLiteDatabase db) {
        createMessagesTable(db);
        createThreadsTable(db);
    }

    private void createThreadsTable(SQLiteDatabase db) {
        Log.d(TAG, " create table thread ");
        db.execSQL("CREATE TABLE threads ( _id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER DEFAULT 0,count INTEGER DEFAULT 0,person TEXT,number TEXT,snippet TEXT,snippet_charset INTEGER DEFAULT 0,read INTEGER DEFAULT 1,type INTEGER DEFAULT 0,error INTEGER DEFAULT 0,user TEXT DEFAULT NULL ,from_user TEXT DEFAULT NULL ,number_type INTEGER DEFAULT 0 );");
    }

    private void createMessagesTable(SQLiteDatabase db) {
        Log.d(TAG, " create table messages ");
        db.execSQL("CREATE TABLE messages( _id INTEGER PRIMARY KEY,thread_id INTEGER,number TEXT,date INTEGER,read INTEGER DEFAULT 0,status INTEGER DEFAULT -1,fileid TEXT DEFAULT NULL,type INTEGER,body TEXT,service TEXT,locked INTEGER DEFAULT 0,error_code INTEGER DEFAULT -1,upload_error_count INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,body_type INTEGER DEFAULT 0 ,person TEXT DEFAULT NULL ,user TEXT DEFAULT NULL ,from_user TEXT DEFAULT NULL , test  TEXT DEFAULT 'test' ,number_type INTEGER DEFAULT 0,message_id TEXT DEFAULT NULL,read_confirm TEXT DEFAULT NULL,heading TEXT DEFAULT NULL,broadcast_text TEXT DEFAULT NULL);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DataBase onCreate...");
        // Dropping first lets creation succeed even if tables of these names exist, since the
        // create statements have no IF NOT EXISTS.
        dropTables(db);
        createTables(db);
    }

    /**
     * Overriding replaces the helper's default downgrade handling, which throws. Data is discarded
     * only when a version 7 layout, recognised by the heading column, is opened by version 6 or
     * earlier; every other downgrade keeps the tables as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade..... oldVersion :" + oldVersion + " newVersion:" + newVersion);
        if (oldVersion >= 7 && newVersion <= 6) {
            if (DbUtil.hasColumn(db, "messages", "heading")) {
                Log.d(TAG, "delete table broadcast");
                dropTables(db);
                createTables(db);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade..... oldVersion :" + oldVersion + " newVersion:" + newVersion);
        if (oldVersion < 4) {
            db.beginTransaction();
            // The old tables are renamed first so the new ones can take their names; the copies
            // then read from the _temp tables, which are dropped only after both copies have run.
            db.execSQL("alter table messages rename to messages_temp");
            db.execSQL("alter table threads rename to threads_temp");
            createMessagesTable(db);
            createThreadsTable(db);
            copyMessages(db);
            copyThreads(db);
            db.execSQL("DROP TABLE IF EXISTS messages_temp");
            db.execSQL("DROP TABLE IF EXISTS threads_temp");
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.d(TAG, "  onUpgrade message end ... ");
            // Tables now have the version 4 layout, so every later column migration applies
            oldVersion = 4;
        }
        // Each block adds only the columns introduced in that version; for example an upgrade from
        // 5 to 7 skips this block and runs the next two, adding message_id, read_confirm, heading
        // and broadcast_text.
        if (oldVersion < 5) {
            // Needed because a table rebuilt by the block above already has every current column,
            // and adding an existing column would fail.
            if (!DbUtil.hasColumn(db, "messages", "upload_error_count")) {
                db.execSQL("ALTER TABLE messages ADD COLUMN upload_error_count INTEGER DEFAULT 0;");
            }
        }
        if (oldVersion < 6) {
            if (!DbUtil.hasColumn(db, "messages", "message_id")) {
                db.execSQL("ALTER TABLE messages ADD COLUMN message_id TEXT DEFAULT NULL;");
            }
            if (!DbUtil.hasColumn(db, "messages", "read_confirm")) {
                db.execSQL("ALTER TABLE messages ADD COLUMN read_confirm TEXT DEFAULT NULL;");
            }
        }
        if (oldVersion < 7) {
            if (!DbUtil.hasColumn(db, "messages", "heading")) {
                db.execSQL("ALTER TABLE messages ADD COLUMN heading TEXT DEFAULT NULL;");
            }

            if (!DbUtil.hasColumn(db, "messages", "broadcast_text")) {
                db.execSQL("ALTER TABLE messages ADD COLUMN broadcast_text TEXT DEFAULT NULL;");
            }
        }
    }
}
