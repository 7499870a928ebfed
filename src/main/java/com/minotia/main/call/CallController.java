/*
 * Reacts to call-state callbacks from the call engine and, for each state, adjusts audio routing,
 * ringers and floor tones, the wake lock and keyguard, the notification category and the
 * "lights_color" system setting. It also starts and stops call recording and, when a call ends,
 * writes a call message. One shared instance lives in a static field that each constructor call
 * overwrites, so getInstance returns null until the first construction. callState records the last
 * state entered and steers updateNotification and buildRecordTag. startRecord (from onSpeak and
 * onListen) and stopRecord (from onIdle and onDefault) share recordPath and isRecording, and
 * fromUser is set on listen and cleared on speak for use by insertRecord.
 */
package com.minotia.main.call;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ToneNotifier;
import com.minotia.common.RingerPlayer;
import com.minotia.common.CommonUtils;
import com.minotia.common.CustomNotifier;
import com.minotia.common.DurationFormatter;
import com.minotia.main.MainActivity;
import com.minotia.main.message.http.Define;
import com.minotia.widget.DuplexCallingActivity;
import com.cyvolio.model.BluetoothHelper;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CallController implements CallListeners.StateListener, CallListeners.TempMsgListener {
    private static CallController instance;
    /**
     * Set only when acquireWakeLock itself refreshed the notification because none was showing.
     * Both release paths hide the notification only when this is true, so a notification shown by
     * other code is left alone.
     */
    boolean audioFocusHeld = false;
    private com.minotia.common.CallHelper callNumberResolver;
    private BluetoothHelper audioRouter;
    private AudioManager audioManager;
    private int headsetState;
    /**
     * True only while this class has paused music, so onIdle and onDefault resume music only when
     * this class paused it.
     */
    private boolean musicPaused;
    /**
     * Last state entered by one of the on* callbacks. updateNotification chooses its text from it,
     * and buildRecordTag checks it for LTESPEAK.
     */
    private CallStates.Status callState;
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Holds "displayName(speakNum)" from setFromUser in onListen and is cleared in onSpeak.
     * insertRecord uses it as the sender for group and unsaved-group recordings.
     */
    private String fromUser;
    /**
     * Full path of the current or most recent recording. It is not cleared on stop, so
     * insertRecord and scanMediaFile can read it after the engine stops recording.
     */
    private String recordPath;
    private boolean isRecording;
    private BroadcastReceiver localeReceiver;

    static {
        instance = null;
    }

    @TargetApi(17)
    public CallController(Context context) {
        this.callState = CallStates.Status.UNDEFINE;
        this.isRecording = false;
        this.audioFocusHeld = false;
        // On a locale change, rebuilds the notification category for the current call so the text
        // matches the new language.
        this.localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "android.intent.action.LOCALE_CHANGED") && MinotiaApp.getGotaSystem() != null) {
                    // When no call is active the engine may return no call info, hence the null
                    // check before updating.
                    CallRecord2 call = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
                    if (call != null) {
                        CallController.this.updateNotification(call);
                    }
                }
            }
        };
        this.context = context;
        // Every construction replaces the shared instance that getInstance returns.
        instance = this;
        this.powerManager = (PowerManager) context.getSystemService("power");
        if (this.powerManager != null) {
            // The wake lock is created once here. It stays null if the power service is missing,
            // and acquireWakeLock and the scheduled release both check for null.
            this.wakeLock = this.powerManager.newWakeLock(268435466, "sms_wake_lock");
        }
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioRouter = BluetoothHelper.getInstance(this.context);
        this.callNumberResolver = new com.minotia.common.CallHelper(this.context);
        IntentFilter localeToOrientIntent = new IntentFilter();
        localeToOrientIntent.addAction("android.intent.action.LOCALE_CHANGED");
        // The receiver is registered on the given context for as long as that context stays
        // registered.
        this.context.registerReceiver(this.localeReceiver, localeToOrientIntent);
    }

    public static CallController getInstance() {
        return instance;
    }

    /**
     * Builds the message body for an ended call. The label depends on serviceType (0 or 1) and,
     * for answered calls, on whether callMode is 3 (private strings) or anything else (group
     * strings). Answered calls then get the formatted duration appended. Example: serviceType 0
     * with callMode 1 gives group_voice followed by DurationFormatter.format(getDuration()). Any
     * other serviceType leaves the label empty.
     */
    private String buildSummary(CallRecord2 callRecord, boolean isMissCall) {
        StringBuffer summary = new StringBuffer();
        if (isMissCall) {
            if (callRecord.serviceType == 0) {
                summary.append(this.context.getString(R.string.miss_private_voice));
            } else if (callRecord.serviceType == 1) {
                summary.append(this.context.getString(R.string.miss_private_video));
            }
        } else if (callRecord.serviceType == 0) {
            if (callRecord.callMode == 3) {
                summary.append(this.context.getString(R.string.private_voice));
            } else {
                summary.append(this.context.getString(R.string.group_voice));
            }
        } else if (callRecord.serviceType == 1) {
            if (callRecord.callMode == 3) {
                summary.append(this.context.getString(R.string.private_video));
            } else {
                summary.append(this.context.getString(R.string.group_video));
            }
        }
        if (isMissCall) {
            new SpannableStringBuilder(summary.toString()).setSpan(new ForegroundColorSpan(-65536), 0, summary.toString().length(), 33);
        } else {
            // Only answered calls carry a duration. A missed-call summary is just the label.
            summary.append(DurationFormatter.format(callRecord.getDuration()));
            Log.d("CallController", "--summary:" + summary + "--duration:" + callRecord.getDuration());
        }
        return summary.toString();
    }

    /**
     * Plays the floor tone with no delay. isIdle is true when the floor goes idle and false when
     * speaking or listening begins.
     */
    private void playTone(boolean isIdle) {
        Log.d("CallController", "fortest playTone isIdle=" + isIdle);
        ToneNotifier.getInstance().playFloorTone(0L, isIdle);
    }

    /**
     * Maps callState to a notification category string and passes it to CustomNotifier. States not
     * handled by the switch leave summary null.
     */
    private void updateNotification(CallRecord2 callRecord) {
        String summary = null;
        switch (this.callState) {
            case UNDEFINE:
            case LTEDEFAULT:
                summary = this.context.getString(R.string.app_notfiy_category);
                break;
            case LTECONNECT:
                summary = this.context.getString(R.string.pttcall_lte_conversation);
                break;
            case LTEWAITING:
                // Only callMode 3 gets its own waiting text. Other modes fall through to the
                // LTEIDLE case and get the ptt notification text.
                if (callRecord.callMode == 3) {
                    if (callRecord.callDirection == 1) {
                        // On devices where isGh820() is true, an incoming call opens
                        // DuplexCallingActivity and breaks out with summary still null. Other
                        // devices bring up MainActivity and show the incoming text.
                        if (DeviceInfo.getInstance().isGh820()) {
                            Intent mIntent = new Intent(this.context, DuplexCallingActivity.class);
                            mIntent.setFlags(268435456);
                            this.context.startActivity(mIntent);
                            break;
                        }
                        summary = this.context.getString(R.string.duplex_calling_in);
                        Intent duplexIntent = new Intent(this.context, MainActivity.class);
                        duplexIntent.setFlags(268435456);
                        this.context.startActivity(duplexIntent);
                        break;
                    }
                    // callMode 3 with any direction other than 1 counts as outgoing.
                    summary = this.context.getString(R.string.duplex_calling_out);
                    break;
                }
            case LTEIDLE:
            case LTESPEAK:
            case LTELISTEN:
                summary = this.context.getString(R.string.ptt_call_notification);
                break;
        }
        Log.d("CallController", "summary = " + summary);
        CustomNotifier.getInstance().setCategory(summary);
    }

    /**
     * Builds the name tag used in recording file names, in the form prefix + "_" + speaker.
     * Example: callMode 1 with first fast-call number "100" while listening to speakNum "2003"
     * gives "100_2003". callMode 0 and other saved modes give an empty prefix, such as "_2003". A
     * null record returns "".
     */
    private String buildRecordTag(CallRecord2 callRecord) {
        String phoneTag = "";
        if (callRecord != null) {
            phoneTag = "";
            if (callRecord.callMode == 1) {
                phoneTag = GroupDataProvider.getInstance().getFirstFastCall().getNumber();
            } else if (callRecord.callMode != 0 && this.callNumberResolver.isUnsavedGroup(callRecord)) {
                phoneTag = GroupDataProvider.getInstance().getGroupNumber(callRecord.callNum, 4);
            }

            // While speaking, the local user is the speaker, so the local number is used.
            // Otherwise speakNum is used, or callNum when speakNum is empty.
            if(callState == CallStates.Status.LTESPEAK){
                 phoneTag =phoneTag+"_"+ CommonUtils.getLocalNumber();
            }else{
                 phoneTag = phoneTag+"_" + (TextUtils.isEmpty(callRecord.speakNum) ? callRecord.callNum : callRecord.speakNum);
            }

        }
        return phoneTag;
    }
	
	
	/**
	 * Creates the keyguard manager and lock once and reuses them after that. The keyguard is
	 * disabled only when it is currently in restricted input mode. Called for incoming callMode 3
	 * calls in onWaiting and undone by reenableKeyguard in onDefault.
	 */
	private void disableKeyguard() {
		Log.d("CallController", "disableKeyguard()");
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		}

		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock("unLock");
		}

		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			keyguardLock.disableKeyguard();
			Log.d("CallController", "mKeyLock.disableKeyguard()");
		}

	}
	
	/**
	 * A null record leaves the previous fromUser value in place.
	 */
	private void setFromUser(CallRecord2 callInfo) {
        if (callInfo != null) {
                 fromUser = this.callNumberResolver.getDisplayName(callInfo) + "(" + callInfo.speakNum + ")";
                Log.d("CallController", "setFromUser mFromUser :" + fromUser);
        }
    }
	/**
	 * This does nothing if disableKeyguard never created the lock.
	 */
	private void reenableKeyguard(){
		if(keyguardLock!=null){
			
		    keyguardLock.reenableKeyguard();
		}
	}
    /**
     * Writes the call-history message for an ended call. A call counts as missed only if it was
     * still waiting, callMode 3, direction 1 and traceStatus 4. For callMode 4, a known group name
     * sends the call down the group path, and an unknown one marks it unsaved, in which case
     * nothing is inserted. chatType is 2 for group calls, 1 or 2 by direction for callMode 3 and
     * 0, and 8 otherwise.
     */
    private void saveCallMessage(int lastStatus, CallRecord2 callResult) {
        int numberType = 0;
        int chatType = 2;
        int bodyType = 0;
        boolean isMissCall = false;
        if (lastStatus == CallStates.Status.LTEWAITING.ordinal() && callResult.callMode == 3 && callResult.callDirection == 1 && callResult.traceStatus == 4) {
            isMissCall = true;
            Log.d("CallController", "this is a miss call");
        }
        boolean isUnsavedGroup = false;
        boolean isHignPrioGrp = false;
        if (callResult.callMode == 4) {
            String highPrioGrpName = GroupDataProvider.getInstance().getGroupName(callResult.callNum, 4);
            Log.d("CallController", "highPrioGrpName :" + highPrioGrpName);
            if (highPrioGrpName != null) {
                isHignPrioGrp = true;
            } else {
                isUnsavedGroup = true;
            }
        }
        Log.d("CallController", " onDefaultStatus: saveMessage()!!!");
        String u = GotaSettings.getInstance().getUserNumber();
        String summary = buildSummary(callResult, isMissCall);
        Log.d("CallController", "call Mode : " + callResult.callMode);
        // numberType 3 marks the current work group. That means either callNum equals the current
        // group name, or there is no current group name and the first work-group thread belongs to
        // this user with a matching number. Any other group gets 1.
        if (callResult.callMode == 1 || isHignPrioGrp) {
            Log.d("CallController", "group or isHighPrioGrp");
            chatType = 2;
            String groupName = CommonUtils.getCurrentGroupName();
            String groupMainNumber = "";
            String groupPerNumber = "";
            Cursor cursor = null;
            try {
                cursor = com.minotia.provider.message.MessageHelper.getInstance().queryWorkGroupThreads();
                // With no thread row, both numbers stay "", so the fallback match can only succeed
                // if the user number and callNum are also empty.
                if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                    groupMainNumber = "";
                } else {
                    groupMainNumber = cursor.getString(cursor.getColumnIndex("number"));
                    groupPerNumber = cursor.getString(cursor.getColumnIndex("user"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed in finally, so it is released even when a read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (callResult.callNum.equals(groupName) || (TextUtils.isEmpty(groupName) && groupPerNumber.equals(u) && groupMainNumber.equals(callResult.callNum))) {
                numberType = 3;
            } else {
                numberType = 1;
            }
        } else if (callResult.callMode == 3 || callResult.callMode == 0) {
            chatType = callResult.callDirection == 1 ? 1 : 2;
            numberType = 2;
        } else {
            chatType = 8;
            numberType = 2;
        }
        // bodyType follows the same serviceType and callMode branches as buildSummary: 12 or 13
        // for missed calls, 14 to 17 for answered ones. An unmatched serviceType leaves 0.
        if (isMissCall) {
            if (callResult.serviceType == 0) {
                bodyType = 12;
            } else if (callResult.serviceType == 1) {
                bodyType = 13;
            }
        } else if (callResult.serviceType == 0) {
            if (callResult.callMode == 3) {
                bodyType = 14;
            } else {
                bodyType = 15;
            }
        } else if (callResult.serviceType == 1) {
            if (callResult.callMode == 3) {
                bodyType = 16;
            } else {
                bodyType = 17;
            }
        }
        Log.d("CallController", "user number " + u + " summary " + summary + " boxType " + chatType + " numberType " + numberType + " body type " + bodyType);
        if (!isUnsavedGroup) {
            com.minotia.provider.message.MessageHelper.getInstance().insertMessage(callResult.callNum, summary, bodyType, chatType, "", "call", u, numberType);
        }
    }

    private boolean isRecordingEnabled() {
        // Recording is off unless the "ptt_recording_switch" setting has been stored as true.
        return SettingsStore.getInstance(this.context).getBoolean("ptt_recording_switch", false);
    }

    private long getAvailableStorageMb() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Block size is widened to long before multiplying, so large volumes do not overflow int.
        // Example: 4096-byte blocks × 262144 free blocks = 1073741824 bytes, which is 1024 MB.
        return ((((long) statFs.getBlockSize()) * statFs.getAvailableBlocks()) / 1024) / 1024;
    }

    /**
     * Inserts the finished recording as a message with bodyType 18 and the file path as its body.
     * The sender is fromUser for group and unsaved-group calls, callNum for direction 1, and ""
     * otherwise. chatType is 2 when the recording was made while speaking, else 1. Nothing is
     * inserted unless the path is set, the duration is at least 0 and the file exists.
     */
    private void insertRecord(int lastStatus, CallRecord2 callResult) {
        String from = "";
        int numberType = 0;
        int chatType = 1;
        if (callResult.callMode == 1) {
            Log.d("CallController", "ptt group call");
            String groupName = CommonUtils.getCurrentGroupName();
            String groupMainNumber = "";
            String groupPerNumber = "";
            Cursor cursor = null;
            try {
                cursor = com.minotia.provider.message.MessageHelper.getInstance().queryWorkGroupThreads();
                if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                    groupMainNumber = "";
                } else {
                    groupMainNumber = cursor.getString(cursor.getColumnIndex("number"));
                    groupPerNumber = cursor.getString(cursor.getColumnIndex("user"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Uses the same current-work-group test as saveCallMessage, but compares the thread's
            // user against the local number.
            if (callResult.callNum.equals(groupName) || (TextUtils.isEmpty(groupName) && groupPerNumber.equals(CommonUtils.getLocalNumber()) && groupMainNumber.equals(callResult.callNum))) {
                numberType = 3;
            } else {
                numberType = 1;
            }
            from = this.fromUser;
        } else if (this.callNumberResolver.isUnsavedGroup(callResult)) {
            from = this.fromUser;
            numberType = 1;
        } else if (callResult.callDirection == 1) {
            from = callResult.callNum;
            numberType = 2;
        } else {
            numberType = 2;
        }
        if (lastStatus == CallStates.Status.LTESPEAK.ordinal()) {
            chatType = 2;
        }
        int duration = CommonUtils.getAudioDuration(this.recordPath);
        Log.d("CallController", "callInfo.callNum: " + callResult.callNum + ", recordPath: " + this.recordPath + "boxType: " + chatType + ", uid: " + from + ", chatType: " + "call" + ", numberType: " + numberType + ", duration: " + duration);
        if (this.recordPath != null && duration >= 0) {
            if (new File(this.recordPath).exists()) {
                Log.d("CallController", "insert record databases");
                com.minotia.provider.message.MessageHelper.getInstance().insertMessage(callResult.callNum, this.recordPath, 18, chatType, from, "call", CommonUtils.getLocalNumber(), numberType);
                return;
            }
            Log.d("CallController", "record file do not exist");
        }
    }

    /**
     * Each call starts a new Timer whose task runs on that timer's thread after delayTime
     * milliseconds. It releases the lock only if it is still held and hides the notification only
     * if acquireWakeLock showed it. Example: onWaiting calls acquireWakeLock and then this with
     * 8000 for a non-private incoming call.
     */
    public void scheduleWakeLockRelease(final int delayTime) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (CallController.this.wakeLock != null) {
                    if (CallController.this.wakeLock.isHeld()) {
                        CallController.this.wakeLock.release();
                        if(CallController.this.audioFocusHeld){
                            CustomNotifier.getInstance().hideNotification();
                            CallController.this.audioFocusHeld =false;
                        }
                        Log.d("CallController", " release delay ");
                    }
                }
            }
        }, (long) delayTime);
    }

    @Override
    public void onIdle(int lastStatus, CallRecord2 callRecord) {
        Log.d("CallController", "callstate onFloorIdleStatus");
        this.callState = CallStates.Status.LTEIDLE;
        if (DeviceInfo.getInstance().isGh65() && this.musicPaused) {
            MusicController.getInstance().resetMusic(this.context);
            this.musicPaused = false;
        }
        if (MinotiaApp.zenMode != 2) {
            playTone(true);
        }
        updateNotification(callRecord);
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            Log.d("CallController", "onFloorIdleStatus Lights Color");
            Settings.System.putInt(this.context.getContentResolver(), "lights_color", 0);
        }
        // Audio mode is left alone when isVariantA() is true or a Bluetooth headset is connected.
        // Otherwise it goes back to normal mode (0) after a 5000 ms delay.
        if (DeviceInfo.getInstance().isVariantA() || this.audioRouter.isBluetoothHeadsetConnected()) {
            Log.d("CallController", "X3 or bt is connected, audio mode not switch to MODE_NORMAL");
        } else {
            this.audioRouter.setAudioModeDelayed(0, 5000);
        }
        if (DeviceInfo.getInstance().isLowDensityDevice()) {
            try {
                // Blocks the calling thread for 500 ms before routing audio to the earpiece.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.audioRouter.routeToEarpiece();
        }
        stopRecord(lastStatus, callRecord);
    }

    /**
     * Asks the media scanner to index the recording so it appears in media listings.
     */
    public void scanMediaFile(Context context, String recordPath) {
        Uri uri = Uri.fromFile(new File(recordPath));
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
    }

    @Override
    public void onWaiting(CallRecord2 callRecord) {
        Log.d("CallController", "callstate onWaitingStatus, headset state = " + this.headsetState);
        int callMode = callRecord.callMode;
        this.callState = CallStates.Status.LTEWAITING;
        // A private call switches to Bluetooth audio when a headset is connected but not yet in
        // use.
        if (callMode == 3 && this.audioRouter.isBluetoothHeadsetConnected() && this.audioRouter.isBtConnectButNotUsed()) {
            Log.d("CallController", "detect bt sco");
            this.audioRouter.enterBtMode();
        }
        if (DeviceInfo.getInstance().isGh65() && callMode == 3 && this.audioManager.isMusicActive()) {
            MusicController.getInstance().pauseMusic(this.context);
            this.musicPaused = true;
        }
        if (callMode == 3 && callRecord.callDirection == 1) {
            acquireWakeLock();
            disableKeyguard();
        }
        // Incoming calls in other modes hold the wake lock for only 8 seconds, and only when
        // isFeatureSettingOn() is true.
        if (callRecord.callDirection == 1 && callMode != 3 && DeviceInfo.getInstance().isFeatureSettingOn()) {
            acquireWakeLock();
            scheduleWakeLockRelease(8000);
        }
        if (callMode == 3 && callRecord.callDirection == 1) {
            Log.d("CallController", " this is a LTE_CALL_MODE_CALL call, I will start ringer");
            RingerPlayer.getInstance().setTypes(RingerPlayer.StreamType.GOTA_STREAM_TYPE_RING, RingerPlayer.RingerType.GOTA_RINGER_TYPE_DEFAULT);
            RingerPlayer.getInstance().postStartRinger();
        }
        updateNotification(callRecord);
    }

    @Override
    public void onTempMessage(CallRecord2 callInfo, int tempMsgType) {
        Log.d("CallController", "onTempMsg(): tempMsgType = " + tempMsgType);
        if (tempMsgType == 14 && callInfo.callMode == 3 && callInfo.callDirection == 0 && MinotiaApp.getGotaSystem().getCurrentCallState() == CallStates.Status.LTEWAITING.ordinal()) {
            Log.d("CallController", "pxm this is a LTE_CALL_MODE_CALL call reback, I will start doudoudou...");
            RingerPlayer.getInstance().setTypes(RingerPlayer.StreamType.GOTA_STREAM_TYPE_VOICE_CALL, RingerPlayer.RingerType.GOTA_RINGER_TYPE_MO_RINGBACK);
            RingerPlayer.getInstance().postStartRinger();
        }
    }

    public CallStates.Status getCallState() {
        return this.callState;
    }

    @Override
    public void onSpeak(int lastStatus, CallRecord2 callRecord) {
        Log.d("CallController", "callstate onSpeakStatus");
        this.callState = CallStates.Status.LTESPEAK;
        this.audioRouter.turnOnAdaptSpeaker2();
        if (this.audioRouter.isBluetoothHeadsetConnected() && this.audioRouter.isBtConnectButNotUsed()) {
            Log.d("CallController", "detect bt sco");
            this.audioRouter.enterBtMode();
        }
        if (DeviceInfo.getInstance().isGh65() && this.audioManager.isMusicActive()) {
            MusicController.getInstance().pauseMusic(this.context);
            this.musicPaused = true;
        }
        if (MinotiaApp.zenMode != 2) {
            playTone(false);
        }
        // The short wake lock is taken only when isLowDensityDevice() or isT7() is true and the
        // feature setting is on. It is released after 5000 ms.
        if ((DeviceInfo.getInstance().isLowDensityDevice() || DeviceInfo.getInstance().isT7()) && DeviceInfo.getInstance().isFeatureSettingOn()) {
            acquireWakeLock();
            scheduleWakeLockRelease(5000);
        }
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            Log.d("CallController", "onSpeakStatus Lights Color");
            Settings.System.putInt(this.context.getContentResolver(), "lights_color", 1);
        }
        startRecord(lastStatus, callRecord);
        fromUser = "";
    }

    @Override
    public void onConnect(CallRecord2 callRecord) {
        Log.d("CallController", "callstate onConnectStatus");
        this.callState = CallStates.Status.LTECONNECT;
	        if (callRecord.callDirection == 1) {
	            releaseWakeLock();
	        }
        RingerPlayer.getInstance().postStopRinger();
        updateNotification(callRecord);
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            Log.d("CallController", "onConnectStatus Lights Color");
            Settings.System.putInt(this.context.getContentResolver(), "lights_color", 2);
        }
        // For callMode 3, audio moves from the speaker to the earpiece. onDefault switches it back
        // when the call ends.
        if (callRecord.callMode == 3) {
            if (DeviceInfo.getInstance().isGh65()) {
                if (!MinotiaApp.mIsHeadsetPlugged && this.audioRouter.isSpeakerOn()) {
                    Log.d("CallController", "GH650 duplex call voice change to earphone");
                    this.audioManager.setSpeakerphoneOn(false);
                }
            } else if (!this.audioRouter.isBluetoothHeadsetConnected() && this.audioRouter.isSpeakerOn() && !DeviceInfo.getInstance().isBoardRx03OrDj() && !DeviceInfo.getInstance().isRestrictedDevice()) {
                Log.d("CallController", "duplex call voice change to earphone");
                MinotiaApp.getInstance().changerSpeaker();
            }
        }
    }

    /**
     * Acquires the wake lock if it exists. If no notification is showing, it refreshes one and
     * sets audioFocusHeld so the matching release hides it.
     */
    public void acquireWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.acquire();
        }
        if(!CustomNotifier.getInstance().isShowing()){
            this.audioFocusHeld =true;
            CustomNotifier.getInstance().refreshNotification();
        }
        Log.d("CallController", " acquire ");
    }

    @Override
    @TargetApi(17)
    public void onListen(int lastStatus, CallRecord2 callRecord) {
        Log.d("CallController", "callstate onListenStatus");
        this.callState = CallStates.Status.LTELISTEN;
        if (this.audioRouter.isBluetoothHeadsetConnected() && this.audioRouter.isBtConnectButNotUsed()) {
            Log.d("CallController", "detect bt sco");
            this.audioRouter.enterBtMode();
        }
        this.audioRouter.turnOnAdaptSpeaker2();
        if ((DeviceInfo.getInstance().isGh65() || DeviceInfo.getInstance().isLowDensityDevice()) && DeviceInfo.getInstance().isFeatureSettingOn()) {
            	acquireWakeLock();
            scheduleWakeLockRelease(5000);
        }
        if (DeviceInfo.getInstance().isGh65() && this.audioManager.isMusicActive()) {
            MusicController.getInstance().pauseMusic(this.context);
            this.musicPaused = true;
        }
        if (MinotiaApp.zenMode != 2) {
            playTone(false);
        }
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            Log.d("CallController", "onListenStatus Lights Color");
            Settings.System.putInt(this.context.getContentResolver(), "lights_color", 2);
        }
        startRecord(lastStatus, callRecord);
        setFromUser(callRecord);
    }

    /**
     * Releases the wake lock only when it is held, and hides the notification only when
     * acquireWakeLock showed it.
     */
    public void releaseWakeLock() {
        Log.d("CallController", " have acquire  " + this.wakeLock.isHeld());
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            if(audioFocusHeld){
                CustomNotifier.getInstance().hideNotification();
                this.audioFocusHeld = false;
            }
            Log.d("CallController", " release ");
        }
    }
    @Override
    public void onDefault(int lastStatus, CallRecord2 callResult) {
        Log.d("CallController", "callstate onDefaultStatus");
        this.callState = CallStates.Status.LTEDEFAULT;
        int callMode = callResult.callMode;
        Log.d("CallController", "lastStatus\uff1a" + CallStates.Status.fromOrdinal(lastStatus));
        if (CallStates.Status.fromOrdinal(lastStatus) == CallStates.Status.UNDEFINE) {
            Log.d("CallController", "saved failed");
            return;
        }
        if (DeviceInfo.getInstance().isGh65() && this.musicPaused) {
            MusicController.getInstance().resetMusic(this.context);
            this.musicPaused = false;
        }
        if (callMode == 3 && callResult.callDirection == 1) {
            reenableKeyguard();
        }
        if (callMode == 3 && callResult.callDirection == 1) {
            releaseWakeLock();
        }
        if (callMode == 3 && CallStates.Status.fromOrdinal(lastStatus) == CallStates.Status.LTEWAITING) {
            RingerPlayer.getInstance().postStopRinger();
        }
        // Coming from the waiting state, only RingerPlayer can be playing, and it is stopped above
        // for callMode 3. Every other previous state stops the ToneNotifier ringer.
        if (CallStates.Status.fromOrdinal(lastStatus) != CallStates.Status.LTEWAITING) {
            ToneNotifier.getInstance().stopRinger();
        }
        // The lights are not reset after waiting or idle, because onIdle has already set them to
        // 0.
        if (CallStates.Status.fromOrdinal(lastStatus) != CallStates.Status.LTEWAITING && CallStates.Status.fromOrdinal(lastStatus) != CallStates.Status.LTEIDLE && !DeviceInfo.getInstance().isSupportedPhone()) {
            Log.d("CallController", "onDefaultStatus   Lights Color");
            Settings.System.putInt(this.context.getContentResolver(), "lights_color", 0);
        }
        saveCallMessage(lastStatus, callResult);
        updateNotification(callResult);
        // Reverses the earpiece switch made in onConnect for callMode 3, putting audio back on the
        // speaker when no wired or Bluetooth headset is in use.
        if (callMode == 3) {
            if (DeviceInfo.getInstance().isGh65()) {
                if (!MinotiaApp.mIsHeadsetPlugged && !this.audioRouter.isSpeakerOn()) {
                    Log.d("CallController", "GH650 duplex call end voice change to speaker");
                    this.audioManager.setSpeakerphoneOn(true);
                }
            } else if (!this.audioRouter.isBluetoothHeadsetConnected() && !this.audioRouter.isSpeakerOn()) {
                Log.d("CallController", "duplex call end voice change to speaker");
                MinotiaApp.getInstance().changerSpeaker();
            }
        }
        if (DeviceInfo.getInstance().isLowDensityDevice()) {
            this.audioRouter.routeToEarpiece();
        }
        Log.d("CallController", "onDefaultStatus(): check is need to join workgroup = " + callMode);
        MinotiaApp.getInstance().delayDetectIsNeedToSetWrokGroup();
        stopRecord(lastStatus, callResult);
    }

    /**
     * Starts an engine recording for group calls (callMode 1), callMode 0 calls and unsaved
     * groups. It requires isNormalScreenDevice(), the recording setting and at least 500 MB of
     * free storage, and a low-storage condition shows a toast. Example: at 14:03:27 with tag
     * "100_2003", the file is SAVE_PATH + "Record/<yyyyMMdd>/140327_100_2003.MP3".
     */
    public void startRecord(int lastStatus, CallRecord2 callResult) {
        Log.d("CallController", "startRecord--isOnRecoding " + this.isRecording);
        if (!DeviceInfo.getInstance().isNormalScreenDevice()) {
            Log.d("CallController", "do not support ptt record");
            return;
        }
        if (!isRecordingEnabled()) {
            Log.d("CallController", "do not need record");
            return;
        }
        // A speak/listen switch during an active recording stops and saves the current file first,
        // so each floor turn gets its own file.
        if (this.isRecording) {
            stopRecord(lastStatus, callResult);
            Log.w("CallController", "speak to listen, or listen to speak need stop record");
        }
        if (getAvailableStorageMb() < 500) {
            CommonUtils.showToast(this.context, R.string.ptt_record_storage_space_limited);
            Log.d("CallController", "storage space less than 500MB");
        } else if (callResult == null) {
            Log.d("CallController", "callInfo is null");
        } else if (callResult.callMode == 1 || callResult.callMode == 0 || this.callNumberResolver.isUnsavedGroup(callResult)) {
            String fileName = new SimpleDateFormat("HHmmss").format(Long.valueOf(System.currentTimeMillis())) + "_" + buildRecordTag(callResult) + ".MP3";
            String recordDir = Define.SAVE_PATH + "Record/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
            this.recordPath = recordDir + fileName;
            File voiceFile = new File(this.recordPath);
            // Creates the day's directory on first use.
            if (!voiceFile.exists()) {
                voiceFile.getParentFile().mkdirs();
            }
            if (MinotiaApp.getGotaSystem() != null) {
                MinotiaApp.getGotaSystem().startLTERecord(this.recordPath);
            }
            // Marked as recording even when the engine is unavailable, so a later stopRecord still
            // runs insertRecord, which checks that the file exists.
            this.isRecording = true;
        }
    }

    /**
     * Stops the engine recording, inserts the recording message and triggers a media scan, then
     * clears isRecording. A null record or an unsupported callMode returns while isRecording is
     * still true.
     */
    public void stopRecord(int lastStatus, CallRecord2 callResult) {
        if (DeviceInfo.getInstance().isNormalScreenDevice()) {
            Log.d("CallController", "stopRecord --isOnRecoding " + this.isRecording);
            if (this.isRecording) {
                if (callResult == null) {
                    Log.d("CallController", "wy--callinfo is null");
                    return;
                } else if (callResult.callMode == 1 || callResult.callMode == 0 || this.callNumberResolver.isUnsavedGroup(callResult)) {
                    if (MinotiaApp.getGotaSystem() != null) {
                        MinotiaApp.getGotaSystem().stopLTERecord();
                    }
                    insertRecord(lastStatus, callResult);
                    scanMediaFile(this.context, this.recordPath);
                    this.isRecording = false;
                } else {
                    return;
                }
            }
            return;
        }
        Log.d("CallController", "do not support ptt record");
    }
}
