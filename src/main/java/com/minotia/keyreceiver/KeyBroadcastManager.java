/*
 * Routes hardware-key broadcasts to app actions by registering two receivers on the global
 * application context: an inner fast-key receiver and a PttKeyReceiver. The fast-key receiver maps
 * each action configured in the ConfigReader beans to one step: opening the main or group-member
 * screen, ending a call, toggling silent mode, moving the work group up or down, or starting an
 * emergency alarm. Intent filters are built from the ConfigReader fields at registration time, so
 * the configuration must be loaded before registerReceivers runs, and each registerReceivers call
 * should be paired with one unregisterReceivers call.
 */
package com.minotia.keyreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.VideoUtils;
import com.minotia.main.call.CallController2;
import com.minotia.widget.EchatAppWidgetService;
import com.cyvolio.config.FastKeyConfig;
import com.cyvolio.config.ini.ConfigReader;
import com.cyvolio.config.model.FastKeyConfigs;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.GotaSystem;

public class KeyBroadcastManager {
	private String tag = "BroadcastManager";

	/**
	 * Volatile so that a thread reading the instance outside the lock in getInstance sees a fully
	 * constructed object.
	 */
	private volatile static KeyBroadcastManager instance = null;

	private Context context = null;

	/**
	 * Tracks only what toggleSilentMode last applied, starting from not silent; it is never read
	 * back from AudioManager.
	 */
	private boolean silentEnabled = false; // 当前静音状态

