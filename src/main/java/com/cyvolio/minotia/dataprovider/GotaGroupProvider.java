/*
 * Serves two SQLite tables, GotaGroups and FastGroup, from one writable database opened in
 * onCreate, through a URI matcher with collection, single-row and number paths. Queries, inserts,
 * deletes and updates choose the table by match code. Single-row paths restrict by the id in the
 * URI and AND any caller selection in parentheses. Inserts fill missing columns with defaults
 * before writing. Inserts into and deletes from GotaGroups also notify the groups number URI, so
 * observers of that URI refresh.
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

public class GotaGroupProvider extends ContentProvider {

	private GoTaDbHelper dbHelper;
	/**
	 * Set once in onCreate. Every query, insert, delete and update runs against it directly.
	 */
	private SQLiteDatabase database;

    /**
     * Codes 1 and 2 address GotaGroups as a whole and by row, and 3 and 4 address FastGroup the
     * same way. Code 5 is the number path, which reads GotaGroups like code 1.
     */
    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotagroupprovider", "groups", 1);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotagroupprovider", "group/#", 2);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotagroupprovider", "number", 5);
        
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotagroupprovider", "fastgroups", 3);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotagroupprovider", "fastgroup/#", 4);
    }

    @Override
    public String getType(Uri uri) {
        // Codes 1, 3 and 5 can return several rows and get the dir type. The row paths 2 and 4 get
        // the item type.
        switch(sUriMatcher.match(uri)) {
            case 1:
            case 3:
            case 5:
                return "vnd.android.cursor.dir/vnd.cyvolio.contacts";
            case 2:
            case 4:
                return "vnd.android.cursor.item/vnd.cyvolio.contacts";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	Cursor cursor = null;
        // An unmatched URI falls through to default and yields a null cursor instead of throwing.
        switch (sUriMatcher.match(uri)) {
          
            case 1:            
            case 5:
                cursor = database.query(false, "GotaGroups", projection, selection,
                        selectionArgs, null, null, sortOrder, null);
                break;
                
            case 3:
                // fast groups are grouped by number
                cursor = database.query(false, "FastGroup", projection, selection,
                        selectionArgs, "Number", null, sortOrder, null);
                break;
                
            case 2:
                // The parentheses keep a caller selection such as a=1 OR b=2 from escaping the id
                // test. With no sort order given, rows are sorted by _id.
                String recordId = "_id=" + ContentUris.parseId(uri);
                if(selection != null && !"".equals(selection)) {
                    recordId = recordId + " and (" + selection + ")";
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id";
                }
                
                cursor = database.query("GotaGroups", projection, recordId, selectionArgs, null, null, sortOrder);
                break;
             
            case 4:
                // Same as the group row path but on FastGroup. Query and delete match this id
                // against _id, while update matches the path segment against Number.
                String clientId = "_id=" + ContentUris.parseId(uri);
                if(selection != null && !"".equals(selection)) {
                	clientId = clientId + " and (" + selection + ")";
                }
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id";
                }
                
                cursor = database.query("FastGroup", projection, clientId, selectionArgs, null, null, sortOrder);
                break;
                
            default:
                break;
        }
        
        return cursor;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the collection paths 1 and 3 accept inserts; row and number paths throw.
        if(sUriMatcher.match(uri) != 1 && sUriMatcher.match(uri) != 3) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        ContentValues values;
        if (initialValues != null) {
            // Copying keeps the caller's ContentValues unchanged while defaults are added.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        String table = "";
        switch (sUriMatcher.match(uri)) {
	        // Each GotaGroups column missing from the values gets a default, so the row is
	        // complete. The defaults are empty strings, except Scan "2" and Scan_Priority "19".
	        case 1:
	        	table = "GotaGroups";
	            if(!values.containsKey("Name")) {
	                values.put("Name", "");
	            }
	            
	            if(!values.containsKey("Number")) {
	                values.put("Number", "");
	            }
	            
	            if(!values.containsKey("ShortNumber")) {
	                values.put("ShortNumber", "");
	            }
	            
	            if(!values.containsKey("Scan")) {
	                values.put("Scan", "2");
	            }
	            
	            if(!values.containsKey("Scan_Priority")) {
	                values.put("Scan_Priority", "19");
	            }
	            
	            if(!values.containsKey("GroupId")) {
	                values.put("GroupId", "");
	            }
	            
	            break;
	            
	        // FastGroup defaults are SystemIndex 0, Service 1, and a fixed Number string when none
	        // is supplied.
	        case 3:
	        	table = "FastGroup";
	            if(!values.containsKey("SystemIndex")) {
	                values.put("SystemIndex", 0);
	            }
	            
	            if(!values.containsKey("Number")) {
	                values.put("Number", "8888##");
	            }
	            
	            if(!values.containsKey("Service")) {
	                values.put("Service", 1);
	            }
	            
	            break;
	            
	        default:
	            break;
        }
        
        try {
            // A positive row id means success. For example, an insert into groups that gets id 7
            // returns and notifies groups/7, then the groups number URI. Failure or any exception
            // logs and returns null.
            long rowId = database.insert(table, "", values);     
            if (rowId > 0) {
                Uri insertUri = ContentUris.withAppendedId(uri, rowId); 
                getContext().getContentResolver().notifyChange(insertUri, null);
                if(sUriMatcher.match(uri) == 1) {
                    getContext().getContentResolver().notifyChange(GroupProviderContract.Groups.numberUri, null);
                }
                
                return insertUri;
            }
        } catch(SQLiteConstraintException e) {
            Log.e("GroupProviderinsert", e.getMessage());
        } catch(Exception e) {
        	Log.e("GroupProviderinsert", e.getMessage());
        }
        return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        // Deleting from GotaGroups notifies the number URI as well. FastGroup deletes notify only
        // the given URI, which every path notifies after the switch.
        switch (sUriMatcher.match(uri)) {
            case 1:
                count = database.delete("GotaGroups", selection, selectionArgs);
            	getContext().getContentResolver().notifyChange(GroupProviderContract.Groups.numberUri, null);
                break;
            case 2:
                // Path segment 1 is the numeric id, so group/5 deletes _id=5 combined with any
                // caller selection.
                String id = uri.getPathSegments().get(1);
                count = database.delete("GotaGroups",
                		"_id=" + id
                        + ((selection != null && !selection.isEmpty()) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
            	getContext().getContentResolver().notifyChange(GroupProviderContract.Groups.numberUri, null);
                break;
                
            case 3:
            	Log.e("GroupProvider","delete fast group 1");
                count = database.delete("FastGroup", selection, selectionArgs);
                break;
            case 4:
            	Log.e("GroupProvider","delete fast group 2");
                String clientId = uri.getPathSegments().get(1);
                count = database.delete("FastGroup",
                        "_id=" + clientId
                        + ((selection != null && !selection.isEmpty()) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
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
        
        // Updates notify only the given URI, never the number URI.
        switch (sUriMatcher.match(uri)) {
            case 1:
            	Log.e("GroupProviderupdate","1");
                count = database.update("GotaGroups", values, selection, selectionArgs);
                break;
            case 2:
                // The id is written into the clause as a quoted literal, with any caller selection
                // ANDed in parentheses.
                String id = uri.getPathSegments().get(1);
                count = database.update("GotaGroups", values,
                		"_id= '" + id + "'" 
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
                
            case 3:
            	Log.e("GroupProviderupdate","1");
                count = database.update("FastGroup", values, selection, selectionArgs);
                break;
                
            case 4:
            	Log.e("GroupProviderupdate","4");
            	// the path segment of a fast group item is matched against its number
            	String clientId = uri.getPathSegments().get(1);
                count = database.update("FastGroup", values,
                		"Number= '" + clientId + "'" 
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * Obtains the helper from GoTaDbHelper.getInstance and opens the writable database once. It
     * returns false if no database was obtained, and every operation uses this handle.
     */
    @Override
    public boolean onCreate() {
        Log.d("GroupProvider","onCreate()");
        
        if (dbHelper == null) {
        		dbHelper = GoTaDbHelper.getInstance(getContext());
        }
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database != null;
    }
    
}
