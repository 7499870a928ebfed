/*
 * Drives floor control while another party holds the floor, using the same request and release
 * timer pattern as IdleState but with its own static counters and no locks. Reaching the retry
 * branch calls getAudioParam().onStart(), and the first release timeout calls onCallRelease. The
 * stay timer uses portMax, and its expiry releases the call rather than ending it. A running flag,
 * set on a call break and cleared on exit, decides whether a PTT release starts the release timer.
 */
package com.cyvolio.minotia.system.call;

import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.PubDefine.Extra;
import com.cyvolio.model.PubDefine.GroupState;
import com.cyvolio.model.PubDefine.PttFloorInfo;
import com.cyvolio.model.PubDefine.SpeakerInfo;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.minotia.system.lte.PttRequestor;

public  class ListenState extends ConnectingState
{
    private PttRequestor grantReqTimer = null;
    private PttRequestor grantRelTimer = null;
    /**
     * Static counters shared by all ListenState instances and separate from IdleState's; no lock
     * guards them.
     */
    private static int reqCount = 0;
    private static int relCount = 0;

    public ListenState(CallHandler callManager, LteSipRil lteSipRil,MediaManager mediaManager) {
        super(callManager, lteSipRil, mediaManager,Status.LTELISTEN);

        grantReqTimer = new PttRequestor(new PttRequestor.DeviceModeListener() {

                    @Override
                    public void onDeviceMode() {

                        long callId = callManager.getCallId();
                        CallInfo mCai = callManager.getCallInfo();
                        GroupState mGroupState = mCai.audioParam.toProto();
                        Extra groupStateExtra = mCai.stateMachine.buildParam(!callManager.isPrivateCall());
                        floorControl.requestFloor(callId, mGroupState, groupStateExtra, null);
                    }
                }, 4000, new PttRequestor.HostModeListener() {
                    @Override
                    public void onHostMode() {
                        // Traced from 0 with a ready audio parameter: the increment gives 1, which
                        // notifies status 5 and resets to 0, and 0 < 3 then logs a retry. The
                        // onStart branch runs when the count is 3 or more at that check.
                        reqCount++;
                        log("ptt grant req timeout..., count time is " + reqCount);

                        if (callManager.audioParam.isReady()) {
                            //如果申请计数到达
                            if (reqCount == 1) {
                                //设置状态到等待,请稍后
                                callManager.notifyStatus(5, 0);
                                reqCount = 0;
                            }

                            //申请重传次数到达
                            if (reqCount < 3) {
                                log("ptt grant req timeout, retry grant req...");

                            } else {
                                log("ptt grant req timeout retry max times, do handshake...");

                                reqCount = 0;
                                callManager.getAudioParam().onStart();

                            }
                        } else {

                            log("ptt grant req reset...");

                            reqCount = 0;
                        }
                    }
                }
        );



        //初始化 GRANT COUNT TIMER

        grantRelTimer = new PttRequestor(new PttRequestor.DeviceModeListener() {
            @Override
            public void onDeviceMode() {

                long callId = callManager.getCallId();

                floorControl.requestFloorRelease(callId, 0, null);
            }
        }, 1000, new PttRequestor.HostModeListener() {

            @Override
            public void onHostMode() {
                // When not ready, a count of 1 notifies status 5, resets to 0 and calls
                // onCallRelease, and 0 < 3 then logs a retry. When ready, the count is reset.
                relCount++;
                log("ptt grant rel timeout..., count time is " + relCount);

                if (!callManager.audioParam.isReady()) {
                    if (relCount == 1) {
                        //设置状态到IDLE
                        callManager.notifyStatus(5, 0);
                        relCount = 0;

                        callManager.onCallRelease();
                    }

                    //申请重传次数到达
                    if (relCount < 3) {
                        log("ptt grant rel timeout, retry grant rel...");

                    } else {
                        log("ptt grant rel timeout retry max times, do handshake...");

                        relCount = 0;
                        callManager.getAudioParam().onStart();
                    }
                } else {

                    log("ptt grant rel reset...");

                    relCount = 0;
                }
            }
        });
    }

    @Override
    protected void onCallFloorSync(int callId, int callCount)
    {

        // Same split as IdleState, except that callCount 0 with no ready audio parameter starts
        // the release timer instead of sending one direct release.
        if (callId != 1) {
            //IDLE STATE 流控过程中
            callManager.onCallStop();
        }  else  {

            //GERM MODE
            if (callManager.audioParam.isReady()) {

                if (callCount == 1) {
                    //可以发言
                    grantReqTimer.beginRequest();
                } else {

                    callManager.onCallMute();
                }
            } else {

                if (callCount == 0) {
                    //可以请求
                    this.grantRelTimer.beginRequest();
                }
            }
        }
    }

    @Override
    protected void onCallBreak(long callId) {
        // A break sets the running flag that onPttRelease checks, and it stops any floor request
        // in progress.
        setRunning(true);
        grantReqTimer.endRequest();;
    }

