/*
 * Turns update-check results into toasts, an update dialog and upgrading-state callbacks to one
 * UpdateStateListener. A single process-wide instance holds the latest UpdateInfo, the dialog and
 * a shown flag. The flag stays set until reset(), so after one dialog is shown no further dialog
 * appears until reset() is called. A forced update hangs up the current call when the call state
 * allows it, and declining it exits the app. The "upgrading" flag in SettingsStore is written
 * false when the instance is created, true when a forced dialog is shown, and false again when its
 * negative button is pressed.
 */
package com.minotia.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.common.CommonUtils;
import com.minotia.common.CustomNotifier;
import com.minotia.group.traffic.GroupService;
import com.minotia.main.MainActivity;
import com.minotia.video.MdsAppHelper;
import com.minotia.widget.EchatWidgetUpdater;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.update.UpdateInfo;
import com.cyvolio.minotia.system.update.UpdateListener;
import com.cyvolio.minotia.system.update.UpdateManager;

import java.util.List;

public class UpdateObserver implements UpdateListener {

    private static final String TAG = "EchatUpdateObserver";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile UpdateObserver instance;

    public interface UpdateStateListener {
        void onStateChanged(boolean upgrading);
    }

    private Context mContext;
    private AlertDialog mUpdateDialog;
    private boolean mDialogShown;
    /**
     * Holds the latest result, including null, and is read by hasPendingForceUpdate.
     */
    private UpdateInfo mPendingUpdateInfo;

    private UpdateStateListener mUpdateStateListener;

    /**
     * Checks run in order: null result or network error, then no update, then an update with
     * needDownload false, which goes straight to the dialog path. Otherwise downloadStatus
     * decides: 0 shows the dialog, while 1, 100 and 101 only toast. A status outside those four
     * produces no toast and no listener call.
     */
    @Override
    public void onUpdateResult(UpdateInfo info) {
        Log.d(TAG, "onUpdate " + info);

        // Stored before branching, so even a null or failed result replaces the earlier pending
        // one.
        mPendingUpdateInfo = info;

        if (info == null || info.checkNetworkError) {
            // info can be null here, so the toast appears only for a non-null result with
            // shouldToast set.
            showMessageIfNeeded(R.string.upgrade_server_unreachable, info != null && info.shouldToast);
            if (mUpdateStateListener != null) {
                mUpdateStateListener.onStateChanged(false);
            }
        } else if (!info.hasUpdate) {
            showMessageIfNeeded(R.string.latest_version, info.shouldToast);
            if (mUpdateStateListener != null) {
                mUpdateStateListener.onStateChanged(false);
            }
        } else if (!info.needDownload) {
            handleForceUpdate(info);
        } else {
            switch (info.downloadStatus) {
                case 0:
                    handleForceUpdate(info);
                    break;

                case 1:
                    // Statuses 1, 100 and 101 report upgrading true to the listener even though no
                    // dialog is shown.
                    showMessageIfNeeded(R.string.downloading_version, info.shouldToast);
                    if (mUpdateStateListener != null) {
                        mUpdateStateListener.onStateChanged(true);
                    }
                    break;

                case 100:
                    showMessageIfNeeded(R.string.download_failed, info.shouldToast);
                    if (mUpdateStateListener != null) {
                        mUpdateStateListener.onStateChanged(true);
                    }
                    // Echat should not exit here.
                    break;

                case 101:
                    showMessageIfNeeded(R.string.storage_space_limit, info.shouldToast);
                    if (mUpdateStateListener != null) {
                        mUpdateStateListener.onStateChanged(true);
                    }
                    // Echat should not exit here.
                    break;
            }
        }
    }

    private UpdateObserver(Context context) {
        // Holding the application context keeps this long-lived singleton from referencing an
        // Activity.
        mContext = context.getApplicationContext();
        setUpgrading(false);
    }

    /**
     * Only the first caller's context is used. Later contexts are ignored once the instance
     * exists.
     */
    public static UpdateObserver getInstance(Context context) {
        if (instance == null) {
            synchronized (UpdateObserver.class) {
                if (instance == null) {
                    instance = new UpdateObserver(context);
                }
            }
        }

        return instance;
    }

    public void setUpgrading(boolean upgrading) {
        SettingsStore settingsStore = SettingsStore.getInstance(MinotiaApp.getGlobalContext());
        settingsStore.putBoolean("upgrading", upgrading);
    }

    private void showMessageIfNeeded(int resId, boolean shouldShow) {
        if (shouldShow) {
            CommonUtils.showToast(mContext, resId);
        }
    }

