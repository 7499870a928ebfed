/*
 * Process-wide singleton that wraps the message content provider and keeps track of which
 * conversation's notification may be shown. insertMessageFull does its own work only for status-1
 * rows whose fileId is not "call". For those it records the number, may wake the screen and raises
 * a notification unless that number matches the dialog set by setPhoneNumber or
 * setBroadcastNumber. Those setters record the dialog number and hide a notification for the same
 * number. The work-group methods make sure the current group name owns the user's thread with
 * number_type 3, demoting a stale one and promoting or inserting the right one. Most other methods
 * forward to MessageProviderHelper with the app's global context.
 */
package com.minotia.provider.message;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.common.CustomNotifier;
import com.minotia.common.CommonUtils;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MessageHelper {
	
	private NotificationManager notificationManager ;
	/**
	 * Number of the last notified insert whose type is not 19 or 20; setPhoneNumber compares
	 * against it to decide whether to hide the message notification.
	 */
	private String phoneNumber;
	/**
	 * Set when the standard notification path fires for numberType 1 or 3, or directly through
	 * setGroupNumber.
	 */
	private String groupNumber;
    private static Uri notificationSoundUri = Uri.parse("content://settings/system/notification_sound");
	private int lastThreadId;
	/**
	 * Number of the last notified insert of type 19 or 20; setBroadcastNumber compares against it.
	 */
	private String broadcastNumber;
	/**
	 * Dialog number set by setPhoneNumber or setBroadcastNumber; while it is null, every
	 * qualifying insert raises a notification.
	 */
	private String currentDialogNumber;
	/**
	 * Key of the first entry in the id map of the last status-1 insert; it is passed to the
	 * notifier with the notification.
	 */
	private int lastMessageId ;
	
	/**
	 * The holder class is initialised on the first getInstance call, so the instance is created
	 * lazily and exactly once under the JVM's class-initialisation guarantee.
	 */
	private static class InstanceHolder{
		public static MessageHelper instance = new MessageHelper();
	}
	
	public static final MessageHelper getInstance(){
		return InstanceHolder.instance;
	}
	
	
	private MessageHelper(){
		lastMessageId = -1;
		lastThreadId = -1;
		phoneNumber = null;
		groupNumber = null;
		broadcastNumber = null;
		currentDialogNumber = null;
		// MinotiaApp's global context must already exist when getInstance is first called.
		notificationManager = (NotificationManager) MinotiaApp.getGlobalContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}
	
	private boolean isDifferentDialogNumber(String phoneNumber) {
		
		Log.d("MessageHelp", "mCurrentDialogPhoneNumber " + currentDialogNumber +" => phoneNumber " + phoneNumber );
	    // When a dialog number is set, phoneNumber must be non-null, because equals is called on
	    // it.
	    if (currentDialogNumber == null || !phoneNumber.equals(currentDialogNumber)) {
	        return true;
	    }
	    return false;
	}

	private boolean isNotCall(String contentType) {
	    return !contentType.equals("call");
	}
	@SuppressWarnings("deprecation")
	private void wakeScreenBriefly() {
	    // Acts only when the screen is off. It takes a full wake lock that also turns the screen
	    // on, and a new Timer releases it 8000 ms later on its own thread.
	    PowerManager powerMgr = (PowerManager) MinotiaApp
	        .getGlobalContext().
	        getSystemService(Context.POWER_SERVICE);
	    if (!powerMgr.isScreenOn()) {
	        final PowerManager.WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK 
	            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sms_wake_lock");
	        wakeLock.acquire();
	        TimerTask timerTask = new TimerTask() {
	            @Override
	            public void run() {
	                if (wakeLock != null) {
	                    wakeLock.release();
	                }
	            }
	        };
	        Timer timer = new Timer();
	        timer.schedule(timerTask, 8000);
	    }
	}
	
	
	private void ensureWorkGroupThread() {
		// Does nothing when no group name is set. Otherwise it promotes the user's number_type 1
		// thread for that group to 3, or inserts a new thread when there is none.
		String workGroupNumber = CommonUtils.getCurrentGroupName();
		if (!TextUtils.isEmpty(workGroupNumber)) {
			Context context = MinotiaApp.getGlobalContext();
			String username = CommonUtils.getLocalNumber();
			Cursor cursor = context.getContentResolver().query(MessageProviderHelper.THREADS_URI, 
					new String[]{"_id"}, 
					"number_type = ? AND user = ? AND number = ?",
					new String[]{String.valueOf(1), username, workGroupNumber}, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					ContentValues cv = new ContentValues();
					int id = cursor.getInt(0);
					Log.d("MessageHelp"," have one group number is " + "ID " + id + " workGroupNumber" + workGroupNumber);
					cv.put("number_type", 3);
					context.getContentResolver().update(MessageProviderHelper.THREADS_URI, 
							cv, 
							"_id = ?",
							new String[]{String.valueOf(id)});
					// Closed here because the early return skips the cleanup further down.
					cursor.close();
					return;
				}
			}
			
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			
			
			insertWorkGroupNumber();
			
		}
	}
	

	/**
	 * Inserts a placeholder row with the group name as number, empty person, body and fileId, type
	 * 0, status 8 and numberType 3. Because the status is not 1, this creates the thread without a
	 * notification.
	 */
	private void insertWorkGroupNumber() {
		Log.d("MessageHelp", "insert work group number ");
		MessageHelper.getInstance().insertMessage(
				CommonUtils.getCurrentGroupName(),
				"",
				0,
				8,
				"",
				"",
				CommonUtils.getLocalNumber(),
				3);
	}
	
	/**
	 * Returns -1 for an empty number or when no thread matches; otherwise it returns the id of the
	 * first matching row. The user falls back to "" when GotaSettings has no instance.
	 */
	public int getThreadId(String number, int numberType) {
	
		if (TextUtils.isEmpty(number)) {
			return -1;
		}
		
		Context context = MinotiaApp.getGlobalContext();
		int threadId = -1;
		
		String username = GotaSettings.getInstance() != null ? GotaSettings.getInstance().getUserNumber() : "";
		Cursor cursor = context.getContentResolver().query(MessageProviderHelper.THREADS_URI, 
				new String[]{"_id"}, 
				"number = ? AND user = ? AND number_type = ?",
				new String[]{number, username, String.valueOf(numberType)}, null);
		try {
			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					threadId = cursor.getInt(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return threadId;
	}
	
	
	
	/**
	 * Each insertMessage overload fills its missing arguments with null, and this one also sets
	 * readConfirm to "false". All of them end in insertMessageFull.
	 */
	public HashMap<Integer, Integer> insertMessage(
             String number, String person, int type,
            int status, String body, String fileId,
            String from_user, int numberType) {
		
		return insertMessage(number, person, type, status, body, fileId, from_user, numberType, null, "false");
		
	}

    public HashMap<Integer, Integer> insertMessage(
            String number, String person, int type,
            int status, String body, String fileId,
            String from_user, int numberType, String groupName,String readConfirm) {
		
		return insertMessage(number, person, type, status, body, fileId, from_user, numberType, groupName, readConfirm, null, null, null);
		
	}

    /**
     * Passes extra and extraInfo while leaving messageKey, serviceKey and key null; the overload
     * below does the reverse.
     */
    public HashMap<Integer, Integer> insertMessage(
            String number, String person, int type,
            int status, String body, String fileId,
            String from_user, int numberType, String groupName,String readConfirm,String extra,String extraInfo) {
		
		return insertMessageFull(number, person, type, status, body, fileId, from_user, numberType, groupName, readConfirm, null, null, null, extra, extraInfo);
		
	}

    public HashMap<Integer, Integer> insertMessage(
            String number, String person, int type,
            int status, String body, String fileId,
            String from_user, int numberType, String groupName,String readConfirm,String messageKey,String serviceKey,String key) {
		
		return insertMessageFull(number, person, type, status, body, fileId, from_user, numberType, groupName, readConfirm, messageKey, serviceKey, key, null, null);
		
	}
    
    public HashMap<Integer, Integer> insertMessageFull(
            String number, String person, int type,
            int status, String body, String fileId,
            String from_user, int numberType, String groupName,String readConfirm,String messageKey,String serviceKey,String key,
            String extra,String extraInfo) {
		
		// The row is stored first; the tracking and notification below use the id map this
		// returns.
		HashMap<Integer, Integer> idHashMap = MessageProviderHelper.insertMessageSync(null, number, person, type, 
				status, body, fileId, from_user, numberType, groupName, readConfirm, messageKey, serviceKey, key, extra, extraInfo);
		

		// fileId must be non-null here, since isNotCall calls equals on it.
		if (status == 1 && isNotCall(fileId)) {
			// Takes the key of the first entry the map iterates, so for status-1 rows the returned
			// map must not be empty.
			lastMessageId = idHashMap.entrySet().iterator().next().getKey();
	       	if (DeviceInfo.getInstance().isFeatureSettingOn()) {
				wakeScreenBriefly();
			}
			
			// Types 19 and 20 are tracked as broadcasts so setBroadcastNumber can hide their
			// notification; other types feed setPhoneNumber.
			if (type == 19 || type == 20) {
				broadcastNumber = number;
			} else {
				phoneNumber = number;
			}
			
			// For example, with a dialog open on "100", a new row from "100" raises nothing, while
			// one from "200" raises a notification.
			if (isDifferentDialogNumber(number)) {
				// On a device matched by this DeviceInfo check, a broadcast-style notification is
				// shown instead, and groupNumber is left unchanged.
				if(DeviceInfo.getInstance().isNubiaNx612j()){
					CustomNotifier.getInstance().showBroadcastNotification(null, person, type, number, numberType, lastMessageId, messageKey, serviceKey);
			    }else{
					CustomNotifier.getInstance().showNotification(null, person, type, number, numberType, lastMessageId, messageKey, serviceKey);
					if ( numberType == 1 || numberType == 3) {
						
						 groupNumber = number;
						 
					}
			    }
				
			}

		}

		return idHashMap;
		
	}
					
    public void markThreadAsRead(int threadId){
        Context context = MinotiaApp.getGlobalContext();
        ContentValues values = new ContentValues();
        // Only rows of the thread whose read value is 1 are changed, and they are set to 0; rows
        // already at 0 are not touched.
        values.put("read", 0);
        context.getContentResolver().update(MessageProviderHelper.MESSAGES_URI, values, 
        		"thread_id = ? and read = ?",
                new String[]{String.valueOf(threadId),String.valueOf(1)});
        values.clear();
    
    }
	
	
	public void updateMessageState(int id, int state ) {
        MessageProviderHelper.updateThreadReadState(MinotiaApp.getGlobalContext(), id, state );
	}

	
	public void removeMessage(int type, String serviceNumber ){
		
		MessageProviderHelper.updateMessageStatus(
				type,
    			MinotiaApp.getGlobalContext(),
    			serviceNumber
    	);
		
		
	}	
		
	public void updateMessageInfo(int mType,
            String mNumber,
             int errorCount) {
		MessageProviderHelper.updateMessageStatusAndErrorCount(mType,
            	   MinotiaApp.getGlobalContext(),
            	   mNumber,
            	   errorCount);
		
    }
		
	public void updateMessageAttribute(int mType, String newNumber ,String mFileId ){

		MessageProviderHelper.updateMessagesPersonAndNumber(MinotiaApp.getGlobalContext(),mType,newNumber,mFileId);
		
    }
				
	
	/**
	 * Always records the dialog number, but hides the message notification only when it equals the
	 * number of the last notified non-broadcast insert.
	 */
	public void setPhoneNumber(String phoneNumber) {
		Log.d("MessageHelp", "mPhoneNumber " + this.phoneNumber +" => phoneNumber " + phoneNumber );
	    currentDialogNumber = phoneNumber;
	    if (this.phoneNumber != null && this.phoneNumber.equals(phoneNumber)) {
        	Log.d("CustomNotifier", "setPhoneNumber()");
        	CustomNotifier.getInstance().hideMessageNotifier();

	    }
	}
	
	
	public void updateMessageNumber(String oldNumber,String newNumber) {
		// Despite the method's name, both numbers go to deleteMessagesByNumberAndUser.
		MessageProviderHelper.deleteMessagesByNumberAndUser(MinotiaApp.getGlobalContext().getContentResolver(),oldNumber,newNumber);
		
	}
		

	/**
	 * Marks a downloaded file message: status 2, the file path as body, type 1, and body_type 1
	 * for image files. The media checks below can overwrite these values. For example,
	 * "/x/clip.MP4" with sendMsg "t.jpg" ends with body_type 5 and status 6.
	 */
	public void updateFileMessageDownloaded(String filePath, String sendMsg, int id ){
		
		Log.d("MessageHelp", " updateFileMessageDownloaded ..." + filePath + " sendMsg " + sendMsg);
		String lowerPath = filePath.toLowerCase();
		
		Context context = MinotiaApp.getGlobalContext();
		ContentValues values = new ContentValues();
    	
		values.put("status", 2);
		values.put("body", filePath);
		
		if (CommonUtils.isImageFile(lowerPath)) {
			values.put("body_type", 1);
		}
		
		// Only the file path is lowercased; sendMsg is matched case-sensitively, so a sendMsg
		// ending ".JPG" does not match.
		if (lowerPath.endsWith(".mp4") && sendMsg.endsWith(".jpg")) {
			values.put("body_type", 5);
			values.put("status", 6);
		}else if (lowerPath.endsWith(".mp4") && sendMsg.endsWith(".mp4")) {
			values.put("body_type", 5);
			values.put("status", 2);
		} else if (lowerPath.endsWith(".3gpp") && sendMsg.endsWith(".3gpp")) {
			values.put("body_type", 2);
			values.put("status", 2);
		}
    	
    	values.put("type", 1);
		MessageProviderHelper.getInstance().startUpdateMessage(null, context, id, values, 0);
	}
	
	public String getGroupNumber() {
		return groupNumber;
	}
	
	public String getMessageText(int id){
		
		Context context = MinotiaApp.getGlobalContext();		
		return MessageProviderHelper.getInstance().getReadConfirmMessageIds(context, String.valueOf(id));
	}
	
	public void updateMessageField(int threadId ,String entryType){
		MessageProviderHelper.updateThreadPerson(MinotiaApp.getGlobalContext(), threadId, entryType);
    }
				
	
	
	public void updateMessageDetail(int id, String name, String mNumber) {
		MessageProviderHelper.updateThreadPersonAndNumber(MinotiaApp.getGlobalContext(), id, name, mNumber);
	
	}
		
	public void setGroupNumber(String number) {
		groupNumber = number;
	}
	
	/**
	 * Reads the first work-group thread. If its number equals the current group name, it stops
	 * there. Otherwise it demotes that thread to number_type 1, and ensureWorkGroupThread then
	 * promotes or inserts the thread for the current group. For example, with "G1" stored and "G2"
	 * current, G1 becomes 1 and G2 becomes 3.
	 */
	public void checkWorkGroupExistThenInsert() {
		Cursor cursor = queryWorkGroupThreads();
		
		if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
            	int id = cursor.getInt(cursor.getColumnIndex("_id"));
            	String number = cursor.getString(cursor.getColumnIndex("number"));
            	Log.d("MessageHelp", "thread table work group number " + number + " real workGroupNumber " + CommonUtils.getCurrentGroupName());
            	cursor.close();
            	if (number.equals(CommonUtils.getCurrentGroupName())) {
            		Log.d("MessageHelp", "--checkWorkGroupExistThenInsert--work group is not changed, return");
            		return;
            	}
            	ContentValues contentValues = new ContentValues();
            	contentValues.put("number_type", 1);
            	MinotiaApp.getGlobalContext().getContentResolver().update(MessageProviderHelper.THREADS_URI, 
            			contentValues, 
            			"_id = ?",
            			new String[]{String.valueOf(id)});
            }
        }
		// The branch above may already have closed the cursor, so this checks before closing it
		// again.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		ensureWorkGroupThread();
		
		
	}
		
	
	public void setBroadcastNumber(String phoneNumber) {
		Log.d("MessageHelp", "mBroadcastNumber " + broadcastNumber +" => phoneNumber " + phoneNumber );
	    currentDialogNumber = phoneNumber;
	    if (broadcastNumber != null && broadcastNumber.equals(phoneNumber)) {
        	Log.d("CustomNotifier", "setBroadcastNumber()");
            CustomNotifier.getInstance().hideBroadcastNotifier();

	    }
	}
	
	
	/**
	 * Status 20 is one of the statuses that CachedMessage treats as disabled.
	 */
	public void markMessageFailed(int id) {
		Context context = MinotiaApp.getGlobalContext();
		ContentValues values = new ContentValues();
		values.put("status", 20);
        MessageProviderHelper.getInstance().startUpdateMessage(null, context, id, values, 0);
        values.clear();
  
	}
     	
	
	/**
	 * Returns the cursor already moved to its first row; the caller must close it, and it has no
	 * row when the id does not exist.
	 */
	public Cursor getMessageBodyCursor(int id) {
		Context context = MinotiaApp.getGlobalContext();
    	Cursor cursor = context.getContentResolver().query(MessageProviderHelper.MESSAGES_URI, 
				new String[]{"body", "body_type"}, 
				"_id = ?",
				new String[]{String.valueOf(id)}, null);
    	cursor.moveToFirst();
    	
    	return cursor;
 	
	}


	/**
	 * Returns "" when the query failed or found no work-group thread; otherwise it returns the
	 * first row's number.
	 */
	public String getWorkGroupNumber() {
		String workNum = "";
		Cursor cursor = queryWorkGroupThreads();
		try {
			
			if (cursor == null || cursor.getCount() == 0) {
				return workNum;
			} else {
				if (cursor.moveToFirst()) {
					workNum = cursor.getString(cursor.getColumnIndex("number"));
				}
			} 
		}finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return workNum;
	}


	public int countThreadMessages(int mThreadId) {

		int count = 0;
		
		Context context = MinotiaApp.getGlobalContext();
		// Counts the thread's messages while leaving out type 8 and body types 19 and 20. For
		// example, the type-8 placeholder inserted by insertWorkGroupNumber is not counted.
		Cursor cursor = context.getContentResolver().query(MessageProviderHelper.MESSAGES_URI, 
				new String[]{"count(*) as count"}, 
				"thread_id = ? and type <> ? and body_type not in (?,?) ",
				new String[]{String.valueOf(mThreadId), String.valueOf(8), String.valueOf(19), String.valueOf(20)}, null);

		try {
			if (cursor == null || cursor.getCount() < 1) {
				return count;
			}
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return count;
	}
	
	
	/**
	 * Returns all columns of the user's number_type 3 threads, or null if the query throws; the
	 * caller owns the cursor and must close it.
	 */
	public Cursor queryWorkGroupThreads() {
		Context context = MinotiaApp.getGlobalContext();
		Cursor workGrpupCursor ;
		String username = GotaSettings.getInstance() != null ? GotaSettings.getInstance().getUserNumber() : "";
		try {
			workGrpupCursor = context.getContentResolver().query(MessageProviderHelper.THREADS_URI, 
					null, 
					"number_type = ? AND user = ?",
					new String[]{String.valueOf(3),username}, null);
		} catch (Exception e) {
			e.printStackTrace();
			workGrpupCursor = null;
		}
		
		return workGrpupCursor;
		
	}

	
	public void deleteMessage(int status) {
        // Despite the method's name, this only forwards the value to refreshThreadSnippet.
        MessageProviderHelper.refreshThreadSnippet(MinotiaApp.getGlobalContext(), status);
	}
	
	public void clearMessages(int status){
		MessageProviderHelper.deleteMessageById(status);
	}	
	
}
