/*
 * Base for the call sub-states: processMessage maps each incoming msg.what code onto a protected
 * hook, and subclasses override only the hooks their state reacts to. Codes 1002 to 1031 carry
 * their arguments directly in the message. Codes 1102 to 1123 carry an AsyncResult whose userObj
 * holds the payload, and several of these first report a cause to the owning CallHandler through
 * notifyCause. The handler, floor control and media manager given to the constructor are kept for
 * subclasses. The running flag and the port bounds are static, so every instance shares them.
 */
package com.cyvolio.minotia.system.call;

import android.os.Bundle;
import android.os.Message;

import com.cyvolio.minotia.system.CallStatus;
import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.PubDefine;

public abstract class BaseCallState extends CallStatus {
    /**
     * The owning call handler. notifyCause, notifyCallEvent and several cases of processMessage
     * dereference it, so it must be set before messages arrive.
     */
    protected CallHandler callManager = null;
    protected LteSipRil floorControl = null;
    protected MediaManager mediaManager = null;
    protected long startTime = 0L;
    /**
     * Static, so a value written by one state is seen by every other state. WaitingCallState
     * writes it from a call response or a floor grant.
     */
    protected static int portMin = 35000;
    protected static int portMax = 65000;
    /**
     * Shared by all instances through setRunning and getRunning.
     */
    private static boolean running = false;

    /**
     * Empty hooks called from processMessage. An event whose hook is not overridden is dropped
     * without effect.
     */
    protected void onHangupCall(int configType){}
    protected void onCallInfoEvent(CallRecord2 callInfo){}
    protected void onPttHighCallReject(CallHandler callContext){}
    protected void onEcmConnected(){}
    protected void onPttHighCall(CallHandler callContext){}
    protected void onCallAbortCause(long callId, int cause){}
    protected void onCallFloorSync(int callState, int floorState){}
    protected void onFloorGrant(PubDefine.PttFloorInfo floorInfo){}
    protected void onStopRecord(String path){}
    protected void onStopMachine(){}
    protected void onFloorInfo(PubDefine.SpeakerInfo speakerInfo) {}
    protected void onBoolEvent(boolean flag) {}
    protected void onVideoSource(Long id, int index, String url){}
    protected void onStatusInfo(PubDefine.CallAddress callAddress){}
    protected void onStringArrayEvent(String[] args, int count){}
    protected void onStartRecord(String path) {}
    protected void onIntEvent(int type) {}
    protected void onCallInfo(CallRecord2 callInfo){}
    protected void onCancelCall(){}
    protected void onPttPress(){}
    protected void onStringEvent(int event, String body) {}
    protected void onCallDetail(PubDefine.CallDetail detail){}
    protected void onCallResponse(PubDefine.CallSession session){}
    protected void onPttRelease(){}
    protected void onCallBegin() {}
    protected void onCallProceed2(PubDefine.CallLog callLog) {}
    protected void onEcmDisconnected(){}
    protected void onCallStatusChanged(PubDefine.CallDetailEx data, boolean flag) {}
    protected void onResumeCall(){}
    protected void onAlerting2(PubDefine.CallSnapshot snapshot) {}
    protected void onRecordCommand(){}
    protected void onCallStart() {}
    protected void onCallComplete() {}
    protected void onTimeoutCause(long callId, int cause){}
    protected void onCallEventDeferred(long id, int state){}