    /**
     * The listener is told true before the dialog checks run, so it hears true even if
     * showUpdateDialog returns without showing anything.
     */
    private void handleForceUpdate(UpdateInfo info) {
        if (mUpdateStateListener != null) {
            mUpdateStateListener.onStateChanged(true);
        }
        showUpdateDialog(info);
    }

    /**
     * Does nothing when there is no top activity. Otherwise it notifies the group service and MDS
     * app, detaches GotaSystem, stops the widget, notification and services, then opens
     * MainActivity with "exit_app" set and finishes the current activity.
     */
    private void exitApp() {
        Log.d(TAG, "Cancel force updating, exit app");

        if (ActivityHolder.getActivity() != null) {
            if(GroupService.getInstance() != null) {
                GroupService.getInstance().notifyClientCallEnded();
            }
            MdsAppHelper.notifyMdsAppExit();
            MinotiaApp.USER_EXIT = true;
            MinotiaApp.getGotaSystem().detach(1, 1);
            EchatWidgetUpdater.getInstance().stopWidgetService();
            CustomNotifier.getInstance().hideNotification();
            MinotiaApp.getInstance().stopServiceforHand();
            Intent intent = new Intent(ActivityHolder.getActivity(),MainActivity.class);
            intent.putExtra("exit_app", true);
            ActivityHolder.getActivity().startActivity(intent);
            ActivityHolder.getActivity().finish();
        }
    }

