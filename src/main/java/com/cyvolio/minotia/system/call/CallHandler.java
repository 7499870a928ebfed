/*
 * Abstract base for the handler of one call, built on CallStatusMachine: it holds the call's
 * CallInfo and CallRecord2 request, a LteSipRil controller, a MediaManager and a CallHost, and
 * declares the session and media callbacks that subclasses implement. Network settings for the
 * call flow through updateAudioParam and updateVideoParam into the AudioParam and VideoParam kept
 * in callInfo, while the number and name setters update callInfo and the request together. Status
 * reaches the listener either directly through notifyStatus or wrapped as an Event inside an
 * AsyncResult through sendEvent. callInfo and request start null and most methods dereference
 * them, so a subclass must assign both first.
 */
package com.cyvolio.minotia.system.call;

import android.os.Message;
import android.os.SystemClock;

import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.Event;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.StatePair;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.minotia.system.CallStatus;
import com.cyvolio.minotia.system.CallStatusMachine;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.data.ConnectionStatus;
import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.d.parser.LteSipRil;

import java.util.ArrayList;

public abstract class CallHandler extends CallStatusMachine {
	
	protected LteSipRil controller = null;
	protected MediaManager stateMachine = null;
	protected CallInfo callInfo = null;
	protected CallRecord2 request = null;
	public ArrayList<PubDefine.NumberEntry> pendingUpdates = new ArrayList<PubDefine.NumberEntry>();

	/**
	 * The CallHost given to the constructor; getAudioText and resetAudio delegate to it.
	 */
	protected CallHost audioParam = null;


	/**
	 * Only handleMessage writes this field: it holds the key from message 1304 and is reset to
	 * null on 1303.
	 */
	protected String currentNumber = null;

	public interface CallHost {
		
		public void onStart();
		public void release();
		public void reset();
		
		public boolean isReady();
		
		public String getAudioInfo();
	}

	protected CallHandler(LteSipRil app, MediaManager fsm, CallStatusMachine.StatusListener listener, CallHost param) {
		super(listener);
	
		this.controller = app;
		this.stateMachine = fsm;
		this.audioParam = param;
	}
	
	
	// 工具函数
	public static boolean isEstablishing(int state) {
		return state == 12 || state == 15
			|| state == 14 || state == 13
			|| state == 16;
	}	
	
	public static boolean isActiveType(int type) {
		return type == 10 || type == 1
			 || type == 3 || type == 2
			 || type == 11 || type == 80;
	}

	/**
	 * Call types that are neither active nor hold types, such as the video source calls; they get an
	 * ActiveCallState.
	 */
	public static boolean isPrivateType(int type) {
		// Uses the same 12 to 16 range as isEstablishing, which overlaps neither isActiveType nor
		// isHoldType.
		return isEstablishing(type);
	}

	public static boolean isHoldType(int type) {
		return type == 17 || type == 4;
	}
	
	
	/**
	 * Writes the key into this call's audio local ip and video server ip, and into the shared
	 * AudioParam and VideoParam instances; a null key is written as it is.
	 */
	private void updateNumber(String key) {
		callInfo.audioParam.localAddress.ip = key;
		callInfo.stateMachine.serverAddress.ip = key;
		AudioParam.getDefault().setLocalAddress(key);
		AudioParam.getEnhanced().setLocalAddress(key);
		
		VideoParam.getDefault().setServerAddress(key);
		VideoParam.getEmpty().setServerAddress(key);
	}
	
	/**
	 * 创建状态通知
	 * @param parent
	 * @param last
	 * @return
	 */
	@Override
	protected Object createStatusInfo(Status parent, Status last) {
		// The StatePair carries a new CallRecord2 built from the current request as its listener.
		StatePair statePair = new StatePair(parent, last);

		statePair.setListener(new CallRecord2(getRequest()));
		return statePair;
	}
	
	/**
	 * CallHandler 降低通知级别
	 * @param what
	 * @param state
	 */
	public void notifyStatus(int what, int state) {
		listener.onPhoneEvent(what, state);
	}
	
	public void sendEvent(int event, Object ev) {
		Event data = new Event();
		data.eventType = event;
		data.payload = ev;
		// Event type 10 is delivered only when canNotifyUi allows it; every other type goes to the
		// listener unconditionally.
		if (event!=10 || canNotifyUi()) {
			listener.onStatusChanged(new AsyncResult(null, data, null));
		}
	}
	
