package com.cyvolio.minotia.system.call;

import android.util.Log;

/**
 * Runs the call commands held while the modem's call command channel was closed. LteCallTracker
 * calls process() when the channel opens (1614); nothing holds commands in this app, so it only
 * logs.
 */
public class CallCommandProcessor {

	private static final CallCommandProcessor instance = new CallCommandProcessor();

	public static CallCommandProcessor getInstance() {
		return instance;
	}

	public void process() {
		Log.d("CallCommandProcessor", "call command channel open, nothing held");
	}
}
