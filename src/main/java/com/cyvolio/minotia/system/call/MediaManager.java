/*
 * Bridges the app's call layer to the Linphone SIP core through a lazily built singleton. The
 * singleton starts the Linphone manager, listens to it, and forwards call, registration, network
 * and chat-message events to one CallEventListener. Most public methods only post numbered
 * messages to one of five HandlerThreads (media, register, floor, account, GPS). All five run the
 * same MediaHandler switch, which calls the private helpers that drive the core. Media setup moves
 * mediaStatus from IDLE to INIT to READY in initMedia and back through UNINIT to IDLE in
 * uninitMedia. A stream mode requested while media is still INIT is parked in pendingMediaMode and
 * picked up at the end of initMedia. Calls are tracked in a static CallInfo list keyed by call id,
 * and the static RegisterInfo holds the account used for login, keep-alive and SIP addresses.
 */
package com.cyvolio.minotia.system.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.location.GpsReportInfoUtils;
import com.cyvolio.minotia.system.location.ReportCodec;
import com.cyvolio.minotia.system.location.UDPHelper;
import com.cyvolio.minotia.system.d.parser.CallEvents;
import com.cyvolio.minotia.system.d.parser.CallMessageConverter;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.model.BluetoothHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferenceManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParamsImpl;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.OnlineStatus;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

