/*
 * Turns SIP call data into the app's call records, and turns stored outgoing settings into
 * Linphone call parameters. setSipCallParam stores the current call, its state and a
 * semicolon-separated text of Key:value fields; the get* parsers scan that text, and the build*
 * methods combine it with a copy of the call's Linphone parameters. setupNewCall stores outgoing
 * settings that buildCallParams and interpretAddress later turn into Linphone parameters and a SIP
 * address. buildCallStatus, buildSessionInfo and buildFloorInfo also cache callId, priority and
 * related fields, and buildAlertInfo reads the cached callId, so alert info reflects whichever of
 * them ran last.
 */
package com.cyvolio.minotia.system.d.parser;

import android.util.Log;

import com.cyvolio.minotia.system.call.AudioParam;
import com.cyvolio.minotia.system.call.MediaManager;
import com.cyvolio.minotia.system.call.VideoParam;
import com.cyvolio.model.PubDefine;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCoreException;

public class CallMessageConverter {
    /**
     * Latest event text, such as "AlertType:2;MDN:100;Name:Ann". Only setSipCallParam sets it, and
     * every parser except getFloorState dereferences it without a null check, so setSipCallParam
     * must run first.
     */
    private String callMessage;
    private int callType, prioAttribute, priority;
    private long callId;
    /**
     * Created by setupNewCall from the core's defaults. It stays null when the Linphone manager is
     * destroyed, and buildCallParams writes into it directly.
     */
    private LinphoneCallParams callParams;
    private String xmlBody, fromNumber, contentType, callerMdn, groupId;

    private PubDefine.GroupState primaryListener = null;
    private PubDefine.Extra secondaryListener = null;

    private LinphoneCall currentCall;
    private LinphoneCall.State callState = null;

    private String pendingSpeaker = null, pendingMdn = null, pendingName = null;

    static String logTag = "ConvertCallParam";

    CallMessageConverter() {

    }

    private void log(String message) {
        Log.d(logTag, message);
    }

