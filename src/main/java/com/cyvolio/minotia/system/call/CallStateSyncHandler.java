/*
 * Keeps the local (ap) view of one call in step with the state reported in a ConnectionStatus
 * (cp), and routes the call's events and messages onward. Each of the four constructors fills
 * callInfo, and in most cases request, from a different input. Each constructor registers the same
 * six state objects and ends in DefaultState. Most event hooks first report a status through
 * notifyStatus and then forward the event to getController(); when that returns null the event is
 * dropped. shouldAccept and shouldReject compare the reported call and floor counts with the
 * current state's Status to decide whether both sides agree. The onCall* lifecycle methods change
 * state by class name, so each target class must have been registered in addHandlers.
 */
package com.cyvolio.minotia.system.call;

import android.os.Message;
import android.os.SystemClock;

import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.CallStatusMachine.StatusListener;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.minotia.system.data.ConnectionStatus;

public class CallStateSyncHandler extends CallHandler
{
    
    private boolean initialized = false;
    
    /**
     * Builds a handler from call type info alone by copying four of its fields into a fresh
     * CallInfo; no request record is built here. addHandlers must run before onCallStop so that
     * DefaultState can be found by name.
     */
    public CallStateSyncHandler(LteSipRil controller, MediaManager fsm, StatusListener listener, PubDefine.CallTypeInfo callTypeInfo, CallHandler.CallHost callHost)
    {
    	super(controller, fsm, listener,callHost);
    	addHandlers();
    	callInfo=new CallInfo();
    	callInfo.stateOverride=callTypeInfo.callType;
    	callInfo.localNumber=callTypeInfo.groupNum;
    	callInfo.retryCount=callTypeInfo.serialNum;
    	callInfo.priority=callTypeInfo.priority;
    	onCallStop();
    }
    
    public CallStateSyncHandler(LteSipRil controller, MediaManager fsm, StatusListener listener, CallRecord2 request, CallHandler.CallHost callHost)
    {
    	super(controller, fsm, listener,callHost);
    	addHandlers();

        this.request = request;
        // callInfo is derived from the stored record; both the audio local address and the state
        // machine's server address are then set to the host's audio info.
        callInfo = CallInfo.fromRequest(request);
        callInfo.audioParam.setLocalAddress(callHost.getAudioInfo());
        callInfo.stateMachine.setServerAddress(callHost.getAudioInfo());
 
        onCallStop();
    }
    
    public CallStateSyncHandler(LteSipRil controller, MediaManager fsm, StatusListener listener, PubDefine.CallDetail data, CallHandler.CallHost callHost)
    {
    	super(controller, fsm, listener, callHost);
        this.controller = controller;
        this.stateMachine = fsm;
        
        addHandlers();

        // Audio settings come from data.info: the local address from the host, flags from count
        // and level, and the server address from name, flag and id.
        AudioParam audioParam = AudioParam.createNew();
        audioParam.setLocalAddress(callHost.getAudioInfo());
        audioParam.applyFlags(data.info.count, data.info.level);
        audioParam.setServerAddress(data.info.name, data.info.flag, data.info.id);
        // Video settings come from data.groupState, and applyFlags decodes its flags and extFlags
        // bit by bit. Its payload, port and code become the fallback address, the same three
        // fields that VideoParam.buildParam fills.
        VideoParam videoParam = VideoParam.create();
        videoParam.setServerAddress(callHost.getAudioInfo());
        videoParam.applyFlags(data.groupState.flags, data.groupState.extFlags);
        videoParam.setFallbackAddress(data.groupState.payload, data.groupState.port, data.groupState.code);
        callInfo = CallInfo.create(data.callId, data.number, data.state, data.mode, 1, audioParam, videoParam, null);
        // request is rebuilt from the finished callInfo, so the two describe the same call.
        request = callInfo.buildRequest();
        setNumberAndGroup(null, data.code, null);
        
        onCallStop();
    }
    
    /**
     * Same assembly as the CallDetail constructor, except that the video settings come from
     * data.extra, data.name is passed into CallInfo, and setNumberAndGroup is not called.
     */
    public CallStateSyncHandler(LteSipRil controller, MediaManager fsm, StatusListener listener, PubDefine.CallDetailEx data, CallHandler.CallHost callHost)
    { 
    	super(controller, fsm, listener, callHost);
        this.controller = controller;
        this.stateMachine = fsm;
        
        addHandlers();

        AudioParam audioParam = AudioParam.createNew();
        audioParam.setLocalAddress(callHost.getAudioInfo());
        audioParam.applyFlags(data.info.count, data.info.level);
        audioParam.setServerAddress(data.info.name, data.info.flag, data.info.id);
        VideoParam videoParam = VideoParam.create();
        videoParam.setServerAddress(callHost.getAudioInfo());
        videoParam.applyFlags(data.extra.flags, data.extra.extFlags);
        videoParam.setFallbackAddress(data.extra.payload, data.extra.port, data.extra.code);
        callInfo = CallInfo.create(data.callId, data.number, data.state, data.mode, 1, audioParam, videoParam, data.name);
        request = callInfo.buildRequest();
        
        onCallStop();
    }
    
    
    /**
     * Registers six states. switchStatusByName later selects one of them by class name, so a state
     * left out here cannot be entered through the matching onCall* method.
     */
    private void addHandlers() {
        statusList.add(new DefaultState(this, controller, stateMachine));
        statusList.add(new WaitingCallState(this, controller, stateMachine));
        statusList.add(new ConnectingState(this, controller, stateMachine));
        statusList.add(new IdleState(this, controller, stateMachine));
        statusList.add(new ListenState(this, controller, stateMachine));
        statusList.add(new SpeakState(this, controller, stateMachine));
  
    }
        
    
    @Override
	protected void onSessionStart(long callId) {
		// Every forwarding hook checks getController() first, so events that arrive while it
		// returns null are silently discarded.
		if (this.getController() != null) {
			getController().onListen(callId);
		}
	}

