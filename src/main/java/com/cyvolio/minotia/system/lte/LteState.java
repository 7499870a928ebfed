package com.cyvolio.minotia.system.lte;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.model.PhoneState;

/**
 * One state of LteServiceTracker2, known by its id: 0 registered (PTT service), 1 LTE on and
 * not registered, 2 radio off, 3 radio off under distance control.
 */
public class LteState {
	protected Context context;
	protected LteSipRil modem;
	private final int stateId;

	public LteState(Context context, int id, LteSipRil modem) {
		this.context = context;
		this.stateId = id;
		this.modem = modem;
	}

	protected void log(String s) {
		Log.d("LteState" + stateId, s);
	}

	public void onEnter() {
		log("onEnter");
	}

	public void onExit() {
		log("onExit");
	}

	/**
	 * The registration result reached the state: 1 registered, 0 not.
	 */
	public void applyState(int state, LteServiceTracker2 tracker) {
	}

	/**
	 * Gets every message the tracker is given while this state is active.
	 */
	public void dispatchMessage(Message msg, LteServiceTracker2 fsm, PhoneState srvInfo) {
	}

	public int getStateId() {
		return stateId;
	}
}
