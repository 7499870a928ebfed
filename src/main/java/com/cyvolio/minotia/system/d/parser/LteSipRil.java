/*
 * Adapts a SIP push-to-talk stack to a RIL-style request and notification interface. Callers'
 * requests and SIP stack callbacks (call state, registration, group and address-book streams,
 * member queries, user-info updates) are posted to one worker HandlerThread. The worker runs
 * requests 100–116 through MediaManager's methods, and fans unsolicited events 1000–1055 out to
 * one RegistrantList per event. Registration state lives in the static registerState and
 * registrationState plus attachDone and localIp, and scheduleRegister logs in only when LTE work
 * mode, a local IP and attach are all present. Several alarms drive registration: the repeating
 * register timer, a 15 s register timeout, a heartbeat timer and a 90 s session timer. The call
 * logic keeps one current call in callCache and can park at most one more incoming call in
 * incomingCall.
 */
package com.cyvolio.minotia.system.d.parser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.EchatConfig;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PermissionState;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.PubDefine.AddrBook;
import com.cyvolio.model.PubDefine.CallLog;
import com.cyvolio.model.PubDefine.CallSnapshot;
import com.cyvolio.model.PubDefine.ContactBase;
import com.cyvolio.model.PubDefine.Extra;
import com.cyvolio.model.PubDefine.GroupBook;
import com.cyvolio.model.PubDefine.GroupState;
import com.cyvolio.model.PubDefine.NumberEntry;
import com.cyvolio.model.PubDefine.PttFloorInfo;
import com.cyvolio.model.PubDefine.QueryResult;
import com.cyvolio.model.PubDefine.SpeakerInfo;
import com.cyvolio.model.StringList;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.LteAddrBookReader;
import com.cyvolio.minotia.dataprovider.LteSystemGroupReader;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.data.ConnectMsg;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.RegistrantList;
import com.cyvolio.minotia.system.handler.WakeupAlarm;
import com.cyvolio.minotia.system.lte.LteServiceTracker;
import com.cyvolio.minotia.system.lte.RadioBase;
import com.cyvolio.minotia.system.lte.RadioState;
import com.cyvolio.minotia.system.call.MediaManager;
import com.cyvolio.minotia.system.location.GpsReportInfoUtils;
import com.cyvolio.minotia.system.login.LoginManager;
import com.cyvolio.minotia.system.d.mms.MmsManager;
import com.cyvolio.minotia.system.update.UpdateManager;
import com.cyvolio.receiver.ConfigKeys;

import java.io.InputStream;

import org.linphone.LinphoneManager;
import org.linphone.NetworkManager2;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

