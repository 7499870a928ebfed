/*
 * Routes call audio between a Bluetooth SCO headset, the speakerphone and the earpiece through
 * AudioManager, and keeps a saved voice-call volume in a SettingsStore. A lazily created singleton
 * holds the AudioManager, the default BluetoothAdapter and, once the HEADSET profile listener
 * fires, a headset proxy. Timed work goes through one Handler: enterBtMode queues an SCO retry one
 * second later, setAudioModeDelayed queues a mode change, and exitBtMode, setAudioMode and
 * enterBtMode cancel pending messages so that stale ones cannot undo a newer routing. Speaker
 * decisions come from isBluetoothHeadsetConnected, the wired-headset state and the current
 * voice-call volume.
 */
package com.cyvolio.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvolio.bluetooth.storage.SettingsStore;

import java.util.List;

public class BluetoothHelper {
	private static final int MSG_SCO_DETECT = 0x01;
	private static final int MSG_DISCONNECT_SCO_DELAY = 0x02;
	private static final int MSG_SET_MODE_DELAY = 0x03;

	private static final String TAG = "BluetoothHelper";
	private AudioManager audioManager = null;
	private BluetoothHeadset headset = null;
	private BluetoothAdapter adapter = null;

	private boolean btConnectIsUsed = true;
	private boolean btScoOn = false;

	private static BluetoothHelper instance;

