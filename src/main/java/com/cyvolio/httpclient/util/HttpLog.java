/*
 * Wraps android.util.Log at four levels, all under one tag.
 */
package com.cyvolio.httpclient.util;

import android.util.Log;

public class HttpLog {
	/**
	 * Evaluated once when the class loads, so the tag carries that thread's id for every later
	 * call.
	 */
	private static String TAG = "httpclient--"
			+ Thread.currentThread().getId();

	public static void D(String msg) {
		Log.d(TAG, msg);
	}

	public static void E(String msg) {
		Log.e(TAG, msg);
	}

	public static void I(String msg) {
		Log.i(TAG, msg);
	}

	public static void W(String msg) {
		Log.w(TAG, msg);
	}

}
