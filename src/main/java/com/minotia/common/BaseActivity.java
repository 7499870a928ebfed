/*
 * Wraps every subclass screen in the shared base_activity frame, which has title, content,
 * call-top and call-bottom groups. Subclasses supply their views through the overridden
 * setContentView and setTitle. On each resume it moves the app-wide MinotiaApp.mTopView and
 * MinotiaApp.mCallBottomView into its own groups, so only one activity holds them at a time. On
 * destroy it detaches them only if it still holds them. It also tracks whether the app went to the
 * background, through CustomNotifier and the mIsBackGround flag, and handles configured fast keys,
 * volume keys and the power key.
 */
package com.minotia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.main.MainActivity;
import com.minotia.main.call.AttachStateView;
import com.minotia.main.call.CallBottomView;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.contacts.FilterActivity;
import com.cyvolio.config.FastKeyConfig;
import com.cyvolio.config.ini.ConfigReader;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
	private final String TAG = "BaseActivity";
	/**
	 * Holds the subclass layout added by setContentView; null until that is called.
	 */
	protected FrameLayout mCustomerGrp;
	/**
	 * Holds the title layout added by setTitle; null until that is called.
	 */
	protected FrameLayout mTitleGrp;
	private LayoutInflater mInflater;
	private FrameLayout mCallTopGrp;
	private FrameLayout mCallBottomGrp;
	private AttachStateView mAttachView;
	/**
	 * Recomputed on every global layout pass of the bottom group.
	 */
	private boolean isCallBottomViewVisible = false;
	/**
	 * Simple class names for which the attach and bottom views are shown always; filled once in
	 * initFilterClass. Index 0 and 1 also pick the attach view type, so their order matters.
	 */
	private ArrayList<String> mClassList = new ArrayList<>();
	protected OptionMenu mOptionMenu;
	/**
	 * While true, onStart does not refresh the notification.
	 */
	private boolean mServiceSettingIsShow = false;
	public void serviceSettingsVisible(boolean visible){
		mServiceSettingIsShow = visible;
	}
	/**
	 * Set in onStop when the process is no longer foreground; onDestroy hides the notification and
	 * clears it.
	 */
	private boolean mIsBackGround = false;
	private boolean mutestatus = false;
	/**
	 * Subclasses return true when they already hold a number, so onResume does not load the
	 * default one.
	 */
	public boolean haveNumber(){
		return false;
	}
	
	public void onBackButtonClick(View v) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Goes to the Activity implementation directly, because this class's own setContentView
		// only adds into custom_group and needs this base layout present.
		super.setContentView(R.layout.base_activity);
		mInflater = LayoutInflater.from(this);
		mCallTopGrp = (FrameLayout) findViewById(R.id.call_top_group);
		mCallBottomGrp = (FrameLayout) findViewById(R.id.call_bottom_group);
		// Must run before setAttachViewVisiblity or setBottomViewVisiblity, which index into this
		// list.
		initFilterClass();
		
		// The attach view lives in the shared MinotiaApp.mTopView, so padding set here changes it
		// for every activity.
		mAttachView = (AttachStateView)MinotiaApp.mTopView.findViewById(R.id.attach_state_view);
		// The option menu is built only for devices not reported as supported phones, matching
		// onCreateOptionsMenu returning false for those.
		if (!DeviceInfo.getInstance().isSupportedPhone()) {
			initOptionMenu();
		}
		if((DeviceInfo.getInstance().isFeatureK() || DeviceInfo.getInstance().isK400Family() || DeviceInfo.getInstance().isXlH9OrMxB5()) && mAttachView != null) {
			View attach_text = mAttachView.findViewById(R.id.attention_text);
			if (attach_text != null) {
				attach_text.setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_size_9), 0,
						getResources().getDimensionPixelSize(R.dimen.padding_size_10));
			}
			View mCallTopView=MinotiaApp.mTopView.findViewById(R.id.call_top_view);
			if(mCallTopView!=null){
				mCallTopView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_size_7), 0,
						getResources().getDimensionPixelSize(R.dimen.padding_size_7));
			}
		}
		initListener();
		// On API 21 and later the status bar is tinted black, and the first content child fits
		// system windows so it is laid out below the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
	        tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(Color.BLACK);
            
            ViewGroup contentView = (ViewGroup) this.getWindow().findViewById(Window.ID_ANDROID_CONTENT);  
            View rootView = contentView.getChildAt(0);  
  
            if (rootView != null) {  
                rootView.setFitsSystemWindows(true);  
            } 
		 }
		
		// Paired with the unregister call in onDestroy.
		ActivityTracker.getInstance().activityListener.register(this);
	}

	private void initFilterClass() {
		mClassList.add("MainActivity");
		mClassList.add("ActivityMessages");
		mClassList.add("ContactsChooseActivity");
		mClassList.add("FilterActivity");
		mClassList.add("DispatcherFilterActivity");
		mClassList.add("GroupFilterActivity");
		mClassList.add("TempCallActivity");
		mClassList.add("ShortcutActivity");
		mClassList.add("DefenseMapActivity");
	}

	/**
	 * The layout listener fires on every layout pass, not only on changes, so the visible and
	 * invisible hooks may be called many times with the same state.
	 */
	public void initListener() {
		mCallBottomGrp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				isCallBottomViewVisible = MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE ? true : false;
				if (isCallBottomViewVisible) {
					onCallBottomViewVisible();
				} else {
					onCallBottomViewInVisible();
				}
			}
		});
	}

	/**
	 * Empty hooks for subclasses, called from the global layout listener.
	 */
	protected void onCallBottomViewVisible() {
	}

	protected void onCallBottomViewInVisible() {
	}

	/**
	 * Exact match on the simple class name, so a subclass with a different name does not match.
	 */
	private boolean isTargetActivity(String className) {
		String simplename = this.getClass().getSimpleName();
		return simplename.equals(className) ? true : false;
	}

	/**
	 * Example: a FilterActivity gets true, while any name missing from mClassList gets false.
	 */
	private boolean isTargetClass() {
		String className = this.getClass().getSimpleName();
		Log.d(TAG, "isTargetClass(): className = " + className);
		for (String clsName : mClassList) {
			if (className.equals(clsName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Type is 1 only for ActivityMessages and 0 for every other class, listed or not; show comes
	 * from isTargetClass. Example: ContactsChooseActivity gives show true, type 0.
	 */
	private void setAttachViewVisiblity() {
		boolean show = isTargetClass();
		Log.d(TAG, "setAttachViewVisiblity(): show = " + show);
		int type = 0;
		if (isTargetActivity(mClassList.get(0))) {
			type = 0;
		} else if (isTargetActivity(mClassList.get(1))) {
			type = 1;
		}
		if (mAttachView != null) {
			mAttachView.setShowAlways(show, type);
		} else {
			Log.e(TAG, "AttachStateView is null !!!");
		}
	}

	/**
	 * Casts the shared bottom view to CallBottomView before applying the same show-always rule as
	 * the attach view.
	 */
	private void setBottomViewVisiblity() {
		boolean show = isTargetClass();
		CallBottomView callBottomView = (CallBottomView) MinotiaApp.mCallBottomView;
		callBottomView.setShowAlways(show);
	}

	protected void setAttach(boolean attach) {
		if (mAttachView != null) {
			mAttachView.setAttach(attach);
		} else {
			Log.e(TAG, "setAttach() : AttachStateView is null !!!");
		}
	}

	/**
	 * Needs mInflater from onCreate, so call it only after super.onCreate. Each call appends
	 * another child to custom_group rather than replacing the previous one.
	 */
	@Override
	public void setContentView(int layoutResID) {
		View v = mInflater.inflate(layoutResID, null, false);
		mCustomerGrp = (FrameLayout) findViewById(R.id.custom_group);
		mCustomerGrp.addView(v);
	}

	@Override
	public void setTitle(int titleId) {
		View v = mInflater.inflate(titleId, null, false);
		mTitleGrp = (FrameLayout) findViewById(R.id.title_group);
		mTitleGrp.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(DeviceInfo.getInstance().isLowDensityDevice())
			mTitleGrp.setVisibility(View.GONE);
	}

	@SuppressLint("ResourceType")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false on supported phones keeps the menu from opening; otherwise the default
		// result lets onMenuOpened run and swap in OptionMenu.
		menu.add(R.layout.menu_layout);
		if (DeviceInfo.getInstance().isSupportedPhone()) {
			return false;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The call state is read once when this runs. The hang-up item needs a low-density or
	 * variant-A device, while the voice item needs neither plus a call state other than
	 * LTEDEFAULT, so the two items never appear together.
	 */
	public void initOptionMenu() {
		Log.d(TAG, "initOptionMenu");
		if (mOptionMenu == null) {
			mOptionMenu = new OptionMenu(this, null, null);
		}
		// Used as the state when GotaSystem is not available.
		int callStatus = CallStates.Status.LTEDEFAULT.ordinal();
		GotaSystem sys = MinotiaApp.getGotaSystem();
		if (sys != null) {
			callStatus = sys.getCurrentCallState();
		}

		if ((!DeviceInfo.getInstance().isLowDensityDevice())&&(!DeviceInfo.getInstance().isVariantA())){
			Log.d(TAG, "no~~~~   hangupcall");
        } 
		else {
			Log.d(TAG, "hangupcall");
			mOptionMenu.addItem(getResources().getString(R.string.hang_up_call), -1);
		}
		if ((callStatus != CallStates.Status.LTEDEFAULT.ordinal()) &&(!DeviceInfo.getInstance().isLowDensityDevice())&&(!DeviceInfo.getInstance().isVariantA())){
			mOptionMenu.addItem(getResources().getString(R.string.call_voice_title), -1);
		}

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// When an OptionMenu exists it is shown over the decor view, and false stops the system
		// menu panel from opening.
		if (mOptionMenu != null) {
			showOptionMenu();
			return false;
		}
		return super.onMenuOpened(featureId, menu);
	}

	public void showOptionMenu() {
		Log.d(TAG, "show OptionMenu");
		if (mOptionMenu != null) {
			mOptionMenu.show(getWindow().getDecorView());
		}
	}	

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory " + mIsBackGround);
		// The notification is hidden only when this activity had gone to the background in onStop.
		if (mIsBackGround) {
			CustomNotifier.getInstance().hideNotification();
			mIsBackGround = false;
		}
		ActivityTracker.getInstance().activityListener.unregister(this);
		// The shared views are removed only if they are still in this activity's groups, because
		// an activity resumed later may already have taken them.
		if(MinotiaApp.mTopView.getParent()!=null){
			if (MinotiaApp.mTopView.getParent().equals(mCallTopGrp)) {
				Log.d(TAG, " onDestory  equals top view remove mtopView");
				mCallTopGrp.removeView(MinotiaApp.mTopView);
			}
		}
		if(MinotiaApp.mCallBottomView.getParent()!=null){
			if (MinotiaApp.mCallBottomView.getParent().equals(mCallBottomGrp)) {
				Log.d(TAG, " onDestory not equals bottom view");
				mCallBottomGrp.removeView(MinotiaApp.mCallBottomView);
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, " onPause  ");
		// Cleared on pause; the next activity to resume sets itself in onResume.
		ActivityHolder.setActivity(null);
	}

	/**
	 * Returns false when there is no ActivityManager, no process list, or no entry for this
	 * process.
	 */
	protected boolean isAppOnForeground() {
		ActivityManager am =(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return false;
		String packageName  = getPackageName();
		// The app counts as foreground when this process is reported with foreground importance.
		List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
		if (processList != null) {
			for (ActivityManager.RunningAppProcessInfo info : processList) {
				if (info.pid == android.os.Process.myPid()) {
					Log.d(TAG, " process " + packageName + " importance " + info.importance);
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Moving the top view calls removeAllViews on its previous parent, which clears every
		// child of that group, not just the top view.
		ActivityHolder.setActivity(this);
		MinotiaApp.getInstance().showAlarmDialog();
		if(MinotiaApp.mTopView.getParent() != null){
			if (!MinotiaApp.mTopView.getParent().equals(mCallTopGrp)) {
				Log.d(TAG, " onResume not equals top view");
				((ViewGroup) MinotiaApp.mTopView.getParent()).removeAllViews();
				mCallTopGrp.addView(MinotiaApp.mTopView);
				setAttachViewVisiblity();
			}
		}else{
			mCallTopGrp.addView(MinotiaApp.mTopView);
			setAttachViewVisiblity();
		}

		// The bottom view is moved from another parent only when isNeedShowBottomView is true.
		// When it has no parent, it is added without consulting that method.
		if(MinotiaApp.mCallBottomView.getParent()!=null){
			if (isNeedShowBottomView() && !MinotiaApp.mCallBottomView.getParent().equals(mCallBottomGrp)) {
				Log.d(TAG, " onResume not equals bottom view");
				((ViewGroup) MinotiaApp.mCallBottomView.getParent()).removeAllViews();
				mCallBottomGrp.addView(MinotiaApp.mCallBottomView);
				setBottomViewVisiblity();
			}
		}else{
			mCallBottomGrp.addView(MinotiaApp.mCallBottomView);
			setBottomViewVisiblity();
		}

		// Loads the default number unless the subclass reports it already has one.
		if (!haveNumber()) {
			CallNumberHelper.getInstance().loadDefaultNumber();
		}

		Log.d(TAG, "onResume");
		// super.onResume runs last, after the shared views are in place.
		super.onResume();
	}

	/**
	 * Subclasses return false to leave the bottom view with its current parent when resuming.
	 */
	protected boolean isNeedShowBottomView() {
		return true;
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		// Refreshes only when no notification is showing and the service settings are not visible.
		if(!CustomNotifier.getInstance().isShowing()){
			if(!mServiceSettingIsShow){
				CustomNotifier.getInstance().refreshNotification();
			}
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// After stop, a process that is not foreground means the app left the screen. The default
		// number is reloaded and the flag is set for onDestroy.
		if (!isAppOnForeground()) {
			Log.e(TAG, "enter to  background !!!!!");
			CallNumberHelper.getInstance().loadDefaultNumber();
			mIsBackGround = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each fast key is checked in its own if block, so a code that matches several entries
		// triggers each matching action. Volume keys are still handled afterwards.
		Log.d(TAG, "abc---onKeyDown keycode=" + keyCode);
		// configurable fast keys
		FastKeyConfig fastKey = new FastKeyConfig();
		if (ConfigReader.fastKeyGroupMember != null && !fastKey.isKeyEnabled(ConfigReader.fastKeyGroupMember)) {
			if (keyCode == fastKey.getKeyCode(ConfigReader.fastKeyGroupMember)) {
				Log.d(TAG, "onKeyDown to groupmemnerActivity");
				// startGroupFilter shows a toast instead of launching when the current group name
				// is empty.
				startGroupFilter(CommonUtils.getCurrentGroupName(), 0);
			}
		}

		if (ConfigReader.fastKeyGroup != null && !fastKey.isKeyEnabled(ConfigReader.fastKeyGroup)) {
			if (keyCode == fastKey.getKeyCode(ConfigReader.fastKeyGroup)) {
				Log.d(TAG, "onKeyDown to groupActivity");
				startToMainActivity();
			}
		}
		if (ConfigReader.fastKeyHungupPrivate != null && !fastKey.isKeyEnabled(ConfigReader.fastKeyHungupPrivate)) {
			if (keyCode == fastKey.getKeyCode(ConfigReader.fastKeyHungupPrivate)) {
				Log.d(TAG, "onKeyDown mx end private call");
				CallController2.getInstance().endCall();
			}
		}
		if (ConfigReader.fastKeyMenu != null && !fastKey.isKeyEnabled(ConfigReader.fastKeyMenu)) {
			if (keyCode == fastKey.getKeyCode(ConfigReader.fastKeyMenu)) {
				Log.d(TAG, "onKeyDown show menu option");
				showOptionMenu();
			}
		}
		
		// Volume keys adjust the music stream on feature-H devices and the voice-call stream
		// otherwise. Returning true stops the default volume handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {  
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);  
            if(audioManager!=null){  
            	audioManager.adjustStreamVolume(DeviceInfo.getInstance().isFeatureH() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,  
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);  
            }  
          return true;  
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {  
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);  
            if(audioManager!=null){  
            	 audioManager.adjustStreamVolume(DeviceInfo.getInstance().isFeatureH() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);  
            }  
          return true;  
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the power key ends the current call, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			Log.d(TAG, "endKey onKeyUp");
			CallController2.getInstance().endCall();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void startCallActivity(){
		Log.d(TAG, "start call activity ");
		Intent intent=new Intent();
		intent.setClass(this, FilterActivity.class);
		intent.putExtra("call", true);
		this.startActivity(intent);
	}

	public class MissingPhoneNumberException extends NullPointerException {
		public String getMessage() {
			return "at here ,we not have a phonenumber !!! some error happen";
		}
	}
	
	/**
	 * Launches by implicit action with NEW_TASK, passing the group in keycode_number and the item
	 * position in index.
	 */
	private void startGroupFilter(String group, int groupItemPosition) {
		Log.d(TAG, "startGroupFilter()");
		if (TextUtils.isEmpty(group)) {
			CommonUtils.showToast(this, R.string.no_group_info);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("keycode_number", group);
		intent.setAction("com.echat.group.number.list");
		intent.putExtra("index", groupItemPosition);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	/**
	 * The from extra marks the launch as coming from a fast key.
	 */
	private void startToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("from", "fastkey");
		this.startActivity(intent);
	}
}
