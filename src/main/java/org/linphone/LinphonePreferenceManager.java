package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Core preferences kept in the "linphone" preference file.
 */
public class LinphonePreferenceManager {
	private static LinphonePreferenceManager instance;
	private final SharedPreferences prefs;

	private LinphonePreferenceManager(Context context) {
		prefs = context.getSharedPreferences("linphone", Context.MODE_PRIVATE);
	}

	public static synchronized LinphonePreferenceManager getInstance(Context context) {
		if (instance == null) {
			instance = new LinphonePreferenceManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public void setProtocolVersion(String version) {
		prefs.edit().putString("protocol_version", version).apply();
	}
}
