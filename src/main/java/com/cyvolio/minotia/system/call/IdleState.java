/*
 * Drives floor control while a call is connected but the floor is free, turning PTT presses and
 * releases into floor requests and floor releases. Two PttRequestor timers do this: the request
 * timer (built with 4000) sends requestFloor from its device listener, and the release timer
 * (built with 1000) sends requestFloorRelease. Their host listeners count timeouts in static
 * counters under static locks. Entry starts a stay timer of portMin milliseconds, and its expiry
 * ends the call. A floor grant or floor info refreshes the server addresses and the mute state.
 * Exit stops both timers and the stay timer.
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

public class IdleState extends ConnectingState {

    //定义LTE定时器
    private PttRequestor grantReqTimer = null;
    private PttRequestor grantRelTimer = null;

    //定义计数器
    private static int reqCount = 0;
    /**
     * These counters are static, so every IdleState instance shares them. reqLock and relLock
     * guard them.
     */
    private static int relCount = 0;

    //定义通用锁
    private static final Object reqLock   = new Object();
    private static final Object relLock   = new Object();

    public IdleState(CallHandler callManager, LteSipRil lteSipRil, MediaManager mediaManager) {
        super(callManager, lteSipRil, mediaManager, Status.LTEIDLE);

        // Each floor request carries the current audio group state and an extra built with true
        // unless the call is private.
        grantReqTimer = new PttRequestor(new PttRequestor.DeviceModeListener() {

                    @Override
                    public void onDeviceMode() {

                        long callId = callManager.getCallId();
                        GroupState mGroupState = callManager.getCallInfo().audioParam.toProto();
                        Extra groupStateExtra =  null;
                        groupStateExtra = callManager.getCallInfo().stateMachine.buildParam(!callManager.isPrivateCall());
                        floorControl.requestFloor(callId, mGroupState, groupStateExtra, null);
                    }
                }, 4000, new PttRequestor.HostModeListener() {
                    @Override
                    public void onHostMode() {
                        // When the audio parameter is ready, a count of 1 notifies status 5,
                        // resets the count and sets the media mode. Traced from 0: the increment
                        // gives 1, which notifies, resets to 0 and sets the mode, and 0 < 3 then
                        // logs a retry. When not ready, the count is reset.
                        synchronized (reqLock) {
                            //增加重发计数
                            reqCount++;

                            log("ptt grant req timeout..., count time is " + reqCount);
                            if (callManager.audioParam.isReady()) {

                                //在间隔时间内，持续按下
                                if (reqCount == 1) {
                                    //设置状态到等待,请稍后
                                    callManager.notifyStatus(5, 0);
                                    reqCount = 0;

                                    //状态 ptt键按下 置激活状态
                                    mediaManager.setMediaStreamMode(callManager, getState());
                                }

                                //申请重传次数到达
                                if (reqCount < 3) {
                                    log("ptt grant req timeout, retry grant req...");

                                } else {
                                    log("ptt grant req timeout retry max times, do handshake...");

                                    reqCount = 0;
                                }
                            } else {
                                log("ptt grant req reset...");
                                reqCount = 0;
                            }
                        }
                    }
                }
        );


        //初始化 GRANT COUNT TIMER
        grantRelTimer = new PttRequestor(new PttRequestor.DeviceModeListener() {
                    @Override
                    public void onDeviceMode() {

                        long callId = callManager.getCallId();

                        // Release requests from this timer use code 0, while the direct release in
                        // onCallFloorSync uses code 1.
                        floorControl.requestFloorRelease(callId, 0, null);
                    }
                }, 1000, new PttRequestor.HostModeListener() {
                    @Override
                    public void onHostMode() {

                        // When the audio parameter is not ready, a count of 1 notifies status 5,
                        // resets to 0 and sets the media mode, and the following check then logs
                        // the max-times branch. When it is ready, the count is reset.
                        synchronized (relLock)
                        {

                            relCount++;
                            log("ptt grant rel timeout..., count time is " + relCount);
                            if (!callManager.audioParam.isReady())
                            {
                                if (relCount == 1) {

                                    //设置状态到IDLE
                                    callManager.notifyStatus(5, 0);
                                    relCount = 0;

                                    //将MediaStream置为等待状态
                                    mediaManager.setMediaStreamMode(callManager, getState());
                                }

                                //申请重传次数到达
                                if (relCount < 1)
                                {
                                    log("ptt grant rel timeout, retry grant rel...");

                                } else {
                                    log("ptt grant rel timeout retry max times, do handshake...");

                                    relCount = 0;
                                }
                            } else {
                                log("ptt grant rel reset...");
                                relCount = 0;
                            }
                        }
                    }
                }
        );

    }

    @Override
    protected void onCallFloorSync(int callId, int callCount) {

        // Any first argument other than 1 stops the call. With 1 and a ready audio parameter,
        // callCount 1 starts the request timer and any other count mutes. When not ready, only
        // callCount 0 sends a direct release with code 1.
        if (callId != 1)
        {
            //IDLE STATE 流控过程中
            callManager.onCallStop();
        } else
        {
            //GERM MODE
            if (callManager.audioParam.isReady()) {

                if (callCount == 1) {
                    grantReqTimer.beginRequest();
                } else {
                    callManager.onCallMute();
                }
            } else {

                if (callCount == 0)
                {
                    //可以请求
                    long callid = callManager.getCallId();
                    floorControl.requestFloorRelease(callid, 1, null);
                }
            }
        }

    }


    @Override
    protected void onCallBreak(long callId) {
        // A break only unmutes; the timers keep running.
        callManager.onCallUnmute();
    }

    @Override
    public void onEnter(Status status) {

        // The base entry sets up media when coming from LTEWAITING. After that the media mode is
        // set and the stay timer (message 2, delay portMin) is started. If the audio parameter is
        // already ready, a floor request starts at once.
        super.onEnter(status);

        //状态 idle置待命状态
        mediaManager.setMediaStreamMode(callManager, getState());

        log("ltecallidleState MSG_STATUS_STAY_TIMEOUT mInactiveTimout =" + portMin);
        messageHandler.sendEmptyMessageDelayed(2, portMin);

        if (callManager.audioParam.isReady()) {
            log("ptt is pressed,i will requestFloor");
            grantReqTimer.beginRequest();
        }
    }

    @Override
    protected void onFloorGrant(PttFloorInfo msg) {
        log("onFloorGrant");

        //step 1.刷新超时
        portMax = msg.floorState;


        //step 2. 判断FLOOR IPDS是否有变化，如有变化，再刷新一下mediastream
        boolean mbChanged = true;
        // The grant answers the pending request, so the request timer is stopped before the
        // addresses are compared.
        grantReqTimer.endRequest();
        //混合状态考虑
        log("onFloorGrant old ip:" + callManager.getCallInfo().audioParam.serverAddress.ip + ",new ip:" + msg.speakerState.name);
        log("onFloorGrant old port:" + callManager.getCallInfo().audioParam.serverAddress.port + ",new port:" + msg.speakerState.flag);
        log("onFloorGrant old video port:" + callManager.getCallInfo().stateMachine.fallbackAddress.port + ",new port:" + msg.talkerInfo.port);
        // mbChanged becomes false only when the audio IP and port match and either the video port
        // matches or talkerInfo.code is -1. For example, same IP and port with a new video port
        // and code -1 counts as unchanged. The audio and video parameters are stored either way.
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

            // The media server info is refreshed only when the comparison above found a change.
            mediaManager.updateServerNetInfo(callManager);
        }

        //ecm speeker
        /*XXX 刷新上一个状态的混合状态
         * 这里如果是hombi状态下的混发问题还是要考虑一下，
         * 否则idlestate可以不用管 Begin*/
        callManager.onCallMute();
        /*XXX 刷新上一个状态的混合状态
         * 这里如果是hombi状态下的混发问题还是要考虑一下，
         * 否则idlestate可以不用管 End*/
    }

    @Override
    protected void onFloorInfo(SpeakerInfo speakInfo) {

        callManager.setNumberAndGroup(speakInfo.speakName, speakInfo.speakerNum, speakInfo.speakerShortNum);
        callManager.setNumber(speakInfo.groupNum, speakInfo.groupShortNum);

        portMax = speakInfo.speakTime;

        // Caller video info is replaced only when speakerVideoIp is non-empty and differs from
        // displayText.
        if ( !speakInfo.speakerVideoIp.isEmpty() && !speakInfo.speakerVideoIp.equals(callManager.getCallInfo().displayText))
        {
            //XXX 此接口后面需要删除掉
            callManager.setCallerInfo(speakInfo.speakerVideoIp,speakInfo.speakerVideoIpPort);
            mediaManager.updateVideoNetInfo(callManager);
        }

        // With floorState 0, the local user as speaker mutes and any other speaker unmutes.
        // floorState 1 and other values change nothing.
        if (speakInfo.floorState == 0) {
            //检测对方是不是自己
            if (speakInfo.speakerNum.equals(callManager.controller.getLocalNumber())) {

                //静音
                callManager.onCallMute();
            } else {

                //取消静音
                callManager.onCallUnmute();
            }
        } else if(speakInfo.floorState == 1) {
        }
    }

    @Override
    protected void takePhoto(String localPath, String remotePath, Message msg){
        // Unlike the parent, the picture is taken with a null remote path.
        mediaManager.takePicture2(callManager,localPath, null, msg);
    }

    @Override
    public void onExit(Status status) {
        super.onExit(status);
        // Stopping both timers and message 2 on exit keeps them from firing after the call has
        // moved to another state.
        grantReqTimer.endRequest();
        grantRelTimer.endRequest();
        messageHandler.removeMessages(2);
    }

    @Override
    protected void onCallEventDeferred(long uCallId, int result)
    {
        // A deferred event stops both timers and resets the media mode for this state.
        grantRelTimer.endRequest();
        grantReqTimer.endRequest();
        mediaManager.setMediaStreamMode(callManager, getState());
    }

    @Override
    protected void onCallPending(long uCallId, int result)
    {
        //被抢占了 状态是IDLE 还需要做一些事情表明自己可以再去重发
        grantReqTimer.endRequest();

        //设置状态到IDLE
        callManager.notifyStatus(5, result);

        // A pending event stops the request timer and notifies status 5 with the result before the
        // base handling runs.
        super.onCallPending(uCallId, result);
    }

    @Override
    protected void onStayTimeout() {
        super.onStayTimeout();
        // In idle, the stay timeout ends the whole call with code 0.
        floorControl.requestPttEndCall(callManager.getCallId(), 0, null);
    }

    @Override
    protected void onCallStart() {

        // Under reqLock, the count is reset and any running release is cancelled. A request
        // already in progress is reported as status 5 and stopped, then a fresh request starts, so
        // repeated presses restart the timer rather than stack.
        synchronized (reqLock)
        {
            reqCount = 0;

            if (grantRelTimer.isRequesting()) {
                grantRelTimer.endRequest();
            }

            if (grantReqTimer.isRequesting())
            {
                //设置状态到IDLE
                callManager.notifyStatus(5, 0);

                grantReqTimer.endRequest();

            }

            //ptt按下 先启动定时器
            grantReqTimer.beginRequest();

        }
    }

    /**
     * 内部应该启动定时器一直发送
     */
    @Override
    protected void onPttRelease()
    {

        // Under relLock, the count is reset. A running release is reported as status 5 and
        // stopped, then a new release starts.
        synchronized (relLock) {

            //在间隔时间内，持续松开
            relCount = 0;

            //如果定时器开启，需要关闭掉
            if (grantRelTimer.isRequesting()) {

                //先发送状态
                callManager.notifyStatus(5, 0);

                grantRelTimer.endRequest();
            }
            grantRelTimer.beginRequest();

        }
    }
}