	/**
	 * Creates the helper on first call and returns that same instance afterwards; the context
	 * passed on later calls is not used.
	 */
	public static BluetoothHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothHelper(context);
		}
		return instance;
	}

	private SettingsStore volumeStore;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the helper, so
	 * every delayed action runs on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg.what = " + msg.what);
			switch (msg.what) {
			case MSG_SCO_DETECT: {
				Log.d(TAG, "msg of MSG_SCO_DETECT");
				retryOpenScoChannel();
			}
				break;
			case MSG_DISCONNECT_SCO_DELAY: {
				Log.d(TAG, "msg of MSG_DISCONNECT_SCO_DELAY");
				audioManager.setBluetoothScoOn(false);
			}
				break;
			case MSG_SET_MODE_DELAY: {
				// arg1 carries the mode that setAudioModeDelayed stored.
				int mode = msg.arg1;
				setAudioMode(mode);
			}
			}
		}
	};

	/**
	 * headset stays null until the HEADSET proxy connects. Until then,
	 * isBluetoothHeadsetConnected falls back to the adapter's profile state.
	 */
	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				Log.d(TAG, "BluetoothProfile, onServiceDisconnected HEADSET");

				headset = null;
			}
		}

		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				Log.d(TAG, "BluetoothProfile, onServiceConnected HEADSET");
				headset = (BluetoothHeadset) proxy;
			}
		}
	};

	/**
	 * Reads the audio service, the default adapter and the settings store once; adapter is null on
	 * a device without Bluetooth, which isBluetoothHeadsetConnected handles.
	 */
	public BluetoothHelper(Context context) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		adapter = BluetoothAdapter.getDefaultAdapter();
		volumeStore = SettingsStore.getInstance(context);
	}

	private void saveVolume(int volume) {
		Log.d(TAG, "saveVolume:" + volume);
		// Negative values are dropped, so the -1 that getSavedVolume uses for "nothing stored" is
		// never written back.
		if(volume >= 0){
			volumeStore.putInt("com.Z18.volume", volume);
		}
	}

	private void retryOpenScoChannel() {
		Log.d(TAG, "retryOpenBTScoChannel");
		audioManager.setBluetoothScoOn(true);
		audioManager.startBluetoothSco();
	}

	public void enterBtMode() {
		// Cancels any pending delayed SCO shutdown so it cannot switch SCO off after this method
		// turns it on.
		handler.removeMessages(MSG_DISCONNECT_SCO_DELAY);
		if (isBluetoothHeadsetConnected()) {
			Log.d(TAG, "enterBTMode");
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
			setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
			// If the first SCO request does not take, the message re-requests SCO one second
			// later; exitBtMode removes it.
			handler.sendEmptyMessageDelayed(MSG_SCO_DETECT, 1000L);
		} else {
			Log.d(TAG, "enterBTMode fail");
		}
	}

	public void setAudioMode(int mode) {
		Log.d(TAG, "setAudioMode mode=" + mode);
		// Drops any pending delayed mode change so an immediate call is not overridden by an older
		// scheduled one.
		handler.removeMessages(MSG_SET_MODE_DELAY);
		int currentMode = audioManager.getMode();
		
		// setMode is only called when the mode actually changes.
		if (mode != currentMode) {
			audioManager.setMode(mode);
			Log.d(TAG, "setAudioMode [" + mode + "] done!!");
		}
	}

	public void setAudioModeDelayed(final int mode, int delayMillis) {
		Log.d(TAG, "setAudioModeDelay mode=" + mode);
		// Only the newest delayed request stays queued: asking for mode A in 500 ms and then mode
		// B in 200 ms leaves just B.
		handler.removeMessages(MSG_SET_MODE_DELAY);
		Message msg = handler.obtainMessage();
		msg.what = MSG_SET_MODE_DELAY;
		msg.arg1 = mode;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	public void setBtConnectIsUsed(boolean isUsed) {
		Log.e(TAG, "setBTConnectIsUsed=" + isUsed);
		btConnectIsUsed = isUsed;
	}

	public void setSpeaker2(boolean flag, boolean updataUi) {
		Log.d(TAG, "wlx---setSpeaker(flag=" + flag + ", updataUi =" + updataUi
				+ ")..." + audioManager.getMode());
		// The speakerphone is only toggled when its state differs from flag.
		if (flag != isSpeakerOn()) {
			audioManager.setSpeakerphoneOn(flag);
		}
	}

	public void enableBtSco() {
		Log.d(TAG, "BtUseScoInCommunication");
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
		setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	@SuppressWarnings("deprecation")
	public void adjustVolume(int direction) {
		// Acts only when DeviceInfo reports a low-density device; otherwise the call does nothing.
		if (DeviceInfo.getInstance().isLowDensityDevice()) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
					direction, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			int volume = audioManager
					.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			// The new voice-call volume is stored so getSavedVolume returns it later.
			saveVolume(volume);
			Log.d(TAG, "volume_voice:" + volume);
			// With no wired or Bluetooth headset, the speaker follows the volume through
			// updateSpeakerForVolume.
			if (!audioManager.isWiredHeadsetOn()
					&& !isBluetoothHeadsetConnected()) {
				updateSpeakerForVolume();
			}
		}

	}

	public boolean isBluetoothScoOn() {
		Log.d(TAG, "isBluetoothScoOn: " + audioManager.isBluetoothScoOn());
		return audioManager.isBluetoothScoOn();
	}

	public void setBtScoOn(boolean isOn) {
		Log.e(TAG, "setBTScoOn=" + isOn);
		btScoOn = isOn;
	}

	public void exitBtMode() {
		Log.d(TAG, "exitBTMode");
		// The SCO retry is removed first so a pending retry cannot start SCO again after it is
		// stopped.
		handler.removeMessages(MSG_SCO_DETECT);
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
		setAudioMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * Checks in order: the headset proxy's connected devices, the stored adapter's HEADSET state,
	 * then a fresh default adapter; if that last lookup throws, the result is false.
	 */
	public boolean isBluetoothHeadsetConnected() {
		boolean bRet = false;
		if (headset != null) {
			List<BluetoothDevice> devices = headset.getConnectedDevices();

			// A null or empty device list counts as not connected.
			bRet = (devices != null && devices.size() > 0);
		} else if (adapter != null) {
			Log.d(TAG,
					"isBluetoothHeadsetConnected() headset connection state is "
							+ adapter
									.getProfileConnectionState(BluetoothProfile.HEADSET));
			bRet = (adapter
					.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
		} else {
			try {
				bRet = (BluetoothAdapter.getDefaultAdapter()
						.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
				Log.d(TAG, "isBluetoothHeadsetConnected getProfileConnectionState bRet = "
						+ bRet);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(),
						"isBluetoothHeadsetConnected getProfileConnectionState failed");
				e.printStackTrace();
			}
		}
		Log.d(TAG, "isBluetoothHeadsetConnected: " + bRet);
		return bRet;
	}

	public boolean isSpeakerOn() {
		Log.d(TAG, "isSpeakerOn: " + audioManager.isSpeakerphoneOn());
		return audioManager.isSpeakerphoneOn();
	}

	public void routeToSpeaker() {
		// Bluetooth mode is left first so SCO does not keep the audio route away from the speaker.
		if (isBluetoothHeadsetConnected()) {
			exitBtMode();
		}
		setSpeaker2(true, true);
	}

	public void routeToEarpiece() {
		setSpeaker2(false, true);
	}

	@SuppressWarnings("deprecation")
	public void updateSpeakerForVolume() {
		int volume = audioManager
				.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		Log.d(TAG, "setVolume:" + volume);
		// Volume 0 turns the speaker off; any other volume, for example 3, turns it on.
		if (volume == 0) {
			if (isSpeakerOn()) {
				audioManager.setSpeakerphoneOn(false);
			}
		} else {
			if (!isSpeakerOn()) {
				audioManager.setSpeakerphoneOn(true);
			}
		}
	}

	public int getSavedVolume() {
		// -1 means no volume is stored yet; the current voice-call volume is then read and saved,
		// so later calls return the stored value.
		int volume = volumeStore.getInt("com.Z18.volume", -1 );
		if (volume < 0) {
			volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			saveVolume(volume);
		}
		return volume;
	}

	/**
	 * The volume source depends on DeviceInfo flags: the saved volume, the music stream or the
	 * voice-call stream; a negative result falls back to the voice-call stream.
	 */
	public int getAdaptVolume() {
		int volume = 0;
		if (DeviceInfo.getInstance().isRx03Board()) {
			volume = getSavedVolume();
		} else {
			if (DeviceInfo.getInstance().isFeatureH()) {
				volume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
			} else {
				volume = audioManager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			}
		}
		if (volume < 0) {
			volume = audioManager
					.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		}
		Log.d(TAG, "getAdaptVolume()--volume:" + volume);
		return volume;
	}

	public void turnOnAdaptSpeaker2() {
		if (DeviceInfo.getInstance().isLowDensityDevice()) {
			if (!audioManager.isWiredHeadsetOn()) {
				boolean isShouldHandle = true;
				// isBtConnectButNotUsed returns the btConnectIsUsed flag, which starts true, so a
				// connected headset skips speaker handling until setBtConnectIsUsed(false).
				if (isBluetoothHeadsetConnected() && isBtConnectButNotUsed()) {
					isShouldHandle = false;
				}
				if (isShouldHandle) {
					int volume = getAdaptVolume();
					Log.d(TAG, "turnOnAdaptSpeaker()--getVolume:" + volume);
					// A zero volume leaves the speaker as it is; this method only ever turns the
					// speaker on.
					if (volume == 0) {
					} else {
						if (!isSpeakerOn()) {
							audioManager.setSpeakerphoneOn(true);
							Log.d(TAG, "turn on speaker");
						}
					}
				}
			}
		}
	}

	public void turnOnEarpiece() {
		if (isBluetoothHeadsetConnected()) {
			exitBtMode();
		}
		Log.d(TAG, "wlx--turn on Earpiece ");
		setSpeaker2(false, true);
	}

	public boolean isBtConnectButNotUsed() {
		Log.e(TAG, "getBTConnectButNotUseMode=" + btConnectIsUsed);
		return btConnectIsUsed;
	}
}
