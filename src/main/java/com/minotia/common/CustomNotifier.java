/*
 * Builds and posts two ongoing status-bar notifications with custom layouts: one for messages and
 * call status under id 111, and one for broadcasts under id 112. Each of the two show methods
 * builds a new Notification and RemoteViews, picks sound or vibration from the ringer mode when no
 * category is given, fills the message, broadcast and category rows, raises the per-type counters
 * and posts the result. On devices where neither DeviceInfo check holds, the content intent is a
 * broadcast with receiverAction. notifyReceiver, registered in the constructor, answers it by
 * opening the message list for the sender saved by the last show call, or the login screen if none
 * is saved. The hide methods hide rows or cancel ids and reset counters and flags, while
 * setCategory and refreshNotification repost with the stored category.
 */
package com.minotia.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.minotia.LoginActivity;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.provider.message.MessageHelper;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomNotifier {
	private final String logTag = "CustomNotifier";
	private static CustomNotifier instance = null;
    /**
     * Last category set through setCategory, or the string resource read in the constructor;
     * refreshNotification reposts with it.
     */
    private String categoryName;
    
    private final String receiverAction = "message_receiver";
    private final String messageInfoKey = "message_info";
    private final String messageNumberKey = "message_number";
    private static Uri notificationSoundUri = Uri.parse("content://settings/system/notification_sound");
    
    private NotificationManager notificationManager;
    /**
     * Sender details saved by the show methods for notifyReceiver. They are overwritten only when
     * both text and number are given, and cleared once the receiver uses them.
     */
    private String messageInfo = null;
    private String messageNumber = null;
    private int numberType = 0;
    private int messageId = 0;
    /**
     * Messages counted since the last hideMessageNotifier; each show call that carries both text
     * and number adds one, and only hideMessageNotifier resets it.
     */
    private int messageCount = 0;
    /**
     * Broadcasts counted since the last hideBroadcastNotifier; each show call with broadcast text
     * and a number adds one.
     */
    private int broadcastCount = 0;
    private RemoteViews notifierViews = null;
    private RemoteViews broadcastViews = null;
    /**
     * Set by either show method and cleared by hideNotification; setCategory reposts only while it
     * is true.
     */
    private boolean notificationShown = false;
    /**
     * Read by the hide methods to decide whether the layout must be reposted with a row hidden.
     */
    private boolean messageVisible = false;
    private boolean broadcastVisible = false;
    private Notification messageNotification;
    private Notification broadcastNotification;
    
    /**
     * Runs when the user taps a notification whose content intent is the receiverAction broadcast
     * set in the show methods.
     */
    BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(logTag, "onReceive()");
            
            // Only receiverAction is acted on; any other action in the filter falls through with
            // no effect.
            if (action.equals(receiverAction)) {
                Intent notifyIntent = new Intent();
                
                // Example: after showNotification(null, "hi", 0, "100", 1, 7, ...), a tap opens
                // the message list with number "100", _id 7 and number_type 1. The fields are then
                // cleared, so a second tap on the same notification opens LoginActivity.
                if (messageInfo != null && messageNumber != null) {                    
                    notifyIntent.setAction("com.minotia.messages.list");
                    notifyIntent.putExtra("number", messageNumber);
                    notifyIntent.putExtra("_id", messageId);
                    notifyIntent.putExtra("number_type", numberType);
                    notifyIntent.putExtra("read", 1);
                    
                    messageNumber = null;
					messageInfo = null;
					messageId = 0;
					numberType = 0;
                } else {
                    notifyIntent.setClass(context, LoginActivity.class);
                }
                
                // A receiver's context is not an activity, so starting an activity from it needs
                // NEW_TASK.
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(notifyIntent);
            }
        }
    };
    
    /**
     * The receiver is registered under the same device condition that makes the show methods use
     * the receiverAction content intent, so the receiver is present whenever that intent is in
     * use.
     */
    private CustomNotifier() {
        notificationManager = (NotificationManager)
        		MinotiaApp.getGlobalContext().getSystemService(Context.NOTIFICATION_SERVICE);
        categoryName = MinotiaApp.getInstance().getString(R.string.app_notfiy_category);
        if (!DeviceInfo.getInstance().isSupportedPhone() && !DeviceInfo.getInstance().isRestrictedDevice()) {
            IntentFilter filter = new IntentFilter(receiverAction);
            filter.addAction("abc_addsfdafs");
            MinotiaApp.getGlobalContext().registerReceiver(notifyReceiver, filter);
        }
        Log.d(logTag, "CustomNotifier()");
    }
    
    /**
     * Lazily creates the single instance on first call. The constructor reads the global context,
     * so the application must already be running.
     */
    public static CustomNotifier getInstance() {
    	if (instance == null) {
    		instance = new CustomNotifier();
    	}
    	return instance;
    }
    
    /**
     * Maps a body type to the row text. Type 0 returns the message text itself. Types 1, 2, 4, 5
     * and 11 each return their own string resource. Any other type, and type 0 with null text,
     * gives an empty string. Example: bodytype 2 returns the body_type_audio resource text and
     * ignores messageInfo.
     */
    private String getNotifyShowMessage(int bodytype, String messageInfo){
        Context context = MinotiaApp.getGlobalContext();
        String notifyMessage = null;
        if(bodytype==0&&messageInfo!=null){
            notifyMessage = messageInfo;
        }else if(2==bodytype){
            notifyMessage = context.getString(R.string.body_type_audio);
        }else if(5==bodytype){
            notifyMessage = context.getString(R.string.body_type_video);
        }else if(4==bodytype){
            notifyMessage = context.getString(R.string.body_type_file);
        }else if(11==bodytype){
            notifyMessage = context.getString(R.string.body_type_location);
        }else if(1==bodytype){
            notifyMessage = context.getString(R.string.body_type_picture);
        }else{
            notifyMessage = "";
        }
        
        Log.d(logTag, "----getNotifyShowMessage = "+notifyMessage);
        return notifyMessage;
    }
    
    /**
     * Update the notification with a new category.
     * @param category the string that identifies the category.
     */
    public void setCategory(String category) {
    	// The category is stored even while nothing is shown, so a later refreshNotification uses
    	// it.
    	categoryName = category;
    	
    	if (notificationShown) {
    		showNotification(category, null, 0, null, 0, 0, null, null);
    	}
    }
    
    /**
     * Create a notifier with an optional message.
     * @param category the string that identifies the category.
     * @param messageInfo the message data that causes the notifier creation.
     * @param bodytype the message body type caused the notifier creation.
     * @param messageNumber the message number.
     * @param numberType the message number type caused the notifier creation.
     * @param messageId the message id caused the notifier creation.
     */
    @SuppressLint("NewApi") public void showNotification(String category, String messageInfo, 
    		int bodytype, String messageNumber, int numberType, int messageId,
    		String broadcastinfo, String date ) {
    	
        // Outside this work mode nothing is built or posted and notificationShown stays unchanged.
        if (!DeviceInfo.getInstance().isLteWorkMode(MinotiaApp.getGlobalContext())) {
           Log.d(logTag, "is not minotia group mode,do not createNotifier");
           return;
        }
    	Log.d(logTag, "createNotifier() messageinfo ="+messageInfo);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MinotiaApp.getGlobalContext());
        if (!DeviceInfo.getInstance().isSupportedPhone() && !DeviceInfo.getInstance().isRestrictedDevice()) {
        
	        // The code is whole seconds truncated to int. With FLAG_UPDATE_CURRENT, an intent with
	        // the same code replaces the extras of the earlier one.
	        int requestCode = (int)(System.currentTimeMillis() / 1000);
	        Intent notifyIntent = new Intent();
	        notifyIntent.setAction(receiverAction);
	        
	        // Category-only calls such as refreshNotification pass null here, so they keep the
	        // sender saved by the last message call.
	        if (messageInfo != null && messageNumber != null) {
				this.messageInfo = messageInfo;
				this.messageNumber = messageNumber;
	            this.numberType = numberType;
	            this.messageId = messageId;
	        }
	        
	        PendingIntent contentIntent = PendingIntent.getBroadcast(MinotiaApp.getGlobalContext(),
	        		requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        builder.setContentIntent(contentIntent);
        }
        
        builder.setSmallIcon(R.drawable.echat_statusbar);
          
        Log.d(logTag, "--callStatus--" + category);
        
        // Defaults, flags and the stream type are set directly on the built object after build(),
        // not through the builder.
        messageNotification  = builder.build();
        
        // Only non-category updates may sound or vibrate, so category reposts stay silent. A
        // ringer mode other than normal or vibrate adds neither.
        if (category == null) {
         Log.d(logTag, "--ringmode--"+RingerPlayer.getInstance().getRingerMode());
         int ringerMode = RingerPlayer.getInstance().getRingerMode();
         if(AudioManager.RINGER_MODE_NORMAL == ringerMode){
            messageNotification.defaults |= Notification.DEFAULT_SOUND;
         }else if(AudioManager.RINGER_MODE_VIBRATE == ringerMode){
             messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        }
        // Ongoing and no-clear, so the user cannot swipe it away. It goes only through cancel in
        // hideNotification.
        messageNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        messageNotification.flags |= Notification.FLAG_NO_CLEAR;
        
        
        // While the call state is idle in either mode, the notification sound for a new message
        // goes to the voice-call stream.
        if (messageInfo != null && messageNumber != null && category == null){
            int callState = MinotiaApp.getGotaSystem().getCurrentCallState();
            Log.d(logTag, "----callState---"+callState);
            if ((callState == CallStates.Status.DMOIDLE.ordinal()) || (callState == CallStates.Status.LTEIDLE.ordinal())) {
                messageNotification.audioStreamType = AudioManager.STREAM_VOICE_CALL; 
                Log.v(logTag, "---RINGRIGHT---");
    		}
    	}
        
        // A new RemoteViews is built on every call. Text and visibility set by earlier calls are
        // not carried into it; only the counters persist across calls.
        notifierViews = new RemoteViews(MinotiaApp.getInstance().getPackageName(), R.layout.custom_notifier);
        
        // Makes the root background transparent when this DeviceInfo check holds.
        if (DeviceInfo.getInstance().isGh880()) {
            notifierViews.setInt(R.id.root, "setBackgroundColor", 0x00000000);
        }
        
        messageNotification.bigContentView = notifierViews;
        
        // The category row opens LoginActivity in front. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent for every call.
        if (category != null) {
            Intent intent = new Intent(MinotiaApp.getInstance(), LoginActivity.class);
            intent.setAction(Intent.ACTION_MAIN);

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(MinotiaApp.getGlobalContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
        	notifierViews.setOnClickPendingIntent(R.id.notifier_call_relative, notifyPendingIntent);
        }

		// Current milliseconds truncated to int, so row PendingIntents from different calls get
		// different codes and do not overwrite each other's extras.
		int clickRequestCode =(int)System.currentTimeMillis();
        // The broadcast branch uses getContactNameByType with a fixed third argument of 1 for the
        // sender name, where the message branch uses getContactName.
        if (broadcastinfo != null) {
        	Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.minotia.broadcast.list");
            notifyIntent.putExtra("number", messageNumber);
            notifyIntent.putExtra("_id", messageId);
            notifyIntent.putExtra("read", 1);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(MinotiaApp.getGlobalContext(),
            		clickRequestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            notifierViews.setOnClickPendingIntent(R.id.notifier_broadcast_relative, pendingIntent);
            notifierViews.setTextViewText(R.id.notifier_info_broadcast, broadcastinfo);
            if (messageNumber != null) {
                String name = CommonUtils.getContactNameByType(messageNumber, numberType, 1);
                notifierViews.setTextViewText(R.id.notifier_broadcast_number, name);
            }
		} else {
		    // The message row click carries the same extras the receiver sends, plus the message
		    // text and the user type from CommonUtils.
		    if (messageInfo != null && messageNumber != null) {
		        int type = CommonUtils.getUserType(messageNumber,numberType);
		        Intent notifyIntent = new Intent();
	            notifyIntent.setAction("com.minotia.messages.list");
	            notifyIntent.putExtra("number", messageNumber);
	            notifyIntent.putExtra("_id", messageId);
	            notifyIntent.putExtra("number_type", numberType);
	            notifyIntent.putExtra("read", 1);
	            notifyIntent.putExtra("message_info", messageInfo);
	            notifyIntent.putExtra("user_type", type);
	            
	            PendingIntent pendingIntent = PendingIntent.getActivity(MinotiaApp.getGlobalContext(),
	            		clickRequestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            notifierViews.setOnClickPendingIntent(R.id.notifier_message_relative, pendingIntent);
	            
	            
	        }
		    // Message text is set even without a number, but then the row gets no click intent.
		    if (messageInfo != null) {
                String messageinfo = getNotifyShowMessage(bodytype, messageInfo);
                notifierViews.setTextViewText(R.id.notifier_info_message, messageinfo);
            }
            
            if (messageNumber != null) {
                String name = CommonUtils.getContactName(messageNumber, numberType);
                notifierViews.setTextViewText(R.id.notifier_message_number, name);
            }
        }
        
       
        
        // The time and status text of the category row are filled only when a category is given.
        if (category != null) {
            notifierViews.setTextViewText(R.id.notifier_call_date, getCurrentTimeText());
		}
		
		if (category != null) {
            notifierViews.setTextViewText(R.id.notifier_call_status, category);
        }
        
        // Counter example: two message calls in a row raise messageCount to 1 and then 2, and the
        // row shows the message_count format with 2. A later category-only call adds nothing but
        // still rewrites the count text with the current total.
        if (broadcastinfo == null){
			if (messageInfo != null && messageNumber != null) {
			    notifierViews.setViewVisibility(R.id.notifier_message_relative, View.VISIBLE);
			    messageVisible = true;
			    messageCount++;
                notifierViews.setTextViewText(R.id.notifier_message_date, getCurrentTimeText());
                
    	    }
    		if (messageCount != 0) {
    			String info = String.format(MinotiaApp.getInstance()
    					.getString(R.string.message_count), messageCount);
    			notifierViews.setTextViewText(R.id.notifier_message_count, info);
    		}
        }else {
            // A broadcast counts and gets its date only when a number is given; date is read as
            // epoch seconds by formatBroadcastDate.
            if (messageNumber != null ) {
                notifierViews.setViewVisibility(R.id.notifier_broadcast_relative, View.VISIBLE);
                broadcastVisible = true;
                broadcastCount++;
              notifierViews.setTextViewText(R.id.notifier_broadcast_date, formatBroadcastDate(date));
            }
            if (broadcastCount != 0) {
                String info = String.format(MinotiaApp.getInstance()
                        .getString(R.string.broadcast_count), broadcastCount);
                notifierViews.setTextViewText(R.id.notifier_broadcast_count, info);
            }
        }
		notifierViews.setTextViewText(R.id.echat_text,MinotiaApp.getGlobalContext().getText(R.string.app_name));

        // The same views serve as both the normal and the expanded content.
        messageNotification.contentView = notifierViews;
        
        // Posting under the fixed id 111 replaces any earlier notification with that id.
        notificationManager.notify(111, messageNotification);
        
        notificationShown = true;
    }
    
    /**
     * Reads date as epoch seconds in decimal text and formats it as HH:mm in the device's default
     * time zone. An empty string returns null, and non-numeric text makes Long.parseLong throw
     * NumberFormatException. Example: "3600" becomes 3600000 ms, shown as "01:00" in UTC.
     */
    public String formatBroadcastDate(String date) {
      String broadcastDate = null;
        if (date.isEmpty()) {
      return broadcastDate;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            long time = Long.parseLong(date);
            long timeMillis = time * 1000;
      broadcastDate = sdf.format(new Date(timeMillis));
            Log.d(logTag, "date:" + timeMillis + ",broadcastDate:" + broadcastDate);
      return broadcastDate;
        }
    }
    
    /**
     * Does not cancel id 111. It hides the message row in the views from the last showNotification
     * call and reposts them. Before reposting, it sets the stream type to the default stream and
     * clears sound and vibration so the update is silent, then restores the saved defaults on the
     * object.
     */
    public void hideMessageNotifier() {
    	Log.d(logTag, "hideMessageNotifier()");
        if (DeviceInfo.getInstance().isNubiaNx612j()) {
            notificationManager.cancel(112);
        } else {
            if (notifierViews != null && messageVisible) {
                notifierViews.setViewVisibility(R.id.notifier_message_relative, View.GONE);
                messageNotification.audioStreamType = -1;
                messageNotification.contentView = notifierViews;
                int defaults = messageNotification.defaults;
                messageNotification.defaults &= ~Notification.DEFAULT_SOUND;
                messageNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
                notificationManager.notify(111, messageNotification);
                messageNotification.defaults = defaults;
            }
            // Counter and flag are reset even when no views exist yet, so the next message counts
            // from 1.
            messageCount = 0;
            messageVisible = false;
            MessageHelper.getInstance().setGroupNumber(null);
        }
    }
    
    
    /**
     * Works like showNotification but fills the custom_content_notifier layout and posts under id
     * 112. It skips the work-mode check and has no category row. It shares the saved sender, the
     * counters and the visibility flags with showNotification.
     */
    @SuppressLint("NewApi")
    public void showBroadcastNotification(String category, String messageInfo, 
            int bodytype, String messageNumber, int numberType, int messageId,String broadcastinfo, String date) {
        
    	Log.d(logTag, "createNotifier() messageinfo ="+messageInfo);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MinotiaApp.getGlobalContext());
        if (!DeviceInfo.getInstance().isSupportedPhone() && !DeviceInfo.getInstance().isRestrictedDevice()) {
        
            int requestCode = (int)(System.currentTimeMillis() / 1000);
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(receiverAction);
            
            if (messageInfo != null && messageNumber != null) {
                this.messageInfo = messageInfo;
                this.messageNumber = messageNumber;
                this.numberType = numberType;
                this.messageId = messageId;
            }
            
            PendingIntent contentIntent = PendingIntent.getBroadcast(MinotiaApp.getGlobalContext(),
                    requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
        }

        builder.setSmallIcon(R.drawable.echat_statusbar);
        Log.d(logTag, "--callStatus--" + category);
        
        broadcastNotification = builder.build();
        
        if (category == null) {
         Log.d(logTag, "--ringmode--"+RingerPlayer.getInstance().getRingerMode());
         int ringerMode = RingerPlayer.getInstance().getRingerMode();
         if(AudioManager.RINGER_MODE_NORMAL == ringerMode){
            broadcastNotification.defaults |= Notification.DEFAULT_SOUND;
         }else if(AudioManager.RINGER_MODE_VIBRATE == ringerMode){
             broadcastNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        }
        broadcastNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        broadcastNotification.flags |= Notification.FLAG_NO_CLEAR;
        
        
        if (messageInfo != null && messageNumber != null && category == null){
            int callState = MinotiaApp.getGotaSystem().getCurrentCallState();
            Log.d(logTag, "----callState---"+callState);
            if ((callState == CallStates.Status.DMOIDLE.ordinal()) || (callState == CallStates.Status.LTEIDLE.ordinal())) {
                broadcastNotification.audioStreamType = AudioManager.STREAM_VOICE_CALL; 
                Log.v(logTag, "---RINGRIGHT---");
            }
        }
        
        // Kept in broadcastViews, separate from notifierViews, so each show method keeps its own
        // layout.
        broadcastViews = new RemoteViews(MinotiaApp.getInstance().getPackageName(), R.layout.custom_content_notifier);
        
        if (DeviceInfo.getInstance().isGh880()) {
            broadcastViews.setInt(R.id.root, "setBackgroundColor", 0x00000000);
        }
        
        broadcastNotification.bigContentView = broadcastViews;
        
        int clickRequestCode =(int)System.currentTimeMillis();
        // Count format chosen by whether broadcast text is present; reused for both counters below
        String info;
        if(TextUtils.isEmpty(broadcastinfo)){
            if (messageInfo != null && messageNumber != null) {
                int type = CommonUtils.getUserType(messageNumber,numberType);
                Intent notifyIntent = new Intent();
                notifyIntent.setAction("com.minotia.messages.list");
                notifyIntent.putExtra("number", messageNumber);
                notifyIntent.putExtra("_id", messageId);
                notifyIntent.putExtra("number_type", numberType);
                notifyIntent.putExtra("read", 1);
                notifyIntent.putExtra("message_info", messageInfo);
                notifyIntent.putExtra("user_type", type);
                
                PendingIntent pendingIntent = PendingIntent.getActivity(MinotiaApp.getGlobalContext(),
                        clickRequestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                broadcastViews.setOnClickPendingIntent(R.id.notifier_message_relative, pendingIntent);
                
                
            }
            if (messageInfo != null) {
                String messageinfo = getNotifyShowMessage(bodytype, messageInfo);
                broadcastViews.setTextViewText(R.id.notifier_info_message, messageinfo);
            }
            info = MinotiaApp.getInstance().getString(R.string.message_count);
            
            if (messageNumber != null) {
                String name = CommonUtils.getContactName(messageNumber, numberType);
                broadcastViews.setTextViewText(R.id.notifier_message_number, name);
            }
        } else {
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.minotia.broadcast.list");
            notifyIntent.putExtra("number", messageNumber);
            notifyIntent.putExtra("_id", messageId);
            notifyIntent.putExtra("read", 1);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(MinotiaApp.getGlobalContext(),
                    clickRequestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            broadcastViews.setOnClickPendingIntent(R.id.notifier_broadcast_relative, pendingIntent);
            broadcastViews.setTextViewText(R.id.notifier_info_broadcast, broadcastinfo);
            info = MinotiaApp.getInstance().getString(R.string.broadcast_count);
            if (messageNumber != null) {
                String name = CommonUtils.getContactNameByType(messageNumber, numberType, 1);
                broadcastViews.setTextViewText(R.id.notifier_broadcast_number, name);
            }
        }
        
        // Same counting as in showNotification. Here the count text uses the format chosen above,
        // and it is formatted with the counter of the matching branch.
        if(broadcastinfo == null){

            if (messageInfo != null && messageNumber != null) {
                broadcastViews.setViewVisibility(R.id.notifier_message_relative, View.VISIBLE);
                messageVisible = true;
                broadcastViews.setTextViewText(R.id.notifier_message_date, getCurrentTimeText());
                messageCount++;
            }
            if (messageCount != 0) {
                String countText = String.format(info, messageCount);
                broadcastViews.setTextViewText(R.id.notifier_message_count, countText);
            }
        }else {
            if (messageNumber != null ) {
                broadcastViews.setViewVisibility(R.id.notifier_broadcast_relative, View.VISIBLE);
                broadcastVisible = true;
                broadcastViews.setTextViewText(R.id.notifier_broadcast_date, formatBroadcastDate(date));
                broadcastCount++;
            }
            if (broadcastCount != 0) {
                String countText = String.format(info, broadcastCount);
                broadcastViews.setTextViewText(R.id.notifier_broadcast_count, countText);
            }
        }

        broadcastNotification.contentView = broadcastViews;
        
        // Posted under id 112, so it can be shown or cancelled apart from id 111.
        notificationManager.notify(112, broadcastNotification);
        
        notificationShown = true;
    }
    
    /**
     * Hides the broadcast row in notifierViews, the views from the last showNotification call, and
     * reposts them silently under id 111 in the same way as hideMessageNotifier. It then resets
     * the broadcast counter and flag.
     */
    public void hideBroadcastNotifier() {
        if (DeviceInfo.getInstance().isNubiaNx612j()) {
            notificationManager.cancel(112);
        } else {
            if (notifierViews != null && broadcastVisible) {
                notifierViews.setViewVisibility(R.id.notifier_broadcast_relative, View.GONE);
                messageNotification.audioStreamType = -1;
                messageNotification.contentView = notifierViews;
                int defaults = messageNotification.defaults;
                messageNotification.defaults &= ~Notification.DEFAULT_SOUND;
                messageNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
                notificationManager.notify(111, messageNotification);
                messageNotification.defaults = defaults;
            }
            broadcastCount = 0;
            broadcastVisible = false;
        }
    }
    
    
    
    /**
     * Current local time as HH:mm, used for the message date and the category date.
     */
    public String getCurrentTimeText() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date date = new Date(System.currentTimeMillis());
        
        return format.format(date);
    }
    
    /**
     * Cancel the notification on the status bar.
     */
    public void hideNotification() {
    	Log.d(logTag, "hideNotification()");
    	if(notificationShown) {
    		notificationManager.cancel(111);
    		if (DeviceInfo.getInstance().isNubiaNx612j()) {
    			notificationManager.cancel(112);
    		}
    		notificationShown = false;
    		messageVisible = false;
    		broadcastVisible = false;
    	}
    }
    
    /**
     * Check if a notification is already created and shown.
     * @return if notification exists.
     */
    public boolean isShowing() {
    	return notificationShown;
    }
    
    /**
     * Passes the stored category with no message, which takes the silent category path. The saved
     * sender is kept.
     */
    public void refreshNotification() {
    	showNotification(categoryName, null, 0, null, 0, 0, null, null);
    }

}
