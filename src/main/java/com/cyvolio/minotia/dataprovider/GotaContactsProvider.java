/*
 * Publishes three SQLite objects through one content provider: the contacts and raw_contacts
 * tables, each whole or as one row by _id, and view_contacts, which is only read, either whole or
 * filtered by contact_id. onCreate keeps a writable database from the GoTaDbHelper singleton and
 * the Context in fields, and every other method works through those fields. delete and update
 * return 0 when the database is null, while insert and query use it without that check. Changes
 * are announced on the request URI or, after an insert, on the new row's URI.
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

public class GotaContactsProvider extends ContentProvider {

	/**
	 * Each collection is paired with its by-id path: 1 and 2 for contacts, 3 and 4 for
	 * raw_contacts, 5 and 6 for view_contacts.
	 */
	private static final UriMatcher uriMatcher;
	private SQLiteDatabase database = null;
	private Context context;

	static{
		
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacontactsprovider", "contacts", 1);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacontactsprovider", "contacts_id/#", 2);
		
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacontactsprovider", "raw_contacts", 3);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacontactsprovider", "raw_contacts_id/#", 4);
		
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacontactsprovider", "view_contacts", 5);
		uriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotacontactsprovider", "view_contacts_id/#", 6);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		if (database == null)
		{
			return count;
		}
		switch(uriMatcher.match(uri)){
		case 1:
			count = database.delete("contacts", selection, selectionArgs);
			break;
		case 2:
			// For contacts_id/9, segment 1 is "9", so rows match _id=9 plus any selection ANDed in
			// parentheses.
			String id = uri.getPathSegments().get(1);
			String contentSelection;
			contentSelection = "_id" + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			count = database.delete("contacts", contentSelection, selectionArgs);
			break;
		case 3:
			count = database.delete("raw_contacts", selection, selectionArgs);
			break;
		case 4:
			// raw_contacts uses the same id-plus-selection rule; the view codes and unmatched URIs
			// match no case and delete nothing.
			String rawContactId = uri.getPathSegments().get(1);
			String rawContactSelection;
			rawContactSelection = "_id" + "=" + rawContactId
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			count = database.delete("raw_contacts", rawContactSelection,selectionArgs);
			break;
		}
		// Observers hear about a delete only when at least one row was removed.
		if (count > 0) {
			context.getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch(uriMatcher.match(uri)){
		case 1:
		case 3:
		case 5:
			type = "vnd.android.cursor.dir/vnd.cyvolio.contacts";
			break;
			
		case 2:
		case 4:
		case 6:
			type = "vnd.android.cursor.item/vnd.cyvolio.contacts";
			break;
		// An unmatched URI is reported with the list type instead of raising an exception.
		default:
			type = "vnd.android.cursor.dir/vnd.cyvolio.contacts";
			break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = -1;
		// Only the two table collections accept inserts; any other URI leaves rowId at -1 and
		// yields null.
		switch(uriMatcher.match(uri)){
		case 1:
			rowId = database.insert("contacts", "", values);
			break;		
		case 3:
			rowId = database.insert("raw_contacts", "", values);
			break;
		}
		
		
		if(rowId > 0){
			// For example, inserting row 15 into raw_contacts returns raw_contacts/15, and that is
			// the URI notified.
			Uri u = ContentUris.withAppendedId(uri, rowId);
			context.getContentResolver().notifyChange(u, null);
			return u;
		}else{
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		
		context = this.getContext();
		database = GoTaDbHelper.getInstance(getContext()).getWritableDatabase();
		// Returning false tells the platform that the provider could not start.
		return (null == database) ? false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch(uriMatcher.match(uri)){
		case 1:
			cursor = database.query(
					"contacts".toLowerCase(), 
					projection,
					selection, selectionArgs, 
					null, 
					null, 
					sortOrder,
					null);
			break;
			
		case 2:
			// parseId takes the last segment, so contacts_id/9 gives _id=9; a non-empty selection
			// is ANDed in parentheses, and the order defaults to _id.
			String newSelection = "_id=" + ContentUris.parseId(uri);
			if(selection != null && !TextUtils.isEmpty(selection)){
				newSelection = newSelection + " and (" + selection + ")";
			}
			if (TextUtils.isEmpty(sortOrder))
			{
				sortOrder = "_id";
			}
			cursor = database.query(
					"contacts".toLowerCase(), 
					projection,
					newSelection, 
					selectionArgs, 
					null,
					null, 
					sortOrder);
			break;
			
		case 3:
			cursor = database.query(
					"raw_contacts".toLowerCase(), 
					projection,
					selection, 
					selectionArgs, 
					null,
					null, 
					sortOrder,
					null);
			break;
			
		case 4:
			// raw_contacts_id/# builds its clause and default order the same way.
			String rawContactSegmentSlection = "_id=" + ContentUris.parseId(uri);
			if(selection != null && !TextUtils.isEmpty(selection)){
				rawContactSegmentSlection = rawContactSegmentSlection + " and (" + selection + ")";
			}
			if (TextUtils.isEmpty(sortOrder))
			{
				sortOrder = "_id";
			}
			cursor = database.query(
					"raw_contacts".toLowerCase(), 
					projection,
					rawContactSegmentSlection, 
					selectionArgs, 
					null, 
					null, 
					sortOrder);
			break;
			
		case 5:
			// The whole view is read with DISTINCT, which drops duplicate rows of the chosen
			// projection.
			cursor = database.query(
					true,
					"view_contacts".toLowerCase(), 
					projection,
					selection,
					selectionArgs,
					null,
					null,
					sortOrder,
					null);
			break;
		case 6:
			// The view's by-id path filters on contact_id, not _id, so view_contacts_id/9 returns
			// every view row whose contact_id is 9, ordered by contact_id unless a sort is given.
			String contactSegmentSelection = "contact_id=" + ContentUris.parseId(uri);
			if(selection != null && !TextUtils.isEmpty(selection)){
				contactSegmentSelection = contactSegmentSelection + " and (" + selection + ")";
			}
			if (TextUtils.isEmpty(sortOrder))
			{
				sortOrder = "contact_id";
			}
			cursor = database.query(
					"view_contacts".toLowerCase(), 
					projection,
					contactSegmentSelection, 
					selectionArgs, 
					null, 
					null, 
					sortOrder);
			break;
		}
		// An unmatched URI returns a null cursor.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		if (database == null)
		{
			return count;
		}
		switch(uriMatcher.match(uri)){
		case 1:
			count = database.update("contacts", values, selection, selectionArgs);
			break;
		case 2:
			// contacts_id/9 updates the rows with _id=9, narrowed by any selection in parentheses.
			String id = uri.getPathSegments().get(1);
			String contentSelection;
			contentSelection = "_id" + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			count = database.update("contacts", values, contentSelection, selectionArgs);
			break;
		case 3:
			count = database.update("raw_contacts", values, selection, selectionArgs);
			break;
		case 4:
			String rawContactId = uri.getPathSegments().get(1);
			String rawContactSelection;
			rawContactSelection = "_id" + "=" + rawContactId
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			count = database.update("raw_contacts", values, rawContactSelection, selectionArgs);
			break;
		// The view codes and unmatched URIs update nothing and leave the count at 0.
		default:
			break;
		}
		// Unlike delete, update notifies observers even when the count is 0.
		context.getContentResolver().notifyChange(uri, null);
		return count;
	}
	
}
