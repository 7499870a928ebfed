/*
 * An account screen that shows the user's name and number, with rows for settings, about, exit and
 * log recording. The layout and which rows show depend on DeviceInfo checks. The log recording
 * state is stored under log_switch in SettingsStore. onResume reads it into mLogSwitchState, and
 * toggleLog flips it by starting or stopping the LogcatHelper service. The exit dialog offers
 * either exitAccount, which detaches and clears the login, or exitApp, which ends calls, stops
 * services and may kill the process. A broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, lets other components close this screen or trigger exitApp.
 */
package com.minotia.main.account;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.Floatwindow.FloatWindowManager;
import com.minotia.common.ActivityTracker;
import com.minotia.common.BaseActivity;
import com.minotia.common.CustomNotifier;
import com.minotia.group.traffic.GroupService;
import com.minotia.main.call.CallController;
import com.minotia.main.call.CallTopView;
import com.minotia.main.call.GlobalKeyHandler;
import com.minotia.test.LogcatHelper;
import com.minotia.update.UpdateObserver;
import com.minotia.video.MdsAppHelper;
import com.minotia.widget.EchatAppWidgetService;
import com.minotia.widget.EchatWidgetUpdater;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.CommonUtil;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;

public class AccountActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AccountActivity";

    private LinearLayout settingsGroup;
    private LinearLayout aboutGroup;
    private LinearLayout exitGroup;
    private LinearLayout logGroup;
    private Switch logSwitch;
    private View settingLine;
    private TextView accountName;
    private TextView accountNum;

    private ImageButton mImbMenu;

    private SettingsStore mSettingsStore;
    private boolean mLogSwitchState = false;

    /**
     * Handles the two actions registered in onCreate: the finish action closes this screen, and
     * the exitapp action runs the same path as the dialog's exit-app button.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "onReceive action = " + action);
            if(action != null) {
                if(action.equals("account.activity.finish")) {
                    finish();
                }else if(action.equals("account.activity.exitapp")) {
                    exitApp();
                }
            }
        }
    };

    private View logLine;


    /**
     * Falls back to empty strings when GotaSettings has no instance.
     */
    private void initAccountInfo() {
        accountName = (TextView) findViewById(R.id.account_name);
        accountNum = (TextView) findViewById(R.id.account_num);
        String userNumber = "";
        String username = "";
        if (GotaSettings.getInstance() != null) {
            userNumber = GotaSettings.getInstance().getUserNumber();
            username = GotaSettings.getInstance().getUsername();
        }

        Log.d(TAG,"name= "+username + " number:"+ userNumber);
        accountName.setText(username);
        accountNum.setText(userNumber);
        accountName.setOnClickListener(this);
    }
	
	
    /**
     * Launches an explicit component of another package as a launcher entry. NEW_TASK puts it in
     * its own task, and SINGLE_TOP reuses it if it is already on top.
     */
    private void startLauncherActivity(String packageName, String activityName) {
        // Start settings
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Log.d(TAG, "setSettingsActivity intent:" + intent);
        intent.setComponent(new ComponentName(packageName, activityName));//setting apk包名
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs on every onResume, and the listener is set again each time; it returns early when the
     * layout has no log_switch.
     */
    private void initLogSwitch() {
        Log.d(TAG, "initPara");
        if (logSwitch == null) {
            return;
        }
        // The switch shows the log_switch key of SettingsStore, the same flag toggleLog keeps.
        boolean state = mSettingsStore.getBoolean("log_switch", false);
        Log.d(TAG, "state " + state);

        // mLogSwitchState was just loaded from the same key in onResume, so if this setChecked
        // fires a listener from an earlier visit, the states match and no toggle happens.
        if (state) {
            logSwitch.setChecked(true);
        } else {
            logSwitch.setChecked(false);
        }

        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "isChecked " + isChecked);
                // Toggles only when the switch disagrees with mLogSwitchState. toggleLog's own
                // setChecked re-enters this listener, but by then the states match, so it does not
                // toggle twice. Example: stored false, user flips on, true differs from false,
                // toggleLog runs and sets true.
                if (isChecked != mLogSwitchState) {
                    toggleLog();
                }
                if (isChecked) {
                    Log.d(TAG, "onCheckedChanged: 打开");
                    // CompoundButton notifies only on a real change, so setting the same value
                    // here does not call back.
                    logSwitch.setChecked(true);
                    logSwitch.setTextOn("打开");
                } else {
                    Log.d(TAG, "onCheckedChanged: 关闭");
                    logSwitch.setChecked(false);
                    logSwitch.setTextOff("关闭");
                }
            }
        });
    }

    @Override
    protected boolean isNeedShowBottomView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_grp:
                openSettings();
                break;

            case R.id.about_grp:
                Intent aboutIntent = new Intent(this, InfoActivity.class);
                startActivity(aboutIntent);
                break;

            case R.id.exit_grp:
                showExitDialog();
                break;
            case R.id.log_grp:
                Log.d(TAG, "onClick: logsetting start switchstate = ");
                toggleLog();
                break;
            case R.id.menu_style_one:
                showOptionMenu();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        if (DeviceInfo.getInstance().isVariantA()) {
            setContentView(R.layout.account_activity_x3);
            setTitle(R.layout.title_style_one_x3);

            mImbMenu = (ImageButton) findViewById(R.id.menu_style_one);
            mImbMenu.setOnClickListener(this);
            mImbMenu.setVisibility(View.VISIBLE);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setContentView(R.layout.account_activity_x3);
            setTitle(R.layout.title_style_one_i6);
        } else if (DeviceInfo.getInstance().isLowDensityDevice()) {
            setContentView(R.layout.account_activity_xs);
            setTitle(R.layout.title_style_one);
        } else {
            setContentView(R.layout.account_activity);
            setTitle(R.layout.title_style_one);
        }

        settingsGroup = (LinearLayout) findViewById(R.id.settings_grp);
        aboutGroup = (LinearLayout) findViewById(R.id.about_grp);
        exitGroup = (LinearLayout) findViewById(R.id.exit_grp);
        logGroup = (LinearLayout) findViewById(R.id.log_grp);
        logSwitch = (Switch) findViewById(R.id.log_switch);
        logLine = findViewById(R.id.log_line);

        settingsGroup.setOnClickListener(this);
        aboutGroup.setOnClickListener(this);
        exitGroup.setOnClickListener(this);
        logGroup.setOnClickListener(this);

        if (!DeviceInfo.getInstance().isSupportInputMethod()) {
            exitGroup.setVisibility(View.GONE);
            settingLine = findViewById(R.id.setting_line);
            if (settingLine != null) {
                settingLine.setVisibility(View.GONE);
            }
        }else{
            exitGroup.setVisibility(View.VISIBLE);
        }
        
        // Settings is hidden for isFeatureK or when no input method is supported. The isK400Family
        // check below runs after this, so it wins and shows the row again.
        if(DeviceInfo.getInstance().isFeatureK() || !DeviceInfo.getInstance().isSupportInputMethod()){
            settingsGroup.setVisibility(View.GONE);
        }

        if (DeviceInfo.getInstance().isK400Family()) {
            settingsGroup.setVisibility(View.VISIBLE);
        }

        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.account);

        initAccountInfo();

        IntentFilter filter = new IntentFilter();
        filter.addAction("account.activity.finish");
        filter.addAction("account.activity.exitapp");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver,filter);

        // Assigned at the end of onCreate; onResume runs after onCreate, so it is set when read
        // there.
        mSettingsStore = SettingsStore.getInstance(AccountActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Reloaded before initLogSwitch so the listener compares against the stored value,
        // including changes written while this screen was paused.
        mLogSwitchState = mSettingsStore.getBoolean("log_switch", false);
        initLogSwitch();
    }

    @Override
    public void onBackButtonClick(View v) {
        finish();
    }

    private void openSettings() {
        // Two device checks open a settings app in another package; all other devices open the
        // in-app SettingsActivity with activityIndex 2.
        if (DeviceInfo.getInstance().isBoardRx03OrDj()) {
                startLauncherActivity("cc.unipro.usettings", "cc.unipro.usettings.MainActivity");
            } else if(DeviceInfo.getInstance().isK400Family()) {
                startLauncherActivity("com.android.settings", "com.android.settings.Settings");
            } else {
                Intent settingsIntent = new Intent(AccountActivity.this, SettingsActivity.class).putExtra("activityIndex", 2);
                startActivity(settingsIntent);
            }
    }

    private void toggleLog() {
        // Starts or stops the LogcatHelper service, then stores the new state and shows it on the
        // switch.
        if (!mLogSwitchState) {
            Log.d(TAG, "switchlogsetting: logbtn on");
            Toast.makeText(AccountActivity.this, "打开日志记录", Toast.LENGTH_SHORT).show();
            Intent logIntent = new Intent(AccountActivity.this, LogcatHelper.class);
            startService(logIntent);
            mLogSwitchState = true;

        } else {
            Log.d(TAG, "switchlogsetting: logbtn off");
            Toast.makeText(AccountActivity.this, "关闭日志记录", Toast.LENGTH_SHORT).show();
            Intent logIntent = new Intent(AccountActivity.this, LogcatHelper.class);
            stopService(logIntent);
            mLogSwitchState = false;
        }

        // onResume rebuilds mLogSwitchState from this key, so the store carries the state across
        // visits, not the switch.
        mSettingsStore.putBoolean("log_switch", mLogSwitchState);
        if (logSwitch != null) {
            logSwitch.setChecked(mLogSwitchState);
        }
    }

    /**
     * Built once on first use and reused by later calls; onDestroy dismisses it if it is showing.
     */
    private AlertDialog mExitDialog = null;
    private void showExitDialog() {
        if (mExitDialog == null) {
            Log.d(TAG, "showDialog(): mDialog==null");
            mExitDialog = new AlertDialog.Builder(this).create();
            // AlertDialog sets up its own content during show, so the custom layout set on the
            // window afterwards replaces it, and the buttons are then looked up through the
            // window.
            mExitDialog.show();

            if (mExitDialog != null && mExitDialog.getWindow() != null) {
                // Devices where isSupportedPhone is false get a transparent background and full
                // width.
                if (!DeviceInfo.getInstance().isSupportedPhone()) {
                    mExitDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    mExitDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                if (DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
                    mExitDialog.getWindow().setContentView(R.layout.exit_dialog_view_x3);
                } else {
                    mExitDialog.getWindow().setContentView(R.layout.exit_dialog_view);
                }

                TextView exitAccount = (TextView) mExitDialog.getWindow().findViewById(R.id.exit_acc_btn);
                exitAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mExitDialog.dismiss();
                        exitAccount();
                    }
                });
                TextView exitApp = (TextView)mExitDialog.getWindow().findViewById(R.id.exit_app);
                // The exit-app button is hidden on isGh65; the exit-account button is hidden
                // further down on isSe500.
                if (DeviceInfo.getInstance().isGh65()) {
                    exitApp.setVisibility(View.GONE);
                } else {
                    exitApp.setVisibility(View.VISIBLE);
                }
                // findViewById on a view whose own id matches returns that view, so this wires the
                // exitApp TextView itself.
                exitApp.findViewById(R.id.exit_app).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mExitDialog.dismiss();
                        exitApp();
                    }
                });

                if (DeviceInfo.getInstance().isSe500()) {
                    exitAccount.setVisibility(View.GONE);
                }
            }
        } else {
            Log.d(TAG, "showDialog(): mDialog != null");
            mExitDialog.show();
        }
    }

    /**
     * Sets USER_EXIT, resets the emergency type, detaches the system when present, notifies the
     * Mds helper and clears widget data. It then clears the login state and opens the exit-account
     * screen, hides notifiers, resets the update observer, hides the float window and finishes
     * this activity.
     */
    private void exitAccount() {
        Log.d(TAG, "exitAccount()");
        MinotiaApp.USER_EXIT = true;
        CallTopView.resetEmergType();
        GotaSystem gs = MinotiaApp.getGotaSystem();
        if (gs == null) {
            Log.e(TAG, "exitAccount() gs is null");
        }else {
            gs.detach(1, 1);
        }
        MdsAppHelper.notifyMdsAppExit();
        if (EchatAppWidgetService.getInstance() != null) {
            EchatAppWidgetService.getInstance().clearData();
        }

        // Clears the verify flag and the stored password, then opens the screen bound to the
        // com.minotia.exit.account action.
        mSettingsStore.putBoolean("verify", false);
        if (GotaSettings.getInstance() != null) {
            GotaSettings.getInstance().setPassword("");
        }
        Intent loginIntent = new Intent("com.minotia.exit.account");
        startActivity(loginIntent);

        CustomNotifier.getInstance().hideMessageNotifier();
        CustomNotifier.getInstance().hideBroadcastNotifier();
        UpdateObserver.getInstance(this).reset();
        if (FloatWindowManager.isShowing()) {
            FloatWindowManager.hide(getApplicationContext());
        }
        finish();
    }

    /**
     * Stops any call recording first, while the current call info is still available, then hangs
     * up and runs the same detach steps as exitAccount. After that it also releases the key
     * handler, stops the widget and hand services, notifies the group service and clears every
     * tracked activity.
     */
    private void exitApp() {
        Log.d(TAG, "exitApp()");
        if (CallController.getInstance() != null && MinotiaApp.getGotaSystem() !=null) {
            CallController.getInstance().stopRecord(
                    MinotiaApp.getGotaSystem().getCurrentCallState(), ((CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo()));
        }

        // isCallIdle is only reached when getGotaSystem is not null, because && stops early. The
        // callMode values choose the hang-up: 0 or 3 private, 1 group, 4 temporary group; any
        // other mode hangs up nothing.
        if (MinotiaApp.getGotaSystem() != null && isCallIdle()) {
            CallRecord2 r = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
            if (r.callMode == 0 || r.callMode == 3) {
                MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
            } else if (r.callMode == 1) {
                MinotiaApp.getGotaSystem().hangupLTEGroupCall();
            } else if (r.callMode == 4) {
                MinotiaApp.getGotaSystem().hangupLTETempGrpCall();
            }
        }

        MinotiaApp.USER_EXIT = true;
        CallTopView.resetEmergType();
        GotaSystem gs = MinotiaApp.getGotaSystem();
        if (gs == null) {
            Log.e(TAG, "exitApp() gs is null");
        }else {
            gs.detach(1, 1);
        }
        GlobalKeyHandler.getInstance().resolveGotaKeyHandler();
        CustomNotifier.getInstance().hideNotification();
        MdsAppHelper.notifyMdsAppExit();
        EchatWidgetUpdater.getInstance().stopWidgetService();
        if (MinotiaApp.getInstance() != null) {
            MinotiaApp.getInstance().stopServiceforHand();
        }
        if (GroupService.getInstance() !=null) {
            GroupService.getInstance().notifyClientCallEnded();
        }
        if ( FloatWindowManager.isShowing()) {
            FloatWindowManager.hide(getApplicationContext());
        }

        ActivityTracker.getInstance().clearAll();

        // When the setting returns 1, the process stays alive with its activities cleared;
        // otherwise the process is killed.
        if (CommonUtil.getAlwaysFinishActivities(getApplicationContext()) != 1){
            android.os.Process.killProcess( android.os.Process.myPid());
            System.exit(1);
        }
    }
    
    /**
     * Maps the stored ordinal to a Status and returns true for five LTE states: speak, listen,
     * idle, connect and waiting. It expects getGotaSystem to be non-null.
     */
    private boolean isCallIdle() {
        CallStates.Status state = CallStates.Status.fromOrdinal(MinotiaApp.getGotaSystem().getCurrentCallState());
        return (state == CallStates.Status.LTESPEAK || state == CallStates.Status.LTELISTEN
                || state == CallStates.Status.LTEIDLE || state == CallStates.Status.LTECONNECT ||
                state == CallStates.Status.LTEWAITING);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing avoids leaking its window when the activity
        // goes away, and the receiver is unregistered before super.onDestroy.
        if (mExitDialog != null && mExitDialog.isShowing()) {
            mExitDialog.dismiss();
            Log.d(TAG, "onDestroy(): mDialog.dismiss()");
        }
        unregisterReceiver(mReceiver);
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

}
