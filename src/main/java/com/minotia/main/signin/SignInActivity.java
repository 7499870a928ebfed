/*
 * Shows and performs sign-in for three time sections of the day: 00:00–06:00, 06:00–14:00 and
 * 14:00–24:00. On resume the activity registers with SignInManager and starts one background query
 * per section, and each result restyles that section's icon and button. Tapping the sign button
 * checks the service state, hands the location helper to ShortcutLauncher.signIn, shows a waiting
 * dialog and arms a 5000 ms timeout message. onSignInResult cancels that timeout, closes the
 * dialog, shows a toast and re-queries all sections on success. Location runs between onStart and
 * onStop.
 */
package com.minotia.main.signin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.WaitingDialog;
import com.minotia.shortcut.ShortcutLauncher;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.SignInRecordHelper;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.location.BaiduLocationManager;
import com.cyvolio.minotia.system.signin.SignInInfo;
import com.cyvolio.minotia.system.signin.SignInListener;
import com.cyvolio.minotia.system.signin.SignInManager;

import java.util.ArrayList;
import java.util.Date;

public class SignInActivity extends BaseActivity implements View.OnClickListener,
		SignInListener {
	private String logTag = "SignInActivity";
	private ImageView morningIcon;
	private ImageView afternoonIcon;
	private ImageView nightIcon;
	private Button morningState;
	private Button afternoonState;
	private Button nightState;
	/**
	 * Section ids 1, 2 and 3 travel through QueryIsSignedTask and are matched in isSectionSigned
	 * and dispatchSectionStatus; any other value yields false there and updates no view.
	 */
	private int morningSection = 1;
	private int afternoonSection = 2;
	private int nightSection = 3;
	private Button signButton;
	private WaitingDialog progressDialog;

    /**
     * Created in onCreate; holds the what == 1 timeout message that startSignIn posts and that
     * onSignInResult and onDestroy remove.
     */
    private SignTimeoutHandler handler;
    /**
     * Start and end pairs passed to queryTimeSection; neighbouring sections share the 06:00:00 and
     * 14:00:00 bounds, so how a record exactly on a bound is counted is decided by
     * queryTimeSection.
     */
    private String timeZero = "00:00:00";
    private String timeSix = "06:00:00";
    private String timeFourteen = "14:00:00";
    private String timeTwentyFour = "24:00:00";
    
    /**
     * Built in sign-in mode when the activity is constructed, and its callbacks only log; it is
     * started in onStart, stopped in onStop and passed to ShortcutLauncher.signIn.
     */
    private BaiduLocationManager locationHelper = new BaiduLocationManager(GotaSystem.getGlobalContext(), 
			BaiduLocationManager.MODE_SIGN_IN,new BaiduLocationManager.BaiduLocationCallback() {
		
		@Override
		public void onLocationFound() {
			Log.d(logTag, "onLocationSuccess");
		}
		
		@Override
		public void onLocationLost() {
			Log.d(logTag, "onLocationFail");
		}
	});

    

	/**
	 * Called from QueryIsSignedTask.onPostExecute, so it runs on the main thread, where the views
	 * may be changed.
	 */
	private void updateSectionStatus(int section, boolean status) {
		Log.i(logTag, "updateStatuView timesection=" + section + " isSigned="
				+ status);
		dispatchSectionStatus(section, status);
	}

	private void showToast(String text) {
		CommonUtils.showToastText(this, text);
	}

	/**
	 * Switches the morning row between the signed look (highlighted clock, white text, success
	 * background) and the unsigned look (plain clock, grey text).
	 */
	@SuppressLint("ResourceAsColor")
	private void showMorningStatus(boolean status) {
		Log.i(logTag, "viewSignStatuL status =" + status);
		if (status) {
			morningIcon.setImageResource(R.drawable.sign_clock0_6_s);
			morningState.setText(R.string.signed);
			morningState.setTextColor(getResources().getColor(R.color.white));
			morningState.setBackgroundResource(R.drawable.sign_succeed);
		} else {
			morningIcon.setImageResource(R.drawable.sign_clock0_6);
			morningState.setText(R.string.not_sign);
			morningState.setTextColor(getResources().getColor(R.color.grey));
			morningState.setBackgroundResource(R.drawable.sign_succeed_);
		}
	}

	/**
	 * Runs on a background thread from QueryIsSignedTask; a section counts as signed when its time
	 * range returns at least one record, and an unknown section or a null list gives false.
	 */
	private boolean isSectionSigned(int section) {
		ArrayList<SignInInfo> signList = null;
		if (section == morningSection) {
			signList = SignInRecordHelper.getInstance().queryTimeSection(
					timeZero, timeSix);
		} else if (section == afternoonSection) {
			signList = SignInRecordHelper.getInstance().queryTimeSection(
					timeSix, timeFourteen);
		} else if (section == nightSection) {
			signList = SignInRecordHelper.getInstance().queryTimeSection(
					timeFourteen, timeTwentyFour);
		}
		if (signList == null || signList.size() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Must run after setContentView; the show*Status methods use these fields directly, so a
	 * status update before binding would throw a NullPointerException.
	 */
	private void bindViews() {
		morningIcon = (ImageView) findViewById(R.id.iv_morning);
		afternoonIcon = (ImageView) findViewById(R.id.iv_afternoon);
		nightIcon = (ImageView) findViewById(R.id.iv_night);
		morningState = (Button) findViewById(R.id.b_morning_state);
		afternoonState = (Button) findViewById(R.id.b_afternoon_state);
		nightState = (Button) findViewById(R.id.b_night_state);
	}

	private void dispatchSectionStatus(int timeSection, boolean status) {
		Log.i(logTag, "section In = " + timeSection + " statu=" + status);
		if (morningSection == timeSection) {
			showMorningStatus(status);
		} else if (afternoonSection == timeSection) {
			showAfternoonStatus(status);
		} else if (nightSection == timeSection) {
			showNightStatus(status);
		}
	}

	/**
	 * Same two looks as showMorningStatus, applied to the 06:00–14:00 row.
	 */
	@SuppressLint("ResourceAsColor")
	private void showAfternoonStatus(boolean status) {
		Log.i(logTag, "viewSignStatuM status =" + status);

		if (status) {
			afternoonIcon.setImageResource(R.drawable.sign_clock6_14_s);
			afternoonState.setText(R.string.signed);
			afternoonState
					.setTextColor(getResources().getColor(R.color.white));
			afternoonState.setBackgroundResource(R.drawable.sign_succeed);
		} else {
			afternoonIcon.setImageResource(R.drawable.sign_clock6_14);
			afternoonState.setText(R.string.not_sign);
			afternoonState.setTextColor(getResources().getColor(R.color.grey));
			afternoonState.setBackgroundResource(R.drawable.sign_succeed_);
		}

	}

	/**
	 * Picks one of three title layouts by device type, then sets the sign-in title text only if
	 * the chosen layout has a title_name view.
	 */
	private void initTitle() {
		if (DeviceInfo.getInstance().isVariantA()) {
			setTitle(R.layout.title_style_one_x3);
		} else {
			if (DeviceInfo.getInstance().isRestrictedDevice()) {
				setTitle(R.layout.title_style_one_i6);
			} else {
				setTitle(R.layout.title_style_one);
			}		
		}
		
		TextView tv = (TextView) findViewById(R.id.title_name);
		if (tv != null){
			tv.setText(R.string.sign_in);
		}
	}

	/**
	 * Same two looks as showMorningStatus, applied to the 14:00–24:00 row.
	 */
	@SuppressLint("ResourceAsColor")
	private void showNightStatus(boolean status) {
		Log.i(logTag, "viewSignStatuR status =" + status);

		if (status) {
			nightIcon.setImageResource(R.drawable.sign_clock14_24_s);
			nightState.setText(R.string.signed);
			nightState.setTextColor(getResources().getColor(R.color.white));
			nightState.setBackgroundResource(R.drawable.sign_succeed);

		} else {

			nightIcon.setImageResource(R.drawable.sign_clock14_24);
			nightState.setText(R.string.not_sign);
			nightState.setTextColor(getResources().getColor(R.color.grey));
			nightState.setBackgroundResource(R.drawable.sign_succeed_);

		}
	}

	// Returns {section, 1 if signed else 0}
	private class QueryIsSignedTask extends
			AsyncTask<Integer, Void, Integer[]> {

		/**
		 * Packs the section with a 1 or 0 flag so that onPostExecute knows which row to update;
		 * for example, input 2 with records found gives {2, 1}.
		 */
		@Override
		protected Integer[] doInBackground(Integer... params) {
			int section = params[0];
			boolean out = isSectionSigned(section);
			Integer[] result = new Integer[2];
			result[0] = section;
			result[1] = out ? 1 : 0;
			Log.d(logTag, "QueryIsSignedAsyncTask(): section = " + result[0]
					+ " issigned =" + result[1]);
			return result;
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			Log.d(logTag, "QueryIsSignedAsyncTask:onPostExecute");
			updateSectionStatus(result[0], result[1] == 1 ? true : false);

		}
	}

	/**
	 * Each section has its own task, so each row updates when its own query finishes rather than
	 * waiting for all three.
	 */
	private void querySignedStatus() {
		new QueryIsSignedTask().execute(morningSection);
		new QueryIsSignedTask().execute(afternoonSection);
		new QueryIsSignedTask().execute(nightSection);
	}
	
	/**
	 * Paired with stopLocation so that location runs only while the activity is started; the
	 * helper is passed to the sign-in request.
	 */
	private void startLocation(){
		if(locationHelper != null){
			locationHelper.start(10000);
		}
	}
	
	private void stopLocation(){
		if(locationHelper != null){
			locationHelper.stop();
		}
	}


    // Message 1 fires when no sign-in result arrived in time
    protected class SignTimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// Only what == 1 is handled; it arrives 5000 ms after startSignIn unless
        	// onSignInResult or onDestroy removed it first, then closes the dialog and reports a
        	// network failure.
        	if (1 == msg.what) {
    			dismissProgress();
    			Toast.makeText(SignInActivity.this, R.string.sign_fail_network_error, Toast.LENGTH_SHORT).show();
        	}
        }
    }

	@Override
	protected boolean isNeedShowBottomView() {
		return false;
	}
	
	/**
	 * When a GotaSystem exists and its service state is not 0, the user gets a toast and nothing
	 * is sent; when there is no GotaSystem, the sign-in goes ahead.
	 */
	private void startSignIn(){		
		GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
		if(gotaSystem != null){
			if(gotaSystem.getCurrentServiceState() != 0){
				CommonUtils.showToastText(this, getResources().getString(R.string.user_unsignin_state));					
				return;
			}
		}
		
		ShortcutLauncher.signIn(getApplicationContext(), locationHelper);
		// The dialog and the 5000 ms timeout start after the request is handed off; whichever
		// comes first, onSignInResult or the timeout message, closes the dialog.
		showProgress();
		handler.sendEmptyMessageDelayed(1, 5000);	
	}
	
	/**
	 * Reuses an existing dialog; dismissProgress sets the field to null, so a fresh dialog is
	 * created for the next sign-in after a dismissal.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new WaitingDialog(SignInActivity.this);
			progressDialog.setTitle(R.string.signing);
		}
		progressDialog.show();
	}
	
	/**
	 * Only a showing dialog is dismissed and cleared; a dialog that was created but is hidden
	 * stays referenced.
	 */
	public void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();		
			progressDialog = null;	
		}
	}
	
	@Override
	public void onSignInResult(int result, long ldate) {
		Log.i(logTag, "notifyPunchResult resunlt=" + result + " ldate=" + ldate);
		dismissProgress();
		handler.removeMessages(1);
		Date date = new Date(ldate);
		Log.i(logTag, "notifyPunchResult date=" + date);
		if (result == 0) {
			showToast(getString(R.string.sign_success));
		} else if (result == 2) {
			showToast(getString(R.string.sign_fail_network_error));
		} else if (result == 1) {
			showToast(getString(R.string.sign_fail_addr_error));
		} else if (result == -1) {
			showToast(getString(R.string.sign_fail_location_error));
		} else {
			showToast(getString(R.string.sign_fail));
		}
		// Only a successful result re-queries all three sections, so the row just signed switches
		// to its signed look.
		if (result == 0) {
			Log.i(logTag, "update status in sp");
			querySignedStatus();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the sign button is given this listener, in onCreate.
		switch (v.getId()) {

		case R.id.sign:
			Log.i(logTag, "signIn click");
			startSignIn();
			break;
		}
	}

	/**
	 * Opens the seven-day history screen with FLAG_ACTIVITY_NEW_TASK set on the intent.
	 */
	public void onClickHistoryRecord(View v) {
		Log.i(logTag, "onClickHistoryRecord  =  " + v);
		Intent i = new Intent();
		i.setClass(this, SignInHistoryRecordActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Order matters: the layout must be set before initTitle and bindViews look up views, and the
	 * handler must exist before a click can reach startSignIn.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_activity);
		initTitle();
		bindViews();
        handler = new SignTimeoutHandler();
        signButton = (Button)findViewById(R.id.sign);
        signButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(logTag, "onDestroy");
		super.onDestroy();
		dismissProgress();
		handler.removeMessages(1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SignInManager.getInstance().removeListener(this);
	}

	@Override
	protected void onResume() {
		Log.d(logTag, "onResume");
		super.onResume();
		SignInManager.getInstance().addListener(this);
		querySignedStatus();
	}

	@Override
	protected void onStart() {
		Log.d(logTag, "onStart");
		super.onStart();
		startLocation();
	}

	@Override
	protected void onStop() {
		Log.d(logTag, "onStop");
		super.onStop();
		stopLocation();
	}
}
