/*
 * Hands the MDCS server address, port and last LTE IMSI to the separately installed com.valtanor
 * package, and does so only when that package is present. saveMdcsInfo first writes the values
 * into the world-readable MDS_ECHAT_SHARE preferences. They are then sent again as extras on an
 * explicit service intent. Both steps read the same SettingsStore keys with the same defaults: an
 * empty IP and port 5080.
 */
package com.cyvolio.minotia.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;

public class CallServiceLauncher {
	public static void startCallService(final Context context) {
		Log.d("MDSVideoCall", "startGotaCallService");
		// When the package is missing, nothing is saved or started, and the caller gets no signal.
		boolean isinstall = isPackageInstalled(context, "com.valtanor");
		if (isinstall) {
			// Runs before startService, so the shared preferences already hold the values by the
			// time the service is asked to start.
			saveMdcsInfo(context);
			SettingsStore mSettingsStore = SettingsStore.getInstance(context);
			String mdcsip = mSettingsStore.getString("MDCSIP", "");
			String imsi = GotaSettings.getInstance().getLteLastImsi();
			int mdcsport =  mSettingsStore.getInt("MDCSPort", 5080);
			Log.d("gotaCallconn", " mdcsip = " + mdcsip + " imsi =" + imsi + " port" + mdcsport);
			Intent intent = new Intent();
			intent.setAction("com.valtanor.service.gotacall");
			// setPackage makes the intent explicit, which startService requires for service
			// intents on recent Android releases.
			intent.setPackage("com.valtanor");
			intent.putExtra("fromother", true);
			intent.putExtra("mdcsip", mdcsip);
			intent.putExtra("mdcsport", mdcsport);
			intent.putExtra("imsi", imsi);
			context.startService(intent);
		}
	}

	private static boolean isPackageInstalled(Context context, String pname) {
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks for basic package info only. A missing package throws
			// NameNotFoundException, which is caught, so packageInfo stays null and the method
			// returns false.
			packageInfo = context.getPackageManager().getPackageInfo(pname, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores the IP, port and IMSI under the mds_echat_* keys, with mds_echat_is_firstin always
	 * written as false.
	 */
	@SuppressLint("WorldReadableFiles")
	private static void saveMdcsInfo(final Context context) {
		SettingsStore mSettingsStore = SettingsStore.getInstance(context);
		String mdcsip = mSettingsStore.getString("MDCSIP", "");
		String imsi = GotaSettings.getInstance().getLteLastImsi();
		int port = mSettingsStore.getInt("MDCSPort", 5080);
		Log.i("MDSVideoCall", "saveMDCSInfoForMDS mdcsip = " + mdcsip + " port = " + port + " imsi= " + imsi);
		// shared with the MDS app, hence world readable
		SharedPreferences preferences = context.getSharedPreferences( "MDS_ECHAT_SHARE",
				Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("mds_echat_mdcs_ip", mdcsip);
			editor.putString("mds_echat_imsi", imsi);
			editor.putInt("mds_echat_mdcs_port", port);
			editor.putBoolean("mds_echat_is_firstin", false);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so no success result is returned here.
			editor.apply();
		}

	}
}