    /**
     * Reads the integer after "AlertType:" up to the next ';' or the end of the text, so
     * "AlertType:2;Name:Ann" gives 2. A missing key or a non-numeric value gives 0, because
     * NumberFormatException is caught here.
     */
    private int getAlertType() {
        final String _alertMark = "AlertType:";
        int alert = 0, _start = -1, len = _alertMark.length(), _end = -1;
        String string = null;
        _start = callMessage.indexOf(_alertMark);
        // This runs even when the key is absent: indexOf treats a negative start as 0, and the
        // branches below ignore the result.
        _end = callMessage.indexOf(";", _start);
        if (_start < 0) {
            string = null;
        } else if (_end < 0) {
            string = callMessage.substring(len + _start);
        } else if (_end > _start) {
            string = callMessage.substring(len + _start, _end);
        }
        if (string != null) {
            try {
                alert = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.d(logTag,"getFloorType=>start: " + _start + ", end: " + _end + ", floor: " + string);
        return alert;
    }

    /**
     * Returns the value after "MDN:" up to the next ';' or the end of the text, so
     * "MDN:100;Name:Ann" gives "100". Returns null when the key is absent.
     */
    private String getMdn() {
        String mdn = null, mark = "MDN:";
        int len = mark.length(), _start, _end;
        _start = callMessage.indexOf(mark);
        if (_start >= 0) {
            _end = callMessage.indexOf(";", _start);
            if (_end >= 0) {
                mdn = callMessage.substring(_start + len, _end);
            } else {
                mdn = callMessage.substring(_start + len);
            }
        }
        Log.d(logTag,"getMDN() mdn: " + mdn);
        return mdn;
    }

    /**
     * Uses the getMdn scheme for the "Name:" key: null when the key is absent, an empty string for
     * "Name:;".
     */
    private String getSpeakerName() {
        String name = null, mark = "Name:";
        int len = mark.length(), _start, _end;
        _start = callMessage.indexOf(mark);
        if (_start >= 0) {
            _end = callMessage.indexOf(";", _start + len);
            if (_end >= 0) {
                name = callMessage.substring(_start + len, _end);
            } else {
                name = callMessage.substring(_start + len);
            }
        }
        Log.d(logTag,"speaker name: " + name);
        return name;
    }

    private int getFloorState() {
        int floor = 0;
        // Returns 1 only when FloorListen appears and FloorSpeak does not. A null text, FloorSpeak
        // anywhere, or neither word gives 0.
        if (null != callMessage && (!callMessage.contains("FloorSpeak") && callMessage.contains("FloorListen"))) {
            floor = 1;
        }
        log("getCallFloorState message: " + callMessage + ", floorState: " + floor);
        return floor;
    }

    /**
     * With fromNumber "1001" and port 5060, the URL is the quoted display part SIP:1001 followed
     * by <SIP:1001@host:5060>. Without a number it is just <SIP:host:5060>. Returns null when the
     * Linphone manager is destroyed, and interpretUrl's LinphoneCoreException propagates.
     */
    public LinphoneAddress interpretAddress(MediaManager.RegisterInfo registerInfo)
            throws LinphoneCoreException {
        String dest = "";
        if (fromNumber == null) {
            dest = "<SIP:" + registerInfo.serverIp + ":" + registerInfo.serverPort
                    + ">";
        } else {
            dest = "\"SIP:" + fromNumber
                    + "\"<SIP:" + fromNumber
                    + "@" + registerInfo.serverIp + ":" + registerInfo.serverPort
                    + ">";
        }
        LinphoneAddress laddress = null;
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            laddress = LinphoneManager.getLc().interpretUrl(dest);
        }

        return laddress;
    }

    /**
     * Copies the settings stored by setupNewCall into callParams, so it needs a prior setupNewCall
     * that ran while the core existed. Call types 1 and 10 get Foaoroacsu 0 and every other type
     * gets 1; E2ee is always 0.
     */
    public LinphoneCallParams buildCallParams() {
        callParams.setXml(xmlBody);
        callParams.setContentType(contentType);
        callParams.setCallType(callType);
        if (callType == 1
                || callType == 10) {
            callParams.setFoaoroacsu(0);
        } else {
            callParams.setFoaoroacsu(1);
        }
        callParams.setE2ee(0);
        callParams.setPrioAttribute(prioAttribute);
        // these call types are audio only
        if (callType == 1
                || callType == 3
                || callType == 2
                || callType == 80) {
            // Other call types keep whatever video setting the default parameters carried.
            callParams.setVideoEnabled(false);
        }
        return callParams;
    }

    /**
     * Replaces the two objects that buildCallStatus copies into each session. setupNewCall also
     * overwrites them.
     */
    public void setListeners(PubDefine.GroupState primary, PubDefine.Extra extra) {
        this.primaryListener = primary;
        this.secondaryListener = extra;
    }

    void setupNewCall(String xml, String cType, int cTypeInt,
                      int priAtr, String address, PubDefine.GroupState gProto, PubDefine.Extra extra, String toname) {

        Log.i("convertcall", "setBCParamNewCall CallType ="+ cTypeInt);

        callType = cTypeInt;
        prioAttribute = priAtr;
        fromNumber = address;
        primaryListener = gProto;
        secondaryListener = extra;
        groupId = toname;
        xmlBody = xml;
        contentType = cType;

        // Cleared first, so a destroyed core leaves null here rather than the previous call's
        // parameters.
        callParams = null;
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            callParams = LinphoneManager.getLc().createDefaultCallParameters();
        }
    }

    /**
     * Must precede every parser and build method, since they read this call and message. The state
     * is only stored here and returned by getCallState.
     */
    public void setSipCallParam(LinphoneCall call, LinphoneCall.State eCallState, String tpMessage) {

        Log.i("convertcall", "setSIPCallParam call ="+eCallState);

        currentCall = call;
        callState = eCallState;
        callMessage = tpMessage;
    }

