/*
 * Runs the app's main screen, which swaps two fragments in one container: a message thread list
 * and a group/contacts view. Title buttons, DPAD keys and incoming intents all switch tabs through
 * switchTab and selectTab, which hide both fragments, add or replace the chosen one and pass it to
 * NotifyManager; currentIndex keeps the last tab so onResume can pass the right one again. On
 * create the activity registers for unread-count and call-state callbacks, builds a
 * device-specific title and picks the first tab from the launch intent. Each resume can start a
 * chain of battery, background-data and lock-screen prompts that onActivityResult continues step
 * by step. On destroy it unregisters both listeners and ends the process unless a login redirect
 * or the always-finish-activities setting prevents it.
 */
package com.minotia.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.minotia.LoginActivity;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CustomNotifier;
import com.minotia.common.OptionMenu;
import com.minotia.common.NotifyManager;
import com.minotia.common.CommonUtils;
import com.minotia.group.traffic.GroupService;
import com.minotia.main.account.AccountActivity;
import com.minotia.main.account.SettingsActivity;
import com.minotia.main.broadcast.BroadcastController;
import com.minotia.main.call.GlobalKeyHandler;
import com.minotia.main.call.CallController;
import com.minotia.main.call.CallListeners;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.call.CallController2;
import com.minotia.main.contacts.DispatcherActivity;
import com.minotia.main.contacts.FilterActivity;
import com.minotia.main.contacts.GroupFragment;
import com.minotia.main.contacts.PersonActivity;
import com.minotia.main.message.FragmentThreads;
import com.minotia.provider.message.MessageHelper;
import com.minotia.shortcut.ShortcutActivity;
import com.minotia.shortcut.ShortcutLauncher;
import com.minotia.update.UpdateObserver;
import com.minotia.video.MdsAppHelper;
import com.minotia.widget.EchatAppWidgetService;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.CommonUtil;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.permission.PermissionChecker;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.config.FastKeyConfig;
import com.cyvolio.config.ini.ConfigReader;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.update.UpdateManager;