public class MediaManager implements LinphoneSimpleListener.LinphoneOnMessageReceivedListener,
		LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener,
		LinphoneSimpleListener.LinphoneServiceListener,
		LinphoneChatMessage.StateListener {
    
    /**
     * Built on the first getInstance call and set back to null by dispose, so the next getInstance
     * starts a fresh manager and a fresh Linphone core.
     */
    private static MediaManager instance;
    private int timeoutMs = 2000;
    
    /**
     * Stream-mode codes passed to setRtpEnable; getStreamMode maps call states onto them, and any
     * unmapped state gets defaultStreamMode (0).
     */
    private int defaultStreamMode = 0;
    private int modeConnect = 1;
    private int modeSpeak = 2;
    private int modeListen = 3;
    /**
     * A value of -1 means no mode is waiting. Another value is a mode requested while media was
     * not yet READY; initMedia applies it when it differs from the mode the call state gives.
     */
    private static int pendingMediaMode = -1;
    // 传递监听者事件
    private CallEvents.CallEventListener statusListener;
    /**
     * Message handed in by takePicture2; onDisplayStatus fills its obj with the reported jpg path
     * and sends it.
     */
    private Message pendingMessage = null;
    private String pendingLocalPath = null;
    private String pendingRemotePath = null;
    /**
     * Cleared after the first matching jpg report, so further reports for the same paths do not
     * resend pendingMessage until takePicture2 arms it again.
     */
    private boolean snapshotPending = true;
    private int sampleRate = 48000;
    
    private Object lock = new Object();
    /**
     * Static list shared by every instance; it is read and written only through the synchronized
     * add, remove and find methods below.
     */
    private static List<CallInfo> callInfos = new ArrayList<CallInfo>();

	private Object videoWindow = null;
	private Object previewWindow = null;

    private MediaStatus mediaStatus = MediaStatus.IDLE;
    /**
     * Set when a start-record message (308) is handled and cleared by stopRecord2; both stop paths
     * check it before stopping.
     */
    private boolean recording = false;
    /**
     * Base path of the current recording; recordSegment derives numbered segment names from it
     * without changing it.
     */
    private String recordPath;
    private int segmentCount = 0;
    
    /**
     * Set by switchCameraAsync and cleared when the core reports "Switch camera success.", so a
     * second switch request is ignored until the first one completes.
     */
    private boolean cameraSwitching = false;
    
    // 音频管理
    private AudioManager audioManager = null;
    //视频相关参数
    private VideoSizeListener displayListener;
    /**
     * Last bitrate applied by setVideoSize; a request for the same bitrate changes nothing,
     * including a first request of 64.
     */
    private int videoBitrate = 64;

	private Context context = null;
	private MediaHandler mediaHandler = null;
	private MediaHandler registerHandler = null;
	private MediaHandler floorHandler = null;
	private MediaHandler accountHandler = null;
	private MediaHandler gpsHandler = null;
	
    /**
     * Static account settings read by login, keep-alive, GPS and invite address building;
     * setRegisterInfo and setImsi overwrite fields in place.
     */
    private static RegisterInfo config;

    private CallRecord2 pendingSession = null;
    
    /**
     * Values of config.registerOpr. doLogin refuses to start while it is REGISTER_DOING, and
     * doLogout resets it to REGISTER_NONE.
     */
    public static int REGISTER_NONE = 0;
    public static int REGISTER_DOING = 1;
    public static int REGISTER_DONE = 2;
    
    /**
     * Picks the transport for GPS reports in case 317: true sends over UDP (or through the core
     * when no server is set), false sends a chat message.
     */
    private boolean useUdp = true;
    private List<StreamModeListener> streamListeners = new ArrayList<StreamModeListener>();

	/**
	 * Session and call state recorded by initMedia and setMediaStreamMode; requestFloor reads
	 * currentCallStatus to decide whether to switch to speak mode.
	 */
	CallHandler currentMediaSession = null;
	CallStates.Status currentCallStatus = CallStates.Status.UNDEFINE;
	
    /**
     * Account fields are loaded from settings before the core starts, a stored port of 0 falls
     * back to 13001, and startHandlers runs last, so every handler field is null until
     * construction finishes.
     */
    private MediaManager() {
       
		context = GotaSystem.getGlobalContext();
        
        config = new RegisterInfo();
        config.userNumber = GotaSettings.getInstance().getUserNumber();
        config.password = GotaSettings.getInstance().getPassword();
        config.serverIp = GotaSettings.getInstance().getServiceIp();
        config.serverPort = GotaSettings.getInstance().getServicePort();
        if(config.serverPort == 0)
        	config.serverPort = 13001;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        LinphonePreferenceManager.getInstance(context);
        // The core must be created and started before the listener is added and before getLc is
        // used below.
        LinphoneManager.createAndStart(context, this);
        LinphoneManager.addListener(this);
		
        if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
        	LinphoneManager.getLc().setPresenceInfo(0, null, OnlineStatus.Online);
			
            // The second argument to setLoader is chosen by the auto-registration flag: 0 when it
            // is set, 1 otherwise.
            if(GotaSystem.getAutoRegFlag()){
				LinphoneManager.getLc().setLoader(1,0);	
            }else{
				LinphoneManager.getLc().setLoader(1,1);				
			}
        }
		
        startHandlers();
        
        mediaStatus = MediaStatus.IDLE;
    }

    //获取呼叫对应的媒体流模式
    private int getStreamMode(CallStates.Status callstatus) {
    	// Example: LTESPEAK returns modeSpeak (2), LTELISTEN returns 3, LTECONNECT returns 1, and
    	// any other state returns 0.
    	int streamMode = defaultStreamMode;
    	log("getStreamModeFormCallStatus callstatus"+callstatus.ordinal());
    	if (callstatus == CallStates.Status.LTELISTEN){
    		streamMode = modeListen;
    	}
    	if (callstatus == CallStates.Status.LTESPEAK){
    		streamMode = modeSpeak;
    	}
    	if (callstatus == CallStates.Status.LTECONNECT){
    		streamMode = modeConnect;
    	}
    	return streamMode;
    }
        
    /**
     * Creates the manager on first use; that first call also starts the Linphone core and all
     * worker threads.
     */
    public static MediaManager getInstance(){
    	if (instance == null)
    		instance = new MediaManager();
    	return instance;
    }

    public static RegisterInfo getConfig(){
    	return config;
    }
    
    // Media resource
    private void recordSegment(Handler handler){  
    	
    	// Queues a stop (309) ahead of a start (308) on the same handler, so the old file is
    	// closed before the next segment opens, then re-arms the ten-minute timer. Example:
    	// recordPath "/x/a.mp4" with segmentCount becoming 1 gives suffix ".mp4" and new path
    	// "/x/a_SEQ01.mp4". Count 12 gives "_SEQ12". A path of four characters or fewer is reused
    	// unchanged.
    	String oldPath = recordPath;
    	String newPath = null;
    	segmentCount += 1;
    	handler.sendEmptyMessage(309);
		Message msg = handler.obtainMessage();
		msg.what = 308;
		Bundle data = new Bundle();
		if (recordPath != null && recordPath.length() > 4){
			String contern = recordPath.substring(recordPath.length()-4, recordPath.length());
			oldPath = oldPath.replace(contern,"");
			// segmentCount/10 followed by segmentCount%10 pads counts below 10 to two digits, for
			// example 7 becomes "07".
			newPath = oldPath + "_SEQ" + segmentCount/10 + segmentCount%10 + contern;
		} else {
			log("mRecordPath is error!");
			newPath = oldPath;
		}
		log("record segment " + segmentCount + ", newPath is  " + newPath);
		data.putString("path", newPath);
		msg.setData(data);
		handler.sendMessage(msg);
		// next segment after ten minutes
    	handler.sendEmptyMessageDelayed(315, 600000L);    	
    }
            
	private synchronized boolean addCallInfo(CallInfo cInfo) {
		return callInfos.add(cInfo);
	}
	
	/**
	 * Runs find and remove under the same instance lock, so no other thread can change the list
	 * between the two steps.
	 */
	private synchronized boolean removeCallById(long callId) {
		boolean result = false;
		CallInfo cInfo = findCallInfo(callId);
		if(cInfo != null)
			result = removeCallInfo(cInfo);
		return result;
	}
	
	private synchronized boolean removeCallInfo(CallInfo cInfo) {
		return callInfos.remove(cInfo);
	}

    /**
     * Scans from the newest entry backwards and returns the most recently added CallInfo with this
     * id, or null when there is none.
     */
    public synchronized CallInfo findCallInfo(long callId) {
    	CallInfo result = null;
    	int index = callInfos.size() - 1;
    	while(index >= 0){
    		CallInfo cInfo = callInfos.get(index);
    		if (cInfo.callId == callId){
    			result = cInfo;
    			break;
    		}
    		index--;
    	}
    	return result;
    }

	// StateListener
	@Override
	public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg,
			LinphoneChatMessage.State state) {
	}
	
	@Override
	public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted,
			String authenticationToken) {
	}
	
	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		log("onCallStateChanged");
		if(statusListener != null)
			statusListener.onCallStateChanged2(call, state, message);
	}
	
	@Override
	public void onDisplayStatus(String message) {
		log("--dxp-- onDisplayStatus , message:"+ message);

		if (message.equals("Record complete."))
		{}
		else if(message.indexOf("jpg") > 0)
		{
			// A report counts only if it contains "jpg" after its first character, equals one of
			// the paths given to takePicture2, and a snapshot is still pending.
			if((message.equals(pendingRemotePath)|| message.equals(pendingLocalPath))&&snapshotPending)
			{
				if(pendingMessage!=null)
				{
					pendingMessage.obj=message;
					pendingMessage.sendToTarget();
					
				}
				snapshotPending=false;
			}
		}
		else if (message.equals("Open camera fail.") || message.equals("Open mic fail."))
		{}
		else if (message.equals("Audio send zero.") ||
				message.equals("Audio recv zero."))
		{}
		else if (message.equals("Switch camera success."))
		{
            log("Switch camera success.");
	        cameraSwitching = false;
		}
		else
		{
		}
	}

	@Override
	public void onGlobalStateChanged(LinphoneCore.GlobalState state, String message) {
		log("--dxp-- onGlobalStateChanged,state"+ state.toString()+"  ,message:" + message);

		// Network up and down are reported to the listener as onResultReported(true) and
		// onResultReported(false); the on and off states are ignored.
		if (state == LinphoneCore.GlobalState.GlobalNetworkup) {
			if(statusListener != null)
				statusListener.onResultReported(true, message);
			else
				log("--dxp-- onGlobalStateChanged,state GlobalNetworkup but StatusListeners");
			
		} else if (state == LinphoneCore.GlobalState.GlobalNetworkdown) {
			if(statusListener != null)
				statusListener.onResultReported(false, message);
			else
				log("--dxp-- onGlobalStateChanged,state GlobalNetworkdown but StatusListeners");
		} else if (state == LinphoneCore.GlobalState.GlobalOn) {
		} else if (state == LinphoneCore.GlobalState.GlobalOff) {
		}
	}


	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
	
	}

	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state,
			String message) {
		if(statusListener != null)
			statusListener.onRegistrationChanged(state, message);
	}

	@Override
	public void onMessageReceived(LinphoneAddress from, 
			LinphoneChatMessage msg,int expire_time) {
		
		String url = msg.getExternalBodyUrl();
		String textMessage = msg.getMessage();

		log("onMessageReceived from " + from.toString());
		log("onMessageReceived url " + url);
		log("onMessageReceived textMessage " + textMessage);

		if(statusListener != null && url != null){
			int pos = url.indexOf("UpdType=");
			if(pos >= 0 && pos < url.length()){
				if(textMessage != null && !"".equals(textMessage)){
					if(textMessage.contains("GrpInfoList")){
						log("handle group member info update response");
						// The whole text after "UpdType=" must parse as an int. For example
						// "...UpdType=5" gives id 5, while any trailing text makes parsing fail
						// and the message is dropped.
						String streamId = url.substring(pos + "UpdType=".length());
						int id;
						try {
							id = Integer.parseInt(streamId);
						} catch (NumberFormatException e) {
							log("invalid UpdType " + streamId);
							return;
						}
						ByteArrayInputStream stream = new ByteArrayInputStream(textMessage.getBytes());
						statusListener.onStreamReceivedWithLength(stream, id);
					}else if(textMessage.contains("ContactList")){
						log("handle address book update response");
						String streamId = url.substring(pos + "UpdType=".length());
						int id;
						try {
							id = Integer.parseInt(streamId);
						} catch (NumberFormatException e) {
							log("invalid UpdType " + streamId);
							return;
						}
						ByteArrayInputStream stream = new ByteArrayInputStream(textMessage.getBytes());
						statusListener.onStreamSent(stream, id);
					}
				}
			}else if(url.contains("name=") && url.contains("reqid=")){
				log("handle gps message");
				if(textMessage != null && !"".equals(textMessage)){					
					statusListener.onMessageReceived2(textMessage, url);
				}
			}else if(url.contains("pttUserInfoUpt")){
				log("handle user info update response");
				if(textMessage != null && !"".equals(textMessage)){
					statusListener.onSessionUpdated(textMessage, url);
				}
			}else if(url.contains("pttInfoQry")){
				log("handle group memeber query response");
				statusListener.onEventReceived(textMessage, url);
			}else if(url.contains("pttTextMessage")){
				// While an alarm is being spoken, new alarm text messages are dropped rather than
				// queued.
				if(GotaSystem.getInstance().getAlarmSpeakTag()){
					log("alarm message speaking, not process new pttTextMessage");
				}else if(textMessage != null){
					log("handle alarm message from pds");
					ByteArrayInputStream stream = new ByteArrayInputStream(textMessage.getBytes());
					statusListener.onStreamReceived(stream);
				}
			}else if(url.contains("pttEmergAlarm")){
				log("send emerg alarm responce");
	            // The cause is taken from the second ';'-separated field, after its '='. Example:
	            // "pttEmergAlarm;cause=0;success" gives cause 0 and, since "success" is present,
	            // response code 0. A field with no '=' is parsed whole, because indexOf returns -1
	            // and the substring starts at 0.
	            String[] tmp = url.split(";");
	            int cause = Integer.MIN_VALUE;
	            if (tmp.length > 1) {
	                String causeStr = tmp[1];
	                log("cause=" + causeStr);
	                try {
	                    cause = Integer.parseInt(causeStr.substring(causeStr.indexOf("=") + 1));
	                } catch (NumberFormatException e) {
	                    log("invalid cause " + causeStr);
	                }
	            }
	            log("code=" + cause);
				// -10 is reported whenever the success/0 or fail/-1 pairing does not hold,
				// including when the cause could not be parsed.
				int responseCode = -10;
				if(url.contains("success") && cause == 0)
					responseCode = 0;
				else if(url.contains("fail") && cause == -1)
					responseCode = -1;
				statusListener.onCodeReceived(responseCode);
			}
		}
	}

    /**
     * Shared by all five worker threads; which codes a thread receives depends only on which
     * public method posts to it. Codes handled here arrive as msg.what, with their payload in obj,
     * arg1 or the data Bundle.
     */
    protected class MediaHandler extends Handler {

		public MediaHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			int event = msg.what;
			log("handleMessage event=" + event);
			CallHandler callhandler = null;
			LinphoneCall call = null;
			CallInfo cInfo = null;
			CallMessageConverter controller = null;
			
			// media events carry a CallHandler
			if(msg.what == 302 
					|| msg.what == 304
				 	|| msg.what == 303
				 	|| msg.what == 319
				 	|| msg.what == 306
				 	|| msg.what == 310
				 	|| msg.what == 312
				 	|| msg.what == 311
				 	|| msg.what == 305){
				if (msg.obj instanceof CallHandler) {
					callhandler = (CallHandler) msg.obj;
					cInfo = findCallInfo(callhandler.getCallInfo().callId);
				}
			// session events carry a CallMessageConverter
			}else if (msg.what == 410 
					|| msg.what == 412
					|| msg.what == 413
					|| msg.what == 414){
				if (msg.obj instanceof CallMessageConverter) {
					controller = (CallMessageConverter) msg.obj;
					cInfo = findCallInfo(controller.getCallId());
				}
			}else if(msg.what == 411 
					|| msg.what == 419){
				if (msg.obj instanceof LinphoneCall) {
					call = (LinphoneCall) msg.obj;
				}
			}
			
			switch(event){
			case 302: // media init
                log("MEDIA_INIT mMediaStatus =" + mediaStatus);

                if(callhandler != null){
                	initMedia(callhandler);
                }
				break;
			case 304: // media uninit
                log("MEDIA_UNINIT mMediaStatus =" + mediaStatus);
                if(callhandler != null){
                	uninitMedia(callhandler);
                }
				break;
			case 303: // set rtp
			case 319: // set rtp delayed
				int streamMode = getStreamMode(callhandler.getController().getState());
                log("MEDIA_SET_RTP/DELAY mMediaStatus="+ mediaStatus);
				// Locks the same monitor as the synchronized initMedia, so a mode parked here
				// cannot slip in while initMedia is reading pendingMediaMode. READY applies the
				// mode now, IDLE or UNINIT drops it, and INIT parks it.
				synchronized (MediaManager.this) {
				if(mediaStatus == MediaStatus.READY){
					if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null)
						LinphoneManager.getLc().setRtpEnable(streamMode);
					pendingMediaMode = -1;
				}else if(mediaStatus == MediaStatus.IDLE || mediaStatus == MediaStatus.UNINIT){
					pendingMediaMode = -1;
				}else{
					pendingMediaMode = streamMode;
				}
				}
			    break; 
			case 310: // mute microphone
			{
				boolean mute = msg.getData().getBoolean("mute");
				if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
					LinphoneManager.getLc().muteMic(mute);
				}
				break;
			}
			case 308: // start recording
			{
				String path = msg.getData().getString("path");
	            if (LinphoneManager.isInstanciated()) {
		            LinphoneManager.getInstance().startRecord(path);
	            }
		        // Set even when the Linphone manager is not instantiated, so a later stop still
		        // runs stopRecord2.
		        recording = true;
				break;
			}
				// Media Resource
			case 315: // next record segment
				// Passes this handler so the next segment's stop, start and timer messages are
				// queued on the thread that got the timer; startRecord2 arms it on mediaHandler.
				recordSegment(this);
				break;
			case 309: // stop recording
		        if (recording){
		        	stopRecord2();
		        }
				break;
			case 311: // take picture
				Bundle caData = msg.getData();
				String local =caData.getString("local");
	            String remote =caData.getString("remote");
	            
	            if (LinphoneManager.isInstanciated()) {
					LinphoneManager.getInstance().takePicture(local,remote);
	            }
				break;
			case 306: // switch camera
				switchCamera(cInfo.call);
				break;
			case 313: // video window
				videoWindow = msg.obj;
	        	if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
					LinphoneManager.getLc().setVideoWindow(videoWindow);
	        	}
				break;
			case 314: // preview window
				previewWindow = msg.obj;
		        
		        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
					LinphoneManager.getLc().setPreviewWindow(previewWindow);
		        }
				break;
			case 410: // invite
				inviteAddress(controller);
				break;

			case 316: // sample rate
	            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null)
	            	LinphoneManager.getLc().setSampleRate((Integer) msg.obj);
				break;
			case 412: // accept
				acceptCall(controller);
				break;
			case 411: // terminate
				terminateCall2(call);
				break;
			case 419: // reject
				declineCall2(call);
				break;
			case 413: // floor request
				requestFloor(controller);
				break;
			case 414: // floor release
				releaseFloor(controller);
				break;
			case 415: // reload user settings
				initFromConf2();
				break;
				
			case 305:{ // video size
				int streamMode2 = msg.arg1;
				setVideoSize(streamMode2);
				break;
			}
			case 317: // gps report
				// obj must be a GpsReportInfoUtils.GpsInfo; queueGpsReport posts these to the GPS
				// thread.
				if(!useUdp)
					reportGpsByChat((GpsReportInfoUtils.GpsInfo)msg.obj);
				else
					reportGpsByUdp((GpsReportInfoUtils.GpsInfo)msg.obj);
				break;
			case 416: // modify user name
				doSetUserName((String)msg.obj);
				break;
			case 417: // modify password
				// The String arrays are positional and built by the matching async methods: old
				// and new password here; number, type and online type for 418; pds and code for
				// 420.
				doModifyPassword(((String[])msg.obj)[0], ((String[])msg.obj)[1]);
				break;
			case 418: // query group members
				queryGroupMember(((String[])msg.obj)[0],((String[])msg.obj)[1],((String[])msg.obj)[2]);
				break;
			case 318: // work group number
				doSetWorkGroupNumber((String)msg.obj);
				break;
			case 403: // keep alive period
				setKeepAlivePeriod2((Long)msg.obj);
				break;
			case 420: // send GB code
				sendGbCode(((String[])msg.obj)[0], ((String[])msg.obj)[1]);
				break;
			case 421: // emergency alarm
				applyEmergAlarm(((String[])msg.obj)[0]);
				break;
				
			case 400: // login
				doLogin();
				break;
			case 401: // logout
				doLogout();
				break;
			case 402: // keep alive
				sendKeepAlive();
				break;
			default:
				log("--dxp-- the case didn't defined?case =  "+event);
				break;
			}
		}
    };
    
    private void adjustCallOrientation(LinphoneCall call){
    	// Device id 1, which isFrontCamera also treats as the front camera, gets 270 degrees. Any
    	// other id, including -1 when the core is absent, gets 90.
    	int current = getVideoDevice2();
    	if(current == 1)
    		call.setVideoOrientation(270);
    	else
    		call.setVideoOrientation(90);		
	}
	
	private void switchCamera(LinphoneCall call){
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
        	
        	int currentDevice = LinphoneManager.getLc().getVideoDevice();
            // Cycles through the cameras. Example: with two cameras, device 1 becomes (1+1)%2 = 0.
            // initCapture restarts capture on the new device.
            int videoDeviceId = (currentDevice + 1) % AndroidCameraConfiguration.retrieveCameras().length;
			LinphoneManager.getLc().setVideoDevice(videoDeviceId);
            LinphoneManager.getLc().initCapture();
        }
		// Runs even when the core is absent; getVideoDevice2 then returns -1, which selects 90
		// degrees.
		adjustCallOrientation(call);
    }

    private void doSetUserName(String name){
    	log("modify user name to "+name);
    	if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
    		LinphoneManager.getLc().modifyUserName(name);
    	}
    }
	
	private void doModifyPassword(String oldPwd, String newPwd){
		log("modify user pwd");
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().modifyUserPwd(oldPwd, newPwd);
		}
	}
	
	private void queryGroupMember(String number, String type, String onlineType){
		log("query group "+number +", type "+type+", onlineType "+onlineType);
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			// type and onlineType arrive as strings and are parsed here, so non-numeric input
			// throws NumberFormatException on the account thread.
			LinphoneManager.getLc().queryGroupMemberInfo(number, Integer.parseInt(type), Integer.parseInt(onlineType));
		}
	}

	private void doSetWorkGroupNumber(String number){
		log("doSetWorkGroupNumber " + number);
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().setWorkGroupMDN(number);
		}
		// The number is recorded in LteSipRil even when the core is absent.
		LteSipRil.setWorkGroupFromPds(number);		
	}
	
	private void setKeepAlivePeriod2(long keepAlivePeriod){
		log("setKeepAlivePeriod "+keepAlivePeriod);
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().setKeepAlivePeriod(keepAlivePeriod);
		}
	}
	
	private void sendGbCode(String pds, String code){
		log("send pds mdn:"+pds+", GBCode:"+code);
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().sendGBCode(pds, code);
		}
	}
	
	public VideoSizeListener getDisplayListener(){
		return displayListener;
	}
	
	private void reportGpsByChat(GpsReportInfoUtils.GpsInfo gpsInfo){
		String gpsXml = null;
		try{
			// If building the XML throws, the stack trace is printed and gpsXml stays null.
			gpsXml = ReportCodec.buildReportXml(gpsInfo);
			log("--dxp-- get xml:"+gpsXml);
		}catch(Exception e){
			e.printStackTrace();
		}

		LinphoneChatRoom chatRoom = null;
		// Addressed to the dispatcher named in the report, at the configured server IP, in the
		// form "<sip:name@ip>".
		String chatTo = "<sip:" + gpsInfo.dispatchName + "@" + config.serverIp +">";
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			chatRoom = LinphoneManager.getLc().createChatRoom(chatTo);
		}
		if (chatRoom == null) {
			log("--dxp-- create ChatRoom fail!");
		} else {
			chatRoom.sendMessage(gpsXml);
		}
	}
	
	private void reportGpsByUdp(GpsReportInfoUtils.GpsInfo gpsInfo){
		log("doReportGpsInfoByUdp");
		String gpsLine = ReportCodec.buildReportLine(gpsInfo, config.userNumber, 1);
		
		
		String ip = GotaSettings.getInstance().getMdsServerIp();
		int port = GotaSettings.getInstance().getMdsServerPort();
		// With no MDS server configured (a null IP or port 0), the report line goes through the
		// core's own reportGpsInfo instead of UDP.
		if(ip == null || port == 0){
			if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null)
				LinphoneManager.getLc().reportGpsInfo(gpsLine);
			return ;
		}
		
		
		// 5-byte header in front of the report
		byte[] content = gpsLine.getBytes();
		// The line is copied after a 5-byte header and writeHeader records the total length.
		// Example: a 40-byte line gives a 45-byte array with length 45.
		byte[] gpsMessage = new byte[content.length + 5];
		System.arraycopy(content, 0, gpsMessage, 5, content.length);
		ReportCodec.writeHeader(gpsMessage, (short)(content.length + 5));
		
		// The UDP sender threads are started lazily on the first report that needs them.
		if(!UDPHelper.getInstance().isRunning())
			UDPHelper.getInstance().startThreads();
		UDPHelper.getInstance().sendGps(gpsMessage, ip, port);
	}
	
	@Override
	public void onNotifyReceived(String from){}
	@Override
	public void onRingerPlayerCreated(MediaPlayer mp){}
	@Override
	public void tryingNewOutgoingCallButAlreadyInCall(){}
	@Override
	public void tryingNewOutgoingCallButWrongDestinationAddress(){}
	@Override
	public void tryingNewOutgoingCallButCannotGetCallParameters(){}
	
	/**
	 * Links a call id to its request and to the LinphoneCall returned by setPttCall. initMedia
	 * adds the entry before setting call, so call is null for a moment after it is added.
	 */
	private class CallInfo {
		public long callId;
		public CallRecord2 request;
		public LinphoneCall call;
	}
	
	/**
	 * Defaults are overwritten from settings in the constructor, except imsi, which only setImsi
	 * sets. loggedIn and loginInProgress are only read in this class.
	 */
	public class RegisterInfo {
		public String userNumber = "10000000001";
		public String imsi = "001010000000000";
		public String password = "123456";
		public String serverIp = "172.16.2.250";
		public int serverPort = 13001;
		public boolean loggedIn = false;
		public boolean loginInProgress = false;
		public int registerOpr = REGISTER_NONE;
	}
	
	/**
	 * Media lifecycle: IDLE, then INIT while initMedia runs, READY once streams are set, and
	 * UNINIT while uninitMedia tears them down.
	 */
	private enum MediaStatus {
		IDLE,
		INIT,
		READY,
		UNINIT
	}
	
	public void log(String log) {
		android.util.Log.d(getClass().getSimpleName(), log);
	}
	
	/**
	 * Each handler gets its own HandlerThread, so media setup, registration, floor control,
	 * account requests and GPS reports queue independently. Messages on one thread are handled
	 * strictly in send order.
	 */
	private void startHandlers(){
		createMediaHandler();
		
		HandlerThread thread = new HandlerThread("RegisterHandler");
		thread.start();
		registerHandler = new MediaHandler(thread.getLooper());
		
		HandlerThread thread2 = new HandlerThread("FloorHandler");
		thread2.start();
		floorHandler = new MediaHandler(thread2.getLooper());
		
		createAccountHandler();
		createGpsHandler();
	}
	
	private void doLogin() {
		
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
            log(" --dxp-- doLogin mlogInfo.status=" + config.loggedIn + "  mlogInfo.isRegisterOpr=" + config.registerOpr + "--2(Done)");
        	// Sets registerOpr to DOING before calling the core, so a repeated login request is
        	// skipped until doLogout resets it. An account that is not logged in gets a full
        	// login; a logged-in one only refreshes its registrations.
        	if (!config.loginInProgress && config.registerOpr != REGISTER_DOING) {
			config.registerOpr = REGISTER_DOING;
            	if (!config.loggedIn) {
            		log(" --dxp-- doRegister first");
					// Resets LteSipRil's registration state before a first login.
					LteSipRil.registerState = -1;
            		LinphoneManager.getInstance().login();
            		
            	} else {
            		log(" --dxp-- doRegister refresh");
            		LinphoneManager.getLc().refreshRegisters();
            	}
        	}
        }
	}
	
	private void doLogout() {
	    if (LinphoneManager.isInstanciated()) {
	        LinphoneManager.getInstance().logout();
	    }
        config.registerOpr = REGISTER_NONE;
	}
	
	private void sendKeepAlive() {
	    // The "from" URI uses the device's local IP with the server port, and the "to" URI uses
	    // the IMSI at the server address.
	    String ua = "<SIP:" + GotaSettings.getInstance().getLocalIp() + ":" + config.serverPort + ">";
	    String uaTo = "<SIP:" + config.imsi + "@" + config.serverIp + ":" + config.serverPort + ">";
	    if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
	        LinphoneManager.getLc().keepAlive(ua, uaTo);
	    }
	}
	
	/**
	 * Returns at once unless status is IDLE and the core exists. Duplicate init requests, or one
	 * arriving during teardown, are ignored. Status is set to INIT first and to READY only at the
	 * end, so takePicture2 and switchCameraAsync refuse to run until every network setting has
	 * been applied.
	 */
	private synchronized void initMedia(CallHandler callhandler){
		if(mediaStatus != MediaStatus.IDLE || LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null)
			return ;
		mediaStatus = MediaStatus.INIT;
		
	    if (!GotaSystem.getAutoRegFlag() && !DeviceInfo.getInstance().isFeatureI()) {
	        BluetoothHelper.getInstance(context).setAudioMode(3);
	    }

		if (Build.MODEL.startsWith("GH880")){
			audioManager.setParameters("GOTA_AUDIO_PARAMS=ECHAT");
			log("mediain set GOTA_AUDIO_PARAMS=ECHAT");
		}
		
		log(Build.MODEL + ", media audiomode = " + audioManager.getMode());

		CallInfo cInfo = new CallInfo();
		cInfo.callId = callhandler.getCallInfo().callId;
		cInfo.request = callhandler.getRequest();
		
		addCallInfo(cInfo);
		
		currentMediaSession = callhandler;
		currentCallStatus = callhandler.getController().getState();
		
		// serviceType 1 enables video and applies the call's video bitrate, 0 disables video, and
		// other values leave the video setting as it was.
		if (callhandler.getRequest().serviceType == 1){
    		
	        LinphoneManager.getInstance().enableVideo(true);
	        log("doMediaInit() send TURNOFF_FLASHLIGHT");
	        context.sendBroadcast(new Intent("com.cyvolio.cm.turnoflisgh"));

            setVideoSize(callhandler.getCallInfo().stateMachine.getVideoBitrate());
		}
		if (callhandler.getRequest().serviceType == 0){
			LinphoneManager.getInstance().enableVideo(false);
		}
		
		AudioParam audioInfo = callhandler.getCallInfo().audioParam;
		VideoParam videoInfo = callhandler.getCallInfo().stateMachine;
		
		int callMode  =  callhandler.getRequest().callMode;
		int serviceType= callhandler.getRequest().serviceType;
		log(" init setPttCall  start sourceip = " + audioInfo.localAddress.ip
					+ ",ipAddrPds = " + audioInfo.serverAddress.ip
					+ ",mCallMode =" + callMode 
					+ ",mServiceType= " + serviceType );

		// The first setNetinfo argument selects which address entry is set. These calls pass the
		// local, server, optional video and multicast addresses in that order before setPttCall
		// creates the call.
		LinphoneManager.getLc().setNetinfo(1,audioInfo.localAddress.ip,20914,20916);
		LinphoneManager.getLc().setNetinfo(2, audioInfo.serverAddress.ip, audioInfo.serverAddress.port, videoInfo.fallbackAddress.port);
		LinphoneManager.getLc().setAmrParam(audioInfo.getServerPort(),audioInfo.getFormat(),audioInfo.getCodecType());
		
		if(callhandler.getCallInfo().mediaType == 10) {
			LinphoneManager.getLc().setNetinfo(4,videoInfo.fallbackAddress.ip,0,videoInfo.fallbackAddress.port + 1);
		}
		if (callhandler.getCallInfo().mediaType == 3 || callhandler.getCallInfo().mediaType == 11
				|| callhandler.getCallInfo().mediaType == 13 || callhandler.getCallInfo().mediaType == 80){
			String multicastIp = audioInfo.multicastAddress.ip;
			// For mediaType 13 the multicast IP comes from the video parameters, while the port is
			// still the audio multicast port.
			if (callhandler.getCallInfo().mediaType == 13){
				multicastIp = videoInfo.multicastAddress.ip;
			}
			LinphoneManager.getLc().setNetinfo(3,multicastIp,audioInfo.multicastAddress.port, videoInfo.multicastAddress.port);
		}
		LinphoneManager.getLc().setMediaConsultInfo(callhandler.getCallInfo().callId, config.userNumber);
		cInfo.call = LinphoneManager.getLc().setPttCall(callhandler.getCallInfo().mediaType, callhandler.getRequest().callDirection);

        // mediaTypes 1, 10 and 13 skip stream-mode setup. Other types cancel any delayed
        // default-mode message (319) and apply a mode now. Example: with speak (2) parked and the
        // call state mapping to 0, speak is applied and the parked mode is cleared.
        if(callhandler.getCallInfo().mediaType != 1 && 
				callhandler.getCallInfo().mediaType != 10 &&
				callhandler.getCallInfo().mediaType != 13){
            int streamMode = getStreamMode(callhandler.getController().getState());
            log( "test mCurrentMediaMode=" + pendingMediaMode + " mode=" + streamMode);
			floorHandler.removeMessages(319);
            if(pendingMediaMode != -1 && streamMode != pendingMediaMode){ 
				LinphoneManager.getLc().setRtpEnable(pendingMediaMode);
                pendingMediaMode = -1;
            }else{
				LinphoneManager.getLc().setRtpEnable(streamMode);
            }
        }
		adjustCallOrientation(cInfo.call);
		log("init setRtpEnable  end");

		mediaStatus = MediaStatus.READY;
	}
	
	private synchronized void uninitMedia(CallHandler callhandler){
		// Cleared before the status check, so a parked mode is dropped even when teardown is
		// skipped.
		pendingMediaMode = -1;
		// Only a READY session is torn down; the core is required for every step below.
		if (mediaStatus != MediaStatus.READY || LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null)
			return ;
		
		mediaStatus = MediaStatus.UNINIT;
    	
        if (recording) {
          stopRecord2();
        }
        // Cancels the ten-minute segment timer so recording does not restart after teardown.
        mediaHandler.removeMessages(315);

		if(callhandler != null){
			log(" uninit setPttCall  start");
			LinphoneManager.getLc().setPttCall(callhandler.getCallInfo().mediaType, 2);
			log(" uninit setPttCall  end");

		}
		
		// 清空surfaceView的引用
		videoWindow = null;
		// Window references are dropped, so the video and preview windows must be set again for
		// the next call.
		previewWindow = null;

		// 切换回后置摄像头
		LinphoneManager.getLc().setVideoDevice(0);
		
		// Status returns to IDLE before the call entry is removed and the broadcasts go out, so a
		// new initMedia can be accepted from this point on.
		mediaStatus = MediaStatus.IDLE;
			
		removeCallById(callhandler.getCallInfo().callId);

		// The media-uninited broadcast is sent only when the system setting VoiceControlSwitch is
		// 1; the default when it is missing is 0.
		int VoiceControlOnOff=Settings.System.getInt(context.getContentResolver(), "VoiceControlSwitch", 0);
		if(1==VoiceControlOnOff)
		{
			log("doMediaUninit() send MEDIA_UNINITED_ACTION");
		   context.sendBroadcast(new Intent("com.cyvolio.common.media_uninited"));
		}	
		
		currentMediaSession = null;
		currentCallStatus = CallStates.Status.LTEDEFAULT; //无呼叫Default
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      	int result = tm.getCallState();
        if (result == TelephonyManager.CALL_STATE_IDLE){
        }
		        
        if (Build.MODEL.startsWith("GH880")){
			audioManager.setParameters("GOTA_AUDIO_PARAMS=NONE");
			log("mediaout set GOTA_AUDIO_PARAMS=NONE");
        }
	    // Audio mode is reset to 0 only without the auto-registration flag and without a connected
	    // Bluetooth headset.
	    if (!GotaSystem.getAutoRegFlag()) {
	    	boolean isBluetoothHeadsetConnected = BluetoothHelper.getInstance(context)
	    			.isBluetoothHeadsetConnected();
	        if (!isBluetoothHeadsetConnected) {
	            BluetoothHelper.getInstance(context).setAudioMode(0);
	        }
	    }
	    log("mediaout audiomode = " + audioManager.getMode());
	}
	
	private void acceptCall(CallMessageConverter controller) {
		if (LinphoneManager.isInstanciated()) {
		    // Accepts with call params built from 0L.
		    LinphoneManager.getInstance().acceptCallWithParams(controller.getCurrentCall(),
		            new LinphoneCallParamsImpl(0L));
		}
	}
	
	
	private void terminateCall2(LinphoneCall call) {
	    if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
		LinphoneManager.getLc().terminateCall(call);
	    }else{
	    	log("lc null");
	    }
	}

	private void declineCall2(LinphoneCall call) {
	    if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
						LinphoneManager.getLc().declineCall(call);
	    }else{
	    	log("lc null");
	    }
	}

	private void stopRecord2() {
	    log("stopAndMoveRecord");
	    if (LinphoneManager.isInstanciated()) {
	        LinphoneManager.getInstance().stopRecord();
	    }
	    recording = false;
	}

	private void requestFloor(CallMessageConverter controller) {
	    if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().pttFloor(controller.getCurrentCall(), 1);
	        log("doRequestFloor currentCallStatus =" + currentCallStatus);
	        // Asks the core for the floor. Unless the call is in listen state, speak mode is
	        // applied now when READY (cancelling any delayed default-mode message) or parked for
	        // initMedia otherwise.
	        if (currentCallStatus != CallStates.Status.LTELISTEN){
	            synchronized (this) {
	            if (mediaStatus == MediaStatus.READY) {
	            	floorHandler.removeMessages(319);
	                LinphoneManager.getLc().setRtpEnable(modeSpeak);
                    pendingMediaMode = -1;
	            }else{
	                pendingMediaMode = modeSpeak;
                }
	            }
	        }
	    }
	}

	private void releaseFloor(CallMessageConverter controller) {
	    if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
							// Only releases the floor in the core; the stream mode changes only
							// through a later setMediaStreamMode or set-RTP message.
							LinphoneManager.getLc().pttFloor(controller.getCurrentCall(), 0);
	    }
	}

	private void initFromConf2() {
	    try {
	        if (LinphoneManager.isInstanciated()) {
	            LinphoneManager.getInstance().initFromConf();
	        }
	    } catch (LinphoneManager.LinphoneConfigException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Updates the static config in place, then queues a reload on the register thread. A
	 * requestLogin made afterwards runs after this reload, because both use the same thread queue.
	 */
	public void setRegisterInfo(String id, String password, String server, int port){
		config.userNumber = id;
		config.password = password;
		config.serverIp = server;
		config.serverPort = port;
		
		Message msg = registerHandler.obtainMessage();
		msg.what= 415;
		registerHandler.sendMessage(msg);
	}
	
	public void setImsi(String imsi){
		config.imsi = imsi;
	}
	
	public void requestLogin(){
		Message msg = registerHandler.obtainMessage();
		msg.what = 400;
		registerHandler.sendMessage(msg);
	}

	public void requestLogout() {
		Message msg = registerHandler.obtainMessage();
		msg.what = 401;
		registerHandler.sendMessage(msg);
	}
	
	public void modifyUserName2(String name){
		Message msg = accountHandler.obtainMessage(416, name);
		accountHandler.sendMessage(msg);
	}
	
	public void modifyPassword(String name, String pwd){
		Message msg = accountHandler.obtainMessage(417, new String[]{name, pwd});
		accountHandler.sendMessage(msg);
	}
	
	public void queryGroupMemberAsync(String id, String type, String onlineType){
		Message msg = accountHandler.obtainMessage(418, new String[]{id,type, onlineType});
		accountHandler.sendMessage(msg);
	}
	
	public void sendGbCodeAsync(String pds, String code){
		Message msg = accountHandler.obtainMessage(420, new String[]{pds, code});
		accountHandler.sendMessage(msg);
	}
	
	public void setWorkGroupNumber(String number){
		log("setWorkGroupNumber");
		Message msg = accountHandler.obtainMessage(318, number);
		// sendMessage returns false once the account looper has quit; in that case a new account
		// thread is created and the message is sent again.
		boolean isOk = accountHandler.sendMessage(msg);
		log("isOk ="+isOk);
		if(!isOk){
			createAccountHandler();
			accountHandler.sendMessage(accountHandler.obtainMessage(318, number));
		}
	}
	
	public void inviteCall(CallMessageConverter controller) {
		Message msg = mediaHandler.obtainMessage();
		msg.what = 410;
		msg.obj = controller;
		mediaHandler.sendMessage(msg);
	}
	
	/**
	 * Public, but normally reached through inviteCall (code 410) on the media thread. A
	 * LinphoneCoreException is reported to the listener as an Error call state with the text "call
	 * failed".
	 */
	public void inviteAddress(CallMessageConverter controller) {
		try {
			if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
				LinphoneManager.getLc().inviteAddressWithParams(
				controller.interpretAddress(config), 
				controller.buildCallParams());
			}
		}catch(LinphoneCoreException e){
			e.printStackTrace();
			this.onCallStateChanged(
					controller.getCurrentCall(), 
					LinphoneCall.State.Error, 
					"call failed");
		}
	}
	
	public void terminateCallAsync(LinphoneCall call) {
		Message msg = mediaHandler.obtainMessage();
		msg.what = 411;
		msg.obj = call;
		mediaHandler.sendMessage(msg);
	}
	
	public void acceptCallAsync(CallMessageConverter controller) {
		Message msg = mediaHandler.obtainMessage();
		msg.what = 412;
		msg.obj = controller;
		mediaHandler.sendMessage(msg);
	}
	
	public void requestFloorAsync(CallMessageConverter controller) {
		Message msg = floorHandler.obtainMessage();
		msg.what = 413;
		msg.obj = controller;
		floorHandler.sendMessage(msg);
	}
	public void releaseFloorAsync(CallMessageConverter controller) {
		Message msg = floorHandler.obtainMessage();
		msg.what = 414;
		msg.obj = controller;
		floorHandler.sendMessage(msg);
	}
	
	public void declineCallAsync(LinphoneCall call) {
		Message msg = mediaHandler.obtainMessage();
		msg.what = 419;
		msg.obj = call;
		mediaHandler.sendMessage(msg);
	}
	
	public void setKeepAlivePeriodAsync(long keepAlivePeriod){
		Message msg = registerHandler.obtainMessage();
		msg.what = 403;
		msg.obj = keepAlivePeriod;
		registerHandler.sendMessage(msg);		
	}
	
	public void sendEmergAlarmAsync(String dispatcher){
		Message msg = accountHandler.obtainMessage(421, new String[]{dispatcher});
		accountHandler.sendMessage(msg);		
	}
	
	private void applyEmergAlarm(String dispatcher){
		if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			String serverIp = GotaSettings.getInstance().getServiceIp();
			int servicePort = GotaSettings.getInstance().getServicePort();
			// Port 0 falls back to 13001, the same default the constructor uses.
			if(servicePort == 0)
				servicePort = 13001;
			
			// Builds the alarm target as "sip:dispatcher@ip:port" from the current settings, not
			// from config.
			String to = "sip:"+dispatcher + "@" + serverIp + ":" + servicePort;
		    log("send emerg alarm dispatcher:"+to);
			LinphoneManager.getLc().startEmergAlarm(to);
		}
	}
	
	/**
	 * Holds one listener only; adding another replaces the previous one.
	 */
	public void addStatusListener(CallEvents.CallEventListener l){
		statusListener = l;
		Log.i("addlistener testN");
	}
	
	public void removeStatusListener(CallEvents.CallEventListener l){
		// Clears the listener whatever argument is passed.
		statusListener = null;
		Log.i("removelistener testN");
	}
	
	public void addStreamListener(StreamModeListener l){
		// The list can be null after releaseStreamListeners, so it is rebuilt here when needed.
		if(streamListeners == null)
			streamListeners = new ArrayList<StreamModeListener>();
		streamListeners.add(l);
	}
	
	public void removeStreamListener(StreamModeListener l){
		if(streamListeners != null && streamListeners.size() > 0){
			if(streamListeners.contains(l))
				streamListeners.remove(l);
		}
	}
	
	public void notifyStreamListeners(int mode){
		if(streamListeners != null && streamListeners.size() > 0){
			for(StreamModeListener l : streamListeners)
				l.onStreamModeChanged(mode);
		}
	}
	
	/**
	 * Sets the list to null only when it has entries; an empty list is kept.
	 */
	public void releaseStreamListeners(){
		if(streamListeners != null && streamListeners.size() > 0){
			streamListeners.clear();
			streamListeners = null;
		}
	}

	/**
	 * Always returns 0. The window is applied on the media thread, and uninitMedia drops it, so
	 * each call needs it set again.
	 */
	public int setPreviewWindow2(Object window){
		Message msg = mediaHandler.obtainMessage();
		msg.what = 314;
		msg.obj = window;
		mediaHandler.sendMessage(msg);
		return 0;
	}
	
	public int setVideoWindow2(Object window){
		Message msg = mediaHandler.obtainMessage();
		msg.what = 313;
		msg.obj = window;
		mediaHandler.sendMessage(msg);
		return 0;
	}
	
	
	public void restartAudioStream2(){
        log("restartAudioStream");
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().restartAudioStream();
        }else{
        	log("lc null");
        }
	}
	
	public interface StreamModeListener{
		public void onStreamModeChanged(int mode);
	}
	
	public interface VideoSizeListener{
		public void onSizeChanged(int width, int height);
	};
	
	/**
	 * Only a changed bitrate has an effect. 1024 gives 640x480, 3072 gives 1280x720, and any other
	 * value gives 352x288. The same size is passed for both width/height pairs. Example: 1024
	 * after 64 sets 640x480, and a second 1024 does nothing.
	 */
	private void setVideoSize(int bitrate){
		if(bitrate != videoBitrate) {
			videoBitrate = bitrate;
			
			int width = 352;
			int height = 288;
			if (videoBitrate == 1024){
				width = 640;
				height = 480;
			} else if (videoBitrate == 3072){
				width = 1280;
				height = 720;
			}
			
			if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
				LinphoneManager.getLc().setDisplaySize(width, height,width,height);
			}
		}
		
	}
	
	public void setVideoSizeListener(VideoSizeListener l){
		displayListener = l;
	}
	
	public void clearDisplayListener() {
		displayListener=null;
	}
	
	public void updateServerNetInfo(CallHandler callhandler){
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			LinphoneManager.getLc().setNetinfo(2, callhandler.getCallInfo().audioParam.serverAddress.ip,
					callhandler.getCallInfo().audioParam.serverAddress.port,
					callhandler.getCallInfo().stateMachine.fallbackAddress.port);
		}
	}
	
	public void updateVideoNetInfo(CallHandler callhandler){
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			// Passes the call's displayText as the address together with the fixed port 40003.
			LinphoneManager.getLc().setNetinfo(4, callhandler.getCallInfo().displayText, 0, 40003);
		}
	}
	
	public void takePicture2(CallHandler callhandler, String localPath,String remotePath,Message msg) {
		// Runs only when media is READY. The result arrives later: onDisplayStatus sends msg, with
		// the saved path in obj, once the core reports a matching jpg path.
		if(mediaStatus==MediaStatus.READY){
		Message msg1 = mediaHandler.obtainMessage();
		msg1.what = 311;
		Bundle data = new Bundle();
		data.putString("local", localPath);
		data.putString("remote", remotePath);
		msg1.setData(data);
		msg1.obj = callhandler;
		mediaHandler.sendMessage(msg1);

		pendingMessage=msg;
		pendingLocalPath=localPath;
		pendingRemotePath=remotePath;
		snapshotPending=true;
		}
		else
		 log("maybe mediastatus is not ready,maybe last take is not end");

	}
	
	public void muteMic2(CallHandler callhandler, boolean mute){
		Message msg = mediaHandler.obtainMessage();
		msg.what = 310;
		Bundle data = new Bundle();
		data.putBoolean("mute", mute);
		msg.setData(data);
		msg.obj = callhandler;
		mediaHandler.sendMessage(msg);
	}
	
	public int getVideoDevice2(){
		// Returns -1 when the core is absent; adjustCallOrientation then chooses 90 degrees.
		int device = -1;
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			device = LinphoneManager.getLc().getVideoDevice();
		}
        log("CurrentVideoDevice is " + device);
		return device;
	}
	
	public boolean isFrontCamera(){
		// Without a core the device counts as 0, so the result is false.
		return (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null
				? LinphoneManager.getLc().getVideoDevice() : 0) == 1;
	}
	
	public void startRecord2(CallHandler callhandler, String path){
		// Resets the segment counter, so the first numbered segment after this start is _SEQ01.
		this.recordPath = path;
		this.segmentCount=0;
		
		Message msg = mediaHandler.obtainMessage();
		msg.what = 308;
		Bundle data = new Bundle();
		data.putString("path", path);
		msg.setData(data);
		msg.obj = callhandler;
		mediaHandler.sendMessage(msg);		
		// next segment after ten minutes
		mediaHandler.sendEmptyMessageDelayed(315, 600000L);
	}
	
	public void stopRecordAsync(CallHandler callhandler){
		// Removes the segment timer before queuing the stop, so no new segment can start after it.
		mediaHandler.removeMessages(315);  
		
		Message msg = mediaHandler.obtainMessage();
		msg.what = 309;
		msg.obj = callhandler;
		mediaHandler.sendMessage(msg);
	}
	
	public void switchCameraAsync(CallHandler callSession, CallStates.Status previousStreamMode){
        // Only one switch can be in flight: the flag is set here and cleared by the success report
        // in onDisplayStatus. Requests while media is not READY are dropped.
        if (!cameraSwitching){
            if(mediaStatus == MediaStatus.READY){
        		cameraSwitching = true;
        		Message msg = mediaHandler.obtainMessage();
        		msg.what = 306;
        		msg.arg1 = previousStreamMode.ordinal();
        		msg.obj = callSession;
        		mediaHandler.sendMessage(msg);
        	}
        }
	}
		
	public void unInitMediaStream(CallHandler callhandler) {
		log("unInitMediaStream ");
		Message msg = mediaHandler.obtainMessage();
		msg.what= 304;
		msg.obj = callhandler;
		mediaHandler.sendMessage(msg);
	}
	
	public void initMediaStream(CallHandler callhandler, CallStates.Status streammode) {
		log("initMediaStream ");
		Message msg = mediaHandler.obtainMessage();
		msg.what= 302;
		msg.obj = callhandler;
		mediaHandler.sendMessage(msg);
	}
	
	public void initMediaStreamDelayed(CallHandler callhandler, CallStates.Status streammode) {
		// A READY session is first torn down; the new init is delayed 1000 ms on the same media
		// thread, so it runs after the uninit message queued just before it. Otherwise init is
		// queued at once.
		if(mediaStatus == MediaStatus.READY){
			unInitMediaStream(callhandler);
			
			log("initMediaStream ");
			Message msg = mediaHandler.obtainMessage();
			msg.what= 302;
			msg.arg1 = getStreamMode(streammode);
			msg.obj = callhandler;
			mediaHandler.sendMessageDelayed(msg, 1000);
		}else{
			initMediaStream(callhandler, streammode);
		}
	}
		
	
	public void setCallVideoOrientation(CallHandler callhandler, int orientation){
		if (callhandler != null){
			// Affects only a call that initMedia has registered and that already has its
			// LinphoneCall.
			CallInfo cInfo = findCallInfo(callhandler.getCallInfo().callId);				
			if(cInfo != null && cInfo.call != null)
				cInfo.call.setVideoOrientation(orientation);
			else
				log("callmap or call is null,can't set video degree.");
		}
	}
	
	/**
	 * Acts only while media is INIT or READY and runs on the floor thread, in order with floor
	 * requests. The default mode is applied only after the PTT latency delay, and any later change
	 * cancels it through removeMessages(319), so a quick return to speak or listen never applies
	 * the default. Other modes are queued at once.
	 */
	public void setMediaStreamMode(CallHandler callhandler, CallStates.Status streammode) {
        int mode = getStreamMode(streammode);
        log( "setMediaStreamMode mode=" + mode + " mMediaStatus=" + mediaStatus + ",IdleDelay=" + PubDefine.PttLatency.getTimeLatency());

        if(mediaStatus == MediaStatus.INIT || mediaStatus == MediaStatus.READY){
			floorHandler.removeMessages(319);

			currentMediaSession = callhandler;
			currentCallStatus = streammode;
			
			Message msg = floorHandler.obtainMessage();
	        msg.arg1 = mode;
	        msg.obj = callhandler;
			
			if (mode == defaultStreamMode) {
				msg.what = 319;
				floorHandler.sendMessageDelayed(msg, PubDefine.PttLatency
								.getTimeLatency());
			} else {
				msg.what = 303;
				floorHandler.sendMessage(msg);
			}
		}
	}

	public void createMediaHandler() {
		log("createHandler");
		HandlerThread thread = new HandlerThread("MediaWorkerHandler");
		thread.start();
		mediaHandler = new MediaHandler(thread.getLooper());
	}

	public void createGpsHandler() {
		log("createGpsHandler");
		HandlerThread thread = new HandlerThread("GpsHandler");
		thread.start();
		gpsHandler = new MediaHandler(thread.getLooper());
	}
	
	public void queueGpsReport(GpsReportInfoUtils.GpsInfo gpsInfo){
		Message msg = gpsHandler.obtainMessage(317, gpsInfo);
		gpsHandler.sendMessage(msg);
	}
	
	public void createAccountHandler(){
		log("createAccountHandler");
		HandlerThread thread = new HandlerThread("AccountHandler");
		thread.start();
		accountHandler = new MediaHandler(thread.getLooper());
	}
	
	/**
	 * Empties the register and media queues, quits every worker looper, detaches from and destroys
	 * the core, and clears the singleton. Posting to the old handlers afterwards has no effect, so
	 * callers must get a new instance.
	 */
	public void dispose(){
        registerHandler.removeCallbacksAndMessages(null);
        mediaHandler.removeCallbacksAndMessages(null);
		if(registerHandler.getLooper() != null)
        	registerHandler.getLooper().quit();
        if(mediaHandler.getLooper() != null)
			mediaHandler.getLooper().quit();
        if(floorHandler.getLooper() != null)
			floorHandler.getLooper().quit();
        if(accountHandler.getLooper() != null)
			accountHandler.getLooper().quit();
		if(gpsHandler.getLooper() != null)
			gpsHandler.getLooper().quit();
		
		LinphoneManager.removeListener(this);
		
        instance = null;
        LinphoneManager.destroy();
		log("dispose");
	}

}
