/*
 * Stores one Activity in a static field for app-wide access; it stays null until setActivity is
 * called.
 */
package com.minotia.common;

import android.app.Activity;

public class ActivityHolder {
	private static Activity activity;
	
	
	public static Activity getActivity() {
		return activity;
	}
	
	public static void setActivity(Activity activity) {
		ActivityHolder.activity = activity;
	}
}