    // Forwards the take-photo result as a temporary call event
    private ContextHandler tempMessageHandler = new ContextHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Only code 1024 is forwarded. That is the code obtained for takePhoto in case 1012.
            // The obj goes on unchanged as event 13.
            if (msg.what == 1024) {
                log2("notifyTempMessageCause event=13 obj=" + msg.obj);
                callManager.sendEvent(13, msg.obj);
            }
        }
    };
    /**
     * Does nothing here, so the 1024 reply message is never sent and no event 13 follows unless an
     * override sends msg.
     */
    protected void takePhoto(final String localPath, final String remotePath, final Message msg) {

    }

    /**
     * Cause codes go to the handler's notifyStatus, while notifyCallEvent below sends an object
     * payload through sendEvent.
     */
    protected void notifyCause(int event, int cause) {
        log("notifyTempMessageCause event=" + event + " cause=" + cause);
        callManager.notifyStatus(event, cause);
    }

    protected void notifyCallEvent(int event, Object obj) {
        log("notifyTempMessageCause event=" + event);
        callManager.sendEvent(event, obj);
    }

    protected void onListen(long callId) {
    }

    protected void onDefaultState(long callId, int cause){}

    @Override
    public void processMessage(Message msg) {
        int what = msg.what;
        // Each case calls at most one hook, in some cases after reporting a cause first. Unknown
        // codes fall to default and are ignored.
        log("handleMessage  event = " + EventNames.getEventName(what) + ",callStatus=" + getClass().getSimpleName());
        switch (what) {
            case 1002:{
                Message msg1 = (Message)msg.obj;
                log("LTE_REQ_CALL_STOP_MACHINE returnMsg =" + msg1);
                // The hook runs before the reply message carried in obj is sent, so the reply goes
                // out only after onStopMachine returns. A null obj means no reply is sent.
                onStopMachine();
                if(msg1 != null)
                    msg1.sendToTarget();
                break;
            }
            case 1003: {
                onCallStart();
                break;
            }
            case 1004: {
                onPttRelease();
                break;
            }
            case 1005: {
                onCallInfoEvent((CallRecord2) msg.obj);
                break;
            }
            case 1006: {
                // Hang-up codes map to a type: 1006 gives 1, 1007 gives 0 and 1030 gives 4.
                // WaitingCallState acts only when the type fits the call mode.
                onHangupCall(1);
                break;
            }
            case 1007: {
                onHangupCall(0);
                break;
            }
            case 1008: {
                // Leaving the group call ends it here, as a reject or an internal hang-up does.
                onCallBegin();
                break;
            }
            case 1009: {
                onPttPress();
                break;
            }
            case 1010: {
                // Codes 1008, 1010 and 1028 all lead to onCallBegin.
                onCallBegin();
                break;
            }
            case 1011: {
                onCancelCall();
                break;
            }
            case 1012: {
                // A missing "local" or "remote" key gives null from getString, and that null is
                // passed on to takePhoto.
                final Bundle arg = msg.getData();
                final String localPath = arg.getString("local");
                final String remotePath = arg.getString("remote");
                log("LTE_REQ_CALL_TAKE_PHOTO uri1 =" + localPath);
                log("LTE_REQ_CALL_TAKE_PHOTO uri2 =" + remotePath);
                // The reply is obtained from tempMessageHandler with what 1024. When a subclass
                // sends it, the result is forwarded as event 13.
                takePhoto(localPath,remotePath, tempMessageHandler.obtainMessage(1024));
                break;
            }
            case 1013: {
                final String uri = (String) msg.obj;
                log("LTE_REQ_CALL_START_RECORD uri =" + uri);
                onStartRecord(uri);
                break;
            }
            case 1014:{
                onRecordCommand();
                break;
            }
            case 1017:{
                final String uri = (String)msg.obj;
                onStopRecord(uri);
                break;
            }
            case 1018:{
                // obj must be a Boolean, since unboxing a null obj throws NullPointerException.
                onBoolEvent(((Boolean) msg.obj).booleanValue());
                break;
            }
            case 1019:{
                // arg1 is passed as the call state and arg2 as the floor state, matching the
                // onCallFloorSync parameters.
                int reason = msg.arg1;
                int droppedFromCall = msg.arg2;
                log("LTE_REQ_SYNC_CP_STATUS callState =" + reason + ",floorState=" + droppedFromCall + ",PTTPress  = " + callManager.audioParam.isReady());
                onCallFloorSync(reason, droppedFromCall);
                break;
            }
            case 1022: {
                onCallInfo((CallRecord2) msg.obj);
                break;
            }
            case 1026: {
                onPttHighCall((CallHandler) msg.obj);
                break;
            }
            case 1027: {
                onPttHighCallReject((CallHandler) msg.obj);
                break;
            }
            case 1028: {
                onCallBegin();
                break;
            }
            case 1030: {
                onHangupCall(4);
                break;
            }
            case 1031: {
                onResumeCall();
                break;
            }
            case 1102: {
                // For codes 1102, 1103, 1104, 1109 and 1111, only a null AsyncResult is skipped,
                // and userObj is cast to the hook's parameter type.
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar != null){
                    onCallProceed2((PubDefine.CallLog) ar.userObj);
                }
                break;
            }
            case 1103: {
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar != null){
                    onAlerting2((PubDefine.CallSnapshot) ar.userObj);
                }
                break;
            }
            case 1104: {
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar != null){
                    PubDefine.CallSession result = (PubDefine.CallSession) ar.userObj;
                    // The session's mode is reported as status 21 before the hook sees the
                    // session.
                    notifyCause(21, result.mode);
                    onCallResponse(result);
                }
                break;
            }
            case 1105:{
                AsyncResult ar = (AsyncResult)msg.obj;
                // For codes 1105, 1106, 1114 and 1115, userObj is a long array holding the call id
                // and then the state, and results carrying an exception are dropped. For example,
                // {7, 3} reports status 21 with cause 3 and then calls onTimeoutCause(7, 3).
                if(ar.exception == null){
                    long[] data = (long[])ar.userObj;
                    long id = data[0];
                    int state = (int)data[1];
                    notifyCause(21, state);
                    onTimeoutCause(id, state);
                }
                break;
            }
            case 1106:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    long[] data = (long[])ar.userObj;
                    long id = data[0];
                    int state = (int)data[1];
                    notifyCause(21, state);
                    onDefaultState(id, state);
                }
                break;
            }
            case 1108:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    // Only the first element, the call id, is used.
                    onListen(((long[])ar.userObj)[0]);
                }
                break;
            }
            case 1109:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar != null){
                    onCallDetail((PubDefine.CallDetail) ar.userObj);
                }
                break;
            }
            case 1111:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar != null){
                    onFloorGrant((PubDefine.PttFloorInfo) ar.userObj);
                }
                break;
            }
            case 1114:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    long[] data = (long[])ar.userObj;
                    long id = data[0];
                    int state = (int)data[1];
                    notifyCause(21, state);
                    onCallAbortCause(id, state);
                }
                break;
            }
            case 1115:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    long[] data = (long[])ar.userObj;
                    long id = data[0];
                    int state = (int)data[1];
                    notifyCause(21, state);
                    onCallEventDeferred(id, state);
                }
                break;
            }
            case 1116:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    onIntEvent(((int[])ar.userObj)[0]);
                }
                break;
            }
            case 1119:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    PubDefine.CallAddress result = (PubDefine.CallAddress) ar.userObj;
                    // The hold type is reported as status 23 rather than 21.
                    notifyCause(23, result.holdType);
                    onStatusInfo(result);
                }
                break;
            }
            case 1120:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    PubDefine.CallTypeInfo result = (PubDefine.CallTypeInfo) ar.userObj;
                    // groupNum must hold a decimal integer, because Integer.parseInt throws
                    // NumberFormatException otherwise. Its value is passed as the floor state.
                    onCallFloorSync(result.callType, Integer.parseInt(result.groupNum));
                }
                break;
            }
            case 1121:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    PubDefine.StringList list = (PubDefine.StringList)ar.userObj;
                    log("groupInfoUnsolLatest count: " + list.count);
                    // Passes the items together with the count stored in the list, not the array
                    // length.
                    onStringArrayEvent(list.items, list.count);
                }
                break;
            }
            case 1122:{
                AsyncResult ar = (AsyncResult)msg.obj;
                if(ar.exception == null){
                    PubDefine.TimeRecord result = (PubDefine.TimeRecord)ar.userObj;
                    // The timestamp is boxed into a Long, with the state and the label as the
                    // other two arguments.
                    onVideoSource(Long.valueOf(result.timestamp), result.state, result.label);
                }
                break;
            }
            case 1123:{
                AsyncResult ar = (AsyncResult) msg.obj;
                if(ar.exception == null){
                    PubDefine.NumberEntry result = (PubDefine.NumberEntry) ar.userObj;
                    log("busyAlert.callType = " + result.index);
                    // Index 1 marks a group busy alert, and the break leaves the switch before
                    // event 11 is sent. Only other indexes are passed on.
                    if(result.index == 1){
                        log("this is a group busyalert , i will do nothing");
                        break;
                    }
                    notifyCallEvent(11, result);
                }
                break;
            }
            case 1303: {
                log("LTE_REQ_ECM_DATA_DISCONNECTED ");
                onEcmDisconnected();
                break;
            }
            case 1304: {
                log("LTE_REQ_ECM_DATA_CONNECTED ");
                onEcmConnected();
                // After the hook, event 15 carries a new CallRecord2 built from the handler's
                // current request.
                notifyCallEvent(15, new CallRecord2(callManager.request));
                break;
            }

            default:
                break;
        }
    }



    /**
     * The state is handed to CallStatus, and the other three arguments are stored for the hooks
     * and subclasses.
     */
    public BaseCallState(CallHandler callManager, LteSipRil controller, MediaManager stateMachine, CallStates.Status state){
        super(state);
        this.callManager = callManager;
        this.floorControl = controller;
        this.mediaManager = stateMachine;
    }

    /**
     * Writes the static flag, so the change shows through getRunning on every instance.
     */
    public void setRunning(boolean run){
        running = run;
    }

    protected void onCallPending(long id, int res){
        // Passes the owning handler and this state's getState() value to the media manager.
        mediaManager.setMediaStreamMode(callManager, getState());
    }

    public boolean getRunning(){
        return running;
    }
    
    /**
     * Empty by default, like onListen and onDefaultState above.
     */
    protected void onCallBreak(long callId) {
    }
}