	private KeyBroadcastManager() {
		// The application context is used for registering receivers, starting activities and
		// showing toasts, so it must outlive any single screen.
		context = MinotiaApp.getGlobalContext();
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists, and the second null
	 * check stops two racing threads from each constructing one.
	 */
	public static KeyBroadcastManager getInstance() {
		if (instance == null) {
			synchronized (KeyBroadcastManager.class) {
				if (instance == null) {
					instance = new KeyBroadcastManager();
				}
			}
		}
		return instance;
	}

	// ----------------------------- Group list -----------------------------
	private void startGroupList(String sosGroupID, int sosType) {
		Log.d(tag, "startGroupFilter()");
		// With no group ID the user gets a toast and no activity is started.
		if (TextUtils.isEmpty(sosGroupID)) {
			CommonUtils.showToast(context, R.string.no_group_info);
		} else {

			Intent intent = new Intent();
			intent.putExtra("keycode_number", sosGroupID);
			intent.setAction("com.echat.group.number.list");
			// Callers in this file always pass 0 here.
			intent.putExtra("index", sosType);
			// Required because the context is not an Activity, and Android rejects startActivity
			// from such a context without a new-task flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	// ----------------------------- FastKey receiver -----------------------------

	// 定义一个BroadcastReceiver
	private BroadcastReceiver fastKeyReceiver = new BroadcastReceiver() {
		private String tag = "FastKeyBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Branches are checked in a fixed order and only the first equal action runs, so if
			// two beans share an action, the later branch never fires for it.
			String action = intent.getAction();
			Log.i(tag, "onReceive action=" + action);
			if (TextUtils.equals(action, ConfigReader.fastKeyGroup.action)) {
				if (matchesKeyBean(ConfigReader.fastKeyGroup, intent)) {
					Log.d(tag, " to groupActivity");
					startMainActivity();
				}
			} else if (TextUtils.equals(action, ConfigReader.fastKeyHungupPrivate.action)) {
				if (matchesKeyBean(ConfigReader.fastKeyHungupPrivate, intent)) {
					Log.d(tag, " to hungupCall");
					CallController2.getInstance().endCall();
				}
			} else if (TextUtils.equals(action, ConfigReader.fastKeyGroupMember.action)) {
				if (matchesKeyBean(ConfigReader.fastKeyGroupMember, intent)) {
					Log.d(tag, " to groupmemberActivity");
					startGroupList(CommonUtils.getCurrentGroupName(), 0);
				}
			} else if (TextUtils.equals(action, ConfigReader.fastKeyAudioSilence.action)) {
				if (matchesKeyBean(ConfigReader.fastKeyAudioSilence, intent)) {
					Log.d(tag, "wlx--- to silence");
					toggleSilentMode();
				}
			} else if (TextUtils.equals(action, ConfigReader.fastKeyGroupUp.action)) {
				if (matchesKeyBean(ConfigReader.fastKeyGroupUp, intent)) {
					Log.d(tag, "wlx--- channel up ");
					// The widget service may not be running, and in that case the channel key
					// press is ignored.
					if (EchatAppWidgetService.getInstance() != null) {
						EchatAppWidgetService.getInstance().selectWorkGroupUp(0);
					}
				}
			} else if (TextUtils.equals(action, ConfigReader.fastKeyGroupDown.action)) {
				if (matchesKeyBean(ConfigReader.fastKeyGroupDown, intent)) {
					Log.d(tag, "wlx--- channel down ");
					if (EchatAppWidgetService.getInstance() != null) {
						EchatAppWidgetService.getInstance().selectWorkGroupDown(0);
					}
				}
			} else if (TextUtils.equals(action, ConfigReader.fastKeySos.action)) {
				if (matchesKeyBean(ConfigReader.fastKeySos, intent)) {
					// The context here is the onReceive parameter, not the manager's field; with
					// no default dispatcher, a toast replaces the alarm.
					String dispatcherSSI = VideoUtils.getDefaultDispatcher();
					if (dispatcherSSI != null) {
						GotaSystem.getInstance().startEmergAlarm(dispatcherSSI);
					} else {
						CommonUtils.showToast(context, com.minotia.R.string.dispatcher_unset);
					}
				}
			}
		}
	};

	/**
	 * Decides whether an intent carries the key configured in the bean. If keyCode and
	 * valueKeyCode are both empty, every intent matches. If only one is set, no intent matches. If
	 * both are set, the intent extra named by conf.getKeyName is compared with conf.getKeyCode,
	 * and a missing extra defaults to the code itself, so it counts as a match. For example, with
	 * a configured code of 135, an absent extra yields 135 and matches, while an extra of 131 does
	 * not match.
	 */
	private boolean matchesKeyBean(FastKeyConfigs.FastKeyBean key, Intent intent) {
		boolean matchResult = true;
		if (TextUtils.isEmpty(key.keyCode) && TextUtils.isEmpty(key.valueKeyCode)) {
			matchResult = true;
		} else if (TextUtils.isEmpty(key.keyCode) || TextUtils.isEmpty(key.valueKeyCode)) {
			matchResult = false;
		} else {
			FastKeyConfig conf = new FastKeyConfig();
			final int code = conf.getKeyCode(key);
			if (code != intent.getIntExtra(conf.getKeyName(key), code)) {
				matchResult = false;
			}
		}
		return matchResult;
	}

	/**
	 * Flips between the two modes by calling the matching helper and then recording the new state
	 * in silentEnabled.
	 */
	private void toggleSilentMode() {
		if (silentEnabled) {
			Log.d(tag, "wlx---onKeyDown to audiosilence off");
			restoreRinger();
			silentEnabled = false;
		} else {
			Log.d(tag, "wlx---onKeyDown to audiosilence on");
			enableSilentMode();
			silentEnabled = true;
		}
	}

	private void restoreRinger() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Sets the ringer mode back to normal whatever mode was active before silence was enabled.
		int mode = AudioManager.RINGER_MODE_NORMAL;
		audioManager.setRingerMode(mode);
		audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// 取消静音: H 设备用媒体音量，其他用通话音量
		int streamType = AudioManager.STREAM_VOICE_CALL;
		if (DeviceInfo.getInstance().isFeatureH()) {
			streamType = AudioManager.STREAM_MUSIC;
		}
		// Uses the same stream choice as enableSilentMode, so this unmute reverses that mute.
		audioManager.setStreamMute(streamType, false);
		Log.d(tag, "wlx---silentSwitch: silentSwitchoff");
	}

	private void enableSilentMode() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Without an audio service it returns before changing the ringer mode or any stream.
		if (audioManager == null) {
			return;
		}

		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// 静音: H 设备用媒体音量，其他用通话音量
		int streamType = AudioManager.STREAM_VOICE_CALL;
		if (DeviceInfo.getInstance().isFeatureH()) {
			streamType = AudioManager.STREAM_MUSIC;
		}

		audioManager.setStreamMute(streamType, true);
		Log.d(tag, "wlx---silentSwitchon");

	}

