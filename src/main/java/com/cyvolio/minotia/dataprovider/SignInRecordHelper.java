/*
 * Reads, adds and deletes sign-in records through a content provider. A lazily created singleton
 * takes a ContentResolver from GotaSystem's global context. The query methods build where clauses
 * from a user number and millisecond bounds parsed by DateUtils2, run them through queryRecords,
 * and turn each row into a SignInInfo with readRecord. Deletion goes through deleteRecords with
 * the same kind of clause, and the query methods return null instead of a list when no cursor
 * could be obtained.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.signin.SignInInfo;

import java.sql.Timestamp;
import java.util.ArrayList;

public class SignInRecordHelper {
	private static SignInRecordHelper instance;
	/**
	 * Because this field is static, the constructor sets it and every instance method shares it;
	 * it stays null until the first instance is built.
	 */
	private static ContentResolver resolver = null;
	private static ContentObserver contentObserver = null;
	public static final Uri messagesUri = Uri.parse("content://minotia.message/messages");
	
	private SignInRecordHelper(Context context) {
		resolver = context.getContentResolver();
	}
	
	/**
	 * Returns null while GotaSystem has no global context, so callers must check the result before
	 * using it.
	 */
	public static SignInRecordHelper getInstance() {
		if(instance == null && GotaSystem.getGlobalContext() != null) {
			instance = new SignInRecordHelper(GotaSystem.getGlobalContext());
		}
		return instance;
	}
	
	// escape single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * A null projection returns every column, ordered newest _id first. The method returns null
	 * when there is no resolver or the query throws; otherwise the caller must close the cursor.
	 */
	private Cursor queryRecords(String where) {
		Cursor cursor = null;
		try {
			if (resolver != null) {
				// order by id desc
				cursor = resolver.query(SignInRecordContract.Records.recordsUri, //
						null, where, null, "_id desc");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Columns are read by fixed index, so this depends on the table keeping msgId, date, result,
	 * longitude, latitude and user at indexes 1 to 6; a NumberFormatException on the result falls
	 * back to 0.
	 */
	private SignInInfo readRecord(Cursor cursor) {
		
		SignInInfo info = new SignInInfo();
		info.setMsgId(cursor.getString(1));
		info.setDate(cursor.getLong(2));
		try
		{
			info.setResult(cursor.getInt(3));
		}
		catch (NumberFormatException e)
		{
			Log.i("SignInRecordHelper", e.getMessage());
			info.setResult(0);
		}
		info.setUser(cursor.getString(6));
		info.setLongitude(cursor.getDouble(4));
		info.setLatitude(cursor.getDouble(5));
		
		return info;
	}
	
	/**
	 * Returns true whenever the delete ran, even when zero rows were removed; it returns false
	 * only when there is no resolver and num stays at -1.
	 */
	private boolean deleteRecords(String where){
		int num = -1;
		if (resolver != null) {
			num = resolver.delete(SignInRecordContract.Records.recordsUri, where, null);
		}
		
		Log.i("SignInRecordHelper","delete count ="+num);
		return num >= 0;
	}
	
	public ArrayList<SignInInfo> queryTimeSection(String startTM,String endTM) {
		ArrayList<SignInInfo> list = new ArrayList<SignInInfo>();
		
		String currentDate1 = DateUtils2.formatDateMillis(System.currentTimeMillis());
		Log.i("SignInRecordHelper","current date ="+currentDate1);
		
		Log.i("SignInRecordHelper","query time section is "+startTM +" to "+ endTM);
		String user = GotaSettings.getInstance().getUserNumber();

		// startTM and endTM are times of day; today's formatted date is put in front of each, so
		// 08:00:00 becomes today at 08:00:00 before it is parsed.
		startTM = currentDate1 + " " + startTM;
		endTM = currentDate1 + " " + endTM;
		
		long tm1 = DateUtils2.parseTimestamp(startTM);
		long tm2 = DateUtils2.parseTimestamp(endTM);
		Log.i("SignInRecordHelper","query date section is "+startTM +" to "+ tm1);
		Log.i("SignInRecordHelper","query long section is "+endTM +" to "+ tm2);
		// The range is half-open, so a record stamped exactly at tm2 is excluded.
		String timeCondition = "Date" + ">="  + tm1
				+" AND " + "Date"+"<" + tm2;
		timeCondition = "( " + timeCondition + " )";
		
		// escapeSql doubles any quotes in the user number. A LIKE pattern with % on both sides
		// matches any User value that contains the number, and only rows with status 0 are
		// returned.
		String whereCondition ="User" + " like "
				+ "'%" + escapeSql(user) + "%'" + " AND " + timeCondition
				+" AND " + "status" + " ==" + 0;
		
		Log.i("SignInRecordHelper","where ="+whereCondition);
		
		Cursor cursor = queryRecords(whereCondition);
		if (cursor == null) {
			list = null;
		} else {
			while(cursor.moveToNext()){
				SignInInfo info = readRecord(cursor);
				if (info != null) {
					list.add(info);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	public void insertRecord(SignInInfo info) {
		if (info != null) {
			ContentValues value = info.toContentValues();
			resolver.insert(SignInRecordContract.Records.recordsUri, value);
		}
	}
	
	/**
	 *  delete N days ago of my records in database
	 * @param days
	 */
	public boolean deleteRecordsBeforeDays(int days) {
		String user = GotaSettings.getInstance().getUserNumber();
		// get diff number day ago date
		String nDaysAgoDate = DateUtils2.formatDaysFromNow(-days) + " 00:00:00";
		Log.i("SignInRecordHelper","deleteNDaysAgoRecords "+days+" days ago date ="+nDaysAgoDate);
		
		long nDaysAgo = DateUtils2.parseTimestamp(nDaysAgoDate);
		String timeCondition = "Date" +"<" + nDaysAgo;
		timeCondition = "( " + timeCondition + " )";
		String whereCondition = "User" + " like "
				+ "'%" + escapeSql(user) + "%'" + " AND " + timeCondition;
				
		Log.i("SignInRecordHelper","delete where ="+whereCondition);
		
		return deleteRecords(whereCondition);
	}

	/**
	 * Query specified day records
	 */
	public ArrayList<SignInInfo> queryOneDayRecords(String date,String user) {
	
		ArrayList<SignInInfo> list = new ArrayList<SignInInfo>();
		
		new Timestamp(System.currentTimeMillis());
		// Both bounds are inclusive, covering 00:00:00 through 23:59:59 of the given date string.
		String startTM = date + " 00:00:00";
		String endTM = date + " 23:59:59";

		long tm1 = DateUtils2.parseTimestamp(startTM);
		long tm2 = DateUtils2.parseTimestamp(endTM);
		Log.i("queryOneDayRecords","start  date ="+startTM +" to end="+ endTM);
		Log.i("queryOneDayRecords","long start  date ="+tm1 +" to end="+ tm2);
		String timeCondition = "Date" + ">=" + tm1
				+" AND " + "Date"+"<=" + tm2;
		timeCondition = "( " + timeCondition + " )";
		
		// Unlike queryTimeSection, this takes the user as a parameter and returns records of every
		// status.
		String whereCondition ="User" + " like "
				+ "'%" + escapeSql(user) + "%'" + " AND " + timeCondition;

		Log.i("SignInRecordHelper","where ="+whereCondition);
		
		Cursor cursor = queryRecords(whereCondition);
		if (cursor == null) {
			list = null;
		} else {
				while(cursor.moveToNext()){
					SignInInfo info = readRecord(cursor);
					if (info != null) {
						list.add(info);
					}
				}
					
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
