/*
 * Tracks this device's LTE calls: it keeps a list of call handlers, hands each event from the
 * LteSipRil layer to the call whose id matches, and decides when a second, higher-priority call
 * should displace the current one. Events from the ril arrive on the inner handlers registered in
 * the constructor. Commands for the tracker arrive on its own handleMessage and go to the calls
 * that support them. A displacing call waits in highCall, outside the list, until a release
 * promotes or drops it. The floor flag, the ecmIp address and list-based lookups are shared with
 * every call through one CallHost.
 */
package com.cyvolio.minotia.system.call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.CallStatusMachine;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.data.ConnectionStatus;
import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.lte.ShakeController;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.Event;
import com.cyvolio.model.PubDefine;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCall;

public class LteCallTracker extends ContextHandler {
    /**
     * Static, so every tracker in the process shares it. It is set only when a cellular call
     * starts while tracked calls exist, and cleared once the phone and the system are both idle
     * again.
     */
    private static boolean isInTelephonyCall = false;
    /**
     * Source of every call event. It must be assigned before registerHandlers runs, because every
     * registration goes through it.
     */
    private LteSipRil lteRil;
    private MediaManager callManager;
    private ShakeController floorSynchronizer;
    /**
     * Live calls in insertion order. Several lookups return the first match, so this order decides
     * which call is "current" (the first active-type entry) and which is "first" (index 0, used by
     * getCallState and reset). The list itself is not guarded by lock.
     */
    private List<CallHandler> calls;
    /**
     * Set by onEcmDataConnect and cleared by onEcmDataDisconnect. While it is null or empty,
     * isEcmConnected is false, and an incoming private request that is already established times
     * out.
     */
    private String ecmIp;
    /**
     * Whether the floor is held, guarded by lock. Message 1023 sets it, calls read it through
     * CallHost.isReady, and reject, deprived and some floor-info events clear it.
     */
    private boolean floorGranted;
    /**
     * A call waiting to displace the current one. It is never in calls until a release or message
     * 1027 resolves it.
     */
    private CallHandler highCall;
    /**
     * Last floor info acted on, used to drop repeats. Every event that passes through logEvent
     * resets it to null.
     */
    private PubDefine.SpeakerInfo lastFloorInfo;
    /**
     * Event sink handed to active-type calls and to calls originated here. Private-type calls get
     * altEventQueue instead, and hold-type calls get none.
     */
    private CallStatusMachine.StatusListener callEventQueue;
    private CallStatusMachine.StatusListener altEventQueue;
    /**
     * Guards floorGranted and nothing else.
     */
    private final Object lock;
    private Handler callProceedHandler;
    private Handler callAlertHandler;
    private Handler callOrigRspHandler;
    private Handler callRlsRspHandler;
    private Handler callRlsIndHandler;
    private Handler privCallIncomeHandler;
    private Handler floorRequestHandler;
    private Handler groupCallIndHandler;
    private Handler floorInfoHandler;
    private Handler callNotifyHandler;
    private Handler floorRejectHandler;
    private Handler floorReleaseHandler;
    private Handler floorAckHandler;
    private Handler floorDeprivedHandler;
    private Handler highGroupCallIncomeHandler;

    /**
     * One host object shared by every call the tracker creates.
     */
    private CallHandler.CallHost callListener;
    
