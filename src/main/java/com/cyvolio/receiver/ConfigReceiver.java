/*
 * Applies runtime configuration broadcasts. A keepalive broadcast sets the NAT session interval on
 * the running system object and persists it. An audio source broadcast goes straight to the
 * Linphone core without being saved, and log level broadcasts are matched and dropped.
 */
package com.cyvolio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.system.GotaSystem;

import org.linphone.LinphoneManager;
import org.linphone.mediastream.Log;

public class ConfigReceiver extends BroadcastReceiver {

	private static String tag = "ConfigReceiver";
	/**
	 * Saves under the same key that the intent extra uses.
	 */
	private void saveKeepaliveInterval(Context ctx,int intervals){
		SettingsStore settingStore = SettingsStore.getInstance(ctx);
		settingStore.putInt(ConfigKeys.intervalsExtra, intervals);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(tag, "action---" + action);
		if (action.equals(ConfigKeys.keepaliveTimeAction)) {
			int intervals = intent.getIntExtra(ConfigKeys.intervalsExtra,
					ConfigKeys.defaultKeepaliveInterval);
			Log.i(tag, "get keepalive interval =" + intervals);
			GotaSystem gotaSystem = GotaSystem.getInstance();
			// The interval is still saved below when no system instance exists yet.
			if (gotaSystem != null) {
				gotaSystem.setNatSessionInterval(intervals);
			}
			saveKeepaliveInterval(context, intervals);
		} else if (action.equals(ConfigKeys.logLevelAction)) {
			// log level broadcasts are accepted but ignored
		} else if (action.equals(ConfigKeys.audioRecordSourceAction)) {
			// Falls back to 7 when the extra is missing, and the value is passed on without a
			// range check.
			int source = intent.getIntExtra(ConfigKeys.audioRecordSourceExtra,
					ConfigKeys.defaultAudioRecordSource);
			Log.i(tag, "audioRecord source type =" + source);
			LinphoneManager.getLc().setAudioRecordingSource(source);
		}
	}
}