    public LinphoneCall.State getCallState() {
        return callState;
    }

    /**
     * Needs a current call. The state is fixed at 1 and the mode at 0; count and index hold the
     * inactive and speak timeouts in ms. Both timeout parsers may update the shared static
     * defaults as a side effect.
     */
    public PubDefine.CallSession buildCallStatus() {
        PubDefine.CallSession session = new PubDefine.CallSession();
        LinphoneCallParams params = currentCall.getParamsCopy();
        session.startTime = params.getOnlineCallID();
        session.state = 1;
        session.mode = 0;
        session.priority = params.getCallType();
        session.flag = params.getPrioAttribute();
        session.level = getFloorState();
        session.groupState = primaryListener;
        session.extra = secondaryListener;
        session.count = getInactiveTimeout();
        session.index = getSpeakTimeout();
        session.name = groupId;

        callId = session.startTime;
        priority = params.getpriority();

        return session;
    }

    public LinphoneCall getCurrentCall() {
        return currentCall;
    }

    /**
     * Returns -1 when there is no call or its params copy is null. Unlike the build methods, it
     * leaves the cached callId alone.
     */
    public long getCallId() {
        long id = -1;
        if (currentCall != null) {
            LinphoneCallParams _params = currentCall.getParamsCopy();
            if (_params != null) {
                id = _params.getOnlineCallID();
            }
        }
        Log.d(logTag, "getCallId return " + id);
        return id;
    }

    public String getSipCallId() {
        String id = null;
        if (currentCall != null) {
            LinphoneCallParams _params = currentCall.getParamsCopy();
            if (_params != null) {
                id = _params.getSipCallID();
            }
        }
        Log.d(logTag, "getsipCallId return " + id);
        return id;
    }

    /**
     * Attaches fresh audio and video parameters; buildParam gets true only for call type 10. It
     * then caches the call fields and overwrites fromNumber with the caller MDN, which later
     * interpretAddress and buildAlertInfo calls use.
     */
    public PubDefine.CallDetailEx buildSessionInfo() {
        PubDefine.CallDetailEx mcDetailEx = new PubDefine.CallDetailEx();
        LinphoneCallParams params = currentCall.getParamsCopy();
        mcDetailEx.callId = params.getOnlineCallID();
        mcDetailEx.number = params.getCallerMDN();
        mcDetailEx.state = params.getCallType();
        mcDetailEx.mode = params.getPrioAttribute();
        mcDetailEx.priority = params.getpriority();
        AudioParam audioParam = AudioParam.createNew();
        mcDetailEx.info = audioParam.toProto();
        VideoParam videoParam = VideoParam.create();
        boolean requestType = mcDetailEx.state == 10;
        mcDetailEx.extra = videoParam.buildParam(requestType);

        mcDetailEx.flag = getInactiveTimeout();
        mcDetailEx.name = groupId;
        mcDetailEx.address = params.getName();

        callId = mcDetailEx.callId;
        priority = params.getpriority();
        callType = mcDetailEx.state;
        prioAttribute = mcDetailEx.mode;
        fromNumber = mcDetailEx.number;
        callerMdn = mcDetailEx.number;

        return mcDetailEx;
    }

    /**
     * Maps the same params into a CallLog, putting the online call id in time and the priority in
     * duration. Unlike the other build methods, it caches nothing.
     */
    public PubDefine.CallLog buildMediaInfo() {
        PubDefine.CallLog mediaInfo = new PubDefine.CallLog();
        LinphoneCallParams _params = currentCall.getParamsCopy();

        mediaInfo.time = _params.getOnlineCallID();
        mediaInfo.duration = _params.getpriority();
        mediaInfo.type = _params.getCallType();
        mediaInfo.direction = _params.getPrioAttribute();

        AudioParam _aParams = AudioParam.createNew();
        mediaInfo.groupState = _aParams.toProto();
        VideoParam _vParams = VideoParam.create();
        boolean _type = mediaInfo.type == 10;
        mediaInfo.extra = _vParams.buildParam(_type);

        mediaInfo.callerName = groupId;
        mediaInfo.callerNumber = _params.getName();

        return mediaInfo;
    }

