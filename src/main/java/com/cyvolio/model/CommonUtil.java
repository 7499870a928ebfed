/*
 * Static Android helpers that read a global system setting, test whether an intent has a matching
 * activity, and fetch a string from the app's manifest meta-data.
 */
package com.cyvolio.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.linphone.mediastream.Log;

import java.util.List;

public class CommonUtil {
	
	/**
	 * Reads the always-finish-activities global setting only when DeviceInfo reports that device
	 * model; otherwise, or when the setting is absent, returns 0.
	 */
	public static int getAlwaysFinishActivities(Context context) {
		int result = 0;
		if (DeviceInfo.getInstance().isNubiaNx612j()) {
			result = Settings.Global.getInt(context.getApplicationContext()
					.getContentResolver(),
					Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		}
		return result;
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		List<ResolveInfo> query = context.getApplicationContext()
				.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		// True when at least one activity can handle the intent.
		return query.size() > 0;
	}

	/**
	 * Returns the DEFAULT_LMS meta-data string; null when context or package manager is null, no
	 * meta-data exists, the key is missing, or the package lookup fails.
	 */
	public static String getDefaultLms(Context context) {
		String defaultLMS = null;
		if (context != null) {
			PackageManager  pm = context.getPackageManager();
			if (pm != null) {
				try {
					ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					if (ai != null && ai.metaData != null) {
						Log.d("CommonUtil", "getDefaultLMS = " + ai.metaData.getString("DEFAULT_LMS"));
						defaultLMS = ai.metaData.getString("DEFAULT_LMS");
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultLMS;
	}

}
