/*
 * Handles a call while it waits for the floor and for call setup. It sends floor requests and
 * confirmations through floorControl, records ids and media parameters on the owning CallHandler,
 * and then moves the handler on to resume or stop. Message 2 on timeoutHandler guards each wait:
 * onEnter arms it, and onCallBegin, onPttPress and onHangupCall re-arm it when a call id is known.
 * The floor state from a call response and the media readiness from a call detail can arrive in
 * either order, so both are held in static fields until applyFloorState sees both.
 */
package com.cyvolio.minotia.system.call;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.PubDefine;

public class WaitingCallState extends BaseCallState {

    private String logTag = WaitingCallState.class.getSimpleName();
    /**
     * Static, so all instances share one pending floor state. A value of -1 means no call response
     * has set it yet.
     */
    public static int floorStat = -1;
    /**
     * Set once a call detail has supplied the media parameters, and reset together with floorStat
     * on enter and on exit.
     */
    public static boolean mediaReady = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this state must
     * be created on a thread that has one.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:{
                    // Message 1 repeats the floor request for a known call id. Nothing is sent
                    // while the id is 0 or below.
                    long callid = callManager.getCallId();
                    if(callid > 0L){
                        floorControl.requestPttRequestFloor(callid, 0, null);
                    }
                    break;
                }
                case 2: { // call timeout
                    // On timeout, reports status 0 with cause 120, sends the floor request through
                    // onCallBegin, then stops the call and resets audio.
                    callManager.notifyStatus(0, 120);
                    onCallBegin();
                    callManager.onCallStop();
                    callManager.resetAudio();
                    break;
                }
                default:
                    log("error event");
                    break;
            }
        }
    };

    public WaitingCallState(CallHandler callManager, LteSipRil controller, MediaManager stateMachine) {
        super(callManager, controller, stateMachine, CallStates.Status.LTEWAITING);
    }

    @Override
    protected void onCallBegin() {
        // A positive id requests the floor for that call and restarts the 15 second timeout, and
        // removing message 2 first keeps only one timeout pending. Without an id, the request goes
        // out with -1 and no timeout is armed.
        long callid = callManager.getCallId();
        if(callid > 0L){
            // Mode 3 calls also get trace status 2 and call state 1 on the request.
            if (callManager.getRequest().callMode == 3) {
                callManager.getRequest().traceStatus = 2;
                callManager.getRequest().callState = 1;
            }
            floorControl.requestPttRequestFloor(callid, 0, null);
            timeoutHandler.removeMessages(2);
            timeoutHandler.sendEmptyMessageDelayed(2, 15000L);
        }else{
            floorControl.requestPttRequestFloor(-1L, 0, null);
        }
    }

    @Override
    protected void onPttPress() {
        long callid = callManager.getCallId();
        if (callid > 0L) {
            // Service type 1 marks the call as an emergency when the video parameter is built.
            boolean emergency = (callManager.getRequest().serviceType == 1);
            PubDefine.GroupState grpState = callManager.getCallInfo().audioParam.toProto();
            PubDefine.Extra vidParam = callManager.getCallInfo().stateMachine.buildParam(emergency);
            floorControl.requestPttCallConfirm(callid, grpState, vidParam, null);
            if (callManager.getRequest().callMode == 3) {
                callManager.getRequest().traceStatus = 1;
            }
            // Here the timeout is 11 seconds rather than 15.
            timeoutHandler.removeMessages(2);
            timeoutHandler.sendEmptyMessageDelayed(2, 11000L);
        }
    }

    @Override
    protected void onPttRelease() {
        Log.v(logTag,"EVENT_DELAY_HANDLE_PTTRELEASE is send by onPTTReleaseRequest");
    }

    @Override
    protected void onHangupCall(int type) {
        log("~~~~jdoe onHangupCall waiting calltype="+type);
        // The hang-up type has to fit the call mode: type 0 for modes 3 and 0, type 1 for mode 1,
        // and type 4 for mode 4. Anything else is ignored. For example, type 0 in mode 3 with call
        // id 42 sets trace status 2 and call state 1, requests the floor for 42, and arms a 15
        // second timeout.
        if( (type == 0 && (callManager.getRequest().callMode == 3 || callManager.getRequest().callMode == 0))
                || (type == 1 && callManager.getRequest().callMode == 1)
                || (type == 4 && callManager.getRequest().callMode == 4)){
            long callid = callManager.getCallId();
            if(callid > 0L){
                if(callManager.getRequest().callMode == 3){
                    callManager.getRequest().traceStatus = 2;
                    callManager.getRequest().callState = 1;
                }
                floorControl.requestPttRequestFloor(callid, 0, null);
                timeoutHandler.removeMessages(2);
                timeoutHandler.sendEmptyMessageDelayed(2, 15000L);
            }else{
                floorControl.requestPttRequestFloor(-1L, 0, null);
            }
        }
    }

    @Override
    protected void onCallFloorSync(int callState, int floorState) {

    }

    @Override
    protected void onStopMachine() {
        callManager.onCallStop();
    }

    @Override
    protected void onTimeoutCause(long id, int cause) {
        callManager.setCallId(id);
        callManager.onCallStop();
    }

    @Override
    public void onEnter(CallStates.Status status) {
        // Clears leftover timers here, and the shared floor fields below, before a fresh timeout
        // is armed.
        timeoutHandler.removeMessages(2);
        timeoutHandler.removeMessages(1);
        Log.v(logTag, "onActiveCallStatus EVENT_DELAY_HANDLE_PTTRELEASE is removeMessages");
        int mode = callManager.getRequest().callMode;
        int direction = callManager.getRequest().callDirection;
        floorStat = -1;
        mediaReady = false;
        // Mode 3 calls wait 183 seconds before timing out, and every other mode waits 15 seconds.
        if (mode == 3) {
            timeoutHandler.sendEmptyMessageDelayed(2, 183000);
        } else {
            timeoutHandler.sendEmptyMessageDelayed(2, 15000);
        }
    }

    @Override
    protected void onAlerting2(PubDefine.CallSnapshot snapshot) {
        log("onAlerting()");
        // The snapshot's time field is used as the call id.
        callManager.setCallId(snapshot.time);
        if (callManager.isCallEstablished()) {
            // Event 14 gets a new CallRecord2 made from the request, but only when the call is
            // already established.
            callManager.sendEvent(14, new CallRecord2(callManager.getRequest()));
        }
    }

    @Override
    protected void onCallProceed2(PubDefine.CallLog callLog) {
        log("onCallProceed()");
        log("onCallProceed()\uff1acallid " + callLog.time + " audotype " + callLog.groupState.id + " videotype " + callLog.extra.code);
        // Takes the call id, the audio and video params, the SIP URI and the session name from the
        // call log, passing true to both param updates.
        callManager.setCallId(callLog.time);
        callManager.updateAudioParam(callLog.groupState, true);
        callManager.updateVideoParam(callLog.extra, true);
        callManager.setSipUri(callLog.callerName);
        callManager.setSessionName(callLog.callerNumber);
    }

    // Applies the pending floor state once both the call response and the media parameters have arrived
    private void applyFloorState() {
        // Level 0 mutes, 1 unmutes and any other value releases. floorStat and mediaReady keep
        // their values afterwards.
        if ((floorStat != -1) && mediaReady) {
            if (floorStat == 0) {
                callManager.onCallMute();
            } else if (floorStat == 1) {
                callManager.onCallUnmute();
            } else {
                callManager.onCallRelease();
            }
        } else {
            log("waiting another event, floorStat:" + floorStat + ", isMediaparamReady:" + mediaReady);
        }
    }

    @Override
    protected void onCallResponse(PubDefine.CallSession session) {
        log("onCallRsp()");

        // State 0 means the call failed, and the call is stopped. Otherwise the id and params are
        // taken from the session.
        if (session.state == 0) {
            log("onCallRsp:call fail,switchToDefaultStatus");
            callManager.onCallStop();
        } else {
            callManager.setCallId(session.startTime);
            callManager.updateAudioParam(session.groupState, true);
            callManager.updateVideoParam(session.extra, true);
            callManager.setSipUri(session.name);
            // An established call resumes at once. Otherwise the level becomes the pending floor
            // state, and the session's count and index overwrite the shared portMin and portMax.
            if (callManager.isCallEstablished()) {
                callManager.onCallResume();
            } else {
                floorStat = session.level;
                portMin = session.count;
                portMax = session.index;
                applyFloorState();
                // Priorities 2 and 0x50 apply the level straight away, even before media is ready.
                // For example, level 0 with mediaReady false only logs in applyFloorState, and
                // then the call mutes here.
                if ((session.priority == 2) || (session.priority == 0x50)) {
                    if (session.level== 0) {
                        callManager.onCallMute();
                    } else if (session.level == 1) {
                        callManager.onCallUnmute();
                    } else {
                        callManager.onCallRelease();
                    }
                } else if ((session.priority == 3) || (session.priority == 0xb) || (session.priority == 0xc)) {
                    // For priorities 3, 0xb and 0xc, the level is applied only if media is already
                    // ready, after which both fields are cleared.
                    floorStat = session.level;
                    if (mediaReady) {
                        log("onCallRsp() after GroupCallInd");
                        if (floorStat == 0) {
                            callManager.onCallMute();
                        } else if (floorStat == 1) {
                            callManager.onCallUnmute();
                        } else {
                            callManager.onCallRelease();
                        }
                        floorStat = -1;
                        mediaReady = false;
                    }
                }
            }
        }
    }

    @Override
    protected void onFloorGrant(PubDefine.PttFloorInfo result) {
        portMax = result.floorState;
        boolean isChanged = false;
        // Compared before the update calls overwrite the params. A change is flagged if the audio
        // server address or port differs from speakerState, or the video port differs while
        // talkerInfo.code is not -1. A code of -1 skips the video port check.
        if (!(callManager.getCallInfo().audioParam.serverAddress.ip.equals(result.speakerState.name) &&
                (callManager.getCallInfo().audioParam.serverAddress.port == result.speakerState.flag))
                || !((callManager.getCallInfo().stateMachine.fallbackAddress.port == result.talkerInfo.port) || (result.talkerInfo.code == -1))) {
            isChanged = true;
        }

        callManager.updateAudioParam(result.speakerState, true);
        callManager.updateVideoParam(result.talkerInfo, true);
        if (true == isChanged) {
            log("onFloorGrant, ippds or port isChanged");
            mediaManager.updateServerNetInfo(callManager);
        }
        // With audio ready the call mutes. Otherwise the call is ended with type 1.
        if(callManager.audioParam.isReady()){
            callManager.onCallMute();
        }
        else {
            final long callId = callManager.getCallId();
            floorControl.requestPttEndCall(callId, 1, null);
        }
    }

    @Override
    protected void onFloorInfo(PubDefine.SpeakerInfo result) {
        log("onFloorInfo");
        portMax = result.speakTime;
        final CallRecord2 info = callManager.getRequest();
        log("callinfo.mCallMode =" + info.callMode + ", callinfo.mCallDe =" + info.callDirection);
        // && binds tighter than ||, so this holds for mode 0, for mode 4, or for mode 1 with
        // direction 1.
        if(info.callMode == 0 || info.callMode == 1 && info.callDirection == 1
                || info.callMode == 4){
            callManager.setNumberAndGroup(result.speakName, result.speakerNum, result.speakerShortNum);
            callManager.setNumber(result.groupNum, result.groupShortNum);
            // Floor state 0 unmutes and 1 releases. Other values change nothing.
            if (result.floorState == 0) {
                callManager.onCallUnmute();
            } else if (result.floorState == 1) {
                callManager.onCallRelease();
            }
        }
    }

    @Override
    protected void onCallDetail(PubDefine.CallDetail result) {
        log("onGroupCallInd()");
        // Only a group call takes the type, id and params from the detail, with false passed to
        // the updates.
        if (callManager.isGroupCall()) {
            callManager.setCallType(result.mode);
            callManager.setCallId(result.callId);
            callManager.updateAudioParam(result.info, false);
            callManager.updateVideoParam(result.groupState, false);
        }
        portMin = result.priority;
        // Always marks media ready, so a floor state left pending by onCallResponse is applied
        // now.
        mediaReady = true;
        applyFloorState();
    }

    @Override
    protected void onPttHighCall(CallHandler callContext) {
        log("onPttHighCallAccept");
        long callid = callManager.getCallId();
        // Requests the floor with type 3 for the current call id, with no id check and no timeout.
        floorControl.requestPttRequestFloor(callid, 3, null);
    }

    @Override
    public void onExit(CallStates.Status status) {
        // Clears the timers and the shared floor fields so nothing from this wait reaches the next
        // state.
        timeoutHandler.removeMessages(2);
        timeoutHandler.removeMessages(1);
        floorStat = -1;
        mediaReady = false;
        Log.v(logTag, "onDeactiveCallStatus EVENT_DELAY_HANDLE_PTTRELEASE is removeMessages");
        // An incoming duplex call that ends while it still rings (trace status 4) is reported as
        // missed (event 25), which the call log keeps.
        CallRecord2 request = callManager.getRequest();
        if (status == CallStates.Status.LTEDEFAULT && request.callMode == 3 && request.callDirection == 1 && request.traceStatus == 4) {
            callManager.sendEvent(25, new CallRecord2(request));
        }
    }

    @Override
    protected void onPttHighCallReject(CallHandler callManager) {
        log("onPttHighCallReject");
        int sub = 2;
        // The parameter shadows the field, so the established and group checks and the call id
        // come from the handler passed in the message, not from this state's own handler.
        if(callManager.isCallEstablished()) {
            final long callId = callManager.getCallId();
            floorControl.requestPttEndCall(callId, sub, null);
        }else{
            if(callManager.isGroupCall()){
                log("onPttHighCallAccept callmode error");
            }
        }
    }

    @Override
    protected void onVideoSource(Long id, int index, String url) {
        log("onVideoSourceInd,switch to listen state directly");
        callManager.setCallId(id.longValue());
        // Only an incoming call, direction 1, resumes. The id is recorded either way.
        if (callManager.getRequest().callDirection == 1) {
            callManager.onCallResume();
        }
    }

    @Override
    protected void onListen(long id) {
        callManager.setCallId(id);
        callManager.onCallResume();
    }

    @Override
    protected void onDefaultState(long id, int cause) {
        callManager.setCallId(id);
        callManager.onCallStop();
    }
}
