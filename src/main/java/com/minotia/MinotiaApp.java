/*
 * Acts as the process-wide application object for a call client. It starts and binds the
 * GotaSystem service, then decides from stored settings whether to log in once the binding
 * arrives. One receiver catches broadcasts about wired and Bluetooth headsets, SCO audio,
 * telephony call state and hardware keys. Most of them become messages on a main-thread Handler,
 * which reroutes audio, hangs up LTE calls or restores the work group. Static fields hold the
 * single instance, the bound service and the shared call views, and other classes reach them
 * through getInstance, getGotaSystem and the view fields, so onCreate must run before any of these
 * are read.
 */
package com.minotia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings.Global;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.baidu.mapapi.SDKInitializer;
import com.bramelio.devicemanager.DeviceManager;
import com.minotia.keyreceiver.KeyBroadcastManager;
import com.minotia.common.CrashHandler;
import com.minotia.common.PackageInstalledReceiver;
import com.minotia.common.NotifyManager;
import com.minotia.common.CommonUtils;
import com.minotia.main.broadcast.BroadcastController;
import com.minotia.main.call.CallBottomView;
import com.minotia.main.call.GlobalKeyHandler;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallVoiceView;
import com.minotia.main.call.MusicController;
import com.minotia.main.message.MessageReceiver;
import com.minotia.main.message.http.Define;
import com.minotia.update.UpdateObserver;
import com.minotia.support.UserInfoUtil;
import com.minotia.video.MdsStartupReceiver;
import com.minotia.widget.EchatWidgetUpdater;
import com.minotia.widget.ShortcutHelper;
import com.cyvolio.config.ini.ConfigReader;
import com.cyvolio.config.ini.IniReader;
import com.cyvolio.model.BluetoothHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.httpclient.download.DownloadManager;
import com.cyvolio.httpclient.upload.UploadManager;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.call.MediaManager;
import com.cyvolio.minotia.system.update.UpdateManager;
import com.cyvolio.receiver.ConfigKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.linphone.LinphonePreferenceManager;

public class MinotiaApp extends Application {

    /**
     * Key of the Settings.Global value mirrored into zenMode, read once in onCreate and again by
     * the content observer on each change.
     */
    private static final String ZEN_MODE = "zen_mode";
    private static final String ECHAT_BOOT_COMPLETE_ACTION = "com.minotia.action.ECHAT_APP_COMPLETED";
    private static final String MDS_ECHAT_SHARE_FIRST_IN = "mds_echat_is_firstin";
    private static final String MDS_ECHAT_SHARE_MDSC_IP = "mds_echat_mdcs_ip";
    private static final String MDS_ECHAT_SHARE_MDSC_PORT = "mds_echat_mdcs_port";
    private static final String MDS_ECHAT_SHARE_IMSI = "mds_echat_imsi";
    /**
     * HEADSET_STATE_CHANGED, DELAY_SET_LOGIN_TYPE and the other message codes below are the cases
     * of mHandler's switch; all ten values differ, and a new code must not reuse one of them or it
     * would land in the wrong case.
     */
    private static final int HEADSET_STATE_CHANGED = 1;
    private static final int DELAY_SET_LOGIN_TYPE = 9;
    /**
     * Assigned at the start of onCreate; getInstance returns null and getGlobalContext throws if
     * either is called before that.
     */
    public static MinotiaApp sMe;
    /* log tag */
    static final String LOG_TAG = "MinotiaApp";
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so it stays null from
     * process start until the binding arrives, and readers check it for null before use.
     */
    private static GotaSystem mGotaSystem = null;
    public static boolean USER_EXIT = false;

    private static final int EVENT_SERVICE_COMPLETED = 2;
    private static final int EVENT_POWER_KEY = 3;
    private static final int EVENT_CALL_KEY = 4;
    private static final int HEADSET_BLUETOOTH_CONNECTED = 6;
    private static final int HEADSET_BLUETOOTH_DISCONNECTED = 7;
    private static final int PHONE_NOT_IN_CALL = 8;
    private static final int PHONE_IN_CALL = 10;
    /**
     * These two values match the "state" extra of ACTION_HEADSET_PLUG: 1 means a wired headset was
     * plugged in, 0 means it was removed; 0 is also the default when the extra is missing.
     */
    private static final int FLAG_HEADSET_CONNECT = 1;
    private static final int FLAG_NO_HEADSET_CONNECT = 0;
    public static boolean bBootForI6 = false;
    public static final int NOTIFICATION_ID = 0x6F;

    /**
     * Registered in onCreate and unregistered by both stopService and stopServiceforHand, so each
     * of those should run at most once per registration.
     */
    private BroadcastReceiver mMinotiaReceiver = new SystemEventReceiver();
    private com.cyvolio.receiver.ConfigReceiver testReceiver = new com.cyvolio.receiver.ConfigReceiver();
    private TelephonyManager tm = null;
    private BluetoothHelper bluetoothHelper = null;
    /**
     * Set on connection and cleared before unbinding, so the two stop methods only call
     * unbindService while a binding is held.
     */
    private boolean mServiceHasBinded = false;
    /**
     * Starts true; the SCO-disconnect branch sets it false after stopping active music, and sets
     * it back to true once it restarts music on a later disconnect.
     */
    private boolean mPlayingMusicFlag = true;

    /**
     * Built once by inflateCallView without a parent and shared statically, so any screen that
     * shows them has to attach them to its own layout.
     */
    public static View mTopView;
    public static View mCallBottomView;
    public static ViewGroup mCallVoiceView;
    public static boolean bReadUser = false;
    /**
     * Rewritten on every headset-plug broadcast; changerSpeaker reads it to leave audio on the
     * headset while one is plugged in.
     */
    public static boolean mIsHeadsetPlugged = false;
    private SettingsStore mSharedPreferencesUtils;
    /**
     * Static retry counter for the delayed Bluetooth-headset check in HEADSET_BLUETOOTH_CONNECTED,
     * reset to 0 once the retries are used up.
     */
    private static int mDetectCounts = 0;
    /**
     * Mirrors the telephony state from ACTION_PHONE_STATE_CHANGED; while it is true, headset-type
     * notices and Bluetooth vendor key commands are ignored.
     */
    private static boolean isPhoneInCall = false;

    private UploadManager uploadManager;

    private DownloadManager downloadManager;
    /**
     * Kept equal to the Global zen_mode setting by onCreate and the content observer; it stays 0
     * below API 17, where neither of them reads the setting.
     */
    public static int zenMode = 0;
    public static boolean detailFlag = false;

