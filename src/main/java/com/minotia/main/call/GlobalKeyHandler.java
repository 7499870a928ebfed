/*
 * Turns hardware PTT, SOS and volume key input from several sources into push-to-talk actions on
 * the GotaSystem. Keys arrive three ways: through a PttKeyHander installed with the
 * "gotakeymonitor" system service, through the static GlobalKeyReceiver for many broadcast
 * actions, and through two receivers registered at run time. PTT presses from all three end in the
 * static onPttKeyDown and onPttKeyUp. onPttKeyDown starts a re-login, places a call or requests
 * the floor, and only then sets the static pttKeyDown flag. onPttKeyUp needs that flag before it
 * releases PTT, so an up only acts after a down has been accepted.
 */
package com.minotia.main.call;

import android.app.IGotaKeyHandler;
import android.app.IGotaKeyMonitor;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.minotia.LoginActivity;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.VideoUtils;
import com.minotia.common.CommonUtils;
import com.minotia.update.UpdateObserver;
import com.minotia.widget.EchatAppWidgetService;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.BluetoothHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.system.GotaSystem;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton reached through getInstance. The instance fields hold the context and the handler
 * returned at registration. The press flag, the system managers and the wake lock are static so
 * that the static receiver and the static PTT methods can share them.
 */
public class GlobalKeyHandler {

    private static final String TAG = "GlobalKeyHandler";
    private Context context;
    private IGotaKeyHandler keyHandler;
    private static int pttDownCount = 0;
    /**
     * True from an accepted PTT down until the next up. onPttKeyUp does nothing while it is false,
     * and a press rejected as too fast clears it.
     */
    private static boolean pttKeyDown = false;
    private static KeyguardManager keyguardManager;
    /**
     * Fetched lazily by GlobalKeyReceiver or by acquireWakeLockIfScreenOff, whichever needs it
     * first.
     */
    private static PowerManager powerManager;
    /**
     * Non-null only while a screen wake lock taken for a PTT press is waiting for its delayed
     * release. acquireWakeLockIfScreenOff will not take a new lock while this is set.
     */
    static PowerManager.WakeLock wakeLock;

    private GlobalKeyHandler(Context context) {
        this.context = context;
    }

    /**
     * Creates the singleton on the first call, using MinotiaApp's global context.
     */
    public static GlobalKeyHandler getInstance() {
        if(GlobalKeyHandlerHolder.instance == null) {
            GlobalKeyHandlerHolder.init(MinotiaApp.getGlobalContext());
        }
        return GlobalKeyHandlerHolder.instance;
    }

    /**
     * init builds the instance only once. A later init with another context keeps the first
     * instance and its context.
     */
    public static class GlobalKeyHandlerHolder {
        static GlobalKeyHandler instance;
        public static void init(Context context) {
            if(instance == null) {
                instance = new GlobalKeyHandler(context);
            }
        }
    }