    /**
     * The number comes from the stored fromNumber and the code from the caller MDN; buildParam
     * gets true only for call type 11. It caches the call fields as buildSessionInfo does, except
     * fromNumber.
     */
    public PubDefine.CallDetail buildFloorInfo() {
        PubDefine.CallDetail mcDetail = new PubDefine.CallDetail();
        LinphoneCallParams params = currentCall.getParamsCopy();
        mcDetail.callId = params.getOnlineCallID();
        mcDetail.state = params.getCallType();
        mcDetail.mode = params.getPrioAttribute();
        mcDetail.code = params.getCallerMDN();
        mcDetail.number = fromNumber;
        AudioParam info = AudioParam.createNew();
        mcDetail.info = info.toProto();

        VideoParam vParams = VideoParam.create();
        boolean rType = mcDetail.state == 11;
        mcDetail.groupState = vParams.buildParam(rType);
        mcDetail.name = groupId;
        mcDetail.address = null;
        mcDetail.priority = getInactiveTimeout();
        mcDetail.flag = getSpeakTimeout();

        callId = mcDetail.callId;
        priority = params.getpriority();
        callType = mcDetail.state;
        prioAttribute = mcDetail.mode;
        callerMdn = mcDetail.code;

        return mcDetail;
    }

    /**
     * Any "AlertType:" key gives 5. Otherwise the text before the first ';' is matched, so
     * "FloorDeprive;Cause:3" gives 4. An unknown name, no ';', or a ';' at position 0 gives 0.
     */
    public int getCurrentFloorEvent() {

        Log.d(logTag, "getCurrentFloorEvent mCallMessage: " + callMessage);

        int event = 0;

        int index = -1;
        index = callMessage.indexOf("AlertType:");
        if (index < 0 || index >= callMessage.length()) {
            index = callMessage.indexOf(";");
            if (index > 0 && index < callMessage.length()) {
                String evString = callMessage.substring(0, index);

                // get the correct event
                if ("FloorRequestOk".equals(evString)) {
                    event = 1;

                } else if ("FloorRequestFailed".equals(evString)) {
                    event = 2;

                } else if ("FloorReleaseOk".equals(evString)
                        || "FloorReleaseFailed".equals(evString)) {
                    event = 3;

                } else if ("FloorDeprive".equals(evString)) {
                    event = 4;

                }
                Log.d(logTag, "getCurrentFloorEvent: " + event);

            } else {
                Log.d(logTag, "getCurrentFloorEvent find ';' failed!");
            }

        } else {
            event = 5;
            Log.d(logTag, "getCurrentFloorEvent: " + event);
        }

        return event;
    }

    /**
     * Parses the integer after "Cause:", so "FloorRequestFailed;Cause:7" gives 7, and a missing
     * key gives 0. Unlike getAlertType, a non-numeric value throws NumberFormatException to the
     * caller.
     */
    public int getOperationCause() {
        int problemCause = 0;
        int pStart = callMessage.indexOf("Cause:");
        if (pStart >= 0 && pStart < callMessage.length()) {
            int pEnd = callMessage.indexOf(';', pStart);
            String causeString;
            if (pEnd >= 0 && pEnd < callMessage.length()) {
                causeString = callMessage.substring(pStart + "Cause:".length(), pEnd);
            } else {
                causeString = callMessage.substring(pStart + "Cause:".length());
            }
            problemCause = Integer.parseInt(causeString);
            Log.d(logTag, "mCallMessage: " + callMessage + ", getOperationCause " + causeString);
        }
        return problemCause;
    }