    /**
     * Builds every inner ril handler first, then stores ril and registers them. It attaches the
     * two sync filters only when a controller is given, and subscribes to cellular call state, so
     * context must supply the telephony service. The null assignments at the top are placeholders
     * that the later assignments replace.
     */
    public LteCallTracker(Context context, LteSipRil ril, ShakeController controller, CallStatusMachine.StatusListener queue, CallStatusMachine.StatusListener alt) {
        this.lteRil = null;
        this.callManager = null;
        this.floorSynchronizer = null;
        this.highCall = null;
        this.calls = new ArrayList<>();
        this.ecmIp = null;
        this.floorGranted = false;
        this.lastFloorInfo = null;
        this.callEventQueue = null;
        this.altEventQueue = null;
        this.lock = new Object();
        // Call-proceed event. The call is found by the CallLog's time field, or failing that by id
        // -1. The matched call gets onMediaStart before handleCallProceedMsg logs the event; when
        // nothing matches, only the logging happens.
        this.callProceedHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        PubDefine.CallLog callProceedInfo = (PubDefine.CallLog)ar.userObj;
                        call = LteCallTracker.this.getCallById2(callProceedInfo.time);
                        if (call == null) {
                            call = LteCallTracker.this.getCallById2(-1L);
                        }
                        if (call != null) {
                            Log.d("LTECallTracker", "mCallProceedHandler call " + call + "   callProceedInfo.name = " + callProceedInfo.callerNumber);
                            call.onMediaStart(callProceedInfo);
                        }
                    }
                }
                LteCallTracker.this.handleCallProceedMsg(msg);
            }
        };
        // Alert event. It uses the same lookup as proceed, with a CallSnapshot keyed by its time
        // field, and passes the snapshot to onSessionInfo. Unmatched alerts are dropped.
        this.callAlertHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                if (msg != null) {
                    AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        PubDefine.CallSnapshot callAlertInfo = (PubDefine.CallSnapshot)ar.userObj;
                        CallHandler call = LteCallTracker.this.getCallById2(callAlertInfo.time);
                        if (call == null) {
                            call = LteCallTracker.this.getCallById2(-1L);
                        }
                        if (call != null) {
                            Log.d("LTECallTracker", "mCallAlertHandler call " + call);
                            call.onSessionInfo(callAlertInfo);
                        }
                    }
                }
            }
        };
        // Origination response. handleCallRsp logs first. The lookup order is the startTime id,
        // then id -1, then, only when startTime is 0, the current active call. Example: startTime
        // 0 with no call of id 0 or -1 means the first active-type call receives onMediaStop.
        this.callOrigRspHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                LteCallTracker.this.handleCallRsp(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        PubDefine.CallSession callSession = (PubDefine.CallSession)ar.userObj;
                        call = LteCallTracker.this.getCallById2(callSession.startTime);
                        if (call == null) {
                            call = LteCallTracker.this.getCallById2(-1L);
                        }
                        if (call == null && callSession.startTime == 0L) {
                            Log.d("LTECallTracker", "mCallOrigRspHandler callId=0,remove current ptt call");
                            call = LteCallTracker.this.getCurrentCall();
                        }
                        if (call != null) {
                            call.onMediaStop(callSession);
                            // Only state 0 removes the handler after onMediaStop; any other state
                            // keeps it in calls.
                            if (callSession.state == 0) {
                                LteCallTracker.this.removeCall2(call);
                            }
                            if (callSession.state != 0 && callSession.groupState.name != null) {
                                Log.d("LTECallTracker", "pds ip = " + callSession.groupState.name);
                            }
                        }
                    }
                }
            }
        };
        // Release response. userObj is long[]{callId, cause}, and arrays of any other length are
        // ignored.
        this.callRlsRspHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                LteCallTracker.this.handleCallRlsRsp(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        final long[] arrays = (long[])ar.userObj;
                        if (arrays.length == 2) {
                            call = LteCallTracker.this.getCallById2(arrays[0]);
                            // Unlike the origination path, id 0 overrides a match by id: the
                            // current call is used even if a call with id 0 exists. Id -1 is tried
                            // only when that result is null too.
                            if (arrays[0] == 0L) {
                                call = LteCallTracker.this.getCurrentCall();
                            }
                            if (call == null) {
                                call = LteCallTracker.this.getCallById2(-1L);
                            }
                            if (call != null) {
                                call.onSessionUpdate(arrays[0], (int)arrays[1]);
                                // Only cause 0 removes the call and resolves a waiting highCall.
                                // The waiting call joins calls and gets onMediaConfig(null, true)
                                // when it is established, idle or of media type 80. A group high
                                // call in any other state is dropped. A private high call in
                                // another state keeps waiting.
                                if ((int)arrays[1] == 0) {
                                    LteCallTracker.this.removeCall2(call);
                                    if (LteCallTracker.this.highCall != null) {
                                        if (LteCallTracker.this.highCall.isCallEstablished() || LteCallTracker.this.highCall.isIdleState() || LteCallTracker.this.highCall.getCallInfo().mediaType == 80) {
                                            this.log2("confirm high call after call release");
                                            LteCallTracker.this.calls.add(LteCallTracker.this.highCall);
                                            LteCallTracker.this.highCall.onMediaConfig(null, true);
                                            LteCallTracker.this.highCall = null;
                                        }
                                        else if (LteCallTracker.this.highCall.isGroupCall()) {
                                            this.log2("remove high group call for call release");
                                            LteCallTracker.this.highCall = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // Release indication, long[]{callId, cause}. It matches only the exact id, with no -1
        // fallback, and does nothing when no call matches.
        this.callRlsIndHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                LteCallTracker.this.handleCallRlsInd(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null) {
                        call = LteCallTracker.this.getCallById2(((long[])ar.userObj)[0]);
                        if (call != null) {
                            call.onSessionError(((long[])ar.userObj)[0], (int)((long[])ar.userObj)[1]);
                            LteCallTracker.this.removeCall2(call);
                            // A high call that lteRil holds comes back below, through
                            // acceptNewPrivateCall, as a new incoming call.
                            if (LteCallTracker.this.lteRil.incomingCall != null) {
                                LteCallTracker.this.highCall = null;
                            }
                            // Same promotion rule as the release response, applied after the
                            // released call has left the list.
                            if (LteCallTracker.this.highCall != null) {
                                if (LteCallTracker.this.highCall.isCallEstablished() || LteCallTracker.this.highCall.isIdleState() || LteCallTracker.this.highCall.getCallInfo().mediaType == 80) {
                                    this.log2("confirm high call after call release");
                                    LteCallTracker.this.calls.add(LteCallTracker.this.highCall);
                                    LteCallTracker.this.highCall.onMediaConfig(null, true);
                                    LteCallTracker.this.highCall = null;
                                }
                                else if (LteCallTracker.this.highCall.isGroupCall()) {
                                    this.log2("remove high group call for call release");
                                    LteCallTracker.this.highCall = null;
                                }
                            }
                            // Runs after removal and promotion, so the held incoming call is
                            // accepted only once the released call is gone. Only IncomingReceived
                            // is accepted here; groupCallIndHandler accepts the
                            // CallUpdatedByRemote state.
                            if (LteCallTracker.this.lteRil.incomingCall != null && LteCallTracker.this.lteRil.incomingCallState == LinphoneCall.State.IncomingReceived) {
                                this.log2("acceptNewPrivateCall");
                                LteCallTracker.this.lteRil.acceptNewPrivateCall();
                            }
                        }
                    }
                }
            }
        };
        // Incoming private call request. It builds a handler, then decides whether the call
        // becomes current, only triggers a floor request, or waits as highCall.
        this.privCallIncomeHandler = new ContextHandler() {

            // Takes the new call as highCall unless a private high call is already waiting in a
            // state that is neither established nor idle. In that case the new call is dropped
            // without any event.
            private void routeHighCallIncome(CallHandler call) {
                if (LteCallTracker.this.highCall != null) {
                    if (LteCallTracker.this.highCall.isGroupCall()) {
                        this.onHighCallIncome(call);
                    }
                    else if (LteCallTracker.this.highCall.isCallEstablished() || LteCallTracker.this.highCall.isIdleState()) {
                        this.onHighCallIncome(call);
                    }
                }
                else {
                    this.onHighCallIncome(call);
                }
            }
            
            // Stores the call as highCall and sends it event 24 carrying its own call mode and
            // number as a CallTypeInfo.
            private void onHighCallIncome(CallHandler call) {
                LteCallTracker.this.highCall = call;
                this.log2("onHighCallIncome callNumber = " + LteCallTracker.this.highCall.getRequest().callNum);
                final PubDefine.CallTypeInfo typeInfo = new PubDefine.CallTypeInfo();
                typeInfo.callType = LteCallTracker.this.highCall.getRequest().callMode;
                typeInfo.groupNum = LteCallTracker.this.highCall.getRequest().callNum;
                LteCallTracker.this.highCall.sendEvent(24, typeInfo);
            }

            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                if (LteCallTracker.this.isCallReqValid(msg) && msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        final PubDefine.CallDetailEx callReqInfo = (PubDefine.CallDetailEx)ar.userObj;
                        final CallHandler call = LteCallTracker.this.createCall2(callReqInfo);
                        Log.d("LTECallTracker", "mPrivCallIncomeReqHandler call " + call + " callReqInfo.name = " + callReqInfo.address);
                        // Branch order: an established request with no ecmIp times out; with no
                        // active call it is added and configured with its request; if the current
                        // call is LTEWAITING or ecmIp is missing, only a floor request with value
                        // 2 is sent for the new id; otherwise priority rules run. hasPrivateCall
                        // and getCurrentCall use the same test, so getCurrentCall is non-null
                        // below.
                        if (call.isCallEstablished() && !LteCallTracker.this.isEcmConnected()) {
                            call.onCallTimeout();
                        }
                        else if (!LteCallTracker.this.hasPrivateCall()) {
                            LteCallTracker.this.addCall2(call);
                            call.onMediaConfig(callReqInfo, false);
                        }
                        else if (LteCallTracker.this.getCurrentCall().getCallStatusCode() == CallStates.Status.LTEWAITING.ordinal() || !LteCallTracker.this.isEcmConnected()) {
                            LteCallTracker.this.lteRil.requestPttRequestFloor(call.getCallId(), 2, null);
                        }
                        else {
                            final CallHandler current = LteCallTracker.this.getCurrentCall();
                            // If the current call has callAttr 1, the new call goes through
                            // routeHighCallIncome whatever its mode bits.
                            if (current.getRequest().callAttr == 1) {
                                this.routeHighCallIncome(call);
                            }
                            else if ((callReqInfo.mode & 0x1) == 0x1) {
                                LteCallTracker.this.highCall = call;
                                if (current.isGroupCall()) {
                                    this.log2("current call is group call, high call is emergency call");
                                    current.handleMessage(current.obtainMessage(1008));
                                }
                                else if (current.isIdleState() || current.isCallEstablished()) {
                                    this.log2("current call is private call, high call is emergency call");
                                    current.handleMessage(current.obtainMessage(1007));
                                }
                            }
                            else {
                                this.routeHighCallIncome(call);
                            }
                        }
                    }
                }
            }
        };
        // Incoming high-priority group call notice carrying a CallTypeInfo. The new call is never
        // added to calls here; at most it becomes highCall.
        this.highGroupCallIncomeHandler = new ContextHandler() {
            // With a group highCall waiting, a matching serial (retryCount against serialNum) is a
            // repeat and is ignored. Otherwise a lower priority value replaces the waiting call,
            // an equal value replaces it only for the same group number, and a higher value is
            // ignored. Example: waiting 3, new 2 replaces; new 3 with the same group replaces; new
            // 4 is ignored.
            private void handleHighGroupCallReq(final PubDefine.CallTypeInfo callTypeInfo) {
                if (LteCallTracker.this.highCall != null) {
                    if (LteCallTracker.this.highCall.isGroupCall()) {
                        if (LteCallTracker.this.highCall.getCallInfo().retryCount != callTypeInfo.serialNum) {
                            if (LteCallTracker.this.highCall.getCallInfo().priority > callTypeInfo.priority) {
                                this.log2("new cpv < last high call cpv");
                                this.onHighGroupCallIncome(new CallStateSyncHandler(LteCallTracker.this.lteRil, LteCallTracker.this.callManager, LteCallTracker.this.callEventQueue, callTypeInfo, LteCallTracker.this.callListener));
                            }
                            else if (LteCallTracker.this.highCall.getCallInfo().priority == callTypeInfo.priority) {
                                this.log2("new cpv == last high call cpv");
                                if (LteCallTracker.this.highCall.getCallInfo().localNumber.equals(callTypeInfo.groupNum)) {
                                    this.log2("new groupNum == last high call groupNum");
                                    this.onHighGroupCallIncome(new CallStateSyncHandler(LteCallTracker.this.lteRil, LteCallTracker.this.callManager, LteCallTracker.this.callEventQueue, callTypeInfo, LteCallTracker.this.callListener));
                                }
                                else {
                                    this.log2("new groupNum != last high call groupNum");
                                }
                            }
                            else {
                                this.log2("ignore because new cpv > last high call cpv ");
                            }
                        }
                        else {
                            this.log2("ignore same high group call");
                        }
                    }
                    else if (LteCallTracker.this.highCall.isCallEstablished() || LteCallTracker.this.highCall.isIdleState()) {
                        // A private highCall yields only when it is established or idle. In other
                        // states the new group call is dropped.
                        this.onHighGroupCallIncome(new CallStateSyncHandler(LteCallTracker.this.lteRil, LteCallTracker.this.callManager, LteCallTracker.this.callEventQueue, callTypeInfo, LteCallTracker.this.callListener));
                    }
                }
                else {
                    this.onHighGroupCallIncome(new CallStateSyncHandler(LteCallTracker.this.lteRil, LteCallTracker.this.callManager, LteCallTracker.this.callEventQueue, callTypeInfo, LteCallTracker.this.callListener));
                }
            }
            
            // Sends the new call event 24 with callType 1 and, as the group number, the call's own
            // localNumber.
            private void onHighGroupCallIncome(CallHandler call) {
                LteCallTracker.this.highCall = call;
                final String callNumber = LteCallTracker.this.highCall.getCallInfo().localNumber;
                this.log2("onHighGroupCallIncome callNumber = " + callNumber);
                final PubDefine.CallTypeInfo callTypeInfo = new PubDefine.CallTypeInfo();
                callTypeInfo.callType = 1;
                callTypeInfo.groupNum = callNumber;
                LteCallTracker.this.highCall.sendEvent(24, callTypeInfo);
            }

            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        final PubDefine.CallTypeInfo callTypeInfo = (PubDefine.CallTypeInfo)ar.userObj;
                        final CallHandler currentCall = LteCallTracker.this.getCurrentCall();
                        // With no active call the notice is only logged; no call is created and
                        // highCall is unchanged.
                        if (currentCall == null) {
                            this.log2("currentCall is null, incoming highcall");
                        }
                        else if (currentCall.getRequest().callAttr == 1) {
                            this.log2("current call is emergency call");
                            this.handleHighGroupCallReq(callTypeInfo);
                        }
                        else if (callTypeInfo.priority == 1) {
                            if (currentCall.isGroupCall()) {
                                this.log2("current call is group call, high call is emergency call");
                                currentCall.handleMessage(currentCall.obtainMessage(1004));
                            }
                            else if (currentCall.isIdleState() || currentCall.isCallEstablished()) {
                                this.log2("current call is private call, high call is emergency call");
                                LteCallTracker.this.highCall = new CallStateSyncHandler(LteCallTracker.this.lteRil, LteCallTracker.this.callManager, LteCallTracker.this.callEventQueue, callTypeInfo, LteCallTracker.this.callListener);
                                currentCall.handleMessage(currentCall.obtainMessage(1007));
                            }
                        }
                        else {
                            this.handleHighGroupCallReq(callTypeInfo);
                        }
                    }
                }
            }
        };
        // Floor request event. userObj is a long[] whose first entry is the call id, which is
        // passed to onSessionStart. There is no length check, so the array must hold at least one
        // value.
        this.floorRequestHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        long[] arrays = (long[])ar.userObj;
                        call = LteCallTracker.this.getCallById2(arrays[0]);
                        if (call != null) {
                            call.onSessionStart(arrays[0]);
                        }
                    }
                }
            }
        };
        // Group call indication. It updates the matching call or creates one, clears any waiting
        // highCall, and may accept a held incoming call.
        this.groupCallIndHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                PubDefine.CallDetail callDetail = null;
                boolean isfirst = false;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        callDetail = (PubDefine.CallDetail)ar.userObj;
                        if ((callDetail.state == 3 || callDetail.state == 11) && callDetail.info.name != null) {
                            this.log2("group ip = " + callDetail.info.name + "call type = " + callDetail.state);
                        }
                        CallHandler call = LteCallTracker.this.getCallById2(callDetail.callId);
                        if (call == null) {
                            call = LteCallTracker.this.getCallById2(-1L);
                        }
                        // With no match by id or -1, a handler is built from the detail. If a call
                        // with the same number, attribute, mode and service type already exists,
                        // that call is updated and the new handler is discarded, which keeps one
                        // handler per call identity.
                        if (call == null) {
                            isfirst = true;
                            final CallHandler c = LteCallTracker.this.createCall3(callDetail);
                            final CallRecord2 record = c.getRequest();
                            final CallHandler current = LteCallTracker.this.findCall(record.callNum, record.callAttr, record.callMode, record.serviceType);
                            if (current != null) {
                                current.onMediaReady(callDetail);
                            }
                            else {
                                LteCallTracker.this.addCall2(c);
                                c.onMediaReady(callDetail);
                            }
                        }
                        else {
                            call.onMediaReady(callDetail);
                        }
                        // Every handled indication clears highCall, even one that did not match
                        // it.
                        if (LteCallTracker.this.highCall != null) {
                            LteCallTracker.this.highCall = null;
                        }
                    }
                }
                // handleGroupCallInd runs only for a newly seen call whose state is not a private
                // type.
                if (isfirst && !CallHandler.isPrivateType(callDetail.state)) {
                    LteCallTracker.this.handleGroupCallInd(msg);
                }
                this.log2("mGroupCallIndHandler  currentcallid=" + ((callDetail != null) ? String.valueOf(callDetail.callId) : "null") + " cache state=" + LteCallTracker.this.lteRil.incomingCallState);
                this.log2("mGroupCallIndHandler  mLTERIL.callCathe=" + LteCallTracker.this.lteRil.incomingCall);
                // Accepts a held incoming call whose cached state is CallUpdatedByRemote.
                if (LteCallTracker.this.lteRil.incomingCall != null && LteCallTracker.this.lteRil.incomingCallState == LinphoneCall.State.CallUpdatedByRemote) {
                    this.log2("mGroupCallIndHandler acceptNewPrivateCall");
                    LteCallTracker.this.lteRil.acceptNewPrivateCall();
                }
            }
        };
        // Floor info updates. Unlike the other handlers it does not call logEvent, so
        // lastFloorInfo survives this path and works as the duplicate filter.
        this.floorInfoHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                this.log2("handleMessage  event = " + EventNames.getEventName(msg.what));
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        PubDefine.SpeakerInfo floorInfo = (PubDefine.SpeakerInfo)ar.userObj;
                        this.log2("floorInfo.speakerName = " + floorInfo.speakName);
                        // The update is processed when it differs from the last one, or when
                        // floorState is 0 and the speaker is not the local SIP account; repeats of
                        // that second case are never filtered. Because other events reset
                        // lastFloorInfo, only back-to-back duplicates are dropped.
                        if (!floorInfo.isSameAs(LteCallTracker.this.lastFloorInfo) || (floorInfo.floorState == 0 && !floorInfo.speakerNum.equals(LteCallTracker.this.lteRil.getSipAccountName()))) {
                            LteCallTracker.this.lastFloorInfo = floorInfo;
                            this.log2("floorinfo is not same update mLastFloorInfo" + String.valueOf(LteCallTracker.this.lastFloorInfo));
                            CallHandler call = LteCallTracker.this.getCallById2(floorInfo.callId);
                            if (call != null) {
                                // floorState 0 clears floorGranted only when it is set and the
                                // first listed call is in LTESPEAK. The test and the write happen
                                // together under lock.
                                if (floorInfo.floorState == 0) {
                                    synchronized (LteCallTracker.this.lock) {
                                        if (LteCallTracker.this.floorGranted && LteCallTracker.this.getCallState() == CallStates.Status.LTESPEAK.ordinal()) {
                                            LteCallTracker.this.floorGranted = false;
                                            this.log2("floor info set to false");
                                        }
                                    }
                                }
                                // Every accepted floor info with a matching call reaches
                                // onMediaError, whatever its floor state.
                                call.onMediaError(floorInfo);
                            }
                        }
                        else {
                            this.log2("floorinfo is same, do nothing");
                        }
                    }
                }
            }
        };
        // Call notify event. A PttFloorInfo is matched by its callId and passed to onMediaChange.
        this.callNotifyHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar != null && ar.userObj != null) {
                        PubDefine.PttFloorInfo floorInfo = (PubDefine.PttFloorInfo)ar.userObj;
                        call = LteCallTracker.this.getCallById2(floorInfo.callId);
                        if (call != null) {
                            call.onMediaChange(floorInfo);
                        }
                    }
                }
            }
        };
        // Floor reject, long[]{callId, cause}. A nonzero cause clears floorGranted before the call
        // gets onSessionMove, so isReady already reads false when the call reacts. Cause 0 leaves
        // the flag unchanged.
        this.floorRejectHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        long[] arrays = (long[])ar.userObj;
                        call = LteCallTracker.this.getCallById2(arrays[0]);
                        if (call != null) {
                            if ((int)arrays[1] != 0) {
                                synchronized (LteCallTracker.this.lock) {
                                    if (LteCallTracker.this.floorGranted) {
                                        LteCallTracker.this.floorGranted = false;
                                        this.log2("floor reject cause " + arrays[1] + " set to false");
                                    }
                                }
                            }
                            call.onSessionMove(arrays[0], (int)arrays[1]);
                        }
                    }
                }
            }
        };
        // Floor release. The call gets onSessionStop with its id; floorGranted is not touched on
        // this path.
        this.floorReleaseHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        long[] arrays = (long[])ar.userObj;
                        call = LteCallTracker.this.getCallById2(arrays[0]);
                        if (call != null) {
                            call.onSessionStop(arrays[0]);
                        }
                    }
                }
            }
        };
        // Floor ack. The call gets onMediaUpdate with the id and the second value. floorGranted
        // changes only through message 1023, not here.
        this.floorAckHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        long[] arrays = (long[])ar.userObj;
                        call = LteCallTracker.this.getCallById2(arrays[0]);
                        if (call != null) {
                            call.onMediaUpdate(arrays[0], (int)arrays[1]);
                        }
                    }
                }
            }
        };
        // Floor deprived. It always clears floorGranted for a matched call before onRtpEvent, so
        // the call sees the floor as lost.
        this.floorDeprivedHandler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                LteCallTracker.this.logEvent(msg);
                CallHandler call = null;
                if (msg != null) {
                    final AsyncResult ar = (AsyncResult)msg.obj;
                    if (ar.exception == null && ar.userObj != null) {
                        long[] arrays = (long[])ar.userObj;
                        call = LteCallTracker.this.getCallById2(arrays[0]);
                        if (call != null) {
                            synchronized (LteCallTracker.this.lock) {
                                if (LteCallTracker.this.floorGranted) {
                                    LteCallTracker.this.floorGranted = false;
                                    this.log2("floor deprived set to false");
                                }
                            }
                            call.onRtpEvent(arrays[0], (int)arrays[1]);
                        }
                    }
                }
            }
        };
        // Host object passed to each call, giving the call access to tracker state and list
        // actions.
        this.callListener = new CallHandler.CallHost() {
            @Override
            public void onStart() {
                // floorSynchronizer is optional, so onStart does nothing when no controller was
                // given.
                if (LteCallTracker.this.floorSynchronizer != null) {
                    LteCallTracker.this.floorSynchronizer.doRequest2();
                }
            }
            
            @Override
            public String getAudioInfo() {
                return LteCallTracker.this.ecmIp;
            }
            
            @Override
            public boolean isReady() {
                synchronized (LteCallTracker.this.lock) {
                    return LteCallTracker.this.floorGranted;
                }
            }
            
            // Removes the first listed call, which need not be the caller. With an empty list,
            // removeCall2 receives null and changes nothing.
            @Override
            public void reset() {
                LteCallTracker.this.log2("timeoutRemoveCall ()");
                LteCallTracker.this.removeCall2(LteCallTracker.this.getFirstCall());
            }
            
            // Sends 1028 to every call without removing any; the handlers stay in calls.
            @Override
            public void release() {
                LteCallTracker.this.endAllCalls();
            }
        };
        this.lteRil = ril;
        // Must follow the lteRil assignment above.
        this.registerHandlers();
        this.floorSynchronizer = controller;
        if (this.floorSynchronizer != null) {
            // The state filter accepts when the current call's shouldAccept agrees, and the floor
            // filter when shouldReject agrees. With no current call neither accepts. Both forward
            // a non-null status by calling requestFloorState with its call and floor counts.
            this.floorSynchronizer.addFilter(this.createStateSyncCallback(), this.createFloorSyncCallback());
        }
        this.callEventQueue = queue;
        this.altEventQueue = alt;
        this.callManager = MediaManager.getInstance();
        // "phone" is the telephony service name. The listen mask 32 below subscribes to call-state
        // changes only.
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, final String phoneNumber) {
                LteCallTracker.this.log2("call state changed to " + state);
                // Any nonzero state, ringing or off hook, ends the tracked calls; the static flag
                // is marked only when there were calls to end.
                if (state != 0) {
                    LteCallTracker.this.log2("in telephony call");
                    if (LteCallTracker.this.calls.size() > 0) {
                        // The listener runs on the thread that built the tracker; the calls are
                        // ended on the tracker's own thread, where every other call event runs.
                        LteCallTracker.this.post(new Runnable() {
                            @Override
                            public void run() {
                                LteCallTracker.this.callListener.release();
                            }
                        });
                        LteCallTracker.isInTelephonyCall = true;
                    }
                }
                else if (GotaSystem.getInstance().getCurrentCallState() == 0 && LteCallTracker.isInTelephonyCall) {
                    final PubDefine.ContactBase firstCall = GroupDataProvider.getInstance().getFirstFastCall();
                    GotaSystem.getInstance().setWorkGroupNumber((firstCall == null) ? "" : firstCall.getNumber());
                    LteCallTracker.isInTelephonyCall = false;
                }
            }
        }, 32);
    }
    
    /**
     * Linear search returning the first call with this id, or null. Callers retry with -1 when the
     * first lookup fails.
     */
    private CallHandler getCallById2(final long callID) {
        CallHandler call = null;
        for (CallHandler callHandler : this.calls) {
            if (callID == callHandler.getCallId()) {
                call = callHandler;
                break;
            }
        }
        if (call == null) {
            this.log2("getCallById() not find call");
        }
        return call;
    }
    
    /**
     * Matches on number, attribute, mode and service type, skipping entries with no request. Each
     * request's callNum must be non-null because equals is called on it.
     */
    private CallHandler findCall(final String callNum, final int callAttr, final int callMode, final int serviceType) {
        for (CallHandler callHandler : this.calls) {
            final CallRecord2 cr = callHandler.getRequest();
            if (cr != null && cr.callNum.equals(callNum) && cr.callAttr == callAttr && cr.callMode == callMode && cr.serviceType == serviceType) {
                return callHandler;
            }
        }
        return null;
    }
    
    /**
     * Sends 1028 to every call whose media type is hold-type; the handlers stay in the list.
     */
    private void stopGroupCalls(final boolean b) {
        for (CallHandler callHandler : this.calls) {
            if (CallHandler.isHoldType(callHandler.getCallInfo().mediaType)) {
                final Message obtain = Message.obtain();
                obtain.what = 1028;
                callHandler.handleMessage(obtain);
            }
        }
    }
    
    /**
     * Besides logging, clears lastFloorInfo, so the next floor info is processed even if it is
     * identical to the last. Always returns true.
     */
    private boolean logEvent(final Message msg) {
        this.log2("handleMessage  event = " + EventNames.getEventName(msg.what));
        this.lastFloorInfo = null;
        return true;
    }
    
    /**
     * Binds each inner handler to its event code. Codes 1116, 1614, 1119 and 1121 to 1123 go to
     * the tracker's own handleMessage: 1614 has its own case, and the others reach the first call
     * that supports them.
     */
    private void registerHandlers() {
        this.lteRil.registerCallProceedHandler(this.callProceedHandler, 1102, null);
        this.lteRil.registerCallAlertHandler(this.callAlertHandler, 1103, null);
        this.lteRil.registerCallOrigRspHandler(this.callOrigRspHandler, 1104, null);
        this.lteRil.registerCallRlsRspHandler(this.callRlsRspHandler, 1105, null);
        this.lteRil.registerCallRlsIndHandler(this.callRlsIndHandler, 1106, null);
        this.lteRil.registerPrivCallIncomeHandler(this.privCallIncomeHandler, 1107, null);
        this.lteRil.registerFloorRequestHandler(this.floorRequestHandler, 1108, null);
        this.lteRil.registerGroupCallIndHandler(this.groupCallIndHandler, 1109, null);
        this.lteRil.registerFloorInfoHandler(this.floorInfoHandler, 1110, null);
        this.lteRil.registerCallNotifyHandler(this.callNotifyHandler, 1111, null);
        this.lteRil.registerFloorRejectHandler(this.floorRejectHandler, 1112, null);
        this.lteRil.registerFloorReleaseHandler(this.floorReleaseHandler, 1113, null);
        this.lteRil.registerFloorAckHandler(this.floorAckHandler, 1114, null);
        this.lteRil.registerFloorDeprivedHandler(this.floorDeprivedHandler, 1115, null);
        this.lteRil.registerCallMessageHandler(this, 1116, null);
        this.lteRil.registerCallCommandHandler(this, 1614, null);
        this.lteRil.registerCallStateHandler(this, 1119, null);
        this.lteRil.registerHighGroupCallIncomeHandler(this.highGroupCallIncomeHandler, 1120, null);
        this.lteRil.registerSelfCallHandler2(this, 1121, null);
        this.lteRil.registerSelfCallHandler3(this, 1122, null);
        this.lteRil.registerSelfCallHandler4(this, 1123, null);
    }
    
    /**
     * Uses the same active-type test as getCurrentCall, so it is true exactly when getCurrentCall
     * is non-null.
     */
    private boolean hasPrivateCall() {
        for (CallHandler callHandler : this.calls) {
            if (CallHandler.isActiveType(callHandler.getCallInfo().mediaType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each call gets its own fresh message with what 1028, and no call is removed from the list.
     */
    private void endAllCalls() {
        for (CallHandler callHandler : this.calls) {
            final Message obtain = Message.obtain();
            obtain.what = 1028;
            callHandler.handleMessage(obtain);
        }
    }
    
    /**
     * An empty string counts as disconnected, just like null.
     */
    private boolean isEcmConnected() {
        return this.ecmIp != null && this.ecmIp.length() > 0;
    }
    
    /**
     * Filter used for state sync; it accepts when the current call's shouldAccept approves the
     * status.
     */
    private ShakeController.ShakeFilter createStateSyncCallback() {
        return new ShakeController.ShakeFilter() {
            @Override
            protected boolean isAccepted(final ConnectionStatus connectionStatus) {
                final CallHandler currentCall = LteCallTracker.this.getCurrentCall();
                return currentCall != null && currentCall.shouldAccept(connectionStatus);
            }
            
            @Override
            protected boolean isForwarded(final ConnectionStatus connectionStatus) {
                if (connectionStatus != null) {
                    LteCallTracker.this.requestFloorState(connectionStatus.callCount, connectionStatus.floorCount);
                    return true;
                }
                return false;
            }
        };
    }
    
    /**
     * Filter used for floor sync; it accepts when the current call's shouldReject approves the
     * status. Forwarding logs a sync error, then requests floor state the same way as the state
     * filter.
     */
    private ShakeController.ShakeFilter createFloorSyncCallback() {
        return new ShakeController.ShakeFilter() {
            @Override
            protected boolean isAccepted(final ConnectionStatus connectionStatus) {
                final CallHandler currentCall = LteCallTracker.this.getCurrentCall();
                return currentCall != null && currentCall.shouldReject(connectionStatus);
            }
            
            @Override
            protected boolean isForwarded(final ConnectionStatus connectionStatus) {
                LteCallTracker.this.log2("Handshake ERRRO: FloorStateSynchronizer: doSyncState ");
                if (connectionStatus != null) {
                    LteCallTracker.this.requestFloorState(connectionStatus.callCount, connectionStatus.floorCount);
                    return true;
                }
                return false;
            }
        };
    }
    
    /**
     * First call whose media type is active-type. When several qualify, list order decides.
     */
    public CallHandler getCurrentCall() {
        for (CallHandler callHandler : this.calls) {
            if (CallHandler.isActiveType(callHandler.getCallInfo().mediaType)) {
                return callHandler;
            }
        }
        return null;
    }
    
    /**
     * Picks the handler class by state, tested in the order active, private, hold. Hold-type calls
     * get no event queue, and any other state returns null.
     */
    public CallHandler createCall3(final PubDefine.CallDetail callDetail) {
        this.log2("createCall()");
        if (CallHandler.isActiveType(callDetail.state)) {
            return new CallStateSyncHandler(this.lteRil, this.callManager, this.callEventQueue, callDetail, this.callListener);
        }
        if (CallHandler.isPrivateType(callDetail.state)) {
            return new ActiveCallState(this.lteRil, this.callManager, this.altEventQueue, callDetail, this.callListener);
        }
        if (CallHandler.isHoldType(callDetail.state)) {
            return new CallStateSyncHandler(this.lteRil, this.callManager, null, callDetail, this.callListener);
        }
        return null;
    }
    
    /**
     * Same selection rules as createCall3, applied to the extended detail.
     */
    public CallHandler createCall2(final PubDefine.CallDetailEx callDetailEx) {
        this.log2("createCall()");
        if (CallHandler.isActiveType(callDetailEx.state)) {
            return new CallStateSyncHandler(this.lteRil, this.callManager, this.callEventQueue, callDetailEx, this.callListener);
        }
        if (CallHandler.isPrivateType(callDetailEx.state)) {
            return new ActiveCallState(this.lteRil, this.callManager, this.altEventQueue, callDetailEx, this.callListener);
        }
        if (CallHandler.isHoldType(callDetailEx.state)) {
            return new CallStateSyncHandler(this.lteRil, this.callManager, null, callDetailEx, this.callListener);
        }
        return null;
    }
    
    /**
     * Runs 1019 synchronously on the caller's thread through handleMessage, not through the queue.
     * 1019 has no case, so the first call that supports it receives the two counts in arg1 and
     * arg2.
     */
    public void requestFloorState(final int arg1, final int arg2) {
        final Message obtainMessage = this.obtainMessage();
        obtainMessage.what = 1019;
        obtainMessage.arg1 = arg1;
        obtainMessage.arg2 = arg2;
        this.handleMessage(obtainMessage);
    }
    
    /**
     * Refuses while any active-type call exists. Otherwise hold-type calls are stopped first, and
     * the new handler is added to calls before it receives the original message, so later ril
     * events can find it there.
     */
    public void originatePttCall(final Message message) {
        if (!this.checkAndNotifyIdle(CallTypeUtil.mapCallType(((CallRecord2)message.obj).callMode, ((CallRecord2)message.obj).serviceType))) {
            this.log2("canOrigPTTCall false");
        }
        else {
            this.log2("origPTTCall()");
            this.stopGroupCalls(false);
            final CallHandler call = new CallStateSyncHandler(this.lteRil, this.callManager, this.callEventQueue, (CallRecord2)message.obj, this.callListener);
            this.addCall2(call);
            call.handleMessage(message);
        }
    }
    
    /**
     * Ignores a call already in the list, as judged by equals.
     */
    public void addCall2(final CallHandler obj) {
        if (!this.calls.contains(obj)) {
            this.log2("addCall()");
            this.calls.add(obj);
        }
    }
    
    /**
     * Passes the object to the media manager as its preview window.
     */
    public void forwardToManager(final Object window) {
        this.callManager.setPreviewWindow2(window);
    }
    
    /**
     * Stores the address before notifying, so calls that read getAudioInfo while handling 1304 see
     * the new value. All calls share one Message, which carries the address in obj.
     */
    public void onEcmDataConnect(final String ecmIp) {
        this.log2("onECMDataConnect ip =" + ecmIp);
        this.ecmIp = ecmIp;
        final Message obtain = Message.obtain();
        obtain.what = 1304;
        obtain.obj = this.ecmIp;
        for (CallHandler callHandler : this.calls) {
            callHandler.handleMessage(obtain);
        }
    }
    
    /**
     * Returns true when no call is active-type, including when the list is empty.
     */
    public boolean checkAndNotifyIdle(final int n) {
        boolean idle = true;
        for (CallHandler callHandler : this.calls) {
            if (CallHandler.isActiveType(callHandler.getCallInfo().mediaType)) {
                idle = false;
                break;
            }
        }
        // This condition is never true, so the busy notification is never sent.
        if (idle && !idle) {
            final Event olde = new Event();
            olde.eventType = 26;
            final AsyncResult asyncResult = new AsyncResult(null, olde, null);
            this.callEventQueue.onStatusInfoChanged(asyncResult);
        }
        return idle;
    }
    
    /**
     * First call whose media type is private-type; this is separate from getCurrentCall.
     */
    public CallHandler getPrivateCall() {
        for (CallHandler callHandler : this.calls) {
            if (CallHandler.isPrivateType(callHandler.getCallInfo().mediaType)) {
                return callHandler;
            }
        }
        return null;
    }
    
    public void onCallStateInt(final int n) {
    }
    
    /**
     * Wraps the caller's message in the obj of a 1002 message and handles it at once on the
     * current thread.
     */
    public void endCall(final Message message) {
        final Message obtainMessage = this.obtainMessage();
        obtainMessage.what = 1002;
        obtainMessage.obj = message;
        this.handleMessage(obtainMessage);
    }
    
    /**
     * Ignores calls not in the list, including null.
     */
    public void removeCall2(final CallHandler call) {
        if (this.calls.contains(call)) {
            this.log2("removeCall()");
            this.calls.remove(call);
        }
    }
    
    /**
     * Passes the object to the media manager as its video window.
     */
    public void dispatchToManager(final Object window) {
        this.callManager.setVideoWindow2(window);
    }
    
    /**
     * Index 0, the oldest entry still in the list.
     */
    public CallHandler getFirstCall() {
        return (this.calls.size() > 0) ? this.calls.get(0) : null;
    }
    
    /**
     * Applies the orientation to the current active call, which may be null.
     */
    public void updateCallState(final int orientation) {
        this.callManager.setCallVideoOrientation(this.getCurrentCall(), orientation);
    }
    
    /**
     * Resolves a call with the same lookup order as the origination handler (id, -1, then the
     * current call for id 0) and logs. It runs before that handler does its own lookup.
     */
    public void handleCallRsp(final Message message) {
        this.log2("handleMessage  event = " + EventNames.getEventName(message.what));
        final AsyncResult asyncResult = (AsyncResult)message.obj;
        CallHandler call = null;
        if (asyncResult != null) {
            final PubDefine.CallSession callSession = (PubDefine.CallSession)asyncResult.userObj;
            this.log2("handleCallRspMsgForCon");
            call = this.getCallById2(callSession.startTime);
            if (call == null) {
                call = this.getCallById2(-1L);
            }
            if (call == null && callSession.startTime == 0L) {
                this.log2("mCallOrigRspHandler callId=0,get current ptt call");
                call = this.getCurrentCall();
            }
        }
    }
    
    /**
     * Status of the entry at index 0, which can differ from getCurrentCall. Returns the UNDEFINE
     * ordinal when the list is empty. floorInfoHandler compares this value with LTESPEAK.
     */
    public int getCallState() {
        if (this.calls.size() > 0) {
            final CallHandler callHandler = this.calls.get(0);
            this.log2("get current call!");
            return (callHandler != null) ? callHandler.getCallStatusCode() : CallStates.Status.UNDEFINE.ordinal();
        }
        return CallStates.Status.UNDEFINE.ordinal();
    }
    
    /**
     * Uses the same lookup order as origination and logs differently when the cause is 83. Release
     * results that carry an exception are skipped.
     */
    public void handleCallRlsRsp(final Message message) {
        this.log2("handleMessage  event = " + EventNames.getEventName(message.what));
        final AsyncResult asyncResult = (AsyncResult)message.obj;
        if (asyncResult.exception == null) {
            final long[] array = (long[])asyncResult.userObj;
            final long callId = array[0];
            final int cause = (int)array[1];
            this.log2("callId is " + callId + " cause is " + cause);
            CallHandler call = this.getCallById2(callId);
            if (call == null) {
                call = this.getCallById2(-1L);
            }
            if (call == null && callId == 0L) {
                this.log2("mCallOrigRspHandler callId=0,get current ptt call");
                call = this.getCurrentCall();
            }
            if (call != null) {
                this.log2("handleCallRlsRspMsgForCon");
                if (cause == 83) {
                    this.log2("onCallRLSRsp user hangup is not permitted");
                }
                else {
                    this.log2("onCallRLSRsp user hangup other cause");
                }
            }
        }
    }
    
    public MediaManager getCallManager() {
        return this.callManager;
    }
    
    /**
     * Looks the call up by exact id only and logs; exception results are skipped.
     */
    public void handleCallRlsInd(final Message message) {
        this.log2("handleMessage  event = " + EventNames.getEventName(message.what));
        final AsyncResult asyncResult = (AsyncResult)message.obj;
        if (asyncResult.exception == null) {
            final CallHandler call = this.getCallById2(((long[])asyncResult.userObj)[0]);
            if (call != null) {
                final int mode = call.getCallInfo().mediaType;
                this.log2("handleCallRlsIndMsgForCon");
            }
        }
    }
    
    /**
     * Clears the address before notifying with 1303, so isEcmConnected is already false while
     * calls handle it.
     */
    public void onEcmDataDisconnect() {
        this.log2("onECMDataDisconnect");
        this.ecmIp = null;
        final Message obtain = Message.obtain();
        obtain.what = 1303;
        for (CallHandler callHandler : this.calls) {
            callHandler.handleMessage(obtain);
        }
    }
    
    /**
     * Returns false only when the result carries an exception. Every state passes; states 2, 1 and
     * 10 only log different text.
     */
    public boolean isCallReqValid(final Message message) {
        this.log2("handleMessage  event = " + EventNames.getEventName(message.what));
        final AsyncResult asyncResult = (AsyncResult)message.obj;
        if (asyncResult.exception != null) {
            return false;
        }
        final PubDefine.CallDetailEx userObj = (PubDefine.CallDetailEx)asyncResult.userObj;
        this.log2("handleCallReqMsgForCon");
        if (userObj.state == 2) {
            this.log2("call req");
        }
        else if (userObj.state == 1 || userObj.state == 10) {
            this.log2("duplex call req");
        }
        return true;
    }
    
    /**
     * Logs a group indication; groupCallIndHandler calls it only for a newly created call of
     * non-private state.
     */
    public void handleGroupCallInd(final Message message) {
        this.log2("handleMessage  event = " + EventNames.getEventName(message.what));
        final AsyncResult asyncResult = (AsyncResult)message.obj;
        if (asyncResult != null) {
            final PubDefine.CallDetail callDetail = (PubDefine.CallDetail)asyncResult.userObj;
            this.log2("handleCallGroupIndMsgForCon");
        }
    }
    
    /**
     * Returns the media manager's isFrontCamera result.
     */
    public boolean isCallManagerReady() {
        return this.callManager.isFrontCamera();
    }
    
    public String getEcmIp() {
        return this.ecmIp;
    }
    
    public void handleCallProceedMsg(final Message message) {
        this.log2("handleMessage  event = " + EventNames.getEventName(message.what));
        final AsyncResult asyncResult = (AsyncResult)message.obj;
        if (asyncResult != null) {
            final PubDefine.CallLog callLog = (PubDefine.CallLog)asyncResult.userObj;
        }
    }
    
    /**
     * Commands for the tracker itself. Codes without a case go to the first call in list order
     * that supports them, and are dropped when no call does. logEvent also resets the floor-info
     * filter here.
     */
    @Override
    public void handleMessage(final Message message) {
        final int what = message.what;
        this.logEvent(message);
        switch (what) {
            case 1002: {
                // Matching calls are removed inside the loop, so walk a copy of the list.
                for (CallHandler callHandler : new ArrayList<>(this.calls)) {
                    if (callHandler.isSupported(what)) {
                        callHandler.handleMessage(message);
                        this.log2("LTE_REQ_CALL_STOP_MACHINE onEndZiLTECall");
                        this.removeCall2(callHandler);
                    }
                }
                break;
            }
            // Origination message whose obj must be a CallRecord2.
            case 1005: {
                this.originatePttCall(message);
                break;
            }
            case 1016: {
                this.onCallStateInt(message.arg1);
                break;
            }
            case 1023: {
                // obj must be a Boolean; a null obj would throw on unboxing.
                synchronized (this.lock) {
                    this.floorGranted = (Boolean)message.obj;
                }
                break;
            }
            case 1024: {
                this.forwardToManager(message.obj);
                break;
            }
            case 1025: {
                this.dispatchToManager(message.obj);
                break;
            }
            case 1026: {
                // 1026 is passed to the current call with highCall in obj. Afterwards a group
                // highCall is cleared, while a private one keeps waiting. With no current call,
                // only the clearing happens.
                final CallHandler currentCall = this.getCurrentCall();
                message.obj = this.highCall;
                if (currentCall != null) {
                    currentCall.handleMessage(message);
                }
                if (this.highCall == null || !this.highCall.isGroupCall()) {
                    break;
                }
                this.highCall = null;
                break;
            }
            case 1027: {
                // 1027 goes to highCall itself, with highCall in obj. It is cleared once the
                // handling leaves it idle or established; otherwise it keeps waiting.
                if (this.highCall != null) {
                    message.obj = this.highCall;
                    this.highCall.handleMessage(message);
                    if (this.highCall.isIdleState() || this.highCall.isCallEstablished()) {
                        this.highCall = null;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1029: {
                // arg1 carries the video orientation for the current call.
                this.updateCallState(message.arg1);
                break;
            }
            case 1614: {
                // Processes the pending commands first, then marks the command state active.
                CallCommandProcessor.getInstance().process();
                CallCommandState.getInstance().setActive(true);
                break;
            }
            default: {
                for (CallHandler callHandler : this.calls) {
                    if (callHandler.isSupported(what)) {
                        callHandler.handleMessage(message);
                        break;
                    }
                }
                break;
            }
        }
    }
}
