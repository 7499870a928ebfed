/*
 * Runs a call by handing its work to one of three registered sub-states: a default, a waiting and
 * a connecting state. Each constructor turns the incoming call details into audio and video
 * parameters, builds the call info and its request, and then starts in the default sub-state.
 * onCallStop, onCallHold and onCallResume switch sub-states by class name. handleMessage and
 * several session callbacks pass work on to getController() when it is not null. Only events 1122
 * and 1109 are reported as supported.
 */
package com.cyvolio.minotia.system.call;

import android.os.Message;

import com.cyvolio.minotia.system.CallStatusMachine;
import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.model.PubDefine;

public class ActiveCallState extends CallHandler {

    /**
     * Built from a CallDetail: both audio and video take multicast addresses, from info and from
     * groupState. The call info gets data.code as its second value, a fixed 1 as its fifth and
     * null as its last.
     */
    public ActiveCallState(LteSipRil controller, MediaManager stateMachine, CallStatusMachine.StatusListener state, PubDefine.CallDetail data, CallHandler.CallHost host){
        super(controller, stateMachine, state, host);
        createSubStates(this.controller, this.stateMachine);
        AudioParam audioParam = AudioParam.createNew();
        audioParam.setLocalAddress(host.getAudioInfo());
        audioParam.applyFlags(data.info.count, data.info.level);
        audioParam.setMulticastAddress(data.info.name, data.info.flag, data.info.id);
        VideoParam videoParam = VideoParam.create();
        videoParam.setServerAddress(host.getAudioInfo());
        videoParam.applyFlags(data.groupState.flags, data.groupState.extFlags);
        videoParam.setMulticastAddress(data.groupState.payload, data.groupState.port, data.groupState.code);
        callInfo = CallInfo.create(data.callId, data.code, data.state, data.mode, 1, audioParam, videoParam, null);
        request = callInfo.buildRequest();
        // Runs after createSubStates has registered the sub-states, because onCallStop selects the
        // DefaultState entry by its class name.
        onCallStop();
    }

    /**
     * Same steps for a CallDetailEx, with three differences: audio takes a server address, video
     * takes a fallback address from data.extra, and data.number is used in place of a code.
     */
    public ActiveCallState(LteSipRil controller, MediaManager stateMachine, CallStatusMachine.StatusListener state, PubDefine.CallDetailEx data, CallHandler.CallHost host){
        super(controller, stateMachine, state, host);
        createSubStates(this.controller, this.stateMachine);
        AudioParam audioParam = AudioParam.createNew();
        audioParam.setLocalAddress(host.getAudioInfo());
        audioParam.applyFlags(data.info.count, data.info.level);
        audioParam.setServerAddress(data.info.name, data.info.flag, data.info.id);
        VideoParam videoParam = VideoParam.create();
        videoParam.setServerAddress(host.getAudioInfo());
        videoParam.applyFlags(data.extra.flags, data.extra.extFlags);
        videoParam.setFallbackAddress(data.extra.payload, data.extra.port, data.extra.code);
        callInfo = CallInfo.create(data.callId, data.number, data.state, data.mode, 1, audioParam, videoParam, null);
        request = callInfo.buildRequest();
        onCallStop();
    }

    /**
     * Registers the default, waiting and connecting sub-states in statusList so they can be
     * switched to by class name. Each one gets this handler and the shared controller and media
     * manager.
     */
    private void createSubStates(LteSipRil controller, MediaManager stateMachine){
        DefaultState mStateDefault = new DefaultState(this, controller, stateMachine);
        statusList.add(mStateDefault);
        WaitingCallState mStateLTEWaiting = new WaitingCallState(this, controller, stateMachine);
        statusList.add(mStateLTEWaiting);
        ConnectingState mStateLTEListening = new ConnectingState(this, controller, stateMachine);
        statusList.add(mStateLTEListening);
    }

    @Override
    protected void onSessionUpdate(long callId, int cause) {
        // The cause is reported as status 21 before the controller's onTimeoutCause sees it. With
        // no controller, only the status goes out.
        notifyStatus(21, cause);
        if(getController() != null) {
            getController().onTimeoutCause(callId, cause);
        }
    }

    @Override
    public void onCallStop() {
        switchStatusByName(DefaultState.class.getName());
    }

    @Override
    public void onCallHold() {
        switchStatusByName(WaitingCallState.class.getName());
    }

    @Override
    public void onCallResume() {
        switchStatusByName(ConnectingState.class.getName());
    }

    /**
     * Mute, unmute and release do nothing in this handler, like the other empty callbacks below.
     */
    @Override
    public void onCallMute() {

    }

    @Override
    public void onCallUnmute() {

    }

    @Override
    public void onCallRelease() {

    }

    @Override
    public boolean isSupported(int event) {
        // Only 1122 and 1109 pass. Every other event is logged by name and refused.
        boolean result = (event == 1122) || (event == 1109);
        if(!result){
            log2("NOT SUPPORT the event:" + EventNames.getEventName(event));
        }
        return result;
    }

    @Override
    protected void onCallTimeout() {

    }

    @Override
    protected void onSessionStart(long callId){

    }

    @Override
    protected void onStateChanged(int state) {

    }

    @Override
    public void handleMessage(Message msg) {
        // The base handling runs first, and then the same message is handed to
        // getController().processMessage. A null controller is only logged.
        super.handleMessage(msg);
        if(getController() != null){
            getController().processMessage(msg);
        } else{
            log2("ActiveCallStatus is null, may be i am stop.");
        }
    }

    @Override
    protected void onSessionInfo(PubDefine.CallSnapshot snapshot){

    }

    @Override
    protected void onMediaStart(PubDefine.CallLog callLog){

    }

    @Override
    protected void onMediaStop(PubDefine.CallSession session){

    }

    @Override
    protected void onMediaChange(PubDefine.PttFloorInfo floorInfo){

    }

    @Override
    protected void onMediaError(PubDefine.SpeakerInfo speakerInfo){

    }

    @Override
    protected void onMediaReady(PubDefine.CallDetail detail){
        // Passes the detail on to the controller's onCallDetail. It is ignored when there is no
        // controller.
        if(getController() != null){
            getController().onCallDetail(detail);
        }
    }

    @Override
    protected void onMediaConfig(PubDefine.CallDetailEx data, boolean isVideo){

    }

    @Override
    protected void onSessionStop(long callId){

    }

    @Override
    protected void onSessionError(long callId, int cause){
        // Same pattern as onSessionUpdate, except that the controller's onDefaultState gets the id
        // and cause.
        notifyStatus(21, cause);
        if(getController() != null){
            getController().onDefaultState(callId, cause);
        }
    }

    @Override
    protected void onMediaUpdate(long callId, int cause){

    }

    @Override
    protected void onSessionMove(long callId, int cause){

    }

    @Override
    protected void onRtpEvent(long callId, int result){

    }
}