	@Override
	protected void onSessionUpdate(long callId, int status) {
		// The status is reported before the null check, so it goes out even when nothing receives
		// the forwarded event.
		notifyStatus(21, status);

		if (this.getController() != null) {
			getController().onTimeoutCause(callId, status);
		}
	}

	@Override
	protected void onSessionInfo(PubDefine.CallSnapshot snapshot) {
		if (this.getController() != null) {
			getController().onAlerting2(snapshot);
		}
	}
	

    
    
	@Override
	protected void onMediaStart(PubDefine.CallLog log) {
		if (this.getController() != null) {
			getController().onCallProceed2(log);
		}
	}

	@Override
	protected void onMediaStop(PubDefine.CallSession session) {
		notifyStatus(21, session.mode);

		if (this.getController() != null) {
			getController().onCallResponse(session);
		}
	}
	
    @Override
    protected void onMediaChange(PubDefine.PttFloorInfo pttPara) {
        if(this.getController() != null){
            getController().onFloorGrant(pttPara);
        }
    }
    
    @Override
	protected void onMediaError(PubDefine.SpeakerInfo info) {
		if (this.getController() != null) {
			getController().onFloorInfo(info);
		}

	}

	@Override
    protected void onMediaReady(PubDefine.CallDetail detail)
    {    
        if (this.getController() != null) {
            getController().onCallDetail(detail);
        }
    }
     
	@Override
    protected void onMediaConfig(PubDefine.CallDetailEx detailEx,boolean isGroupCall){
        if(this.getController() != null) {
            getController().onCallStatusChanged(detailEx,isGroupCall);
        }
    }
	
	/**
	 * Decides by cases. A null result gives true. With no current state, callCount 1 gives false
	 * and any other count gives true. Once a state exists, callCount 1 while in LTEDEFAULT gives
	 * false, and callCount 0 in any state other than LTEDEFAULT gives false. Any other count, for
	 * example 2, always gives true.
	 */
	@Override
	public boolean shouldAccept(ConnectionStatus result) {
		if (result == null) {
			log2("Handshake ERRRO: result is null.");
			return true;
		}

		if (this.currentStatus == null && result.callCount == 1) {
			log2("Handshake ERRRO: activeCallstate is null and result:"
					+ result.callCount);
			return false;
		}
		if (this.currentStatus == null) {
			log2("Handshake ERRRO: activeCallstate is null");
			return true;
		}

		CallStates.Status activeCallStatus = this.currentStatus.getState();

		if (result.callCount == 1) {
			if (activeCallStatus == CallStates.Status.LTEDEFAULT) {
				log2("Handshake ERRRO: CallStateSynchronizer: cp in conv but ap in "
						+ activeCallStatus);
				return false;
			}
		}

		if (result.callCount == 0) {
			if (activeCallStatus != CallStates.Status.LTEDEFAULT) {
				log2("Handshake ERRRO: CallStateSynchronizer: cp is calling but ap in default.");
				return false;
			}
		}

		return true;
	}
	
	@Override
	protected void onSessionStop(long callId) {
		// Reports status 5 with value 0, whereas the other reporting hooks use 21 with the
		// incoming code.
		notifyStatus(5, 0);

		if (this.getController() != null) {
			getController().onCallBreak(callId);
		}
	}
    @Override
    protected void onSessionError(long callId, int mode)
    {		
        notifyStatus(21, mode);	
        
        if (this.getController() != null) {
            getController().onDefaultState(callId, mode);
        }
    }
	
