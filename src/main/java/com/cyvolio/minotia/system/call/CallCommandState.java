package com.cyvolio.minotia.system.call;

import android.util.Log;

/**
 * Whether the modem's call command channel is open. LteCallTracker marks it open when the modem
 * reports its TTY channel (1614).
 */
public class CallCommandState {

	private static final CallCommandState instance = new CallCommandState();
	private boolean active = false;

	public static CallCommandState getInstance() {
		return instance;
	}

	public synchronized void setActive(boolean active) {
		Log.d("CallCommandState", "setActive " + active);
		this.active = active;
	}
}
