/*
 * Stores sign-in records in the SignRecord table of a database obtained from GoTaDbHelper, through
 * records, record/# and number URIs. Row paths restrict by the id in the URI and AND any caller
 * selection in parentheses. Inserts are accepted only on the records path and fill missing columns
 * with defaults. Inserts and deletes notify the number URI as well as the changed URI, while
 * updates notify only the URI they were given.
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

public class SignInRecordProvider extends ContentProvider {

	/**
	 * Opened in onCreate; every operation uses it directly.
	 */
	private GoTaDbHelper dbHelper;
	private SQLiteDatabase database;

    private static final UriMatcher sUriMatcher;
    static {
        // Code 1 is the whole table, 2 a single row by numeric id, and 3 the number path, which
        // reads the table like code 1.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.signin.record", "records", 1);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.signin.record", "record/#", 2);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.signin.record", "number", 3);
        
    }

    @Override
    public String getType(Uri uri) {
        // The collection and number paths get the dir type, and the row path gets the item type.
        switch(sUriMatcher.match(uri)) {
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	Cursor cursor = null;
        // Unmatched URIs return a null cursor rather than throwing.
        switch (sUriMatcher.match(uri)) {
          
            case 1:            
            case 3:
                cursor = database.query(false, "SignRecord", projection, selection,
                        selectionArgs, null, null, sortOrder, null);
                break;
                
            case 2:
                // For example, record/4 with selection status=1 becomes _id=4 and (status=1). With
                // no sort order, rows come sorted by _id.
                String recordId = "_id=" + ContentUris.parseId(uri);
                if(selection != null && !"".equals(selection)) {
                    recordId = recordId + " and (" + selection + ")";
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id";
                }
                
                cursor = database.query("SignRecord", projection, recordId, selectionArgs, null, null, sortOrder);
                break;
             
            default:
                break;
        }
        
        return cursor;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	Log.d("SignInRecordProvider","insert:"+uri);
        // Only the records path accepts inserts, so the later check for code 1 always holds and
        // the table is always SignRecord.
        if(sUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        ContentValues values;
        if (initialValues != null) {
            // Copied so adding defaults leaves the caller's values untouched.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        String table = "";
        if(sUriMatcher.match(uri) == 1){
	        	table = "SignRecord";
	            // Missing columns get defaults: empty strings for text columns, status 1, and 0.0
	            // for Longitude and Latitude.
	            if(!values.containsKey("msgid")) {
	                values.put("msgid", "");
	            }
	            
	            if(!values.containsKey("Date")) {
	                values.put("Date", "");
	            }
	            
	            if(!values.containsKey("status")) {
	                values.put("status", 1);
	            }
	            
	            if(!values.containsKey("Longitude")) {
	                values.put("Longitude", 0.0);
	            }
	            if(!values.containsKey("Latitude")) {
	                values.put("Latitude", 0.0);
	            }
	            
	            if(!values.containsKey("User")) {
	                values.put("User", "");
	            }
	            if(!values.containsKey("Reserve1")) {
	                values.put("Reserve1", "");
	            }
	            if(!values.containsKey("Reserve2")) {
	                values.put("Reserve2", "");
	            }
        }
        
        try {
            // A positive row id means success. Row 9, for example, returns records/9 and notifies
            // it and the number URI. A failure or exception logs and returns null.
            long rowId = database.insert(table, "", values);     
            if (rowId > 0) {
                Uri insertUri = ContentUris.withAppendedId(uri, rowId); 
                getContext().getContentResolver().notifyChange(insertUri, null);
                if(sUriMatcher.match(uri) == 1) {
                    getContext().getContentResolver().notifyChange(SignInRecordContract.Records.numberUri, null);
                }
                
                return insertUri;
            }
        } catch(SQLiteConstraintException e) {
            Log.e("SignInRecordProvider", "insert "+e.getMessage());
        } catch(Exception e) {
        	Log.e("SignInRecordProvider", "insert "+e.getMessage());
        }
        return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        
        // Both delete paths notify the number URI here, then the given URI after the switch.
        switch (sUriMatcher.match(uri)) {
            case 1:
                count = database.delete("SignRecord", selection, selectionArgs);
            	getContext().getContentResolver().notifyChange(SignInRecordContract.Records.numberUri, null);
                break;
            case 2:
                // Segment 1 of record/# is the id, and the caller selection is ANDed in
                // parentheses.
                String id = uri.getPathSegments().get(1);
                count = database.delete("SignRecord",
                		"_id=" + id
                        + ((selection != null && !selection.isEmpty()) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                getContext().getContentResolver().notifyChange(SignInRecordContract.Records.numberUri, null);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        
        switch (sUriMatcher.match(uri)) {
            case 1:
            	Log.e("SignInRecordProvider","update 1");
                count = database.update("SignRecord", values, selection, selectionArgs);
                break;
            case 2:
                // Unlike query and delete, the id is written as a quoted literal, and any caller
                // selection is ANDed in parentheses.
                String id = uri.getPathSegments().get(1);
                count = database.update("SignRecord", values,
                		"_id= '" + id + "'" 
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Updates notify only the given URI, not the number URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    @Override
    public boolean onCreate() {
        Log.d("SignInRecordProvider","onCreate()");
        
        // Gets the helper from GoTaDbHelper.getInstance and opens the writable database once. It
        // returns false if none was obtained.
        if (dbHelper == null) {
        		dbHelper = GoTaDbHelper.getInstance(getContext());
        }
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database != null;
    }
    
}
