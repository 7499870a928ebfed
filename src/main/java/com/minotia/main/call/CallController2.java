/*
 * A process-wide Handler singleton that checks, places and hangs up push-to-talk LTE calls through
 * GotaSystem. It turns the system's asynchronous call-status, call-event and alarm-text messages
 * into listener callbacks, toasts, tones and call-log entries. Placing a call runs
 * checkCallAllowed, then either starts the call at once or hangs up the current call and caches
 * the request in pendingCall. handleMessage replays that cached request when a status event
 * reports the default or undefined state. Alarm text stops calls and speech, speaks the text
 * twice, shows a blocking dialog and ends when speech finishes or a length-based timeout fires.
 * init must run before anything that uses the context, and registerToSystem before any event can
 * arrive.
 */
package com.minotia.main.call;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.common.CommonUtils;
import com.minotia.common.ToneNotifier;
import com.minotia.speaker.common.SpeakCallback;
import com.minotia.speaker.common.SpeakerManager;
import com.minotia.support.LedLightManager;
import com.cyvolio.model.BluetoothHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.Event;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.StatePair;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.call.CallTypeUtil;
import com.cyvolio.minotia.system.location.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends Handler so that GotaSystem events and the class's own delayed actions (hangup, deferred
 * idle notification, alarm dialog and alarm timeout) are all delivered through handleMessage.
 */
public class CallController2 extends  Handler{
    /**
     * Created at class load; the constructor needs MinotiaApp.getInstance() to exist by then.
     * Handler's no-arg constructor binds to the Looper of the loading thread.
     */
    private static CallController2 instance = new CallController2();
    private CallController2(){
        // Fills the shared CallRecordRegistry with the cause entries that the last branch of the
        // temp-event handler looks up by event type and cause.
        BtruncCauseTable.registerCauses(CallRecordRegistry.getInstance());
        // Kept for checkCallAllowed, which refuses calls while the phone's telephony call state is
        // not idle.
        telephonyManager = (TelephonyManager) MinotiaApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static CallController2 getInstance() {
        return instance;
    }

    /**
     * Puts a comma after every entry, including the last: ["100","200"] gives "100,200," and an
     * empty list gives "". The comma is what later sends startLteCall down the temporary-group
     * path, and String.split drops the trailing empty item.
     */
    private String joinNumbers(ArrayList<String> nument) {
        final String mSeparator = ",";
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < nument.size(); i++) {
            list.append(nument.get(i));
            list.append(mSeparator);
        }
        logDebug("string: " + list.toString());
        return list.toString();
    }