    public static final String ACTION_MDS_APP_COMPLETED = "com.valtanor.action.MDS_APP_COMPLETED";
    private MdsStartupReceiver mdsappStartUpCompleteReceiver = new MdsStartupReceiver();
    private PackageInstalledReceiver mdsInstalledReceiver;
    private static final int DELAY_DETECT_SET_WORKGROUP = 11;
    private int activityCount = 0;

    /**
     * Streams a raw resource into target. The output stream is opened first, so a
     * FileNotFoundException for the target propagates before the resource is opened.
     */
    private void copyFromPackage(int resId, File target) throws FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(target);
        InputStream is = getResources().openRawResource(resId);

        // Fixed 8048-byte chunk; the loop below writes only the count returned by each read, so a
        // short final read never writes stale bytes.
        byte[] buffer = new byte[8048];
        int count = 0;
        try {
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so that a failure closing the output still lets
            // the input be closed.
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both branches end in a fresh copy of the resource at path; an existing file is deleted
     * first, so the result always reflects the APK bundled with this build.
     */
    private void copyLauncherApk(int resId, String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.exists()) {
            Log.d(LOG_TAG, "copyNotExist getName" + file.getName());
            copyFromPackage(resId, file);
        } else {
            file.delete();
            copyFromPackage(resId, file);
        }
    }

    /**
     * Builds the external-storage location that startInstallLauncher copies to and then reads the
     * archive version from.
     */
    private String getLauncherApkPath() {
        String mPath = Environment.getExternalStorageDirectory() + "/";
        return mPath + "eChat/apk/launcher.apk";
    }

    /**
     * Returns the installed launcher's versionCode, or 0 when that package is not installed,
     * because NameNotFoundException is only logged.
     */
    private int getLauncherApkVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();

