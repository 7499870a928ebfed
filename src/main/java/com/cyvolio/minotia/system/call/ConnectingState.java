/*
 * Handles call events once the LTE leg of a call is being set up or is up, and it is the parent of
 * the idle, listen and speak states. Its entry and exit hooks mark the LTE link as connected or
 * disconnected on the CallHandler. They also build or tear down the media stream. Most event hooks
 * forward either to floorControl, which asks the network to end the call, update media or stop
 * recording, or to mediaManager for local media work. Release responses and release indications
 * end in callManager.onCallStop. The message handler carries a hangup timeout (message 1) and a
 * stay timeout (message 2), and subclasses override the stay timeout.
 */
package com.cyvolio.minotia.system.call;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.CountedList;
import com.cyvolio.model.PubDefine.CallAddress;
import com.cyvolio.minotia.system.d.parser.LteSipRil;

import java.util.ArrayList;
import java.util.Collections;

import org.linphone.LinphoneManager;

/**
 * 冠连接阶段
 */
public class ConnectingState extends BaseCallState {

    /**
     * Tags the state as LTECONNECT; subclasses use the four-argument constructor to pass their own
     * status.
     */
    public ConnectingState(CallHandler callManager, LteSipRil lteSipRil,MediaManager mediaManager) {
        super(callManager, lteSipRil, mediaManager,Status.LTECONNECT);
    }

    //重载函数
    public ConnectingState(CallHandler callManager, LteSipRil lteSipRil, MediaManager mediaManager, Status status) {
        super(callManager, lteSipRil, mediaManager, status);
    }

    /**
     * 冠建立的时候再初始化mediastream
     */
    private void initMedia()
    {
        // Only hands the local IP address to floorControl and does not build a stream; if the
        // address or floorControl is null it just logs.
        String mIpAddress = LinphoneManager.getInstance().getLocalIpAddress();
        log("initMediaStream checkLocalIP reget ip = " + mIpAddress);

        if (null != mIpAddress && null != floorControl) {
            floorControl.setLocalIpAddress(mIpAddress);
        } else {
            log("just work calltrack,will not init media.");
        }
    }

    /**
     * Shared by this class and its subclasses: message 1 stops the call and message 2 calls
     * onStayTimeout. The no-argument Handler constructor binds it to the Looper of the thread that
     * builds the state.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                log("hangup timeout... switchToDefaultStatus()");
                callManager.onCallStop();
            }else if(msg.what == 2){
                onStayTimeout();
            }
        }
    };
    /**
     * LTE挂断呼叫控制
     * @param pttStatus
     */
    @Override
    protected void onHangupCall(int pttStatus) {

        log("~~~~mingxx onHangupCall connected calltype="+pttStatus);
        // The end request is sent only when the PTT status matches the request's call mode: status
        // 0 with mode 0 or 3, status 1 with mode 1, or status 4 with mode 4. For example, status 1
        // with mode 0 does nothing.
        if ((pttStatus == 0) && ((callManager.getRequest().callMode == 3) || (callManager.getRequest().callMode == 0)) ||
                ((pttStatus == 1) && (callManager.getRequest().callMode == 1)) || ((pttStatus == 4) && (callManager.getRequest().callMode == 4)))
        {
            if (callManager.getRequest().callMode == 3) {
                callManager.getRequest().traceStatus = 3;
            }
            long callId = callManager.getCallId();
            log("~~~~mingxx onHangupCall call requestPttEndCall");
            // Code 0 is the plain hangup code; the high-priority paths below use 2 and 3 instead.
            floorControl.requestPttEndCall(callId, 0, null);
        }
    }

    @Override
    protected void onTimeoutCause(long callId, int rlsRspCause) {
        log("onCallRLSRsp cause:" + rlsRspCause + ",callId=" + callId + ",mCall.getCallId()=" + callManager.getCallId());

        // A release response has arrived, so any pending hangup timeout (message 1) is cancelled
        // before the cause is checked.
        messageHandler.removeMessages(1);

        // A mismatch is only logged. On cause 0 the id from the response still overwrites the
        // stored id before the call stops.
        if (callManager.getCallId() != callId) {
            log("onCallRLSRsp callid mismatch");
        }

        // Cause 0 stops the call and cause 83 is only logged. Any other cause leaves the call in
        // this state.
        if (0 == rlsRspCause) {
            //如果成功，赋callID,跳转状态
            callManager.setCallId(callId);
            callManager.onCallStop();
        } else if (83 == rlsRspCause) {
            log("onCallRLSRsp user hangup is not permitted");
        }
    }


    @Override
    public void onEnter(Status status) {
        // Media setup runs only when the status passed in is LTEWAITING; any other status makes
        // entry a no-op here.
        if (status == Status.LTEWAITING)
        {
            callManager.markLteConnected();
            floorControl.notifyCallState(1,null);

            // A non-empty audio text builds the full media stream; with a null or empty text only
            // the local IP is pushed through initMedia.
            if ((null != callManager.getAudioText()) && (callManager.getAudioText().length() != 0))
            {
                mediaManager.initMediaStream(callManager,getState());
            } else
            {
                initMedia();
            }
        }
    }

    @Override
    protected void onCallInfo(CallRecord2 callRecord2) {
        // Call info does not build the stream at once but asks mediaManager for a delayed init.
        mediaManager.initMediaStreamDelayed(callManager,getState());
    }