    /**
     * Builds the temporary-group body that startLteCall sends: Num holds the count, and each
     * number becomes one UDN element with groupType as utype. For ["100","200"] and type 1 the
     * result has Num="2" and two UDN lines, each ended with CRLF; numbers are appended as they
     * are.
     */
    private String buildGroupXml(List<String> groups, int groupType) {
        int num = groups.size();
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\"?>");
        xml.append("\r\n");
        xml.append("<ptttempgrpinfolist Num=\"");
        xml.append(num);
        xml.append("\">");
        xml.append("\r\n");
        for (int i = 0; i < num; i++) {
            xml.append("<UDN utype=\"");
            xml.append(groupType);
            xml.append("\">");
            xml.append(groups.get(i));
            xml.append("</UDN>");
            xml.append("\r\n");
        }
        xml.append("</ptttempgrpinfolist>");
        logDebug("xml: " + xml.toString());
        return xml.toString();
    }

    /**
     * bGetExitCallFromInComing comes from the most recent getExistCallInfo. When the existing call
     * was known only from incoming-call info, the hangup is posted 500 ms later as
     * MSG_WHAT_HANGUPCALL; otherwise it runs now. A status event that arrives before the delay
     * ends cancels this message and hangs up directly.
     */
    private void hangupCurrentCall(int mode) {

        Log.i("CallReceiver","~~~tester hangupCurrentCall type: "+mode+"  bGetExitCallFromInComing ="+bGetExitCallFromInComing);
        if (bGetExitCallFromInComing){
            Message hangupDelayMsg =obtainMessage();
            hangupDelayMsg.what = MSG_WHAT_HANGUPCALL;
            hangupDelayMsg.arg1 = mode;
            sendMessageDelayed(hangupDelayMsg,500);
        }else {
            hangupCall(mode);
        }
    }

    // mode: 1 group call, 2 private call, 3 temporary group call
    private void hangupCall(int mode) {

        Log.i("CallReceiver","~~~tester huangup call type is: "+mode);
        // Any other mode value hangs nothing up.
        if (mode == 1) {
            gotaSystem.hangupLTEGroupCall();
        } else if (mode == 2) {
            gotaSystem.hangupLTEPrivateCall();
        } else if (mode == 3) {
            gotaSystem.hangupLTETempGrpCall();
        }
    }

    /**
     * Only one request is cached, so a later one overwrites it. needStartCall tells handleMessage
     * to replay the request when the current call ends. Zeroing lastPlaceCallClock lets that
     * replay pass verifyCallInterval even within a second of this attempt.
     */
    private void cacheCall(String num, int mode) {
        pendingCall.num = num;
        pendingCall.mode = mode;
        logDebug("cacheCall, num is :" + num + "call mode is: " + mode);
        needStartCall = true;
        lastPlaceCallClock = 0;
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast (or only logs) and
     * returns false. The order is: no system, service state not 0, alarm being spoken, empty
     * number, phone call in progress, and 1000 ms or less since the last accepted attempt. Only
     * after these is an existing call compared with the requested mode; true lets placeCall
     * proceed, hanging up first if needed.
     */
    private boolean checkCallAllowed(String num, int mode, int notifyMode) {

        // Picks up the system lazily if registerToSystem has not run yet.
        if (gotaSystem == null) {
            gotaSystem = MinotiaApp.getGotaSystem();
        }
        if (gotaSystem == null) {
            // Asks the app to start the service so that a later attempt can find a system.
            MinotiaApp.getInstance().startService();
            CommonUtils.showToast(context, R.string.pttcall_lte_service_fail);
        } else if ((gotaSystem.getCurrentServiceState() != 0)) {
            CommonUtils.showToastOnMainThread(context, R.string.pttcall_lte_unregister,0);
            logDebug("gota not register.");
        } else if (gotaSystem.getAlarmSpeakTag()) {
            logDebug("alarm message speaking\uff0ccann't make call");
        } else if (num == null || num.isEmpty()) {
            logDebug("mode: "+mode );
            if(mode == 1){
                CommonUtils.showToastOnMainThread(context, R.string.no_group_num,0);
            }else{
                CommonUtils.showToastOnMainThread(context, R.string.person_num_is_empty,0);
            }
            logDebug("num is null");
        } else if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            CommonUtils.showToast(context, R.string.pttcall_in_telephony_call);
            logDebug("in telephony call");
        } else if (!verifyCallInterval()) {
            CommonUtils.showToast(context, R.string.pttcall_lte_time_interval);
            logDebug("time is too short.");
        } else {
            // Example: during a group call (mode 1), a new mode 1 request returns false with no
            // toast, while a request with any other mode returns true and placeCall then hangs up
            // the group call.
            CallRecord2 callInfo = getExistCallInfo();
            if (callInfo != null) {
                // call modes: 0 private, 1 group, 3 duplex private, 4 temporary group
                if (callInfo.callMode == 0
                        || callInfo.callMode == 3) {
                    logDebug("current is in private call");
                    // In a private or duplex private call, only a mode 4 request goes through.
                    if (mode != 4) {
                        CommonUtils.showToast(context, R.string.pttcall_lte_conversation);
                        return false;
                    }
                } else if (callInfo.callMode == 1) {
                    logDebug("current is in group call");
                    if (mode == 1) {
                        logDebug("current is in group call, can not make a group call");
                        return false;
                    }
                } else if (callInfo.callMode == 4) {
                    // Direction 0, which getExistCallInfo also gives to records built from
                    // incoming-call info, refuses every request; any other direction refuses modes
                    // 4 and 1.
                    if (callInfo.callDirection == 0) {
                        CommonUtils.showToast(context, R.string.pttcall_lte_temp);
                        return false;
                    } else {
                        if (mode == 4
                                || mode == 1) {
                            CommonUtils.showToast(context, R.string.pttcall_lte_temp);
                            return false;
                        }
                    }
                }
            }
            return true;

        }
        return false;
    }


    /**
     * Static so that the static show and dismiss methods can reach it; at most one dialog is kept,
     * and a new one replaces the old.
     */
    private static AlertDialog alarmDialog = null;
    /**
     * Last status event's states and record; listeners added later are replayed these, and the
     * temp-event handler reads newState for cause 9.
     */
    private int oldState;
    private int newState;
    private CallRecord2 callInfo;
    /**
     * Set by init; toasts, call logs and setAlarmVolume use it, so init must run first.
     */
    private Context context;

    /**
     * Needs a foreground activity from ActivityHolder. When a GotaSystem instance exists, its
     * alarm speak tag must still be set, so a dialog posted after the alarm has ended is not
     * shown. The static alarmText supplies the message, the user cannot cancel the dialog, and
     * finishAlarm dismisses it.
     */
    public static void showAlarmDialog() {
        if(ActivityHolder.getActivity() == null){
            Log.e("CallReceiver","showDialog top activity is null ");
            return;
        }

        GotaSystem system = GotaSystem.getInstance();
        if (system != null && !system.getAlarmSpeakTag()) {
            Log.e("CallReceiver","showDialog speak tag is false");
            return;
        }
        dismissAlarmDialog();
        Log.d("CallReceiver","start to show alarm dialog " + ActivityHolder.getActivity());
        alarmDialog = new AlertDialog.Builder(ActivityHolder.getActivity())
                .setTitle(R.string.alarm_speaking_text).setMessage(alarmText)
                .setCancelable(false)
                .setPositiveButton(null, null).setNegativeButton(null, null).create();
        alarmDialog.setCanceledOnTouchOutside(false);
        alarmDialog.show();
        // Gravity is set after show(), on the window that the dialog created.
        alarmDialog.getWindow().setGravity(Gravity.CENTER);
    }
    public static void dismissAlarmDialog() {
        if (alarmDialog != null) {
            alarmDialog.dismiss();
            alarmDialog = null;
        }
    }
    /**
     * Cancels a previous alarm's timers so that only the newest text controls the dialog and the
     * timeout.
     */
    private void startAlarmSpeak(String text) {
        SpeakerManager.getInstance().stop();
        removeMessages(MSG_WHAT_SPEAK_FAIL);
        removeMessages(MSG_WHAT_POST_ALARM_SPEAK);
        alarmText = text;
        SpeakCallback callback = new SpeakCallback() {

            @Override
            public void onStart() {
                logDebug("Alarm Message speake start for e700");
                // The dialog appears 2000 ms after speech starts; finishAlarm removes this message
                // if speech ends sooner.
                sendEmptyMessageDelayed(MSG_WHAT_POST_ALARM_SPEAK, 2000);
            }

            @Override
            public void onFinish() {
                logDebug("Alarm Message speake finished for e700");
                finishAlarm();
            }

            // onError only logs, so in that case the MSG_WHAT_SPEAK_FAIL timer posted below ends
            // the alarm.
            @Override
            public void onError(String error) {
                logDebug("Alarm Message speake error for e700");
            }
        };
        // The text is spoken twice, each copy followed by a space.
        String repeatedText = repeatText(text,2);
        SpeakerManager.getInstance().speakWithCallback(repeatedText, false, callback);
        // fallback in case the speaker never reports completion
        sendEmptyMessageDelayed(MSG_WHAT_SPEAK_FAIL, calculateSpeakTime(text) * 2 + 4000);
    }

    /**
     * Kept in insertion order without duplicates; dispatch iterates a copy, so callbacks may add
     * or remove state listeners.
     */
    private ArrayList<CallListeners.StateListener> stateListeners = new ArrayList<CallListeners.StateListener>();
    /**
     * Iterated directly by notifyTempMessage, without a copy.
     */
    private ArrayList<CallListeners.TempMsgListener> tempMsgListeners = new ArrayList<CallListeners.TempMsgListener>();


    /**
     * Registers one CallController as both state listener and temp-message listener, and an LED
     * manager as a state listener; each state listener is sent the stored state immediately.
     */
    public void init(Context context) {
        this.context = context;
        CallController controller = new CallController(context);
        addStateListener(controller);
        addStateListener(new LedLightManager(context));
        addTempMsgListener(controller);
    }

    public void addStateListener(CallListeners.StateListener listener) {
        // A new listener is told the last stored transition at once; before any status event that
        // is oldState 0, newState 0 and a null record.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            notifyListener(listener, oldState, newState, callInfo);
        }
    }

    public void addTempMsgListener(CallListeners.TempMsgListener listener) {
        if (!tempMsgListeners.contains(listener)) {
            tempMsgListeners.add(listener);
            logDebug("setTempMsgListener add " + listener + ", list size " + tempMsgListeners.size());
        }
    }

    private GotaSystem gotaSystem;

    /**
     * Routes status events and temp events to this handler, and alarm text only when the
     * DeviceInfo check passes; the system is also kept for later calls. A null system changes
     * nothing.
     */
    public void registerToSystem(GotaSystem system) {
        if (system != null) {
            Log.d("CallReceiver","registerToSystem");
            system.registerForCallStatusEvent(this, MSG_WHAT_CTST_CALLSTATUS, null);
            system.registerForCallTempEvent(this, MSG_WHAT_CALLTEMPEVENT, null);
            if (DeviceInfo.getInstance().isE700()) {
                system.registerForAlarmMessageReceiver(this, MSG_WHAT_ALARMMESSAGE, null);
            }
            gotaSystem = system;
        } else {
            Log.e("CallReceiver","GotaSystem is null");
        }
    }

    /**
     * Any pending deferred notification is dropped first. A LISTEN-to-IDLE change is held for
     * delayMs (800 ms) and delivered by MSG_WAHT_NOTIFYSTATUS_DELAY, so if another change arrives
     * in that time the idle notification is never sent. Every other change reaches all listeners
     * at once.
     */
    private void notifyStateChanged(int oldState, int newState, CallRecord2 callInfo) {

        removeMessages(MSG_WAHT_NOTIFYSTATUS_DELAY);
        if (CallStates.Status.LTELISTEN.ordinal() == oldState && CallStates.Status.LTEIDLE.ordinal() == newState) {
            Message msg = obtainMessage(MSG_WAHT_NOTIFYSTATUS_DELAY, callInfo);
            sendMessageDelayed(msg, delayMs);
        } else {
            final ArrayList<CallListeners.StateListener> list = new ArrayList<>();
            list.addAll(stateListeners);
            for (CallListeners.StateListener listener : list) {
                notifyListener(listener, oldState, newState, callInfo);
            }
        }
    }

    /**
     * Picks one callback by the new state, and LTEDEFAULT also clears callFlag before the listener
     * runs. A state with no matching branch, such as UNDEFINE, notifies nothing.
     */
    private void notifyListener(CallListeners.StateListener listener, int oldState, int newState, CallRecord2 callInfo) {
        if (listener == null) {
            Log.d(TAG,"but now listener is null.");
        } else {
            logDebug("notifyStateChanged listener is " + listener.getClass().getSimpleName() + ", oldState=" + oldState + ", newState="
                    + newState + ", listener size:" + stateListeners.size());
            if (newState == CallStates.Status.LTEDEFAULT.ordinal()) {
                CallController2.getInstance().setCallFlag(false);
                listener.onDefault(oldState, callInfo);
            } else if (newState == CallStates.Status.LTEWAITING.ordinal()) {
                listener.onWaiting(callInfo);
            } else if (newState == CallStates.Status.LTECONNECT.ordinal()) {
                listener.onConnect(callInfo);
            } else if (newState == CallStates.Status.LTEIDLE.ordinal()) {
                listener.onIdle(oldState, callInfo);
            } else if (newState == CallStates.Status.LTELISTEN.ordinal()) {
                listener.onListen(oldState, callInfo);
            } else if (newState == CallStates.Status.LTESPEAK.ordinal()) {
                listener.onSpeak(oldState, callInfo);
            }
        }
    }

    /**
     * Called for temp events 10 and 14, with the record carried in the event payload.
     */
    private void notifyTempMessage(CallRecord2 callRecord, int event) {
        for (int i = 0; i < tempMsgListeners.size(); i++) {
            tempMsgListeners.get(i).onTempMessage(callRecord, event);
        }
    }

    /**
     * Message codes for this handler; delayMs is the idle-notification delay in milliseconds.
     */
    private static final int MSG_WHAT_POST_ALARM_SPEAK = 6;
    private static final int MSG_WHAT_SPEAK_FAIL = 5;
    private static final int MSG_WHAT_ALARMMESSAGE = 4;
    private static final int delayMs = 800;
    private static final int MSG_WHAT_CTST_CALLSTATUS = 1;
    private static final int MSG_WHAT_CALLTEMPEVENT = 2;
    private static final int MSG_WAHT_NOTIFYSTATUS_DELAY = 3;
    private static final int MSG_WHAT_HANGUPCALL = 7;
    private static String alarmText = null;
    private static final String TAG = "CallReceiver";
    private TelephonyManager telephonyManager = null;
    private boolean alarmSpeaking = false;
    /**
     * Set from outside this class; cleared only when a listener is notified of LTEDEFAULT.
     */
    private boolean callFlag= false;
    public void setCallFlag(boolean callFlag) {
        this.callFlag = callFlag;
    }

    public boolean isCallFlag() {
        return callFlag;
    }


    /**
     * Runs on this handler's Looper for all the codes above; unknown codes are ignored.
     */
    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_WHAT_CTST_CALLSTATUS: {
                // The system delivers a StatePair in userObj, holding the from and to states and
                // the call record.
                AsyncResult statusResult = (AsyncResult) msg.obj;
                StatePair pair = (StatePair) statusResult.userObj;
                int oldState = pair.from.ordinal();
                int newState = pair.to.ordinal();
                CallRecord2 callInfo = pair.listener;
                logDebug("received CallStatusEvent: oldState:" + oldState + ",newState:" + newState + ",callInfo:" + callInfo);

                // Without a record, the stored state is left unchanged and listeners hear nothing.
                if (callInfo == null) {
                    logDebug("callInfo==null !!!!!!!!!!!!!!");
                    break;
                }
                this.oldState = oldState;
                this.newState = newState;
                this.callInfo = callInfo;

                notifyStateChanged(oldState, newState, callInfo);
                if (newState == CallStates.Status.LTEDEFAULT.ordinal() || newState == CallStates.Status.UNDEFINE.ordinal()) {
                    // The ended call leaves its call-log row; a missed one (trace status 4) leaves
                    // it with event 25.
                    if (callInfo.traceStatus != 4) {
                        callInfo.saveCallLog(false, context);
                    }
                    // The cached request is replayed with service 0 once the previous call reaches
                    // the default or undefined state, and it goes through checkCallAllowed again.
                    if (needStartCall) {
                        needStartCall = false;
                        logDebug("~~~~~restart cache call");
                        placeCall(pendingCall.num,pendingCall.mode,0);
                    }
                } else {
                    // A cached request is waiting while the call is in some other state, so any
                    // delayed hangup is cancelled and the call is hung up now according to its
                    // mode.
                    if (needStartCall) {
                        logDebug("~~~~~mIsNeedStartCall is true, but hungup now!");
                        removeMessages(MSG_WHAT_HANGUPCALL);
                        hangupOngoingCall();
                    }
                }

                break;
            }
            case MSG_WHAT_CALLTEMPEVENT: {
                AsyncResult tempEventResult = (AsyncResult) msg.obj;
                if (tempEventResult != null) {
                    Event event = (Event) tempEventResult.userObj;
                    if (event != null) {
                        logDebug("received CallTempEvent: " + event);
                        int eventType = event.eventType;
                        // Event types and causes below are matched as plain numbers from the
                        // system; each branch shows a toast, plays the floor busy tone, logs, or
                        // forwards the record.
                        if (eventType == 22) {
                            logDebug("show Floor TimeOut Notification:" + ((Integer) (event.payload)).intValue());
                            CommonUtils.showToast(context, R.string.btrunc_floor_timeout_notification);
                        } else if (eventType == 5) {
                                int cause = (int) event.payload;
                                Log.d("CallReceiver","cause:" + cause);
                                // Returns from handleMessage entirely, so this event gives no
                                // toast or tone while the system reports no LTE IP.
                                if (gotaSystem.getLTEIP() == null) {
                                    return;
                                }
                                if (cause == 43) {
                                    CommonUtils.showToast(context, R.string.btrunc_tips_no_right);
                                } else if (cause == 55) {
                                    logDebug("release caused by call no exist");

                                    // For cause 55, an active call is hung up according to its
                                    // mode, and the work group is set again from the current group
                                    // name when service state is 0.
                                    if (isCallActive()) {
                                        CallRecord2 callInfo = (CallRecord2) gotaSystem.getLTECurrentCallInfo();
                                        if (callInfo.callMode == 0) {
                                            gotaSystem.hangupLTEPrivateCall();
                                        } else if (callInfo.callMode == 1) {
                                            gotaSystem.hangupLTEGroupCall();
                                        } else if (callInfo.callMode == 3) {
                                            gotaSystem.hangupLTEPrivateCall();
                                        } else if (callInfo.callMode == 4) {
                                            gotaSystem.hangupLTETempGrpCall();
                                        }
                                    }
                                    if (gotaSystem.getCurrentServiceState() == 0) {
                                        gotaSystem.setWorkGroupNumber(CommonUtils.getCurrentGroupName());
                                    }
                                } else {
                                    // Cause 0 plays only the busy tone; any cause other than 0, 43
                                    // and 55 also shows the queue-full toast.
                                    if (cause == 0) {
                                        ToneNotifier.getInstance().playFloorBusyTone();
                                    } else {
                                        CommonUtils.showToast(context, R.string.gotacall_queue_full);
                                        ToneNotifier.getInstance().playFloorBusyTone();
                                    }
                                }
                        } else if (eventType == 8) {
                            int cause = (int) event.payload;
                            if (cause == 44) {
                                CommonUtils.showToast(context, R.string.gotacall_queue_full);
                                ToneNotifier.getInstance().playFloorBusyTone();
                            } else {
                                CommonUtils.showToast(context, R.string.gotacall_floorrej);
                            }
                        } else if (eventType == 10) {
                            notifyTempMessage((CallRecord2) event.payload, eventType);
                        } else if (eventType == 14) {
                            notifyTempMessage((CallRecord2) event.payload, eventType);
                        } else if (eventType == 25) {
                            logDebug("CTST_DULPLEX_CALL_MISSED,write call log and notify status bar");
                            CallRecord2 callInfo = (CallRecord2) event.payload;
                            // Saves the missed call's log with true, unlike the false used for
                            // saves driven by status events.
                            callInfo.saveCallLog(true, context);
                        } else if ((eventType == 11)) {
                            logDebug("CTST_BUSY_ALERT,write call log and notify status bar");
                        } else {
                            if (eventType == 27) {
                                // A true payload calls changeLocationMode with false, and a false
                                // payload with true; the payload is a Boolean here, so the Integer
                                // lookup below does not run for type 27.
                                if ((boolean) event.payload) {
                                    logDebug("CTST_GPSSWITCH_OPEN");
                                    LocationHelper.changeLocationMode(MinotiaApp.getGlobalContext(), false);
                                } else {
                                    logDebug("CTST_GPSSWITCH_CLOSE");
                                    LocationHelper.changeLocationMode(MinotiaApp.getGlobalContext(), true);
                                }
                            }
                            // For remaining events with an Integer payload, cause 9 while the last
                            // stored state is LTESPEAK shows the looper-timeout toast. Any other
                            // case searches the registry filled in the constructor by event type
                            // and cause.
                            if (event.payload instanceof  Integer ){
                                int cause = (int)event.payload;
                                Log.e("CallReceiver"," mNewState="+newState+" mOldState="+oldState);
                                if (cause==9 && newState==CallStates.Status.LTESPEAK.ordinal()){
                                    CommonUtils.showToastText(context,context.getString(R.string.btrunc_tips_looper_timeout));
                                }else{
                                    CallRecordRegistry.CallRecord record = CallRecordRegistry.getInstance().findRecord(eventType,cause);
                                    if (record != null) {
                                        // record.priority is used as a string resource for the log
                                        // and record.flags as the toast's string resource; the
                                        // toast is skipped when flags is 0 or -1.
                                        logDebug("======" + cause + ":" + context.getResources().getString(record.priority)+"======");
                                        if (record.flags != 0 && record.flags != -1)
                                            CommonUtils.showToastText(context, context.getString(record.flags));

                                    }

                                }
                            }
                        }

                    }
                }
                break;
            }
            // Delivers the deferred LISTEN-to-IDLE transition with the record captured when it was
            // scheduled, not the stored one.
            case MSG_WAHT_NOTIFYSTATUS_DELAY: {
                CallRecord2 callRecord = (CallRecord2) msg.obj;
                ArrayList<CallListeners.StateListener> list = new ArrayList<>();
                list.addAll(stateListeners);
                for (CallListeners.StateListener listener : list) {
                    notifyListener(listener, CallStates.Status.LTELISTEN.ordinal(), CallStates.Status.LTEIDLE.ordinal(), callRecord);
                }
                break;
            }
            case MSG_WHAT_ALARMMESSAGE: {
                AsyncResult alarmResult = (AsyncResult) msg.obj;
                // Alarm text is handled only once a system is registered, because onAlarmText uses
                // gotaSystem directly.
                if (alarmResult != null && gotaSystem != null) {
                    onAlarmText((String) alarmResult.userObj);
                }
                break;
            }
            // Timeout from startAlarmSpeak for speech that never reported finishing.
            case MSG_WHAT_SPEAK_FAIL:
                logDebug("alarm speak error!");
                finishAlarm();
                break;
            case MSG_WHAT_POST_ALARM_SPEAK:
                showAlarmDialog();
                break;
            // Delayed hangup from hangupCurrentCall, with arg1 holding the hangup mode.
            case MSG_WHAT_HANGUPCALL:
                    hangupCall(msg.arg1);
                break;
        }
    }
    /**
     * Accepts only a waiting incoming duplex private call, and returns whether acceptLTECall was
     * invoked.
     */
    public boolean acceptCall(){
        boolean result = false;
        if (isDuplexInComingCall()) {
            Log.d("CallReceiver","acceptCall() :  isDuplexInComingCall true!!");
            MinotiaApp.getGotaSystem().acceptLTECall();
            result = true;
        } else {
            Log.d("CallReceiver","acceptCall() :  isDuplexInComingCall false!!");
        }
        return result;
    }
    /**
     * Hangs up only private or duplex private calls (modes 0 and 3) in a state other than default
     * or undefined, leaving group calls running. The work-group check is scheduled every time.
     */
    public void endCall() {
        CallRecord2 callInfo = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
            int currentState = MinotiaApp.getGotaSystem().getCurrentCallState();
            if (currentState != CallStates.Status.LTEDEFAULT.ordinal()
                    && currentState != CallStates.Status.UNDEFINE.ordinal()) {
                if (callInfo.callMode == 0
                        || callInfo.callMode == 3) {
                    logDebug("endCall(): begin to hangupLTEPrivateCall");
                    MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
                }
            }
        MinotiaApp.getInstance().delayDetectIsNeedToSetWrokGroup();
    }
    /**
     * True only for call mode 3, direction 1 and state LTEWAITING; false when the system has no
     * current record.
     */
    public boolean isDuplexInComingCall() {
        boolean result = false;

        CallRecord2 callInfo = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
        if (callInfo == null) {
            Log.e("CallReceiver","callInfo is NULL ");
            return false;
        }
        int currentState = MinotiaApp.getGotaSystem().getCurrentCallState();
        if (callInfo.callMode == 3
                && callInfo.callDirection == 1
                && currentState == CallStates.Status.LTEWAITING.ordinal()) {
            result = true;
        }
        return result;
    }

    private static void logDebug(String msg) {
        Log.d("CallReceiver", msg);
    }

    /**
     * Reflects only setAlarmSpeaking; the alarm flow in this class toggles the speak tag on
     * GotaSystem instead.
     */
    public boolean isAlarmSpeaking() {
        return alarmSpeaking;
    }

    /**
     * Setting the speak tag makes checkCallAllowed refuse new calls for the whole alarm; the
     * active call is then ended, the music stream unmuted and speech started. Requires a non-null
     * gotaSystem and a context set by init.
     */
    public void onAlarmText(String text) {
        logDebug("gota received alarm text =" + text);
        SpeakerManager.getInstance().stop();
        gotaSystem.setAlarmSpeakTag(true);
        hangupOngoingCall();
        setAlarmVolume();
        startAlarmSpeak(text);

    }

    private static final int CALL_ATTRIBUTE_DEFAULT = 0;

    /**
     * Does nothing when no system is present or the state is not one of the five active states;
     * calls in modes other than 0, 1, 3 and 4 are left alone.
     */
    private void hangupOngoingCall() {
        GotaSystem system = MinotiaApp.getGotaSystem();
        if (system != null && isCallActive()) {
            CallRecord2 callInfo = (CallRecord2) system.getLTECurrentCallInfo();
            if (callInfo.callMode == 0
                    || callInfo.callMode == 3) {
                MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
            } else if (callInfo.callMode == 1) {
                MinotiaApp.getGotaSystem().hangupLTEGroupCall();
            } else if (callInfo.callMode == 4) {
                MinotiaApp.getGotaSystem().hangupLTETempGrpCall();
            }
        }
    }

    /**
     * Restores the work group to the first fast-call contact's number, or "" when there is none,
     * only while service state is 0.
     */
    private void setWorkGroupNumber() {
        PubDefine.ContactBase fast = GroupDataProvider.getInstance().getFirstFastCall();
        if (gotaSystem != null && gotaSystem.getCurrentServiceState() == 0) {
            gotaSystem.setWorkGroupNumber(fast == null ? "" : fast.getNumber());
        }
    }

    /**
     * Shared end of an alarm, reached from onFinish and from the timeout. It cancels both alarm
     * timers, closes the dialog, restores the work group and clears the speak tag, which lets
     * calls be placed again.
     */
    private void finishAlarm() {
        removeMessages(MSG_WHAT_SPEAK_FAIL);
        removeMessages(MSG_WHAT_POST_ALARM_SPEAK);
        dismissAlarmDialog();
        setWorkGroupNumber();
        if (gotaSystem != null) {
            gotaSystem.setAlarmSpeakTag(false);
        }
    }

    /**
     * Switches the audio mode to normal through BluetoothHelper and unmutes the music stream; the
     * volume level itself is only logged.
     */
    public void setAlarmVolume() {
        BluetoothHelper.getInstance(context).setAudioMode(AudioManager.MODE_NORMAL);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        logDebug("alarm text speak current volum = " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void removeStateListener(CallListeners.StateListener listener) {
        if (listener != null)
            stateListeners.remove(listener);
    }

    public void removeTempMsgListener(CallListeners.TempMsgListener listener) {
        if (tempMsgListeners.contains(listener)) {
            tempMsgListeners.remove(listener);
            logDebug("reMoveTempMsgListener remove " + listener);
        }
    }

    /**
     * Allows 280 ms per character; null or empty text gives 0, and "alarm" gives 1400.
     */
    public int calculateSpeakTime(String text) {
        int delayTime = 0;
        if (!TextUtils.isEmpty(text)) {
            int wordsSize = text.length();
            logDebug("calculateSpeakTimeWithContent words=" + wordsSize);
            delayTime = wordsSize * 280;
        }
        return delayTime;
    }
    /**
     * Each copy is followed by a space: ("hi", 2) gives "hi hi ". Null or empty text, or a count
     * below 1, gives null.
     */
    public String repeatText(String text , int repeatNum){
        if (!TextUtils.isEmpty(text) && repeatNum >= 1){
            StringBuffer sb = new StringBuffer(2048);
            for(int i=1; i<=repeatNum; i++){
                sb.append(text);
                sb.append(" ");
            }

            return sb.toString();
        }else{
            return null;
        }
    }
    /**
     * Prefers the current call record. Otherwise it builds one from incoming-call info, converting
     * the mode with CallTypeUtil.toGroupType and setting direction 0. bGetExitCallFromInComing
     * becomes true only in that second case, and hangupCurrentCall reads it to delay the hangup.
     */
    private CallRecord2 getExistCallInfo() {

        CallRecord2 callRecord;
        callRecord = (CallRecord2) gotaSystem.getLTECurrentCallInfo();
        if (callRecord != null) {
            Log.i("CallReceiver","getExistCallInfo from getLTECurrentCallInfo");
            bGetExitCallFromInComing = false;
        } else {
            PubDefine.CallLog inComingCall = gotaSystem.getInComingCallInfo();
            if (inComingCall != null ) {
                callRecord = new CallRecord2();
                callRecord.callMode = CallTypeUtil.toGroupType(inComingCall.type);
                callRecord.callDirection = 0;
                Log.i("CallReceiver","getExistCallInfo from getInComingCallInfo");
                bGetExitCallFromInComing = true;
            }else{
                Log.i("CallReceiver","getExistCallInfo is null");
                bGetExitCallFromInComing =false;
            }
        }
        return callRecord;
    }
    /**
     * True while a cached request waits for the current call to end.
     */
    private boolean needStartCall = false;
    private boolean bGetExitCallFromInComing = false;
    /**
     * elapsedRealtime of the last attempt that passed verifyCallInterval; cacheCall sets it to 0.
     */
    private long lastPlaceCallClock = 0;
    private PendingCall pendingCall=new PendingCall();
    private static final long DEFAULT_TIME_INTERVAL = 1000;

    private class PendingCall {
        public String num;
        public int mode;
    }


    /**
     * Active means SPEAK, LISTEN, IDLE, CONNECT or WAITING; DEFAULT and UNDEFINE are not active.
     */
    public boolean isCallActive() {
        CallStates.Status state = CallStates.Status.fromOrdinal(MinotiaApp.getGotaSystem().getCurrentCallState());
        return state == CallStates.Status.LTESPEAK
                || state == CallStates.Status.LTELISTEN
                || state == CallStates.Status.LTEIDLE
                || state == CallStates.Status.LTECONNECT
                 || state == CallStates.Status.LTEWAITING;
    }

    /**
     * A number containing a comma is sent as a temporary group: it is split and wrapped in the
     * group XML with utype 1 and the ptttempgroupcall content type. Any other number creates a
     * plain record. num must be non-null, which checkCallAllowed ensures, and the record's
     * isAutoCall comes from bAutoRun.
     */
    private void startLteCall(String num, int mode, int callAttr, int reletype,boolean bAutoRun) {
        logDebug("start lte call, num:" + num + ",call attr:" + callAttr + ", service:" + reletype + ", mode:" + mode);
        CallRecord2 callRecord2 = null;
        if (num.contains(",")) {
            logDebug("temp group call");
            callRecord2 = CallRecord2.createWithXml(buildGroupXml(splitNumbers(num), 1), "application/ptttempgroupcall+xml", null, mode, callAttr,
                    reletype, 0);
        } else {
            logDebug("other call, mode is :" + mode);
            callRecord2 = CallRecord2.create(num, mode, callAttr, reletype, 0);
        }
        callRecord2.isAutoCall=bAutoRun;

        gotaSystem.makeLTECall(callRecord2);

    }

    /**
     * Arrays.asList gives a fixed-size list backed by the split array.
     */
    private List<String> splitNumbers(String num) {
        List<String> list = Arrays.asList(num.split(","));
        logDebug("list: " + list);
        return list;
    }

    /**
     * Passes only when more than 1000 ms have elapsed, and only a pass moves lastPlaceCallClock
     * forward. Example: attempts at 5000 ms and 5800 ms give a delta of 800, so the second is
     * refused and the window still counts from 5000.
     */
    private boolean verifyCallInterval() {
        long curClock = SystemClock.elapsedRealtime();
        long delta = curClock - lastPlaceCallClock;
        boolean result = delta > DEFAULT_TIME_INTERVAL;
        if (result) lastPlaceCallClock = curClock;
        logDebug("verifyTime mLastPlaceCallClock clock: " + lastPlaceCallClock);
        logDebug("verifyTime curClock clock: " + curClock);
        logDebug("verifyTime delta clock: " + delta);
        return result;
    }

    /**
     * When checks pass and a call exists, that call is hung up with the hangup mode matching its
     * call mode, and the request is cached. An existing record in any other mode neither hangs up
     * nor starts anything. With no existing call, the call starts now with the default attribute
     * and isAutoCall false.
     */
    public void placeCall(String num, int mode, int service) {

        if (checkCallAllowed(num, mode, 0)) {
            CallRecord2 existCall = getExistCallInfo();
            if (existCall != null) {
                // hang up the existing call first; the new one starts once it has ended
                if (existCall.callMode == 1) {
                    hangupCurrentCall(1);
                    cacheCall(num, mode);
                } else if (existCall.callMode == 0
                        || existCall.callMode == 3) {
                    hangupCurrentCall(2);
                    cacheCall(num, mode);
                } else if (existCall.callMode == 4) {
                    hangupCurrentCall(3);
                    cacheCall(num, mode);
                }
            } else {
                startLteCall(num, mode, CALL_ATTRIBUTE_DEFAULT, service,false);
            }
        }
    }
    /**
     * Example: ["100","200"] becomes "100,200,", which placeCall and startLteCall treat as a
     * temporary group of two numbers.
     */
    public void placeGroupCall(ArrayList<String> contactsNum,int mode, int service){
        String number=joinNumbers(contactsNum);
        logDebug("tq--num ="+number);
        placeCall(number,mode,service);
    }

    public void setAlarmSpeaking(boolean alarmSpeaking) {
        this.alarmSpeaking = alarmSpeaking;
    }
}
