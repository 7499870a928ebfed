/*
 * Runs as an Android service that the rest of the app reaches through getInstance() or the binder,
 * and that turns API calls into numbered Message commands for one handler. Most command methods
 * pack their arguments into a Message's arg1, obj or data Bundle and post it; the handler handles
 * the two phone-switch codes itself and passes codes between 1001 and 3999 to the active phone
 * module. Query methods read that phone directly, and most return a default when none is set.
 * Event registration goes either to a registrant hub or to a messaging manager, which exists only
 * when multimedia messaging is enabled at creation. onCreate must run first, because it builds the
 * thread, handler and collaborators; the service becomes ready only after the first phone switch
 * succeeds.
 */
package com.cyvolio.minotia.system;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.minotia.system.gbcode.GBCodeReceiver;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.data.StatusRecord;
import com.cyvolio.minotia.system.data.TimestampPair;
import com.cyvolio.minotia.system.data.TripleCounter;
import com.cyvolio.minotia.system.lte.AirplaneHelper;
import com.cyvolio.minotia.system.lte.LteServiceTracker;
import com.cyvolio.minotia.system.call.CallHandler;
import com.cyvolio.minotia.system.location.BaiduLocationManager;
import com.cyvolio.minotia.system.location.GpsReportInfoUtils.GpsInfo;
import com.cyvolio.minotia.system.d.mms.MmsManager;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.ObjectHolder;
import com.cyvolio.model.Placeholder;
import com.cyvolio.model.PttSendStatusMessage;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.StringList;
import com.cyvolio.permission.PermissionChecker;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.receiver.ConfigKeys;

import org.valvotor.MessageInfo;
import org.valvotor.RecvFileInfo;
import org.linphone.NetworkManager;
import org.linphone.NetworkManager2;