	/** 扩展函数 **/
	protected abstract void onSessionStart(long callId);
	protected abstract void onSessionStop(long callId);
	protected abstract void onSessionMove(long callId, int state);
	protected abstract void onSessionUpdate(long callId, int state);
	protected abstract void onSessionError(long callId, int cause);
	protected void onSessionEvent(long callId, int event) {}
	
	protected abstract void onSessionInfo(PubDefine.CallSnapshot callIds);
	
	protected abstract void onMediaReady(PubDefine.CallDetail ready);
	protected abstract void onMediaConfig(PubDefine.CallDetailEx det, boolean isDynamic);
	protected abstract void onMediaStart(PubDefine.CallLog callIds);
	protected abstract void onMediaStop(PubDefine.CallSession callId);
	protected abstract void onMediaUpdate(long callId, int what);
	protected abstract void onMediaChange(PubDefine.PttFloorInfo status);
	protected abstract void onMediaError(PubDefine.SpeakerInfo callId);
	protected abstract void onRtpEvent(long callId, int cause);
	protected abstract void onStateChanged(int state);

	protected void applyCallState(int state) {}
	
	public abstract void onCallStop();
	public abstract void onCallRelease();

	@Override
	public CallStatus getCurrentStatus() {
		return getController();
	}

	/**
	 * The cast assumes every status held by this machine is a BaseCallState; any other type throws
	 * ClassCastException.
	 */
	public BaseCallState getController() {
		return (BaseCallState) super.getCurrentStatus();
	}
	
	public abstract void onCallHold();
	public abstract void onCallResume();

	public abstract void onCallMute();
	public abstract void onCallUnmute();

	/**
	 *  设置媒体网络参数
	 */
	 public void updateAudioParam(PubDefine.GroupState grpstate, boolean unicastOnly) {
		// An id of -1 means the group state carries no address, and the audio settings are left
		// untouched. Otherwise unicastOnly chooses between the server and multicast address, id is
		// the transport (stored as 1 or 2), and count and level are the packed flags that
		// applyFlags decodes.
		boolean cast = unicastOnly;
		if (grpstate.id!=-1) {
			log2("updateAudioParam isPDSAddr "+ cast + " pttParam.audioCodec " +grpstate.count+ " pttParam.audioParam "+grpstate.level);
			if (cast) {
				callInfo.audioParam.setServerAddress(grpstate.name, grpstate.flag, grpstate.id);
			} else {
				callInfo.audioParam.setMulticastAddress(grpstate.name, grpstate.flag, grpstate.id);
			}
			callInfo.audioParam.applyFlags(grpstate.count, grpstate.level);
		}
	 }

	 /**
	  * 设置图片(视频)网络参数
	  */
	 public void updateVideoParam(PubDefine.Extra attributes, boolean unicastOnly) {
		// Same pattern as updateAudioParam for video: a code of -1 skips the update, and
		// unicastOnly chooses the fallback address over the multicast one.
		boolean cast = unicastOnly;
		if (attributes.code!=-1) {
			if (cast) {
				callInfo.stateMachine.setFallbackAddress(attributes.payload, attributes.port, attributes.code);
			} else {
				callInfo.stateMachine.setMulticastAddress(attributes.payload, attributes.port, attributes.code);
			}
			callInfo.stateMachine.applyFlags(attributes.flags, attributes.extFlags);
		}
	 }
	 
	 /**
	  * 设置呼叫者信息
	  */
	 public void setCallerInfo(String speaker, int startStop) {
		callInfo.displayText = speaker;
		callInfo.priority = startStop;
	}

	public void setNumber(String value, String mSpeakNumber) {
		// Only call modes 1 and 4 store the number, as callInfo.localNumber and request.callNum;
		// null or empty values and other modes change nothing, and mSpeakNumber is never read.
		if (value==null || value.length()==0) {
			return;
		}
		
		CallRecord2 record = getRequest();
		if (record.callMode==1 || record.callMode==4) {
			callInfo.localNumber = value;
			request.callNum = value;
		}
	}
	
	/**
	 * @param number
	 * @param speakname
	 * @param mSpeakNumber
	 */
	public void setNumberAndGroup(String speakname, String number, String mSpeakNumber) {
		if (number==null || number.length()==0) {
			return;
		}
		CallRecord2 record = getRequest();
		
		
		
		// In modes 1 and 4 the number is the remote party (speakNum); in any other mode it
		// replaces the local number and callNum. The name is stored in both places, even when
		// null, but only once number has passed the empty check.
		if (record.callMode==1 || record.callMode==4) {
			callInfo.remoteNumber = number;
			request.speakNum = number;
		} else {
			callInfo.localNumber = number;
			request.callNum = number;
		}
		
		
		request.speakName = speakname;
		
		
		callInfo.sessionName = speakname;
	}
	