    @Override
    protected void onStatusInfo(CallAddress callAddress) {
        log("onPttCallHoldInd callerNum:" + callAddress.callerNum);
        // The caller number from the indication is stored with a null name and an empty group.
        // Event 10 then carries a CallRecord2 built from the current request.
        callManager.setNumberAndGroup(null, callAddress.callerNum, "");
        callManager.sendEvent(10, new CallRecord2(callManager.getRequest()));
    }

    @Override
    protected void onPttHighCall(CallHandler callCount) {
        log("onPttHighCallAccept");
        long callId =  callManager.getCallId();
        // A higher-priority call makes this state end its own call with code 3.
        floorControl.requestPttEndCall(callId,3,null);
    }

    @Override
    protected void takePhoto(String localPath, String remotePath, Message msg){
        mediaManager.takePicture2(callManager,localPath, remotePath, msg);
    }

    @Override
    protected void onBoolEvent(boolean mute)
    {
        mediaManager.muteMic2(callManager,mute);
    }

    @Override
    protected void onStringArrayEvent(String[] pMsg, int val) {

        // The array is copied into a list and wrapped in a CountedList, which is sent as event 12.
        ArrayList<String> strList = new ArrayList<>();
        Collections.addAll(strList, pMsg);
        CountedList cl = new CountedList(strList);
        callManager.sendEvent(12, cl);
    }

    @Override
    protected void onRecordCommand() {
        mediaManager.stopRecordAsync(callManager);
    }

    ///////////////////////////////////////////////////////
    // 状态机辅助接口
    ///////////////////////////////////////////////////////
    @Override
    protected void onDefaultState(long callId, int reason) {
        // A network release indication cancels the hangup timeout, stores the parsed call id and
        // stops the call, in that order.
        log("onCallRLSInd");

        //通话结束, 清计数器
        messageHandler.removeMessages(1);

        //把有一个解析的call_id赋值
        callManager.setCallId(callId);
        callManager.onCallStop();
    }

    @Override
    public void onExit(Status status) {
        // Teardown runs only when the status passed in is LTEDEFAULT. It repeats the audio-text
        // check from onEnter, so a stream is uninitialised only where a full one would have been
        // built.
        if (status == Status.LTEDEFAULT) {
            callManager.markLteDisconnected();

            if ((null != callManager.getAudioText()) && (callManager.getAudioText().length() != 0))
            {
                mediaManager.unInitMediaStream(callManager);
            } else {
                log("just work calltrack,will not uninit media.");
            }

        }
    }

    @Override
    protected void onPttHighCallReject(CallHandler puCallId)
    {
        //在当前状态 需要将当前呼叫释放
        log("onPttHighCallReject");

        // The call is released with code 2 only if it is established or idle. Otherwise nothing is
        // sent; a group call only gets a log line.
        if ((puCallId.isCallEstablished() || puCallId.isIdleState()))
        {
            long callId = puCallId.getCallId();
            floorControl.requestPttEndCall(callId,2,null);

        } else
        {
            if (puCallId.isGroupCall())
                log ("onPttHighCallAccept callmode error");

        }
    }

    ///////////////////////////////
    // MACHINE INF
    ////////////////////////////
    @Override
    protected void onEcmConnected() {
        log("onEcmConnected");
        CallInfo callInfo = callManager.getCallInfo();


        // For media types 80 and 2, the audio flags and mode are reset and a media update is sent
        // before the local stream is initialised. Any other type only initialises the stream.
        // buildParam gets true unless the call is private.
        if ((callInfo.mediaType == 80) || (callInfo.mediaType == 2))
        {
            //发送给LTE 更新ipds
            callInfo.audioParam.resetFlags();
            callInfo.stateMachine.resetMode();

            floorControl.requestMediaUpdate(callInfo.callId, callInfo.audioParam.toProto(), callInfo.stateMachine.buildParam(!callManager.isPrivateCall()), null);
        }

        mediaManager.initMediaStream(callManager, getState());
    }

    @Override
    protected void onStartRecord(String id) {
        mediaManager.startRecord2(callManager,id);
    }

    @Override
    protected void onEcmDisconnected() {
        mediaManager.unInitMediaStream(callManager);
    }


    @Override
    protected void onStopRecord(String id) {
        floorControl.stopRecord(id,null);
    }

    @Override
    protected void onCancelCall() {
        // Cancel is mapped to a camera switch on the media side.
        mediaManager.switchCameraAsync(callManager,getState());
    }

    @Override
    protected void onResumeCall() {
        mediaManager.restartAudioStream2();
    }

    @Override
    protected void onStopMachine() {
        // Same as onDefaultState, but it keeps the stored call id.
        messageHandler.removeMessages(1);
        callManager.onCallStop();
    }

    @Override
    protected void onCallBegin() {
        // Same as the accepted branch of onHangupCall, without the status and mode match.
        if (callManager.getRequest().callMode == 3) {
            callManager.getRequest().traceStatus = 3;
        }
        long callId = callManager.getCallId();
        floorControl.requestPttEndCall(callId, 0, null);
    }

    protected void onHangup() {
        long callId = callManager.getCallId();
        // Ends the call with code 3, the same code used for an incoming higher-priority call.
        floorControl.requestPttEndCall(callId, 3, null);
    }

    protected void onStayTimeout() {
        // Only logs here; IdleState, ListenState and SpeakState add the real action.
        log("stay timeout");
    }

}
