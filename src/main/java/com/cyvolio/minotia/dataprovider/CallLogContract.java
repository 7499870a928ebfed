/*
 * Defines the content URIs of the call log provider and the SQL that creates its CallLog table,
 * which GoTaDbHelper runs in onCreate.
 */
package com.cyvolio.minotia.dataprovider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.cyvolio.model.PubDefine;

public class CallLogContract {

    public static final class CallLogColumns implements BaseColumns {
        public static final Uri callLogsUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotacalllogprovider/calllogs");
        public static final Uri missCallUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotacalllogprovider/misscall");
        public static final Uri callLogIdUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotacalllogprovider/calllog_id");
        public static final Uri callLogNumberUri = Uri.parse(
                "content://com.cyvolio.minotia.dataprovider.gotacalllogprovider/calllog_number");

        /**
         * Every column has a default, so an insert may leave out any of them. The CallType default
         * is the ordinal of PubDefine.CallFilter.OUTGOING, so reordering that enum changes the
         * stored default for new tables. IF NOT EXISTS makes a repeated run on an existing
         * database do nothing.
         */
        public final static String createCallLogTableSql = "CREATE TABLE IF NOT EXISTS "
                + "CallLog" + " (" +
                "_id" +
                " integer primary key autoincrement," +
                "Number" + " text default ''," +
                "CallType" + " byte default " +
                PubDefine.CallFilter.OUTGOING.ordinal() + "," +
                "CallTime" + " long default 0," +
                "Duration" + " integer default 0," +
                "CallMode" + " byte default 1," +
                "CallService" + " byte default 1," +
                "CallAttr" + " byte default 0," +
                "Unread" + " byte default 0," +
                "Reserve1" + " text default ''," +
                "Reserve2" + " text default ''," +
                "Reserve3" + " text default ''," +
                "Reserve4" + " text default '');";
    }
}
