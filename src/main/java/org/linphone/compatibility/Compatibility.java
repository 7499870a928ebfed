package org.linphone.compatibility;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Platform differences kept in one place.
 */
public class Compatibility {

	/**
	 * Arms a one-shot alarm that fires at the exact time, also in idle mode.
	 */
	public static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
		alarmManager.setExact(type, triggerAtMillis, operation);
	}
}
