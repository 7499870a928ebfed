/*
 * Stores a distance-control state as a decimal digit in the private file dis_control.cfg and
 * applies a change by rebooting the device, sometimes after toggling airplane mode first.
 * setDistanceState saves the state, then either reboots at once or sends an ordered airplane-mode
 * broadcast whose final receiver does the reboot. AirplaneHelper's flag file records whether this
 * class turned airplane mode on, so that state 2 can undo it.
 */
package com.cyvolio.minotia.system.lte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DistanceControl {
	private static String configFile = "dis_control.cfg";
	/**
	 * Final receiver of the ordered broadcasts sent below, so the reboot waits until the
	 * airplane-mode change has passed through every other receiver.
	 */
	private static BroadcastReceiver airplaneReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("DistanceCtrl", intent.getAction() + " return, state: "
					+ intent.getBooleanExtra("state", false));
			if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction()))  {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				pm.reboot("");
			}
		}
	};

	public static int getDistanceState(Context context) {
		int state = 2;
		String str = null;
		try {
			FileInputStream inStream = context.openFileInput(configFile);
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			str = new String(buffer, "UTF-8");
			inStream.close();
			// Only the first non-blank character counts: "12" gives 1. An empty file throws inside
			// charAt; the general catch below handles it, and the default 2 is returned.
			state = str.trim().charAt(0) - '0';
			Log.d("DistanceControl", "GetDistanceControl. state="+str.trim());
		} catch (FileNotFoundException fe) {
			Log.d("DistanceControl", "File dis_control.cfg not exist. create it now.");
			// create the file with the default state
			state = 2;
			// A missing file is created holding "2", the same default that is returned.
			str = "" + state;
			try {
				FileOutputStream outStream =
					context.openFileOutput(configFile, Context.MODE_PRIVATE);
				outStream.write(str.getBytes());
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return state;
	}

	public static void setDistanceState(Context context, int state) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		String str = "" + state;
		Log.d("DistanceControl", "SetDistanceControl. state=" + str);
		try {
			FileOutputStream outStream =
				context.openFileOutput(configFile, Context.MODE_PRIVATE);
			outStream.write(str.getBytes());
			outStream.close();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// States 0 and 1 make sure airplane mode is on and set the flag, then reboot. State 2
		// turns airplane mode off only when the flag shows it was turned on here, and otherwise
		// reboots directly. Any other state is saved with no mode change and no reboot.
		switch(state) {
		case 0:
		case 1:
			if (AirplaneHelper.isAirplaneModeOn(context)) {
				pm.reboot("");
			} else {
				AirplaneHelper.setAirplaneModeOrdered(context, 1, airplaneReceiver);
				AirplaneHelper.saveAirplaneFlag(context, 1);
			}
			break;
		case 2:
			if (AirplaneHelper.loadAirplaneFlag(context)) {
				AirplaneHelper.setAirplaneModeOrdered(context, 0, airplaneReceiver);
				AirplaneHelper.saveAirplaneFlag(context, 0);
			} else {
				pm.reboot("");
			}
			break;
		default:
			break;
		}
	}
}
