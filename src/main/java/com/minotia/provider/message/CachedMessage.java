/*
 * Builds an in-memory snapshot of one message row from a cursor, and exposes helpers that derive
 * display values from it. The constructor copies the columns by name, except the row id, which it
 * reads by position. It also derives an enabled flag from the status and a formatted date string.
 * The helpers work out the photo path, the location image path or the audio duration from the
 * body. They reparse the body with BodyMessage.parse on every call, so nothing parsed is kept
 * between calls.
 */
package com.minotia.provider.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.minotia.common.CommonUtils;
import com.minotia.main.message.BodyMessage;
import com.minotia.main.message.PhotoMsg;

public class CachedMessage extends MessageBase {

	private final String logTag = "MessageCache";

	public Bitmap thumbnail = null;
	/**
	 * Starts true. The constructor clears it only for statuses 24, 20, 23 and 21, so status 22 and
	 * every other status leave it true.
	 */
	boolean enabled = true;
	public String fileId;

	public int seen = 0;

	long date;
	public String dateText;
	final Context appContext;
	

	public int threadId;
	final public int messageType;
	public String fromUser;
	public String body;
	public int status;
	public String number;
	public int numberType;
	public String person;
	public String service;
	public int bodyType;
	public String messageKey;
	public String readConfirm;
	public String heading;
	public String broadcastText;
	public int uploadErrorCount;
	public String title;

	public CachedMessage(Context context, Cursor cursor) {

		appContext = context.getApplicationContext();

		// The row id is read from column 0 by position, so the cursor's projection must put the id
		// column first; every other field is looked up by column name.
		this.rowId = cursor.getInt(0);
		this.person = cursor.getString(cursor.getColumnIndex("person"));

		this.threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
		this.messageType = cursor.getInt(cursor.getColumnIndex("type"));
		this.number = cursor.getString(cursor.getColumnIndex("number"));
		this.bodyType = cursor.getInt(cursor.getColumnIndex("body_type"));
		this.body = cursor.getString(cursor.getColumnIndex("body"));
		this.status = cursor.getInt(cursor.getColumnIndex("status"));
		this.service = cursor.getString(cursor.getColumnIndex("service"));
		this.fileId = cursor.getString(cursor.getColumnIndex("fileid"));
		this.numberType = cursor.getInt(cursor.getColumnIndex("number_type"));
		this.messageKey = cursor.getString(cursor.getColumnIndex("message_id"));
		this.readConfirm = cursor.getString(cursor.getColumnIndex("read_confirm"));
		this.heading = cursor.getString(cursor.getColumnIndex("heading"));
		this.broadcastText = cursor.getString(cursor.getColumnIndex("broadcast_text"));
		this.fromUser = cursor.getString(cursor.getColumnIndex("from_user"));
		this.seen = cursor.getInt(cursor.getColumnIndex("seen"));
		this.uploadErrorCount = cursor.getInt(cursor.getColumnIndex("upload_error_count"));
		

		// Statuses 24, 20, 23 and 21 disable the item
		if (status == 24 || status == 20 || status == 23
				|| status == 21) {
			enabled = false;
		}else if (status == 22) {
			enabled = true;
		}

		date = cursor.getLong(cursor.getColumnIndex("date"));

		// A stored date of 0 is replaced by the current time, so both getDate and dateText show
		// the moment this object was built rather than the epoch.
		if (0 == date) {
			date = System.currentTimeMillis();
		}

		// Formatting with "%s" turns a null result from formatTimeOrDate into the text "null"
		// instead of leaving the field null.
		dateText = String.format("%s", StorageUtil.formatTimeOrDate(context, date, true));
		Log.d(logTag, "mBodyType " + this.bodyType);
		Log.d(logTag, "mBody " + this.body);
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
    public String getDateText() {
        return dateText;
    }

    public long getDate() {
        return date;
    }
    
    /**
     * Body type 1 marks a photo; getPhotoMsg and getPhotoPath return something other than their
     * fallbacks only in that case.
     */
    public boolean isPhoto() {
    	return bodyType == 1;
    }
    
    /**
     * Returns null when the body type is not 1 or when the body does not parse as a BodyMessage.
     */
    public PhotoMsg getPhotoMsg() {
    	if (isPhoto()) {
        	BodyMessage bodyMsg = BodyMessage.parse(body);
        	if (bodyMsg  != null) {
        		return bodyMsg.toPhoto();
        	} else {
        		return null;
        	}
    	} else {
    		return null;
    	}
    }
    
    /**
     * Chooses the text by body type. Type 1 gives the photo path, and type 11 gives the image path
     * of the parsed location. Any other type, or a type-11 body that fails to parse, gives the raw
     * body.
     */
    public String getDisplayText() {
    	switch (bodyType) {
			case 1:
				return getPhotoPath();
			case 11:
				BodyMessage bodyMsg = BodyMessage.parse(body);
				if (bodyMsg != null) {
					return bodyMsg.toLocation().imgPath;
				} else {
					return body;
				}
			default:
				return body;
    	}
    }
    
    /**
     * Falls back to the raw body when the message is not a photo, the body does not parse, or
     * toPhoto returns null.
     */
    public String getPhotoPath() {
    	if (isPhoto()) {
        	BodyMessage bodyMsg = BodyMessage.parse(body);
        	if (bodyMsg  != null) {
        		PhotoMsg photoMsg = bodyMsg.toPhoto();
        		if (photoMsg != null) {
        			return photoMsg.imgPath;
        		}
        	} 
    	}
    	return body;
    }
    
    /**
     * Integer division by 1000 truncates, and a result of 0 is raised to 1. For example, 2500
     * gives 2 and 999 gives 1.
     */
    public int getDurationSeconds() {
    	int seconds = CommonUtils.getAudioDuration(body) / 1000;
    	if (seconds == 0) {
    		seconds = 1;
    	}
    	return seconds;
    }

	/**
	 * Includes the full body text, so anything logged with this carries the message content.
	 */
	@Override
	public String toString() {
		return "mNumber:" + this.number + "--mBodyType:" + this.bodyType
				+ "--body text:" + this.body + "--mID:" + this.rowId
				+ "--mStatus:" + this.status;

	}

	
}
