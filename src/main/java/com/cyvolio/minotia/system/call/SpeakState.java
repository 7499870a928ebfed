/*
 * Drives floor control while the local user holds the floor, using one release timer whose device
 * listener sends requestFloorRelease with code 0. On entry it decides from the auto-call flag, the
 * audio parameter, bit 0 of callState and the entry count whether to keep the floor or start a
 * release. It then starts a speak timer of portMax milliseconds, and its expiry asks for a floor
 * release. Floor info naming another speaker unmutes the call. A higher-priority call releases the
 * floor in a group call and ends the call otherwise.
 */
package com.cyvolio.minotia.system.call;

import android.os.Message;

import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.PubDefine.Extra;
import com.cyvolio.model.PubDefine.GroupState;
import com.cyvolio.model.PubDefine.PttFloorInfo;
import com.cyvolio.model.PubDefine.SpeakerInfo;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.minotia.system.lte.PttRequestor;

public  class SpeakState extends ConnectingState {
    private PttRequestor grantRelTimer = null;
    /**
     * speakCount is static and shared by all SpeakState instances, while lock belongs to each
     * instance.
     */
    private static int speakCount = 0;
    private final Object lock   = new Object();

    public SpeakState(CallHandler callManager, LteSipRil lteSipRil, MediaManager mediaManager) {
        super(callManager, lteSipRil, mediaManager, Status.LTESPEAK);

        grantRelTimer = new PttRequestor(new PttRequestor.DeviceModeListener() {
            @Override
            public void onDeviceMode() {
                long callId = callManager.getCallId();

                floorControl.requestFloorRelease(callId, 0, null);
            }
        }, 1000, new PttRequestor.HostModeListener() {
            @Override
            public void onHostMode() {

                synchronized (lock)
                {

                    speakCount++;
                    log("ptt grant rel timeout..., count time is " + speakCount);

                    // When not ready, a count of 1 notifies status 5, resets to 0 and calls
                    // onCallRelease, and the next check then logs a retry. When ready, the count
                    // is reset.
                    if (!callManager.audioParam.isReady()) {
                        if (speakCount == 1) {
                            //设置状态到IDLE
                            callManager.notifyStatus(5, 0);
                            speakCount = 0;

                            callManager.onCallRelease();
                        }

                        //申请重传次数到达
                        if (speakCount < 1) {
                            log("ptt grant rel timeout, retry grant rel...");

                        } else {
                            log("ptt grant rel timeout retry max times, do handshake...");

                            speakCount = 0;

                            callManager.onCallRelease();
                        }
                    } else {
                        log("ptt grant rel reset...");

                        speakCount = 0;
                    }
                }
            }
        });

    }

    private boolean isFlagSet()
    {
        // Tests bit 0 of callState; for example, 3 gives true and 2 gives false.
        return (callManager.getCallInfo().callState & 1) == 1;
    }

    @Override
    protected void onCallFloorSync(int callId, int callCount) {

        // With a ready audio parameter and callCount 1, a floor request is sent at once rather
        // than through a timer. When not ready, callCount 0 starts the release timer and any other
        // count releases immediately.
        if (callId != 1) {
            //IDLE STATE 流控过程中
            callManager.onCallStop();
        } else if (callManager.audioParam.isReady()) {
            if (callCount == 1) {
                long callid = callManager.getCallId();
                CallInfo mCaiLocal = callManager.getCallInfo();
                GroupState mOwnerGroupState = mCaiLocal.audioParam.toProto();
                Extra groupStateExtra = mCaiLocal.stateMachine.buildParam(!callManager.isPrivateCall());
                floorControl.requestFloor(callid, mOwnerGroupState, groupStateExtra, null);
            }
        } else {
            if (callCount == 0) {

                grantRelTimer.beginRequest();
            } else {
                callManager.onCallRelease();
            }
        }
    }

    @Override
    public void onEnter(Status status) {

        super.onEnter(status);

        // Counts entries into this state. With the flag set and callDirection 0, only the entry
        // that brings startTime to 1 keeps the floor without PTT; later entries start a release.
        startTime++;

        // Auto calls skip every PTT check and keep the floor.
        if (!callManager.request.isAutoCall) {

            if (!callManager.audioParam.isReady())
            {
                if (!isFlagSet()) {

                    log("ptt is not press in normal call,i will releaseFloor");
                    grantRelTimer.beginRequest();
                } else {

                    if ((callManager.getRequest().callDirection == 0) && (startTime == 1)) {
                        log("ptt is not press in sos call, first get floor");
                    } else {

                        log("ptt is not press in sos call,i will releaseFloor");
                        grantRelTimer.beginRequest();
                    }
                }
            }
            else {
                log("ptt is press in normal call");

                /*XXX 当前状态变为SEEKING了，
                 * 从Listen转换到Seeking需要切changeMeidiaSteam*/
                if ((status == Status.LTELISTEN))
                {
                    // The media mode changes only when the status passed in is LTELISTEN.
                    log("call status is changed listen to speak");
                    //状态 idle置激活状态
                    mediaManager.setMediaStreamMode(callManager, getState());
                }
            }
        } else {
            log("this is a auto call. no matter pttkey status i can get floor");
        }

        // Starts the speak limit timer (message 2) with portMax. On expiry, onStayTimeout sends a
        // floor release.
        log("onActiveCallStatus mSpeakTimeout= " + portMax);

        //启动定时器，如果头说话上限时间到，应释放
        messageHandler.sendEmptyMessageDelayed(2, portMax);
    }