	public boolean shouldAccept(ConnectionStatus old) {
		return true;
	}
	
	public boolean shouldReject(ConnectionStatus old) {
		return true;
	}
		
	public void setCallId(long callId) {
		callInfo.callId = callId;
	}
		
	public void setSipUri(String groupname) {
		callInfo.groupName = groupname;
	}

	public void setSessionName(String sessionName) {
		callInfo.sessionName = sessionName;
	}
	
	public boolean isCallEstablished() {
		boolean isCallEstablished = false;
		
		// A stateOverride of -1 means no override, and mediaType decides (1 or 10 means
		// established); any other override value decides on its own, with 2 meaning established.
		if (callInfo.stateOverride==-1) {
			if ((callInfo.mediaType == 1) || (callInfo.mediaType == 10)) {
				isCallEstablished = true;
			}
		} else {
			isCallEstablished = callInfo.stateOverride == 2;
		}

		return isCallEstablished;
	}
	
	
	public void setCallType(int state) {
		callInfo.callState = state;
		// The request gets the value through fromCallFlag, so 16 and 2 become 0 and 17 becomes 1,
		// while callInfo keeps the raw state.
		request.callAttr = CallTypeUtil.fromCallFlag(state);
	}
	
	public boolean isIdleState() {
		boolean isIdleState = true;
		
		// Same override rule: mediaType 2 without an override, or stateOverride 0, means idle.
		if (callInfo.stateOverride==-1) {
			isIdleState = callInfo.mediaType == 2;
		} else {
			isIdleState = callInfo.stateOverride == 0;
		}
		
		return isIdleState;
	}
	

	public boolean isGroupCall() {
		boolean isGroupCall = false;

		// Same override rule: mediaType 3 or 11 without an override, or stateOverride 1, means a
		// group call.
		if (callInfo.stateOverride==-1) {
			isGroupCall = (callInfo.mediaType==3 || callInfo.mediaType==11);
		} else {
			isGroupCall = callInfo.stateOverride == 1;
		}

		return isGroupCall;
	}
	
	public boolean isPrivateCall() {
		// Unlike the three checks above, this one ignores stateOverride.
		return callInfo.mediaType==1 || callInfo.mediaType==3
				 ||callInfo.mediaType==4 || callInfo.mediaType==2;
	}

	// 呼叫事件相应
	@Override
	public void handleMessage(Message ev) {
		log2("handleMessage: event = " + EventNames.getEventName(ev.what));
		// Message 1303 clears the key and pushes null into every address updateNumber touches;
		// 1304 takes the new key from obj, which must be a String or the cast throws.
		switch (ev.what) {
		case 1303:
			currentNumber = null;
			updateNumber(currentNumber);
			break;
		case 1304:
			currentNumber = (String) ev.obj;
			updateNumber(currentNumber);
			break;
		default:
			break;
		}
	}
	
	
	public long getCallId() {
		log2("getCallId callid = " + callInfo.callId);
		return callInfo.callId;
	}
	
	public CallInfo getCallInfo() {
		return callInfo;
	}
	
	public CallRecord2 getRequest() {
		return request;
	}

	public CallRecord2 getCallSession() {
		return request;
	}
	
	public CallHost getAudioParam() {
		return audioParam;
	}
	public String getAudioText() {
		return getAudioParam().getAudioInfo();
	}
	public void resetAudio() {
		getAudioParam().release();
	}
	protected abstract void onCallTimeout();

	public void markLteConnected() {
		// Stores both wall-clock time and elapsedRealtime; markLteDisconnected subtracts
		// elapsedRealtime values, so the duration does not shift if the wall clock is changed.
		// Example: connecting at elapsed 10000 ms and disconnecting at 70000 ms gives a duration
		// of 60000.
		request.isConnected = true;
		request.connectTime = System.currentTimeMillis();
		request.connectRealTime = SystemClock.elapsedRealtime();
		log2("setLTECallConnectTime:");
	}
	
	public void markLteDisconnected() {
		request.duration = SystemClock.elapsedRealtime() - request.connectRealTime;
		request.disconnectTime = System.currentTimeMillis();
		log2("setLTECallConnectTime:");
	}

	public abstract boolean isSupported(int type);
}
