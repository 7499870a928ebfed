/*
 * Opens the database GoTaDb.db at schema version 10 through one shared SQLiteOpenHelper.
 * onConfigure points SQLite temp files at a tmp folder beside the database before create, upgrade
 * or downgrade run. onCreate builds the tables, the contacts view, and triggers that tie FastGroup
 * to GotaGroups and raw_contacts to contacts. onUpgrade moves an older schema forward one version
 * step at a time, and onDowngrade drops only the tables added after the target version.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvolio.model.DbUtil;

import java.io.File;
import java.util.ArrayList;

public class GoTaDbHelper extends SQLiteOpenHelper {

    private static GoTaDbHelper instance = null;

    private Context context = null;
    ArrayList<String> tableNames;

    private GoTaDbHelper(Context context) {
        super(context, "GoTaDb.db", null, 10);
        tableNames = new ArrayList<>();
        this.context = context;
        tableNames.add("GotaGroups");
        tableNames.add("GotaAddrBook");
        tableNames.add("FastGroup");
        tableNames.add("CallLog");
        tableNames.add("contacts");
        tableNames.add("raw_contacts");
        tableNames.add("view_contacts");
        tableNames.add("GotaSettings");
        tableNames.add("SignRecord");
        tableNames.add("GatherTask");
        tableNames.add("GatherHistory");
    }

    /**
     * The first context passed is kept. Later calls get the same helper whatever context they
     * pass.
     */
    public static GoTaDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GoTaDbHelper(context);
        }
        return instance;
    }

    private void dropSignRecordTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SignRecord");
    }

    private void dropGatherTaskTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS GatherTask");
    }

    private void dropGatherHistoryTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS GatherHistory");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // A database at .../databases/GoTaDb.db gives a temp path of .../databases/tmp.
        String tempPath = context.getDatabasePath(getDatabaseName()).getParent() + "/tmp";
        File file = new File(tempPath);
        boolean res = file.mkdir();
        // mkdir returns false when the folder already exists, so isDirectory covers a reopened
        // database. If both checks fail, SQLite keeps its default temp location.
        if (res || file.isDirectory()) {
            db.execSQL("PRAGMA temp_store_directory = '" + tempPath + "'");
        }

        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only for a database that has no version yet. The schema
        // built here has to equal what onUpgrade produces from any older version.
        Log.d("GoTaDBHelper", "onCreate()");
        db.execSQL("CREATE TABLE IF NOT EXISTS GotaGroups (_id integer primary key autoincrement, SystemIndex integer default 0,Name text default '',GroupId text default '',Number text default '',ShortNumber text default '',GroupType integer default 0,Watch integer default 0,Scan integer default 0,Scan_Priority text default '');");

        db.execSQL("CREATE TABLE IF NOT EXISTS GotaAddrBook (_id integer primary key autoincrement, SystemIndex integer default 0,FleetNumber text default '',Name text default '',Number text default '',IMSI text default '',ShortNumber text default '',UserNumber text default '',UserType integer default 1);");

        db.execSQL("CREATE TABLE IF NOT EXISTS FastGroup (_id integer primary key autoincrement,SystemIndex integer default '',Number text default '',Service byte default 1,Reserve1 text default '',Reserve2 text default '',Reserve3 text default '',Reserve4 text default '');");

        db.execSQL(CallLogContract.CallLogColumns.createCallLogTableSql);

        // Changing a group's Number carries the new number to the FastGroup row that held the old
        // one.
        db.execSQL(" CREATE TRIGGER [Trigger_Groups_Update] AFTER UPDATE OF [Number] ON [GotaGroups] BEGIN  update FastGroup SET Number = new.Number WHERE Number = old.Number; END;");

        // Deleting a group removes any FastGroup row with that group's number.
        db.execSQL(" CREATE TRIGGER [Trigger_Groups_Delete] AFTER DELETE ON [GotaGroups] BEGIN delete from FastGroup where Number = old.Number; END;");

        // The first group inserted while FastGroup is empty becomes the fast group. It reuses the
        // group's _id and SystemIndex, sets Service to 1 and fills the four reserve columns with
        // 0.
        db.execSQL(" CREATE TRIGGER [Trigger_Groups_Insert] AFTER INSERT ON [GotaGroups] WHEN (select count(*) from FastGroup) = 0 BEGIN insert into FastGroup VALUES (new._id, new.SystemIndex, new.Number, 1, 0, 0, 0, 0); END;");

        // Each insert into a non-empty FastGroup first empties it, so the table holds at most one
        // row. The insert from the trigger above runs only on an empty table, so it does not fire
        // this one.
        db.execSQL(" CREATE TRIGGER [Trigger_FastGroups_Insert] BEFORE INSERT ON [FastGroup] WHEN (select count(*) from FastGroup) <> 0 BEGIN delete from FastGroup; END;");

        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id integer primary key autoincrement,name text default '',photo blob default '',account_name text default '',account_type text default '',sort_key text default '',user_number text default '',Reserve1 text default '',Reserve2 text default '');");

        db.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id integer primary key autoincrement,contact_id long default 0,phone_number text default '',phone_type int default 0);");

        // The view starts from raw_contacts with a left join. Each phone row yields one view row,
        // with null contact fields when its contact_id matches no contact.
        db.execSQL("CREATE VIEW IF NOT EXISTS view_contacts AS select contacts._id as contact_id, contacts.name as contact_name, contacts.photo as photo, contacts.account_name as account_name,contacts.account_type as account_type,contacts.sort_key as sort_key,contacts.user_number as user_number,raw_contacts.phone_number as phone_number,raw_contacts.phone_type as phone_type from raw_contacts left join contacts on raw_contacts.contact_id = contacts._id");

        // Deleting a contact also deletes its phone rows in raw_contacts.
        db.execSQL(" CREATE TRIGGER [trigger_contacts_delete] AFTER DELETE ON [contacts] BEGIN delete from raw_contacts where contact_id = old._id; END;");

        // onUpgrade adds several of these columns to older databases. A new column needs to go
        // both into this statement and into a new upgrade step.
        db.execSQL("CREATE TABLE IF NOT EXISTS GotaSettings (_id integer primary key autoincrement, version_info text default '',apk_version text default '',compile_time text default '',video_quality text default '',DMO_settings text default '',scan_type text default '2',group_name text default '', emergency_call_type text default '',emergency_private_call_number text default '',emergency_group_call_number text default '',emergency_call_service text default '',record_path text default '',fall_over_type text default '',fall_over_time text default '',fall_over_switch text default '',group_switch text default '',voice_control_switch text default '',voice_control_level text default '',lte_last_imsi text default '',DMO_send text default '',DMO_RECEIVED text default '',DMO_SNR text default '',DMO_sub_audio text default '',DMO_volume text default '',silent_when_flipped text default '',lte_imei text default '',camera_night_viewing text default '',voice_innercontrol_level text default '',preempt_priority text default '',emergency_private_call_number_sys text default '',emergency_group_call_number_sys text default '',emergency_private_video_call_number text default '',minotia_service_ip text default '',minotia_service_domain text default '',minotia_service_port text default '',minotia_local_ip text default '',minotia_usernumber text default '',minotia_gbcode text default '',minotia_password text default '',minotia_mm_server_ip text default '',minotia_mm_server_port text default '',minotia_mds_server_ip text default '',minotia_mds_server_port text default '',minotia_default_dispatcher text default '',minotia_username text default '',minotia_permission text default '');");

        db.execSQL("CREATE TABLE IF NOT EXISTS SignRecord (_id integer primary key autoincrement, msgid text default 0,Date long default 0,status integer default  1,Longitude double default 0,Latitude double default 0,User text default '',Reserve1 text default '',Reserve2 text default '');");

        db.execSQL("CREATE TABLE IF NOT EXISTS GatherTask (_id integer primary key autoincrement, DefenseId text default '',DefenseName text default '',StartTime text default  '',StopTime text default '',UserNumber text default '',Reserve1 text default '',Reserve2 text default '');");

        db.execSQL("CREATE TABLE IF NOT EXISTS GatherHistory (_id integer primary key autoincrement, ResId text default '',LocId text default '',ResName text default  '',LocName text default '',LocIcon text default '',LocAddr text default '',LocLong text default '',LocLat text default '',LocLongType text default '',LocLatType text default '',LocTime text default '',UserNumber text default '',LocUrlIcon text default '',Reserve1 text default '');");

        Log.i("CreateTable", CallLogContract.CallLogColumns.createCallLogTableSql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each test drops a table only when the downgrade crosses the version that added it. Going
        // from 10 to 8 drops GatherTask and GatherHistory but keeps SignRecord.
        Log.d("GoTaDBHelper", "onDowngrade..... oldVersion :" + oldVersion + " newVersion:" + newVersion);
        if (oldVersion >= 8 && newVersion <= 7) {
            dropSignRecordTable(db);
        }

        if (oldVersion >= 9 && newVersion <= 8) {
            dropGatherTaskTable(db);
        }

        if (oldVersion >= 10 && newVersion <= 9) {
            dropGatherHistoryTable(db);
        }


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in order from the stored version, and each raises oldVersion so the later
        // tests see the new value. A database at version 4 runs the steps for 5 through 10.
        Log.d("GoTaDBHelper", "onUpgrade()--oldVersion:" + oldVersion);

        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_username TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_permission TEXT DEFAULT '';");
            oldVersion = 2;
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_service_domain TEXT DEFAULT '';");
            oldVersion = 3;
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_mds_server_ip TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_mds_server_port TEXT DEFAULT '';");
            oldVersion = 4;
        }

        if (oldVersion < 5) {
            Log.d("GoTaDBHelper", "onUpgrade()--oldVersion5:" + oldVersion);
            // IF NOT EXISTS makes this step do nothing when the table is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS GotaAddrBook (_id integer primary key autoincrement, SystemIndex integer default 0,FleetNumber text default '',Name text default '',Number text default '',IMSI text default '',ShortNumber text default '',UserNumber text default '',UserType integer default 1);");
            oldVersion = 5;
        }

        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_default_dispatcher TEXT DEFAULT '';");
            oldVersion = 6;
        }

        if (oldVersion < 7) {
            // ALTER TABLE ADD COLUMN fails on a duplicate column name. The check lets this step
            // run on a table that already has minotia_gbcode.
            if (!DbUtil.hasColumn(db, "GotaSettings", "minotia_gbcode")) {
                db.execSQL("ALTER TABLE GotaSettings ADD COLUMN minotia_gbcode TEXT DEFAULT '';");
            }
            oldVersion = 7;
        }

        // The steps for versions 8, 9 and 10 leave oldVersion unchanged. Each one only creates a
        // table if it is missing, with the same SQL as onCreate.
        if (oldVersion < 8) {
            Log.d("GoTaDBHelper", "onUpgrade()--oldVersion7:" + oldVersion);
            db.execSQL("CREATE TABLE IF NOT EXISTS SignRecord (_id integer primary key autoincrement, msgid text default 0,Date long default 0,status integer default  1,Longitude double default 0,Latitude double default 0,User text default '',Reserve1 text default '',Reserve2 text default '');");
        }

        if(oldVersion < 9) {
            // GatherTask matches the table built in onCreate, so an upgraded database and a new
            // one share its columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS GatherTask (_id integer primary key autoincrement, DefenseId text default '',DefenseName text default '',StartTime text default  '',StopTime text default '',UserNumber text default '',Reserve1 text default '',Reserve2 text default '');");
        }
        if(oldVersion < 10) {
            // GatherHistory is the last step for version 10. Raising the version passed to super
            // in the constructor requires a new step after this one.
            db.execSQL("CREATE TABLE IF NOT EXISTS GatherHistory (_id integer primary key autoincrement, ResId text default '',LocId text default '',ResName text default  '',LocName text default '',LocIcon text default '',LocAddr text default '',LocLong text default '',LocLat text default '',LocLongType text default '',LocLatType text default '',LocTime text default '',UserNumber text default '',LocUrlIcon text default '',Reserve1 text default '');");
        }
    }
}
