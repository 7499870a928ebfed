/*
 * Shows the current call at the top of the screen: a title line (group or person), a status line,
 * an animated state icon and an elapsed-time counter. Call-state callbacks from CallController2
 * first set callState, then run updateSpeakListenIcon and updateNames. updateNames chooses which
 * numbers to resolve and starts a DisplayInfoLoader. Its background step fills in names, and its
 * UI-thread step calls refreshDisplay to write the views. onFinishInflate looks up the views and
 * registers the state, message, content and locale listeners, so callbacks find the views set.
 * emergType is static and shared by every instance; touches on some device types can open a
 * hang-up dialog.
 */
package com.minotia.main.call;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ElapsedTimer;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.call.MediaManager;

public class CallTopView extends RelativeLayout implements RegistController.AttachCallback, ElapsedTimer.TickListener, CallListeners.StateListener, CallListeners.TempMsgListener, MediaManager.StreamModeListener {
    /**
     * Shared by every instance. -10 means not set, also after resetEmergType(); onStreamModeChanged
     * stores 0 or -1, and every call-state callback except onTempMessage stores 1.
     */
    private static int emergType = -10;
    private TextView groupNameView;
    private TextView speakerNameView;
    private TextView elapseTimeView;
    /**
     * Timer that reports ticks back to onTick on this view; started in onConnect and cancelled in
     * onDefault.
     */
    private ElapsedTimer floorHelper;
    private Context context;
    /**
     * Group number of the last group call (modes 1 or 4), set in updateNames and reused by
     * ChangeObserver to redo the lookup.
     */
    private String lastCallNumber;
    /**
     * Record passed to the latest updateNames call; kept for ChangeObserver's lookup.
     */
    private CallRecord2 lastCallInfo;
    /**
     * Created only in the two-argument constructor, the one layout inflation calls; read in the
     * background lookup.
     */
    private ContactsDao nameResolver;
    /**
     * Drives both the icon choice and the status text; refreshDisplay reads it when a lookup
     * finishes, not when it starts.
     */
    private CallStates.Status callState;
    private ImageView speakListenIcon;
    /**
     * Kept so LTEDEFAULT can stop the running icon animation and drop it.
     */
    private AnimationDrawable animation;
    private ChangeObserver changeObserver;

    public CallTopView(Context context) {
        super(context);
        callState = CallStates.Status.UNDEFINE;
        animation = null;
        changeObserver = new ChangeObserver(null);
        this.context = context;
    }

