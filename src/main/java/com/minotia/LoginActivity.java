/*
 * Signs the user in to a service, either from typed credentials or automatically from intent
 * extras sent by another component. Credentials go into GotaSettings. If the stored user number
 * matches and a GB code is present, the activity attaches at once; otherwise it first requests a
 * GB code and continues when onGBCodeReceived or a 2-second retry message fires. Attachment runs
 * through LoginManager, whose onReady calls RegistController.doAttach, and the result comes back
 * through onAttachSuccess, which opens MainActivity, or onAttachFailed, which shows a cause. A
 * Handler carries the 15-second timeout and retry messages, and a broadcast receiver marks when
 * the background system has started so auto-login can go ahead.
 */
package com.minotia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.minotia.common.ActivityTracker;
import com.minotia.common.CommonUtils;
import com.minotia.common.OptionMenu;
import com.minotia.group.traffic.GroupService;
import com.minotia.main.MainActivity;
import com.minotia.main.account.ServiceSettingsActivity;
import com.minotia.main.call.CallRecordRegistry;
import com.minotia.video.MdsAppHelper;
import com.minotia.widget.EchatWidgetUpdater;
import com.minotia.widget.ShortcutHelper;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.EchatConfig;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.gbcode.GBCodeCallback;
import com.cyvolio.minotia.system.gbcode.GBCodeReceiver;
import com.cyvolio.minotia.system.gbcode.GBCodeSender;
import com.cyvolio.minotia.system.login.LoginManager;