import java.util.Date;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        OptionMenu.OnMenuItemClickListener, BroadcastController.UnReadListener,
        CallListeners.StateListener {
    private static final String TAG = "MainActivity";

    /**
     * Request codes that onActivityResult uses to continue the prompt chain: coming back from the
     * battery screen moves on to the background-data step, and coming back from the data-usage
     * screen moves on to the lock-screen step.
     */
    private static final int REQ_DISABLE_BATTERY_OPTIMIZATION = 0;
    private static final int REQ_UNRESTRICTED_DATA_USAGE = 1;

    private Button minotiaButton;
    private Button contactsButton;
    private ImageButton menuButton;
    private ImageView newBroadcastIcon;

    /**
     * Fragment for tab 0; onConfigurationChanged swaps in a new instance, so other code must not
     * keep an older reference to it.
     */
    private FragmentThreads threadsFragment;

    private FragmentManager fragmentMgr;
    /**
     * Fragment for tab 1, also shown for both indexes when selectTab hides the message tab; it is
     * rebuilt on configuration change.
     */
    private GroupFragment groupFragment;
    /**
     * Last index given to switchTab, stored even when switchTab changes nothing; onResume treats 0
     * as the thread list and any other value as the group fragment.
     */
    private int currentIndex;
    /**
     * Set by checkIfNeedLogin just before finish, so the next onDestroy skips System.exit;
     * onDestroy clears it again.
     */
    private boolean willNotKillProcess;
    private SettingsStore preferences;
    private boolean keepingOn = false;
    // set by DPAD right, consumed by the next DPAD down
    private boolean rightKeyPressed = false;
    /**
     * Candidate fast-call group from setWorkGroupNumber; showOptionMenu shows item 2 only when it
     * is non-empty and differs from the current group name, and item 2 passes it to
     * setFastCallGroup.
     */
    private String groupNumber = null;

    /**
     * With hideMessgaeTab set, the thread list is never shown: both indexes show the group
     * fragment, and the button highlight is swapped (index 0 selects contacts, index 1 selects
     * minotia).
     */
    private void selectTab(int index, boolean hideMessgaeTab) {
        // Both fragments are hidden first, so only the one picked below is visible once the queued
        // transactions run. Example: index 1, hideMessgaeTab false gives minotia unselected,
        // contacts selected and the group fragment shown.
        hideFragments(fragmentMgr);

        minotiaButton.setSelected((index == 0 && !hideMessgaeTab)
                || (index == 1 && hideMessgaeTab));
        contactsButton.setSelected((index == 0 && hideMessgaeTab)
                || (index == 1 && !hideMessgaeTab));

        if (index == 0 && !hideMessgaeTab) {
            addOrReplaceFragment(fragmentMgr, threadsFragment,
                    "fragment_thread");
            showFragment(fragmentMgr, threadsFragment);
            NotifyManager.getInstance().dispatchFragment(threadsFragment);
        } else {
            addOrReplaceFragment(fragmentMgr, groupFragment,
                    "group_fragment");
            showFragment(fragmentMgr, groupFragment);
            NotifyManager.getInstance().dispatchFragment(groupFragment);
        }
    }

    // 隐藏Fragment
    private void hideFragments(FragmentManager fragmentMgr) {
        if (fragmentMgr != null) {
            FragmentTransaction fragTransaction = fragmentMgr
                    .beginTransaction();
            // Only fragments that are still showing are added to the transaction.
            // commitAllowingStateLoss lets this run after the state has been saved, for example
            // from onNewIntent, without throwing, but the change can be lost if the activity is
            // later restored.
            if (threadsFragment != null && !threadsFragment.isHidden()) {
                fragTransaction.hide(threadsFragment);
            }
            if (groupFragment != null && !groupFragment.isHidden()) {
                fragTransaction.hide(groupFragment);
            }
            fragTransaction.commitAllowingStateLoss();
        }
    }

    // 显示Fragment
    private void showFragment(FragmentManager fragmentMgr, Fragment frag) {
        if (fragmentMgr != null && frag != null) {
            FragmentTransaction fragTransaction = fragmentMgr
                    .beginTransaction();
            fragTransaction.show(frag);
            fragTransaction.commitAllowingStateLoss();
        }
    }

    // 添加新的Fragment
    private void addOrReplaceFragment(FragmentManager fragmentManager,
            Fragment frag, String tag) {
        // A fragment that is already added is left alone, so repeated tab switches only hide and
        // show it.
        if (fragmentManager == null || frag == null || frag.isAdded()) {
            return;
        }
        // A fragment found under the same tag is an older instance, for example the one from
        // before onConfigurationChanged created new objects. It is removed and replaced so the
        // container holds only the current instance.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction fragTransaction = fragmentManager
                    .beginTransaction();
            fragTransaction.add(R.id.custom_group, frag, tag);
            fragTransaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction fragTransaction = fragmentManager
                    .beginTransaction();
            fragTransaction.remove(fragment);
            fragTransaction.replace(R.id.custom_group, frag, tag);
            fragTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * The component class name decides first: a ContactsActivity launch runs the login check for
     * index 1 and opens tab 1, and a TalkActivity launch does the same for index 0. Any other
     * launch uses the "index" extra. checkIfNeedLogin may call finish, but the tab switch after it
     * still runs.
     */
    private void handleHotseatIntent(Intent intent) {
        Log.d(TAG, "doHotseatStaff");
        if (TextUtils.equals(intent.getComponent().getClassName(),
                "com.minotia.ContactsActivity")) {
            checkIfNeedLogin(1);
            switchTab(1);
        } else if (TextUtils.equals(intent.getComponent().getClassName(),
                "com.minotia.TalkActivity")) {
            checkIfNeedLogin(0);
            switchTab(0);
        } else {
            // Only 0 and 1 are tab indexes. Any other value falls back to tab 0, and 2 also opens
            // SettingsActivity with activityIndex 1. Example: index 3 shows tab 0 and opens
            // nothing else.
            int index = intent.getIntExtra("index", 0);
            if (index >= 0 && index < 2) {
                switchTab(index);
            } else {
                switchTab(0);
                if (index == 2) {
                    Intent settingsIntent = new Intent(MainActivity.this,
                            SettingsActivity.class).putExtra(
                            "activityIndex", 1);
                    startActivity(settingsIntent);
                }
            }
        }
    }

    /**
     * A null or empty group number only shows a toast. Otherwise an implicit action intent carries
     * the number and the caller's index in a new task.
     */
    private void startGroupFilter(String groupNumber, int index) {
        Log.d(TAG, "startGroupFilter()");

        if (TextUtils.isEmpty(groupNumber)) {
            CommonUtils.showToast(this, R.string.no_group_info);
        } else {
            Intent filterIntent = new Intent();
            filterIntent.putExtra("keycode_number", groupNumber);
            filterIntent.setAction("com.echat.group.number.list");
            filterIntent.putExtra("index", index);
            filterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(filterIntent);
        }
    }

    /**
     * Login is needed when there is no GotaSystem or the stored "verify" flag is false.
     * LoginActivity gets the index so it knows which tab was asked for. willNotKillProcess is set
     * before finish so the onDestroy that follows does not call System.exit.
     */
    private void checkIfNeedLogin(int index) {
        Log.d(TAG, "checkIfNeedLogin:index " + index);
        boolean verify = preferences.getBoolean("verify", false);
        if (MinotiaApp.getGotaSystem() == null || !verify) {
            Log.d(TAG, "checkIfNeedLogin to LoginActivity ");
            Intent intent = new Intent(this, LoginActivity.class).putExtra(
                    "index", index);
            startActivity(intent);
            willNotKillProcess = true;
            finish();
        }
    }

    /**
     * Shown from onCreate when the always-finish-activities developer option reads 1. The dialog
     * cannot be cancelled; OK opens the development settings screen and Cancel only dismisses it.
     */
    private void showDevelopmentSettingsDialog() {
        @SuppressWarnings("deprecation")
        final Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(R.string.keep_activities_attention)
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        "android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * menuButton is assigned only in initTitle's isVariantA branch, so every path below that reads
     * it is guarded by isVariantA.
     */
    private void switchTab(int index) {

        currentIndex = index;

        if (index == 0) {
            if (!DeviceInfo.getInstance().isVariantA()) {
                selectTab(index, false);
            } else {
                // 如果groupFragment是可见的
                if (groupFragment.isVisible()) {
                    if (menuButton.hasFocus()) {
                        menuButton.setFocusable(false);
                        selectTab(index, true);
                    } else {
                        menuButton.setFocusable(false);
                        selectTab(index, false);
                    }
                }
            }
            return;
        }
        // Every switch away from tab 0 resets the dialpad first, even when the group fragment is
        // already showing.
        if (groupFragment != null) {
            groupFragment.resetDialpad();
        }

        if (!DeviceInfo.getInstance().isVariantA()) {
            selectTab(index, false);
        } else if (!menuButton.hasFocus()) {
            hideFragments(fragmentMgr);
            addOrReplaceFragment(fragmentMgr, groupFragment,
                    "group_fragment");
            if (groupFragment.isVisible()) {
                menuButton.setFocusable(true);
                menuButton.requestFocus();
                menuButton.setClickable(true);
                contactsButton.setSelected(false);
            } else {
                minotiaButton.setSelected(false);
                contactsButton.setSelected(true);
                menuButton.setFocusable(false);
            }

            showFragment(fragmentMgr, groupFragment);
            NotifyManager.getInstance().dispatchFragment(groupFragment);
        }
    }

    /**
     * init title view.
     */
    private void initTitle() {
        // Each of the three title layouts must contain minotia_button, contacts_button,
        // title_left_image and title_right_image, because those lookups are used without a null
        // check.
        Log.d(TAG, "initTitle");
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_main_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_main_i6);
        } else {
            setTitle(R.layout.title_main);
        }

        minotiaButton = (Button) findViewById(R.id.minotia_button);
        minotiaButton.setOnClickListener(this);

        contactsButton = (Button) findViewById(R.id.contacts_button);
        contactsButton.setOnClickListener(this);

        ImageButton leftImage = (ImageButton) findViewById(R.id.title_left_image);
        leftImage.setOnClickListener(this);
        ImageButton rightImage = (ImageButton) findViewById(R.id.title_right_image);
        rightImage.setOnClickListener(this);

        if (DeviceInfo.getInstance().isRestrictedDevice()) {
            leftImage.setVisibility(View.VISIBLE);
        }

        ImageButton shortcutImage = (ImageButton) findViewById(R.id.title_shortcut_image);
        newBroadcastIcon = (ImageView) findViewById(R.id.new_broadcast_icon);
        if (newBroadcastIcon != null) {
            // Same rule as updateUnreadIcon: the icon shows only while ShortcutLauncher.counter is
            // above zero.
            if (ShortcutLauncher.counter > 0) {
                newBroadcastIcon.setVisibility(View.VISIBLE);
            } else {
                newBroadcastIcon.setVisibility(View.GONE);
            }
        }
        if (shortcutImage != null) {
            shortcutImage.setOnClickListener(this);
        }

        // Low-density devices hide both tab buttons and show a plain title. onCreate and
        // onNewIntent then keep these devices on tab 1.
        if (DeviceInfo.getInstance().isLowDensityDevice()) {
            minotiaButton.setVisibility(View.GONE);
            contactsButton.setVisibility(View.GONE);
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
        }

        if (DeviceInfo.getInstance().isVariantA()) {
            menuButton = (ImageButton) findViewById(R.id.menu_button);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setFocusable(false);
            menuButton.setOnClickListener(this);
        }

        if (DeviceInfo.getInstance().isNubiaOrRs802()) {
            rightImage.setVisibility(View.GONE);
            shortcutImage.setVisibility(View.VISIBLE);
        } else if (DeviceInfo.getInstance().isHf()) {
            shortcutImage.setVisibility(View.INVISIBLE);
        }
    }

    private void startFilter() {
        Log.d(TAG, "startFilter");
        Intent intent = new Intent(this, FilterActivity.class);
        startActivity(intent);
    }

    private void startAccount() {
        Log.d(TAG, "startAccount");
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * The stored value is the time of the last prompt in milliseconds, and it is updated only when
     * this returns true. A stored 0 or a missing value means prompt now.
     */
    private boolean shouldRequestBatteryIgnore() {
        long current = (new Date()).getTime();
        long interval = preferences.getLong("battery_ignore_interval", 0L);
        // ask again at most every three days
        if (interval <= 0 || current - interval >= 259200000L) {
            preferences.putLong("battery_ignore_interval", current);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recording of the current call is stopped only when GotaSystem exists. The key handler,
     * notification and group-service cleanup run either way. willNotKillProcess is still false
     * here, so the onDestroy after finish ends the process unless the always-finish setting is 1.
     */
    private void exitApp() {
        Log.d(TAG, "exitApp()");
        GotaSystem gs = MinotiaApp.getGotaSystem();

        if (gs == null) {
            Log.e(TAG, "exitApp() gs is null");
        } else {
            if (CallController.getInstance() != null) {
                CallController.getInstance().stopRecord(
                        gs.getCurrentCallState(),
                        (CallRecord2) gs.getLTECurrentCallInfo());
            }
        }
        GlobalKeyHandler.getInstance().resolveGotaKeyHandler();
        CustomNotifier.getInstance().hideNotification();
        if (GroupService.getInstance() != null) {
            GroupService.getInstance().notifyClientCallEnded();
        }
        finish();
        Log.d("--dbg--", "at activity finish ()");
    }

    /**
     * Called from onCreate for users who are not verified. It sets the global USER_EXIT flag,
     * tells the video helper and widget service, starts the "com.minotia.exit.account" action and
     * clears the message, broadcast and update state.
     */
    private void exitAccount() {
        Log.d(TAG, "exitAccount()");
        MinotiaApp.USER_EXIT = true;
        MdsAppHelper.notifyMdsAppExit();
        if (EchatAppWidgetService.getInstance() != null) {
            EchatAppWidgetService.getInstance().clearData();
        }
        Intent intent = new Intent("com.minotia.exit.account");
        startActivity(intent);
        CustomNotifier.getInstance().hideMessageNotifier();
        CustomNotifier.getInstance().hideBroadcastNotifier();
        UpdateObserver.getInstance(this).reset();
    }

    /**
     * Uses GotaSystem without a null check. Without current call info, or in the LTEDEFAULT or
     * UNDEFINE state, it opens the group list for the current group. Otherwise callMode picks the
     * action: 0 or 3 hang up the private call, 4 hangs up the temporary group call, and any other
     * mode opens the group list.
     */
    private void endCurrentCall() {
        Log.d(TAG, "queryGroupNumber()");
        CallRecord2 lteCallInfo = (CallRecord2) MinotiaApp.getGotaSystem()
                .getLTECurrentCallInfo();
        if (lteCallInfo == null) {
            startGroupFilter(CommonUtils.getCurrentGroupName(), 0);
        } else {
            int lteCallState = MinotiaApp.getGotaSystem().getCurrentCallState();
            if (lteCallState == CallStates.Status.LTEDEFAULT.ordinal()
                    || lteCallState == CallStates.Status.UNDEFINE.ordinal()) {
                startGroupFilter(CommonUtils.getCurrentGroupName(), 0);
            } else {
                if (lteCallInfo.callMode == 0
                        || lteCallInfo.callMode == 3) {
                    Log.d(TAG, "endCall(): begin to hangupLTEPrivateCall");
                    MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
                } else if (lteCallInfo.callMode == 4) {
                    Log.d(TAG, "endCall(): begin to hangupTempGrpCall");
                    MinotiaApp.getGotaSystem().hangupLTETempGrpCall();
                } else {
                    startGroupFilter(CommonUtils.getCurrentGroupName(), 0);
                }
            }
        }
    }

    /**
     * The version check runs only when GotaSystem exists and reports service state 0.
     */
    private void refreshServiceState() {
        GotaSystem gotaSystem = GotaSystem.getInstance();
        if (gotaSystem != null
                && gotaSystem.getCurrentServiceState() == 0) {
            UpdateManager mUpdateManager = UpdateManager
                    .getInstance(this);
            mUpdateManager
                    .checkNewVersion(1);
        }
    }

    /**
     * First step of the prompt chain, run only on isNubiaPhone devices with API 23 or higher. If
     * the app is already exempt, it goes straight to the background-data step. Otherwise the
     * system exemption request is opened, and the chain stops here if no activity can handle it.
     */
    private void requestBatteryOptimization() {
        if (DeviceInfo.getInstance().isNubiaPhone()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                requestBackgroundDataAccess();
            } else {
                Intent intent = new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                if (CommonUtil.canResolveIntent(this, intent)) {
                    startActivityForResult(intent,
                            REQ_DISABLE_BATTERY_OPTIMIZATION);
                }
            }
        }
    }

    /**
     * Opens this package's app details screen in a new task. It is the OK action of the
     * lock-screen dialog.
     */
    private void openAppSettings() {
        Intent lockScreenIntent = new Intent();
        lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lockScreenIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        lockScreenIntent.setData(Uri.fromParts("package", getPackageName(),
                null));
        startActivity(lockScreenIntent);
    }

    /**
     * getRestrictBackgroundStatus needs API 24; the only guard here is
     * isNubiaPhoneAlt.
     */
    @TargetApi(24)
    private void requestBackgroundDataAccess() {
        // Second step. If background data is not restricted, it moves straight on to the
        // lock-screen step. Otherwise a dialog that cannot be cancelled offers the
        // data-restriction settings; Cancel ends the chain, and OK reaches the next step through
        // onActivityResult.
        if (DeviceInfo.getInstance().isNubiaPhoneAlt()) {
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                requestLockScreenSettings();
            } else {
                @SuppressWarnings("deprecation")
                final Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(R.string.backgroud_flow_attention)
                        .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                                        intent.setData(Uri.parse("package:"
                                                + getPackageName()));
                                        if (CommonUtil.canResolveIntent(MainActivity.this,
                                                intent)) {
                                            startActivityForResult(intent,
                                                    REQ_UNRESTRICTED_DATA_USAGE);
                                        }
                                    }
                                }).create();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * Last step, shown only on isNubiaNx612j devices when checkOverlayOp returns non-zero. OK
     * opens the app details screen and does not dismiss the dialog itself.
     */
    private void requestLockScreenSettings() {
        if (DeviceInfo.getInstance().isNubiaNx612j()
                && PermissionChecker.checkOverlayOp(this) != 0) {
            @SuppressWarnings("deprecation")
            final Dialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(R.string.lockscreen_dialog_attention)
                    .setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    openAppSettings();
                                }
                            }).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Reads the static ShortcutLauncher.counter, not a value passed in, so any caller gets the
     * latest count.
     */
    private void updateUnreadIcon() {
        Log.d(TAG, "setUnReadIconVisiableState broadcastUnReadSize="
                + ShortcutLauncher.counter);
        if (newBroadcastIcon != null) {
            if (ShortcutLauncher.counter > 0) {
                newBroadcastIcon.setVisibility(View.VISIBLE);
            } else {
                newBroadcastIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the window flags for showing over the lock screen and dismissing the keyguard.
     * allowScreenOff clears the same two flags.
     */
    public void keepScreenOn() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    public void allowScreenOff() {
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * The sum argument is not used; the icon reads ShortcutLauncher.counter, and the thread list
     * redraws itself.
     */
    @Override
    public void onUnReadSizeChanged(int sum) {
        Log.d(TAG, "onMessageChange");
        updateUnreadIcon();
        if (threadsFragment != null) {
            threadsFragment.updateView();
        }
    }

    @Override
    public void onIdle(int callState, CallRecord2 callInfo) {

    }

    /**
     * Undoes onWaiting for the same case: a call with callMode 3 and callDirection 1 that returns
     * to its default state clears the lock-screen flags. callInfo must not be null.
     */
    @Override
    public void onDefault(int callState, CallRecord2 callInfo) {
        if (callInfo.callMode == 3
                && callInfo.callDirection == 1) {
            allowScreenOff();
        }
    }

    @Override
    public void onListen(int callState, CallRecord2 callInfo) {

    }

    @Override
    public void onSpeak(int callState, CallRecord2 callInfo) {

    }

    /**
     * Adds the lock-screen flags while a call with callMode 3 and callDirection 1 is waiting.
     */
    @Override
    public void onWaiting(CallRecord2 callInfo) {
        if (callInfo.callMode == 3
                && callInfo.callDirection == 1) {
            keepScreenOn();
        }
    }

    @Override
    public void onConnect(CallRecord2 callInfo) {

    }

    /**
     * The number is kept only when menuflag is true and GroupDataProvider has a first fast call.
     * Every other case clears it, which hides menu item 2.
     */
    public void setWorkGroupNumber(boolean menuflag,String number) {
        Log.d(TAG, "setWorkGroupMenuFlag() ");
        if (menuflag) {
            if(GroupDataProvider.getInstance().getFirstFastCall() == null){
                groupNumber = null;
            }else{
                groupNumber = number;
            }
        }else{
            groupNumber = null;
        }
    }

    @Override
    public void initOptionMenu() {
        Log.d(TAG, "initOptionMenu");
        // Positions in R.array.main_activity_menu map to the onMenuItemClick cases 0 to 3, so
        // reordering that array changes what each item does.
        mOptionMenu = new OptionMenu(this,
                getResources().getStringArray(R.array.main_activity_menu), this);
        super.initOptionMenu();
    }

    @Override
    public boolean haveNumber() {
        // Always true for this screen.
        return true;
    }

    @Override
    public boolean isAppOnForeground() {
        return super.isAppOnForeground();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored, so the chain moves to the next step whether the user accepted or
        // declined.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_DISABLE_BATTERY_OPTIMIZATION) {
            requestBackgroundDataAccess();
        } else if (requestCode == REQ_UNRESTRICTED_DATA_USAGE) {
            requestLockScreenSettings();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // Moves the whole task to the back instead of finishing, so onDestroy and its System.exit
        // do not run on Back.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.title_left_image:
            startAccount();
            break;
        case R.id.title_right_image:
            startFilter();
            break;
        case R.id.minotia_button:
            switchTab(0);
            break;
        case R.id.contacts_button:
            switchTab(1);
            break;
        case R.id.title_shortcut_image:
            Log.d("mapdbg", "-onclick map image");
            if ("Baoan".equals("Shanghai")) {
                ShortcutLauncher.openGroupMap(this);
            } else {
                Intent shortcutIntent = new Intent();
                shortcutIntent.setClass(this, ShortcutActivity.class);
                startActivity(shortcutIntent);
            }
            break;
        // This view is set up only on isVariantA devices.
        case R.id.menu_button:
            showOptionMenu();
            break;
        default:
            break;
        }
    }

    /**
     * New fragment instances are created so they load resources for the new configuration.
     * addOrReplaceFragment swaps out the old ones by tag, and minotiaButton's selection decides
     * which one is shown.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d(TAG, "onConfigurationChanged " + config);
        // The new locale is copied into the resources configuration so that the button labels and
        // menu strings loaded next use it. currentIndex is not changed here.
        getResources().getConfiguration().locale = config.locale;
        threadsFragment = new FragmentThreads();
        groupFragment = new GroupFragment();
        minotiaButton.setText(R.string.app_name);
        contactsButton.setText(R.string.contacts);
        hideFragments(fragmentMgr);

        // The selection state of the tab button decides the shown fragment. With the message tab
        // hidden on isVariantA, contacts is selected and the group fragment is shown.
        if (minotiaButton.isSelected()) {
            addOrReplaceFragment(fragmentMgr, threadsFragment,
                    "fragment_thread");
            showFragment(fragmentMgr, threadsFragment);
        } else {
            addOrReplaceFragment(fragmentMgr, groupFragment,
                    "group_fragment");
            showFragment(fragmentMgr, groupFragment);
        }
        // Rebuilt so the menu item labels come from the new configuration.
        initOptionMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // exitApp finishes the activity, but onCreate still runs to the end.
        if (getIntent().getBooleanExtra("exit_app", false)) {
            exitApp();
        }
        // Registered here and removed in onDestroy.
        BroadcastController.getInstance().addListener(this);
        preferences = SettingsStore.getInstance(getApplicationContext());
        NotifyManager.getInstance().setNumberListener(
                CallNumberHelper.getInstance());
        // Users who are not verified are sent through exitAccount, unless the device is
        // low-density or this launch is already an exit request.
        if (!preferences.getBoolean("verify", false)
                && !DeviceInfo.getInstance().isLowDensityDevice()
                && !getIntent().getBooleanExtra("exit_app", false)) {
            exitAccount();
        }
        // Must run before any tab switch, because switchTab and selectTab use the buttons it
        // assigns.
        initTitle();
        fragmentMgr = getFragmentManager();
        threadsFragment = new FragmentThreads();
        groupFragment = new GroupFragment();

        // A fast-key launch or a low-density device opens tab 1 directly. Otherwise the intent is
        // routed. On isVariantA, switchTab(0) does nothing here because the new group fragment is
        // not yet visible, so selectTab(0, false) is what shows the thread list.
        if (TextUtils.equals("fastkey",
                getIntent().getStringExtra("from"))
                || DeviceInfo.getInstance().isLowDensityDevice()) {
            switchTab(1);
        } else {
            minotiaButton.setSelected(true);
            handleHotseatIntent(getIntent());
            if (DeviceInfo.getInstance().isVariantA()) {
                selectTab(0, false);
            }
        }
        // Gives onWaiting and onDefault their call-state callbacks; onDestroy removes it.
        CallController2.getInstance().addStateListener(this);

        if (CommonUtil.getAlwaysFinishActivities(getApplicationContext()) == 1) {
            showDevelopmentSettingsDialog();
        }
        Log.d(TAG, "MainActivity: onCreat(): task id = " + getTaskId());
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Both listeners are removed before the process may be ended below. System.exit runs
        // unless willNotKillProcess was set by a login redirect or the always-finish-activities
        // setting reads 1.
        CallController2.getInstance().removeStateListener(this);

        BroadcastController.getInstance().removeListener(this);
        Log.d(TAG, "willNotKillProcess =" + willNotKillProcess);
        if (willNotKillProcess) {
            willNotKillProcess = false;
        } else {
            if (CommonUtil.getAlwaysFinishActivities(getApplicationContext()) != 1) {
                // 如果选项, 会自动退出
                System.exit(0);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        Log.d(TAG, "onKeyDown:" + keyCode + "action:" + event);

        // A new FastKeyConfig is built for every key press. When it reports the group fast key as
        // not enabled and this is that key's code, tab 1 opens and the key is consumed without
        // reaching the base class.
        FastKeyConfig fk = new FastKeyConfig();
        if (!fk.isKeyEnabled(ConfigReader.fastKeyGroup)
                && keyCode == fk.getKeyCode(ConfigReader.fastKeyGroup)) {
            Log.d(TAG, "onKeyDown group fastkey not to baseactivity");
            switchTab(1);
        } else if (DeviceInfo.getInstance().isT7()
                && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // the up key is ignored on this device
        } else {
            // DPAD right and left switch tabs before the key is offered to the fragments, so the
            // fragments see it on the new tab.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                switchTab(1);
                rightKeyPressed = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                switchTab(0);
            }
            // The visible thread list gets the key first. If it does not consume it, the DPAD-down
            // handling below and then the base class run. Trace on isE68OrQ91: right then down
            // focuses the contacts layout and returns true; a down with no right before it
            // restores list focus and passes on.
            if (!(threadsFragment.isVisible() && threadsFragment.onKeyDown(
                    keyCode, event))) {
                if (groupFragment.isVisible()
                        && DeviceInfo.getInstance().isE68OrQ91()
                        && KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                    if (rightKeyPressed) {
                        groupFragment.focusContactsLayout();
                        rightKeyPressed = false;
                        return ret;
                    }
                    groupFragment.restoreListFocus();
                }
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp:" + keyCode);
        // The key goes to the visible thread list, then to the visible group fragment's dial
        // handling. The base class runs only if neither consumes it, and otherwise the result is
        // true.
        if (!(threadsFragment.isVisible() && threadsFragment.onKeyUp(keyCode,
                event))
                && !(groupFragment.isVisible() && groupFragment.onDialKey(
                        keyCode, event))) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public void onMenuItemClick(int position) {
        Log.d(TAG, " on Menu item click " + position);
        switch (position) {
        case 0:
            startFilter();
            break;
        case 1:
            startAccount();
            break;
        case 2:
            // The LTE group call is hung up unless a temporary group call is active. The fast-call
            // group is then set to groupNumber, which showOptionMenu only allows when it is
            // non-empty and differs from the current group.
            if(!CommonUtils.isTempGroupCalling()){
                MinotiaApp.getGotaSystem().hangupLTEGroupCall();
            }
            GroupDataProvider.getInstance().setFastCallGroup(groupNumber,0);
            MessageHelper.getInstance().checkWorkGroupExistThenInsert();
            break;
        case 3:
            endCurrentCall();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
        // Read before the checks. On low-density devices, index 3 opens the group list and passes
        // 3 on, and any other value switches to tab 1.
        int s = intent.getIntExtra("index", 0);
        if (intent.getBooleanExtra("exit_app", false)) {
            exitApp();
        } else if (DeviceInfo.getInstance().isLowDensityDevice()) {
            if (s == 3) {
                startGroupFilter(CommonUtils.getCurrentGroupName(), s);
            } else {
                switchTab(1);
            }
        } else {
            handleHotseatIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen: it passes the fragment for currentIndex to
        // NotifyManager and resets the dialpad when tab 1 is current.
        Log.d(TAG, "onResume(), mCurrentIndex = " + currentIndex);
        super.onResume();
        BroadcastController.getInstance().queryUnReadSize();
        if (currentIndex == 0) {
            NotifyManager.getInstance().dispatchFragment(threadsFragment);
        } else {
            NotifyManager.getInstance().dispatchFragment(groupFragment);
            groupFragment.resetDialpad();
        }
        refreshServiceState();
        updateUnreadIcon();

        // The battery, background-data and lock-screen chain starts at most once every three days,
        // as shouldRequestBatteryIgnore decides.
        if (shouldRequestBatteryIgnore()) {
            requestBatteryOptimization();
        }
        if(!DeviceInfo.getInstance().isLteWorkMode(this)) {
            Toast.makeText(this, R.string.not_work_mode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showOptionMenu() {
        Log.d(TAG, "showOptionMenu()");
        // Nothing is shown before initOptionMenu has created the menu.
        if (mOptionMenu == null) {
            return;
        }
        if (DeviceInfo.getInstance().isLowDensityDevice()) {
            mOptionMenu.hideItem(0);
        }
        // Example: groupNumber "A" with current group "B" shows item 2. Null, empty or the current
        // group name hides it.
        if (!TextUtils.isEmpty(groupNumber)
                && !groupNumber.equals(CommonUtils.getCurrentGroupName())) {
            mOptionMenu.showItem(2);
        } else {
            mOptionMenu.hideItem(2);
        }

        super.showOptionMenu();
    }

    /**
     * Public with a single View parameter, the form an android:onClick layout attribute requires;
     * it opens PersonActivity.
     */
    public void singleContacksButtonOnClick(View v) {
        Log.d(TAG, "addContacksButtonOnClick");
        Intent im = new Intent(MainActivity.this, PersonActivity.class);
        startActivity(im);
    }

    /**
     * Same android:onClick form; it opens DispatcherActivity.
     */
    public void singleDispatcherButtonOnClick(View v) {
        Log.d(TAG, "DispatcherButtonOnClick");
        Intent dispatcher = new Intent(MainActivity.this,
                DispatcherActivity.class);
        startActivity(dispatcher);

    }

}