    @Override
    public void onEnter(Status status) {

        // Unlike IdleState, the stay timer here uses portMax as its delay.
        super.onEnter(status);

        //状态 idle置待命状态
        mediaManager.setMediaStreamMode(callManager, getState());

        log("ltecalllistentState MSG_STATUS_STAY_TIMEOUT mSpeakTimeout =" + portMax);
        messageHandler.sendEmptyMessageDelayed(2, portMax);
    }

    /**
     * Stores floorState in portMax and applies the same unchanged rule as IdleState: audio IP and
     * port match, and the video port matches or talkerInfo.code is -1.
     */
    @Override
    protected void onFloorGrant(PttFloorInfo msg) {

        //step 1.刷新超时
        portMax = msg.floorState;

        //step 2. 判断IPDS是否有变化，如有变化，再刷新一下mediastream
        boolean mbChanged = true;
        //混合状态考虑
        if ((callManager.getCallInfo().audioParam.serverAddress.ip.equals(msg.speakerState.name)) &&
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

        //ecm speeker
        /*XXX 刷新上一个状态的混合状态
         * 这里如果是hombi状态下的混发问题还是要考虑一下，
         * 否则idlestate可以不用管 Begin*/
        log("onFloorGrant, switch To SpeakeStatus");
        // After the grant, onCallMute is called, which the log reports as the switch to speaking.
        callManager.onCallMute();

        /*XXX 刷新上一个状态的混合状态
         * 这里如果是hombi状态下的混发问题还是要考虑一下，
         * 否则idlestate可以不用管 End*/
    }

    @Override
    protected void onFloorInfo(SpeakerInfo speakInfo)
    {

        callManager.setNumberAndGroup(speakInfo.speakName, speakInfo.speakerNum, speakInfo.speakerShortNum);
        callManager.setNumber(speakInfo.groupNum, speakInfo.groupShortNum);

        portMax = speakInfo.speakTime;

        if ( !speakInfo.speakerVideoIp.isEmpty() && !speakInfo.speakerVideoIp.equals(callManager.getCallInfo().displayText))
        {
            callManager.setCallerInfo(speakInfo.speakerVideoIp,speakInfo.speakerVideoIpPort);
            mediaManager.updateVideoNetInfo(callManager);
        }

        // When another user speaks, the media mode is reset and the stay timer is restarted with
        // the new portMax; the old message 2 is removed first, so only one is pending. Event 10 is
        // then sent. floorState 1 releases the call.
        if (speakInfo.floorState == 0) {
            //检测对方是不是自己
            if (speakInfo.speakerNum.equals(callManager.controller.getLocalNumber())) {

                //静音
                callManager.onCallMute();

            } else {
                //状态 idle置待命状态
                mediaManager.setMediaStreamMode(callManager, getState());

                messageHandler.removeMessages(2);
                log("ltecallidleState floorinfo MSG_STATUS_STAY_TIMEOUT mSpeakTimeout =" + portMax);
                messageHandler.sendEmptyMessageDelayed(2, portMax);

                callManager.sendEvent(10, new CallRecord2(callManager.getRequest()));
            }
        } else if(speakInfo.floorState == 1) {

            //将MediaStream置为等待状态
            callManager.onCallRelease();

        }
    }

    @Override
    public void onExit(Status status) {
        // The running flag is cleared on exit, so a later PTT release does nothing until the next
        // break.
        super.onExit(status);
        grantReqTimer.endRequest();
        grantRelTimer.endRequest();
        setRunning(false);
        messageHandler.removeMessages(2);
    }

    @Override
    protected void onCallEventDeferred(long uCallId, int result) {
        // A deferred event only stops the release timer here.
        this.grantRelTimer.endRequest();
    }


    @Override
    protected void onCallPending(long uCallId, int result)
    {
        //被抢占了 状态是IDLE 还需要做一些事情表明自己可以再去重发
        grantReqTimer.endRequest();

        //设置状态到IDLE
        callManager.notifyStatus(5, result);

        super.onCallPending(uCallId, result);
    }

    @Override
    protected void onCallAbortCause(long uCallId, int result) {
    }

    @Override
    protected void onStayTimeout() {
        super.onStayTimeout();
        // In listen, the stay timeout releases the call rather than ending it.
        callManager.onCallRelease();
    }

    @Override
    protected void onCallStart()
    {
        // Unlike IdleState, a press resets the count, cancels any release and starts a request
        // without notifying status 5.
        reqCount = 0;

        if (grantRelTimer.isRequesting())
        {
            grantRelTimer.endRequest();
        }

        grantReqTimer.beginRequest();
    }

    /**
     * 内部应该启动定时器一直发送
     */
    @Override
    protected void onPttRelease()
    {
        // A release is started only after onCallBreak has set the running flag.
        if (getRunning())
        {
            relCount = 0;

            grantRelTimer.beginRequest();
        }
    }

}