	/**
	 * Decides by cases. A null result, a missing state or LTEDEFAULT all give true. floorCount 0
	 * is allowed only in LTESPEAK or LTECONNECT, and floorCount 1 only in LTELISTEN, LTEIDLE or
	 * LTECONNECT; otherwise the result is false. Other floor counts give true. Example: floorCount
	 * 1 while in LTESPEAK gives false.
	 */
	@Override
	public boolean shouldReject(ConnectionStatus result) {
		if (result == null) {
			log2("Handshake ERRRO: result is null.");
			return true;
		}

		if (this.currentStatus == null) {
			log2("Handshake ERRRO: activeCallstate is null");
			return true;
		}

		CallStates.Status activeCallStatus = this.currentStatus.getState();

		if (activeCallStatus == CallStates.Status.LTEDEFAULT) {
			log2("Handshake ERRRO: FloorStateSynchronizer: ap is idle");
			return true;
		}

		if ((result.floorCount == 0) && (activeCallStatus != CallStates.Status.LTESPEAK)
				&& (activeCallStatus != CallStates.Status.LTECONNECT)) {
			log2("Handshake ERRRO: FloorStateSynchronizer: cp is talking but ap in "
					+ activeCallStatus);
			return false;
		}

		if ((result.floorCount == 1) && (activeCallStatus != CallStates.Status.LTELISTEN)
				&& (activeCallStatus != CallStates.Status.LTEIDLE) && (activeCallStatus != CallStates.Status.LTECONNECT)) {
			log2("Handshake ERRRO: FloorStateSynchronizer: cp is listen but ap in "
					+ activeCallStatus);
			return false;
		}

		return true;
	}
	
	@Override
	protected void onMediaUpdate(long callId, int status) {
		if (this.getController() != null) {
			getController().onCallAbortCause(callId, status);
		}
	}
	
	
	@Override
	protected void onSessionMove(long callId, int status) {
		notifyStatus(21, status);

		if (this.getController() != null) {
			getController().onCallPending(callId, status);
		}
	}

	
	@Override
	public boolean isSupported(int stateId) {
		// Every state id is reported as supported.
		return true;
	}
	
	@Override
	protected void onStateChanged(int state) {
		if (this.getController() != null) {
			getController().onIntEvent(state);
		}
	}

	@Override
	protected void onRtpEvent(long callId, int errcode) {
		notifyStatus(21, errcode);

		if (this.getController() != null) {
			getController().onCallEventDeferred(callId, errcode);
		}
	}
	
	
    @Override
    public void handleMessage(Message msg) {
        // The base class handles the message first; this switch then adds handling for this type
        // of call.
        super.handleMessage(msg);

        switch (msg.what) {
            case 1116:
            {    
                if(msg != null){                    
                    // Message 1116 carries an AsyncResult whose userObj is an int array. Only
                    // element 0 is used, as the new state. A result that has an exception or no
                    // userObj is ignored.
                    AsyncResult ar=(AsyncResult)msg.obj;
                        if (ar.exception == null) {
                            if(ar.userObj != null){
                                int[] newRequest=(int[]) ar.userObj;                    
                                onStateChanged(newRequest[0]);                                                
                            }                    
                        }
                }    		    		    		
                break;
            }
            default:
            {
                // Every other message goes to the controller; with none present, the message is
                // only logged.
                if(this.getController()!=null)
                {
                    getController().processMessage(msg);		    		 
                }else
                {
                    log2("ActiveCallStatus is null, may be i am stop.");
                }
                break;
            }
        }
    }
    
    
    @Override
    public void onCallStop(){
        // Each lifecycle callback maps to exactly one registered state class: stop to
        // DefaultState, hold to WaitingCallState, resume to ConnectingState, release to IdleState,
        // mute to SpeakState and unmute to ListenState.
        switchStatusByName(DefaultState.class.getName());
    }
    
    @Override
    public void onCallHold()
    {
        switchStatusByName(WaitingCallState.class.getName());
    }
    
    @Override
    public void onCallResume()
    {
        switchStatusByName(ConnectingState.class.getName());
    }
    
    @Override
    public void onCallRelease()
    {
        switchStatusByName(IdleState.class.getName());
    }
    
    @Override
    public void onCallMute()
    {
        switchStatusByName(SpeakState.class.getName());
    }
    
    @Override
    public void onCallUnmute()
    {
        switchStatusByName(ListenState.class.getName());
    }
    
    

	@Override
	protected void onCallTimeout() {
    	// Sends the floor request only for a positive callId, so a call without an assigned id (0
    	// or negative) sends nothing.
    	if (this.callInfo.callId > 0) {			
    		this.controller.requestPttRequestFloor(this.callInfo.callId, 0, null);
    	}
	}
    /**
     * Aplication uses this to notify that call is connected to the lte peer, this should be used to calculate the call duration.
     */
    @Override
    public void markLteConnected()
    {
        // Stores wall-clock time for display and elapsed realtime for measuring.
        // markLteDisconnected subtracts connectRealTime, so this must run first. elapsedRealtime
        // keeps counting through clock changes.
        this.request.isConnected = true;
        this.request.connectTime = System.currentTimeMillis();
        this.request.connectRealTime = SystemClock.elapsedRealtime();
        log2("setLTECallConnectTime:");
    }
    
    /**
     * Aplication uses this to notify that call ocntent is disconnected from the lte peer, this should be used to calculate the call duration.
     */
    @Override
    public void markLteDisconnected()
    {
        // Duration is the difference of elapsed realtimes; for example, connected at 10000 and
        // disconnected at 70000 gives 60000 ms.
        this.request.duration = SystemClock.elapsedRealtime() - this.request.connectRealTime;
        this.request.disconnectTime = System.currentTimeMillis();
        log2("setLTECallConnectTime:");
    }
}
