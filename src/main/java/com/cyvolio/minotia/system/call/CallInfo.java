/*
 * Mutable record of one call: its numbers, URIs, media type and state codes, plus the AudioParam
 * and VideoParam holding its network settings. fromRequest and buildRequest convert to and from
 * CallRecord2 through CallTypeUtil, while create fills the fields directly.
 */
package com.cyvolio.minotia.system.call;

import com.cyvolio.model.CallRecord2;

public class CallInfo {

	// 最原始的ID号码
	public long callId;

	// 发起呼叫时输入的号码
	public String localNumber;
	public String remoteNumber;

	public String dstUri;
	public String srcUri;

	public int mediaType;

	// 通话状态
	public int callState;

	// 呼叫类型
	public int callType;
	
	// 语音参数
	public AudioParam audioParam = null;

	// 视频参数
	public VideoParam stateMachine = null;
	
	// Session Name
	public String sessionName;	

	public String groupName;
	
	// 呼叫者显示名称
	public String displayText = "";

	public int priority;
	
	// A flag allow developer change the call's status.
	public int stateOverride = -1;

	public int retryCount = 0;

	public int flags = 0;


	public static CallInfo create(long id, String localNumber, int mediaType, int callState, int callType, AudioParam audioParam, VideoParam stateMachine, String sessionName) {
		CallInfo ci = new CallInfo();
		ci.callId = id;
		ci.localNumber = localNumber;
		ci.mediaType = mediaType;
		ci.callState = callState;
		ci.callType = callType;
		ci.audioParam = audioParam;
		ci.stateMachine = stateMachine;
		ci.sessionName = sessionName;
		return ci;
	}


	public static CallInfo fromRequest(CallRecord2 request) {
		CallInfo ci = new CallInfo();
		// -1 marks a call with no id yet, until setCallId assigns one.
		ci.callId = -1;
		ci.localNumber = request.callNum;
		// Both codes are rebuilt from the request; for example callMode 1 with serviceType 0 gives
		// mediaType 3, and callMode 3 with callAttr 0 gives callState 16.
		ci.mediaType = CallTypeUtil.mapCallType(request.callMode, request.serviceType);
		ci.callState = CallTypeUtil.toCallFlag(request.callMode, request.callAttr);
		ci.callType = 1;
		// A fresh AudioParam rather than the shared default, so this call's flags stay separate.
		ci.audioParam = AudioParam.createNew();
		ci.stateMachine = VideoParam.create();
		ci.srcUri = request.xmlContent;
		ci.dstUri = request.contentType;
		return ci;
	}


	public CallRecord2 buildRequest() {
		// toGroupType folds several media types into one mode (1 and 10 both give 3), so going
		// through fromRequest again need not return the same mediaType.
		CallRecord2 record = CallRecord2.create(this.localNumber, 
			CallTypeUtil.toGroupType(this.mediaType), 
			CallTypeUtil.fromCallFlag(this.callState), 
			CallTypeUtil.getNetworkFlag(this.mediaType), 
			1);
		record.isTempGroupCall = this.mediaType == 80 ? true : false;
		record.speakName = this.sessionName;
		return record;
	}
}