    @Override
    protected void onFloorGrant(PttFloorInfo msg) {
        log("onFloorGrant");
        // Same unchanged rule as the other states. Unlike IdleState and ListenState, this grant
        // does not call onCallMute afterwards.
        portMax = msg.floorState;

        //混合状态考虑
        log("onFloorGrant old ip:" + callManager.getCallInfo().audioParam.serverAddress.ip + ",new ip:" + msg.speakerState.name);
        log("onFloorGrant old port:" + callManager.getCallInfo().audioParam.serverAddress.port + ",new port:" + msg.speakerState.flag);
        log("onFloorGrant old video port:" + callManager.getCallInfo().stateMachine.fallbackAddress.port + ",new port:" + msg.talkerInfo.port);

        //判断是否有IPDS和PORT改变本次申请

        boolean mbChanged = true;

        //当本地端口号改变等于服务端返回的video端口号或者服务端返回的video端口号等于-1时我们都不需要restart video
        //step1. 判断是否有变化

        if (callManager.getCallInfo().audioParam.serverAddress.ip.equals(msg.speakerState.name) &&
                (callManager.getCallInfo().audioParam.serverAddress.port == msg.speakerState.flag) &&
                ((callManager.getCallInfo().stateMachine.fallbackAddress.port == msg.talkerInfo.port) || (msg.talkerInfo.code == -1)))
        {
            mbChanged = false;
        }

        //更新IPDS
        callManager.updateAudioParam(msg.speakerState,true);
        callManager.updateVideoParam(msg.talkerInfo,true);

        //update media stream
        if (mbChanged) {
            log("onFloorGrant, ippds or port isChanged");

            mediaManager.updateServerNetInfo(callManager);
        }
    }


    @Override
    protected void onFloorInfo(SpeakerInfo msg)
    {

        //step 1.刷新显示
        callManager.setNumberAndGroup(msg.speakName, msg.speakerNum, msg.speakerShortNum);
        callManager.setNumber(msg.groupNum, msg.groupShortNum);

        portMax = msg.speakTime;

        int mCallStatus = msg.floorState;

        // Only floorState 0 with another user as speaker unmutes; the local user as speaker, or
        // any other floorState, changes nothing.
        if (mCallStatus == 0)
        {
            //检测对方是不是自己
            if (!msg.speakerNum.equals(callManager.controller.getLocalNumber()))
            {
                log("speak num is not myself, switch to listen");

                callManager.onCallUnmute();
            }
        }
    }

    @Override
    protected void onPttHighCall(CallHandler callCount) {
        log("onPttHighCallAccept,release floor");

        // In a group call the floor is released through the normal PTT-release path. Any other
        // call is ended with code 3.
        if (callManager.isGroupCall())
        {
            this.onPttRelease();
        } else
        {
            long callId = callManager.getCallId();
            /*XXX 这里可以告知UI提示用户对方呼入自动释放*/
            floorControl.requestPttEndCall(callId,3,null);
        }
    }

    @Override
    protected void takePhoto(String localPath, String remotePath, Message msg){
        mediaManager.takePicture2(callManager,localPath, null, msg);
    }

    @Override
    protected void onIntEvent(int time)
    {
        // The floor time is passed on as status 22.
        log("onFloorTimeout time = " + time);

        //设置语音状态
        callManager.notifyStatus(22, time);
    }

    @Override
    public void onExit(Status mStatus) {
        super.onExit(mStatus);
        // Stopping the release timer and message 2 keeps them from firing after the state changes.
        grantRelTimer.endRequest();
        messageHandler.removeMessages(2);
    }

    @Override
    protected void onCallEventDeferred(long uCallId, int result)
    {
        // A deferred event releases the call.
        callManager.onCallRelease();
    }

    @Override
    protected void onCallAbortCause(long uCallId, int result)
    {
        // An abort releases the call, then resets the media mode for this state.
        callManager.onCallRelease();
        mediaManager.setMediaStreamMode(callManager, getState());
    }

    @Override
    protected void onStayTimeout() {
        super.onStayTimeout();
        // While speaking, the stay timeout gives up the floor with code 0 but keeps the call.
        floorControl.requestFloorRelease(callManager.getCallId(), 0, null);
    }

    /**
     * 内部应该启动定时器一直发送
     */
    @Override
    protected void onPttRelease()
    {
        // Under lock, the count is reset. A running release is reported as status 5 and stopped,
        // then a new release starts.
        synchronized (lock)
        {
            //在间隔时间内，持续松开
            speakCount = 0;

            //如果定时器开启，需要关闭掉
            if (grantRelTimer.isRequesting())
            {
                //先发送状态
                callManager.notifyStatus(5, 0);
                grantRelTimer.endRequest();
            }

            //加入到计时器队列
            grantRelTimer.beginRequest();
        }
    }
}
