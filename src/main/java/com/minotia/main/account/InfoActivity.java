/*
 * Shows the app's about screen: the version text, a check-update row and an icon that marks a
 * newer version. On creation a silent HTTP check runs when the service state is 0. A tap on the
 * row starts a check through UpdateManager, and its outcome comes back through onStateChanged.
 * Five rapid taps on the version text open TestConfigActivity. When the call bottom view appears
 * or disappears, spacer views are added to or removed from the layouts.
 */
package com.minotia.main.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.test.TestConfigActivity;
import com.minotia.update.UpdateObserver;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.httpclient.util.Callbacks;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.update.UpdateManager;

public class InfoActivity extends BaseActivity implements View.OnClickListener,
        UpdateObserver.UpdateStateListener {
    private TextView versionText;
    private AlertDialog versionDialog = null;
    private View checkUpdateRow;
    private LinearLayout rootLayout = null;
    private LinearLayout topLayout = null;
    private LinearLayout bottomLayout = null;
    private View callSpacer = null;
    private View spacer = null;
    private ImageView newVersionIcon;
    /**
     * Counts consecutive taps on the version text that each land less than 500 ms after the last
     * counted one. lastTapTime holds the time of that last counted tap.
     */
    private int tapCount = 0;
    private long lastTapTime = 0l;
    private ProgressDialog checkingDialog = null;

    /**
     * Returns whether less than 500 ms passed since lastTapTime. Only in that case does it move
     * lastTapTime to now.
     */
    private boolean isRapidTap() {
        long curClock = SystemClock.elapsedRealtime();
        long delta = curClock - lastTapTime;
        boolean flag = delta < 500L;
        if (flag) {
            lastTapTime = curClock;
        }
        Log.i("InfoActivity", "verifyTime mLastPlaceCallClock clock: "
                + lastTapTime);
        Log.i("InfoActivity", "verifyTime curClock clock: " + curClock);
        Log.i("InfoActivity", "verifyTime delta clock: "
                + delta);
        return flag;
    }

    /**
     * Background check with no dialog. Errors and failures are ignored, and only hasUpdate
     * true shows the icon. Skipped where OTA is unsupported or on the K400 family.
     */
    private void checkNewVersion() {
        // Same device condition that hides checkUpdateRow in onCreate.
        if (!DeviceInfo.getInstance().isFeatureN() || DeviceInfo.getInstance().isK400Family()) {
            Log.d("InfoActivity", "OTA is not supported on device:" + Build.MODEL);
            return;
        }

        final UpdateManager updateManager = UpdateManager.getInstance(this);
        String url = updateManager.buildCheckUrl();
        Log.d("InfoActivity", "checkNewVersion: " + url);
        HttpClientUtil.getInstance().asyncHttpGet(url, null, new Callbacks() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onFailure(int nResultCode) {
            }

            @Override
            public void onResponse(Object objResp) {
                Log.d("InfoActivity", "checkNewVersion response: " + objResp);
                // Only a parsed result with hasUpdate true leads to the icon; any other response
                // does nothing.
                if (updateManager.parseVersionInfo(objResp.toString()).hasUpdate) {
                    Log.d("InfoActivity", "update new version image");
                    // The icon change goes through showIconHandler, which was built on the
                    // activity's thread, instead of touching the view inside the HTTP callback.
                    showIconHandler.sendEmptyMessage(newVersionMsg);
                }
            }
        });
    }

    /**
     * Shared what value between checkNewVersion and showIconHandler.
     */
    private int newVersionMsg = 1;
    private Handler showIconHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == newVersionMsg) {
                newVersionIcon.setVisibility(View.VISIBLE);
            }
        };
    };

    @Override
    public void onStateChanged(boolean active) {
        newVersionIcon.setVisibility(active ? View.VISIBLE : View.GONE);
        checkingDialog.dismiss();
    }

    @Override
    public void onBackButtonClick(View v) {
        this.finish();
    }

    @Override
    protected void onCallBottomViewInVisible() {
        super.onCallBottomViewInVisible();
        if (callSpacer != null) {
            rootLayout.removeView(callSpacer);
            topLayout.removeView(spacer);
            callSpacer = null;
        }
    }

    @Override
    protected void onCallBottomViewVisible() {
        super.onCallBottomViewVisible();
        if (callSpacer != null) {
            return;
        }
        // Adds two spacers: one in topLayout as tall as bottomLayout, and one at the end of
        // rootLayout as tall as the call state image. The early return above keeps repeated events
        // from stacking spacers.
        callSpacer = new View(this);
        int spaceHeight = bottomLayout.getHeight();
        spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, spaceHeight));
        topLayout.addView(spacer);

        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                MinotiaApp.mCallBottomView.findViewById(R.id.call_state_image).getHeight());
        callSpacer.setLayoutParams(layoutParams);
        rootLayout.addView(callSpacer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.version_text:
            // The first tap of a series stamps lastTapTime with now, so isRapidTap sees a delta
            // near 0 and counts it. For example, taps at 0, 300, 600, 900 and 1200 ms give counts
            // 1 to 5, which opens TestConfigActivity and resets the count. A gap of 500 ms or more
            // sets the count to 0, and the next tap starts a new series at 1.
            if (tapCount == 0) {
                lastTapTime = SystemClock.elapsedRealtime();
            }
            tapCount = isRapidTap() ? tapCount + 1 : 0;
            if (tapCount == 5) {
                tapCount = 0;
                startActivity(new Intent(this, TestConfigActivity.class));
            }
            break;
        case R.id.check_update_relative:
            // The dialog cannot be cancelled and is closed only in onStateChanged. The observer is
            // reset before the new check starts.
            checkingDialog.show();
            UpdateObserver.getInstance(this).reset();
            Log.i("InfoActivity", "check_update_relative click");
            UpdateManager.getInstance(this).checkNewVersion(true);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
            setContentView(R.layout.info_activity_x3);
        } else if (DeviceInfo.getInstance().isLowDensityDevice()) {
            setContentView(R.layout.info_activity_xs);
        } else {
            setContentView(R.layout.info_activity);
        }

        rootLayout = (LinearLayout) findViewById(R.id.id_rootView);
        topLayout = (LinearLayout) findViewById(R.id.top_rootView);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_rootView);
        // bottomLayout stays hidden; only its height is used for the top spacer.
        bottomLayout.setVisibility(View.GONE);
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_style_one);
        }

        ((TextView) findViewById(R.id.title_name)).setText(R.string.about);
        versionText = (TextView) findViewById(R.id.version_text);
        newVersionIcon = (ImageView) findViewById(R.id.check_new_version);

        checkUpdateRow = findViewById(R.id.check_update_relative);
        checkUpdateRow.setOnClickListener(this);
        // The row is shown only on devices where the background check also runs.
        if (DeviceInfo.getInstance().isFeatureN() && !DeviceInfo.getInstance().isK400Family()) {
        } else {
            checkUpdateRow.setVisibility(View.GONE);
        }

        // Registered before any check can start and removed in onDestroy.
        UpdateObserver.getInstance(this).setStateListener(this);
        GotaSystem gcm = GotaSystem.getInstance();
        if (null != gcm) {
            // The silent check runs only when the service state is 0.
            if (gcm.getCurrentServiceState() == 0) {
                checkNewVersion();
            }
        }

        versionText.setText(CommonUtils.getAppVersion(this));
        // Built for the check-update tap. It cannot be cancelled and has no progress value.
        checkingDialog = new ProgressDialog(this);
        checkingDialog.setMessage(getString(R.string.checking_new_version));
        checkingDialog.setCancelable(false);
        checkingDialog.setIndeterminate(true);
        versionText.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpdateObserver.getInstance(this).removeStateListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