public class LteSipRil extends RadioBase implements MediaManager.VideoSizeListener, CallEvents.CallEventListener, RadioState{
	/**
	 * Handler bound to the RILWorkerHandler thread's looper. Every message posted through
	 * workerHandler is handled here in order, so SIP requests and registrant notifications never
	 * run at the same time on this path.
	 */
	protected class WorkerHandler extends Handler {
		 public WorkerHandler(Looper looper) {
		 	super(looper);
		}
		@Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            logDebug("handleMessage event=" + getEventName(event));
            // 100..199 are requests, 1000.. are unsolicited notifications
            if (event >= 100 && event < 200) {
                processRequest(msg);
            } else if (event >= 1000 && event < 10100) {
                processUnsolicited(msg);
            } else if (1 == event) {
            	synchronized (groupInfoLock) {
			        groupInfoUpdated = true;
					groupInfoCache.version = 1;
					LteSystemGroupReader.saveSystemGroups(context, groupInfoCache);
					PubDefine.GroupBook gb = new PubDefine.GroupBook(groupInfoCache);
					Message message = workerHandler.obtainMessage(1001, gb);
					workerHandler.sendMessage(message);
				}
            } else if (4 == event) {
			    synchronized (addrBookLock) {
			        addrBookUpdated = true;
				    addrBookCache.version = 1;
				    LteAddrBookReader.replaceAddrBook(context, addrBookCache);
					PubDefine.AddrBook  addrBook = new PubDefine.AddrBook(addrBookCache);
					Message message = workerHandler.obtainMessage(1018, addrBook);
					workerHandler.sendMessage(message);
				}
            } else if (2 == event) {
    			onRegisterTimeout();
            } else if (event == 3 && queryResultListener != null) {
    			PubDefine.QueryResult result;
    			synchronized (groupMemberLock) {
    				result = PubDefine.QueryResult.copy(groupMemberInfo);
    			}
    			int arg1 = msg.arg1;
    			Log.d(TAG,"--ln--case_w:"+arg1);
    			queryResultListener.notifyWithResult(new AsyncResult(Integer.valueOf(arg1), result, null));
            }
        }
	}
	
	/**
	 * Used only for logging. Codes not listed fall back to "RIL unexpected event N".
	 */
	private String getEventName(int event) {
		switch (event) {
	        case 1:
	        	return "EVENT_UPDATE_GROUPINFO_TIMEOUT";
	        	
	        case 4:
	        	return "EVENT_UPDATE_ADDRBOOKINFO_TIMEOUT";
	        	
	        case 2:
	        	return "EVENT_UDP_PACKET_RESPONSE_TIMEOUT";
	        	
	        case 3:
	        	return "EVENT_UPDATE_GROUP_MEMBER_INFO";
	        	
	        case 100:
	            return "SIP_REQ_ZTE_PTT_REGISTER";
	        case 101:
	            return "SIP_REQ_ZTE_PTT_DEREGISTER";
	        case 102:
	            return "SIP_REQ_ZTE_PTT_CALL";
	        case 103:
	            return "SIP_REQ_ZTE_PTT_ENDCALL";
	        case 104:
	            return "SIP_REQ_ZTE_PTT_CALLCONFIRM";
	        case 105:
	            return "SIP_REQ_ZTE_PTT_ANSWER_DUPLEX_CALL";
	        case 106:
	            return "SIP_REQ_ZTE_PTT_REQUEST_FLOOR";
	        case 107:
	            return "SIP_REQ_ZTE_PTT_RELEASE_FLOOR";
	        case 108:
	            return "SIP_REQ_ZTE_PTT_QUERY_STUNINFO";
	        case 109:
	            return "SIP_REQ_ZTE_PTT_REPORT_GPS_INFO";
		    case 110:
				return "SIP_REQ_ZTE_PTT_SET_WORKGROUP_NUM";
			case 111:
				return "SIP_REQ_ZTE_PTT_MODIFY_USER_NAME";
			case 112:
				return "SIP_REQ_ZTE_PTT_MODIFY_USER_PWD";
			case 113:
				return "SIP_REQ_ZTE_PTT_QUERY_GROUP_MEMBER_INFO";
			case 114:
				return "SIP_REQ_ZTE_PTT_DECLINE_CALL";
			case 115:
				return "SIP_REQ_ZTE_PTT_SEND_GBCODE";
			case 116:
				return "SIP_REQ_ZTE_PTT_SEND_EMERGALARM";	
    		// Unsolicited
	        case 1000:
	            return "SIP_UNSOL_NOTIFY_PTT_REG_STATE";
	        case 1001:
	            return "SIP_UNSOL_RESPONSE_PTT_READGROUPINFO";
	        case 1002:
	            return "SIP_UNSOL_NOTIFY_PTT_CALLPROCEED";
	        case 1003:
	            return "SIP_UNSOL_NOTIFY_PTT_ALERTING";
	        case 1004:
	            return "SIP_UNSOL_NOTIFY_PTT_CALLRSP";
	        case 1005:
	            return "SIP_UNSOL_NOTIFY_PTT_CALLRLSRSP";
	        case 1006:
	            return "SIP_UNSOL_NOTIFY_PTT_CALLRLSIND";
	        case 1007:
	            return "SIP_UNSOL_NOTIFY_PTT_PRIVATECALL_REQ";
	        case 1008:
	            return "SIP_UNSOL_NOTIFY_PTT_DUPLEXCALL_CONNECTED";
	        case 1009:
	            return "SIP_UNSOL_NOTIFY_PTT_GROUPCALL_IND";
	        case 1010:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_INFO";
	        case 1011:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_GRANT";
	        case 1012:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_REJECT";
	        case 1013:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_WAIT";
	        case 1014:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_RLSRSP";
	        case 1015:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_RLSIND";
	        case 1016:
	            return "SIP_UNSOL_NOTIFY_PTT_FLOOR_TIMEOUT";
		    case 1017:
				return "SIP_UNSOL_NOTIFY_PTT_BUSY_ALERT";
		    case 1018:
				return "SIP_UNSOL_RESPONSE_PTT_READADDRBOOKINFO";
		    case 1050:
				return "SIP_UNSOL_NOTIFY_PTT_STUN_UPDATE";
		    case 1051:
				return "SIP_UNSOL_NOTIFY_PTT_STUN_INFO_REPORT";
		    case 1052:
				return "LTESIPRILConstants.SIP_UNSOL_NOTIFY_PTT_GPS_INFO_REPORT";
		    case 1053:
				return "SIP_UNSOL_NOTIFY_PTT_USER_INFO_UPDATE_RESPONSE";
			case 1054:
				return "SIP_UNSOL_NOTIFY_PTT_GROUP_MEMBER_INFO_RESPONSE";
	     	case 1055:
	     	    return "SIP_UNSOL_NOTIFY_PTT_ALARM_MESSAGE_REPORT";
	        default:
	            return "RIL unexpected event " + event;
        }
	}
	


	private static final String TAG = "LTESIPRIL" ;
	 /**
	  * Work group number taken from the WorkGMDN field of the last registration response. It is
	  * null when that field is absent, and doSetPreWorkGroup reads it.
	  */
	 private static String workGroupFromPds = null;
    /**
     * Raw value of the last LinphoneCore registration state seen, including progress and heartbeat
     * states.
     */
    public static int registrationState = 0;
    /**
     * -1 means unknown or in progress, 0 means not registered and 1 means registered.
     * onRegistrationChanged reports to regStateRegistrants only when its computed state differs.
     * While the value is -1 it can only move to 1, so a failure leaves it at -1 but is still
     * reported.
     */
    public static int registerState = -1;
	private WorkerHandler workerHandler=null;
	/**
	 * Repeating re-registration alarm. It starts at 30 s, is reset to the server LifeTime on the
	 * first RegistrationOk, and goes back to 30 s after a retryable failure.
	 */
	private RepeatAlarm registerTimer=null;
	/**
	 * Alarm with the NAT keep-alive interval in milliseconds. Its receiver only re-arms it, and
	 * the keep-alive traffic itself is configured with setKeepAlivePeriodAsync.
	 */
	private RepeatAlarm heartbeatTimer=null;
	private CallMessageConverter callCache=null;
	private MediaManager sipManager=null;
	private AlarmManager alarmManager=null;
	private PendingIntent alarmIntent=null;
	private TelephonyManager telephonyManager=null;
	/**
	 * Accumulates group data across stream chunks and is guarded by groupInfoLock. The reference
	 * is replaced when type 1 seeds it from stored groups.
	 */
	private GroupBook groupInfoCache = new GroupBook();
	private AddrBook addrBookCache = new AddrBook();
	/**
	 * Created lazily by the first member-query response, and guarded by groupMemberLock.
	 */
	private QueryResult groupMemberInfo = null;
	/**
	 * Set by requestQueryGroupMemberInfo. The first response afterwards clears and retypes
	 * groupMemberInfo, and later responses of the same query append to it.
	 */
	private boolean groupMemberPending = false;
	private final Object groupInfoLock = new Object();
	private final Object addrBookLock = new Object();
    /**
     * A second call held back while the current one is ended or still live. acceptNewPrivateCall
     * replays it, and end requests carrying its online call id decline it.
     */
    public LinphoneCall incomingCall = null;
    public LinphoneCall.State  incomingCallState = null;
    private String incomingCallMessage = null;
   	/**
   	 * True once the last group stream completed, so the next chunk clears the cache. False while
   	 * the parser expects more chunks, so they append.
   	 */
   	private Boolean groupInfoUpdated = true;
    /**
     * Same role as groupInfoUpdated, for addrBookCache under addrBookLock.
     */
    private Boolean addrBookUpdated = true;
	/**
	 * Consecutive HeartbeatFailed reports. The third one forces a new registration. The count
	 * resets only on RegistrationOk or on a cleared or none state, not on HeartbeatOk.
	 */
	private int heartbeatFailCount=0;
    /**
     * IP of the data link. While it is null, scheduleRegister and the register alarm do nothing.
     */
    private String localIp = null;
    /**
     * Set by requestPttRegister and setAttachDone. It is cleared by deregistration,
     * cancelRegisterTimer and non-retryable registration causes, and relogin2, scheduleRegister
     * and setNatSessionInterval all require it.
     */
    private boolean attachDone = false;
    private PowerManager.WakeLock wakeLock = null;
	private boolean autoRegFlag = true;
	private long startTime = SystemClock.elapsedRealtime();
	/**
	 * Re-registration period in milliseconds. A positive LifeTime value in seconds from the
	 * registration response replaces the 30000 default, so LifeTime:600 gives 600000.
	 */
	private int lifeTimeMs = 30000;
    private String otaIp = null;
    private String otaPort = null;
    /**
     * Taken from the GrpUpdate field. Any value other than 1 makes the first RegistrationOk choose
     * a preset work group through doSetPreWorkGroup.
     */
    private int groupUpdateType = 1;
    private String workGroupNumber = null;
	private String workGroupName = null;
    private final Object groupMemberLock = new Object();
    private LteServiceTracker.LocationCallback registerListener = null;
    /**
     * Counts retryable registration failures. The third one starts relogin2, and non-retryable
     * causes reset it.
     */
    private int registerFailCount = 0;
	/**
	 * One-shot 90 s alarm that delivers worker message 2. Each RegistrationOk and HeartbeatOk
	 * stops and restarts it, and cleared or failed states only stop it.
	 */
	private WakeupAlarm sessionTimer=null;
	private LoginManager reloginManager = null;
	private SettingsStore settings = null;

	/**
	 * One list per unsolicited event; each registrant gets the event's payload as userObj.
	 */
	protected RegistrantList regStateRegistrants = new RegistrantList();
	protected RegistrantList groupInfoRegistrants = new RegistrantList();
	protected RegistrantList callProceedRegistrants = new RegistrantList();
	protected RegistrantList alertingRegistrants = new RegistrantList();
	protected RegistrantList callRspRegistrants = new RegistrantList();
	protected RegistrantList callReleaseRspRegistrants = new RegistrantList();
	protected RegistrantList callReleaseIndRegistrants = new RegistrantList();
	protected RegistrantList privateCallReqRegistrants = new RegistrantList();
	protected RegistrantList duplexCallConnectedRegistrants = new RegistrantList();
	protected RegistrantList groupCallIndRegistrants = new RegistrantList();
	protected RegistrantList floorInfoRegistrants = new RegistrantList();
	protected RegistrantList floorGrantRegistrants = new RegistrantList();
	protected RegistrantList floorRejectRegistrants = new RegistrantList();
	protected RegistrantList floorWaitRegistrants = new RegistrantList();
	protected RegistrantList floorReleaseRspRegistrants = new RegistrantList();
	protected RegistrantList floorReleaseIndRegistrants = new RegistrantList();
	protected RegistrantList floorTimeoutRegistrants = new RegistrantList();
	protected RegistrantList busyAlertRegistrants = new RegistrantList();
	protected RegistrantList addrBookInfoRegistrants = new RegistrantList();
	protected RegistrantList stunUpdateRegistrants = new RegistrantList();
	protected RegistrantList stunInfoReportRegistrants = new RegistrantList();
	protected RegistrantList gpsInfoReportRegistrants = new RegistrantList();
	protected RegistrantList userInfoUpdateRegistrants = new RegistrantList();
	protected RegistrantList alarmMessageRegistrants = new RegistrantList();
	/**
	 * Member query results: the QueryResult as userObj and the cause as result.
	 */
	protected RegistrantList queryResultListener = new RegistrantList();
	/**
	 * Modem events (IMEI, prodtest, modem version, EMCI, LTELC, AT timeout, hold, high call, same
	 * priority, video source, command channel): the SIP stack has no source for them.
	 */
	protected RegistrantList modemRegistrants = new RegistrantList();
	


	/**
	 * Wires the SIP listeners, alarms, receivers and worker thread. The LoginManager callback
	 * re-initializes the account and schedules a login when it is ready.
	 */
	public LteSipRil(Context context, LteServiceTracker.LocationCallback listener) {
		super(context);
		logDebug("new LTESIPRIL");
		sipManager = MediaManager.getInstance();
		sipManager.addStatusListener(this);
		if (DeviceInfo.getInstance().isGh900() || DeviceInfo.getInstance().isBnat68() || DeviceInfo.getInstance().isGh820()) {
			sipManager.setVideoSizeListener(this);
		}
		settings = SettingsStore.getInstance(context);
		// Interval in seconds from settings. Values outside 1..30 fall back to 3, so a stored 45
		// gives a 3000 ms keep-alive and heartbeat period.
		int udpTimer = 3;
		if (settings != null) {
		    udpTimer = settings.getInt(ConfigKeys.intervalsExtra, 3);
		    if (udpTimer <= 0 || udpTimer > 30) {
                udpTimer = 3;
            }
		}
		sipManager.setKeepAlivePeriodAsync(udpTimer * 1000);
		RegisterAlarmReceiver  registerReceiver = new RegisterAlarmReceiver();
		// The register alarm starts with a 30 s period until a registration supplies a lifetime.
		registerTimer = new RepeatAlarm(context, 30000L, registerReceiver, "com.minotia.system.lte.sip.REGISTER_ALARM_RECEIVER");
		HeartbeatAlarmReceiver heartbeatReceiver = new HeartbeatAlarmReceiver();
		heartbeatTimer = new RepeatAlarm(context, udpTimer * 1000, heartbeatReceiver, "com.minotia.system.lte.sip.HEARTBEAT_ALARM_RECEIVER");
		callCache = new CallMessageConverter();
		// The worker must exist before sessionTimer is built, because the timer's message is
		// obtained from workerHandler.
		createWorkerThread();
		sessionTimer=new WakeupAlarm(context, WakeupAlarm.AlarmType.AT_One, 90000L, workerHandler.obtainMessage(2));
		// create register timeout alarm receiver
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// One-shot register timeout. scheduleRegister and the register alarm arm it 15 s ahead of
		// each login, and any final registration state cancels it.
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.cyvolio.system.lte.sip.REGISTER_TIMEOUT"), 0);
		context.registerReceiver(registerTimeoutReceiver, new IntentFilter("com.cyvolio.system.lte.sip.REGISTER_TIMEOUT"));
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Partial wake lock, taken for 1.5 s after login attempts, timeouts and IP changes so the
		// queued work can run with the screen off.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "register lock");
		autoRegFlag = GotaSystem.getAutoRegFlag();
		registerListener = listener;
		reloginManager = new LoginManager(new LoginManager.LoginCallback() {
			@Override
			public void onReady() {
				// initAccount is skipped while a registration is in flight, so its account data is
				// not replaced mid-attempt.
				if (MediaManager.getConfig().registerOpr != MediaManager.REGISTER_DOING) {
					logDebug("relogin not logining initAccount");
					initAccount();
				}
				scheduleRegister();
			}
		});
	}
	
	/**
	 * Runs on the worker for event 1054. Responses to one query arrive in bursts, so each response
	 * cancels the pending event 3 and posts a new one. A successful response with members delays
	 * it 2 s, and a failure or an empty response posts at once. For example, two member chunks 500
	 * ms apart give one notification 2 s after the second.
	 */
	private void parseGroupMemberInfo(String data, String groupNumber, String extra, int type, int reason) {
		//在调用回调之前把所有结果参数都解析出来
		Log.d(TAG, "--parseGroupMemberInfo--gdn:"+groupNumber+"--qryType:"+type+"--cause:"+reason+"--responseType:"+extra);
		workerHandler.removeMessages(3);
		int count = 0;
		synchronized (groupMemberLock) {
			// Only the first response after a new query resets the result, so the chunks that
			// follow append to it.
			if (groupMemberPending) {
				groupMemberPending = false;
				
				if (groupMemberInfo != null) {
					groupMemberInfo.clearMembers();
				} else {
					groupMemberInfo =new QueryResult();
				}
				groupMemberInfo.setQueryType(type);
				groupMemberInfo.setExtra(extra);
			}
			
			// parseGroupMembers returns the number of members it added, which decides the delay
			// below.
			if (data != null && data.length() > 0) {
				count = GroupMemberParser.parseGroupMembers(data, type, groupMemberInfo);
			}
		}
		Message message = workerHandler.obtainMessage();
		message.arg1 = reason;
		message.what = 3;
		if (reason == 0 && count != 0) {
	        workerHandler.sendMessageDelayed(message, 2000L);
	    } else {
	        workerHandler.sendMessage(message);
	    }
	}
	
	/**
	 * Posts request 103. The worker sets the cause on the call and terminates it, or reports a
	 * release (1006) when callCache holds no current call.
	 */
	private void endCall(LinphoneCall call, int cause) {
		Message message = workerHandler.obtainMessage(103);
		message.arg1 = cause;
		message.obj = call;
		workerHandler.sendMessage(message);
	}
	
	/**
	 * Returns 0 for states whose value is 2 or 5, or when the message has no "Cause:". Otherwise
	 * it parses everything after "Cause:" to the end as an integer, so "...Cause:26" gives 26,
	 * while trailing text makes parsing fail and gives 0.
	 */
	private int getRegisterCause(LinphoneCore.RegistrationState state, String message) {

	    int cause = 0;
	    logDebug("getCause state: " + state + ", message: " + message);
	    if (state.getValue() == 2 || state.getValue() == 5) {
	        return cause;
	    }
	    String regex = "Cause:";
	    int pos = message.indexOf(regex);
	    String msgNew;
	    if (pos >= 0 && pos < message.length()) {
	        msgNew = message.substring(pos + regex.length());
	    } else {
	        return cause;
	    }
	    try {
	        cause = Integer.parseInt(msgNew);
	    } catch (Exception e) {
	        e.printStackTrace();
	   
	    }
	    return cause;
	}

	
	/**
	 * Posts request 114, which sets the cause on the given call and declines it.
	 */
	private void declineCall3(LinphoneCall call, int cause) {
		Message message = workerHandler.obtainMessage(114);
		message.arg1 = cause;
		message.obj = call;
		workerHandler.sendMessage(message);
	}
	
	/**
	 * Fires when no final registration state arrived within 15 s of a login. It marks the
	 * operation done so initAccount can run again before treating the attempt as timed out.
	 */
	private BroadcastReceiver registerTimeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            logDebug("receive com.cyvolio.system.lte.sip.REGISTER_TIMEOUT");
            MediaManager.getConfig().registerOpr = MediaManager.REGISTER_DONE;
            onRegisterTimeout();
		}
	};
	
	 /**
	  * Static and class-synchronized, because the value is shared by every instance and written
	  * from the registration path.
	  */
	 public static synchronized void setWorkGroupFromPds(String number) {
     	Log.i("LTERIL", "setWorkGroupFromPDS() number=" + number);
     	workGroupFromPds = number;
 	 }
	
	private void saveMdsHttpPort(int port){
		Log.d(TAG, "--saveMDSHttpPort--port:"+port);
		settings.putInt("MDSHttpPort", port);
	}
	
	private void saveMdcsPort(int port) {
		Log.d(TAG, "--saveMDCSPort--port:"+port);
		settings.putInt("MDCSPort", port);
	}
	
	private void logDebug(String msg) {
		Log.d(TAG, msg);
	}
	

	
	/**
	 * Decides whether an incoming group call should be taken when auto registration is off. A call
	 * from the first fast-call group always counts. In scan mode 1, a group with that number
	 * counts only if its scan flag is 1, and other modes count nothing else.
	 */
	private boolean isGroupWatching(String number) {
	    int type = GotaSettings.getInstance().getScanType();
	    logDebug("scanMode:" + type + ", Calling Number: " + number);
	    GroupDataProvider prd = GroupDataProvider.getInstance();
	    PubDefine.ContactBase callGroup = prd.getFirstFastCall();
	    String fastGroup = null;
	    if (callGroup != null) {
	        fastGroup = callGroup.getNumber();
	    }
	    logDebug("fastGroup " + fastGroup);
	    boolean watching = false;
	    if (TextUtils.equals(fastGroup, number)) {
	        watching = true;
	    } else if (type == 1) {
	        // scan mode 1: only groups whose scan flag is on
	        for (GroupContact group : prd.getAllGroups()) {
		        if (group != null && TextUtils.equals(number, group.getNumber())) {
		            watching = group.getScan() == 1;
		            break;
		        }
		    }
		}
		logDebug("isGroupWatching return " + watching);
		return watching;
	}

	/**
	 * Reads the RegistrationOk message as ';'-separated "Key:value" fields. Each value runs from
	 * just after its key to the next ';' or to the end. For example "IMSI:123;LifeTime:60" stores
	 * IMSI "123" and sets lifeTimeMs to 60000. Missing keys leave the earlier values or settings
	 * unchanged.
	 */
	private void parseRegisterParams(String message) {
		logDebug("saveIMSI message: " + message);
		if (message == null || message.length() == 0) {
		    return;
		}
		String regex = "IMSI:";
		int pos = message.indexOf(regex);
		if (pos >= 0) {
		    // The ';' is searched from the key's start. If the key is followed directly by ';' or
		    // ends the message, end is not before next and no value is taken.
		    int next = message.indexOf(';', pos);
		    regex = "IMSI:";
		    int end = pos + regex.length();
            String imsi = null;
            if (next < 0 && end < message.length()) {    
                imsi = message.substring(end);   
            } else if (end < next) {
                imsi = message.substring(end, next);   
            } 
            // A non-empty IMSI goes to the SIP manager and to setting 21, and is pushed to
            // imsiRegistrant when one is set.
            if (!TextUtils.isEmpty(imsi)) {
                sipManager.setImsi(imsi);
                GotaSettings.getInstance().setStringSetting(21, imsi);
                if (imsiRegistrant != null) {
                    imsiRegistrant.notifyResult(new AsyncResult(null, imsi, null));
                }
            }
        }
		regex = "LifeTime:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "LifeTime:";
            int end = pos + regex.length();
            String lifeTime = null;
            if (next < 0 && end < message.length()) {    
                lifeTime = message.substring(end);   
            } else if (end < next) {
                lifeTime = message.substring(end, next);   
            }
            // A missing or unparseable value leaves time at 0, so lifeTimeMs keeps its previous
            // value.
            int time = 0;
            try {
                time = Integer.parseInt(lifeTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (time > 0) {
                lifeTimeMs = time * 1000; 
            }
        }
        logDebug("lifetime " + lifeTimeMs);
        regex = "MMIP:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MMIP:";
            int end = pos + regex.length();
            String mmIp = null;
            if (next < 0 && end < message.length()) {    
                mmIp = message.substring(end);   
            } else if (end < next) {
                mmIp = message.substring(end, next);   
            }
            logDebug("mm ip " + mmIp);
            if (!TextUtils.isEmpty(mmIp)) {
                GotaSettings.getInstance().setStringSetting(41, mmIp);
            }
        }
        regex = "MMPort:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MMPort:";
            int end = pos + regex.length();
            // A parse error skips saving. Only a positive port goes to setting 42, and the MDS
            // port below is handled the same way with setting 45.
            int mmPort = 0;
            try {
                if (next < 0 && end < message.length()) {    
                    mmPort = Integer.parseInt(message.substring(end));   
                } else if (end < next) {
                    mmPort = Integer.parseInt(message.substring(end, next));   
                } 
                logDebug("mm port " + mmPort);
                if (mmPort > 0) {
                    GotaSettings.getInstance().setIntSetting(42, mmPort);
                }
            } catch (Exception e) {
                logDebug("Invalid mm port");
            }
        }
		regex = "MDSIP:";
		pos = message.indexOf(regex);
		String mdsIp = null;
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MDSIP:";
            int end = pos + regex.length();
            if (next < 0 && end < message.length()) {    
                mdsIp = message.substring(end);   
            } else if (end < next) {
                mdsIp = message.substring(end, next);   
            }
            logDebug("mds ip " + mdsIp);
            if (!TextUtils.isEmpty(mdsIp)) {
                GotaSettings.getInstance().setStringSetting(44, mdsIp);
            }
        }
        regex = "MDSPort:";
		pos = message.indexOf(regex);
	    int mdsPort = 0;
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MDSPort:";
            int end = pos + regex.length();
            try {
                if (next < 0 && end < message.length()) {    
                    mdsPort = Integer.parseInt(message.substring(end));   
                } else if (end < next) {
                    mdsPort = Integer.parseInt(message.substring(end, next));   
                } 
                logDebug("mds port " + mdsPort);
                if (mdsPort > 0) {
                    GotaSettings.getInstance().setIntSetting(45, mdsPort);
                }
            } catch (Exception e) {
                logDebug("Invalid mds port");
            }
        }
        regex = "MDSHttpPort:";
		pos = message.indexOf(regex);
		// 8081 is only logged as a default. The port is saved only when the key is present and
		// positive.
		int mdsHttpPort = 8081;
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MDSHttpPort:";
            int end = pos + regex.length();
            try {
                if (next < 0 && end < message.length()) {    
                    mdsHttpPort = Integer.parseInt(message.substring(end));   
                } else if (end < next) {
                    mdsHttpPort = Integer.parseInt(message.substring(end, next));   
                } 
                logDebug(" mdsHttpPort: " + mdsHttpPort);
                if (mdsHttpPort > 0) {
                    saveMdsHttpPort(mdsHttpPort);
                }
            } catch (Exception e) {
                logDebug("Invalid mds port");
            }
        }
		
		// The OTA address and port stay in fields across registrations and are handed to
		// UpdateManager on the next first RegistrationOk.
		regex = "OTAIP:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "OTAIP:";
            int end = pos + regex.length();
            if (next < 0 && end < message.length()) {    
                otaIp = message.substring(end);   
            } else if (end < next) {
                otaIp = message.substring(end, next);   
            } 
        }   
        logDebug("ota ip " + otaIp);
        regex = "OTAPort:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "OTAPort:";
            int end = pos + regex.length();
            if (next < 0 && end < message.length()) {    
                otaPort = message.substring(end);   
            } else if (end < next) {
                otaPort = message.substring(end, next);   
            } 
        }   
        logDebug("ota port " + otaPort);
        regex = "MDCSIP:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MDCSIP:";
            int end = pos + regex.length();
            // an empty value keeps the MDS ip parsed above
            String mdcsIp = mdsIp;
            if (next < 0 && end < message.length()) {    
                mdcsIp = message.substring(end);   
            } else if (end < next) {
                mdcsIp = message.substring(end, next);   
            }
            logDebug("mdcs ip " + mdcsIp);
            if (!TextUtils.isEmpty(mdcsIp)) {
                saveMdcsIp(mdcsIp);
            }
        }
        regex = "MDCSPort:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "MDCSPort:";
		    // an empty value keeps the MDS port parsed above
		    int mdcsPort = mdsPort;
            int end = pos + regex.length();
            try {
                if (next < 0 && end < message.length()) {    
                    mdcsPort = Integer.parseInt(message.substring(end));   
                } else if (end < next) {
                    mdcsPort = Integer.parseInt(message.substring(end, next));   
                } 
                logDebug("mdcs port " + mdcsPort);
                if (mdcsPort > 0) {
                    saveMdcsPort(mdcsPort);
                }
            } catch (Exception e) {
                logDebug("Invalid mds port");
            }
        }
        // A parse error keeps the previous groupUpdateType.
        regex = "GrpUpdate:";
		pos = message.indexOf(regex);
		if (pos >= 0) {
		    int next = message.indexOf(';', pos);
		    regex = "GrpUpdate:";
            int end = pos + regex.length();
            try {
                if (next < 0 && end < message.length()) {    
                    groupUpdateType = Integer.parseInt(message.substring(end));   
                } else if (end < next) {
                    groupUpdateType = Integer.parseInt(message.substring(end, next));   
                } 
                logDebug("group update " + groupUpdateType);
            } catch (Exception e) {
                logDebug("Invalid group update type");
            }
        }
        // When WorkGMDN is absent, workgroup stays null and the call below clears any earlier PDS
        // work group.
        regex = "WorkGMDN:";
        pos = message.indexOf(regex);
        String workgroup=null;
        if (pos >= 0) {
            int next = message.indexOf(';', pos);
            regex = "WorkGMDN:";
            int end = pos + regex.length();
            try {
                if (next < 0 && end < message.length()) {    
                    workgroup = message.substring(end);   
                } else if (end < next) {
                    workgroup = message.substring(end, next);   
                } 
                logDebug("pds report workgroup " + workgroup);
            } catch (Exception e) {
                logDebug("Invalid group update type");
            }
       } 
       setWorkGroupFromPds(workgroup);
       
    }
    
    private void saveMdcsIp(String mdcsIp){
    	Log.d(TAG, "--saveMDCSIp--ip:"+mdcsIp);
    	settings.putString("MDCSIP", mdcsIp);
    }
	
	/**
	 * Shared by the register-timeout receiver and session-timer event 2. It reports
	 * RegistrationProgress through 1000, with cause -2 if registerState was already -1. Otherwise
	 * it drops registerState to 0 and reports cause 0. It then marks the session logged out and
	 * schedules a new login.
	 */
	private void onRegisterTimeout() {
		logDebug("RegisterTimeoutProcess");
	    int cause = 0;
        Message message = workerHandler.obtainMessage(1000);
        if (registerState == -1) {
            cause = -2;
        } else {
            registerState = 0;    
        }
        message.arg1 = cause;
        message.obj = LinphoneCore.RegistrationState.RegistrationProgress;
        workerHandler.sendMessage(message);
        MediaManager.getConfig().loggedIn = false;
	    scheduleRegister();
	    // Keeps the CPU up for 1.5 s so the queued 1000 report and the login request run.
	    if (wakeLock != null) {
	        wakeLock.acquire(1500L);
	    }
	}

	/**
	 * The thread is never quit except in dispose, which quits its looper.
	 */
	private void createWorkerThread() {
		HandlerThread workerThread = new HandlerThread("RILWorkerHandler");
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());
	}
	
	/**
	 * Logs out through the SIP manager. It is used for deregistration, loss of network,
	 * non-registering service states and non-zero clear causes.
	 */
	private void releaseStreamListeners() {
			sipManager.requestLogout();
	}

	//准备注册
	private void scheduleRegister() {
	    // Schedules a login. The heartbeat alarm is stopped first because the session is being
	    // renewed, and registration is restarted only on success.
	    logDebug("register mAttachDone: " + attachDone);
	    heartbeatTimer.stopAlarm();
	    if (!DeviceInfo.getInstance().isLteWorkMode(context)) {
	        logDebug("other mode need return");
	        return;
	    }
	    // Without an IP or attach there is nothing to log in with. Registration then waits for
	    // onResultReported or requestPttRegister.
	    if (localIp == null || !isAttachDone()) {
	        return;
	    }

        // The 15 s timeout is armed before requestLogin so a lost answer still reaches
        // onRegisterTimeout.
        Compatibility.setAlarm(alarmManager,
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + 15000L, alarmIntent);
		sipManager.requestLogin();
	}
	
	private boolean isAttachDone() {
		return attachDone;
	}
	
	/**
	 * Full re-login, skipped until GotaSystem is ready and the attach is done. Login type 1 calls
	 * the LoginManager's notifyCallback, and any other type starts an LMS redirect to the
	 * configured service domain.
	 */
	private void relogin2() {
	    if (!GotaSystem.isReady()) {
	        return;
	    }
	    logDebug("relogin()--mAttachDone  " + attachDone);
	    if (!isAttachDone()) {
	        return;
	    }
        int pwdType = settings.getInt("key_login_type", 0);
        logDebug("LTERIL relogin type=" + pwdType);
        if (pwdType == 1) {
            reloginManager.notifyCallback();
        } else {
            String serviceDomain = GotaSettings.getInstance().getServiceDomain();
            reloginManager.startLmsRedirect(serviceDomain);
        }
	}
	
	/**
	 * Re-derives the keep-alive period when a network is present, and does nothing when the type
	 * is 0. An unset or invalid setting (0 by default here, or above 30) gives 30 s on network
	 * types 10 and 40 and 3 s on others. A stored 10 is used as is.
	 */
	private void resetNatSession() {
	    int type = NetworkManager2.getCurrentNetWorkType(context);
	    logDebug("resetNatSession get nettype = " + type);
        if (type == 0) {
            return;
        }
	    int udpTimer = settings.getInt(ConfigKeys.intervalsExtra, 0);
	    if (udpTimer <= 0 || udpTimer > 30) {
	        // network types 10 and 40 keep the long interval
	        if (type != 10 && type != 40) {
	            udpTimer = 3;
	        } else {
	            udpTimer = 30;
	        }
	    } 
	    setNatSessionInterval(udpTimer);
	}
	
	/**
	 * After registration, starts the MMS login through MmsManager if GotaSystem reports it is not
	 * ready.
	 */
	private void checkXmppLoginState() {
        GotaSystem sys = GotaSystem.getInstance();
        if (sys != null) {
            if (!sys.isMmsLoginReady()) {
                logDebug("--LTERIL checkXMPPLoginState is false");
                MmsManager mm = MmsManager.getInstance();
                if (mm != null) {
                    mm.login();
                }
            }
        }
	}
	
	/**
	 * Fetches the address only while localIp is unknown. A found address is announced to
	 * unsolicitedRegistrants like a network-up event.
	 */
	private void checkLocalIp() {
     	if (localIp == null) {
     		String address = LinphoneManager.getInstance().getLocalIpAddress();
     		logDebug("checkLocalIP reget ip = " + address);
     		if (address != null) {
     			localIp = address;
     			// The data link is up with this address, as a network-up event would report.
     			notifyEcmDataConnect(address);
     		}
     	}
     }

    @Override
    public void registerForUnsolicited(Handler handler, int what, Object object){
    	super.registerForUnsolicited(handler, what, object);
    }
    
	public class RegisterAlarmReceiver extends BroadcastReceiver {

        /**
         * Periodic re-registration. It does nothing without an IP or attach. Otherwise it re-arms
         * the 15 s timeout, holds the wake lock, sends a login and re-arms itself with the current
         * interval.
         */
        @Override
        public void onReceive(Context context, Intent inent) {
            logDebug("RegisterAlarmReceiver onReceive");
            if (localIp == null || !isAttachDone()) {
                return;
            }
            Compatibility.setAlarm(alarmManager,
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 15000L, alarmIntent);
            if (wakeLock != null) {
                wakeLock.acquire(1500L);
            }
			sipManager.requestLogin();
			registerTimer.startAlarm();
        }
    }
    /**
     * Only re-arms itself. The SIP stack sends the keep-alives at the period set through
     * setKeepAlivePeriodAsync.
     */
    public class HeartbeatAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inent) {
            heartbeatTimer.startAlarm();
        }
    }
	/*********************************************************************
	 * RIL
	 *********************************************************************/
	public void initAccount() {
		// Loads the account from GotaSettings into the SIP manager. A stored port of 0 falls back
		// to 13001.
		logDebug(" initAccount ");
		String  name = GotaSettings.getInstance().getUserNumber();
		String  password = GotaSettings.getInstance().getPassword();
		String  domain = GotaSettings.getInstance().getServiceIp();
		int  port = GotaSettings.getInstance().getServicePort();
		if (port == 0) {
	        port = 13001;
	    }
		sipManager.setRegisterInfo(name, password, domain, port);
	}
	
	/**
	 * Period is in seconds and is ignored until attach is done. The isDj017Board device check
	 * forces 3 s, and both the SIP keep-alive and the heartbeat alarm get the value in
	 * milliseconds.
	 */
	public void setNatSessionInterval(int period) {
	    if (!attachDone) {
	        logDebug("setNatSessionInterval mAttachDone is" + attachDone);
	        return;
	    }
	    int delay = period;
	    if (DeviceInfo.getInstance().isDj017Board()) {
	        delay = 3;
	    }
	    sipManager.setKeepAlivePeriodAsync(delay * 1000);
	    heartbeatTimer.resetInterval(delay * 1000);
	}
	
	public void onServiceStateChanged(int operator, int serviceState) {
		// Service state 6 re-logs in on devices matched by isGh820. Devices matched by isGh900 or
		// isBnat68 re-log in only for operators 1 and 2. Every other combination, including any
		// other service state, logs out.
		if (serviceState == 6) {
		   if (DeviceInfo.getInstance().isGh820()) {
				relogin2();
		   } else {
		        if (DeviceInfo.getInstance().isGh900() || DeviceInfo.getInstance().isBnat68()) {
		            if (operator == 1 || operator == 2) {
                        relogin2();
                    } else {
                        releaseStreamListeners();
                    }
		        } else {
		            releaseStreamListeners();
		        }
		   }
			
		} else {
		    releaseStreamListeners();
		}
	}
	
	
	
	public void requestCfun(
	        int cfun,
	        Message result
	        ) {
		logDebug("requestCfun  do noting ");

	}
	public void  requestSetCallState(
	        int callState,
	        Object response
	        ) {
		logDebug("requestSetCallStateToRild  do noting ");

	}
	
	@Override
	public void requestPttRequestFloor(
	        long callId,
	        int priority,
	        Message result
	        ) {
		// Ends the cached call when callId matches, using priority as the end cause; a parked call
		// is declined. A cached id of 0 is compared as -1.
		long callCacheID = callCache.getCallId();
		// A cached id of 0 means no call, so it is compared as -1. For example, a cached id 7 and
		// callId 7 end the call with the priority as cause.
		if (callId == (callCacheID == 0 ? -1 : callCacheID )) {
			endCall(callCache.getCurrentCall(), priority);
		} else if (incomingCall != null && callId == incomingCall.getParamsCopy().getOnlineCallID()) {
			declineCall3(incomingCall, priority);
		}
	}
	
	@Override
	public void requestPttCallConfirmAck(
	        long callId,
	        GroupState talkerInfo,
	        Extra speaker,
	        Message result
	        ) {
		logDebug("requestPttCallConfirm");

	}
	
	@Override
	public void requestImsi(
	        Message response
	        ) {
		logDebug("requestIMSI  do noting ");

	}
	
	public void requestUpdateScanGroupInfo(
	        StringList scanGroupInfo,
	        Object pdu
			) {
		logDebug("requestUpdateScanGroupInfo  do noting ");

	}
	
	//告警下行处理
	@Override
	public void onStreamReceived(InputStream inpustStream) {
				// Parses a downlink alarm message from the stream. A null stream or a parse error
				// posts nothing, and a parsed message goes to alarmMessageRegistrants as event
				// 1055.
				if (inpustStream == null ) {
					logDebug("onAlarmMessageReceived message is null");
					return;
				}
				String message = null;
				try {
					message = AlarmMessageParser.parse(inpustStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
				logDebug("onAlarmMessageReceived message is " + message);
				if (message != null) {
					workerHandler.sendMessage(workerHandler.obtainMessage(1055, message));
				}
	}
	
	public void requestCancelSwitchCall(Object pdu) {
		logDebug("requestCancelSwitchCall  do noting ");

	}
	
	public void  requestSetEmci(Object response, int type){
		logDebug("requestSetEmci  do noting ");

	}
	
	public void requestSetLteLock(Object response,int arg1, int arg2, int arg3){
		logDebug("requestSetLteLock  do noting ");

	}
	
	/**
	 * Posts request 111. The worker passes the name to modifyUserName2, and the outcome comes back
	 * through onSessionUpdated as 1053.
	 */
	public void  modifyUserName3(String newName) {
		Message message = workerHandler.obtainMessage(111, newName);
		workerHandler.sendMessage(message);

	}
	
	public void requestSetDevieMode(String imei, int deviceMode, Object pdu){
		logDebug("requestSetDevieMode  do noting ");

	}
	
	public void requestSwitchCall(String number, Object pdu) {
		logDebug("requestSwitchCall  do noting ");

	}

	@Override
	public void onMessageReceived2(String message, String param) {
		// A GPS request from the server. Unparsed messages are dropped, and parsed ones reach
		// gpsInfoReportRegistrants as 1052.
		GpsReportInfoUtils.LocationRequest report = GpsReportInfoUtils.parseGpsMessage(message, param);
		if (report != null) {
			workerHandler.sendMessage(workerHandler.obtainMessage(1052, report));
		}
	}

	/**
	 * The pending flag is set before 113 is posted, so the first 1054 response resets the result
	 * instead of appending to the previous query's members.
	 */
	public void requestQueryGroupMemberInfo(String groupNumber, String queryType, String responseType) {
		synchronized (groupMemberLock) {
			groupMemberPending = true;
		}
		Message message = workerHandler.obtainMessage(113, new String[] {groupNumber, queryType, responseType});
		workerHandler.sendMessage(message);
	}
	
	//通话状态变化
	@Override
	public void onCallStateChanged2(LinphoneCall call,
										State callState, String message) {
		// Central call-state handler, also replayed by acceptNewPrivateCall. It first resolves
		// conflicts between the cached call and a second call, then stores the state in callCache,
		// then turns it into unsolicited events.
		logDebug("onCallStateChanged state=" +  callState.toString()+" message " + message);
		// The parked call is dropped once it leaves IncomingReceived or ends, so
		// acceptNewPrivateCall cannot replay a dead call.
		if(incomingCall != null && TextUtils.equals(call.getParamsCopy().getSipCallID(),incomingCall.getParamsCopy().getSipCallID()) ){
			logDebug("onCallStateChanged reset stachecathe =" +  incomingCallState);
			if((callState != State.IncomingReceived &&incomingCallState == State.IncomingReceived )
					|| callState == State.CallEnd
					|| callState == State.CallReleased
					|| callState == State.Error  ){
				logDebug("onCallStateChanged callCathe set null ");
				this.incomingCall = null;
				this.incomingCallState = null;
				incomingCallMessage = null;
			}
		}
		// CallReleased only matters for the parked-call cleanup above. callCache keeps the CallEnd
		// or Error state it had.
		if (callState == State.CallReleased) return; 
		// A null preState means no call has been cached yet, which skips every conflict check
		// below.
		State preState = callCache.getCallState();
		if (preState != null) {
		    logDebug("onCallStateChanged callState=" + preState);
		}
		
		// Devices without feature G end an incoming duplex (type 1) call while any call state is
		// cached.
		if (!DeviceInfo.getInstance().isFeatureG() && call != null && preState != null
		        && callState == State.IncomingReceived
                && call.getParamsCopy().getCallType() == 1) {
		        logDebug("G21 or i6 reject duplex call");
		        endCall(call, 0);
		        return;
		}
		// Conflict handling runs only while the cached call is still live. After CallEnd or Error,
		// any new call simply replaces the cache.
		if (call != null && preState != null
		        && preState != State.CallEnd  
		        && preState != State.Error) {
	        logDebug("onCallStateChanged callid =" + call.getParamsCopy().getOnlineCallID());
	        // a state of a call other than the cached one
	        if (!TextUtils.equals(call.getParamsCopy().getSipCallID() , callCache.getSipCallId())) {
	            // A call with a different SIP call id is a second call. Only its IncomingReceived
	            // triggers a decision, and every path of that branch returns without touching
	            // callCache.
	            if (callState == State.IncomingReceived) {
	                LinphoneCallParams param1 = callCache.getCurrentCall().getParamsCopy();
	                LinphoneCallParams param2 = call.getParamsCopy();
	                // An incoming group call (type 3) while the own outgoing group call is still
	                // setting up wins: the outgoing call is ended and the incoming one parked.
	                if ((preState == State.OutgoingInit || preState == State.OutgoingProgress)
	                        && param1.getCallType() == 3
	                        && param2.getCallType() == 3) { 
	                    logDebug("~~rroe incoming group, but now is outgoing group call");
	                    endCall(callCache.getCurrentCall(), 0);
	                    incomingCall = call;
	                    incomingCallState = callState;
	                    incomingCallMessage = message;
	                    return;
	                }
	                // Type 80 calls are exclusive. A cached type 80 call declines the newcomer
	                // with cause 6, and a new type 80 call ends the cached one and is parked.
	                if (param1.getCallType() == 80) {
	                    logDebug("in temporary group call,reject new call");
	                   declineCall3(call, 6);    
	                   return;
	                } else if (param2.getCallType() == 80) { 
	                    logDebug("temporary group call coming");
	                    endCall(callCache.getCurrentCall(), 0);
	                    incomingCall = call;
	                    incomingCallState = callState;
	                    incomingCallMessage = message;
	                    return;
	                } else {
	                    // During a private call (type 2, 1 or 10), a new private call of a higher
	                    // priority (a lower value) is parked and offered to the tracker (1007). Any
	                    // other new call is declined; a new private call also raises a busy alert
	                    // 1017. Its index is 0 for type 2 and 3 for type 1; for type 10 the index is
	                    // left at its default.
	                    if (param1.getCallType() == 2
	                            || param1.getCallType() == 1
	                            || param1.getCallType() == 10){ //private calling ,come new call
	                        logDebug("private calling, come new call");
	                        // Example: a cached type 2 call of priority 5 and a new type 1 call of
	                        // priority 3. The new call is parked and offered as 1007. With
	                        // priority 5 or higher, it is declined and a busy alert 1017 with
	                        // index 3 is sent.
	                        if ((param2.getCallType() == 2 || param2.getCallType() == 1 || param2.getCallType() == 10)
	                                && param2.getpriority() < param1.getpriority()) {
	                            incomingCall = call;
	                            incomingCallState = callState;
	                            incomingCallMessage = message;
	                            CallMessageConverter offer = new CallMessageConverter();
	                            offer.setSipCallParam(call, callState, message);
	                            workerHandler.sendMessage(workerHandler.obtainMessage(1007, offer.buildSessionInfo()));
	                            return;
	                        }
	                        declineCall3(call, 6); 
	                        if (param2.getCallType() == 2
	                            || param2.getCallType() == 1
	                            || param2.getCallType() == 10){
	                            logDebug("private calling, come new private call");
	                            NumberEntry entry = new NumberEntry();
	                            if (param2.getCallType() == 2) {
	                                entry.index = 0;
	                            } else if (param2.getCallType() == 1) {
	                                entry.index = 3;
	                            }
	                            entry.number = param2.getCallerMDN();
	                            Message message2 = workerHandler.obtainMessage(1017, entry);
		                        workerHandler.sendMessage(message2);
	                        }
	                    }
	                    // During a group call, a new group call is declined with cause 6. A new
	                    // private call ends the group call with cause 6 and is parked until
	                    // acceptNewPrivateCall replays it.
	                    if (param1.getCallType() == 3) {//group calling, come new unit call -- multiplexing
	                        if (param2.getCallType() == 3) {
	                            logDebug("group calling, come new group call");
	                            declineCall3(call, 6); 
	                        }
                            if (param2.getCallType() == 2
                                || param2.getCallType() == 1
                                || param2.getCallType() == 10){
                                logDebug("group calling, come new private call");
                                endCall(callCache.getCurrentCall(), 6); //cur-group call end  
                                incomingCall = call;
	                            incomingCallState = callState;
	                            incomingCallMessage = message;
                            }
                        }
	                    
	                    // Incoming calls matching none of the cases above are left alone here, and
	                    // the cached call stays as it is.
	                    return;
	                }
	            } else if (callCache.getCallId() != (call.getParamsCopy().getOnlineCallID())) {
	                // A state of another SIP call with a different online call id is ignored. The
	                // same online id falls through and updates the cache.
	                logDebug("ignore state of new call ");
	                return;
	            }
	        } else if (preState == State.IncomingReceived && callState == State.CallUpdatedByRemote) {
	        	// For the cached call, CallUpdatedByRemote right after IncomingReceived is parked
	        	// rather than applied. acceptNewPrivateCall later replays it.
	        	logDebug("onCallStateChanged the same call\uff0cCallUpdatedByRemote is after than incomingReceived");
	        	incomingCall = call;
	            incomingCallState = callState;
	            incomingCallMessage = message;
	        	return;
	        }
		}
		
		// The cache is updated before any payload is built, because every builder below reads from
		// callCache.
		callCache.setSipCallParam(call, callState, message);
        // Media addresses in every payload use the server IP and the call's remote port, with the
        // second port 2 above it. A remote port of 40000 gives 40002.
        if (callState == LinphoneCall.State.Connected) {
			// Direction is compared by its string form: "CallOutgoing" gives a call response
			// (1004), plus a group call indication (1009) when the session priority is 3 or 11.
			if (call.getDirection().toString().equals("CallOutgoing")) {
				PubDefine.CallSession cs = callCache.buildCallStatus();
                cs.groupState.name = sipManager.getConfig().serverIp;
				cs.groupState.flag = call.getRemotePort();
				cs.extra.payload = sipManager.getConfig().serverIp;
				cs.extra.port = cs.groupState.flag + 2;
				Message callinfoMsg = workerHandler.obtainMessage(1004, cs);
                workerHandler.sendMessage(callinfoMsg);
				 if (cs.priority == 3
                        || cs.priority == 11) {
                    PubDefine.CallDetail detail = callCache.buildFloorInfo();
                    detail.info.name = sipManager.getConfig().serverIp;
                    detail.info.flag = call.getRemotePort();
                    detail.groupState.payload = sipManager.getConfig().serverIp;
                    detail.groupState.port = detail.info.flag + 2;
                    Message floorMsg = workerHandler.obtainMessage(1009, detail);
	                workerHandler.sendMessage(floorMsg); 
                }
			} else if (call.getDirection().toString().equals("Callincoming")) {
				// For an answered incoming call, type 2 is reported as a private call request
				// (1007). Types 1 and 10 give call proceed (1002) plus duplex connected (1008)
				// with the call id. Types 3, 11 and 80 give a group call indication (1009).
				int callType = call.getParamsCopy().getCallType();
				if (callType == 2) {
					PubDefine.CallDetailEx ce = callCache.buildSessionInfo();
                    ce.info.name = sipManager.getConfig().serverIp;
			   		ce.info.flag = call.getRemotePort();
			   		ce.extra.payload = sipManager.getConfig().serverIp;
			   		ce.extra.port = ce.info.flag + 2;
					Message callinfoMsg = workerHandler.obtainMessage(1007, ce);
                    workerHandler.sendMessage(callinfoMsg); 
				} else if (callType == 1|| callType == 10 ) {
				    PubDefine.CallLog ci = callCache.buildMediaInfo();
				    ci.groupState.name = sipManager.getConfig().serverIp;
					ci.groupState.flag = call.getRemotePort();
					ci.extra.payload = sipManager.getConfig().serverIp;
					ci.extra.port = ci.groupState.flag + 2;
					Message callinfoMsg = workerHandler.obtainMessage(1002, ci);
                    workerHandler.sendMessage(callinfoMsg); 
                    long [] channelId = {callCache.getCallId()};
                    callinfoMsg = workerHandler.obtainMessage(1008, channelId);
                    workerHandler.sendMessage(callinfoMsg); 
				} else if (callType == 3
				        || callType == 11
				        || callType == 80) {
				    PubDefine.CallDetail ce = callCache.buildFloorInfo();
                    ce.info.name = sipManager.getConfig().serverIp;
				    ce.info.flag = call.getRemotePort();
				    ce.groupState.payload = sipManager.getConfig().serverIp;
				    ce.groupState.port = ce.info.flag + 2;
				    Message callinfoMsg = workerHandler.obtainMessage(1009, ce);
				    workerHandler.sendMessage(callinfoMsg); 
                }
            } 
				
        } else if (callState == LinphoneCall.State.IncomingReceived ) {
        	// New calls are refused while a telephony call is active, an alarm is being spoken or
        	// an upgrade is running.
        	if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                logDebug("in telephony call");
                endCall(call, 0);
            } else if (GotaSystem.getInstance().getAlarmSpeakTag()) {
                logDebug("alarm message brodcasting ,hangup new call");
                endCall(call, 0);
            } else if (isUpgrading()) {
				logDebug("is upgrading");
				endCall(call, 0);
			} else {
				LinphoneCallParams params = call.getParamsCopy();
				int callType = params.getCallType();
				int callPriority = params.getPrioAttribute();
				String number = callCache.getCallFromNumber();
				// With auto registration, group calls (3, 80) are accepted only from the first
				// fast-call group, for type 80, or with priority attribute 1, and otherwise ended
				// with cause 165. Type 2 is auto-accepted. Type 1 is offered as 1007 for the user
				// to answer, and any other type is ended.
				if (GotaSystem.getAutoRegFlag()) {
					if (callType == 3
					        || callType == 80) {
					    ContactBase group = GroupDataProvider.getInstance().getFirstFastCall();
					    String fastGroup = null;
					    if (group != null) {
					        fastGroup = group.getNumber();
					    }
						if (TextUtils.equals(fastGroup, number) || callType == 80
								|| callPriority == 1) {
							Message callinfoMsg = workerHandler.obtainMessage(104);
							workerHandler.sendMessage(callinfoMsg);
						} else {
						    endCall(call, 165);
						}
					} else if (callType == 2) {
						Message callinfoMsg = workerHandler.obtainMessage(104);
						workerHandler.sendMessage(callinfoMsg);
					} else if (callType == 1) {
						PubDefine.CallDetailEx ce = callCache.buildSessionInfo();
						ce.info.name = sipManager.getConfig().serverIp;
						ce.info.flag = call.getRemotePort();
						ce.extra.payload = sipManager.getConfig().serverIp;
						ce.extra.port = ce.info.flag + 2;
						Message callinfoMsg = workerHandler.obtainMessage(1007, ce);
						workerHandler.sendMessage(callinfoMsg); 
					} else {
					    endCall(call, 0);
					}
				} else {
	                // Without auto registration, duplex calls (1, 10) are offered as 1007. Group
	                // calls (3, 11) without priority 1 are ended with cause 165 unless
	                // isGroupWatching accepts the number, and everything else is auto-accepted.
	                if (callType == 1
	                    || callType == 10) {
	                    PubDefine.CallDetailEx ce = callCache.buildSessionInfo();
                        ce.info.name = sipManager.getConfig().serverIp;
	                    ce.info.flag = call.getRemotePort();
	                    ce.extra.payload = sipManager.getConfig().serverIp;
	                    ce.extra.port = ce.info.flag + 2;
	                    Message callinfoMsg = workerHandler.obtainMessage(1007, ce);
	                    workerHandler.sendMessage(callinfoMsg); 
	                } else if (callPriority != 1
	                        && (callType == 3 || callType == 11)
	                        && !isGroupWatching(number)) { //scanmode
                        endCall(call, 165);
                    } else {
                        Message callinfoMsg = workerHandler.obtainMessage(104);
		     	        workerHandler.sendMessage(callinfoMsg);
                    }
		     	}
		    }
        } else if (callState == LinphoneCall.State.OutgoingRinging) {
				// Only duplex calls (1, 10) report alerting (1003), with time -1.
				int callType = call.getParamsCopy().getCallType();
				if (callType == 1
					|| callType == 10) {
		            CallSnapshot callSnapshot = new CallSnapshot();
		            callSnapshot.time = -1L;
		            callSnapshot.groupState.name = sipManager.getConfig().serverIp;
		            callSnapshot.groupState.flag = call.getRemotePort();
		            Message callinfoMsg = workerHandler.obtainMessage(1003, callSnapshot);
		            workerHandler.sendMessage(callinfoMsg);
		        }
        } else if (callState == LinphoneCall.State.OutgoingProgress) {
			// Only duplex calls (1, 10) report proceeding (1002), with time -1.
			int callType = call.getParamsCopy().getCallType();
			if (callType == 1
				|| callType == 10) {
				PubDefine.CallLog ci = new PubDefine.CallLog();
				ci.time = -1L;
				ci.groupState.name = sipManager.getConfig().serverIp;
				ci.groupState.flag = call.getRemotePort();
				ci.extra.payload = sipManager.getConfig().serverIp;
				ci.extra.port = ci.groupState.flag + 2;
				Message callinfoMsg = workerHandler.obtainMessage(1002, ci);
				workerHandler.sendMessage(callinfoMsg);
			}
        } else if (callState == LinphoneCall.State.CallEnd 
                || callState == LinphoneCall.State.Error) {
			// The release indication carries {call id, cause}. An id of 0 becomes -1, and an Error
			// with cause 0 becomes -3.
			long cause = callCache.getOperationCause();
			if (callState == LinphoneCall.State.Error  && cause == 0) {
				cause = -3;//other cause
			} 
        	long [] msg = new long[] {callCache.getCallId() == 0 ? -1 : callCache.getCallId(), cause};
        	Message callinfoMsg = workerHandler.obtainMessage(1006, msg);
			workerHandler.sendMessage(callinfoMsg);
        } else if (callState == State.CallUpdatedByRemote) {
			// A remote update of a live call carries a floor event. Cause 55 instead ends the call
			// through requestPttRequestFloor with cause 0.
			int event = callCache.getCurrentFloorEvent();
        	int cause = callCache.getOperationCause();
        	if (cause == 55) {
                requestPttRequestFloor(callCache.getCallId(), 0, null);
            } else {
            	// Events map as follows: 1 is floor grant (1011), 2 floor reject (1012), 3 release
            	// response (1014), 4 release indication (1015) and 5 speaker info (1010). Any
            	// other event is ignored.
            	switch (event) {
            	case 1:
            		{
            			// Closes the latency measurement that request 106 opens with StartTime.
            			PubDefine.PttLatency.endTime();
            			PttFloorInfo fi = new PttFloorInfo();
            			fi.floorState = callCache.getSpeakTimeout();
            			fi.callId = callCache.getCallId();
            			fi.speakerState.name = sipManager.getConfig().serverIp;
            			fi.speakerState.flag = call.getRemotePort();
            			fi.talkerInfo.payload = sipManager.getConfig().serverIp;
            			fi.talkerInfo.port = fi.speakerState.flag + 2;
            			Message callinfoMsg = workerHandler.obtainMessage(1011, fi);
            			workerHandler.sendMessage(callinfoMsg);
            		}
            		break;
            	case 2:
            		{
            	        long[] msg = new long[] {callCache.getCallId(), cause};
            			Message callinfoMsg = workerHandler.obtainMessage(1012, msg);
            			workerHandler.sendMessage(callinfoMsg);
            		}
            		break;
            	case 3:
            		{
            	        long[] msg = new long[] {callCache.getCallId(), cause};
            			Message callinfoMsg = workerHandler.obtainMessage(1014, msg);
            			workerHandler.sendMessage(callinfoMsg);
            		}
            		break;
            	case 4:
            		{
            	        long[] msg = new long[] {callCache.getCallId(), cause};
            			Message callinfoMsg = workerHandler.obtainMessage(1015, msg);
            			workerHandler.sendMessage(callinfoMsg);
            		}
            		
            		break;
            	case 5:
            		
        			SpeakerInfo be= callCache.buildAlertInfo();	
        			Message msgSpeaker = workerHandler.obtainMessage(1010, be);
        			workerHandler.sendMessage(msgSpeaker);
            		break;
            	default:
            		break;
            	}
        	}
        }
	}
	
	@Override
	public void onRegistrationChanged(LinphoneCore.RegistrationState state, String message) {
		// Turns SIP registration results into registerState, the alarms and regStateRegistrants
		// reports (1000). Progress, heartbeat and cause-26 paths return early without reporting.
		logDebug("onRegistrationStateChanged: state =" + state.toString());
		logDebug("onRegistrationStateChanged: message =" + message);
		int cause =0;
		registrationState = state.getValue();
		// Progress only marks the state unknown. The 15 s timeout stays armed.
		if (state.getValue() == LinphoneCore.RegistrationState.RegistrationProgress .getValue()) {
            registerState = -1;
		    return;
        } 
		// Any final state cancels the 15 s timeout and clears the in-flight flag, so initAccount
		// may run again.
		alarmManager.cancel(alarmIntent);
		MediaManager.getConfig().registerOpr = MediaManager.REGISTER_DONE;
		int newState;
		if (state.getValue() == LinphoneCore.RegistrationState.RegistrationOk.getValue()) {
			// Only the first OK after not being registered applies the server parameters. Repeated
			// OKs only restart the session timer.
			if (registerState != 1) {
                parseRegisterParams(message);
				logDebug ("jdoe postVersionInfo");
				
				logDebug("mGroupUpd=" + groupUpdateType);
				// For a GrpUpdate other than 1, a work group is preselected. With auto
				// registration, the first fast-call group (or "") is also set as the work group
				// number.
				if (groupUpdateType != 1) {
                    doSetPreWorkGroup();
                   	if (autoRegFlag) {
						ContactBase group = GroupDataProvider.getInstance().getFirstFastCall();
						String number = "";
						if (group != null) {
							number = group.getNumber();
						}
						GotaSystem.getInstance().setWorkGroupNumber(number);
					}
                }
				UpdateManager.getInstance(context).setServerAddress(otaIp, otaPort);
				UpdateManager.getInstance(context).checkNewVersion(false);
				checkXmppLoginState();
				heartbeatFailCount=0;
				MediaManager.getConfig().loggedIn = true;
				// From here re-registration follows the server lifetime, for example every 600 s
				// for LifeTime:600.
				registerTimer.resetInterval(lifeTimeMs);
				heartbeatTimer.startAlarm();
            }
            // Stopping then starting restarts the full 90 s session window.
            if (sessionTimer != null) {
            	sessionTimer.stop();
            }
            if (sessionTimer != null) {
            	sessionTimer.start();
            }
			registerFailCount=0;
			newState = 1;
        } else if (state.getValue() == LinphoneCore.RegistrationState.HeartbeatOk.getValue()) {
            // A heartbeat answer proves the session is alive: the session timer restarts, and
            // nothing is reported.
            if (sessionTimer != null) {
            	sessionTimer.stop();
            }
            if (sessionTimer != null) {
            	sessionTimer.start();
            }
            return;
        } else if (state.getValue() == LinphoneCore.RegistrationState.HeartbeatFailed.getValue()) {
            // Three failures since the last OK or clear force a new login: fail, fail, fail gives
            // count 3, which resets to 0 and calls scheduleRegister.
            heartbeatFailCount++;
            if (heartbeatFailCount == 3) {
                heartbeatFailCount = 0;
                MediaManager.getConfig().loggedIn = false;
                scheduleRegister();
            }
            return;
        } else if (state.getValue() == LinphoneCore.RegistrationState.RegistrationCleared.getValue() 
				|| state.getValue() == LinphoneCore.RegistrationState.RegistrationNone.getValue()) {
			// A cause is parsed only for RegistrationCleared. RegistrationNone always keeps cause
			// 0.
			if (sessionTimer != null) {
            	sessionTimer.stop();
            }
		    if (state.getValue() == LinphoneCore.RegistrationState.RegistrationCleared.getValue()) {
                cause = getRegisterCause(state, message);
            }
			MediaManager.getConfig().loggedIn = false;
			heartbeatFailCount=0;
			// Cause 26 quietly re-registers if the device was registered, and the state is not
			// reported.
			if (cause == 26) {
			    if (registerState == 1) {
			        scheduleRegister();
                }
                return;
			} 
		    // Cause 172 restarts from a full re-login with the state marked unknown.
		    if (cause == 172) {
		        logDebug("cause == 0xAC");
		        registerState = -1;
		        relogin2();
		        return;
		    }
		    logDebug("registerclear or registernone cause = " + cause);
		    // Any other non-zero clear cause detaches and stops automatic registration, so no
		    // alarm re-registers.
		    if (cause != 0) {
		       attachDone = false;
			   autoRegFlag = false;
		       releaseStreamListeners();
		    }	

            registerTimer.stopAlarm();
            heartbeatTimer.stopAlarm();
			newState = 0;
        } else {
			// Every other state counts as a registration failure.
			if (sessionTimer != null) {
            	sessionTimer.stop();
            }
			cause = getRegisterCause(state, message);
			MediaManager.getConfig().loggedIn = false;
			logDebug("registerfailed cause = " + cause);
			//不需要重试的原因值
			if (cause == 167 || cause == 168 
				|| cause == 175 || cause == 27 
				|| cause == 178) {
				// Causes 167, 168, 175, 27 and 178 are not retried. Registration then stays off
				// until requestPttRegister or setAttachDone re-attaches.
				registerTimer.stopAlarm();
				attachDone = false;
				autoRegFlag = false;
				registerFailCount=0;
			} else {
				// Retryable failures retry every 30 s, and the third one in a row starts relogin2.
				registerTimer.resetInterval(30000L);  
				registerFailCount++;
			}
			if (registerFailCount == 3) {
				registerFailCount = 0;
				registerState = -1;
				relogin2();	
			}
			newState = 0;
        }
		// Example: with registerState -1, a failure keeps -1 but still reports 1000 with its
		// cause. A later OK sets 1 and reports again, and a second identical failure from 0 is not
		// reported.
		if (newState != registerState) {
			if (registerState == -1) {
				if (newState == 1) {
					registerState = 1;
				}
			} else {
				registerState = newState;
			}
			
			Message callinfoMsg = workerHandler.obtainMessage(1000);
			callinfoMsg.arg1 = cause;
			callinfoMsg.obj = state;
			workerHandler.sendMessage(callinfoMsg);
		}
	}
	
	public void  setPhoneActiveState(boolean active) {
		logDebug("setPhoneActiveState  do noting ");

	}
	
	@Override
	public void onResultReported(boolean isConnected, String localIP) {
		// Reacts to data-link changes. Nothing happens unless EchatConfig's isPakistan check and
		// LTE work mode pass, and an unchanged IP is ignored.
		logDebug("onNetworkStateChanged  isConnected= " + isConnected + " ip=" + localIP + ", mLastLocalIP= " + localIp);
	    if (!EchatConfig.getInstance().isPakistan(context)) {
	        logDebug("checkOperatorInfo");
	        return;
	    }
	    if (!DeviceInfo.getInstance().isLteWorkMode(context)) {
	        logDebug("is not minotia group,do noting");
	        return;
	    }
	    if (TextUtils.equals(localIP, localIp)) {
	        return;
	   	} 
	    // The new address, or null, is stored in setting 38. Any pending login timeout is dropped
	    // because the old session is gone.
	    GotaSettings.getInstance().setStringSetting(38, localIP);
	   	alarmManager.cancel(alarmIntent);
	   	registerState = -1;
	   	ConnectMsg msg = new ConnectMsg();
	    // A new connected address re-logs in and resets the keep-alive. A disconnect clears
	    // localIp and logs out, and both cases are announced to unsolicitedRegistrants.
	    if (isConnected && localIP != null) {
	        MediaManager.getConfig().loggedIn = false;
	        localIp = localIP;
	        relogin2();
	        resetNatSession();
	        msg.set(1, localIp);
	    } else {
	        localIp = null;
	        msg.set(0, localIp);
	        releaseStreamListeners();
	    }

	   	if (unsolicitedRegistrants != null) {
	        unsolicitedRegistrants.notifyResult(new AsyncResult(null, msg, null));
	    }
	    if (wakeLock != null) {
	        wakeLock.acquire(1500L);
	    }

	}
	
	/**
	 * Starts an outgoing call. It returns false while the cached call is still ringing in, and
	 * true once the invite is handed to the SIP manager.
	 */
	public boolean setupNewCall(String callTo, String password, int callType,
			int prio, String groupName, GroupState talkerInfo, Extra speakerInfo,
			String webRTCAddr, Message msg) {
		if (callCache.getCallState() != null
		        && callCache.getCallState() == State.IncomingReceived) {
		    logDebug("new outgoint but now incoming new call");
		    return false;
		}
		// The invite is built on a fresh converter. callCache only receives the listener data and
		// takes the call over through onCallStateChanged2.
		CallMessageConverter newCall = new CallMessageConverter();
		newCall.setupNewCall(callTo, password, callType, prio, groupName, talkerInfo, speakerInfo, webRTCAddr);
		callCache.setListeners(talkerInfo, speakerInfo);
		sipManager.inviteAddress(newCall);
		return true;
	}
	
	public String  getSipAccountName() {
		return GotaSettings.getInstance().getUserNumber();
	}

	public String getLocalNumber() {
		return getSipAccountName();
	}

	public boolean requestPttCall(String callTo, String password, int callType,
			int prio, String groupName, GroupState talkerInfo, Extra speakerInfo,
			String webRTCAddr, Message msg) {
		return setupNewCall(callTo, password, callType, prio, groupName, talkerInfo, speakerInfo, webRTCAddr, msg);
	}

	/**
	 * Both this and requestPttAnswerDuplexCall end in request 106, which runs requestFloorAsync on
	 * the cached call.
	 */
	public void requestFloor(long callId, GroupState talkerInfo, Extra speakerInfo, Message result) {
		requestPttAnswerDuplexCall(callId, talkerInfo, speakerInfo, result);
	}

	/**
	 * Posts 107, which the worker carries out as a floor release on the cached call.
	 */
	public void requestFloorRelease(long callId, int cause, Message result) {
		// Only the cached call's id is accepted, and the cause travels in arg1 of message 107.
		if (callId ==  callCache.getCallId()) {
			Message callinfoMsg = workerHandler.obtainMessage(107);
			callinfoMsg.arg1 = cause;
			workerHandler.sendMessage(callinfoMsg);
		} else {
			logDebug("callid=" + callId + "error");
		}
	}

	/**
	 * Delegates to requestPttCallConfirmAck, which only logs.
	 */
	public void requestMediaUpdate(long callId, GroupState talkerInfo, Extra speakerInfo, Message result) {
		requestPttCallConfirmAck(callId, talkerInfo, speakerInfo, result);
	}

	public void notifyCallState(int callState, Object response) {
		requestSetCallState(callState, response);
	}

	/**
	 * Delegates to requestSwitchCall, which only logs.
	 */
	public void stopRecord(String number, Object pdu) {
		requestSwitchCall(number, pdu);
	}

	public void cancelSwitchCall(Object pdu) {
		requestCancelSwitchCall(pdu);
	}

	/**
	 * The media IP of the ECM data link; a known IP is replaced.
	 */
	public void setLocalIpAddress(String ip) {
		// A null IP is ignored, so it cannot clear a known address. onResultReported handles
		// disconnects.
		if (ip != null) {
			localIp = ip;
		}
	}

	@Override
	public void onSizeChanged(int width, int height) {
		logDebug("onSizeChanged " + width + "x" + height);
	}

	/**
	 * Result of an emergency alarm: 0 success, -1 failure, -10 anything else.
	 */
	@Override
	public void onCodeReceived(int code) {
		// Forwarded through uiHandler, so the SIP manager's stream listeners are called on that
		// handler's thread.
		logDebug("onEmergAlarmResult " + code);
		notifyStreamListeners(code);
	}

	/**
	 * Each registerFor… or register…Handler method adds to a list that processUnsolicited
	 * notifies. The list names, not the method names, show which event each one receives.
	 */
	public void registerForRegState(Handler h, int what, Object obj) {
		regStateRegistrants.register(h, what, obj);
	}

	public void registerForGroupInfo(Handler h, int what, Object obj) {
		groupInfoRegistrants.register(h, what, obj);
	}

	public void registerForAddrBookInfo(Handler h, int what, Object obj) {
		addrBookInfoRegistrants.register(h, what, obj);
	}

	public void registerForUserInfoUpdate(Handler h, int what, Object obj) {
		userInfoUpdateRegistrants.register(h, what, obj);
	}

	public void registerForGroupMemberInfo(Handler h, int what, Object obj) {
		queryResultListener.register(h, what, obj);
	}

	public void registerForAlarmMessage(Handler h, int what, Object obj) {
		alarmMessageRegistrants.register(h, what, obj);
	}

	public void registerForGpsInfoReport(Handler h, int what, Object obj) {
		gpsInfoReportRegistrants.register(h, what, obj);
	}

	public void registerForImei(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerForProdTest(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerForModemVersion(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerForEmciDetail(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerForLtelcState(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerForAtTimeout(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	// Call indications for LteCallTracker: what = the event + 100 (EventNames).
	public void registerCallProceedHandler(Handler h, int what, Object obj) {
		callProceedRegistrants.register(h, what, obj);
	}

	public void registerCallAlertHandler(Handler h, int what, Object obj) {
		alertingRegistrants.register(h, what, obj);
	}

	public void registerCallOrigRspHandler(Handler h, int what, Object obj) {
		callRspRegistrants.register(h, what, obj);
	}

	public void registerCallRlsRspHandler(Handler h, int what, Object obj) {
		callReleaseRspRegistrants.register(h, what, obj);
	}

	public void registerCallRlsIndHandler(Handler h, int what, Object obj) {
		callReleaseIndRegistrants.register(h, what, obj);
	}

	public void registerPrivCallIncomeHandler(Handler h, int what, Object obj) {
		privateCallReqRegistrants.register(h, what, obj);
	}

	/**
	 * Receives duplex call connected (1008), not floor requests.
	 */
	public void registerFloorRequestHandler(Handler h, int what, Object obj) {
		duplexCallConnectedRegistrants.register(h, what, obj);
	}

	public void registerGroupCallIndHandler(Handler h, int what, Object obj) {
		groupCallIndRegistrants.register(h, what, obj);
	}

	public void registerFloorInfoHandler(Handler h, int what, Object obj) {
		floorInfoRegistrants.register(h, what, obj);
	}

	/**
	 * Receives floor grant (1011).
	 */
	public void registerCallNotifyHandler(Handler h, int what, Object obj) {
		floorGrantRegistrants.register(h, what, obj);
	}

	public void registerFloorRejectHandler(Handler h, int what, Object obj) {
		floorRejectRegistrants.register(h, what, obj);
	}

	/**
	 * Receives floor wait (1013), whose payload is the cached call id.
	 */
	public void registerFloorReleaseHandler(Handler h, int what, Object obj) {
		floorWaitRegistrants.register(h, what, obj);
	}

	/**
	 * Receives floor release response (1014).
	 */
	public void registerFloorAckHandler(Handler h, int what, Object obj) {
		floorReleaseRspRegistrants.register(h, what, obj);
	}

	/**
	 * Receives floor release indication (1015).
	 */
	public void registerFloorDeprivedHandler(Handler h, int what, Object obj) {
		floorReleaseIndRegistrants.register(h, what, obj);
	}

	/**
	 * Receives floor timeout (1016), whose payload is int[]{arg1}.
	 */
	public void registerCallMessageHandler(Handler h, int what, Object obj) {
		floorTimeoutRegistrants.register(h, what, obj);
	}

	/**
	 * Receives busy alert (1017) with a NumberEntry.
	 */
	public void registerSelfCallHandler4(Handler h, int what, Object obj) {
		busyAlertRegistrants.register(h, what, obj);
	}

	/**
	 * These handlers share modemRegistrants, which processUnsolicited does not notify.
	 */
	public void registerCallCommandHandler(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerCallStateHandler(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerHighGroupCallIncomeHandler(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerSelfCallHandler2(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}

	public void registerSelfCallHandler3(Handler h, int what, Object obj) {
		modemRegistrants.register(h, what, obj);
	}
	
	/**
	 * Posts what 5 to uiHandler, which passes the result to the SIP manager's stream listeners.
	 */
	public void notifyStreamListeners(int result) {
		Message msg = new Message();
		msg.what = 5;
		msg.arg1  = result; 
		uiHandler.sendMessage(msg);
		
	}
	
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs this object.
	 */
	Handler uiHandler = new Handler()
	{
		
		 @Override
		 public void handleMessage(android.os.Message msg) {
			 logDebug("msg.what = " + msg.what);
			 switch (msg.what) {
			 case 5:
				int res = msg.arg1;
				sipManager.notifyStreamListeners(res);
				break;
			default:
				break;
			 
			 }
         }
		
	};
	
	
	
	
	@Override
	public void requestPttRegister(
			int mode,
			Message result
			) {
		// Starts registration from a clean state: logged out and state unknown. The account is
		// loaded unless a registration is already in flight.
		MediaManager.getConfig().loggedIn = false;
		registerState = -1;
		if (MediaManager.getConfig().registerOpr != MediaManager.REGISTER_DOING) {
			logDebug("requestPttRegister  not logining  initAccount");
			initAccount();
		}
		attachDone = true;
		autoRegFlag = GotaSystem.getAutoRegFlag();
		logDebug("requestPttRegister mLastLocalIp " + localIp);
		// Tries to learn the IP first, because registration cannot go on without one.
		checkLocalIp();
		// Without an IP, RegistrationNone with cause 0 is reported, and registration resumes when
		// onResultReported delivers an address.
		if (localIp == null) {
			Message callinfoMsg = workerHandler.obtainMessage(1000);
	        callinfoMsg.arg1 = 0;
	        callinfoMsg.obj = LinphoneCore.RegistrationState.RegistrationNone;
	        workerHandler.sendMessage(callinfoMsg);
		} else {
			// Request 100 logs in on the worker only when mode is 1.
			resetNatSession();
			Message callinfoMsg = workerHandler.obtainMessage(100);
	        callinfoMsg.arg1 = mode;
	        callinfoMsg.obj = result;
	        workerHandler.sendMessage(callinfoMsg);
		}
		
	}
	
	
	@Override
	public void requestPttEndCall(
			long callId,
			int cause,
			Message result		
			) {
		// Ends the cached call with the cause, as requestPttRequestFloor does; a parked call is
		// declined.
		if (callId ==  callCache.getCallId()) {
			endCall(callCache.getCurrentCall(), cause);
		} else if (incomingCall != null && callId == incomingCall.getParamsCopy().getOnlineCallID()) {
			declineCall3(incomingCall, cause);
		} else {
			logDebug("callid=" + callId + "error");
		}
		
	}
	
	@Override
	public void requestPttCallConfirm(
	        long callId,
            PubDefine.GroupState talkerInfo,
            PubDefine.Extra speakerInfo,
            Message result
            ) {
	    // Accepts whatever call callCache holds. callId and the listener data are not checked.
	    Message callinfoMsg = workerHandler.obtainMessage(104);
	    workerHandler.sendMessage(callinfoMsg);
	}
	
	@Override
	public void requestLteSysInfo(Message response) {
		logDebug("requestLteSysInfo  do noting ");
	}
	
	@Override
	public void onStreamSent(InputStream inputStream, int type){
		// Address book arrives in chunks under addrBookLock. Each chunk cancels the pending commit
		// (event 4) and posts a new one, so only the last chunk commits.
		Log.d(TAG, "onAddrBookInfoChanged type = " + type);
		synchronized (addrBookLock) {
			Log.d(TAG, "mAddrBookInfoCathe:" + addrBookCache);
			workerHandler.removeMessages(4);
			// A new update starts from a cleared list. Type 1 seeds it with the stored entries,
			// and other types start empty.
			if (addrBookUpdated) {
				addrBookCache.entries.clear();
				if (type == 1) {
					addrBookCache.entries = LteAddrBookReader.readAllEntries(context);
				}
				addrBookCache.entryCount = addrBookCache.entries.size();
			}
			
			// The parser returns whether the book is complete. An exception leaves addrBookUpdated
			// unchanged.
			try {
				addrBookUpdated = ContactsParser.parseContacts(inputStream, addrBookCache);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Complete books commit after 1 s. Incomplete ones commit after 2 s unless another
			// chunk arrives first.
			if (addrBookUpdated) {
				Log.d("jdoe", "onAddrBookInfoChanged update finished");
				workerHandler.sendEmptyMessageDelayed(4, 1000L);
			} else {
				workerHandler.sendEmptyMessageDelayed(4, 2000L);
			}
		}
	}	
		
	public void requestQueryLteLock(Object response) {
		logDebug("requestQueryLteLock  do noting ");
	}
	
	/**
	 * Posts request 116 with the alarm text for sendEmergAlarmAsync.
	 */
	public void sendEmergAlarm(String arg1) {
		Message message = workerHandler.obtainMessage(116, new String[] {arg1});
		workerHandler.sendMessage(message);
	}
	
	public void requestSendAtCommand(String command,Object response){
		logDebug("requestSendAtCommand  do noting ");

	}
	
	/**
	 * Posts request 112 with old and new password, in that order.
	 */
	public void  modifyUserPassword(String oldPassword, String newPassword) {
		Message message = workerHandler.obtainMessage(112, new String[] {oldPassword, newPassword});
		workerHandler.sendMessage(message);

	}
	
	/**
	 * Only sets the flag. No login is started here.
	 */
	public void  setAttachDone(boolean isDone) {
		attachDone = isDone;
	}
	
	/**
	 * Teardown order: listeners, alarms and receivers first, so no callback posts new work. Then
	 * pending worker messages are dropped and the looper quits, and the SIP manager is disposed
	 * last.
	 */
	public void dispose() {
		logDebug("dispose");
		sipManager.removeStatusListener(this);
		sipManager.clearDisplayListener();
		registerTimer.stopAlarm();
		heartbeatTimer.stopAlarm();
		alarmManager.cancel(alarmIntent);
		registerTimer.unregister();
		heartbeatTimer.unregister();
		sessionTimer.stop();
		try {
		    context.unregisterReceiver(registerTimeoutReceiver);
		} catch (IllegalArgumentException e) {
		    logDebug("recever not register");
		}
		workerHandler.removeCallbacksAndMessages(null);
		if (workerHandler.getLooper() != null) {
			workerHandler.getLooper().quit();
		}
		sipManager.dispose();
	}
	
	
	@Override
	public void requestPttDeRegister(
			int mode,
			Message result
			) {
		// All alarms stop before request 101 is posted, so none can re-login. The worker logs out
		// only when mode is 0.
		logDebug("requestPttDeRegister ");
		registerTimer.stopAlarm();
		heartbeatTimer.stopAlarm();
		alarmManager.cancel(alarmIntent);
		MediaManager.getConfig().loggedIn = false;
		attachDone = false;
		registerState = -1;                                 //reg off
		Message callinfoMsg = workerHandler.obtainMessage(101);
		callinfoMsg.arg1 = mode;
		callinfoMsg.obj = result;
		workerHandler.sendMessage(callinfoMsg);
		
	}
	
	@Override
	public void requestPttAnswerDuplexCall(
			long callId,
			GroupState talkerInfo,
			Extra speakerInfo,
			Message result
	        ) {
		// Only the cached call is answered. Its listener data is set before 106 requests the
		// floor.
		if (callId ==  callCache.getCallId()) {
			Message callinfoMsg = workerHandler.obtainMessage(106);
			callCache.setListeners(talkerInfo, speakerInfo);
			workerHandler.sendMessage(callinfoMsg);
		} else {
			logDebug("callid=" + callId + "error");
		}
		
		
	}
	
	
	
	@Override
	public void requestPttReadGroupInfo(
			Message result
	        ) {
		logDebug("requestPttReadGroupInfo  do noting ");
	}
	
	
	
	public void queryStunInfo(Object result) {
		logDebug("requestPttQueryStunInfo  do noting ");
	}
	
	
	/**
	 * Posts request 115 with the address and port name, in that order.
	 */
	public void sendGbCode(String address,String portName) {
		Message message = workerHandler.obtainMessage(115, new String[] {address, portName});
		workerHandler.sendMessage(message);
	}

	/**
	 * Runs on the worker. Each event goes to its RegistrantList with the payload as the
	 * AsyncResult result, and event names are in getEventName.
	 */
	protected void processUnsolicited(Message message) {
		switch (message.what) {
		case 1000:
			{
				int arg1 = message.arg1;
				LinphoneCore.RegistrationState state = (LinphoneCore.RegistrationState) message.obj;
				// The registration report combines the SIP state with the parsed cause (arg1) into
				// a Config.
				PubDefine.Config status = new RegistrationInfoBuilder(state, arg1).buildInfo();
				if (regStateRegistrants != null) {
					regStateRegistrants.notifyResult(new AsyncResult(null, status, null));
				}
				break;
			}
		case 1001:
			if (groupInfoRegistrants != null) {
				groupInfoRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1002:
			if (callProceedRegistrants != null) {
				callProceedRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1003:
			if (alertingRegistrants != null) {
				alertingRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1004:
			if (callRspRegistrants != null) {
				callRspRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1005:
			if (callReleaseRspRegistrants != null) {
				callReleaseRspRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1006:
			if (callReleaseIndRegistrants != null) {
				callReleaseIndRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1007:
			if (privateCallReqRegistrants != null) {
				privateCallReqRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1008:
			if (duplexCallConnectedRegistrants != null) {
				duplexCallConnectedRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1009:
			if (groupCallIndRegistrants != null) {
				groupCallIndRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1010:
			if (floorInfoRegistrants != null) {
				floorInfoRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1011:
			if (floorGrantRegistrants != null) {
				floorGrantRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1012:
			if (floorRejectRegistrants != null) {
				floorRejectRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1013:
			{
				// Floor wait carries the current cached call id, not message.obj.
				long callId = callCache.getCallId();
				if (floorWaitRegistrants != null) {
					floorWaitRegistrants.notifyResult(new AsyncResult(null, new long[] {callId}, null));
				}
				break;
			}
		case 1014:
			if (floorReleaseRspRegistrants != null) {
				floorReleaseRspRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1015:
			if (floorReleaseIndRegistrants != null) {
				floorReleaseIndRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1016:
			{
				// Floor timeout carries the message's arg1 wrapped as int[].
				int arg1 = message.arg1;
				if (floorTimeoutRegistrants != null) {
					floorTimeoutRegistrants.notifyResult(new AsyncResult(null, new int[] {arg1}, null));
				}
				break;
			}
		case 1017:
			if (busyAlertRegistrants != null) {
				busyAlertRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1018:
			{
				Log.d(TAG, "nihaoya");
				if (addrBookInfoRegistrants != null) {
					addrBookInfoRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
				}
				break;
			}
		case 1050:
			// STUN events carry no payload.
			if (stunUpdateRegistrants != null) {
				stunUpdateRegistrants.notifyResult(new AsyncResult(null, null, null));
			}
			break;
		case 1051:
			if (stunInfoReportRegistrants != null) {
				stunInfoReportRegistrants.notifyResult(new AsyncResult(null, null, null));
			}
			break;
		case 1052:
			if (gpsInfoReportRegistrants != null) {
				gpsInfoReportRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1053:
			logDebug("UserInfoUpdateResponse");
			if (userInfoUpdateRegistrants != null) {
				userInfoUpdateRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		case 1054:
			{
				// {message, group number, response type}
				String[] info = (String[]) message.obj;
				// Member data is parsed on the worker. arg1 is the query type and arg2 the cause
				// from onEventReceived.
				parseGroupMemberInfo(info[0], info[1], info[2], message.arg1, message.arg2);
				break;
			}
		case 1055:
			logDebug("alarmMessageReport");
			if (alarmMessageRegistrants != null) {
				logDebug("alarmMessageReport enter");
				alarmMessageRegistrants.notifyResult(new AsyncResult(null, message.obj, null));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts request 109. The worker casts the object to GpsReportInfoUtils.GpsInfo before queuing
	 * it.
	 */
	public void reportGpsInfo(Object info) {
		Message message = workerHandler.obtainMessage(109, info);
		workerHandler.sendMessage(message);
	}

	/**
	 * Null or empty addresses are not announced.
	 */
	public void notifyEcmDataConnect(String ip) {
		if (!TextUtils.isEmpty(ip)) {
			Log.i("LTERIL", "notifyECMDataConnect() ip=" + ip);
			ConnectMsg msg = new ConnectMsg();
			msg.set(1, ip);
			if (unsolicitedRegistrants != null) {
				logDebug("mDataConnectRegistrants notifyECMDataConnect()");
				unsolicitedRegistrants.notifyResult(new AsyncResult(null, msg, null));
			}
		}
	}

	/**
	 * Runs requests on the worker in posting order, and most of them go to the SIP manager's
	 * methods with callCache.
	 */
	protected void processRequest(Message message) {
		int what = message.what;
		switch (what) {
		case 100:
			// Mode 1 logs in, and any other mode only records the request.
			if (message.arg1 == 1) {
				scheduleRegister();
			}
			break;
		case 101:
			// Mode 0 logs out, and any other mode leaves the SIP session.
			if (message.arg1 == 0) {
				releaseStreamListeners();
			}
			break;
		case 102:
			sipManager.inviteCall(callCache);
			break;
		case 103:
			{
				int cause = message.arg1;
				// With no current call, a release indication with cause 0 is reported instead, so
				// the caller still sees the call end. An id of 0 is sent as -1.
				if (callCache.getCurrentCall() == null) {
					long[] msg = new long[2];
					long callId = callCache.getCallId();
					msg[0] = callId == 0L ? -1L : callId;
					msg[1] = 0L;
					Message callinfoMsg = workerHandler.obtainMessage(1006, msg);
					workerHandler.sendMessage(callinfoMsg);
					break;
				}
				LinphoneCall call = (LinphoneCall) message.obj;
				call.setCallCause(cause);
				sipManager.terminateCallAsync(call);
				break;
			}
		case 104:
			sipManager.acceptCallAsync(callCache);
			break;
		case 106:
			// Opens the PTT latency measurement that floor grant closes.
			PubDefine.PttLatency.StartTime();
			sipManager.requestFloorAsync(callCache);
			break;
		case 107:
			sipManager.releaseFloorAsync(callCache);
			break;
		case 109:
			sipManager.queueGpsReport((GpsReportInfoUtils.GpsInfo) message.obj);
			break;
		case 110:
			sipManager.setWorkGroupNumber((String) message.obj);
			break;
		case 111:
			sipManager.modifyUserName2((String) message.obj);
			break;
		case 112:
			{
				String[] args = (String[]) message.obj;
				sipManager.modifyPassword(args[0], args[1]);
				break;
			}
		case 113:
			{
				String[] args = (String[]) message.obj;
				sipManager.queryGroupMemberAsync(args[0], args[1], args[2]);
				break;
			}
		case 114:
			{
				LinphoneCall call = (LinphoneCall) message.obj;
				call.setCallCause(message.arg1);
				sipManager.declineCallAsync(call);
				break;
			}
		case 115:
			{
				String[] args = (String[]) message.obj;
				sipManager.sendGbCodeAsync(args[0], args[1]);
				break;
			}
		case 116:
			sipManager.sendEmergAlarmAsync(((String[]) message.obj)[0]);
			break;
		default:
			logDebug("unhandled event " + what);
			break;
		}
	}
	
	 /**
	  * Read from settings on each call, so an upgrade started elsewhere takes effect at the next
	  * incoming call.
	  */
	 public boolean isUpgrading() {
		return settings.getBoolean("upgrading", false);
	}
	
	/**
	 * Stops every alarm and detaches, so neither the register nor the timeout path logs in again
	 * until re-attached.
	 */
	public void cancelRegisterTimer() {
		logDebug("cancleRegisterTimer");
		if (registerTimer != null) {
			registerTimer.stopAlarm();
		}
		heartbeatTimer.stopAlarm();
		alarmManager.cancel(alarmIntent);
		sessionTimer.stop();
		attachDone = false;
		
	}
	
	
	public void requestCheckNewVersion() {
		logDebug("requestCheckNewVersion");
		UpdateManager.getInstance(context).checkNewVersion(false);
	}
	
	/**
	 * Replays the parked call's state through onCallStateChanged2 now that the earlier call has
	 * gone, then forgets the parked call.
	 */
	public void acceptNewPrivateCall(){
		logDebug("acceptNewPrivateCall");
		if (incomingCall == null || incomingCallState == null) {
			return;
		}
		onCallStateChanged2(incomingCall, incomingCallState, incomingCallMessage); 
		incomingCall = null;
        incomingCallState = null; 
 		incomingCallMessage = null;
	}
	
	/**
	 * Reflects the loggedIn flag that registration, heartbeat failures and timeouts maintain.
	 */
	public boolean isRegisterOk() {
		MediaManager.RegisterInfo info = MediaManager.getConfig(); 
		return info != null && info.loggedIn;
	}
	
	public int getGroupUpdateType() {
		return groupUpdateType;
	}
	
	/**
	 * Returns null unless the cached call is still ringing in. The logged "callid" is the CallLog
	 * time field.
	 */
	public CallLog getInComingCallInfo() {
	    CallLog ce = null;
	    if (callCache != null && callCache.getCallState() == LinphoneCall.State.IncomingReceived) {
			ce = callCache.buildMediaInfo();
			logDebug("getInComingCallInfo callid = " + ce.time);
			logDebug("getInComingCallInfo calltype = " + ce.type);
		}
	    return ce;
	}
	
	/**
	 * The work group named by the server (WorkGMDN) is used if it is a known group. Otherwise the
	 * first fast-call group is used, or "" if none exists.
	 */
	public void  doSetPreWorkGroup() {
		logDebug("doSetPreWorGroup() begin mWorkGroupFromPDS = " + workGroupFromPds);
		String number;
	    GroupDataProvider prd = GroupDataProvider.getInstance();
        GotaSystem gs = GotaSystem.getInstance();
        if (prd == null || gs == null) {
            return;
        }
        String rightNumber = workGroupFromPds;
        GroupContact group = prd.getGroupByNumber((CharSequence) rightNumber);
        if (group != null) {
            number = rightNumber;
        } else {
            ContactBase callGroup = prd.getFirstFastCall();
            if (callGroup == null) {
                number = "";
            } else {
                number = callGroup.getNumber();
            }
        }
        logDebug("doSetPreWorGroup() groupNumber=" + number);
        prd.setFastCallGroup(number, 0);
	}

    @Override
    public void onSessionUpdated(String msg, String osdmsg) {
        // Handles the answer to a user-info change or the server's user settings. The result is
        // reported as 1053 with int[]{oprType, result}.
        logDebug("onUserInfoReceived");
        String name = "";
        int oprType = 0;
        int result = 0;
        int frequency = 0;
        String sign = "OprType=";
        // The OprType field is read from osdmsg. All other fields are read from msg.
        int pos = osdmsg.indexOf(sign);
        // Without OprType nothing is reported. An unparseable value also returns without a report.
        if (pos < 0) {
            logDebug("not find OprType");
            return;
        } else {
            int start  = pos + sign.length();
            String operStr = null;
            int next = osdmsg.indexOf(';', start);
            if (next >= 0) {
                operStr = osdmsg.substring(start, next);
            } else if (start < osdmsg.length()) {
                operStr = osdmsg.substring(start);
            }
            try {
                oprType = Integer.parseInt(operStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            logDebug("receive msg " + msg);
            switch (oprType) {
            case 0:
                // OprType 0 carries Name, Permission, Frequency and HighPrecision fields. Each
                // value runs to the next ';' or the end.
                sign = "Name=";
                pos = msg.indexOf(sign);
                if (pos >= 0) {
                    int start2 = pos + sign.length();
                    int next2 = msg.indexOf(';', start2);
                    if (next2 >= 0) {
                        name = msg.substring(start2, next2);
                    } else if (start2 < msg.length()) {
                        name = msg.substring(start2);
                    }
                }

                sign = "Permission=";
                pos = msg.indexOf(sign);
                CharSequence pm= "";
                if (pos >= 0) {                  
                    int start2 = pos + sign.length();
                    int next2 = msg.indexOf(';', start2);
                    if (next2 >= 0) {
                        pm = msg.substring(start2, next2);
                    } else if (start2 < msg.length()) {
                        pm = msg.substring(start2);
                    }
                }

                // An empty Frequency means 0, which leaves the stored GPS frequency alone. An
                // unparseable value returns without a report.
                sign = "Frequency=";
                pos = msg.indexOf(sign);
                if (pos >= 0) {                  
                    int start2 = pos + sign.length();
                    int next2 = msg.indexOf(';', start2);
                    String temp = "";
                    if (next2 >= 0) {
                        temp = msg.substring(start2, next2);
                    } else if (start2 < msg.length()) {
                        temp = msg.substring(start2);
                    }
                    try {
                        if (TextUtils.isEmpty(temp)) {
                            frequency = 0;
                        } else {
                            frequency = Integer.parseInt(temp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                }

                sign = "HighPrecision=";
                CharSequence highPrecision = "";
                pos = msg.indexOf(sign);
                if (pos >= 0) {
                    int start2 = pos + sign.length();
                    int next2 = msg.indexOf(';', start2);
                    if (next2 >= 0) {
                        highPrecision = msg.substring(start2, next2);
                    } else if (start2 < msg.length()) {
                        highPrecision = msg.substring(start2);
                    }
                }

                logDebug("usr_name:" + name);
                // An empty name falls back to the user number, so setting 43 always gets a value
                // here.
                if (!TextUtils.isEmpty(name)) {
                    GotaSettings.getInstance().setStringSetting(43, name);
                } else {
                    String s = GotaSettings.getInstance().getUserNumber();
                    GotaSettings.getInstance().setStringSetting(43, s);
                }
                // A permission shorter than 11 characters skips the permission, frequency and
                // tracking updates. The 1053 report is still sent.
                if (!TextUtils.isEmpty(pm) && pm.length() < 11) {
                    logDebug("permission length error");
                    break;
                }   
                if (!TextUtils.isEmpty(pm)) {
                    String s = pm.toString();
                    // The permission string is stored reversed: "01000000000" becomes
                    // "00000000010".
                    s = new StringBuffer(s).reverse().toString();
                    PermissionState.getInstance().setPermission(s);
                }
                if (frequency != 0) {
                    PermissionState.getInstance().setGpsFrequency(frequency);
                }
                logDebug("highPrecision " + highPrecision);
                if (!TextUtils.isEmpty(highPrecision)) {
                    PermissionState.getInstance().setTrackingEnabled(highPrecision.toString());
                }
                // The location listener receives the GPS permission, the tracking flag and the
                // frequency in milliseconds, so 30 becomes 30000. The changed marker is then
                // cleared.
                if (registerListener != null) {
                    registerListener.onLocationChanged(PermissionState.getInstance().isGpsAllowed(),
                            PermissionState.getInstance().getTrackingEnabled(),
                            PermissionState.getInstance().getGpsFrequency() * 1000);
                    PermissionState.getInstance().clearChanged();                   
                }
                break;
            case 1:
            case 2:
                // For OprType 1 and 2, the cause is read from "Cause=" to the end of msg, not up
                // to a ';'. A parse error returns without a report.
                sign = "Cause=";
                pos = msg.indexOf(sign);
                if (pos >= 0) {
                    String cause = msg.substring(pos + sign.length());
                    try {
                        result = Integer.parseInt(cause);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                break;
            default: 
            }
            // Other OprType values are reported with result 0.
            workerHandler.sendMessage(workerHandler.obtainMessage(1053, new int[]{oprType, result}));
        }
        
	}

    @Override
    public void onEventReceived(String msg, String osdmsg) {
        // Answer to a member query. QryType, Cause, GDN and RepType are read from osdmsg, and msg
        // is passed on untouched as the member data.
        Log.d(TAG, "--onGroupMemberInfoReceived--msg:" + msg + "--param:" + osdmsg);
        String qryType = "QryType=";
        // Fields are read from osdmsg, and msg carries the member data itself.
        int pos = osdmsg.indexOf(qryType);
        if (pos < 0) {
            logDebug("not find QryType");
            return;
        } else {
            int start = pos + qryType.length();
            int next = osdmsg.indexOf(';', start);
            int type = 0;
            // A missing or bad QryType value leaves type 0.
            try {
                if (next < 0) {
                    type = Integer.parseInt(osdmsg.substring(start));
                } else if (start < next){
                    type = Integer.parseInt(osdmsg.substring(start, next));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A bad Cause value leaves 0. For example, "QryType=2;Cause=0;GDN=123;RepType=1" gives
            // type 2, cause 0, group "123" and extra "1".
            int cause = 0;
            String mark = "Cause=";
            pos = osdmsg.indexOf(mark);
            if (pos >= 0) {
                start = pos + mark.length();
                next = osdmsg.indexOf(';', start);
                try {
                    if (next < 0) {
                        cause = Integer.parseInt(osdmsg.substring(start));
                    } else if (start < next){
                        cause = Integer.parseInt(osdmsg.substring(start, next));
                    }
                    if (cause != 0) {
                        logDebug("member query err " + cause);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String groupNumber = null;
            String sign1 = "GDN=";
            pos = osdmsg.indexOf(sign1);
            if (pos >= 0) {
                start = pos + sign1.length();
                next = osdmsg.indexOf(';', start);
                if ( next < 0) {
                    groupNumber = osdmsg.substring(start);
                } else if (start < next) {
                    groupNumber = osdmsg.substring(start, next);
                }
            }
            String extra = null;
            String sign2 = "RepType=";
            pos = osdmsg.indexOf(sign2);
            if (pos >= 0) {
                start = pos + sign2.length();
                next = osdmsg.indexOf(';', start);
                if ( next < 0) {
                    extra = osdmsg.substring(start);
                } else if (start < next) {
                    extra = osdmsg.substring(start, next);
                }
            }
            // The type and cause ride in arg1 and arg2, and the strings in the order
            // parseGroupMemberInfo expects.
            workerHandler.sendMessage(workerHandler.obtainMessage(1054, type, cause, new String [] {msg, groupNumber, extra}));
        }

    }

    @Override
    public void onStreamReceivedWithLength(InputStream data, int type) {
        // Group info arrives in chunks under groupInfoLock. Each chunk cancels the pending commit
        // (event 1) and schedules a new one.
        Log.d(TAG, "onGroupInfoChanged type = " + type);
            synchronized (groupInfoLock) {
                Log.d(TAG, "mGroupInfoCathe:" + groupInfoCache);
                workerHandler.removeMessages(1);
                // Marks group-update state 3 in GotaSystem while chunks are being received.
                GotaSystem.getInstance().setGroupUpdateState(3);
                // A new update starts from a cleared list. Type 1 seeds it with the stored system
                // groups, and count follows the seeded size.
                if (groupInfoUpdated) {
                    groupInfoCache.groups.clear();
                    if (type == 1) {
                        groupInfoCache.groups = LteSystemGroupReader.getSystemGroups(context);
                    }
                    groupInfoCache.count = groupInfoCache.groups.size();
                    Log.d(TAG, "count:" + groupInfoCache.count);
                }

                try {
                    // An exception from the parser leaves groupInfoUpdated unchanged.
                    groupInfoUpdated = ContactsParser.parseGroups(data, groupInfoCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A complete parse commits at once, unlike the address book's 1 s delay. An
                // incomplete one waits 2 s for more chunks.
                if (groupInfoUpdated) {
                    Log.d("jdoe", "onGroupInfoChanged update finished");
                    workerHandler.sendEmptyMessage(1);
                } else {
                    workerHandler.sendEmptyMessageDelayed(1, 2000L);
                }
        }
    }

    /**
     * Posts request 110. The worker casts the object to String for the SIP manager.
     */
    public void  setWorkGroupNumber(Object  workGroupNumber) {
		Message message = workerHandler.obtainMessage(110, workGroupNumber);
		workerHandler.sendMessage(message);
	}

}
