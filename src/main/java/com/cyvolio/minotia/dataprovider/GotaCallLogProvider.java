/*
 * Serves the CallLog table through a content provider with four URI shapes: all rows, one row by
 * _id, a by-number path and a missed-call path. No database is cached for later calls. Each CRUD
 * method fetches a handle from the GoTaDbHelper singleton on every call, writable for changes and
 * readable for queries, and returns 0 or null when none is available. The Context saved in
 * onCreate is what delete, insert and update use to notify observers of the URI they changed.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.model.PubDefine;

public class GotaCallLogProvider extends ContentProvider {
	private static final UriMatcher uriMatcher;
	
	private SQLiteDatabase database = null;
	/**
	 * Set in onCreate; the notify calls dereference it, so they rely on onCreate having run.
	 */
	private Context context;

	static {
		// Codes are 1 for calllogs, 2 for calllog_id/<id>, 3 for calllog_number and 4 for
		// misscall.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacalllogprovider","calllogs",1); 
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacalllogprovider","calllog_id/#",2);  
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacalllogprovider","calllog_number",3);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacalllogprovider","misscall",4);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database = GoTaDbHelper.getInstance(getContext()).getWritableDatabase();
		if (database == null)
			return 0;
		int count = 0;
		switch(uriMatcher.match(uri)) {
		case 1:
		// The by-number path deletes by the caller's selection, exactly like the whole-table path.
		case 3:
			count = database.delete("CallLog", selection,
					selectionArgs);
			break;
		case 2:
			// For calllog_id/5, segment 1 is "5", which gives _id=5 plus any selection ANDed in
			// parentheses.
			String id = uri.getPathSegments().get(1);
			count = database.delete("CallLog",
					"_id" + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
							: ""), selectionArgs);
			break;
		// misscall (code 4) is not accepted for deletes.
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		context.getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
		case 4:
			// misscall is typed as a list, while calllog_number shares the single-item type with
			// calllog_id/#.
			return "vnd.android.cursor.dir/vnd.cyvolio.contacts";
		case 3:
		case 2:
			return "vnd.android.cursor.item/vnd.cyvolio.contacts";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the calllogs URI accepts inserts, and this check runs before any database is
		// opened.
		if (uriMatcher.match(uri) != 1)
				throw new IllegalArgumentException("Unknown URI " + uri);

		database = GoTaDbHelper.getInstance(getContext()).getWritableDatabase();
		if (database == null)
			return null;

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId = -1;
		String tableName = "";
		switch (uriMatcher.match(uri)) {
		case 1:
			tableName = "CallLog";
			if (!values.containsKey("Number"))
			{
				values.put("Number", "");
			}
			if (!values.containsKey("CallType"))
			{
				// A missing CallType defaults to the ordinal of PubDefine.CallFilter.OUTGOING, so
				// the stored number follows that enum's declaration order.
				values.put("CallType",PubDefine.CallFilter.OUTGOING.ordinal());
			}
			if (!values.containsKey("CallTime"))
			{
				values.put("CallTime",0);
			}
			// Duration defaults to 0, CallMode and CallService to 1, CallAttr and Unread to 0, and
			// Reserve1 to Reserve4 to empty strings.
			if (!values.containsKey("Duration"))
			{
				values.put("Duration",0);
			}
			if (!values.containsKey("CallMode"))
			{
				values.put("CallMode",1);
			}
			if (!values.containsKey("CallService"))
			{
				values.put("CallService",1);
			}
			if (!values.containsKey("CallAttr"))
			{
				values.put("CallAttr", 0);
			}
			if (!values.containsKey("Unread"))
			{
				values.put("Unread", 0);
			}
			if (!values.containsKey("Reserve1"))
			{
				values.put("Reserve1", "");
			}
			if (!values.containsKey("Reserve2"))
			{
				values.put("Reserve2", "");
			}
			if (!values.containsKey("Reserve3"))
			{
				values.put("Reserve3", "");
			}
			if (!values.containsKey("Reserve4"))
			{
				values.put("Reserve4", "");
			}
			break;
		}
		try {
			// A row id of -1 signals a failed insert; that case and any exception both end in a
			// null return.
			rowId = database.insert(tableName, "", values);
			if (rowId > 0) {
				// The new row's URI is the request URI with the id appended, for example
				// calllogs/42, and only that URI is notified.
				Uri noteUri = ContentUris.withAppendedId(uri,
						rowId);
				context.getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}
		} catch (Exception e) {
			Log.e("CallLogProviderinsert", e.getMessage());
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		// The handle stored here is replaced on each later call, because every method fetches the
		// database from the helper again.
		database = GoTaDbHelper.getInstance(getContext()).getWritableDatabase();
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// Queries ask the helper for a readable handle, while the other methods ask for a writable
		// one.
		database = GoTaDbHelper.getInstance(getContext()).getReadableDatabase();
		if (database == null) {
			return cursor;
		}
		switch (uriMatcher.match(uri)) {
			// SQLite matches table names without regard to case, so "calllog" is the same table
			// the other methods write as "CallLog". The caller's selection filters rows before the
			// GROUP BY on Number is applied.
			case 1:
				// one row per number
				cursor = database.query(
						true,
						"CallLog".toLowerCase(),
						projection,
						selection,
						selectionArgs,
						"Number", 
						null,
						sortOrder,
						null 
					);
				break;
			case 2:
				// For calllog_id/5, parseId gives 5 and the clause is _id=5; a non-empty selection
				// is ANDed in parentheses, and the order defaults to _id.
				String contentSelection = "_id" + "=" + ContentUris.parseId(uri);
				if ((null != selection) && (false == ("".equals(selection)))) {
					contentSelection = contentSelection + " and (" + selection + ")";
				}

				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = "_id";
				}
				cursor = database.query("CallLog".toLowerCase(), projection,
						contentSelection, selectionArgs, null, null, sortOrder);
				break;
			case 3:
			// calllog_number and misscall run the same plain query, so any difference between them
			// comes only from the caller's selection and sort.
			case 4:
					cursor = database.query("CallLog".toLowerCase(),
															projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				// An unmatched URI gets a null cursor rather than an exception.
				break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		database = GoTaDbHelper.getInstance(getContext()).getWritableDatabase();
		if (database == null)
			return 0;
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
		// calllog_number updates by the caller's selection like the whole-table path; misscall
		// (code 4) falls through to the exception.
		case 3:
			result = database.update("CallLog", values, selection,
					selectionArgs); 
			break;
		case 2:
			// calllog_id/5 becomes the clause _id=5, with any selection ANDed in parentheses.
			String id = uri.getPathSegments().get(1);
			String where = "";
			if(!TextUtils.isEmpty(selection))
				where = " AND (" + selection + ")";
			result = database.update("CallLog", values,
					"_id" + "=" + id
					+ where,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Observers of the request URI are notified even when no row changed.
		context.getContentResolver().notifyChange(uri, null);
		return result;
	}
	
}