        try {
            PackageInfo packInfo = packageManager.getPackageInfo("com.beltetra.echat.launcher", 0);
            versionCode = packInfo.versionCode;
            Log.d(LOG_TAG, " version code " + packInfo.versionCode + " version name " + packInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Reads versionCode from an APK file without installing it; an unreadable or missing archive
     * yields null info and therefore 0.
     */
    private int getPackageVesionCode(String path) {
        int versionCode = 0;
        PackageInfo packInfo;

        packInfo = getPackageManager().getPackageArchiveInfo(path, 0);

        if (packInfo != null) {
            Log.d(LOG_TAG, " version code " + packInfo.versionCode + " version name " + packInfo.versionName);
            versionCode = packInfo.versionCode;
        }
        return versionCode;
    }


    /**
     * Delay in milliseconds (6 seconds) before doDetect re-checks whether the work group should be
     * set.
     */
    private static final int DELAY_DETECT_IS_NEED_TO_SWITCH = 6000;
    /**
     * The callback's onReady hands off to RegistController.doAttach; doLogin drives this manager,
     * either through notifyCallback or through an LMS redirect to the service domain.
     */
    com.cyvolio.minotia.system.login.LoginManager loginMng = new
            com.cyvolio.minotia.system.login.LoginManager(new com.cyvolio.minotia.system.login.LoginManager
                    .LoginCallback() {
                @Override
                public void onReady() {
                    RegistController.getInstance().doAttach(getGlobalContext());
                }
            });

    /**
     * Runs on the main thread once the GotaSystem binding is delivered, which is after onCreate
     * has returned, so mSharedPreferencesUtils and bReadUser are already set when it runs.
     */
    private ServiceConnection mServicConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected: " + service.toString());
            mServiceHasBinded = true;
            // The binder must be GotaSystem.MyBinder, which holds only when the service lives in
            // this process; the service reference is then shared through the static field.
            mGotaSystem = ((GotaSystem.MyBinder) service).getService();
            CallController2.getInstance().registerToSystem(mGotaSystem);
            // Refreshes tm, which onCreate has already set, before the registration, message and
            // broadcast setup below runs against the now-bound service.
            tm = (TelephonyManager) MinotiaApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            RegistController.getInstance().registerRegisterStatusEvent();
            MessageReceiver.getInstance().init(getGlobalContext());
            // Announces the successful binding to other components; feature-K devices also get an
            // ordered completion broadcast.
            sendBroadcast(new Intent("bind_service_success_action"));
            if (DeviceInfo.getInstance().isFeatureK()) {
                Log.i(LOG_TAG, "send broadcast to luancher");
                sendOrderedBroadcast(new Intent(ECHAT_BOOT_COMPLETE_ACTION, null), null);
            }
            EchatWidgetUpdater.getInstance().registerGroupInfo();
            // Picks one of three login routes. Restricted devices booted with bBootForI6 log in
            // without marking the attach as done. On feature-E devices with the launcher
            // installed, login needs account info loaded in onCreate. All other starts need the
            // stored "verify" flag to be true.
            if (bBootForI6 && DeviceInfo.getInstance().isRestrictedDevice()) {
                doLogin();
            } else {
                // from laucher to start normal
                if (DeviceInfo.getInstance().isFeatureE() && CommonUtils.isLauncherInstalled()) {
                    // when accountinfo is null, display toast
                    if (!bReadUser) {
                        Log.d(LOG_TAG, "Account info is null");
                        CommonUtils.showToast(getApplicationContext(), R.string.no_account_info);
                    } else {
                        // setAttachDone(true) comes right after doLogin, so the service counts the
                        // attach as done even though login continues asynchronously.
                        if (mGotaSystem != null) {
                            Log.d(LOG_TAG, "setAttachDone true");
                            doLogin();
                            mGotaSystem.setAttachDone(true);
                        }
                    }
                } else {
                    Log.i(LOG_TAG, "app is start from system, not ueser clicked");
                    // Defaults to false, so a device that never stored "verify" does not log in
                    // automatically on a system start.
                    boolean verified = mSharedPreferencesUtils.getBoolean("verify", false);
                    Log.d(LOG_TAG, "start from system verified  =  " + verified);
                    if (mGotaSystem != null && verified) {
                        doLogin();
                        mGotaSystem.setAttachDone(true);
                    }
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields lets stopService skip dispose and unbind once the service has
            // already gone away.
            mServiceHasBinded = false;
            mGotaSystem = null;
        }
    };

    /**
     * Throws a NullPointerException if called before onCreate has set sMe.
     */
    public static Context getGlobalContext() {
        return sMe.getApplicationContext();
    }

    public static GotaSystem getGotaSystem() {
        return mGotaSystem;
    }

    public static MinotiaApp getInstance() {
        return sMe;
    }

    /**
     * Login type 1 (stored by loginSpecailProcess or elsewhere) calls the manager's
     * notifyCallback; any other value, including the default 0, starts an LMS redirect using the
     * configured service domain.
     */
    public void doLogin() {
        int loginType = mSharedPreferencesUtils.getInt("key_login_type", 0);
        Log.e(LOG_TAG, "doLogin loginType:" + loginType);
        if (loginType == 1) { //PDS
            loginMng.notifyCallback();
        } else {
            String servDomain = GotaSettings.getInstance().getServiceDomain();
            loginMng.startLmsRedirect(servDomain);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "msg.what = " + msg.what);
            switch (msg.what) {
                case DELAY_SET_LOGIN_TYPE:
                    // Runs 2 seconds after onCreate, giving GotaSettings and the stored
                    // preferences time to be ready.
                    loginSpecailProcess();
                    break;
                case HEADSET_STATE_CHANGED:
                    Log.d(LOG_TAG, "headset active");
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The first line of this sysfs file selects the headset audio parameter; if
                    // the file is missing or unreadable, mode stays null and no parameter is set.
                    File readMode = new File("/sys/class/headset_mode/read_mode");
                    String mode = null;
                    if (readMode.exists()) {
                        FileReader fr = null;
                        BufferedReader br = null;
                        try {
                            fr = new FileReader(readMode);
                            br = new BufferedReader(fr);
                            mode = br.readLine();
                        } catch (IOException e) {
                        } finally {
                            try {
                                if (br != null) {
                                    br.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The handler waits 500 ms before applying the parameter, blocking the main
                    // thread for that time. The values "0" and "2" choose one parameter string and
                    // "1" and "3" the other; any other value leaves the audio parameters
                    // unchanged.
                    if (mode != null && audioManager != null) {

                        try {
                            Thread.sleep(500);
                            Log.d(LOG_TAG, "sleep 500ms");
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "sleep 500ms err");
                        }
                        mode = mode.replace("\n", "");
                        Log.d(LOG_TAG, "process EVENT_WIRED_HEADSET_PLUG readmode = " + mode);
                        if (mode.equals("0") || mode.equals("2")) {
                            audioManager.setParameters("HEADSET_MODE=ERJI");
                        } else if (mode.equals("1") || mode.equals("3")) {
                            audioManager.setParameters("HEADSET_MODE=JIANMI");
                        }
                    }
                    // When the active phone reported by the service is 1, a single '1' is written
                    // to the sysfs node; if the node does not exist, the method returns at once,
                    // which only skips the break.
                    if (mGotaSystem != null && mGotaSystem.getActivedPhone() == 1) {
                        Log.d(LOG_TAG, "DMO mode, mIsHeadsetPlugged " + mIsHeadsetPlugged);
                        FileWriter fw = null;
                        try {
                            File f = new File("/sys/class/misc/msm_cad/dmo");
                            if (!f.exists()) {
                                return;
                            }
                            fw = new FileWriter(f);
                            fw.write(new char[] {'1'});
                            fw.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fw != null) {
                                    fw.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                case EVENT_SERVICE_COMPLETED:
                    // tm is non-null here because onCreate sets it before registering the
                    // receiver. Audio is rerouted only when no telephony call is in progress, with
                    // a connected Bluetooth headset taking priority over a wired one.
                    Log.d(LOG_TAG, " --ln--call state1:" + tm.getCallState());
                    AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        //  InCall call
                    } else {
                        Log.d(LOG_TAG, " --ln--Change BTState or HeadsetState");
                        // not call
                        if (bluetoothHelper.isBluetoothHeadsetConnected()) {
                            bluetoothHelper.enterBtMode();
                            NotifyManager.getInstance().notifyCountChanged(1);
                            Log.d(LOG_TAG, "Bluetooth connect");
                        } else {
                            // On GH65 devices a wired headset also re-runs HEADSET_STATE_CHANGED
                            // so that the sysfs headset mode is applied again.
                            if (DeviceInfo.getInstance().isGh65() && audioManager2.isWiredHeadsetOn()) {
                                Log.d(LOG_TAG, " headset reconnected");
                                NotifyManager.getInstance().notifyTypeChanged(1);
                                mHandler.sendEmptyMessage(HEADSET_STATE_CHANGED);
                            } else {
                                if (audioManager2.isWiredHeadsetOn()) {
                                    NotifyManager.getInstance().notifyTypeChanged(1);
                                } else {
                                    NotifyManager.getInstance().notifyTypeChanged(0);
                                }
                            }

                        }
                    }
                    break;

                case HEADSET_BLUETOOTH_CONNECTED:
                    // Polls for the headset profile after an ACL link comes up. For example, the
                    // first check runs 3 s after the link event; each miss schedules another check
                    // 3 s later and increments the counter, and on the fourth miss (count 4 > 3)
                    // the pending check is removed and the counter reset, giving checks at 3, 6, 9
                    // and 12 s.
                    if (bluetoothHelper.isBluetoothHeadsetConnected()) {
                        bluetoothHelper.enterBtMode();
                        NotifyManager.getInstance().notifyCountChanged(1);
                    } else {
                        mHandler.sendEmptyMessageDelayed(HEADSET_BLUETOOTH_CONNECTED, 3000);
                        mDetectCounts++;
                        if (mDetectCounts > 3) {
                            mHandler.removeMessages(HEADSET_BLUETOOTH_CONNECTED);
                            mDetectCounts = 0;
                        }
                    }
                    Log.d(LOG_TAG, "from bt Bluetooth connect");
                    break;
                case HEADSET_BLUETOOTH_DISCONNECTED:
                    // Leaves Bluetooth mode first; low-density devices then adapt the speaker only
                    // without a wired headset, and restricted devices route to the speaker or,
                    // with a wired headset, to the earpiece.
                    bluetoothHelper.exitBtMode();
                    NotifyManager.getInstance().notifyCountChanged(0);
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (getGotaSystem() != null && DeviceInfo.getInstance().isLowDensityDevice()) {
                        if (!am.isWiredHeadsetOn()) {
                            changeAdaptaionSpeaker();
                        }
                        Log.d(LOG_TAG, "speakerphone is " + bluetoothHelper.isSpeakerOn());
                    }  else if (DeviceInfo.getInstance().isRestrictedDevice()) {
                        if (!am.isWiredHeadsetOn()) {
                            bluetoothHelper.routeToSpeaker();
                        } else {
                            bluetoothHelper.routeToEarpiece();
                        }
                    }
                    Log.d(LOG_TAG, "from bt Bluetooth disconnect");
                    break;
                case EVENT_POWER_KEY:
                    // The power-key broadcast ends the current call through CallController2.
                    CallController2.getInstance().endCall();
                    break;
                case EVENT_CALL_KEY:
                    // If no call was waiting to be accepted, the call key opens the call screen in
                    // a new task, which an Application context requires for startActivity.
                    if (!CallController2.getInstance().acceptCall()) {
                        Intent i = new Intent("com.minotia.call");
                        i.putExtra("call", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    break;
                case PHONE_NOT_IN_CALL:
                    Log.d(LOG_TAG, "phone not incall");
                    // Posted 1 s after telephony goes idle. GH65 devices force the speaker back
                    // on; other devices prefer a connected Bluetooth headset and otherwise switch
                    // to speaker unless a wired headset is plugged (see changerSpeaker).
                    if (DeviceInfo.getInstance().isGh65()) {
                        if (!bluetoothHelper.isSpeakerOn()) {
                            Log.d(LOG_TAG, "GH650 hungup normal call voice change to speaker");
                            bluetoothHelper.routeToSpeaker();
                        }
                    } else {
                        if (bluetoothHelper.isBluetoothHeadsetConnected()) {
                            Log.d(LOG_TAG, "hungup normal call Sco is not on, now connected");
                            bluetoothHelper.enterBtMode();
                        } else if (!bluetoothHelper.isSpeakerOn()) {
                            Log.d(LOG_TAG, "bt bot connected, hungup normal call voice change to speaker");
                            getInstance().changerSpeaker();
                        }
                    }
                    // Restores the work group after a telephony call, but only when the service is
                    // in service and no LTE call is active.
                    setWorkGroup();
                    break;
                case PHONE_IN_CALL:
                    // A telephony call that starts while an LTE private or group call is active
                    // causes that LTE call to be hung up.
                    processCurrentCall();
                    break;
                case DELAY_DETECT_SET_WORKGROUP:
                    doDetect();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs once per start, 2 seconds after onCreate. It can force the login type to 1 on the first
     * login, then always clears the "first" flag so that the forcing never repeats.
     */
    private void loginSpecailProcess() {
        Log.e(LOG_TAG, "loginSpecailProcess");
        boolean hasLoginType = mSharedPreferencesUtils.contains("key_login_type");
        boolean bFirstLogin = mSharedPreferencesUtils.getBoolean("first", true);
        Log.e(LOG_TAG, "sp is Has logintype " + hasLoginType + " is first login" + bFirstLogin);
        String pdsDomain = null;
        String mdsIp = null;
        int mdsPort = 0;
        GotaSettings data = GotaSettings.getInstance();
        if (null != data) {
            pdsDomain = data.getServiceDomain();
            mdsIp = data.getMdsServerIp();
            mdsPort = data.getMdsServerPort();
        }

        // Example: first login, no stored login type, empty service domain, a non-empty MDS IP and
        // port 5080 forces type 1; with port 0 or 70000 the range check fails and the type is left
        // unset, so doLogin falls back to the redirect path.
        if (bFirstLogin && !hasLoginType && TextUtils.isEmpty(pdsDomain) &&
                !TextUtils.isEmpty(mdsIp) && mdsPort > 0 && mdsPort <= 65535) {
            Log.e(LOG_TAG, "force login type for pds");
            mSharedPreferencesUtils.putInt("key_login_type", 1);
        }

        if (bFirstLogin) {
            mSharedPreferencesUtils.putBoolean("first", false);
        }

        // Passes false whenever the service is not yet bound, so the shortcuts show the unattached
        // state until a later refresh.
        setShortcut(mGotaSystem != null? mGotaSystem.isRegistered() : false);
    }

    /**
     * Variant-A and restricted devices get a different top-view layout. changerSpeaker, doCommand
     * and hideDialpadButton cast mCallBottomView to CallBottomView, so the root of
     * call_bottom_view must be that class.
     */
    private void inflateCallView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
            mTopView = inflater.inflate(R.layout.top_view_x3, null);
        } else {
            mTopView = inflater.inflate(R.layout.top_view, null);
        }

        mCallBottomView = inflater.inflate(R.layout.call_bottom_view, null);
        mCallVoiceView = new CallVoiceView(getApplicationContext());
    }

    /**
     * The order of steps matters: sMe, tm and the settings store are set before the service is
     * started, the ini file is loaded before configs and the key receivers that depend on it, and
     * views and controllers are initialised before receivers can deliver events that use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate()");
        getApkVersionCode();
        // Set before any helper below can call getInstance or getGlobalContext.
        sMe = this;
        // the service's completion broadcast may arrive before the bind callback, and its handler reads tm
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Must exist before the service binds, because onServiceConnected and doLogin read it.
        mSharedPreferencesUtils = SettingsStore.getInstance(this);
        GotaSystem.setGloablContext(getApplicationContext());
        if (DeviceInfo.getInstance().isH1()) {
            Log.d(LOG_TAG, "isH1: " + android.os.Build.MODEL);

            DeviceManager manager = DeviceManager.getInstance();
            if (null != manager) {
                manager.setSystemUIPanelDragDownEnable(true);
                boolean mic = manager.switchMicrophone(0);
                Log.d(LOG_TAG, "isH1 mic: "+mic);
            } else {
                Log.e(LOG_TAG, "no H1 deviceManager.");
            }
        }

        // Whatever was stored before, "autoreg" is false after every start, since the default true
        // is also rewritten to false.
        if (null != mSharedPreferencesUtils) {
            if (mSharedPreferencesUtils.getBoolean("autoreg", true)) {
                SettingsStore.getInstance(this).putBoolean("autoreg", false);
            }
        }
        // load ini data
        IniReader iniReader = IniReader.getInstance();
        try {
            // A load failure is only logged; registerAdaptReceive and unregisterAdaptReceive later
            // check isLoaded and skip the key receivers in that case.
            iniReader.loadFile(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ConfigReader.getInstance().readAllConfigs();
        boolean needShowMessageMenu = DeviceInfo.getInstance().isFeatureA();
        mSharedPreferencesUtils.putBoolean("supportMM", needShowMessageMenu);

        // The protocol version string is chosen per device model, with E700 devices getting a
        // different one from all other models.
        if (DeviceInfo.getInstance().isE700()) {
            LinphonePreferenceManager.getInstance(this).setProtocolVersion("e850MCPTTV1.19.T4");
        } else {
            LinphonePreferenceManager.getInstance(this).setProtocolVersion("e850MCPTTV1.18.T4");
        }
        // Binding is asynchronous; mGotaSystem stays null for the rest of onCreate, which is why
        // setShortcut at the end normally receives false.
        startService();
        RegistController.getInstance().init(this);
        CallController2.getInstance().init(this);
        inflateCallView();

        // One filter feeds SystemEventReceiver. The vendor-specific headset action is limited by a
        // company-id category, so only events from that assigned vendor id match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("com.cyvolio.action.SERVICE_COMPLETED");
        filter.addAction("com.minotia.action.powerkey");
        filter.addAction("com.minotia.action.callkey");
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "."
                + BluetoothAssignedNumbers.PLANTRONICS);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Adapter on/off changes are only listened to above API 22; on older versions a Bluetooth
        // switch-off is seen only through ACL disconnection.
        if (Build.VERSION.SDK_INT > 22) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The simulated alarm-text action is added only when ConfigKeys enables it, so the
        // matching branch in the receiver stays unreachable otherwise.
        if (ConfigKeys.enabledFlag) {
            filter.addAction(ConfigKeys.simulationAlarmTextAction);
        }
        registerReceiver(mMinotiaReceiver, filter);
        GlobalKeyHandler.getInstance().registerPttSosKey();
        registerAdaptReceive();
        if (DeviceInfo.getInstance().isT7()) {
            GlobalKeyHandler.getInstance().registerT7PttKey(this);
        }
        if (DeviceInfo.getInstance().isConquestS8()) {
            GlobalKeyHandler.getInstance().registerS8PttKey(this);
        }

        sendBroadcast(new Intent("action_swich_to_tom"));
        bluetoothHelper = BluetoothHelper.getInstance(this);
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        uploadManager = UploadManager.getInstance(getApplicationContext());
        initDownloadPath();
        // Delays the login-type decision by 2 seconds (see loginSpecailProcess).
        mHandler.sendEmptyMessageDelayed(DELAY_SET_LOGIN_TYPE, 2000);
        UpdateManager.getInstance(this).addListener(UpdateObserver.getInstance(this));
        SDKInitializer.initialize(getApplicationContext());

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.install();
        // When the custom account config cannot be loaded, cached group data is cleared, and
        // onServiceConnected later shows the no-account toast instead of logging in.
        if (DeviceInfo.getInstance().isFeatureE()) {
            bReadUser = UserInfoUtil.loadCustomConfig(this);
            if (!bReadUser) {
                GroupDataProvider provider = GroupDataProvider.getInstance();
                if (null != provider) {
                    provider.clearAll();
                }
            }
        }
        // Reads zen mode once and then relies on the observer for changes; below API 17 zenMode
        // stays at its initial 0.
        if (Build.VERSION.SDK_INT >= 17) {
            zenMode = Global.getInt(getApplicationContext().getContentResolver(), ZEN_MODE, 0);
            Log.d(LOG_TAG, "zenMode:" + zenMode);
            getApplicationContext().getContentResolver().registerContentObserver(
                        Global.getUriFor(ZEN_MODE), false, mContentResolver);
        }

        registerMdsComplete();
        registerTestReceive();
        startInstallLauncher();

        setShortcut(mGotaSystem != null? mGotaSystem.isRegistered() : false);
    }

    /**
     * On feature-K devices with the launcher present, copies the bundled launcher APK out and
     * compares version codes. Any difference triggers an install, not only a newer bundle: for
     * example installed 12 and bundled 13 installs, and installed 14 and bundled 13 also installs.
     */
    private void startInstallLauncher() {
        if (DeviceInfo.getInstance().isFeatureK()) {
            String lauchPath = getLauncherApkPath();
            try {
                // don't prompt to install if no launcher install
                if (CommonUtils.isLauncherInstalled()) {
                    copyLauncherApk(R.raw.launcher, lauchPath);
                    int oldCode = getLauncherApkVersionCode();
                    int newCode = getPackageVesionCode(lauchPath);
                    Log.d(LOG_TAG, "oldCode:" + oldCode + ",newCode:" + newCode);
                    if (oldCode != newCode) {
                        UpdateManager.getInstance(getGlobalContext()).installLauncher(lauchPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs this app's version; the looked-up info is not kept.
     */
    private void getApkVersionCode() {
        PackageInfo packInfo;
        PackageManager packageManager = getPackageManager();
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            Log.d(LOG_TAG, " version code " + packInfo.versionCode + " version name " + packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The MDS completion receiver is always registered; the package add/replace receiver only on
     * feature-O devices, with the "package" data scheme those intents carry.
     */
    private void registerMdsComplete() {
        Log.d("registerMdsComplete", "start up mds success");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MDS_APP_COMPLETED);
        registerReceiver(mdsappStartUpCompleteReceiver, filter);
        if (DeviceInfo.getInstance().isFeatureO()) {
            IntentFilter mdsInstallFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            mdsInstallFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            mdsInstallFilter.addDataScheme("package");
            mdsInstalledReceiver = new PackageInstalledReceiver();
            registerReceiver(mdsInstalledReceiver, mdsInstallFilter);
        }
    }

    /**
     * The install receiver is only non-null when it was created on a feature-O device, so only
     * registered receivers are removed.
     */
    private void unregisterMdsComplete() {
        Log.d("unregisterMdsComplete", "unregister mds action");
        if (null != mdsappStartUpCompleteReceiver) {
            unregisterReceiver(mdsappStartUpCompleteReceiver);
        }
        if (null != mdsInstalledReceiver) {
            unregisterReceiver(mdsInstalledReceiver);
        }
    }

    /**
     * Listens for keepalive, log-level and audio-source configuration actions, which the config
     * receiver handles.
     */
    private void registerTestReceive() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConfigKeys.keepaliveTimeAction);
        filter.addAction(ConfigKeys.logLevelAction);
        filter.addAction(ConfigKeys.audioRecordSourceAction);
        registerReceiver(testReceiver, filter);
    }

    private void unregisterTestReceive() {
        unregisterReceiver(testReceiver);
    }

    /**
     * Reverses the registrations made in onCreate and releases media and broadcast helpers;
     * stopService also unregisters the main receiver.
     */
    @Override
    public void onTerminate() {
        Log.d(LOG_TAG, "onTerminate()");
        stopService();
        unregisterTestReceive();
        unregisterMdsComplete();
        unregisterAdaptReceive();
        getGlobalContext().getContentResolver().unregisterContentObserver(mContentResolver);
        MediaManager.getInstance().releaseStreamListeners();
        BroadcastController.getInstance().release();
        super.onTerminate();
    }

    /**
     * Both binds and starts the service, so the service keeps running after an unbind until
     * stopService is called on it.
     */
    public void startService() {
        Intent intent = new Intent(this, GotaSystem.class);
        boolean bindSuccess = bindService(intent, mServicConn, BIND_AUTO_CREATE);
        startService(intent);
        Log.d(LOG_TAG, "bindService: " + bindSuccess);
    }

    /**
     * Disposes the service before unbinding so that it can release its resources while still
     * reachable; the unbind error is only logged because the connection may already be gone.
     */
    public void stopService() {
        Log.d(LOG_TAG, "stopService()");
        if (mGotaSystem != null) {
            mGotaSystem.dispose();
        }
        if (mServiceHasBinded) {
            mServiceHasBinded = false;
            try {
                unbindService(mServicConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        stopService(new Intent(this, GotaSystem.class));
        unregisterReceiver(mMinotiaReceiver);
        MessageReceiver.getInstance().unInit();
    }

    /**
     * Same teardown as stopService except that the service is not disposed first.
     */
    public void stopServiceforHand() {
        Log.d(LOG_TAG, "stopService()");
        if (mServiceHasBinded) {
            mServiceHasBinded = false;
            try {
                unbindService(mServicConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        stopService(new Intent(this, GotaSystem.class));
        unregisterReceiver(mMinotiaReceiver);
        MessageReceiver.getInstance().unInit();
    }

    /**
     * Switches the call bottom view to speaker mode 0 only when no wired headset is plugged in.
     */
    public void changerSpeaker() {
        if (!mIsHeadsetPlugged) {
           ((CallBottomView) mCallBottomView).switchSpeaker(0);
        } else {
            Log.e(LOG_TAG, "headset pluged  not process speaker");
        }
    }

    /**
     * When the adapted stream is the voice-call stream, the speakerphone is turned off; for any
     * other stream it is turned on, but only while the current LTE call is in the listening state.
     */
    public void changeAdaptaionSpeaker() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamType = bluetoothHelper.getAdaptVolume();
        Log.d(LOG_TAG, "getVolume:" + streamType);
        if (streamType == AudioManager.STREAM_VOICE_CALL) {
            if (bluetoothHelper.isSpeakerOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
        } else {
            if (getGotaSystem() != null && getGotaSystem().getCurrentCallState() == Status.LTELISTEN.ordinal()) {
                if (!bluetoothHelper.isSpeakerOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }

    /**
     * Calls repeat freely because doDetect removes any pending copy of this message before it
     * acts.
     */
    public void delayDetectIsNeedToSetWrokGroup() {
        Log.i(LOG_TAG, "delayDetectIsNeedToSetWrokGroup ");
        mHandler.sendEmptyMessageDelayed(DELAY_DETECT_SET_WORKGROUP, DELAY_DETECT_IS_NEED_TO_SWITCH);
    }

    /**
     * Three outcomes while in service: a group call still waiting reschedules the check 6 seconds
     * later, any other active call record leaves the group alone, and no call sets the work group.
     * When out of service nothing is rescheduled.
     */
    private void doDetect() {
        mHandler.removeMessages(DELAY_DETECT_SET_WORKGROUP);
        Log.i(LOG_TAG, "doDetect ");
        if (mGotaSystem != null && mGotaSystem.getCurrentServiceState() == ServiceState.STATE_IN_SERVICE) {
            CallRecord2 record = (CallRecord2) mGotaSystem.getLTECurrentCallInfo();
            int state = mGotaSystem.getCurrentCallState();
            // call mode 1 is a group call
            if (record != null && record.callMode == 1 && state == Status.LTEWAITING.ordinal()) {
                Log.i(LOG_TAG, "doDetect group call connecting, detect continue");
                delayDetectIsNeedToSetWrokGroup();
            } else if (record != null && state != Status.LTEDEFAULT.ordinal() && state != Status.UNDEFINE.ordinal()) {
                // do nothing
            } else {
                Log.i(LOG_TAG, "doDetect no call, setworkgroup");
                mGotaSystem.setWorkGroupNumber(CommonUtils.getCurrentGroupName());
            }

        } else {
            Log.i(LOG_TAG, "doDetect system is not ready ");
        }
    }

    /**
     * Shortcuts are refreshed only on GH820 devices at API 25 or higher, where app shortcuts are
     * available.
     */
    private void setShortcut(boolean attached) {
        if (android.os.Build.VERSION.SDK_INT >= 25 && DeviceInfo.getInstance().isGh820()) {
            ShortcutHelper.getInstance().refreshShortcuts(sMe, attached);
        }
    }

    /**
     * Unlike doDetect, this never reschedules itself, so a work group skipped because of an active
     * LTE call is not retried from here.
     */
    private void setWorkGroup() {
        if (mGotaSystem != null && mGotaSystem.getCurrentServiceState() == ServiceState.STATE_IN_SERVICE) {
            if (!isIncalling()) {
                Log.e(LOG_TAG, "normal call end, now needto setworkgroup");
                mGotaSystem.setWorkGroupNumber(CommonUtils.getCurrentGroupName());
            }
        }
    }

    /**
     * Runs on the main thread; most branches post to mHandler, but headset-plug routing and the
     * SCO music handling act directly inside onReceive.
     */
    private class SystemEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(LOG_TAG, "Action intent recieved:" + action);
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra counts as unplugged (0).
                int state = intent.getIntExtra("state", FLAG_NO_HEADSET_CONNECT);
                Log.v(LOG_TAG,
                        "Intent.ACTION_HEADSET_PLUG : state = " + state);
                Log.v(LOG_TAG, "name=" + intent.getStringExtra("name") + ",microphone="
                        + intent.getIntExtra("microphone", 0));
                // The headset type shown in notifications is only updated outside telephony calls.
                if (!isPhoneInCall) {
                    NotifyManager.getInstance().notifyTypeChanged(state);
                }

                // On low-density and restricted devices a plugged headset takes audio from
                // Bluetooth, while unplugging prefers Bluetooth SCO if a headset is connected and
                // otherwise the speaker.
                if (DeviceInfo.getInstance().isLowDensityDevice() || DeviceInfo.getInstance().isRestrictedDevice()) {
                    BluetoothHelper bh = BluetoothHelper.getInstance(getApplicationContext());
                    if (state == FLAG_HEADSET_CONNECT) {
                        bh.turnOnEarpiece();
                        if (bh.isBluetoothHeadsetConnected()) {
                            bh.setBtConnectIsUsed(false);
                        }
                    } else if (state == FLAG_NO_HEADSET_CONNECT) {
                        if (bh.isBluetoothHeadsetConnected()) {
                            bh.enableBtSco();
                            bh.setBtConnectIsUsed(true);
                        } else {
                            if (DeviceInfo.getInstance().isLowDensityDevice()) {
                                changeAdaptaionSpeaker();
                            } else {
                                bh.routeToSpeaker();
                            }
                        }
                    }
                }
                mIsHeadsetPlugged = state == FLAG_HEADSET_CONNECT ? true : false;
                // The sysfs headset handling runs only on devices that DeviceInfo does not report
                // as supported phones.
                if (!DeviceInfo.getInstance().isSupportedPhone()) {
                    mHandler.sendEmptyMessage(HEADSET_STATE_CHANGED);
                }
            } else if (action.equals("com.cyvolio.action.SERVICE_COMPLETED")) {
                mHandler.sendEmptyMessage(EVENT_SERVICE_COMPLETED);
            } else if (action.equals("com.minotia.action.powerkey")) {
                mHandler.sendEmptyMessage(EVENT_POWER_KEY);
            } else if (action.equals("com.minotia.action.callkey")) {
                mHandler.sendEmptyMessage(EVENT_CALL_KEY);
            } else if (action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) { // mi
                // The vendor arguments are joined with "/", so for example the arguments TALK and
                // 1 become "TALK/1", which is the form doCommand matches against.
                @SuppressWarnings("unchecked")
                Object[] vendorSpecifValueArray = (Object[]) (Object[]) intent.getExtras().get(
                        BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                if (null != vendorSpecifValueArray) {
                    StringBuilder commond = new StringBuilder();
                    for (int i = 0; i < vendorSpecifValueArray.length; i++) {
                        commond.append(vendorSpecifValueArray[i]);
                        if (i < vendorSpecifValueArray.length - 1) {
                            commond.append("/");
                        }
                    }
                    doCommand(commond.toString());
                }
             } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Waits 3 s before the first headset check because the ACL link comes up before
                // the headset profile is connected.
                mHandler.sendEmptyMessageDelayed(HEADSET_BLUETOOTH_CONNECTED, 3000);
                Log.v(LOG_TAG, "bluetooth connect");
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                mHandler.sendEmptyMessage(HEADSET_BLUETOOTH_DISCONNECTED);
                Log.v(LOG_TAG, "bluetooth disconnect");
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) { //switch on/off bt
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only a switch-off from ON or TURNING_OFF into OFF counts as a disconnect; for
                // example ON to TURNING_OFF sends nothing, and TURNING_OFF to OFF sends one
                // disconnect message.
                if ((state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_OFF) && newState == BluetoothAdapter.STATE_OFF) {
                    mHandler.sendEmptyMessage(HEADSET_BLUETOOTH_DISCONNECTED);
                }
                Log.v(LOG_TAG, "bluetooth switch on/off : " + state + " -> " + newState);
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                Log.v(LOG_TAG, "call state  " + intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                // The flag is set when the reported state is IDLE, and the branch below treats
                // that case as no telephony call; RINGING and OFFHOOK take the in-call branch.
                boolean isIncall = false;
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    isIncall = true;
                }
                Log.v(LOG_TAG, "call state change isincall  " + isIncall);

                // The idle handling is delayed by 1 s, while the in-call handling runs as soon as
                // the message is processed.
                if (isIncall) {
                    Log.v(LOG_TAG, "not in call");
                    // not in call
                    mHandler.sendEmptyMessageDelayed(PHONE_NOT_IN_CALL, 1000);
                    isPhoneInCall = false;
                } else {
                    // in call
                    Log.v(LOG_TAG, "phone in call");
                    mHandler.sendEmptyMessage(PHONE_IN_CALL);
                    isPhoneInCall = true;
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.v(LOG_TAG, "mingxx sco state update");
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                Log.v(LOG_TAG, "prestate=" + prevState + "new state=" + state);
                // A connected SCO link enters Bluetooth mode; a disconnected one leaves it and
                // toggles music. For example, a disconnect while music plays stops or pauses it
                // and clears the flag, and the next disconnect with no music active restarts it
                // and sets the flag again.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    bluetoothHelper.enterBtMode();
                    bluetoothHelper.setBtScoOn(true);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    // GH700 devices ignore SCO disconnection entirely, keeping Bluetooth mode and
                    // music untouched.
                    if (DeviceInfo.getInstance().isGh700()) {
                        return;
                    } else {
                        bluetoothHelper.exitBtMode();
                        bluetoothHelper.setBtScoOn(false);
                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (am.isMusicActive()) {
                            if (DeviceInfo.getInstance().isE700()) {
                                MusicController.getInstance().pauseMusic(sMe);
                            } else {
                                MusicController.getInstance().stopMusic();
                            }
                            mPlayingMusicFlag = false;
                        } else {
                            if (!mPlayingMusicFlag) {
                                if (DeviceInfo.getInstance().isE700()) {
                                    MusicController.getInstance().resetMusic(sMe);
                                } else {
                                    MusicController.getInstance().startMusic();
                                }
                                mPlayingMusicFlag = true;
                            }
                        }
                    }
                }
            } else if (action.equals(ConfigKeys.simulationAlarmTextAction)) {
                // Passes the simulated alarm text straight to the call controller; the extra may
                // be null.
                String text = intent.getStringExtra("text");
                Log.d(LOG_TAG, "receive alarm test=" + text);
                CallController2.getInstance().onAlarmText(text);
            }
        }
    }

    /**
     * Hangs up only an active private call (modes 0 or 3); with no service, state stays LTEDEFAULT
     * and nothing happens.
     */
    private void hungupPrivateCall() {
        int state = Status.LTEDEFAULT.ordinal();
        CallRecord2 record = null;
        GotaSystem gt = getGotaSystem();
        if (gt != null) {
            record = (CallRecord2) gt.getLTECurrentCallInfo();
            state = gt.getCurrentCallState();
        }

        // call modes 0 and 3 are private calls
        if (state != Status.LTEDEFAULT.ordinal() && state != Status.UNDEFINE.ordinal() && record != null && (record.callMode == 0 || record.callMode == 3)) {
            Log.d(LOG_TAG, "mingxx: funclong key hangupLTEPrivateCall");
            getGotaSystem().hangupLTEPrivateCall();
        }
    }

    /**
     * LTE speaking, listening, idle, connecting and waiting count as in a call; any other state,
     * or no bound service, counts as not in a call.
     */
    private boolean isIncalling() {
        boolean isIncall = false;
        int state;
        if (mGotaSystem != null) {
            state = mGotaSystem.getCurrentCallState();
            isIncall = (state == Status.LTESPEAK.ordinal() || state == Status.LTELISTEN.ordinal()
                    || state == Status.LTEIDLE.ordinal() || state == Status.LTECONNECT.ordinal() || state == Status.LTEWAITING.ordinal());
        }
        return isIncall;
    }

    /**
     * When a telephony call starts, any active LTE call is hung up according to its mode: 0 or 3
     * as private, 1 as group; other modes are left running.
     */
    private void processCurrentCall() {
        boolean isIncall = false;
        if (mGotaSystem != null) {
            isIncall = isIncalling();
        }
        if (mGotaSystem == null || !isIncall) {
            Log.e(LOG_TAG, "processCurrentCall no call in");
            return;
        }
        CallRecord2 record =  (CallRecord2) mGotaSystem.getLTECurrentCallInfo();
        if (record == null) {
            Log.e(LOG_TAG, "processCurrentCall no call record");
            return;
        }
        if (record.callMode == 0 || record.callMode == 3) {
              mGotaSystem.hangupLTEPrivateCall();
        } else if (record.callMode == 1) {
              mGotaSystem.hangupLTEGroupCall();
        }
    }

    /**
     * Ignored during a telephony call or while an alarm is being spoken. Commands are exact
     * strings built by the vendor-event branch of the receiver.
     */
    public void doCommand(String command) {
        Log.d(LOG_TAG, " do hand the mi command " + command);
        if (isPhoneInCall) {
            Log.e(LOG_TAG, "phone is in call, not process mi key event");
            return;
        }

        if (mGotaSystem != null && mGotaSystem.getAlarmSpeakTag()) {
            Log.e(LOG_TAG, "alarm speaking, not response bluetooth mi key");
            return;
        }
        // This check is separate from the chain below, but since the strings differ, at most one
        // command ever matches.
        if ("SWHTOHAND/1".equals(command)) {
           ((CallBottomView) mCallBottomView).switchSpeaker(1);
        }
        if ("TALK/1".equals(command)) {
           CallRecord2 record2 = null;
           if (getGotaSystem() != null) {
               record2 = (CallRecord2) getGotaSystem().getLTECurrentCallInfo();
           }
          // A duplex (mode 3) call in direction 1 that is still waiting is accepted; in every
          // other case TALK/1 acts as a PTT key press, and TALK/0 as the release.
          if (record2 != null && record2.callMode == 3
                               && record2.callDirection == 1 &&
                  getGotaSystem().getCurrentCallState() == Status.LTEWAITING.ordinal()) {
               Log.d(LOG_TAG, "mingxx bt funcshort key accept duplex call ");
              getGotaSystem().acceptLTECall();
          } else {
              GlobalKeyHandler.onPttKeyDown();
          }
      } else if ("TALK/0".equals(command)) {
          GlobalKeyHandler.onPttKeyUp();
        }
           else if ("FUNCSHORT/1".equals(command)) {
               // This local tm shadows the field. The short function key is ignored during a
               // telephony call; otherwise it ends any private LTE call and schedules the
               // work-group check.
               TelephonyManager tm = (TelephonyManager) sMe.getApplicationContext().getSystemService(
                       Context.TELEPHONY_SERVICE);
               if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                   Log.d(LOG_TAG, "in telephony call not response funcshort key");
               } else {
                   hungupPrivateCall();
                   delayDetectIsNeedToSetWrokGroup();
               }
        }
    }

    /**
     * Delivers onChange through mHandler, so zenMode is only updated on the main thread.
     */
    private ContentObserver mContentResolver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (Build.VERSION.SDK_INT >= 17) {
                zenMode = Global.getInt(getApplicationContext().getContentResolver(), ZEN_MODE, 0);
                Log.d(LOG_TAG, "zenMode:" + zenMode);
            }
        }
    };

    /**
     * Creates the message save directory if needed; the mkdirs result is not checked, so the log
     * line is the only trace of the path.
     */
    private void initDownloadPath() {
        File filePath = new File(Define.SAVE_PATH);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        Log.d(LOG_TAG, "--initDownloadPath--path:" + Define.SAVE_PATH + "--filePath:"
                + filePath.getAbsolutePath());
    }


    /**
     * Returns false when there is no active network; otherwise it returns whether that network is
     * available, not whether it is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isAvailable();
        }
        return false;
    }

    /**
     * Shows the alarm dialog only on E700 devices and only while the service reports that an alarm
     * is being spoken.
     */
    public void showAlarmDialog() {
        if (DeviceInfo.getInstance().isE700()) {
            GotaSystem gota = GotaSystem.getInstance();
            if (gota != null && gota.getAlarmSpeakTag()) {
                CallController2.showAlarmDialog();
            }
        }

    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    /**
     * Copies the MDCS IP, port (default 5080) and last IMSI into the MDS_ECHAT_SHARE preferences
     * file, opened world-readable so that another app can read it, and clears its first-in flag;
     * apply writes to disk asynchronously.
     */
    @SuppressLint("WorldReadableFiles")
    @SuppressWarnings("deprecation")
    public void saveMDCSInfoForMDS() {
        String ip = mSharedPreferencesUtils.getString("MDCSIP", "");
        String imsi = GotaSettings.getInstance().getLteLastImsi();
        int port = mSharedPreferencesUtils.getInt("MDCSPort", 5080);
        Log.i(LOG_TAG, "saveMDCSInfoForMDS mdcsip = " + ip + " port = " + port + " imsi= " + imsi);
        SharedPreferences sp = getSharedPreferences("MDS_ECHAT_SHARE",
                Context.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putString(MDS_ECHAT_SHARE_MDSC_IP, ip);
            editor.putString(MDS_ECHAT_SHARE_IMSI, imsi);
            editor.putInt(MDS_ECHAT_SHARE_MDSC_PORT, port);
            editor.putBoolean(MDS_ECHAT_SHARE_FIRST_IN, false);
            editor.apply();
        }
    }

    /**
     * Key receivers depend on the ini data, so they are registered only if onCreate's load
     * succeeded.
     */
    private void registerAdaptReceive() {
        if (IniReader.getInstance().isLoaded()) {
            KeyBroadcastManager.getInstance().registerReceivers();
        } else {
            Log.e(LOG_TAG, "load ini error registerAdaptReceive");
        }
    }

    /**
     * Uses the same loaded check as registration, so only receivers that were registered are
     * removed.
     */
    private void unregisterAdaptReceive() {
        if (IniReader.getInstance().isLoaded()) {
            KeyBroadcastManager.getInstance().unregisterReceivers();
        } else {
            Log.e(LOG_TAG, "load ini error unregisterAdaptReceive");
        }
    }

    /**
     * Relies on inflateCallView having run, since mCallBottomView is null before onCreate.
     */
    public void hideDialpadButton() {
        ((CallBottomView) mCallBottomView).hideDialpad();
    }

    /**
     * The context must be an Activity, because it is cast without a check; the keyboard is hidden
     * only when the focused view and the decor view both have window tokens.
     */
    public void hideInput(Context context) {
        if (null == context || null == ((Activity) context).getWindow()) {
            Log.e(LOG_TAG, "--context or context.getWindow() is null ,return");
            return;
        }
        if (null != ((Activity) context).getCurrentFocus()
                && null != ((Activity) context).getCurrentFocus()
                        .getApplicationWindowToken()) {
            View decorView = ((Activity) context).getWindow().peekDecorView();
            if (decorView != null) {
                if (decorView.getWindowToken() == null) {
                    return;
                }
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard that the
                // user forced open is not hidden.
                inputmanger.hideSoftInputFromWindow(
                        (((Activity) context).getCurrentFocus()
                                .getApplicationWindowToken()), 2);
            }
        } else {
            Log.e(LOG_TAG, "--getCurrentFocus or getCurrentFocus()"
                    + ".getApplicationWindowToken is null ,return");
            return;
        }

    }
}