	private void startMainActivity() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.minotia.start");
			intent.putExtra("from", "fastkey");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only non-empty actions are added; if every action is empty, the filter has no actions and
	 * the receiver gets no broadcasts. Config changes made after this call take effect only after
	 * unregistering and registering again.
	 */
	private void registerFastKeyReceiver() {
		Log.i(tag, "regsterfastKeyRecevier");
		// 创建一个IntentFilter
		IntentFilter intentFilter = new IntentFilter();
		if (!TextUtils.isEmpty(ConfigReader.fastKeyGroup.action)) {
			intentFilter.addAction(ConfigReader.fastKeyGroup.action);
		}
		if (!TextUtils.isEmpty(ConfigReader.fastKeyGroupMember.action)) {
			intentFilter.addAction(ConfigReader.fastKeyGroupMember.action);
		}
		if (!TextUtils.isEmpty(ConfigReader.fastKeyHungupPrivate.action)) {
			intentFilter.addAction(ConfigReader.fastKeyHungupPrivate.action);
		}
		if (!TextUtils.isEmpty(ConfigReader.fastKeyMenu.action)) {
			intentFilter.addAction(ConfigReader.fastKeyMenu.action);
		}

		if (!TextUtils.isEmpty(ConfigReader.fastKeyAudioSilence.action)) {
			intentFilter.addAction(ConfigReader.fastKeyAudioSilence.action);
		}

		if (!TextUtils.isEmpty(ConfigReader.fastKeyGroupDown.action)) {
			intentFilter.addAction(ConfigReader.fastKeyGroupDown.action);
		}
		if (!TextUtils.isEmpty(ConfigReader.fastKeyGroupUp.action)) {
			intentFilter.addAction(ConfigReader.fastKeyGroupUp.action);
		}
		if (!TextUtils.isEmpty(ConfigReader.fastKeySos.action)) {
			intentFilter.addAction(ConfigReader.fastKeySos.action);
		}
		// The fast-key receiver is a single field instance, so registering twice without
		// unregistering adds the same receiver object again.
		context.registerReceiver(fastKeyReceiver, intentFilter);
	}

	private void unregisterFastKeyReceiver() {
		Log.i(tag, "unregsterfastKeyRecevier");
		context.unregisterReceiver(fastKeyReceiver);
	}

	// ----------------------------- Ptt receiver -----------------------------

	private PttKeyReceiver pttKeyReceiver = new PttKeyReceiver();

	/**
	 * Listens for both the press and the release action of the configured PTT key; empty actions
	 * are skipped, as with the fast-key filter.
	 */
	private void registerPttKeyReceiver() {
		Log.i(tag, "regsterpttKeyRecevier");
		// 创建一个IntentFilter
		IntentFilter intentFilter = new IntentFilter();
		if (!TextUtils.isEmpty(ConfigReader.pttBean.action)) {
			intentFilter.addAction(ConfigReader.pttBean.action);
		}
		if (!TextUtils.isEmpty(ConfigReader.pttBean.upAction)) {
			intentFilter.addAction(ConfigReader.pttBean.upAction);
		}
		context.registerReceiver(pttKeyReceiver, intentFilter);
	}

	private void unregisterPttKeyReceiver() {
		Log.i(tag, "unregsterpttKeyRecevier");
		context.unregisterReceiver(pttKeyReceiver);
	}

	// ----------------------------- Interface -----------------------------

	/**
	 * Register broadcast receivers
	 */
	public void registerReceivers() {
		// Fast-key receiver first, then PTT; unregisterReceivers removes them in the same order.
		registerFastKeyReceiver();
		registerPttKeyReceiver();
	}

	/**
	 * Unregister broadcast receivers
	 */
	public void unregisterReceivers() {
		// Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this must follow registerReceivers.
		unregisterFastKeyReceiver();
		unregisterPttKeyReceiver();
	}
}