    // timeouts in ms; updated by the last message that carried a value
    private static int defaultInactiveTimeout = 35000;
    private static int defaultSpeakTimeout = 65000;

    /**
     * Adds 5 s to the seconds after "InactiveTime:" and converts to ms: "InactiveTime:30;" gives
     * (30+5)*1000 = 35000. The static default is shared by all instances and is returned whenever
     * a later message lacks the key. A non-numeric value throws before the default changes.
     */
    public int getInactiveTimeout() {
        int currentTimeout = -1;
        int inactiveTimeStart = callMessage.indexOf("InactiveTime:");
        if (inactiveTimeStart < 0) {
            return defaultInactiveTimeout;
        }
        int inactiveTimeEnd = callMessage.indexOf(';', inactiveTimeStart);
        String timeoutString;
        if (inactiveTimeEnd < 0) {
            timeoutString = callMessage.substring(inactiveTimeStart
                    + "InactiveTime:".length());
        } else {
            timeoutString = callMessage.substring(inactiveTimeStart
                    + "InactiveTime:".length(), inactiveTimeEnd);
        }
        defaultInactiveTimeout = (Integer.parseInt(timeoutString) + 5) * 1000;
        currentTimeout = defaultInactiveTimeout;
        log("getInactiveTimeout ret = " + currentTimeout + ", timeStr: " + timeoutString);
        return currentTimeout;
    }

    /**
     * Same scheme for "SpeakTime:": "SpeakTime:60" gives (60+5)*1000 = 65000 ms, stored in the
     * static default.
     */
    public int getSpeakTimeout() {
        int currentTimeout = -1;
        int speakTimeStart = callMessage.indexOf("SpeakTime:");
        if (speakTimeStart < 0) {
            return defaultSpeakTimeout;
        }
        int speakTimeEnd = callMessage.indexOf(';', speakTimeStart);
        String speakTimeout;
        if (speakTimeEnd < 0) {
            speakTimeout = callMessage
                    .substring(speakTimeStart + "SpeakTime:".length());
        } else {
            speakTimeout = callMessage.substring(speakTimeStart
                    + "SpeakTime:".length(), speakTimeEnd);
        }
        defaultSpeakTimeout = (Integer.parseInt(speakTimeout) + 5) * 1000;
        currentTimeout = defaultSpeakTimeout;
        log("getSpeakTimeout ret = " + currentTimeout + ", timeStr: " + speakTimeout);
        return currentTimeout;
    }

    /**
     * Besides returning the value, it stores it in fromNumber, which interpretAddress,
     * buildFloorInfo and buildAlertInfo read. A missing key returns null and leaves fromNumber
     * unchanged.
     */
    public String getCallFromNumber() {
        final String keyFromNumber = "From:";
        String number = null;
        int numberStart = callMessage.indexOf(keyFromNumber);
        if (numberStart >= 0) {
            int numberEnd = callMessage.indexOf(';', numberStart);
            if (numberEnd < 0) {
                number = callMessage.substring(numberStart
                        + keyFromNumber.length());
            } else {
                number = callMessage.substring(numberStart
                        + keyFromNumber.length(), numberEnd);
            }
            this.log("getCallFromNumber: " + number);
            fromNumber = number;
        }

        return number;
    }

    /**
     * Mixes the current message (alert type, name, MDN, speak timeout) with cached state. callId
     * comes from the last build method that cached it, or 0 if none has, and the group number
     * comes from fromNumber.
     */
    public PubDefine.SpeakerInfo buildAlertInfo() {
        PubDefine.SpeakerInfo alert = new PubDefine.SpeakerInfo();
        alert.callId = callId;
        alert.floorState = getAlertType();
        alert.speakName = getSpeakerName();
        alert.speakerNum = getMdn();
        alert.speakerShortNum = null;
        alert.groupNum = fromNumber;
        alert.groupShortNum = null;
        alert.speakTime = getSpeakTimeout();

        return alert;
    }
}
