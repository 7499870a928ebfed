/*
 * Holds one conversation row of the threads table for display. It is either read column by column
 * from a cursor or built empty, with the dispatch ID from settings as both number and person. The
 * display time is worked out once in the cursor constructor from the row's date, so it keeps that
 * value even after the day changes.
 */
package com.minotia.provider.message;

import android.content.Context;
import android.database.Cursor;

import com.minotia.MinotiaApp;
import com.cyvolio.bluetooth.storage.SettingsStore;

import java.text.SimpleDateFormat;

public class ThreadItem extends MessageBase {
    public final int rowId2;
    int error;
    private String person;
    private String number;
    private String snippet;
    private String displayTime;
    long date;
    int type;
    public int read;
    int numberType;
    int snippetCharset;

    public ThreadItem(Context cxt) {
        rowId2 = 0;
        // Both fields read the same key_dispatch_id setting, trimmed, falling back to "000" when
        // unset; date stays 0 and displayTime stays null.
        number = SettingsStore.getInstance(MinotiaApp.getGlobalContext()).getString("key_dispatch_id", "000").trim();
        person = SettingsStore.getInstance(MinotiaApp.getGlobalContext()).getString("key_dispatch_id", "000").trim();
    }

    /**
     * The cursor must already be positioned on a row and include every column read here, since
     * getColumnIndex returns -1 for a missing column.
     */
    public ThreadItem(Cursor cursor) {
        rowId2 = cursor.getInt(cursor.getColumnIndex("_id"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        person = cursor.getString(cursor.getColumnIndex("person"));
        number = cursor.getString(cursor.getColumnIndex("number"));
        snippet = cursor.getString(cursor.getColumnIndex("snippet"));
        snippetCharset = cursor.getInt(cursor.getColumnIndex("snippet_charset"));
        read = cursor.getInt(cursor.getColumnIndex("read"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        error = cursor.getInt(cursor.getColumnIndex("error"));
        numberType = cursor.getInt(cursor.getColumnIndex("number_type"));
        displayTime = formatDisplayTime();
    }

    /**
     * A zero date gives an empty string. Otherwise the row date and the current moment go through
     * the same formatter, and they match only when the row is from the current minute, which gives
     * "HH:mm". In any other case the formatter's own result is used, such as "MM-dd" for an
     * earlier day this year, or an empty string when getGotaSystem returns null.
     */
    private String formatDisplayTime() {
        String dataFromService;
        if (0 == date) {
            dataFromService  = "";
        } else {
            String mdate = String.format("%s", new Object[]{StorageUtil.formatTime(MinotiaApp.getGotaSystem(), date)});
            String in = String.format("%s", new Object[]{StorageUtil.formatTime(MinotiaApp.getGotaSystem(), System.currentTimeMillis())});
            if (mdate.equals(in)) {
                dataFromService = new SimpleDateFormat("HH:mm").format(Long.valueOf(date));

            } else {
                if (MinotiaApp.getGotaSystem() == null) {
                    dataFromService = "";
                } else {
                    dataFromService = String.format("%s", new Object[]{StorageUtil.formatTime(MinotiaApp.getGotaSystem(), date)});
                }
            }
        }
        return dataFromService;
    }

    public int getNumberType() {
        return numberType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPerson() {
        return person;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the row's _id, or 0 for an item built from settings.
     */
    public int getRowId() {
        return rowId2;
    }

    public long getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "ThreadItem " + rowId2 + "recipient " + person + "mdate " + date + "time" + displayTime + "..is read " + read;
    }
}
