/*
 * Shows the account settings screen, saves its toggles in a SettingsStore, opens related screens
 * and clears the eChat cache folder on external storage. onCreate sends an unverified or
 * unregistered user to the login screen; otherwise it wires the views, and each onResume reloads
 * the fast group, performance mode and switch states from storage. A click on the clear cache row
 * opens a confirm dialog; its Yes button sends message 0 to the handler, which shows a waiting
 * dialog and starts ClearCacheTask on a worker thread. The task reports back through message 1 or
 * a posted runnable, and isClearingCache tracks the run. Turning on floating PTT asks first for
 * overlay permission and then for accessibility; the answers come back through onActivityResult
 * (request codes 0 and 1) and the delayed handler message 2.
 */
package com.minotia.main.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.minotia.Floatwindow.FloatWindowUtils;
import com.minotia.LoginActivity;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.WaitingDialog;
import com.minotia.video.MdsAppHelper;
import com.cyvolio.receiver.ConfigKeys;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.permission.PermissionChecker;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;

import java.io.File;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingsActivity";

	/**
	 * Shared store for every persisted toggle on this screen. It is assigned in onCreate before
	 * initViews, because the light-up switch set up there reads it.
	 */
	private SettingsStore settings;

	private View fastGroupItem;
	private View serviceSettingItem;

	private ImageView fastGroupSettingIcon;
	private ImageView serviceSettingIcon;

	private View clearCacheLayout;

	/**
	 * Kept so a later showClearCacheDialog call can dismiss the dialog that is already open, and
	 * so the key listener can close it on BACK.
	 */
	private AlertDialog clearCacheDialog = null;
	/**
	 * Created lazily by handler message 0 and reused by later clears. Message 1 and the failure
	 * runnable dismiss it.
	 */
	private WaitingDialog progressDialog;
	/**
	 * Set when a clear starts and reset when it ends, whether it worked or not. Every write runs
	 * on the main thread: in the handler or in a runnable posted to it.
	 */
	private boolean isClearingCache = false;

	private ImageButton recordSwitch;
	private ImageButton floatingPttSwitch;

	private View pttRecordingSwitchLayout;
	private View floatWindowSwitchLayout;

	private View mdsVideoView;
	private View mdsVideoSettingLayout;

	private ImageView mdsSettingIcon;

	private RelativeLayout modifyPwdLayout;
	private RelativeLayout voiceCallVolumeLayout;

	private RelativeLayout lightEnableLayout;
	private Switch lightupScreenSwitch;

	private View performanceModeItem;
	private ImageView performanceModeIcon;
	private TextView performanceModeText;
	private TextView fastGroupText;

	// 2: high performance
	private int performanceMode;

	/**
	 * Created with no Looper argument while the activity is built, so it runs on the main thread.
	 * The worker thread uses it to touch the dialogs. Codes: 0 starts or resumes a clear, 1
	 * reports success, 2 checks overlay and accessibility after the overlay permission screen
	 * returns.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "--handleMessage--what:"+msg.what+"--currentThread:"+Process.myTid());
			Log.d(TAG, "--isClearingCache:"+isClearingCache);
			switch (msg.what) {
			// If a clear is running and its dialog was closed, the dialog is shown again and no
			// new task starts. In every other case the dialog is made or shown, the flag is set
			// and a new ClearCacheTask thread is started.
			case 0:
				if(isClearingCache&&null!=progressDialog&&!progressDialog.isShowing()){
					Log.d(TAG, "--we should show dialog");
					progressDialog.setTitle(R.string.is_clearing_cache);
					progressDialog.setDismissible(true);
					progressDialog.show();
				}else{
					if(null==progressDialog){
						progressDialog=new WaitingDialog(SettingsActivity.this);
					}
					if(!progressDialog.isShowing()){
						progressDialog.setTitle(R.string.is_clearing_cache);
						progressDialog.setDismissible(true);
						progressDialog.show();
					}
	    			isClearingCache = true;
	    			new Thread(new ClearCacheTask()).start();
				}
				break;
			case 1:
				// progressDialog is non-null here, because message 0 creates it before any task is
				// started.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				CommonUtils.showToast(SettingsActivity.this, R.string.btrunc_cause_success);
				isClearingCache = false;
				break;
			//enable float window & accessibility permission
			case 2:
				// If overlay is granted but accessibility is not, the accessibility prompt
				// follows. If overlay is still denied, the switch and the stored flag go back to
				// off. If both are granted, the switch stays on as the click left it.
				if(PermissionChecker.canDrawOverlays(SettingsActivity.this)) {
					if(!FloatWindowUtils.hasPermission(SettingsActivity.this)) {
						showAccessibilityDialog();
					}
				} else {
					floatingPttSwitch.setImageResource(R.drawable.record_off);
					settings.putBoolean("ptt_floating_switch", false);
				}
				break;
			}
		}
	};
	
   /**
    * Runs on a worker thread, so it touches no views itself and hands every UI change to the
    * handler.
    */
   private class ClearCacheTask implements Runnable{
	    @Override
		public void run() {
			File f=new File(Environment.getExternalStorageDirectory()+"/eChat/");
			Log.d(TAG, "--clear Cache--file:"+f.getAbsolutePath()+"--currentThread:"+Process.myTid());
			// The eChat folder itself is kept. Only its contents are removed.
			boolean bClearCache=deleteCacheFiles(f);
			if(bClearCache){
				Log.d(TAG, "--clearCache return true");
				// Message 1 is sent only when deleteCacheFiles returns true. Otherwise the waiting
				// dialog is closed and isClearingCache is reset without the success toast.
				handler.sendEmptyMessage(1);
			} else {
				// Runs on the main thread through the handler, so the dialog and the flag are
				// changed on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (null != progressDialog && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						isClearingCache = false;
					}
				});
			}
		}
	}
	
	// Image and video files are removed through the media store, other files directly.
	private boolean deleteCacheFiles(File folder){
		// The result is false when any entry, including those in subfolders, could not be
		// deleted, whether a delete returned false or an exception was thrown.
		boolean bClearCache=true;
		// listFiles returns null when the folder is not a directory or cannot be read. Then
		// nothing is deleted and the result stays true.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File fileTemp : files) {
				if (fileTemp.isDirectory()) {
					// Recursing first empties the subfolder, because File.delete fails on a
					// directory that still holds entries. A failure deeper down still marks the
					// whole result false.
					if (!deleteCacheFiles(fileTemp)) {
						bClearCache=false;
					}
					try {
						if (!fileTemp.delete()) {
							bClearCache=false;
						}
					} catch (Exception ee) {
						ee.printStackTrace();
						bClearCache=false;
					}
				} else {
					// An entry that vanished after the listing is skipped and does not count as a
					// failure.
					if (fileTemp.exists()) {
						try {
							if (CommonUtils.isImageFile(fileTemp
									.getAbsolutePath())
									|| CommonUtils.isVideoFile(fileTemp
											.getAbsolutePath())) {
								// A media file is deleted through deleteImage, so the media store
								// row goes with the file where one exists.
								if (!deleteImage(fileTemp.getAbsolutePath())) {
									bClearCache=false;
								}
							}
							else {
								if (!fileTemp.delete()) {
									bClearCache=false;
								}
							}
						} catch (Exception ee) {
							ee.printStackTrace();
							bClearCache=false;
						}
					}
				}
			}
		}
		return bClearCache;
	}
	private boolean deleteImage(String imgPath) {
		boolean bImgDel = false;
		// Looks up the images table row whose DATA column equals the full path, asking only for
		// its _ID.
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { imgPath },
				null);
		// If no row matches, or the query returns a null cursor, the file is deleted directly. The
		// result is then whatever File.delete returns.
		if (null != cursor && cursor.moveToFirst()) {
			long id = cursor.getLong(0);
			Uri uri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			Log.d(TAG, "--deleteImage--uri:" + uri);
			// Counts as success only when exactly one row was deleted.
			if (1 == getContentResolver().delete(uri, null, null)) {
				bImgDel = true;
			}
		} else {
			File file = new File(imgPath);
			bImgDel = file.delete();
		}
		// The cursor is closed on both branches, after its id has been read.
		if (null != cursor) {
			cursor.close();
		}
		Log.d(TAG, "--deleteImage--imgPath:" + imgPath + "--result:" + bImgDel);
		return bImgDel;
	}

	private void initViews() {
		fastGroupText = (TextView) findViewById(R.id.fast_group);
		performanceModeText = (TextView) findViewById(R.id.performance_mode);
		
		fastGroupSettingIcon = (ImageView) findViewById(R.id.fast_group_setting);
		serviceSettingIcon = (ImageView) findViewById(R.id.service_setting);
		performanceModeIcon = (ImageView) findViewById(R.id.performance_mode_setting);

		mdsSettingIcon = (ImageView) findViewById(R.id.mds_setting);

		fastGroupItem = findViewById(R.id.fast_group_item);
		serviceSettingItem = findViewById(R.id.service_setting_item);
		performanceModeItem = findViewById(R.id.performance_mode_item);
		clearCacheLayout = findViewById(R.id.clear_cache_layout);

		pttRecordingSwitchLayout = findViewById(R.id.ptt_recording_switch_layout);
		floatWindowSwitchLayout = findViewById(R.id.float_window_switch_layout);
		recordSwitch = (ImageButton) findViewById(R.id.record_switch);
		floatingPttSwitch = (ImageButton) findViewById(R.id.floating_ptt_switch);

		mdsVideoView = findViewById(R.id.mds_video_view);
		mdsVideoSettingLayout = findViewById(R.id.mds_video_setting_layout);

		modifyPwdLayout = (RelativeLayout)findViewById(R.id.modify_pwd);
		// The voice call volume row is shown and listens for clicks only on T7 devices. On other
		// devices the field stays null.
		if (DeviceInfo.getInstance().isT7Device()) {
			voiceCallVolumeLayout = (RelativeLayout)findViewById(R.id.set_voice_call_volume);
			voiceCallVolumeLayout.setVisibility(View.VISIBLE);
			voiceCallVolumeLayout.setOnClickListener(this);
		}

		// The PTT recording switch row shows only on normal-screen devices.
		if (DeviceInfo.getInstance().isNormalScreenDevice()) {
			if (null != pttRecordingSwitchLayout) {
				pttRecordingSwitchLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (null != pttRecordingSwitchLayout) {
				pttRecordingSwitchLayout.setVisibility(View.GONE);
			}
		}

		// Small-screen and Telo590 devices hide the floating PTT row. The switch is still
		// initialised in onResume.
		if (DeviceInfo.getInstance().isSmallScreen()
				|| DeviceInfo.getInstance().isTelo590()) {
			if (null != floatWindowSwitchLayout) {
				floatWindowSwitchLayout.setVisibility(View.GONE);
			}
		}
		// The MDS video rows show only when MDS is installed, the device has feature O and MDS has
		// no launcher category. Otherwise both rows are hidden and get no click listener.
		if (MdsAppHelper.isMdsInstalled() && DeviceInfo.getInstance().isFeatureO()
				&& !MdsAppHelper.hasLauncherCategory()) {
			if (null != mdsVideoView) {
				mdsVideoView.setVisibility(View.VISIBLE);
			}
			if (null != mdsVideoSettingLayout) {
				mdsVideoSettingLayout.setVisibility(View.VISIBLE);
				mdsVideoSettingLayout.setOnClickListener(this);
			}

			if(null!=mdsSettingIcon){
				mdsSettingIcon.setOnClickListener(this);
			}
		} else {
			if (null != mdsVideoView) {
				mdsVideoView.setVisibility(View.GONE);
			}
			if (null != mdsVideoSettingLayout) {
				mdsVideoSettingLayout.setVisibility(View.GONE);
			}
		}

		if (null != fastGroupItem) {
			fastGroupItem.setOnClickListener(this);
		}
		if (null != serviceSettingItem) {
			serviceSettingItem.setOnClickListener(this);
		}
		if (null != performanceModeItem) {
			performanceModeItem.setOnClickListener(this);
		}
		if (null != clearCacheLayout) {
			clearCacheLayout.setOnClickListener(this);
		}
		if (null != modifyPwdLayout) {
			modifyPwdLayout.setOnClickListener(this);
		}

		fastGroupSettingIcon.setOnClickListener(this);
		serviceSettingIcon.setOnClickListener(this);
		performanceModeIcon.setOnClickListener(this);

		// Low-density devices hide the service settings and change password rows.
		if (DeviceInfo.getInstance().isLowDensityDevice()) {
			serviceSettingItem.setVisibility(View.GONE);
			modifyPwdLayout.setVisibility(View.GONE);
		}

		if (!DeviceInfo.getInstance().isFeatureA()) {
			clearCacheLayout.setVisibility(View.GONE);
		}

		// Only variant A devices wire the light-up row and switch. Elsewhere lightupScreenSwitch
		// stays null, and onClick checks for that.
		if(DeviceInfo.getInstance().isVariantA()){
			lightEnableLayout = (RelativeLayout)findViewById(R.id.set_light_enable);
			lightEnableLayout.setOnClickListener(this);

			lightupScreenSwitch = (Switch)findViewById(R.id.lightup_screen);
			if(lightupScreenSwitch != null){
				// The stored value defaults to true when nothing has been saved.
				lightupScreenSwitch.setChecked(settings.getBoolean(ConfigKeys.lightUpScreenEnable, true));
				//enable or disable lightup screen enable.
				lightupScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(settings != null){
							Log.d(TAG, " isChecked = "+isChecked);
							settings.putBoolean(ConfigKeys.lightUpScreenEnable, isChecked);
						}
					}
				});
			}
		}
	}

	private void adjustVoiceCallVolume() {
		// Devices with feature H skip this. Elsewhere each click lowers the voice call stream one
		// step, shows the system volume UI and plays a sound.
		if (!DeviceInfo.getInstance().isFeatureH()) {
			AudioManager audioManager
					= (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(
					AudioManager.STREAM_VOICE_CALL,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}
	}

	private void openMdsVideoSettings() {
		Log.d(TAG,"toMDSVideoSettingActivity");
		// Defaults: an empty server address and port 5080 when nothing is stored. The IMSI comes
		// from the last LTE registration.
		String mdcsip = this.settings.getString("MDCSIP", "");
		
		String ims_userId = GotaSettings.getInstance().getLteLastImsi();
		int servicenumber = this.settings.getInt("MDCSPort", 5080);
		Log.d("gotaCallconn", " mdcsip = " + mdcsip + " imsi =" +ims_userId + " port"+servicenumber);
		
		// Targets an activity in another app by its explicit component name. The IP, port and IMSI
		// go along as extras.
		ComponentName comp =new ComponentName("com.valtanor","com.valtanor.ui.MDSSettingPreferenceActivity"); 
		Intent intent = new Intent();  
				intent.setComponent(comp);  
		intent.setAction("com.valtanor.video.setting");  
		intent.putExtra("fromother", true); 
		intent.putExtra("mdcsip", mdcsip);
		intent.putExtra("mdcsport", servicenumber);
		intent.putExtra("imsi", ims_userId);
		// A negative request code means Android returns no result, so onActivityResult is never
		// called for this launch.
		this.startActivityForResult(intent, -1);  
	}

	private void openModifyPwd() {
		Intent intent = new Intent();
		intent.setClass(this, PreModifyPwdActivity.class);
		// CLEAR_TOP closes any activities above an existing PreModifyPwdActivity in the task
		// instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	
	}

	private void openPerformanceSettings() {
		Intent intent = new Intent();
		intent.setClass(this, PerformanceActivity.class);
		startActivity(intent);
	}

	private void openGroupSettings() {
		Intent intent = new Intent();
		intent.setClass(this, GroupSettingsActivity.class);
		startActivity(intent);
	}

	private void openServiceSettings() {
		Intent intent = new Intent();
		intent.setClass(this, ServiceSettingsActivity.class);
		// Sends the extra "from" with the value 2 to the service settings screen.
		intent
				.putExtra("from",
						2);
		startActivity(intent);
	}

	private void initRecordSwitch() {
		Log.d(TAG, "initRecordPara");
		// Called on every onResume, so the icon follows the stored value even after another screen
		// changes it. A missing key reads as off.
		if (null != recordSwitch) {
			boolean recordingSwitchState = settings.getBoolean(
					"ptt_recording_switch", false);
			Log.d(TAG, "recordingSwitchState " + recordingSwitchState);
			if (recordingSwitchState) {
				recordSwitch.setImageResource(R.drawable.record_on);
			} else {
				recordSwitch.setImageResource(R.drawable.record_off);
			}
			recordSwitch.setOnClickListener(this);
		}
	}

	private void initFloatingPtt() {
		Log.d(TAG, "initFloatingPTT");
		// Refreshes the floating PTT icon from storage on every resume. This picks up values
		// written by the permission dialogs and by onActivityResult.
		if (null != floatingPttSwitch) {
			boolean floatingSwitchState = settings.getBoolean(
					"ptt_floating_switch", false);
			Log.d(TAG, "floatingSwitchState " + floatingSwitchState);
			if (floatingSwitchState) {
				floatingPttSwitch.setImageResource(R.drawable.record_on);
			} else {
				floatingPttSwitch.setImageResource(R.drawable.record_off);
			}
			floatingPttSwitch.setOnClickListener(this);
		}
	}
	
	private void showOverlayPermissionDialog(){
		// Cancel turns floating PTT back off. OK opens the system overlay permission page for this
		// package with request code 0. The dialog cannot be cancelled, so one of the two buttons
		// must decide.
		Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(R.string.allow_drawoverlays_permission)
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						floatingPttSwitch.setImageResource(R.drawable.record_off);
						settings.putBoolean("ptt_floating_switch", false);
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivityForResult(
								new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
										.parse("package:" + getPackageName())), 0);
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private void showAccessibilityDialog(){
		// OK opens the system accessibility settings with request code 1, and onActivityResult
		// then sets the switch from the result. Cancel turns floating PTT off.
		Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(R.string.accessibility_dialog_attention)
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						floatingPttSwitch.setImageResource(R.drawable.record_off);
						settings.putBoolean("ptt_floating_switch", false);
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent accessIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
						startActivityForResult(accessIntent, 1);
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * 显示清除缓存对话框
	 */
	public void showClearCacheDialog() {
		// Dismissing any earlier dialog first keeps two clear cache dialogs from stacking.
		if (clearCacheDialog != null) {
			clearCacheDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Low-density devices show only the message, with no title.
		if (!DeviceInfo.getInstance().isLowDensityDevice()) {
			builder.setTitle(getString(R.string.clear_cache));
		}
		builder.setMessage(getString(R.string.clear_cache_content))
				.setPositiveButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Without an eChat cache folder there is nothing to clear.
								File f = new File(Environment.getExternalStorageDirectory()+"/eChat/");
								if(!f.exists()){
									CommonUtils.showToast(SettingsActivity.this, R.string.cache_cleared);
								}else{
									// The handler's message 0 shows the waiting dialog and starts
									// the background clear.
									handler.sendEmptyMessage(0);
								}
							}
						})
				.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		clearCacheDialog = builder.create();
		clearCacheDialog.setCanceledOnTouchOutside(false);
		clearCacheDialog.show();
		// Devices for which canRemoveLr returns false get key navigation: both buttons are made
		// focusable, DPAD up focuses No, DPAD down focuses Yes, and BACK closes the dialog.
		if (!DeviceInfo.getInstance().canRemoveLr()) {
			// 获取按钮
			final Button positiveButton = clearCacheDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			final Button negativeButton = clearCacheDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (positiveButton != null) {
				positiveButton.setFocusable(true);
			}
			if (negativeButton != null) {
				negativeButton.setFocusable(true);
			}
			clearCacheDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// On T7 devices every key-down is consumed, so no key press reaches the
						// dialog.
						if (DeviceInfo.getInstance().isT7Device()) {
							return true;
						}
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_UP:
								if (negativeButton != null) {
									negativeButton.requestFocus();
								}
								break;
							case KeyEvent.KEYCODE_DPAD_DOWN:
								if (positiveButton != null) {
									positiveButton.requestFocus();
								}
								break;
							case KeyEvent.KEYCODE_BACK:
								clearCacheDialog.dismiss();
								break;
						}
					}
					// Returning false lets the dialog's normal key handling run after the focus
					// change.
					return false;
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the overlay permission page. The overlay and accessibility check runs as
		// message 2, 500 ms after this point.
		if(requestCode == 0) {
			Message msg = handler.obtainMessage(2);
			handler.sendMessageDelayed(msg, 500);
		}else if(requestCode == 1){
			// Request 1 is the accessibility settings page. Both the switch and the stored flag
			// follow whatever permission is in place now.
			if(FloatWindowUtils.hasPermission(this.getApplicationContext())) {
				floatingPttSwitch.setImageResource(R.drawable.record_on);
				settings.putBoolean("ptt_floating_switch", true);
			}else{
				floatingPttSwitch.setImageResource(R.drawable.record_off);
				settings.putBoolean("ptt_floating_switch", false);
			}
		}
	}

	@Override
	public void onBackButtonClick(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fast_group_item:
		case R.id.fast_group_setting:
			openGroupSettings();
			break;
		case R.id.mds_setting:
		case R.id.mds_video_setting_layout:
			openMdsVideoSettings();
			break;
		case R.id.set_voice_call_volume:
			adjustVoiceCallVolume();
			break;
		case R.id.modify_pwd:
			openModifyPwd();
			break;
		case R.id.performance_mode_item:
		case R.id.performance_mode_setting:
			openPerformanceSettings();
			break;
		case R.id.service_setting_item:
		case R.id.service_setting:
			openServiceSettings();
			break;
		case R.id.clear_cache_layout:
			showClearCacheDialog();
			break;
		// Toggles the stored value. For example, stored false gives the on icon and stores true,
		// and the next click reverses both.
		case R.id.record_switch: {
			boolean recordingSwitchState = settings.getBoolean("ptt_recording_switch", false);
			boolean nextState = false;
			if (recordingSwitchState) {
				recordSwitch.setImageResource(R.drawable.record_off);
				nextState = false;
			} else {
				recordSwitch.setImageResource(R.drawable.record_on);
				nextState = true;
			}
			settings.putBoolean("ptt_recording_switch", nextState);
			break;
		}
		case R.id.floating_ptt_switch:{
			boolean floatingSwitchState = settings.getBoolean("ptt_floating_switch", false);
			boolean nextState = false;
			if (floatingSwitchState) {
				floatingPttSwitch.setImageResource(R.drawable.record_off);
				nextState = false;
			} else {
				// Turning on stores true at once. The permission dialogs shown here run their
				// buttons after this handler returns, so a Cancel there writes false after this
				// true.
				floatingPttSwitch.setImageResource(R.drawable.record_on);
				nextState = true;
				//show dialog
				if(!PermissionChecker.canDrawOverlays(this)){
					showOverlayPermissionDialog();
				}else if(!FloatWindowUtils.hasPermission(this)){
					showAccessibilityDialog();
				}	
			}
			settings.putBoolean("ptt_floating_switch", nextState);
			break;
		}
		case R.id.set_light_enable: {
			boolean lightEnable = settings.getBoolean(
					ConfigKeys.lightUpScreenEnable, true);
			// Writes the flipped value, then sets the switch to match. The switch listener then
			// writes the same value again. For example, stored true becomes false and the switch
			// turns unchecked.
			settings.putBoolean(ConfigKeys.lightUpScreenEnable, !lightEnable);
			if (lightupScreenSwitch != null) {
				lightupScreenSwitch.setChecked(!lightEnable);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and title depend on the device: variant A and restricted devices share the x3
		// layout but use different titles, and restricted devices set the title after the content.
		if (DeviceInfo.getInstance().isVariantA()) {
			setTitle(R.layout.title_style_one_x3);
			setContentView(R.layout.settings_activity_x3);
		} else if (DeviceInfo.getInstance().isRestrictedDevice()){
			setContentView(R.layout.settings_activity_x3);
			setTitle(R.layout.title_style_one_i6);
		}else{
			setTitle(R.layout.title_style_one);
			setContentView(R.layout.settings_activity);
		}

		Intent intent = getIntent();
		int index = intent.getIntExtra("activityIndex", 0);
		
		settings = SettingsStore.getInstance(this.getApplicationContext());

		// A missing "verify" key counts as not verified.
		boolean verifyStatus = settings.getBoolean("verify", false);
		GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
		//if minotia system not created or user not verified, just goto login page.
		if (null == gotaSystem
				|| !verifyStatus
				|| !gotaSystem.isRegistered()
				&& !(index == 1 || index == 2)) {
			Intent loginIntent = new Intent(this, LoginActivity.class)
					.putExtra("index", 2);
			startActivity(loginIntent);
			// Calling finish inside onCreate makes Android skip onResume. onResume uses views that
			// only initViews assigns.
			finish();
		} else {
			initViews();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		String groupSetting = null;
		// A fast group with an empty name is shown by its number. With no fast group, the label is
		// set to null.
		GroupContact fastGroup = GroupDataProvider.getInstance()
				.getFirstFastCall();
		if (fastGroup == null) {
			Log.d(TAG, "nora:groupInfo is null");
			fastGroupText.setText(groupSetting);
		} else {
			if (TextUtils.isEmpty(fastGroup.getName())) {
				groupSetting = fastGroup.getNumber();
			} else {
				groupSetting = fastGroup.getName();
			}
			Log.d(TAG, "nora:fastGroup:" + groupSetting);
			fastGroupText.setText(groupSetting);
		}

		// A missing key defaults to 2, high performance. Any other stored value shows the low
		// power text.
		performanceMode = settings.getInt("performance", 2);
		if (performanceMode == 2) {
			performanceModeText.setText(R.string.high_performance);
		} else { // low
			performanceModeText.setText(R.string.low_power);
		}

		initRecordSwitch();
		initFloatingPtt();

		super.onResume();
	}

}
