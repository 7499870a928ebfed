/*
 * Wraps AlarmManager to wake the device after an elapsed-realtime interval, once or repeatedly,
 * and turns each firing into a Message for a Handler. The alarm's PendingIntent broadcasts an
 * action unique to this instance, and a receiver registered in start catches it. stop cancels the
 * alarm and unregisters that receiver. The started flag makes repeated start or stop calls do
 * nothing.
 */
package com.cyvolio.minotia.system.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import org.linphone.compatibility.Compatibility;

public class WakeupAlarm {
	public enum AlarmType {
		AT_One, AT_Repeat,
	}

	/**
	 * Static counter that gives each instance a distinct request code; for example, the third
	 * instance uses code 3 and an action ending in 3.
	 */
	public static int instanceCount = 0;
	private int requestCode = 0;
	private final String wakenAction = "com.minotia.system.lte.alarmwaken";

	private Context context;
	
	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent = null;
	
	private long interval = 0;
	private Message wakenMessage = null;
	private AlarmType type = AlarmType.AT_One;
	private boolean started = false;

	public WakeupAlarm(Context context, AlarmType _type, long _interval,
			Message _wakenMessage) {
		this.context = context;

		if (this.context != null) {
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			requestCode = ++instanceCount;
			// Suffixing the code keeps each instance's PendingIntent and receiver apart from those
			// of other instances.
			Intent intent = new Intent(wakenAction + requestCode);
			pendingIntent = PendingIntent.getBroadcast(context, requestCode,
					intent, 0);
		}

		type = _type;
		interval = _interval;
		wakenMessage = _wakenMessage;

	}

	private void log(String str) {
		Log.d(this.getClass().getSimpleName(), str);
	}

	private void register() {
		IntentFilter receiverFilter = new IntentFilter(wakenAction
				+ requestCode);
		if (context != null) {
			context.registerReceiver(receiver, receiverFilter);
		}
	}

	private void unregister() {
		try {
			if (context != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (IllegalArgumentException e) {
			// Only the not-registered case is swallowed, so stopping when no receiver registration
			// exists does not throw.
			if (e.getMessage().contains("Receiver not registered")) {
				// Ignore this exception. This is exactly what is desired
			} else {
				// unexpected, re-throw
				throw e;
			}
		}
	}

	public void start() {
		if (!started) {
			log("start alarm...");
			register();

			started = true;
			if (alarmManager != null) {
				// Cancels any alarm still pending for this intent before setting a new one.
				alarmManager.cancel(pendingIntent);

				if (type == AlarmType.AT_One) {
					log("setAlarm one time alarm...");
					Compatibility.setAlarm(alarmManager,
							AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + interval,
							pendingIntent);
				} else {
					log("set repeating alarm...");
					// The first firing comes one interval from now and then repeats every
					// interval; for example, 30000 fires at 30 s, 60 s and 90 s of elapsed time.
					alarmManager.setRepeating(
							AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + interval, interval,
							pendingIntent);
				}
			}
		}
	}

	public void stop() {
		if (started) {
			log("stop alarm...");

			started = false;
			if (alarmManager != null) {
				alarmManager.cancel(pendingIntent);
			}
			unregister();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			log("onReceiver():  action = " + action + ":interval:" + interval
					+ ":WakenMsg:" + (wakenMessage != null ? wakenMessage.what : null));
			// Ignores any other action, and any firing that lands after stop.
			if (action != null && action.equals(wakenAction + requestCode)) {
				if (started) {
					if (wakenMessage != null && wakenMessage.getTarget() != null) {

						// Sends a fresh message with the template's what to its target, because
						// the template itself is kept for later firings.
						Message msg = wakenMessage.getTarget().obtainMessage(
								wakenMessage.what);
						if (msg != null) {
							msg.sendToTarget();
						}
					} else {
						log("wakenMessage is null or target is null.");
					}
				}
			}
		}
	};
}
