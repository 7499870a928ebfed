/*
 * Turns PTT press and release broadcasts into GlobalKeyHandler calls: the down action leads to
 * acceptLteCallOrPttDown and the up action to onPttKeyUp. Which intent data decides the key and
 * its direction depends on a mode derived from the pttBean fields. Modes are tested in a fixed
 * order, and a configuration that fits none of them makes the receiver ignore the broadcast; for
 * example, isKeyEvent "1" with valueKeyCode set fits no mode.
 */
package com.minotia.keyreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.minotia.main.call.GlobalKeyHandler;
import com.cyvolio.config.ini.ConfigReader;

public class PttKeyReceiver extends BroadcastReceiver {

	private final String tag = "PttKeyBroadcastReceiver";

	/**
	 * The down argument comes from which action arrived; only the default and key-code modes use
	 * it, while the key-event and extra-key modes read the direction from the intent.
	 */
	private void dispatchKeyEvent(Intent intent, boolean down) {
		if (isDefaultMode()) {
			Log.i(tag, "isCondition1");
			if (down) {
				GlobalKeyHandler.acceptLteCallOrPttDown();
			} else {
				GlobalKeyHandler.onPttKeyUp();
			}
		} else if (isKeyEventMode()) {
			Log.i(tag, "isCondition2");
			// Key-event mode expects a KeyEvent extra; if the extra is missing or carries another
			// key code, nothing is dispatched.
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) return;
			boolean downFlag = event.getAction() == KeyEvent.ACTION_DOWN;
			if (event.getKeyCode() == Integer.valueOf(ConfigReader.pttBean.keyCode)) {
				if (downFlag) {
					GlobalKeyHandler.acceptLteCallOrPttDown();
				} else {
					GlobalKeyHandler.onPttKeyUp();
				}
			}
		} else if (isExtraKeyMode()) {
			Log.i(tag, "isCondition3");
			final int configKey = Integer.valueOf(ConfigReader.pttBean.keyCode);
			// A missing key extra defaults to 0 and matches only a configured key of 0. A missing
			// direction extra reads as false, which means release.
			final int keyCode = intent.getIntExtra(ConfigReader.pttBean.valueKeyCode, 0);
			final boolean downFlag = intent.getBooleanExtra(ConfigReader.pttBean.keyAction, false);
			if (keyCode == configKey) {
				if (downFlag) {
					GlobalKeyHandler.acceptLteCallOrPttDown();
				} else {
					GlobalKeyHandler.onPttKeyUp();
				}
			}
		} else if (isKeyCodeMode()) {
			Log.i(tag, "isCondition4");
			final int configKey = Integer.valueOf(ConfigReader.pttBean.keyCode);
			// A missing extra defaults to the configured key, so it matches; for configKey 280, an
			// absent extra gives 280 and dispatches by action.
			final int keyCode = intent.getIntExtra(ConfigReader.pttBean.valueKeyCode, configKey);
			Log.i(tag, "isCondition4 configKey=" + configKey + " keyCode=" + keyCode);
			if (keyCode == configKey) {
				if (down) {
					GlobalKeyHandler.acceptLteCallOrPttDown();
				} else {
					GlobalKeyHandler.onPttKeyUp();
				}
			}
		}
	}

	/**
	 * Default mode applies when no key fields are configured and isKeyEvent is empty or "0"; then
	 * the action alone decides press or release.
	 */
	private boolean isDefaultMode() {
		return (TextUtils.isEmpty(ConfigReader.pttBean.isKeyEvent)
				|| TextUtils.equals("0", ConfigReader.pttBean.isKeyEvent))
				&& TextUtils.isEmpty(ConfigReader.pttBean.keyCode)
				&& TextUtils.isEmpty(ConfigReader.pttBean.valueKeyCode)
				&& TextUtils.isEmpty(ConfigReader.pttBean.keyAction);
	}

	private boolean isKeyEventMode() {
		return TextUtils.equals(ConfigReader.pttBean.isKeyEvent, "1")
				&& TextUtils.isEmpty(ConfigReader.pttBean.valueKeyCode)
				&& !TextUtils.isEmpty(ConfigReader.pttBean.keyCode);
	}

	private boolean isExtraKeyMode() {
		return TextUtils.equals(ConfigReader.pttBean.isKeyEvent, "0")
				&& !TextUtils.isEmpty(ConfigReader.pttBean.keyCode)
				&& !TextUtils.isEmpty(ConfigReader.pttBean.valueKeyCode)
				&& !TextUtils.isEmpty(ConfigReader.pttBean.keyAction);
	}

	private boolean isKeyCodeMode() {
		return (TextUtils.equals(ConfigReader.pttBean.isKeyEvent, "0")
				&& !TextUtils.isEmpty(ConfigReader.pttBean.keyCode)
				&& !TextUtils.isEmpty(ConfigReader.pttBean.valueKeyCode));
	}

	private void logConfig() {
		Log.i(tag, "pttdownaction=" + ConfigReader.pttBean.action
				+ " upaction=" + ConfigReader.pttBean.upAction
				+ " isKeyEvent=" + ConfigReader.pttBean.isKeyEvent
				+ " Keyofkeycode=" + ConfigReader.pttBean.valueKeyCode
				+ " keycode=" + ConfigReader.pttBean.keyCode
				+ " Keyofkeyaction=" + ConfigReader.pttBean.keyAction
		);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Loads the PTT configuration on first use, before any pttBean field is read below.
		if (ConfigReader.pttBean == null) {
			ConfigReader.getInstance().readPttConfig();
		}

		Log.i(tag, "receive aciton=" + action);
		Log.i(tag, "receive intent=" + intent);
		logConfig();

		// An action equal to neither the press nor the release action is ignored.
		if (TextUtils.equals(action, ConfigReader.pttBean.action)) {
			dispatchKeyEvent(intent, true);
		} else if (TextUtils.equals(action, ConfigReader.pttBean.upAction)) {
			dispatchKeyEvent(intent, false);
		}
	}

}