    public CallTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        callState = CallStates.Status.UNDEFINE;
        animation = null;
        changeObserver = new ChangeObserver(null);
        this.context = context;
        nameResolver = new ContactsDao(context);
    }

    /**
     * Puts the shared emergType back to the not-set marker -10.
     */
    public static void resetEmergType() {
        emergType = -10;
    }

    /**
     * Registered on the message threads URI and its descendants; each change redoes the group-name
     * lookup while isPrivateCallActive holds, passing lastCallNumber as the group and no person.
     */
    private class ChangeObserver extends ContentObserver {

        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("CallTopView", " --onChange " + uri);
            Log.d("CallTopView", "mCallNum:" + lastCallNumber);
            if (isPrivateCallActive()) {
                startNameLookup(null, lastCallNumber, lastCallInfo);
            }
            super.onChange(selfChange, uri);
        }
    }

    /**
     * Carries one lookup request into the background task and comes back with mPersonName and
     * mGroupName filled in. Without a record, mType stays 0, so refreshDisplay takes the mode-0
     * branch.
     */
    private class DisplayInfo {
        String mPersonName;
        String mPersonNumber;
        String mGroupName;
        String mGroupNumber;
        int mType;
        CallRecord2 mCallInfo;

        public DisplayInfo(String personNumber, String groupNumber, CallRecord2 callInfo) {
            mPersonName = null;
            mPersonNumber = null;
            mGroupName = null;
            mGroupNumber = null;
            mPersonNumber = personNumber;
            mGroupNumber = groupNumber;
            if (callInfo != null) {
                mType = callInfo.callMode;
                mCallInfo = callInfo;
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground resolves names off the UI thread, and onPostExecute writes the
     * result to the views on the UI thread.
     */
    private class DisplayInfoLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return lookupDisplayInfo((DisplayInfo[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((DisplayInfo) result);
        }

        /**
         * A group name is fetched only for modes 1 or 4. Otherwise, or when nothing is found, the
         * temp_group string is used; for example, mode 0 with a group number still gets
         * temp_group. For the person, both sources are queried and a GroupInfo name from
         * nameResolver wins over an address-book contact.
         */
        protected DisplayInfo lookupDisplayInfo(DisplayInfo params[]) {
            DisplayInfo resultInfo = params[0];

            logDebug("wy--mGroupNumber" + resultInfo.mGroupNumber);
            if (resultInfo.mGroupNumber != null) {
                if (resultInfo.mType == 1 || resultInfo.mType == 4) {
                    resultInfo.mGroupName = GroupDataProvider.getInstance().getGroupName(resultInfo.mGroupNumber, 1);
                    logDebug("wy--resultInfo.mGroupName" + resultInfo.mGroupName);
                }
                if (resultInfo.mGroupName == null) {
                    resultInfo.mGroupName = context.getString(R.string.temp_group);
                }
            } else {
                resultInfo.mGroupName = context.getString(R.string.temp_group);
                logDebug("wy--resultInfo.mGroupName" + resultInfo.mGroupName);
            }
            if (resultInfo.mPersonNumber != null) {
                GroupInfo group = nameResolver.findPersonByNumber(resultInfo.mPersonNumber);
                ContactRecord contact = AddrBookHelper.getInstance().getAddrBookByNumber(resultInfo.mPersonNumber);
                if (group != null) {
                    resultInfo.mPersonName = group.getName();
                } else if (contact != null) {
                    resultInfo.mPersonName = contact.getName();
                }
            }
            return resultInfo;
        }

        /**
         * super.onPostExecute does nothing for AsyncTask; the work is refreshDisplay.
         */
        protected void applyResult(DisplayInfo result) {
            super.onPostExecute(result);
            refreshDisplay(result);
        }
    }

    /**
     * Picks title and status text by call mode (0, 1 or 4, 3) and the current callState. Any other
     * mode, or a null result, leaves the views unchanged apart from the icon update.
     */
    private void refreshDisplay(DisplayInfo result) {
        if (result != null) {
            logDebug("realUpdate mPersonName:" + result.mPersonName + ", mPersonNumber:" + result.mPersonNumber +
                    ", mGroupName:" + result.mGroupName + ", mGroupNumber:" + result.mGroupNumber);

            updateSpeakListenIcon(result.mCallInfo);
            if (result.mType == 0) {
                // Title fallback: resolved name, then a non-empty speakName from the record, then
                // the raw number.
                if (result.mPersonName != null) {
                    logDebug("mPersonName:" + result.mPersonName);
                    groupNameView.setText(result.mPersonName);
                } else if (result.mCallInfo != null && !TextUtils.isEmpty(result.mCallInfo.speakName)) {
                    groupNameView.setText(result.mCallInfo.speakName);
                } else {
                    groupNameView.setText(result.mPersonNumber);
                }
                groupNameView.setVisibility(VISIBLE);
                // callState is read now, so if the state changed while the lookup ran, the newer
                // state's text is shown.
                if (callState == CallStates.Status.LTELISTEN) {
                    speakerNameView.setText(R.string.pttcall_listen);
                } else if (callState == CallStates.Status.LTESPEAK) {
                    speakerNameView.setText(R.string.pttcall_speak);
                } else if (callState == CallStates.Status.LTEWAITING) {
                    speakerNameView.setText(R.string.connectings);
                } else if (callState == CallStates.Status.LTEIDLE) {
                    speakerNameView.setText(R.string.pttcall_idle);
                }
            } else if (result.mType == 1 || result.mType == 4) {
                if (result.mGroupName != null) {
                    logDebug("mGroupName:" + result.mGroupName);
                    groupNameView.setText(result.mGroupName);
                } else {
                    logDebug("mGroupNumber:" + result.mGroupNumber);
                    groupNameView.setText(result.mGroupNumber);
                }
                groupNameView.setVisibility(VISIBLE);
                // Only while listening does the status line show who is talking, falling back from
                // resolved name to speakName to number. Speaking shows the "me" string instead.
                if (callState == CallStates.Status.LTELISTEN) {
                    logDebug("info.mPersonName = " + result.mPersonName + " info.mPersonNumber = " + result.mPersonNumber);
                    if (result.mCallInfo != null)
                        logDebug("info.mCallInfo.mSpeakName:" + result.mCallInfo.speakName);

                    if (result.mPersonName != null) {
                        speakerNameView.setText(result.mPersonName);
                    } else if (result.mCallInfo != null && result.mCallInfo.speakName != null) {
                        speakerNameView.setText(result.mCallInfo.speakName);
                    } else {
                        speakerNameView.setText(result.mPersonNumber);
                    }
                } else if (callState == CallStates.Status.LTESPEAK) {
                    speakerNameView.setText(R.string.me);
                } else if (callState == CallStates.Status.LTEWAITING) {
                    speakerNameView.setText(R.string.connectings);
                } else if (callState == CallStates.Status.LTEIDLE) {
                    speakerNameView.setText(R.string.pttcall_idle);
                }
            } else if (result.mType == 3) {
                if (result.mPersonName != null) {
                    logDebug("realUpdate info.mPersonName=<" + result.mPersonName + ">");
                    groupNameView.setText(result.mPersonName);
                } else if (result.mCallInfo != null && !TextUtils.isEmpty(result.mCallInfo.speakName)) {
                    logDebug("realUpdate info.mCallInfo.mSpeakName=<" + result.mCallInfo.speakName + ">");
                    groupNameView.setText(result.mCallInfo.speakName);
                } else {
                    logDebug("realUpdate info.mPersonNumber=<" + result.mPersonNumber + ">");
                    groupNameView.setText(result.mPersonNumber);
                }
                groupNameView.setVisibility(VISIBLE);
                if (callState == CallStates.Status.LTEWAITING) {
                    // callDirection 0 (outgoing) shows calling out; any other value, or no record,
                    // shows calling in.
                    if (result.mCallInfo != null && result.mCallInfo.callDirection == 0) {
                        speakerNameView.setText(R.string.duplex_calling_out);
                    } else {
                        speakerNameView.setText(R.string.duplex_calling_in);
                    }
                } else if (callState == CallStates.Status.LTECONNECT) {
                    speakerNameView.setText(R.string.duplex_calling);
                }
            }
        }
    }

    private void logDebug(String text) {
        Log.d("CallTopView", text);
    }

    /**
     * Argument order is person number, then group number; either may be null, and the loader skips
     * the lookups whose number is null.
     */
    private void startNameLookup(String mPersonNumber, String mGroupNumber, CallRecord2 callInfo) {
        new DisplayInfoLoader().execute(new DisplayInfo[]{new DisplayInfo(mPersonNumber, mGroupNumber, callInfo)});
    }

    private void setLayoutVisible(boolean enable) {
        logDebug("updateTopViewLayout(): open = " + enable);
        if (enable) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Not cancelable, so the user must pick Yes or No. Yes hangs up and asks the app to check the
     * work group; without a GotaSystem, it only closes the dialog.
     */
    private void showHangupDialog() {
        AlertDialog dialog = new AlertDialog.Builder(ActivityHolder.getActivity(), R.style.CommonDialogTheme)
                .setTitle(R.string.hungup_private_call_dialog_tile)
                .setMessage(R.string.hungup_private_call_dialog_content)
                .setCancelable(false)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CallTopView", "huangup");
                        GotaSystem gotaCore = MinotiaApp.getGotaSystem();
                        if (gotaCore != null) {
                            gotaCore.hangupLTEPrivateCall();
                            MinotiaApp.getInstance().delayDetectIsNeedToSetWrokGroup();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Decides which numbers to resolve. Mode 0 resolves callNum as the person in LISTEN, SPEAK,
     * WAITING and IDLE, and does no lookup in other states such as CONNECT. Modes 1 and 4 resolve
     * callNum as the group, and speakNum as the person only while listening. For example, mode 1
     * in LISTEN with callNum G and speakNum P looks up (P, G). Mode 3 looks up callNum in every
     * state.
     */
    private void updateNames(CallRecord2 callInfo) {
        logDebug("updateGroupAndSpeakerName");
        logDebug("callInfo.mCallMod = " + callInfo.callMode);
        logDebug("callInfo.mCallNum = " + callInfo.callNum);
        logDebug("callInfo.mSpeakNum = " + callInfo.speakNum);
        logDebug("callInfo.mSpeakName = " + callInfo.speakName);
        logDebug("mCurrentCallState = " + CallStates.Status.describe(callState.ordinal()));
        lastCallInfo = callInfo;
        if (callInfo.callMode == 0) {
            if (callState == CallStates.Status.LTELISTEN) {
                startNameLookup(callInfo.callNum, null, callInfo);
            } else if (callState == CallStates.Status.LTESPEAK) {
                startNameLookup(callInfo.callNum, null, callInfo);
            } else if (callState == CallStates.Status.LTEWAITING) {
                startNameLookup(callInfo.callNum, null, callInfo);
            } else if (callState == CallStates.Status.LTEIDLE) {
                startNameLookup(callInfo.callNum, null, callInfo);
            }
        } else if (callInfo.callMode == 1 || callInfo.callMode == 4) {
            if (callState == CallStates.Status.LTELISTEN) {
                startNameLookup(callInfo.speakNum, callInfo.callNum, callInfo);
            } else if (callState == CallStates.Status.LTESPEAK) {
                startNameLookup(null, callInfo.callNum, callInfo);
            } else if (callState == CallStates.Status.LTEWAITING) {
                startNameLookup(null, callInfo.callNum, callInfo);
            } else if (callState == CallStates.Status.LTEIDLE) {
                startNameLookup(null, callInfo.callNum, callInfo);
            }
            // Updated in every state for group calls, even when no lookup was started.
            lastCallNumber = callInfo.callNum;
        } else if (callInfo.callMode == 3) {
            startNameLookup(callInfo.callNum, null, callInfo);
        }
    }

    /**
     * True only when a GotaSystem exists, its current call is mode 1, and its reported state is
     * not LISTEN; the state int is compared against the enum ordinal.
     */
    private boolean isPrivateCallActive() {
        boolean isPrivateCallActive = false;
        GotaSystem gotaCore = MinotiaApp.getGotaSystem();
        if (gotaCore != null) {
            int callStatus = gotaCore.getCurrentCallState();
            logDebug("callStatus " + callStatus);
            CallRecord2 callInfo = (CallRecord2) gotaCore.getLTECurrentCallInfo();
            if (callInfo != null && callInfo.callMode == 1) {
                if (callStatus != CallStates.Status.LTELISTEN.ordinal()) {
                    isPrivateCallActive = true;
                }
            }
        }
        return isPrivateCallActive;
    }

    @SuppressLint("ResourceType")
    private void updateSpeakListenIcon(CallRecord2 callInfo) {
        if (callInfo != null) {
            Log.d("CallTopView", "updateSpeakListenImg()");
            int callMode = callInfo.callMode;
            switch (callState) {
                case LTEWAITING:
                    if (callMode == 1 || callMode == 0 || callMode == 4) {
                        speakListenIcon.setImageResource(R.drawable.waiting_status_small);
                    } else if (callMode == 3) {
                        speakListenIcon.setImageResource(R.drawable.duplex_call_small);
                    }
                    break;
                case LTEDEFAULT:
                    if (animation != null) {
                        animation.stop();
                        animation = null;
                    }
                    return;
                case LTELISTEN:
                    speakListenIcon.setImageResource(R.drawable.listen_status_small);
                    break;
                case LTESPEAK:
                    speakListenIcon.setImageResource(R.drawable.speak_status_small);
                    break;
                case LTEIDLE:
                    speakListenIcon.setImageResource(R.drawable.idle_status_small);
                    break;
                default:
                    break;
            }
            // Any AnimationDrawable now in the icon becomes the tracked animation and is started,
            // in every state except LTEDEFAULT.
            if ((speakListenIcon.getDrawable() instanceof AnimationDrawable)) {
                animation = (AnimationDrawable) speakListenIcon.getDrawable();
            }
            if (animation != null) {
                animation.start();
            }
        }
    }

    /**
     * True when the system reports a PTT call in progress and the current record is mode 0 or mode
     * 3; false without a GotaSystem.
     */
    private boolean canHangUpPrivateCall() {
        boolean isNeedToHangUp = false;
        GotaSystem gotaCore = MinotiaApp.getGotaSystem();
        if (gotaCore != null) {
            CallRecord2 callInfo = (CallRecord2) gotaCore.getLTECurrentCallInfo();
            isNeedToHangUp = gotaCore.isInPttCalling() && (callInfo.callMode == 0 || callInfo.callMode == 3);
        }
        return isNeedToHangUp;
    }

    /**
     * Result 0 stores 0 and shows the success text; -1 stores -1 and shows the failure text. Any
     * other value changes neither. In every case the icon is replaced, the title is hidden and the
     * layout is shown.
     */
    @Override
    public void onStreamModeChanged(int resultType) {
        if (resultType == 0) {
            emergType = 0;
            speakerNameView.setText(R.string.alarm_success);
        } else if (resultType == -1) {
            emergType = -1;
            speakerNameView.setText(R.string.alarm_fail);
        }
        speakListenIcon.setImageResource(R.drawable.message_fail);
        groupNameView.setVisibility(GONE);
        setLayoutVisible(true);
    }

    public static int getEmergType() {
        return emergType;
    }

    @Override
    public void onIdle(int oldStatus, CallRecord2 callInfo) {
        logDebug("onFloorIdleStatus");
        // Marks a call-state update in the shared emergType; each state callback below does the
        // same.
        emergType = 1;
        groupNameView.setVisibility(VISIBLE);
        callState = CallStates.Status.LTEIDLE;
        updateSpeakListenIcon(callInfo);
        updateNames(callInfo);
    }

    @Override
    public void onTick(long elapsedTime) {
        Log.d("CallTopView", " onTickForCallTimeElapsed " + elapsedTime);
        elapseTimeView.setVisibility(VISIBLE);
        elapseTimeView.setText(DateUtils.formatElapsedTime(elapsedTime));
    }

    @Override
    public void onWaiting(CallRecord2 callInfo) {
        logDebug("onWaitingStatus");
        emergType = 1;
        groupNameView.setVisibility(VISIBLE);
        callState = CallStates.Status.LTEWAITING;
        // Clears the old title so it is not shown while the new lookup runs; the layout becomes
        // visible only after the lookup is started.
        groupNameView.setText(null);
        updateNames(callInfo);
        updateSpeakListenIcon(callInfo);
        setLayoutVisible(true);
    }

    @Override
    public void onTempMessage(CallRecord2 callInfo, int speakType) {
        Log.d("CallTopView", "onTempMsg(): tempMsgType = " + speakType);
        if (speakType == 10) {
            if (callInfo.callMode == 1 || callInfo.callMode == 4) {
                if (MinotiaApp.getGotaSystem() != null && MinotiaApp.getGotaSystem().getCurrentCallState() == CallStates.Status.LTELISTEN.ordinal()) {
                    updateNames(callInfo);
                }
            } else if (callInfo.callMode == 3) {
                Log.d("CallTopView", "update ptt call hold info ,call number：" + callInfo.callNum);
            }
        }
    }

    @Override
    public void onSpeak(int oldCallState, CallRecord2 callInfo) {
        logDebug("onSpeakStatus");
        emergType = 1;
        groupNameView.setVisibility(VISIBLE);
        callState = CallStates.Status.LTESPEAK;
        updateSpeakListenIcon(callInfo);
        updateNames(callInfo);
    }

    @Override
    public void onConnect(CallRecord2 record) {
        logDebug("onConnectStatus");
        emergType = 1;
        groupNameView.setVisibility(VISIBLE);
        callState = CallStates.Status.LTECONNECT;
        updateSpeakListenIcon(record);
        // The elapsed-time counter starts on connect and runs until onDefault cancels it.
        floorHelper.start();
        updateNames(record);
    }

    @Override
    public void onListen(int oldCallState, CallRecord2 callInfo) {
        logDebug("onListenStatus");
        emergType = 1;
        groupNameView.setVisibility(VISIBLE);
        callState = CallStates.Status.LTELISTEN;
        updateSpeakListenIcon(callInfo);
        updateNames(callInfo);
    }

    @Override
    public void onDefault(int oldStatus, CallRecord2 callInfo) {
        logDebug("onDefaultStatus");
        emergType = 1;
        callState = CallStates.Status.LTEDEFAULT;
        updateSpeakListenIcon(callInfo);
        setLayoutVisible(false);
        floorHelper.cancel();
        elapseTimeView.setVisibility(GONE);
    }

    @Override
    public boolean onAttachFailed(PubDefine.Flags flag) {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }
        return true;
    }

    @Override
    public void onAttachSuccess() {
        // Stream-mode results reach onStreamModeChanged only after this registration.
        MediaManager.getInstance().addStreamListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        groupNameView = (TextView) this.findViewById(R.id.group_name);
        speakerNameView = (TextView) this.findViewById(R.id.speaker_name);
        elapseTimeView = (TextView) this.findViewById(R.id.elapse_time);
        speakListenIcon = (ImageView) this.findViewById(R.id.speak_listen_image);
        // The views are looked up before the listeners are registered, so any callback finds them
        // set.
        floorHelper = new ElapsedTimer(this);
        CallController2.getInstance().addStateListener(this);
        CallController2.getInstance().addTempMsgListener(this);
        RegistController.getInstance().addCallback(this);
        // Selected state lets long single-line text scroll as a marquee if the layout enables it.
        groupNameView.setSelected(true);
        speakerNameView.setSelected(true);
        elapseTimeView.setVisibility(GONE);
        if (DeviceInfo.getInstance().isLowDensityDevice()) {
            groupNameView.setFocusable(false);
            speakerNameView.setFocusable(false);
        }
        // Watches the message threads table so ChangeObserver can refresh the group name.
        context.getContentResolver().registerContentObserver(MessageProviderHelper.THREADS_URI, true, changeObserver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(localeReceiver, intentFilter);
    }

    /**
     * After a locale change, the icon and names are rebuilt from the current call record so that
     * resource strings reload in the new language.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_LOCALE_CHANGED) && MinotiaApp.getGotaSystem() != null) {
                CallRecord2 callRecord2 = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
                if (callRecord2 != null) {
                    updateSpeakListenIcon(callRecord2);
                    updateNames(callRecord2);
                }
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isSwitchWorkGroupPage = false;
        if ((!DeviceInfo.getInstance().isSupportedByFeatures() && DeviceInfo
                .getInstance().isSupportedPhone())
                || DeviceInfo.getInstance().isSpecialBoardDevice()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && canHangUpPrivateCall()) {
                showHangupDialog();
            }
            isSwitchWorkGroupPage = false;
        } else {
            isSwitchWorkGroupPage = super.onTouchEvent(event);
        }
        return isSwitchWorkGroupPage;
    }
}
