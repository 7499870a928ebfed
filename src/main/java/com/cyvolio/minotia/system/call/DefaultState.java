/*
 * Handles call events while no LTE call is up, and starts a call either by placing an outgoing PTT
 * call or by taking an incoming group call indication. Both paths move the CallHandler on through
 * onCallHold. Incoming indications store their priority or flag in the inherited portMin field.
 * Hangup, floor sync and high-priority events end a call through floorControl with the same codes
 * as ConnectingState.
 */
package com.cyvolio.minotia.system.call;

import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.PubDefine.CallDetail;
import com.cyvolio.model.PubDefine.CallDetailEx;
import com.cyvolio.minotia.system.d.parser.LteSipRil;

public class DefaultState extends BaseCallState {

    public DefaultState(CallHandler callManager, LteSipRil lteSipRil, MediaManager mediaManager) {
        super(callManager, lteSipRil, mediaManager, Status.LTEDEFAULT);
    }

    @Override
    protected void onHangupCall(int pttStatus) {

        log("~~~~mingxx onHangupCall default calltype="+pttStatus);
        // Same status and call-mode match as ConnectingState.onHangupCall: status 0 pairs with
        // mode 0 or 3, and status 1 and 4 pair with the same mode.
        if ((pttStatus == 0) && ((callManager.getRequest().callMode == 3) || (callManager.getRequest().callMode == 0)) ||
                ((pttStatus == 1) && (callManager.getRequest().callMode == 1)) || ((pttStatus == 4) && (callManager.getRequest().callMode == 4)))
        {
            if (callManager.getRequest().callMode == 3) {
                callManager.getRequest().traceStatus = 3;
            }
            long callId = callManager.getCallId();

            floorControl.requestPttEndCall(callId, 0, null);
        }
    }

    @Override
    protected void onCallFloorSync(int state, int callCount) {
        // Any nonzero sync state seen while in the default state ends the call with code 0; a
        // state of 0 is ignored.
        if (state != 0)
        {
            long callId = callManager.getCallId();
            floorControl.requestPttEndCall(callId, 0, null);
        }
    }

    @Override
    public void onEnter(Status status) {
        // Clears the inherited startTime counter, which SpeakState increments on each entry and
        // tests against 1.
        startTime = 0;
    }

    @Override
    protected void onCallDetail(CallDetail callDetail) {

        log("onGroupCallInd()");

        //保存
        callManager.setNumber(callDetail.number, callDetail.address);

        // The number and address are saved before the hold, so the next state sees them.
        callManager.onCallHold();

        // The indication's priority is kept in portMin.
        portMin = callDetail.priority;

    }

    @Override
    protected void onCallStatusChanged(CallDetailEx callDetailEx, boolean bNoRsp) {

        // Resets the audio flags and mode, then stores the flag in portMin. A media update is sent
        // only when bNoRsp is true. Mode 3 calls get traceStatus 4 and are held; other modes are
        // held and then unmuted.
        CallInfo aCi = callManager.getCallInfo();

        //步骤1. 更新ipds
        aCi.audioParam.resetFlags();
        aCi.stateMachine.resetMode();

        //步骤2. 更新state.flag
        portMin = callDetailEx.flag;
        if (bNoRsp)
            floorControl.requestMediaUpdate(aCi.callId, aCi.audioParam.toProto(), aCi.stateMachine.buildParam(!callManager.isPrivateCall()), null);

        if (callManager.getRequest().callMode == 3) {
            callManager.getRequest().traceStatus = 4;
            callManager.onCallHold();
        } else {
            //状态转入听第一阶段
            callManager.onCallHold();
            callManager.onCallUnmute();
        }
    }

    @Override
    protected void onCallInfoEvent(CallRecord2 call)
    {
        //注意参数的引用
        log("onMakeLTECall ci= " + call);

        CallInfo aCi = callManager.getCallInfo();
        // buildParam receives true only when serviceType is 1, unlike the other paths, which pass
        // !isPrivateCall().
        boolean mIsOneTomany = (callManager.getRequest().serviceType == 1);

        boolean mbRes = floorControl.requestPttCall(aCi.srcUri,
                aCi.dstUri, aCi.mediaType, aCi.callState, aCi.localNumber,
                aCi.audioParam.toProto(), aCi.stateMachine.buildParam(mIsOneTomany), aCi.groupName, null);

        // If requestPttCall returns false, the failure is only logged and the handler stays in the
        // default state without a hold.
        if (!mbRes) {
            log("onMakeLTECall do requestPttCall return false");
        } else {
            callManager.onCallHold();
        }
    }

    @Override
    protected void onPttHighCallReject(CallHandler puCallId)
    {
        //在当前状态 需要将当前呼叫释放
        log("onPttHighCallReject call type = " + puCallId.callInfo.mediaType);

        // Same rule as ConnectingState: release with code 2 only for an established or idle call.
        if ((puCallId.isCallEstablished() || puCallId.isIdleState()))
        {
            long callId = puCallId.getCallId();
            floorControl.requestPttEndCall(callId,2,null);

        } else
        {
            if (puCallId.isGroupCall())
                log ("onPttHighCallReject is groupcall,do nothing");
        }
    }


}
