/*
 * Exposes the GotaAddrBook table through a content provider that answers three URI shapes: the
 * whole table, one row by its numeric _id, and a "number" path that can only be read. onCreate
 * opens one writable database from the GoTaDbHelper singleton and keeps it in a field. Every other
 * method uses that field, so they depend on onCreate having run first. Inserts and deletes notify
 * observers of AddrBookContract.AddrBookColumns.numberUri as well as the URI they touched, while
 * updates notify only the touched URI.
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

public class GotaAddrBookProvider extends ContentProvider {
	/**
	 * Codes are 1 for addrbooks, 2 for addrbook/<id> and 3 for number; an unmatched URI gives
	 * NO_MATCH (-1) and reaches each method's default branch.
	 */
	private static final UriMatcher uriMatcher;
	
	private SQLiteDatabase database = null;
	private GoTaDbHelper dbHelper = null;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotaaddrbookprovider","addrbooks",1); 
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotaaddrbookprovider","addrbook/#",2);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotaaddrbookprovider","number",3);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch(uriMatcher.match(uri)) {
		case 1:
			count = database.delete("GotaAddrBook", selection,
					selectionArgs);
			// Observers of the number list are told here; the notify after the switch covers the
			// request URI itself.
			getContext().getContentResolver().notifyChange(AddrBookContract.AddrBookColumns.numberUri, null);
			break;
		case 2:
			// For addrbook/7 the segments are ["addrbook", "7"], so index 1 is the id and the
			// clause becomes _id=7, with any caller selection ANDed in parentheses so that its own
			// OR terms stay grouped.
			String id = uri.getPathSegments().get(1);
			count = database.delete("GotaAddrBook",
					"_id" + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
							: ""), selectionArgs);
			getContext().getContentResolver().notifyChange(AddrBookContract.AddrBookColumns.numberUri, null);
			break;
		// The number URI (code 3) lands here too, so it can be queried but not deleted through.
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
		case 3:
			return "vnd.android.cursor.dir/vnd.cyvolio.contacts";
		case 2:
			return "vnd.android.cursor.item/vnd.cyvolio.contacts";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Log.d("AddrBookProvider","insert:" + uri);
		if (uriMatcher.match(uri) != 1) {
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		if (initialValues != null) {
			// Copied so that the defaults added below do not change the caller's object.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId = -1;
		String tableName = "";
		if (uriMatcher.match(uri) == 1) {
			tableName = "GotaAddrBook";
			// Each of the seven columns the caller left out is stored as an empty string rather
			// than left to the table's default.
			if (!values.containsKey("FleetNumber"))
				values.put("FleetNumber", "");
			if (!values.containsKey("Name"))
				values.put("Name", "");
			if (!values.containsKey("Number"))
				values.put("Number", "");
			if (!values.containsKey("IMSI"))
				values.put("IMSI", "");
			if (!values.containsKey("ShortNumber"))
				values.put("ShortNumber", "");
			if (!values.containsKey("UserNumber"))
				values.put("UserNumber", "");
			if (!values.containsKey("UserType"))
				values.put("UserType", "");
		} 
		try {
			// insert returns -1 on failure, so only a positive row id counts as success; a failure
			// or a caught exception ends in a null return.
			rowId = database.insert(tableName, "", values);

			if (rowId > 0) {
				// The new row's URI is the request URI with the id appended, for example
				// addrbooks/12.
				Uri noteUri = ContentUris.withAppendedId(uri,
						rowId);
				getContext().getContentResolver().notifyChange(noteUri, null);
				if(uriMatcher.match(uri) == 1)
					getContext().getContentResolver().notifyChange(AddrBookContract.AddrBookColumns.numberUri, null);
				return noteUri;
			}
		} catch (SQLiteConstraintException e) {
			Log.e("AddrBookProviderinsert", e.getMessage());
		} catch (Exception e) {
			Log.e("AddrBookProviderinsert", e.getMessage());
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.d("AddrBookProvider","onCreate()");
		// Both fields are filled only while null, so a repeated onCreate reuses the existing
		// helper and database.
		if (dbHelper == null)
			dbHelper = GoTaDbHelper.getInstance(getContext());
		if (database == null)
			database = dbHelper.getWritableDatabase();

		// Returning false tells the platform that the provider failed to start.
		if (null == database) {
			return false;
		}

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case 1:
		case 3:
			// The list and number URIs run the same query with no DISTINCT, grouping or limit, so
			// the caller's selection and sort alone decide the rows.
			cursor = database.query(
					false,
					"GotaAddrBook",
					projection,
					selection,
					selectionArgs,
					null, 
					null,
					sortOrder,
					null 
				);
			break;

		case 2:
				// parseId reads the last path segment, so addrbook/7 gives _id=7; " and
				// (selection)" is added only when a non-empty selection was passed.
				String contentSelection = "_id" + "=" + ContentUris.parseId(uri);
				if ((null != selection) && (false == ("".equals(selection)))) {
					contentSelection = contentSelection + " and (" + selection + ")";
				}

				// A single-row query is sorted by _id when the caller gives no order.
				if (TextUtils.isEmpty(sortOrder))
				{
					sortOrder = "_id";
				}
				cursor = database.query("GotaAddrBook", projection,
						contentSelection, selectionArgs, null, null, sortOrder);
			break;
		}
		// A URI that matches no case falls through the switch and gets a null cursor instead of an
		// exception.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			Log.e("AddrBookProviderupdate","1");
			result = database.update("GotaAddrBook", values, selection,
					selectionArgs); 
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			String where = "";
			if(!TextUtils.isEmpty(selection))
				where = " AND (" + selection + ")";
			// Here the id is written as a quoted literal, so addrbook/7 gives the clause _id= '7'
			// followed by any " AND (selection)".
			result = database.update("GotaAddrBook", values,
					"_id" + "= '" + id + "'"+ where,
					selectionArgs);
			break;
		default:
			// Code 3 is rejected for updates as well.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	
}