    /**
     * Each failed check returns before mDialogShown is set, so a later result can try again. Once
     * the dialog is shown, further calls stop at the mDialogShown check.
     */
    private void showUpdateDialog(final UpdateInfo info) {
        if (!isAppForeground()) {
            Log.d(TAG, "Not foreground");
            return;
        }

        if (!UpdateManager.getInstance(mContext).isApkDownloaded()) {
            Log.d(TAG, "Update apk file not exist.");
            return;
        }

        final Activity topActivity = ActivityHolder.getActivity();
        if (topActivity == null) {
            Log.d(TAG, "Not top");
            return;
        }

        Log.d(TAG, "" + topActivity);

        if (mDialogShown) {
            Log.d(TAG, "Showed already.");
            return;
        }

        if (!info.shouldShowDialog) {
            Log.d(TAG, "shouldShowDialog is false.");
            return;
        }

        // The call state is read once. The same value is used later inside the button handlers,
        // even if the call state has changed by the time a button is pressed.
        final boolean isSafe = isCallStateSafe();
        final boolean forceUpdate = info.forceUpdate;
        // For a forced update, a call in one of the allowed states is hung up before the dialog
        // appears.
        if (forceUpdate && isSafe) { // 强制升级挂断呼叫
            hangupCallBeforeUpdate();
        }

        Log.d(TAG, "Show update dialog...");

        // The flag is set before the dialog is built, so a repeated result blocks at the check
        // above.
        mDialogShown = true;
        // Any earlier dialog reference is dropped here, so the builder below runs on every call
        // that gets this far.
        if (mUpdateDialog != null) {
            mUpdateDialog = null;
        }
        if (mUpdateDialog == null) {
            Log.d(TAG, "Create dialog");

            int resId;
            if (forceUpdate) {
                resId = R.string.update;
            } else {
                resId = R.string.Yes;
            }
            // With setCancelable(false), back and outside touches do not dismiss the dialog by
            // default. Back is handled only by the key listener below, and only on devices where
            // canRemoveLr is false.
            mUpdateDialog = new AlertDialog.Builder(topActivity, R.style.CommonDialogTheme)
                    .setTitle(R.string.version_update)
                    .setMessage(R.string.update_content)
                    .setCancelable(false)
                    .setPositiveButton(resId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int b) {
                            Log.d(TAG, "Confirm to update app");
                            if (isSafe) { // 空闲或在通话中
                                hangupCallBeforeUpdate();
                            }
                            // A failed install only toasts. A successful forced install exits the
                            // app, while a successful optional install leaves the app running.
                            if (!UpdateManager.getInstance(mContext).installApk(info)) {
                                showMessageIfNeeded(R.string.package_unavailbale, info.shouldToast);
                            } else if (forceUpdate) { // 立即升级
                                exitApp();
                            }
                        }
                    })
                    .setNegativeButton(forceUpdate? R.string.exit_app : R.string.No,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int b) {
                                    Log.d(TAG, "Cancel to update app");
                                    // Declining a forced update hangs up the call (when the state
                                    // allows it) and exits. Declining an optional update only
                                    // drops the dialog reference and clears the upgrading flag,
                                    // while mDialogShown stays true.
                                    if (forceUpdate) {
                                        if (isSafe) {
                                            hangupCallBeforeUpdate();
										}
                                        exitApp();
                                    }
                                    mUpdateDialog = null;
                                    setUpgrading(false);
                                }
                            }).create();
        } else {
            Log.d(TAG, "Dialog exist");
        }

        // The upgrading flag is set to true only when a forced dialog is actually shown.
        if (mUpdateDialog != null && !mUpdateDialog.isShowing()) {
            mUpdateDialog.show();
            if (forceUpdate) {
                setUpgrading(true);
            }
        }

        if (!DeviceInfo.getInstance().canRemoveLr()) {
            // btnNegative holds the positive button and btnPositive holds the negative one.
            // DPAD_UP below therefore focuses the negative button, and DPAD_DOWN focuses the
            // positive one.
            final Button btnNegative = mUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            final Button btnPositive = mUpdateDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(btnNegative != null)
                btnNegative.setFocusable(true);
            if(btnPositive != null)
                btnPositive.setFocusable(true);

            mUpdateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // On the T7 every key is consumed, so no focus moves and no back handling
                    // happen.
                    if(DeviceInfo.getInstance().isT7()){
                        return true;
                    }
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
                            if (btnPositive != null)
                                btnPositive.requestFocus();
                        }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                            if(btnNegative != null)
                            btnNegative.requestFocus();
                        }else if(keyCode == KeyEvent.KEYCODE_BACK){
                            // Back is consumed for a forced update. For an optional update the
                            // dialog is dismissed and its reference dropped, and false is still
                            // returned.
                            if (forceUpdate) {
                                return true;
                            }
                            mUpdateDialog.dismiss();
                            mUpdateDialog = null;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * callMode 1 hangs up with hangupLTEGroupCall, 0 and 3 with hangupLTEPrivateCall, and 4 with
     * hangupLTETempGrpCall. Any other mode, a missing current call, or a missing GotaSystem does
     * nothing.
     */
    private void hangupCallBeforeUpdate() {
        Log.d(TAG, "Hangup call before update apk");
        GotaSystem system = MinotiaApp.getGotaSystem();
        if (system != null) {
            CallRecord2 currentCallInfo = (CallRecord2) system.getLTECurrentCallInfo();
            if (currentCallInfo != null) {
                switch (currentCallInfo.callMode) {
                    case 1:
                        system.hangupLTEGroupCall();
                        break;
                    case 0:
                        system.hangupLTEPrivateCall();
                        break;
                    case 3:
                        system.hangupLTEPrivateCall();
                        break;
                    case 4:
                        system.hangupLTETempGrpCall();
                        break;
                }
            }
        }
    }


    /**
     * Returns true for the speak, listen, idle, connect and waiting states, and false for any
     * other state or when GotaSystem is null. For example, LTEIDLE gives true, which leads to a
     * hangup attempt that does nothing if there is no current call.
     */
    private boolean isCallStateSafe() {
        GotaSystem system = MinotiaApp.getGotaSystem();
        if (system != null) {
            int currentCallState = system.getCurrentCallState();
            CallStates.Status callStatus = CallStates.Status.fromOrdinal(currentCallState);
            return (callStatus == CallStates.Status.LTESPEAK
                    || callStatus == CallStates.Status.LTELISTEN
                    || callStatus == CallStates.Status.LTEIDLE
                    || callStatus == CallStates.Status.LTECONNECT
                    || callStatus == CallStates.Status.LTEWAITING);
        }
        return false;
    }

    private boolean isAppForeground() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // getRunningTasks lists only this app's own tasks, so the process importance decides.
        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
        if (processList == null) {
            return false;
        }

        // Only the entry for this process's pid counts. Importance levels below foreground, such
        // as visible, return false.
        for (ActivityManager.RunningAppProcessInfo info : processList) {
            if (info.pid == android.os.Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        return false;
    }

    /**
     * Lets the next result show a new dialog. A dialog already on screen is not dismissed, and the
     * listener is not notified.
     */
    public void reset() {
        mDialogShown = false;
        mUpdateDialog = null;
        mPendingUpdateInfo = null;
    }

    public void setStateListener(UpdateStateListener listener) {

        mUpdateStateListener = listener;
    }

    /**
     * The argument is ignored, and whichever listener is set is cleared.
     */
    public void removeStateListener(UpdateStateListener listener) {

        mUpdateStateListener = null;
    }

    /**
     * True only when the latest result is a forced update with downloadStatus 0. A null result, or
     * any later result that is not forced, makes this false.
     */
    public boolean hasPendingForceUpdate() {

        return mPendingUpdateInfo != null && mPendingUpdateInfo.forceUpdate
                && mPendingUpdateInfo.downloadStatus == 0;
    }
}