public class GotaSystem extends Service {
    /**
     * Completion code for the first switch, which onCreate requests. It comes back to the handler
     * only when that switch succeeds, and then sets mReady and sends the completion broadcast. It
     * is below 1000, so it is never passed on to the phone.
     */
    private static final int EVENT_INIT_PHONE_FINAL = 100;
    /**
     * Code the switcher replies with. arg1 == 1 means success, and obj carries the caller's own
     * completion Message, or null.
     */
    private static final int EVENT_SWITCH_PHONE_RESULT = 101;
    /**
     * Set in onCreate, so getInstance() returns null until the service has been created.
     */
    private static GotaSystem mMe = null;
    private static HandlerThread mThread = null;
    /**
     * Looper of the HandlerThread started in onCreate. It is published through myLooper() and is
     * null before creation.
     */
    private static Looper mMyLooper = null;
    private static Context appContext;
    /**
     * Loaded from the "autoreg" preference in onCreate, default true. While it is true,
     * getIsSupportMM() reports false whatever mIsSupportMM holds.
     */
    private static boolean mAutoRegisterFlag = true;
    /**
     * Loaded from the "supportMM" preference, default true. It only counts when auto registration
     * is off.
     */
    private static boolean mIsSupportMM = true;
    /**
     * Turned true by the handler on EVENT_INIT_PHONE_FINAL. No code shown here sets it back to
     * false.
     */
    private static boolean mReady = false;
    private Handler mHandler = null;
    private PhoneSwitcher mPhoneManager = null;
    private RegistrantHub mPhoneResponse = null;
    private MmsManager mMmsManager = null;
    private SettingsStore mSharedPreferencesUtils;
    /**
     * Written both by the switcher's listener and by the switch-result branch of the handler.
     * Methods that call it without a null check need a phone to be active first.
     */
    private PhoneModule mActivePhone = null;
    /**
     * Plain flag kept only for callers. Nothing in this class reads it except getAlarmSpeakTag.
     */
    private boolean mAlarmSpeak = false;
    private GBCodeReceiver gbReceiver;
    /**
     * Connectivity receiver. onCreate registers it on every API level, and onDestroy unregisters
     * it.
     */
    private BroadcastReceiver mNerworkReceiver = new NetworkManager();
    private BroadcastReceiver mScreenLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context incomingNum, Intent intent) {
            // On screen off, open the lock screen activity that offers a virtual PTT key
            if ((mSharedPreferencesUtils.getBoolean(ConfigKeys.lockScreenVirtualPttEnable, false) || (DeviceInfo.getInstance().isNubiaNx612j() && PermissionChecker.checkOverlayOp(incomingNum) == PackageManager.PERMISSION_GRANTED)) && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // The lock screen activity is reached by this action within package com.minotia.
                // NEW_TASK is needed because this receiver's context is not an activity.
                Intent screenLockIntent = new Intent("com.minotia.lockscreen");
                screenLockIntent.setPackage("com.minotia");
                screenLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                incomingNum.startActivity(screenLockIntent);
            }
        }
    };
    /**
     * Bound clients call getService() on this binder to reach this same instance.
     */
    private MyBinder mBinder = new MyBinder();

    public static boolean getAutoRegFlag() {
        // Logs the stored flag on every call, so frequent polling shows up in the log.
        Log.d("GotaSystem", "getAutoRegFlag return " + mAutoRegisterFlag);
        return mAutoRegisterFlag;
    }

    /**
     * The application context stored by the first setGloablContext call, or null if that was never
     * called.
     */
    public static Context getGlobalContext() {
        return appContext;
    }

    public static GotaSystem getInstance() {
        return mMe;
    }

    public static boolean getIsSupportMM() {
        // The log shows the stored flag, which may differ from the value returned when auto
        // registration is on.
        Log.d("GotaSystem", "getIsSupportMM return " + mIsSupportMM);
        // Multimedia messaging is never used while auto registration is on
        return mAutoRegisterFlag ? false : mIsSupportMM;
    }

    /**
     * True only once the first switch to phone type 0 has succeeded and its completion message has
     * been handled.
     */
    public static boolean isReady() {
        return mReady;
    }

    private void log(String text) {
        Log.d(this.getClass().getSimpleName(), text);
    }

    public static Looper myLooper() {
        return mMyLooper;
    }

    private void registerNetworkChange() {
        // The connectivity action is given as a raw string. The shared NetworkManager receiver
        // gets every change.
        this.log("registerNetworkChange action");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(this.mNerworkReceiver, filter);
    }

    private void registerScreenLockChange() {
        // Only screen-off is listened for. The receiver checks the preference and the device
        // itself on each event.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(this.mScreenLockReceiver, filter);
    }

    public static void setGloablContext(Context context) {
        // The first call wins, and later contexts are ignored. The application context is stored
        // rather than the caller's context, so an activity passed in is not held. A null context
        // on the first call throws NullPointerException.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    private void unregisterNetworkChange() {
        this.log("unregisterNetworkChange action");
        // The field is set when it is declared, so this check only matters if something clears it.
        if (this.mNerworkReceiver != null) {
            this.unregisterReceiver(this.mNerworkReceiver);
        }

    }

    private void unregisterScreenLockChange() {
        this.log("unregisterScreenLockChange action");
        if (this.mScreenLockReceiver != null) {
            this.unregisterReceiver(this.mScreenLockReceiver);
        }

    }

    public void acceptLTECall() {
        // Like the other empty-message commands, code 1009 goes through the handler only to reach
        // the active phone. If no phone is set when it is handled, the message is dropped without
        // notice.
        this.mHandler.sendEmptyMessage(1009);
    }

    public void acceptLTEHighCall() {
        this.mHandler.sendEmptyMessage(1026);
    }

    /**
     * synchronized only guards posting code 1515. The work itself happens later, when the phone
     * handles the message.
     */
    public synchronized void attach() {
        Message message = this.mHandler.obtainMessage(1515);
        this.mHandler.sendMessage(message);
    }

    public void cancleRegisterTimer() {
        // Runs synchronously on the caller's thread and needs an active phone.
        this.mActivePhone.cancelRegisterTimer();
    }

    public void checkNewVersion() {
        // Code 1822 carries no arguments. Any result has to reach the caller through a registered
        // event.
        Message message = this.mHandler.obtainMessage(1822);
        this.mHandler.sendMessage(message);
    }

    public synchronized void detach(int detachType, int mmDetach) {
        // The two arguments act on their own. detach(0, 1) only logs out of messaging, detach(1,
        // 0) only posts 1513 with arg1 = 1, and any detachType other than 1 posts nothing.
        this.log("detach detach_type=" + detachType + " mm_detach=" + mmDetach);
        if (mmDetach == 1 && this.mMmsManager != null) {
            // The messaging logout runs at once on the caller's thread, before any queued detach
            // command is handled.
            this.mMmsManager.logout(true);
        }

        if (detachType == 1) {
            Message message = this.mHandler.obtainMessage(1513, detachType, 0);
            this.mHandler.sendMessage(message);
        }

    }

    /**
     * Shuts down in order: the switcher, then messaging if present, then phone-state listening,
     * and the background thread last. Timings are logged in whole seconds by integer division, so
     * a 2500 ms dispose logs 2.
     */
    public void dispose() {
        this.log("dispose");
        long startTime = System.currentTimeMillis();
        this.mPhoneManager.dispose();
        if (this.mMmsManager != null) {
            this.mMmsManager.dispose2();
        }
        NetworkManager2.getInstance().stopListennPhoneState(this);

        long disposeEndTime = System.currentTimeMillis();
        // Quitting the HandlerThread stops its looper. Messages still queued on that looper are
        // dropped.
        mThread.quit();
        long quitEndTime = System.currentTimeMillis();
        this.log(" dispose time " + (disposeEndTime - startTime) / 1000L + " quit time " + (quitEndTime - disposeEndTime) / 1000L);
    }

    public void doSetPreWorGroup() {
        ((LteServiceTracker) this.mActivePhone).resumeLocation();
    }

    public void exitLTEGroupCall() {
        this.mHandler.sendEmptyMessage(1008);
    }

    public void factoryTestForLte(Message response) {
        // The caller's response Message goes in obj so that the phone can reply to it when it
        // handles 1818.
        Message message = this.mHandler.obtainMessage();
        message.what = 1818;
        message.obj = response;
        this.mHandler.sendMessage(message);
    }

    public int getActivedPhone() {
        // Returns the same getNatSessionInterval() value that switchActivePhone compares with a
        // requested phone type.
        return this.mActivePhone.getNatSessionInterval();
    }

    public boolean getAlarmSpeakTag() {
        return this.mAlarmSpeak;
    }

    public int getCurrentCallState() {
        // With no phone, this returns LTEDEFAULT's ordinal, which isInPttCalling treats as idle.
        return this.mActivePhone != null ? this.mActivePhone.getDefaultStateCode() : Status.LTEDEFAULT.ordinal();
    }

    public int getCurrentEcmDataState() {
        return this.mActivePhone != null ? this.mActivePhone.getSubId() : 0;
    }

    public int getCurrentRssi() {
        return this.mActivePhone != null ? this.mActivePhone.getSignalLevel() : 0;
    }

    public int getCurrentServiceState() {
        // Defaults to 1 with no phone. isDistanceStatus looks for the value 3, so the default
        // counts as not distant.
        return this.mActivePhone != null ? this.mActivePhone.getRadioType() : 1;
    }

    public int getCurrentSignal() {
        return this.mActivePhone != null ? this.mActivePhone.getNetworkType() : 0;
    }

    public int getCurrentSysMode() {
        return this.mActivePhone.getMaxRetries();
    }

    public int getCurrentUimState() {
        // -1 means no phone. The value is also pushed to new listeners by
        // registerForServiceTempEvent.
        return this.mActivePhone != null ? this.mActivePhone.getLastError() : -1;
    }

    public int getCurrentVideoDevice() {
        return this.mActivePhone != null ? this.mActivePhone.getSlotIndex() : -1;
    }

    public int getFallbackState() {
        return this.mActivePhone.getRetryCount();
    }

    public int getGroupUpd() {
        return ((LteServiceTracker) this.mActivePhone).getLocationState();
    }

    public int getGroupUpdateState() {
        return ((LteServiceTracker) this.mActivePhone).getProtocolVersion();
    }

    public PubDefine.CallLog getInComingCallInfo() {
        return ((LteServiceTracker) this.mActivePhone).getLteInfo();
    }

    public Placeholder getLTECurrentCallInfo() {
        return this.mActivePhone != null ? this.mActivePhone.getCallSession() : null;
    }

    public String getLTEIP() {
        return this.mActivePhone != null ? this.mActivePhone.getPhoneNumber() : null;
    }

    public Location getLocation() {
        // The instanceof check makes this return null instead of throwing when the phone is
        // missing or of another type.
        if (this.mActivePhone != null && this.mActivePhone instanceof LteServiceTracker) {
            return ((LteServiceTracker) this.mActivePhone).getLocation();
        }
        return null;
    }

    public CallHandler getMDSCall() {
        return this.mActivePhone != null ? this.mActivePhone.getPrivateCall() : null;
    }

    public boolean getUpgradeFlag() {
        return ((LteServiceTracker) this.mActivePhone).isLocationReady();
    }

    public void hangupLTEGroupCall() {
        this.mHandler.sendEmptyMessage(1006);
    }

    public void hangupLTEPrivateCall() {
        this.mHandler.sendEmptyMessage(1007);
    }

    public void hangupLTETempGrpCall() {
        this.mHandler.sendEmptyMessage(1030);
    }

    public boolean hasAndroidRingingCall() {
        return this.mActivePhone.isSessionActive();
    }

    public boolean isDistanceStatus() {
        // True only when a phone exists and its radio type is exactly 3. For example, radio type 1
        // gives false.
        boolean distance = this.mActivePhone != null;
        if (distance) {
            distance = this.mActivePhone.getRadioType() == 3;
        }

        return distance;
    }

    public boolean isFrontCamera() {
        return this.mActivePhone.isRegistered();
    }

    public boolean isInPttCalling() {
        // Any state other than UNDEFINE and LTEDEFAULT counts as a call. With no phone, the state
        // is LTEDEFAULT, so the result is false.
        int callState = this.getCurrentCallState();
        return callState != Status.UNDEFINE.ordinal() && callState != Status.LTEDEFAULT.ordinal();
    }

    public boolean isInPttSpeaking() {
        // Speaking is the LTESPEAK state alone. Other in-call states return false here even though
        // isInPttCalling is true.
        return this.getCurrentCallState() == Status.LTESPEAK.ordinal();
    }

    public boolean isMmsLoginReady() {
        // Stays false whenever messaging was disabled at creation, because the manager is then
        // never built.
        return this.mMmsManager != null ? this.mMmsManager.isLoggedIn() : false;
    }

    public boolean isPttSubRestricted() {
        return this.mActivePhone != null ? this.mActivePhone.isBusy() : false;
    }

    public boolean isRegistered() {
        return this.mActivePhone.isSignedIn();
    }

    public boolean isRemoteMode() {
        // The flag lives in the hub, not in this class. setRemoteMode writes it there, and with no
        // hub the result is false.
        boolean remote = this.mPhoneResponse != null;
        if (remote) {
            remote = this.mPhoneResponse.getGotaEnabled();
        }

        return remote;
    }

    public boolean isSignalStrengthEnough() {
        return this.mActivePhone != null ? this.mActivePhone.isReady() : false;
    }

    public synchronized void lteReadSystemGroupInfo() {
        // Posts code 3035, the same code registerReadIMSI sends, so the two methods ask the phone
        // for the same thing.
        this.mHandler.sendEmptyMessage(3035);
    }

    public void makeLTECall(CallRecord2 call) {
        // The call record travels in obj. The phone reads it when it handles 1005.
        Message message = this.mHandler.obtainMessage(1005, call);
        this.mHandler.sendMessage(message);
    }

    public void modifyUserName(String userName) {
        Message message = this.mHandler.obtainMessage(1823, userName);
        this.mHandler.sendMessage(message);
    }

    public void modifyUserPwd(String oldPwd, String newPwd) {
        // Index 0 is the old password and index 1 the new one. The phone reads them by that
        // position.
        String[] passwords = new String[]{oldPwd, newPwd};
        Message message = this.mHandler.obtainMessage(1824, passwords);
        this.mHandler.sendMessage(message);
    }

    public void muteMic(boolean mute) {
        // The flag is boxed into obj because Message has no boolean field.
        Message message = this.mHandler.obtainMessage(1018, Boolean.valueOf(mute));
        this.mHandler.sendMessage(message);
    }

    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    public void onCreate() {
        // The order matters. The thread comes first so myLooper() is valid, then preferences so
        // both flags are set before getIsSupportMM. The hub is built before the switcher that
        // receives it, and the listener is set before the first switch so that the new phone is
        // recorded.
        this.log("onCreate");
        super.onCreate();
        mMe = this;
        mThread = new HandlerThread("GotaSystem");
        mThread.start();
        mMyLooper = mThread.getLooper();
        this.mSharedPreferencesUtils = SettingsStore.getInstance(this);
        // Both flags are static. This sets them for the whole process, even though the code writes
        // them through the instance.
        this.mAutoRegisterFlag = this.mSharedPreferencesUtils.getBoolean("autoreg", true);
        this.mIsSupportMM = this.mSharedPreferencesUtils.getBoolean("supportMM", true);
        this.mHandler = new GotaSystem.SystemMessageHandler();
        this.mPhoneResponse = new RegistrantHub(this);
        this.mPhoneManager = new PhoneSwitcher(this, this.mPhoneResponse);
        // Keeps mActivePhone in step with whatever phone the switcher reports, separately from the
        // switch-result message.
        this.mPhoneManager.setStatusController(new PhoneSwitcher.PhoneSwitchListener() {
            public void onPhoneSwitched(PhoneModule phone) {
                GotaSystem.this.mActivePhone = phone;
            }
        });
        // When auto registration is on, or supportMM is false, no manager is built. Every
        // messaging method then does nothing, and the messaging register methods drop their
        // handlers.
        if (getIsSupportMM()) {
            this.mMmsManager = new MmsManager(this);
        }
        // Asks for phone type 0 and hands over the init-final message. While no phone is set, the
        // early return in switchActivePhone cannot fire, so this first request always goes to the
        // switcher.
        this.switchActivePhone(0, this.mHandler.obtainMessage(EVENT_INIT_PHONE_FINAL));
        Log.d("GotaSystem", "get ter version =" + Build.VERSION.SDK_INT);
        // Both branches register the connectivity receiver. From API 24 (N) onward,
        // NetworkManager2 also starts its own network monitoring.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            this.registerNetworkChange();
        } else {
            this.registerNetworkChange();
            NetworkManager2.getInstance().startMoniterNetWork(this);
        }
        registerGBReceiver();
        // dispose() stops this phone-state listening.
        NetworkManager2.getInstance().startListenPhoneState(this);
        // The screen-off receiver checks the device and the preference on every event, so turning
        // the preference on later takes effect.
        this.registerScreenLockChange();
    }

    public void onDestroy() {
        this.log("onDestroy");
        super.onDestroy();
        // The connectivity receiver is registered on every version, so it is unregistered on every
        // version too.
        this.unregisterNetworkChange();
        // Each receiver registered in onCreate is unregistered here, so they do not outlive the
        // service.
        this.unregisterScreenLockChange();
        // gbReceiver is assigned in onCreate through registerGBReceiver, so it is set here for a
        // service that was created normally.
        this.unregisterReceiver(this.gbReceiver);
    }

    public boolean onUnbind(Intent intent) {
        this.log("onUnbind" + intent);
        return super.onUnbind(intent);
    }

    public void queryGroupMemberInfo(String gdn, int queryType) {
        // Defaults the online type to 0.
        this.queryGroupMemberInfo(gdn, queryType, 0);
    }

    public void queryGroupMemberInfo(String gdn, int queryType, int onlineType) {
        // Checks the input before posting. gdn must be non-empty, queryType must be 0 to 2 and
        // onlineType 0 or 1. Anything else is logged and dropped, with no reply to the caller.
        if (TextUtils.isEmpty(gdn)) {
            this.log("query group member but gdn is null");
        } else if (queryType >= 0 && queryType <= 2) {
            if (onlineType >= 0 && onlineType <= 1) {
                // All three values travel as strings. For example, ("100", 2, 1) becomes {"100",
                // "2", "1"}.
                Message message = this.mHandler.obtainMessage(1825, new String[]{gdn, Integer.toString(queryType), String.valueOf(onlineType)});
                this.mHandler.sendMessage(message);
            } else {
                this.log("online type " + onlineType + " invalid");
            }
        } else {
            this.log("query type " + queryType + " invalid");
        }
    }

    public void queryLTELC() {
        this.mHandler.sendEmptyMessage(1810);
    }

    public void reStartLTECamera() {
        Message message = this.mHandler.obtainMessage(1022);
        // Takes the current call info when this method is called, not when the message is handled.
        // It may be null if no phone is set.
        message.obj = this.getLTECurrentCallInfo();
        this.mHandler.sendMessage(message);
    }

    public void recvFile(String from, String to, String name, String path, long id) {
        // Without the messaging manager, this file request is ignored and nothing is reported.
        if (this.mMmsManager != null) {
            this.mMmsManager.recvFile2(from, to, name, path, id);
        }

    }

    public void recvFile(RecvFileInfo info, long id) {
        if (this.mMmsManager != null) {
            this.mMmsManager.recvFile3(info, id);
        }

    }

    public void registerForAlarmMessageReceiver(Handler handler, int what, Object obj) {
        // Each registerFor method hands its handler, what and obj to one registrant list. Which
        // list is fixed by the hub method called, here registerData, and the matching
        // unregisterFor method must be used to remove it.
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerData(handler, what, obj);
        }

    }

    public void registerForCallStatusEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerCallState(handler, what, obj);
        }

    }

    public void registerForCallTempEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerTemp(handler, what, obj);
        }

    }

    public void registerForEMCIDetailEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerHandover(handler, what, obj);
        }

    }

    public void registerForGroupMemberInfoResponse(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerLocation(handler, what, obj);
        }

    }

    public void registerForLTELCStateEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerMuted(handler, what, obj);
        }

    }

    public void registerForMDSCallStatusEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerDisconnect(handler, what, obj);
        }

    }

    public void registerForMDSCallTempEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerRing(handler, what, obj);
        }

    }

    public void registerForMmsBroadcastHttpFileRecv(Handler handler, int what, Object obj) {
        // Messaging listeners are kept by the manager, not the hub, so they are lost without
        // notice when messaging is disabled.
        if (this.mMmsManager != null) {
            this.mMmsManager.registerBroadcastHttpFileRecv(handler, what, obj);
        }

    }

    public void registerForMmsBroadcastTextRecv(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerBroadcastTextRecv(handler, what, obj);
        }

    }

    public void registerForMmsFileDownloadCompleted(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerFileDownloadCompleted(handler, what, obj);
        }

    }

    public void registerForMmsFileDownloadProgress(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerFileDownloadProgress(handler, what, obj);
        }

    }

    public void registerForMmsFileRecv(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerFileRecv(handler, what, obj);
        }

    }

    public void registerForMmsFileUploadCompleted(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerFileUploadCompleted(handler, what, obj);
        }

    }

    public void registerForMmsGatherTaskCancel(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerGatherTaskCancel(handler, what, obj);
        }

    }

    public void registerForMmsGatherTaskReport(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerGatherTaskReport(handler, what, obj);
        }

    }

    public void registerForMmsGetVersion(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerGetVersion(handler, what, obj);
        }

    }

    public void registerForMmsGetVersionFile(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerGetVersionFile(handler, what, obj);
        }

    }

    public void registerForMmsHttpFileRecv(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerHttpFileRecv(handler, what, obj);
        }

    }

    public void registerForMmsMessageSendFail(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerMessageSendFail(handler, what, obj);
        }

    }

    public void registerForMmsTextRecv(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.registerTextRecv(handler, what, obj);
        }

    }

    public void registerForReadAddrBookInfo(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerTimer(handler, what, obj);
        }

    }

    public void registerForReadGroupInfo(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerCancel(handler, what, obj);
        }

    }

    public void registerForRegisterStatusEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerSignOut(handler, what, obj);
        }

    }

    public void registerForServiceStatusEvent(Handler handler, int what, Object obj) {
        // The current service state (1 with no phone) is read before registering and passed to the
        // hub along with the handler.
        int serviceState = this.getCurrentServiceState();
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerTempWithCode(handler, what, obj, serviceState);
        }

    }

    public void registerForServiceTempEvent(Handler handler, int what, Object obj) {
        // The UIM state is read once and used twice: for the registration and again as the type 2
        // notification below.
        int uimState = this.getCurrentUimState();
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerHold(handler, what, obj, uimState);
        }

        // Push the current states to the new registrant right away
        if (this.mPhoneResponse != null) {
            // Each holder is tagged by type so a listener can tell the values apart: 0 fallback
            // state, 1 system mode, 2 UIM state, and 3 is sent only when the phone is busy, with
            // payload 1. With a busy phone, four notifications go out, otherwise three. The
            // fallback and system-mode reads need an active phone.
            int fallbackState = this.getFallbackState();
            ObjectHolder fallbackHolder = new ObjectHolder();
            fallbackHolder.type = 0;
            fallbackHolder.payload = fallbackState;
            this.mPhoneResponse.notifyHold(new AsyncResult(null, fallbackHolder, null));
            int sysMode = this.getCurrentSysMode();
            ObjectHolder sysModeHolder = new ObjectHolder();
            sysModeHolder.type = 1;
            sysModeHolder.payload = sysMode;
            this.mPhoneResponse.notifyHold(new AsyncResult(null, sysModeHolder, null));
            ObjectHolder uimHolder = new ObjectHolder();
            uimHolder.type = 2;
            uimHolder.payload = uimState;
            this.mPhoneResponse.notifyHold(new AsyncResult(null, uimHolder, null));
            if (this.isPttSubRestricted()) {
                ObjectHolder restrictedHolder = new ObjectHolder();
                restrictedHolder.type = 3;
                restrictedHolder.payload = 1;
                this.mPhoneResponse.notifyHold(new AsyncResult(null, restrictedHolder, null));
            }
        }

    }

    public void registerForSignalEvent(Handler handler, int what, Object obj) {
        // The network type (0 with no phone) is passed along with the registration.
        int signal = this.getCurrentSignal();
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerGeneralWithCode(handler, what, obj, signal);
        }

    }

    public void registerForUimStateEvent(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerMedia(handler, what, obj);
        }

    }

    public void registerForUserInfoUpdateState(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerRegister(handler, what, obj);
        }

    }

    public void registerGBReceiver() {
        // A new GBCodeReceiver is made on each call and replaces the field. onDestroy unregisters
        // only the receiver held last.
        this.log("dev---registerGBReceiver action");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.beltetra.echat.info.deviceid.sync");
        this.gbReceiver = new GBCodeReceiver();
        this.registerReceiver(this.gbReceiver, filter);
    }

    public void registerReadAddrBookInfoUpdated(Handler handler, int what, Object obj) {
        // Uses registerShared, the same hub method as registerReadGroupInfoUpdated. A handler
        // registered through either one is in the same list, and either unregister method removes
        // it.
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerShared(handler, what, obj);
        }

    }

    public void registerReadGroupInfoUpdated(Handler handler, int what, Object obj) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.registerShared(handler, what, obj);
        }

    }

    public synchronized void registerReadIMSI() {
        // Sends code 3035, the same code as lteReadSystemGroupInfo.
        this.mHandler.sendEmptyMessage(3035);
    }

    public void rejectLTECall() {
        this.mHandler.sendEmptyMessage(1010);
    }

    public void rejectLTEHighCall() {
        this.mHandler.sendEmptyMessage(1027);
    }

    public void releasePTT() {
        // Releasing the floor is code 1004 and requesting it is 1003. Both reach the phone only if
        // one is set.
        this.mHandler.sendEmptyMessage(1004);
    }

    public void reportGpsInfo(GpsInfo info) {
        // The GPS info object travels in obj and is read when 1820 is handled.
        Message message = this.mHandler.obtainMessage(1820, info);
        this.mHandler.sendMessage(message);
    }

    public synchronized void requestCancelSwitchCall() {
        this.log("requestCancelSwitchCall");
        // The message carries no arguments, only code 1021.
        Message message = this.mHandler.obtainMessage();
        message.what = 1021;
        this.mHandler.sendMessage(message);
    }

    public void requestFloor() {
        this.mHandler.sendEmptyMessage(1003);
    }

    public void reset() {
        // Code 1512 has no arguments. Any reset work is left to the active phone.
        this.mHandler.sendEmptyMessage(1512);
    }

    public void restartAudioStream() {
        this.mHandler.sendEmptyMessage(1031);
    }

    public void sendAtCommand(String command) {
        this.log("sendAtCommand:" + command);
        Message message = this.mHandler.obtainMessage();
        // The command string travels in obj. It is logged in full before it is posted.
        message.what = 1819;
        message.obj = command;
        this.mHandler.sendMessage(message);
    }

    public void sendCFun(int mode) {
        Message message = this.mHandler.obtainMessage();
        message.what = 1817;
        // The mode goes in arg1 and is passed on unchanged.
        message.arg1 = mode;
        this.mHandler.sendMessage(message);
    }

    public void sendFile(String path, long id) {
        // Does nothing without the messaging manager.
        if (this.mMmsManager != null) {
            this.mMmsManager.sendFile2(path, id);
        }

    }

    public void sendFile(String from, String to, String name, String path, int type, int flag) {
        if (this.mMmsManager != null) {
            this.mMmsManager.sendFile3(from, to, name, path, type, flag);
        }

    }

    public void sendGBCode(String mdn, String gbCode) {
        // Both numbers are required. A missing one is logged and the request is dropped. Otherwise
        // they travel as {mdn, gbCode}.
        if (TextUtils.isEmpty(mdn)) {
            this.log("send GBCode but mdn is null");
        } else if (TextUtils.isEmpty(gbCode)) {
            this.log("send GBCode but GBCode is null");
        } else {
            Message message = this.mHandler.obtainMessage(1826, new String[]{mdn, gbCode});
            this.mHandler.sendMessage(message);
        }
    }

    public void sendPTTWMS(String sender, String receiver, int type, int status, String content) {
        // The parameters are renamed into the status message: sender becomes callingNum, receiver
        // becomes calledNum, content becomes userData and type becomes pduType. It is wrapped in
        // an AsyncResult before being posted as 3102.
        PttSendStatusMessage statusMessage = new PttSendStatusMessage();
        statusMessage.status = status;
        statusMessage.callingNum = sender;
        statusMessage.calledNum = receiver;
        statusMessage.userData = content;
        statusMessage.pduType = type;
        AsyncResult result = new AsyncResult(null, statusMessage, null);
        Message message = this.mHandler.obtainMessage(3102);
        message.obj = result;
        this.mHandler.sendMessage(message);
    }

    public void sendReplyReadConfirm(MessageInfo info) {
        if (this.mMmsManager != null) {
            this.mMmsManager.sendReplyReadConfirm2(info);
        }

    }

    public void sendSimulateEvent(Message message) {
        // The caller's Message is posted unchanged. sendMessage makes this handler its target.
        // Codes 100 and 101 take the handler's own branches, codes from 1001 to 3999 go to the
        // phone, and any other code is only logged.
        this.mHandler.sendMessage(message);
    }

    public void sendText(String from, String to, String text, String name, String extra, int type) {
        if (this.mMmsManager != null) {
            this.mMmsManager.sendText2(from, to, text, name, extra, type);
        }

    }

    public void sendText(MessageInfo info) {
        if (this.mMmsManager != null) {
            this.mMmsManager.sendTextMessage(info);
        }

    }

    public void setAirplaneMode(int mode) {
        // Goes through the phone as code 1508. setOprateMode, by contrast, calls AirplaneHelper
        // directly.
        Message message = this.mHandler.obtainMessage(1508);
        message.arg1 = mode;
        this.mHandler.sendMessage(message);
    }

    public void setAlarmSpeakTag(boolean tag) {
        this.log("setAlarmSpeakTag tag=" + tag);
        // Only stored. Reading it back is the whole effect.
        this.mAlarmSpeak = tag;
    }

    public void setAttachDone(boolean done) {
        ((LteServiceTracker) this.mActivePhone).setLocationEnabled(done);
    }

    public void setClientIP(Message response) {
        // The caller's response Message travels in obj, so the phone can complete it when it
        // handles 1809.
        Message message = this.mHandler.obtainMessage(1809);
        message.obj = response;
        this.mHandler.sendMessage(message);
    }

    public synchronized void setDeviceMode(String device, int mode) {
        // The device name goes in label and the mode in value, wrapped in an AsyncResult for code
        // 1816.
        StatusRecord record = new StatusRecord();
        record.label = device;
        record.value = mode;
        AsyncResult result = new AsyncResult(null, record, null);
        Message message = this.mHandler.obtainMessage();
        message.what = 1816;
        message.obj = result;
        this.mHandler.sendMessage(message);
    }

    public synchronized void setEMCI(int emci) {
        Message message = this.mHandler.obtainMessage(1812);
        // The value travels in arg1 of code 1812.
        message.arg1 = emci;
        this.mHandler.sendMessage(message);
    }

    public void setGroupUpdateState(int state) {
        ((LteServiceTracker) this.mActivePhone).setSimState(state);
    }

    public synchronized void setLTELC(TripleCounter lc) {
        // The counter object travels in obj of code 1811.
        Message message = this.mHandler.obtainMessage(1811);
        message.obj = lc;
        this.mHandler.sendMessage(message);
    }

    public void setLoginType(int loginType) {
        Log.i("GotaSystem", "setLoginType =" + loginType);
        // Stored at once under "key_login_type". It is read only by code outside this class.
        this.mSharedPreferencesUtils.putInt("key_login_type", loginType);
    }

    public void setNatSessionInterval(int interval) {
        // Does nothing when no phone is active, so a value set too early is lost.
        if (this.mActivePhone != null) {
            this.mActivePhone.setNatSessionInterval(interval);
        }

    }

    public void setOprateMode(int mode) {
        // Passes 1 to AirplaneHelper for mode 4 and 0 for mode 1. Any other mode does nothing.
        if (mode == 4) {
            AirplaneHelper.setAirplaneMode2(this, 1);
        } else if (mode == 1) {
            AirplaneHelper.setAirplaneMode2(this, 0);
        }
    }

    public void setOrientation(int orientation) {
        // The orientation travels in arg1 of code 1029.
        Message message = this.mHandler.obtainMessage(1029);
        message.arg1 = orientation;
        this.mHandler.sendMessage(message);
    }

    public void setPreviewWindow(Object window) {
        // The preview window and the video window (1025) are passed as plain Objects in obj, so
        // the phone decides their real type.
        Message message = this.mHandler.obtainMessage(1024);
        message.obj = window;
        this.mHandler.sendMessage(message);
    }

    public void setPttSosStatus(boolean sos) {
        Message message = this.mHandler.obtainMessage(1023);
        // The flag is boxed into obj for code 1023.
        message.obj = Boolean.valueOf(sos);
        this.mHandler.sendMessage(message);
    }

    public void setRemoteMode(boolean remote) {
        // With no hub, the setting is dropped, and isRemoteMode keeps returning false.
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.setGotaEnabled(remote);
        }

    }

    public void setVideoQuality(int quality) {
        // The quality value travels in arg1 of code 1015.
        Message message = this.mHandler.obtainMessage(1015);
        message.arg1 = quality;
        this.mHandler.sendMessage(message);
    }

    public void setVideoWindow(Object window) {
        Message message = this.mHandler.obtainMessage(1025);
        message.obj = window;
        this.mHandler.sendMessage(message);
    }

    public void setWorkGroupNumber(String number) {
        // An empty number is logged and ignored. Otherwise it travels in obj of code 1821.
        if (TextUtils.isEmpty(number)) {
            this.log("null work group num");
        } else {
            Message message = this.mHandler.obtainMessage(1821, number);
            this.mHandler.sendMessage(message);
        }
    }

    public void shutdown() {
        // Code 1814 is queued like any other command. It does not dispose this service.
        this.mHandler.sendEmptyMessage(1814);
    }

    public void signIn() {
        // Runs synchronously on the caller's thread and needs an active phone.
        this.mActivePhone.signIn();
    }

    public void signIn(BaiduLocationManager locationManager) {
        // The location manager is handed straight to the phone.
        this.mActivePhone.signInLocation(locationManager);
    }

    public void startEmergAlarm(String dis) {
        // The dispatcher must be non-empty. It is wrapped in a one-element array for code 1827.
        if (TextUtils.isEmpty(dis)) {
            this.log("startEmergAlarm but dispatcher is null");
        } else {
            Message message = this.mHandler.obtainMessage(1827, new String[]{dis});
            this.mHandler.sendMessage(message);
        }
    }

    public void startLTERecord(String path) {
        // The recording path travels in obj. Stopping uses code 1014, which carries no path.
        Message message = this.mHandler.obtainMessage(1013, path);
        this.mHandler.sendMessage(message);
    }

    public void stopLTERecord() {
        this.mHandler.sendEmptyMessage(1014);
    }

    public void switchActivePhone(int phoneType, Message onCompleted) {
        // A phone whose getNatSessionInterval() already equals phoneType counts as current. The
        // request is then skipped, and onCompleted is never sent.
        if (this.mActivePhone != null && this.mActivePhone.getNatSessionInterval() == phoneType) {
            this.log("mActivePhone.type() == phoneType  return");
        } else {
            this.log("switchActivePhone(): Target phoneType = " + phoneType);
            // With no switcher, nothing is sent, and onCompleted is dropped as well.
            if (this.mPhoneManager != null) {
                this.log("switchActivePhone: begin");
                // The caller's onCompleted is carried inside the switch-result message. The
                // handler sends it back, with the result in arg1, once the switcher replies.
                Message message = this.mHandler.obtainMessage(EVENT_SWITCH_PHONE_RESULT);
                message.obj = onCompleted;
                this.mPhoneManager.switchActivePhone2(phoneType, message);
            }
        }

    }

    public void switchLTECamera() {
        this.mHandler.sendEmptyMessage(1011);
    }

    public synchronized void switchScanGroupCall(String group) {
        this.log("SwitchScanGroupCall");
        Message message = this.mHandler.obtainMessage();
        // The group travels in obj of code 1017.
        message.what = 1017;
        message.obj = group;
        this.mHandler.sendMessage(message);
    }

    public synchronized void syncAPCPTime(long apTime, long cpTime) {
        TimestampPair times = new TimestampPair();
        // The AP time goes in startMillis and the CP time in endMillis of the pair sent as 1813.
        times.startMillis = apTime;
        times.endMillis = cpTime;
        Message message = this.mHandler.obtainMessage(1813);
        message.obj = times;
        this.mHandler.sendMessage(message);
    }

    public void takeLTEPhoto(String local, String remote) {
        this.log("GotaSystem.java takeLTEPhoto ");
        Message message = this.mHandler.obtainMessage(1012);
        // Both paths travel in the data Bundle under the keys "local" and "remote", not in obj.
        Bundle bundle = new Bundle();
        bundle.putString("local", local);
        bundle.putString("remote", remote);
        message.setData(bundle);
        this.mHandler.sendMessage(message);
    }

    public void unregisterForAlarmMessageReceiver(Handler handler) {
        // Each unregisterFor method removes the handler from the same list that its registerFor
        // partner used. Removing a handler that was never registered goes through the hub
        // unchanged.
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterData(handler);
        }

    }

    public void unregisterForCallStatusEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterCallState(handler);
        }

    }

    public void unregisterForCallTempEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterTemp(handler);
        }

    }

    public void unregisterForEMCIDetailEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterHandover(handler);
        }

    }

    public void unregisterForGroupMemberInfoResponse(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterLocation(handler);
        }

    }

    public void unregisterForLTELCStateEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterMuted(handler);
        }

    }

    public void unregisterForMDSCallTempEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterRing(handler);
        }

    }

    public void unregisterForMmsBroadcastHttpFileRecv(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterBroadcastHttpFileRecv(handler);
        }

    }

    public void unregisterForMmsBroadcastTextRecv(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterBroadcastTextRecv(handler);
        }

    }

    public void unregisterForMmsFileDownloadCompleted(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterFileDownloadCompleted(handler);
        }

    }

    public void unregisterForMmsFileDownloadProgress(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterFileDownloadProgress(handler);
        }

    }

    public void unregisterForMmsFileRecv(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterFileRecv(handler);
        }

    }

    public void unregisterForMmsFileUploadCompleted(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterFileUploadCompleted(handler);
        }

    }

    public void unregisterForMmsGatherTaskCancel(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterGatherTaskCancel(handler);
        }

    }

    public void unregisterForMmsGatherTaskReport(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterGatherTaskReport(handler);
        }

    }

    public void unregisterForMmsGetVersion(Handler handler, int what, Object obj) {
        // Only the handler is passed to the manager. what and obj are accepted to match the
        // register method.
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterGetVersion(handler);
        }

    }

    public void unregisterForMmsGetVersionFile(Handler handler, int what, Object obj) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterGetVersionFile(handler);
        }

    }

    public void unregisterForMmsHttpFileRecv(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterHttpFileRecv(handler);
        }

    }

    public void unregisterForMmsMessageSendFail(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterMessageSendFail(handler);
        }

    }

    public void unregisterForMmsTextRecv(Handler handler) {
        if (this.mMmsManager != null) {
            this.mMmsManager.unregisterTextRecv(handler);
        }

    }

    public void unregisterForReadAddrBookInfo(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterTimer(handler);
        }

    }

    public void unregisterForReadGroupInfo(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterCancel(handler);
        }

    }

    public void unregisterForRegisterStatusEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterSignOut(handler);
        }

    }

    public void unregisterForServiceStatusEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterConnect(handler);
        }

    }

    public void unregisterForServiceTempEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterHold(handler);
        }

    }

    public void unregisterForSignalEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterGeneral(handler);
        }

    }

    public void unregisterForUimStateEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterMedia(handler);
        }

    }

    public void unregisterForUserInfoUpdateState(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterRegister(handler);
        }

    }

    public void unregisterMDSCallStatusEvent(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterDisconnect(handler);
        }

    }

    public void unregisterReadAddrBookInfoUpdated(Handler handler) {
        if (this.mPhoneResponse != null) {
            // unregisterShared also removes handlers added through registerReadGroupInfoUpdated,
            // because both use the shared list.
            this.mPhoneResponse.unregisterShared(handler);
        }

    }

    public void unregisterReadGroupInfoUpdated(Handler handler) {
        if (this.mPhoneResponse != null) {
            this.mPhoneResponse.unregisterShared(handler);
        }

    }

    public synchronized void updateScanGroupInfo(StringList groups) {
        // The group list is wrapped in an AsyncResult and sent as 3034.
        AsyncResult result = new AsyncResult(null, groups, null);
        Message message = this.mHandler.obtainMessage();
        message.what = 3034;
        message.obj = result;
        this.mHandler.sendMessage(message);
    }

    /**
     * Gives bound clients the running service itself, not a proxy.
     */
    public class MyBinder extends Binder {
        public GotaSystem getService() {
            return GotaSystem.this;
        }
    }

    /**
     * Handles the two switch codes itself and passes phone command codes on to the active phone.
     */
    private class SystemMessageHandler extends ContextHandler {

        @Override
        public void handleMessage(Message msg) {
            log2("handleMessage msg.what =" + EventNames.getEventName(msg.what) + "  ;msg.arg1=" + msg.arg1);
            if (msg.what == GotaSystem.EVENT_INIT_PHONE_FINAL) {
                log2("msg.what == EVENT_INIT_PHONE_FINAL");
                // The ready flag is set before the broadcast goes out, so receivers of the
                // broadcast see isReady() as true.
                GotaSystem.mReady = true;
                Intent intent = new Intent("com.cyvolio.action.SERVICE_COMPLETED", null);
                // An ordered broadcast with no receiver permission, so any receiver for the action
                // gets it, one at a time.
                GotaSystem.this.sendOrderedBroadcast(intent, null);
            } else if (msg.what == GotaSystem.EVENT_SWITCH_PHONE_RESULT) {
                int result = msg.arg1;
                Message onCompleted = (Message) msg.obj;
                // Only 1 counts as success. Every other result takes the failure branch.
                if (result == 1) {
                    // The switcher is queried again so that the field matches its current phone,
                    // even if the listener already set it.
                    GotaSystem.this.mActivePhone = GotaSystem.this.mPhoneManager.getActivePhone();
                    Intent intent = new Intent("com.cyvolio.action.SWITCH_PHONE_SUCCESS", null);
                    // The extra is named phoneType but holds getNatSessionInterval(), the same
                    // value switchActivePhone compares with.
                    intent.putExtra("phoneType", GotaSystem.this.mActivePhone.getNatSessionInterval());
                    GotaSystem.this.sendBroadcast(intent);
                    if (onCompleted != null) {
                        onCompleted.arg1 = result;
                        onCompleted.sendToTarget();
                    }
                } else if (onCompleted != null && onCompleted.what != EVENT_INIT_PHONE_FINAL) {
                    onCompleted.arg1 = result;
                    onCompleted.sendToTarget();
                }
            }
            // Phone commands are forwarded to the active phone
            if (msg.what > 1000 && msg.what < 4000
                    && GotaSystem.this.mActivePhone != null) {
                GotaSystem.this.mActivePhone.handleStateMessage(msg);
            }
        }
    }

}
