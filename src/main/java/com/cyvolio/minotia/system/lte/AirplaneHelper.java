/*
 * Reads and writes the system airplane_mode_on setting and announces each change with an
 * AIRPLANE_MODE broadcast, either plain or ordered with a caller's final receiver. A one-byte
 * private file, airmode_flag.cfg, holds a separate flag that DistanceControl sets when it turns
 * airplane mode on and reads back later to decide whether to turn it off.
 */
package com.cyvolio.minotia.system.lte;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AirplaneHelper {
	
	public static void setAirplaneFlag2(Context c, int byDMO) {
		Log.d("AirplaneHelper", "setAirplaneFlag(): byDMO = " + byDMO);
		Settings.System.putInt(c.getContentResolver(), "airplane_mode_by_dmo", byDMO);
	}

	/**
	 * Writes the setting before broadcasting. The broadcast's state extra is true only for mode 1,
	 * so any other value is announced as off.
	 */
	public static void setAirplaneMode2(Context c, int mode) {
		Log.d("AirplaneHelper", "setAirplaneMode(): mode = " + mode);
		Settings.System.putInt(c.getContentResolver(), "airplane_mode_on", mode);
		Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
		intent.putExtra("state", mode == 1);
		c.sendBroadcast(intent);
	}
	
	public static void setAirplaneModeOrdered(Context c, int mode, BroadcastReceiver receiver) {
		Settings.System.putInt(c.getContentResolver(), "airplane_mode_on", mode);
		Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
		intent.putExtra("state", mode == 1);
		// Ordered form: the given receiver runs last, after every other receiver, starting from
		// result code RESULT_OK.
		c.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, null);	
	}
	
	public static boolean isAirplaneModeOn(Context c) {
		return Settings.System.getInt(c.getContentResolver(), "airplane_mode_on", 0) == 1;
	}
	
	public static void saveAirplaneFlag(Context context, int flag)
	{
		try
		{
			FileOutputStream des = context.openFileOutput("airmode_flag.cfg", 0);
			// write(int) keeps only the low byte, so a flag of 257 reads back as 1.
			des.write(flag);
			des.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static boolean loadAirplaneFlag(Context context)
	{
		// -2 survives only when the read fails with an exception other than a missing file. That
		// case, and -1 from an empty file, both return false.
		int flag = -2;
		try
		{
			FileInputStream ins = context.openFileInput("airmode_flag.cfg");
			flag = ins.read();
			ins.close();
		} 
		catch (FileNotFoundException fe)
		{
			saveAirplaneFlag(context, 0);
			flag = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return (flag == 1);
	}

}