    /**
     * Schedules a one-shot release of the shared wake lock after delay milliseconds on a new
     * Timer, and the task cancels its own timer when it runs. If the lock is already gone by then,
     * the task only cancels the timer. onPttKeyDown passes 5000, so the screen stays lit for about
     * five seconds after the press.
     */
    private static void releaseWakeLockDelayed(final int delay) {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.d(TAG, " release delay:" + powerManager.isScreenOn());
                    // Clearing the field lets the next press take a new lock, because
                    // acquireWakeLockIfScreenOff only creates one when this is null.
                    wakeLock = null;
                }
                timer.cancel();
            }
        };
        timer.schedule(timerTask, delay);
    }

    /**
     * Reverses registerPttSosKey. It broadcasts a handler-released notice with an empty type, puts
     * the saved handler back on the key monitor, and on isT7 or isConquestS8 devices unregisters
     * the matching run-time receiver.
     */
    public void resolveGotaKeyHandler() {
        IGotaKeyMonitor keyMonitor = (IGotaKeyMonitor) context.getSystemService("gotakeymonitor");
        Log.d(TAG, " resolveGotaKeyHandler " + keyMonitor);

        // The release broadcast goes out even when the key monitor service cannot be found.
        broadcastKeyHandlerReleased("");

        if (keyMonitor != null) {
            try {
                // keyHandler is null if registerPttSosKey never ran or its call failed. In that
                // case the monitor is left unchanged.
                if (keyHandler != null) {
                    keyMonitor.setHandler(keyHandler);
                } else {
                    Log.d(TAG, " resolveGotaKeyHandler : mBakeKeyHandler is NULL");

                }
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
        if (DeviceInfo.getInstance().isT7()) {
            unregisterT7PttKey(MinotiaApp.getGlobalContext());
        }
        if (DeviceInfo.getInstance().isConquestS8()) {
            unregisterS8PttKey(MinotiaApp.getGlobalContext());
        }
    }

    /**
     * Sends a broadcast that carries this app's package name and the given type string as extras.
     */
    private void broadcastKeyHandlerReleased(String action) {
        Log.d(TAG, " resolveGotaKeyBroadcast " + action);
        Intent intent = new Intent("com.cyvolio.action.GOTA_KEY_HANDLER_RELEASED");
        intent.putExtra("package_name", MinotiaApp.getGlobalContext().getPackageName());
        intent.putExtra("type", action);
        MinotiaApp.getGlobalContext().sendBroadcast(intent);
    }

    /**
     * Runs only in LTE work mode. It installs a new PttKeyHander on the key monitor and keeps
     * whatever setHandler returns, so that resolveGotaKeyHandler can hand it back later. A
     * RemoteException is only printed, and keyHandler keeps its previous value.
     */
    public void registerPttSosKey() {
        if (!DeviceInfo.getInstance().isLteWorkMode(context)) {
            Log.d(TAG, "is not minotia group mode,do not registerPttSosKey");
            return;
        }
        IGotaKeyMonitor keyMonitor = (IGotaKeyMonitor) context.getSystemService("gotakeymonitor");
        Log.d(TAG, " key Monitor " + keyMonitor);
        if (keyMonitor != null) {
            try {
                keyHandler = keyMonitor.setHandler(new PttKeyHander());
                Log.d(TAG, " registerPttSosKey(): mBakeKeyHandler  =  " + keyHandler);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key monitor service calls these methods through Binder, not through the activity's main
     * thread. For that reason onKeyLong posts its toast with showToastOnMainThread.
     */
    public class PttKeyHander extends IGotaKeyHandler.Stub {

        @Override
        public void onKeyLong(int keycode) {
            Log.d("PttKeyHander", "onKeyLong keycode=" + keycode);
            // A long press of keycode 285 shows a not-registered toast when the service state is
            // nonzero. When the state is 0, it starts an emergency alarm to the default
            // dispatcher. Every other long-pressed keycode goes to handleVolumeKey.
            if (keycode == 285) {
                GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
                if (gotaSystem != null) {
                    if (gotaSystem.getCurrentServiceState() != 0) {
                        CommonUtils.showToastOnMainThread(context, R.string.pttcall_lte_unregister, Toast.LENGTH_SHORT);
                    } else {
                        gotaSystem.startEmergAlarm(VideoUtils.getDefaultDispatcher());
                    }
                }
            } else {
                handleVolumeKey(keycode);
            }
        }

        @Override
        public void onPTTKeyDown() {
            Log.d("PttKeyHander", " onPTTKeyDown ");
            // PTT down and PTT up are both dropped while a forced update is pending or outside LTE
            // work mode. Otherwise they go to the shared static handlers.
            if (UpdateObserver.getInstance(context).hasPendingForceUpdate()) {
                Log.d(TAG, "force update mode ignore key event");
                return;
            }

            if (!DeviceInfo.getInstance().isLteWorkMode(context)) {
                Log.d(TAG, "is not minotia group mode,do noting");
                return;
            }

            onPttKeyDown();
        }

        @Override
        public void onPTTKeyUp() {
            Log.d("PttKeyHander", " onPTTKeyUp ");
            if (UpdateObserver.getInstance(context).hasPendingForceUpdate()) {
                Log.d(TAG, "force update mode ignore key event");
                return;
            }

            if (!DeviceInfo.getInstance().isLteWorkMode(context)) {
                Log.d(TAG, "is not minotia group mode,do noting");
                return;
            }

            onPttKeyUp();
        }

        @Override
        public void onSOSKeyDown() {
            Log.d("PttKeyHander", " onSOSKeyDown ");
            if (UpdateObserver.getInstance(context).hasPendingForceUpdate()) {
                Log.d(TAG, "force update mode ignore key event");
                return;
            }

            // An SOS press only runs the double-tap filter and shows a toast when taps come too
            // fast. It takes no further action.
            if (PubDefine.ClickFilter.isDoubleTap()) {
                Log.d(TAG, "Click SOS key too fast");
                CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.ptt_key_press_too_frequent_tips);
            }

        }

        @Override
        public void onSOSKeyLong() {
        }

        @Override
        public void onSOSKeyUp() {
            Log.d("PttKeyHander", " onSOSKeyUp ");
            if (UpdateObserver.getInstance(context).hasPendingForceUpdate()) {
                Log.d(TAG, "force update mode ignore key event");
                return;
            }

        }

        @Override
        public void onKeyDown(int keycode) {
        }

        /**
         * Every key-up is passed on, and handleVolumeKey filters it by keycode. onKeyDown is
         * empty, so a volume press acts once, when the key is released.
         */
        @Override
        public void onKeyUp(int keycode) {
            Log.d("PttKeyHander", " isForXinjiang onKeyUp keycode=" + keycode);
            handleVolumeKey(keycode);
        }
    }


    /**
     * Acts only on isXinjiang or isBeijing devices, and not while an alarm is being spoken.
     * Keycode 400 moves the work group up by one and 401 moves it down by one, both only when LTE
     * is registered. Any other keycode is ignored. For example, keycode 401 with service state 0
     * calls selectWorkGroupDown(1).
     */
    private void handleVolumeKey(int keycode) {
        if (!DeviceInfo.getInstance().isXinjiang() && !DeviceInfo.getInstance().isBeijing()) {
            Log.d(TAG, " volmeBtnSetWorkGroup not for xinjiang||BEIJING ver return");
            return;
        }

        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (gotaSystem != null && gotaSystem.getAlarmSpeakTag()) {
            Log.d(TAG, " volmeBtnSetWorkGroup for xinjiang alarm speaking return");
            return;
        }


        if (keycode == 400) {
            if (DeviceInfo.getInstance().isXinjiang() || DeviceInfo.getInstance().isBeijing()) {
                if (!isLteRegistered()) {
                    Log.d("PttKeyHander", " isForXinjiang not register do not response volume key up ");
                    return;
                }
                EchatAppWidgetService appWidgetService = EchatAppWidgetService.getInstance();
                if (appWidgetService != null) {
                    appWidgetService.selectWorkGroupUp(1);
                }
            }
        } else if (keycode == 401) {
            if (DeviceInfo.getInstance().isXinjiang() || DeviceInfo.getInstance().isBeijing()) {
                if (!isLteRegistered()) {
                    Log.d("PttKeyHander", " isForXinjiang not register do not response volume key down ");
                    return;
                }
                EchatAppWidgetService appWidgetService = EchatAppWidgetService.getInstance();
                if (appWidgetService != null) {
                    appWidgetService.selectWorkGroupDown(1);
                }
            }
        }
    }

    /**
     * Returns true only when a GotaSystem exists and its current service state is 0. A missing
     * GotaSystem counts as not registered.
     */
    private boolean isLteRegistered() {
        boolean lteIsRegistered = false;
        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (gotaSystem != null) {
            if (gotaSystem.getCurrentServiceState() == 0) {
                lteIsRegistered = true;
            }
        }
        return lteIsRegistered;
    }

    /**
     * Routes the two vendor PTT down and up actions to s8PttReceiver on the given context.
     */
    public void registerS8PttKey(Context context) {
        Log.i(TAG, "lws8 pttkey registerS8PttKey");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.chivin.action.MEDIA_PTT_DOWN");
        intentFilter.addAction("com.chivin.action.MEDIA_PTT_UP");
        context.registerReceiver(s8PttReceiver, intentFilter);
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this needs an earlier registerS8PttKey on the same context.
     */
    public void unregisterS8PttKey(Context context) {
        Log.i(TAG, "lws8 pttkey unregisterS8PttKey");
        context.unregisterReceiver(s8PttReceiver);
    }

    /**
     * Routes the vendor key-event action to t7PttReceiver. unregisterT7PttKey has the same need
     * for an earlier register as the S8 pair.
     */
    public void registerT7PttKey(Context context) {
        Log.i(TAG, "mingxxi6 pttkey registerT7PttKey");
        IntentFilter t7PttIntentFilter = new IntentFilter();
        t7PttIntentFilter.addAction("com.tonmx.app.key.event.Action");
        context.registerReceiver(t7PttReceiver, t7PttIntentFilter);
    }

    public void unregisterT7PttKey(Context context) {
        Log.i(TAG, "mingxxi6 pttkey registerT7PttKey");
        context.unregisterReceiver(t7PttReceiver);
    }

    /**
     * A static receiver that maps many device broadcast actions to PTT and other key actions. If
     * the GotaSystem is missing or not ready, any broadcast opens LoginActivity instead. While a
     * forced update is pending, the event is dropped.
     */
    public static class GlobalKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean down = false;
            boolean up = false;
            Log.d(TAG, "PttkeyReceiver, action = " + intent.getAction());

            // The managers are cached from the receiver's context so that the static PTT code can
            // reuse powerManager later.
            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            if (keyguardManager == null) {
                keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            }

            GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
            if (gotaSystem == null || !GotaSystem.isReady()) {
                Log.d(TAG, "start loginActiviyt");
                Intent intentLoginActivity = new Intent(context, LoginActivity.class);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, such as a receiver's.
                intentLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentLoginActivity);
            } else {
                if (UpdateObserver.getInstance(context).hasPendingForceUpdate()) {
                    Log.d(TAG, "force update mode ignore key event");
                } else {
                    // The boolean extra "action" gives the direction, and only key 266 counts. If
                    // "key" is missing, it defaults to 0 and is ignored.
                    if (intent.getAction().equals("android.intent.action.PTT_KEY_DOWN")) {
                        boolean keyActionDown = intent.getBooleanExtra("action", false);
                        int keyCode = intent.getIntExtra("key", 0);
                        if (keyCode == 266) {
                            if (keyActionDown) {
                                onPttKeyDown();
                            } else {
                                onPttKeyUp();
                            }
                        }
                    } else if (intent.getAction().equals("android.intent.action.PTT.down")) {
                        // These actions are ignored on isT7 devices. On other devices only KeyCode
                        // 230 or 223 counts, and a missing extra defaults to 301, which matches
                        // neither.
                        if (!DeviceInfo.getInstance().isT7()) {
                            int ptt = intent.getIntExtra("KeyCode", 301);
                            if (ptt == 230 || ptt == 223) {
                                onPttKeyDown();
                            }
                        }

                    } else if (intent.getAction().equals("android.intent.action.PTT.up")) {
                        if (!DeviceInfo.getInstance().isT7()) {
                            int ptt = intent.getIntExtra("KeyCode", 301);
                            if (ptt == 230 || ptt == 223) {
                                onPttKeyUp();
                            }
                        }
                    } else if (intent.getAction().equals("com.ntdj.ptt_down")) {
                        // The default here is 135, so a broadcast without a KeyCode extra is still
                        // accepted as a PTT press.
                        int ptt = intent.getIntExtra("KeyCode", 135);
                        if (ptt == 135) {
                            onPttKeyDown();
                        }

                    } else if (intent.getAction().equals("com.ntdj.ptt_up")) {
                        int ptt = intent.getIntExtra("KeyCode", 135);
                        if (ptt == 135) {
                            onPttKeyUp();
                        }
                    } else if (intent.getAction().equals("com.xinwei.sdc.ue.ptt.down")) {
                        onPttKeyDown();
                    } else if (intent.getAction().equals("com.xinwei.sdc.ue.ptt.up")) {
                        onPttKeyUp();
                    } else if (intent.getAction().equals("com.cyvolio.action.gotakey203")) {
                        // A missing KeyCode is treated as 203. The direction comes from KeyAction,
                        // and a missing KeyAction counts as a release.
                        int code = intent.getIntExtra("KeyCode", 203);
                        boolean keyAction = intent.getBooleanExtra("KeyAction", false);
                        Log.d(TAG, "App Receiver ACTION_PTT_KEY: " + code + ":keyActionDown:" + keyAction);
                        switch (code) {
                            case 203:
                                if (keyAction) {
                                    onPttKeyDown();
                                } else {
                                    onPttKeyUp();
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_GLOBAL_BUTTON)) {
                        // Listed device codes drive PTT from the event's action. The power key
                        // ends the current call on every event it sends, whether down or up.
                        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        Log.d(TAG, "evt = " + event);
                        down = event.getAction() == KeyEvent.ACTION_DOWN;
                        up = event.getAction() == KeyEvent.ACTION_UP;
                        int keyCode = event.getKeyCode();
                        switch (keyCode) {
                            // device specific PTT key codes
                            case 131:
                            case 261:
                            case 262:
                            case 269:
                            case 285:
                                if (down) {
                                    onPttKeyDown();
                                } else if (up) {
                                    onPttKeyUp();
                                }
                                break;
                            case KeyEvent.KEYCODE_POWER:
                                CallController2.getInstance().endCall();
                                break;
                            default:
                                break;
                        }
                    } else if (intent.getAction().equals("android.intent.action.KEY_EVENT")) {
                        // Only keycode 264 is mapped, with down pressing PTT and up releasing it.
                        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        Log.d(TAG, "evt = " + event);
                        down = event.getAction() == KeyEvent.ACTION_DOWN;
                        up = event.getAction() == KeyEvent.ACTION_UP;
                        int keyCode = event.getKeyCode();
                        switch (keyCode) {
                            case 264:
                                if (down) {
                                    onPttKeyDown();
                                } else if (up) {
                                    onPttKeyUp();
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (intent.getAction().equals("com.simware.action.ACTION_KEY_DOWN")) {
                        // This action only hangs up a private call and never starts PTT.
                        hangupPrivateCall();
                    } else if (intent.getAction().equals("unipro.hotkey.volume.up")) {
                        BluetoothHelper.getInstance(MinotiaApp.getGlobalContext()).adjustVolume(AudioManager.ADJUST_RAISE);
                    } else if (intent.getAction().equals("unipro.hotkey.volume.down")) {
                        BluetoothHelper.getInstance(MinotiaApp.getGlobalContext()).adjustVolume(AudioManager.ADJUST_LOWER);
                    } else if (intent.getAction().equals("com.tonmx.app.key.event.Action")) {
                        // The event comes in the "keyevent" extra. DPAD_UP is handled as in
                        // t7PttReceiver: a down goes through acceptLteCallOrPttDown.
                        KeyEvent event = intent.getParcelableExtra("keyevent");
                        Log.d(TAG, "eet7 evt = " + event);
                        down = event.getAction() == KeyEvent.ACTION_DOWN;
                        up = event.getAction() == KeyEvent.ACTION_UP;
                        int keyCode = event.getKeyCode();
                        Log.d(TAG, "eet7 keycode = " + keyCode);
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (down) {
                                acceptLteCallOrPttDown();
                            } else if (up) {
                                onPttKeyUp();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on low-density or restricted devices that have a GotaSystem. After the hang-up it
     * asks the app to check later whether the work group must be set again.
     */
    public static void hangupPrivateCall() {
        if (DeviceInfo.getInstance().isLowDensityDevice() || DeviceInfo.getInstance().isRestrictedDevice()) {
            GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
            if (gotaSystem != null) {
                gotaSystem.hangupLTEPrivateCall();
                MinotiaApp.getInstance().delayDetectIsNeedToSetWrokGroup();
            }
        }
    }

    /**
     * During a PTT call whose record has callMode 3, a PTT press accepts the incoming LTE call
     * instead of taking the floor. In every other case it is a normal PTT down.
     */
    public static void acceptLteCallOrPttDown() {
        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (gotaSystem != null && gotaSystem.isInPttCalling()) {
            CallRecord2 currentRecord = (CallRecord2) gotaSystem.getLTECurrentCallInfo();
            if (currentRecord.callMode == 3) {
                gotaSystem.acceptLTECall();
            } else {
                onPttKeyDown();
            }
        } else {
            onPttKeyDown();
        }
    }


    /**
     * Acts only after an accepted down. The SOS status and the flag are cleared before the alarm
     * check, so a release during alarm speech still resets the press state but leaves PTT held.
     */
    public static void onPttKeyUp() {
        Log.d(TAG, "onPttkeyUp");
        if (pttKeyDown) {
            GotaSystem gotaSystem = GotaSystem.getInstance();
            if (pttKeyDown) {
                MinotiaApp.getGotaSystem().setPttSosStatus(false);
                pttKeyDown = false;
            }
            if (gotaSystem != null && gotaSystem.getAlarmSpeakTag()) {
                Log.d(TAG, "alarm Speaking not response PTT Key up");
                return;
            }
            MinotiaApp.getGotaSystem().releasePTT();
        }
    }

    /**
     * Acts only when the screen is off and no lock is pending. The bright lock with
     * ACQUIRE_CAUSES_WAKEUP turns the screen on. releaseWakeLockDelayed is what later releases it.
     */
    private static void acquireWakeLockIfScreenOff() {
        if (powerManager == null) {
            powerManager = (PowerManager) MinotiaApp.getGlobalContext().getSystemService(Context.POWER_SERVICE);
        }
        boolean screenOn = powerManager.isScreenOn();
        Log.d(TAG, " screen is on " + screenOn);
        if (!screenOn) {
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ptt_wake_lock");
                wakeLock.acquire();
                Log.d(TAG, " acquire ");
            }
        }
    }

    /**
     * Handles a PTT press in order. First the fast-tap filter, then re-login when the service is
     * down, then the alarm-speaking and group-name checks, then either a new call or a floor
     * request depending on the call state. Only a press that reaches the end sets pttKeyDown, so
     * the matching key-up is ignored after any early return.
     */
    public static void onPttKeyDown() {
        Log.d(TAG, "onPttkeyDown");

        if (PubDefine.ClickFilter.isFastTap()) {
            pttKeyDown = false;
            Log.d(TAG, "Click Ptt key too fast");
            CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.ptt_key_press_too_frequent_tips);
            return;
        }

        // The stored "verify" setting decides whether devices that are not low-density try to
        // re-login on a PTT press.
        boolean showErrTips = SettingsStore.getInstance(MinotiaApp.getGlobalContext()).getBoolean(
                "verify", false);
        boolean serviceStateNormal = MinotiaApp.getGotaSystem().getCurrentServiceState() == 0;
        // Re-login is tried when the service state is not 0 and either the device is low-density,
        // or "verify" is on and the user has not exited. For example, state 1 on a device that is
        // not low-density with "verify" off falls through to normal call handling.
        if (!serviceStateNormal
                && (DeviceInfo.getInstance().isLowDensityDevice()
                || (!DeviceInfo.getInstance().isLowDensityDevice() && showErrTips && !MinotiaApp.USER_EXIT))) {
            Log.d(TAG, " --Click Ptt key to　reregister");
            // On isFeatureE devices, re-login needs the account info to have been read first.
            if (DeviceInfo.getInstance().isFeatureE() && !MinotiaApp.bReadUser) {
                Log.d(TAG, "Account info not configured!");
                Toast.makeText(MinotiaApp.getGlobalContext(), R.string.no_account_info, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!MinotiaApp.getInstance().isNetworkConnected()) {//判断ECM网络通道是否正常
                Toast.makeText(MinotiaApp.getGlobalContext(), R.string.no_ecm_data, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "isNetworkConnected failed");
                return;
            }
            CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.pttcall_lte_reregister);
            // The press only starts a login. It returns without marking the key down, so its
            // release does nothing.
            MinotiaApp.getInstance().doLogin();
            return;
        }


        GotaSystem gotaSystem = GotaSystem.getInstance();
        if (gotaSystem != null && gotaSystem.getAlarmSpeakTag()) {
            Log.d(TAG, "alarm Speaking not response PTT Key down");
            return;
        }

        if (DeviceInfo.getInstance().isXinjiang() || DeviceInfo.getInstance().isBeijing()) {
            EchatAppWidgetService appWidgetService = EchatAppWidgetService.getInstance();
            // While the widget is speaking a group name, the press goes to forPttKeySetWorkGroup
            // instead of starting a call.
            if (appWidgetService != null && appWidgetService.isSpeakingGroupName()) {
                appWidgetService.forPttKeySetWorkGroup();
                return;
            }
        }

        pttDownCount = 0;
        int currentCallState = MinotiaApp.getGotaSystem().getCurrentCallState();
        // The wake lock is taken and its 5000 ms release is scheduled even if the press then
        // returns at the LTE conversation check below.
        if (DeviceInfo.getInstance().isGh65()) {
            acquireWakeLockIfScreenOff();
            releaseWakeLockDelayed(5000);
        }

        // While an LTE call is waiting or connected, the press only shows a toast and is not
        // marked down.
        if (currentCallState == CallStates.Status.LTEWAITING.ordinal() ||
                currentCallState == CallStates.Status.LTECONNECT.ordinal()) {
            CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.pttcall_lte_conversation);
            return;
        }

        // When there is no call, a new one is placed. If an alarm is being spoken and the stored
        // sendType is 0, the stored number is called with mode 0. Otherwise the current group name
        // is called with mode 1.
        if (currentCallState == CallStates.Status.UNDEFINE.ordinal()
                || currentCallState == CallStates.Status.LTEDEFAULT.ordinal()) {
            CallNumberHelper.NumberState num = CallNumberHelper.getInstance().getNumberState();
            Log.d(TAG, " begin to make call: num.mNum = " + num.number);
            Log.d(TAG, " begin to make call: num.mCallMode = " + num.sendType);
            if (CallController2.getInstance().isAlarmSpeaking() && CallNumberHelper.getInstance().getNumberState().sendType == 0) {
                CallController2.getInstance().placeCall(CallNumberHelper.getInstance().getNumberState().number, 0, 0);
            } else {
                CallController2.getInstance().placeCall(CommonUtils.getCurrentGroupName(), 1, 0);
            }
        } else {
            // In any other call state, the press asks for the floor in the existing call. The
            // exception is alarm speech with a nonzero callMode and sendType 0, which places a
            // call to the stored number.
            Log.d(TAG, " begin to request floor ");
            CallRecord2 callRecord = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
            if (CallController2.getInstance().isAlarmSpeaking() && callRecord.callMode != 0 && CallNumberHelper.getInstance().getNumberState().sendType == 0) {//alarm speaking
                CallController2.getInstance().placeCall(CallNumberHelper.getInstance().getNumberState().number, 0, 0);
            } else {
                MinotiaApp.getGotaSystem().requestFloor();
            }
        }
        MinotiaApp.getGotaSystem().setPttSosStatus(true);
        pttKeyDown = true;
    }

    /**
     * Registered only by registerS8PttKey. It maps the two actions straight to PTT down and up,
     * without the readiness and forced-update checks that GlobalKeyReceiver makes.
     */
    private BroadcastReceiver s8PttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "lws8 pttkey action: " + action);
            if ("com.chivin.action.MEDIA_PTT_DOWN".equals(action)) {
                onPttKeyDown();
            } else if ("com.chivin.action.MEDIA_PTT_UP".equals(action)) {
                onPttKeyUp();
            }
        }
    };

    /**
     * On DPAD_UP, a down accepts or presses and an up releases. A DPAD_DOWN key-up asks for the
     * group member list through a broadcast sent from the singleton's stored context.
     */
    private BroadcastReceiver t7PttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mingxxi6 pttkey action: " + action);
            if ("com.tonmx.app.key.event.Action".equals(action)) {
                KeyEvent keyEvent = intent.getParcelableExtra("keyevent");
                Log.d(TAG, "t7 evt = " + keyEvent);
                boolean keyDown = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
                boolean keyUp = keyEvent.getAction() == KeyEvent.ACTION_UP;
                int keyCode = keyEvent.getKeyCode();
                Log.d(TAG, "t7 keycode = " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (keyDown) {
                        acceptLteCallOrPttDown();
                    } else if (keyUp) {
                        onPttKeyUp();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && keyUp) {
                    Log.d(TAG, "t7 sos for query group member");
                    context.sendBroadcast(new Intent("com.minotia.widget.EchatAppWidgetContext.GROUP"));
                }
            }
        }
    };


}