/**
 * Registers itself as a RegistController attach callback and a GB code callback during login;
 * releaseResources removes both registrations when the activity is destroyed.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
        RegistController.AttachCallback, GBCodeCallback {

    private GotaSettings dataProvider;
    private Button settingButton;

    private OptionMenu popupMenu = null;
    private OptionMenu.OnMenuItemClickListener menuListener = null;
    private EditText userEditText, pswEditText;

    /**
     * Message codes for timeoutHandler: the timeout code cancels the waiting dialog and shows a
     * toast, the query code triggers doAttach, and the retry code clears a setting and logs in
     * without waiting further for a GB code.
     */
    private final int loginTimeoutMsg = 1, pdsQueryMsg = 2, loginRetryMsg = 3;

    private LoginManager loginController = null;

    /**
     * doLogin proceeds only when both are true: gotaStarted is set by attachReceiver on the bind
     * broadcast, and jumpFromOthers by parseLoginData when the extras ask for auto-login.
     */
    private boolean gotaStarted = false, jumpFromOthers = false;
    /**
     * mainLaunched is true only when startVerify opened MainActivity during onCreate, and it makes
     * onCreate skip the receiver, handler and LoginManager setup.
     */
    private boolean receiverRegistered = false, mainLaunched = false;
    /**
     * Set when the screen is reached through the exit-account action; while set, onAttachFailed
     * neither detaches nor shows the timeout toast, and the first zero-cause failure only clears
     * it.
     */
    private boolean exitToastPending = false;
    /**
     * On low density devices this swallows the first login button press after an exit-account
     * launch.
     */
    private boolean firstAutoLoginPending = false;

    /**
     * loginType 1 means login by IP and port, and any other value means login by domain;
     * hotseatIndex is forwarded to MainActivity as "index", with -1 when the intent carries none.
     */
    private int loginType = 0, hotseatIndex;
    private String userNumber, password, serviceDomain;
    private String savedUserNumber, serviceIp;
    private int servicePort;
    private Handler timeoutHandler = null;

    /**
     * Static, so it is shared by every instance in the process; this class only ever sets it to
     * true, which makes later back presses fall through to super.onKeyDown.
     */
    private static boolean isExiting = false;

    private int displayHeight, displayWidth;
    ScrollView scrollView;
    FrameLayout.LayoutParams scrollLayoutParams;
    /**
     * Last measured gap between the root view's height and the visible frame's bottom, applied as
     * the scroll view's bottom margin.
     */
    int lastKeyboardHeight = 0;

    SettingsStore prefs;

    /**
     * Persists the type so that loginByStoredType, which reads from prefs rather than the field,
     * picks the same path later.
     */
    private void saveLoginType(int type) {
        Log.d("LoginActivity", "saveLoginType login type=" + type);

        prefs.putInt("key_login_type", type);
    }

    /**
     * The flag is stored in mainLaunched before finish(); startVerify passes true so the rest of
     * onCreate skips login setup, while onAttachSuccess passes false.
     */
    private void startMainActivity(boolean mccMainLaunched) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("index", hotseatIndex);
        mainLaunched = mccMainLaunched;
        Log.d("LoginActivity", "startMainActivity hotseatIndex " + hotseatIndex);

        startActivity(intent);
        finish();
    }

    /**
     * Returns the auto-login flag so initViews can skip prefilling the fields. The local flag
     * shadows the field and is copied into it only when true.
     */
    private boolean parseLoginData(Bundle extras) {
        loginType = extras.getInt("key_login_type", 0);
        boolean jumpFromOthers = extras.getBoolean("key_login_auto",
                false);
        userNumber = extras.getString("minotia_usernumber", "");
        // Missing extras fall back to defaults: an empty user number, a fixed password, a default
        // domain, an empty IP and port 13001.
        password = extras.getString("minotia_password", "111111");

        // login type 0 uses the service domain, otherwise ip and port
        if (loginType == 0) {
            serviceDomain = extras.getString("minotia_service_domain",
                    "server.example:80");
        } else {
            serviceIp = extras.getString("minotia_service_ip", "");
            servicePort = extras.getInt("minotia_service_port", 13001);
        }

        Log.d("LoginActivity", "--parseData--loginType:" + loginType
                + "--autoLogin:" + jumpFromOthers + "--userNumber:"
                + userNumber + "--serverDomain:" + serviceDomain
                + "--serverIp:" + serviceIp + "--serverPort:" + servicePort);

        // When this runs from onCreate through initViews, gotaStarted is still false, so doLogin
        // returns without acting; the login actually starts when attachReceiver gets the bind
        // broadcast and calls doLogin again.
        if (jumpFromOthers) {
            this.jumpFromOthers = true;
            saveLoginType(loginType);
            doLogin();
        }
        return jumpFromOthers;
    }

    /**
     * Installed only on API 22. It keeps the form above the soft keyboard by measuring how much of
     * the window the keyboard covers; for example, a root height of 1920 and a visible bottom of
     * 1200 give a margin of 720.
     */
    private void setupKeyboardListener() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        final View decorView = getWindow().getDecorView();

        displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        displayWidth = getWindowManager().getDefaultDisplay().getWidth();

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        Rect r = new Rect();

                        decorView.getWindowVisibleDisplayFrame(r);
                        int h = decorView.getRootView().getHeight();
                        int diffHeight = h - r.bottom;

                        Log.d("LoginActivity", " h " + h + " r.bottom "
                                + r.bottom);

                        scrollLayoutParams = (FrameLayout.LayoutParams) scrollView
                                .getLayoutParams();
                        // The margin is only updated when the height changes, because
                        // requestLayout fires another global layout pass and would otherwise set
                        // it again on every pass.
                        if (lastKeyboardHeight != diffHeight) {
                            lastKeyboardHeight = diffHeight;
                            scrollLayoutParams.bottomMargin = lastKeyboardHeight;
                            scrollView.requestLayout();
                            Log.d("LoginActivity", " diff height "
                                    + lastKeyboardHeight + " scrollView "
                                    + scrollView.getWidth() + " height "
                                    + scrollView.getHeight());
                        }
                    }
                });
    }

    /**
     * On API 25 and above, Gh820 devices get their launcher shortcuts refreshed with the attach
     * result; other devices are untouched.
     */
    private void updateStatusBarState(boolean doAttachOk) {
        if (Build.VERSION.SDK_INT >= 25) {
            if (DeviceInfo.getInstance().isGh820()) {
                ShortcutHelper.getInstance().refreshShortcuts(this, doAttachOk);
            }
        }
    }

    /**
     * Called from onDestroy to undo the listeners, receiver, pending handler messages,
     * RegistController callback, tracker entry and GB code callbacks set up during creation and
     * login.
     */
    private void releaseResources() {
        Log.d("LoginActivity", " doRecycle mConnectDoAttach="
                + receiverRegistered);
        if (pswEditText != null) {
            pswEditText.removeTextChangedListener(textWatcher);
            pswEditText.setCursorVisible(false);
        }
        if (userEditText != null) {
            userEditText.removeTextChangedListener(textWatcher);
            userEditText.setCursorVisible(false);
        }
        // Dropped only after it has been detached from both fields.
        textWatcher = null;
        RegistController.getInstance().cancelWaitingDialog();
        if (null != attachReceiver) {
            // Checks receiverRegistered because the receiver is not registered when onCreate took
            // the mainLaunched path.
            if (receiverRegistered) {
                unregisterReceiver(attachReceiver);
            }
        }
        // timeoutHandler is null when startVerify already launched MainActivity, so the null check
        // is required.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(loginTimeoutMsg);
            timeoutHandler.removeMessages(loginRetryMsg);
        }
        RegistController.getInstance().removeCallback(this);
        ActivityTracker.getInstance().tracker.untrack(this);
        GBCodeReceiver.clearCallbacks();
        Log.d("LoginActivity", " doRecycle end");
    }

    /**
     * Builds a one-item popup whose only entry, at index 0, opens the service settings through
     * settingButtonOnClick(null).
     */
    private void initMenu() {
        menuListener = new OptionMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int index) {
                switch (index) {
                    case 0:
                        settingButtonOnClick(null);
                        break;
                    default:
                        break;
                }

            }
        };
        String[] items = new String[]{getString(R.string.setting)};
        popupMenu = new OptionMenu(this, items, menuListener);
    }

    /**
     * Requires the background system to have started and auto-login to be requested. It writes the
     * extras' credentials, then either attaches directly or requests a GB code with a 2-second
     * fallback. The direct branch chooses by the field loginType, while the fallback ends in
     * loginByStoredType, which reads prefs; parseLoginData saved the type beforehand, so the two
     * agree.
     */
    private void doLogin() {
        Log.d("LoginActivity", "--doLogin--gotaSystemStartCompleted:"
                + gotaStarted + "--jumpFromOthers:" + jumpFromOthers
                + "--loginType:" + loginType);

        if (gotaStarted && jumpFromOthers) {
            RegistController.getInstance().addCallback(this);

            // Read before the new number is written below, so the comparison is made against the
            // account stored before this login.
            savedUserNumber = dataProvider.getUserNumber();

            dataProvider.setStringSetting(40, userNumber);
            dataProvider.setStringSetting(39, password);

            RegistController.getInstance().showLoggingDialog(this);
            // Example: extras user "1001", stored user "1001" and a stored GB code lead to a
            // direct login; a stored user of "1002" leads to a GB code request. Unlike
            // loginButtonOnClick, an empty GB code counts as present here.
            if (savedUserNumber != null && userNumber.equals(savedUserNumber)
                    && dataProvider.getGbCode() != null) {
                if (loginType == 1) {
                    dataProvider.setStringSetting(35, serviceIp);
                    dataProvider.setIntSetting(37, servicePort);
                    loginWithServiceIp();
                } else {
                    dataProvider.setStringSetting(36, serviceDomain);
                    loginWithDomain();
                }
            } else {
                if (loginType == 1) {
                    dataProvider.setStringSetting(35, serviceIp);
                    dataProvider.setIntSetting(37, servicePort);
                } else {
                    dataProvider.setStringSetting(36, serviceDomain);
                }
                // If the GB code arrives within 2000 ms, onGBCodeReceived removes this message and
                // logs in; otherwise the handler clears a setting and logs in anyway.
                timeoutHandler.sendEmptyMessageDelayed(loginRetryMsg, 2000);
                startRegistration();
            }
        }
    }

    /**
     * Finds the input fields and attaches the watcher. It then either hands off to auto-login from
     * the extras or prefills the user name according to how the screen was reached.
     */
    private void initViews() {
        prefs = SettingsStore.getInstance(this);

        userEditText = (EditText) findViewById(R.id.user_edittext);
        pswEditText = (EditText) findViewById(R.id.psw_edittext);

        pswEditText.addTextChangedListener(textWatcher);
        userEditText.addTextChangedListener(textWatcher);
        if (DeviceInfo.getInstance().isRestrictedDevice() || DeviceInfo.getInstance().isLowDensityDevice()) {
            settingButton = (Button) findViewById(R.id.setting_btn);
        }

        // A true result from parseLoginData returns here, skipping all prefill, including the
        // stored-credential fill for devices without an input method.
        if (getIntent().getExtras() != null) {
            if (parseLoginData(getIntent().getExtras())) {
                return;
            }
        }

        String action = getIntent().getAction();
        // Coming from exit-account: the stored number is prefilled, a "cause" of 1 focuses the
        // password field, and the number moves into save_exit_user_name while user_name is
        // cleared.
        if (action != null && action.equals("com.minotia.exit.account")) {
            hotseatIndex = -1;
            exitToastPending = true;
            firstAutoLoginPending = true;
            String save = dataProvider.getUserNumber();
            Log.i("LoginActivity", "1 username=" + save);
            userEditText.setText(save);
            if (getIntent().getIntExtra("cause", 0) == 1) {
                pswEditText.requestFocus();
            } else {
                userEditText.requestFocus();
            }
            prefs.putString("save_exit_user_name", save);
            prefs.putString("user_name", "");
        } else {
            // Otherwise user_name, which the back key saves in onKeyDown, wins over
            // save_exit_user_name. For example, backing out with "1001" typed leaves user_name
            // "1001" and an empty save_exit_user_name, so the next launch shows "1001".
            String userName = prefs.getString("user_name", "");
            Log.i("LoginActivity", "2 username=" + userName);

            userEditText.requestFocus();
            if (!TextUtils.isEmpty(userName)) {
                userEditText.setText(userName);
                userEditText.requestFocus();
            } else {
                String saveUserName = prefs.getString("save_exit_user_name",
                        "");
                if (!TextUtils.isEmpty(saveUserName)) {
                    userEditText.setText(saveUserName);
                    userEditText.requestFocus();
                }
            }
        }
        // Devices that cannot type get both fields filled from the stored credentials, overwriting
        // any prefill above.
        if (!DeviceInfo.getInstance().isSupportInputMethod()) {
            userNumber = dataProvider.getUserNumber();
            password = dataProvider.getPassword();
            userEditText.setText(userNumber);
            pswEditText.setText(password);
        }
        Log.d("LoginActivity", "user name " + userEditText.getHeight()
                + " userName " + userEditText.getBottom());

    }

    /**
     * Uses the persisted type, not the field, so it behaves the same whether reached from a click,
     * the retry message or a GB code callback.
     */
    private void loginByStoredType() {
        int loginType = prefs.getInt("key_login_type", 0);

        Log.e("LoginActivity", "loginButtonOnClick login type =" + this.loginType);
        if (loginType == 1) {
            loginWithServiceIp();
        } else {
            loginWithDomain();
        }
    }

    /**
     * The callback is registered before the request is sent so that onGBCodeReceived can fire for
     * the reply; the request uses the user number currently held by dataProvider.
     */
    private void startRegistration() {
        GBCodeReceiver.addCallback(this);
        GBCodeSender.sendRequest(getApplicationContext(),
                dataProvider.getUserNumber());
    }

    /**
     * The LoginCallback built in onCreate turns LoginManager's readiness into
     * RegistController.doAttach. A 15000 ms timeout is armed, and onAttachSuccess and
     * onAttachFailed cancel it.
     */
    private void loginWithServiceIp() {
        loginController.notifyCallback();
        timeoutHandler.sendEmptyMessageDelayed(loginTimeoutMsg, 15000);
    }

    /**
     * Domain path: starts a redirect through LoginManager using the domain stored in dataProvider,
     * with the same 15-second timeout as the IP path.
     */
    private void loginWithDomain() {
        String domain = dataProvider.getServiceDomain();
        Log.e("LoginActivity", "loginWithLms get domain form db is " + domain);
        loginController.startLmsRedirect(domain);
        timeoutHandler.sendEmptyMessageDelayed(loginTimeoutMsg, 15000);
    }

    /**
     * Both fields must be non-empty; otherwise a login error toast is shown and false is returned.
     */
    private boolean checkInputs() {
        String userName = userEditText.getText().toString(), psw = pswEditText
                .getText().toString();
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(psw)) {
            return true;
        } else {
            CommonUtils.showToast(this, R.string.login_error);
            return false;
        }
    }

    /**
     * A stored "verify" flag skips the login screen and opens MainActivity with mainLaunched set,
     * before the layout and login machinery are built.
     */
    private void startVerify() {
        boolean hasVerified = prefs.getBoolean("verify", false);
        Log.d("LoginActivity", "startVerify(): verified  =  " + hasVerified);
        if (hasVerified) {
            MinotiaApp.USER_EXIT = false;
            startMainActivity(true);
        }

    }

    /**
     * Returns false when there is no active network, and otherwise the active network's
     * availability.
     */
    private boolean isNetworkConnected() {
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active != null) {
            isAvailable = active.isAvailable();
        }

        return isAvailable;
    }

    private void showLoginTimeout() {
        Log.d("LoginActivity", "showToast login tomeout and check config");
        CommonUtils.showToastText(this, getString(R.string.register_timeout));
    }

    /**
     * Checks run in order: non-empty fields, a password of at least 6 characters, the EchatConfig
     * operator check, then network availability, and the first failure shows its toast and stops.
     * For example, the password "12345" stops at the length check.
     */
    public void loginButtonOnClick(View v) {
        Log.d("LoginActivity", "loginButtonOnClick");

        savedUserNumber = dataProvider.getUserNumber();
        // On low density devices the first press after an exit-account launch only clears the
        // flag, and the next press runs the checks.
        if (DeviceInfo.getInstance().isLowDensityDevice() && firstAutoLoginPending) {
            firstAutoLoginPending = false;
        } else {
            if (!checkInputs()) {
                Log.d("LoginActivity", "checkNameAndPsw failed");
            } else {
                String pswString = pswEditText.getText().toString();
                if (pswString.length() < 6) {
                    Toast.makeText(this, R.string.length_least_six,
                            Toast.LENGTH_SHORT).show();
                    Log.d("LoginActivity", "pswString failed");
                } else if (!EchatConfig.getInstance().isPakistan(MinotiaApp.getGlobalContext())) {
                    Toast.makeText(this, R.string.login_forbidden, Toast.LENGTH_SHORT).show();
                    Log.d("LoginActivity", "checkOperatorInfo failed");
                } else if (!isNetworkConnected()) {
                    Toast.makeText(this, R.string.no_ecm_data, Toast.LENGTH_SHORT).show();
                    Log.d("LoginActivity", "isNetworkConnected failed");
                } else {
                    String inUser = userEditText.getText().toString();
                    String inPwd = pswEditText.getText().toString();
                    dataProvider.setStringSetting(40, inUser);
                    dataProvider.setStringSetting(39, inPwd);
                    // USER_EXIT true makes onAttachFailed show failure toasts; onAttachSuccess
                    // resets it.
                    MinotiaApp.USER_EXIT = true;
                    RegistController.getInstance().addCallback(this);

                    // The normal login runs unless all three hold: the board is Dj017 or Dj035,
                    // the launcher is installed, and there is no source view. In that case only
                    // the dialog is shown and GotaSystem is marked attach-done.
                    if (!(DeviceInfo.getInstance().isDj017Board() || DeviceInfo.getInstance().isDj035Board())
                            || !CommonUtils.isLauncherInstalled() || v != null) {
                        userNumber = dataProvider.getUserNumber();
                        RegistController.getInstance().showLoggingDialog(this);
                        // Same account with a non-empty GB code logs in straight away; otherwise a
                        // GB code is requested, with the 2-second retry as a fallback.
                        if (savedUserNumber != null && TextUtils.equals(userNumber, savedUserNumber) && dataProvider.getGbCode() != null
                                && !dataProvider.getGbCode().equals("")) {
                            loginByStoredType();
                        } else {
                            timeoutHandler.sendEmptyMessageDelayed(loginRetryMsg, 2000);
                            startRegistration();
                        }

                        // Cleared so that a later failure shows the timeout toast and triggers a
                        // detach.
                        exitToastPending = false;
                    } else {
                        RegistController.getInstance().showLoggingDialog(this);
                        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
                        if (gotaSystem != null) {
                            gotaSystem.setAttachDone(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the login timeout, detaches unless an exit-account launch is pending, and stops the
     * register timer. It shows a toast only when USER_EXIT is set: a zero flagB gives the timeout
     * message, or just clears exitToastPending, and any other flagB looks up a CallRecord by flagC
     * and flagB. It returns false.
     */
    @Override
    public boolean onAttachFailed(PubDefine.Flags info) {
        Log.e("LoginActivity", "attach Failed !!! MinotiaApp.USER_EXIT="
                + MinotiaApp.USER_EXIT + " info.flagB=" + info.flagB
                + " bIsExitAccoutToThisForToast=" + exitToastPending);
        timeoutHandler.removeMessages(loginTimeoutMsg);

        GotaSystem system = GotaSystem.getInstance();
        if (system != null) {
            if (!exitToastPending) {
                MinotiaApp.getGotaSystem().detach(0, 1);
            }
            system.cancleRegisterTimer();
        }

        if (MinotiaApp.USER_EXIT) {
            if (info.flagB == 0) {
                if (!exitToastPending) {
                    showLoginTimeout();
                } else {
                    exitToastPending = false;
                }
            } else {
                CallRecordRegistry.CallRecord record = CallRecordRegistry.getInstance()
                        .findRecord(info.flagC, info.flagB);
                if (record != null) {
                    // The record's flags value is used as the string resource when it is non-zero;
                    // for example, flags 0 falls back to priority.
                    String causeText = getString(record.flags == 0 ? record.priority
                            : record.flags);
                    Log.d("LoginActivity", "cause text " + causeText);
                    CommonUtils.showToastText(this, causeText);
                }
            }
        }
        updateStatusBarState(false);
        return false;
    }

    /**
     * Detaches from RegistController and cancels the timeout before leaving, so neither the
     * timeout toast nor a later callback reaches this activity after finish().
     */
    @Override
    public void onAttachSuccess() {
        updateStatusBarState(true);
        Log.e("LoginActivity", "onAttachSuccess!!!");

        RegistController.getInstance().removeCallback(this);
        MinotiaApp.USER_EXIT = false;
        timeoutHandler.removeMessages(loginTimeoutMsg);
        startMainActivity(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_login:
                // The popup is anchored to the scroll view, as it is in onMenuOpened.
                popupMenu.show(findViewById(R.id.scroll_view));
                break;

            default:
                break;
        }

    }

    /**
     * Listens for the bind-success broadcast; the flag it sets unlocks doLogin, which still does
     * nothing unless the extras asked for auto-login.
     */
    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LoginActivity", "action:" + intent.getAction());
            if (intent.getAction().equals("bind_service_success_action")) {
                Log.d("LoginActivity",
                        "onReceiver(): start service complete ");
                gotaStarted = true;
                doLogin();
            }
        }
    };

    /**
     * Every callback is empty; it is only attached in initViews and detached in releaseResources.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @SuppressLint("ResourceType")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.layout.menu_layout);
        // Returns false on supported phones and VariantA devices, so no menu is shown there;
        // elsewhere onMenuOpened swaps in the popup.
        if (DeviceInfo.getInstance().isSupportedPhone() || DeviceInfo.getInstance().isVariantA()) {
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d("LoginActivity", " onDestroy");

        super.onDestroy();
        // Runs after super.onDestroy, so the cleanup happens on an activity that is already
        // destroyed.
        releaseResources();
    }

    /**
     * On XlH9OrMxB5 devices, key code 133 just finishes the screen. The first back press saves the
     * typed name, stops group, MDS and widget services, and asks MainActivity to exit through
     * "exit_app". On Gh65 devices that are not YlT3, back is consumed with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        Log.d("LoginActivity", "onKeyDown: key code=" + keyCode
                + " mIsExiting=" + isExiting);
        Log.d("LoginActivity", "onKeyDown: KeyEvent=" + evt);
        if (DeviceInfo.getInstance().isXlH9OrMxB5()) {
            if (keyCode == 133) {
                Log.d("LoginActivity", "onKeyDown: KeyEvent=" + evt);
                finish();
                return false;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && !isExiting) {
            if (!DeviceInfo.getInstance().isGh65() || DeviceInfo.getInstance().isYlT3()) {
                Log.d("LoginActivity", "onKeyDown: key backe");
                String name = userEditText.getText().toString();
                if (name != null) {
                    prefs.putString("user_name", name);
                    prefs.putString("save_exit_user_name", "");
                }
                // Set before shutdown starts so that repeated back presses during the exit go to
                // super.onKeyDown instead of starting it again.
                isExiting = true;
                if (GroupService.getInstance() != null) {
                    GroupService.getInstance().notifyClientCallEnded();
                }
                MdsAppHelper.notifyMdsAppExit();
                MinotiaApp.USER_EXIT = true;
                EchatWidgetUpdater.getInstance().stopWidgetService();
                MinotiaApp.getInstance().stopService();
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("exit_app", true);
                startActivity(intent);
                finish();
                return true;
            } else {
                return true;
            }
        } else
            return super.onKeyDown(keyCode, evt);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On special board devices, back is dropped at dispatch, so onKeyDown never receives it.
        if (DeviceInfo.getInstance().isSpecialBoardDevice()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return false;
            } else
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Shows the custom popup instead of the system menu; returning false keeps the system menu
        // closed.
        if (popupMenu != null) {
            popupMenu.show(findViewById(R.id.scroll_view));
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the index is taken from a reused instance's intent; the extras are not parsed
        // again, so no auto-login starts here.
        hotseatIndex = intent.getIntExtra("index", -1);
        Log.d("LoginActivity", "onNewIntent hotseatIndex " + hotseatIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        Log.d("LoginActivity", "onResume() ");
        // Removes a keyboard margin left over from the API 22 listener; that listener only runs on
        // API 22, so the SDK 17 check always passes when there is a margin.
        if (scrollView != null
                && scrollLayoutParams != null
                && lastKeyboardHeight != 0) {

            if (Build.VERSION.SDK_INT >= 17) {
                scrollLayoutParams.bottomMargin = 0;
            }
            scrollView.requestLayout();
        }
        updateSecureFlag();
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d("LoginActivity", " onstart");
        super.onStart();
    }

    /**
     * Order matters: duplicate and relaunch instances finish first, startVerify can skip login
     * before the layout exists, and initViews runs before the receiver and handler are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A tracked instance that was brought to front finishes unless it carries the exit-account
        // action; an intent with no action continues.
        if (ActivityTracker.getInstance().hasActivity(this)) {
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                Log.d("LoginActivity", "LoginActivity getFlags FLAG_ACTIVITY_BROUGHT_TO_FRONT  is directed finished");

                String action = getIntent().getAction();
                if (action != null && !action.equals("com.minotia.exit.account")) {
                    finish();
                    return;
                }
            }
        }
        // A launcher relaunch into an existing task is tracked and then closed, so the existing
        // task is what the user sees.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    if (!ActivityTracker.getInstance().hasActivity(this)) {
                        ActivityTracker.getInstance().tracker.track(this);
                    }
                    finish();
                    return;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        hotseatIndex = getIntent().getIntExtra("index", -1);
        Log.d("LoginActivity", "onCreate hotseatIndex " + hotseatIndex);
        prefs = SettingsStore.getInstance(this);

        startVerify();
        dataProvider = new GotaSettings(getApplicationContext());
        if (DeviceInfo.getInstance().isVariantB()) {
            setContentView(R.layout.activity_login_x3);
        } else {
            setContentView(R.layout.activity_login);
        }
        initViews();

        // Devices that are neither supported phones nor restricted get the popup menu in place of
        // the settings button.
        if (!DeviceInfo.getInstance().isSupportedPhone() && !DeviceInfo.getInstance().isRestrictedDevice()) {
            if (settingButton != null) {
                settingButton.setVisibility(View.GONE);
            }
            initMenu();
        }

        if (DeviceInfo.getInstance().isLowDensityDevice() && settingButton != null) {
            settingButton.setVisibility(View.GONE);
        }
        if (DeviceInfo.getInstance().isK400Family()) {
            ImageView headerImageView = (ImageView) findViewById(R.id.login_header);
            if (headerImageView != null) {
                headerImageView.setImageResource(R.drawable.login_background_k400);
            }
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            setupKeyboardListener();
        }

        // When startVerify has already launched MainActivity, only tracking is done;
        // timeoutHandler and loginController stay null.
        if (mainLaunched) {
            ActivityTracker.getInstance().tracker.track(this);
        } else {
            IntentFilter filter = new IntentFilter(
                    "bind_service_success_action");
            MinotiaApp.getGotaSystem();
            registerReceiver(attachReceiver, filter);
            receiverRegistered = true;

            // Created on the main thread, so its messages, including the 15-second timeout, run on
            // the UI thread.
            timeoutHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case loginTimeoutMsg:
                            Log.d("LoginActivity",
                                    "login timeout, cancelWatingDialog");
                            RegistController.getInstance()
                                    .cancelWaitingDialog();
                            showLoginTimeout();
                            break;
                        case pdsQueryMsg:
                            Log.d("LoginActivity",
                                    "query pds ip success, doattach");
                            RegistController.getInstance().doAttach(
                                    LoginActivity.this);
                            break;
                        case loginRetryMsg:
                            // The retry gives up on the GB code: it clears a stored setting and
                            // then logs in by the stored type.
                            dataProvider.setStringSetting(47, null);
                            loginByStoredType();
                            break;
                        default:
                            break;
                    }
                }
            };

            // Both login paths end here: LoginManager's readiness calls doAttach, whose result
            // comes back through onAttachSuccess or onAttachFailed.
            loginController = new LoginManager(new LoginManager.LoginCallback() {

                @Override
                public void onReady() {
                    RegistController.getInstance().doAttach(
                            LoginActivity.this);
                }
            });
            RegistController.getInstance().addCallback(LoginActivity.this);

            ActivityTracker.getInstance().tracker.track(this);
            Log.d("LoginActivity", "LoginActivity: onCreate(): task id = " + getTaskId());
        }
    }

    /**
     * The view may be null when called from the popup menu; the "from" extra is set to 1.
     */
    public void settingButtonOnClick(View v) {
        Log.d("dev", "settingButtonOnClick()");
        Intent intent = new Intent(this, ServiceSettingsActivity.class);
        intent.putExtra("from", 1);
        startActivity(intent);
    }

    // Keeps the soft input method from taking focus on devices that don't use it
    public void updateSecureFlag(){
    	// && binds tighter than ||, so the flag is added either when the device is none of the
    	// five listed kinds or, whatever its kind, when it lacks input method support.
    	if (!DeviceInfo.getInstance().isSupportedPhone() && !DeviceInfo.getInstance().isYlT3() && !DeviceInfo.getInstance().isGh65() && !DeviceInfo.getInstance().isRestrictedDevice() && !DeviceInfo.getInstance().isH1OrTelo580()
    			|| (!DeviceInfo.getInstance().isSupportInputMethod())) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Cancels the 2-second retry and continues the login by the stored type.
     */
    @Override
    public void onGBCodeReceived(String gbCode) {
        timeoutHandler.removeMessages(loginRetryMsg);
        loginByStoredType();
    }
}
