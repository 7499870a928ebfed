/*
 * Exposes the GotaSettings table through a single collection URI, matched with code 0, on a
 * database obtained from GoTaDbHelper. Inserts copy the values, fill every missing settings column
 * with a default, and notify both the row URI and the Settings2 content URI. Updates apply to the
 * whole table filtered by the caller's selection and notify the given URI. Queries on any other
 * URI return null, and deletes do nothing.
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
import android.util.Log;

public class GotaSettingsProvider extends ContentProvider {

	private GoTaDbHelper dbHelper;
	/**
	 * Opened in onCreate and used directly by query, insert and update.
	 */
	private SQLiteDatabase database;

    private static final UriMatcher sUriMatcher;
    static {
        // Code 0 is the only registered pattern. NO_MATCH is -1, so 0 is still a distinct valid
        // code.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.cyvolio.minotia.dataprovider.gotasettingsprovider", "GotaSettings", 0);
    }

    @Override
    public String getType(Uri uri) {
        // The settings path yields the dir type; any unmatched URI throws.
        switch(sUriMatcher.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/vnd.cyvolio.contacts";
            case 6:
                return "vnd.android.cursor.item/vnd.cyvolio.contacts";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	Cursor cursor = null;
        // With no row path, every read goes through the table path. Unmatched URIs return a null
        // cursor.
        switch (sUriMatcher.match(uri)) {
          
            case 0:            
                // Passes the caller's projection, selection, arguments and order straight through,
                // without DISTINCT or a limit.
                cursor = database.query(false, "GotaSettings", projection, selection,
                        selectionArgs, null, null, sortOrder, null);
                break;
                
            default:
                break;
        }
        
        return cursor;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Copied so the defaults never change the caller's values.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        String table = "";
        // An unmatched URI leaves the table name empty, so no row is written and null is returned.
        switch (sUriMatcher.match(uri)) {
	        case 0:
	        	// Every settings column absent from the values defaults to an empty string, except
	        	// scan_type, which defaults to "2". A caller need only supply the columns it sets.
	        	table = "GotaSettings";

	            if(!values.containsKey("DMO_settings")) {
	                values.put("DMO_settings", "");
	            }
	            
	            if(!values.containsKey("apk_version")) {
	                values.put("apk_version", "");
	            }
	            
	            if(!values.containsKey("compile_time")) {
	                values.put("compile_time", "");
	            }
	            
	            if(!values.containsKey("group_name")) {
	                values.put("group_name", "");
	            }
	            
	            if(!values.containsKey("scan_type")) {
	                values.put("scan_type", "2");
	            }
	            
	            if(!values.containsKey("emergency_call_type")) {
	                values.put("emergency_call_type", "");
	            }
	            
	            if(!values.containsKey("emergency_private_call_number")) {
	                values.put("emergency_private_call_number", "");
	            }
	            
	            if(!values.containsKey("emergency_private_video_call_number")) {
	                values.put("emergency_private_video_call_number", "");
	            }
	            
	            if(!values.containsKey("emergency_group_call_number")) {
	                values.put("emergency_group_call_number", "");
	            }
	            
	            if(!values.containsKey("emergency_private_call_number_sys")) {
	                values.put("emergency_private_call_number_sys", "");
	            }
	            
	            if(!values.containsKey("emergency_group_call_number_sys")) {
	                values.put("emergency_group_call_number_sys", "");
	            }
	            
	            if(!values.containsKey("emergency_call_service")) {
	                values.put("emergency_call_service", "");
	            }
	            
	            if(!values.containsKey("record_path")) {
	                values.put("record_path", "");
	            }
	            
	            if(!values.containsKey("fall_over_type")) {
	                values.put("fall_over_type", "");
	            }
	            
	            if(!values.containsKey("fall_over_time")) {
	                values.put("fall_over_time", "");
	            }
	            
	            if(!values.containsKey("fall_over_switch")) {
	                values.put("fall_over_switch", "");
	            }
	            
	            if(!values.containsKey("group_switch")) {
	                values.put("group_switch", "");
	            }
	            
	            if(!values.containsKey("voice_control_switch")) {
	                values.put("voice_control_switch", "");
	            }
	            
	            if(!values.containsKey("voice_control_level")) {
	                values.put("voice_control_level", "");
	            }
	            
	            if(!values.containsKey("DMO_send")) {
	                values.put("DMO_send", "");
	            }
	            
	            if(!values.containsKey("DMO_RECEIVED")) {
	                values.put("DMO_RECEIVED", "");
	            }
	            
	            if(!values.containsKey("DMO_SNR")) {
	                values.put("DMO_SNR", "");
	            }
	            
	            if(!values.containsKey("DMO_sub_audio")) {
	                values.put("DMO_sub_audio", "");
	            }
	            
	            if(!values.containsKey("DMO_volume")) {
	                values.put("DMO_volume", "");
	            }
	            
	            if(!values.containsKey("silent_when_flipped")) {
	                values.put("silent_when_flipped", "");
	            }
	            
	            if(!values.containsKey("lte_last_imsi")) {
	                values.put("lte_last_imsi", "");
	            }
	            
	            if(!values.containsKey("lte_imei")) {
	                values.put("lte_imei", "");
	            }
	            
	            if(!values.containsKey("camera_night_viewing")) {
	                values.put("camera_night_viewing", "");
	            }

	            break;

	        default:
	            break;
        }
        
        try {
            // Success needs a positive row id. Row 3, for example, returns GotaSettings/3 and
            // notifies it plus the Settings2 content URI, so observers of either refresh. Failures
            // and exceptions log and return null.
            long rowId = database.insert(table, "", values);     
            if (rowId > 0) {
                Uri insertUri = ContentUris.withAppendedId(uri, rowId); 
                getContext().getContentResolver().notifyChange(insertUri, null);
                if(sUriMatcher.match(uri) == 0) {
                    getContext().getContentResolver().notifyChange(SettingsContract.Settings2.contentUri, null);
                }
                
                return insertUri;
            }
        } catch(SQLiteConstraintException e) {
            Log.e("SettingsProviderinsert", e.getMessage());
        } catch(Exception e) {
        	Log.e("SettingsProviderinsert", e.getMessage());
        }
        return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting is not supported: nothing is removed, and 0 is returned for any URI.
        return 0;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        
        // Only the table URI can be updated, and with a null selection every row of GotaSettings
        // is changed. The return value is the number of rows changed.
        switch (sUriMatcher.match(uri)) {
            case 0:

            	Log.e("SettingsProvider","update");
                count = database.update("GotaSettings", values, selection, selectionArgs);

                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifies only the given URI, not the Settings2 URI that insert also notifies.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    @Override
    public boolean onCreate() {
        
        // Obtains the helper from GoTaDbHelper.getInstance and opens the writable database once.
        // It returns false if none was obtained.
        if (dbHelper == null) {
        		dbHelper = GoTaDbHelper.getInstance(getContext());
        }
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database != null;
    }
}
