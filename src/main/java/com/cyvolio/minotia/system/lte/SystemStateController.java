/*
 * An LteState that reacts to system and registration messages. It dispatches each message by its
 * what code to a handler that updates the shared PhoneState, reports changes through the tracker's
 * updateState with a reason code, or sends register, deregister or system-info requests to the
 * modem. A PttRequestor is begun on each mode change and ended on the next SIM state report and on
 * exit. The SignalMonitor is started on registration and when the SIM state becomes 1; it and the
 * ShakeController are stopped on entry and on message 1607.
 */
package com.cyvolio.minotia.system.lte;

import android.content.Context;
import android.os.Message;

import com.cyvolio.model.PhoneState;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.data.FloorState;
import com.cyvolio.minotia.system.data.GroupState;
import com.cyvolio.minotia.system.data.HandshakeState;
import com.cyvolio.minotia.system.data.ImsiState;
import com.cyvolio.minotia.system.data.SysState;
import com.cyvolio.minotia.system.d.parser.LteSipRil;

public class SystemStateController extends LteState {
	private SignalMonitor releaseListeners = null;
	private ShakeController callback = null;
	private PttRequestor timer = null;

	public SystemStateController(Context context, LteSipRil app, SignalMonitor listener, ShakeController callback) {
		super(context, 1, app);
		this.releaseListeners = listener;
		this.callback = callback;
		// The requestor gets 5000 ms and two callbacks; only the device-mode one does work, asking
		// the modem for system info.
		this.timer = new PttRequestor(new PttRequestor.DeviceModeListener() {
			@Override
			public void onDeviceMode() {
				modem.requestLteSysInfo(null);
			}
		}, 5 * 1000L, new PttRequestor.HostModeListener() {
			@Override
			public void onHostMode() {
			}
		});
	}

	private void releaseListeners() {
		// release
		if (releaseListeners!=null) {
			releaseListeners.stop();
		}
		if (callback!=null) {
			callback.stopShake();
		}
	}


	private void handleDisControl(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		log("handleDisContl()");
		// Expects an AsyncResult whose userObj is a HandshakeState; its value goes to
		// DistanceControl together with the context.
		AsyncResult ar = (AsyncResult) old.obj;
		HandshakeState state = (HandshakeState) ar.userObj;
		DistanceControl.setDistanceState(context, state.value);
	}


	private void handleReset(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		modem.requestPttDeRegister(0, null);
	}


	private void handleRegistered(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		modem.requestPttRegister(1, null);
		if (releaseListeners!=null) {
			releaseListeners.start();
		}
	}


	private void handleFallbackChanged(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		AsyncResult ar = (AsyncResult) old.obj;
		ImsiState state = (ImsiState) ar.userObj;
		log("mFallback = " + state.value);
		// Only a changed value is stored and reported, with reason 0; an unchanged one is dropped.
		if (srvInfo.fallback!=state.value) {
			srvInfo.fallback = state.value;
			fsm.updateState(srvInfo, 0);
		}
	}


	private void handleModeChanged4(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		AsyncResult data = (AsyncResult) old.obj;
		GroupState modechanged = (GroupState) data.userObj;
		log("handleModeChanged(): modechanged.sys_mode = " + modechanged.value);
		// A changed mode is reported with reason 1; the requestor is begun whether or not the mode
		// changed.
		if (srvInfo.sysmode!=modechanged.value) {
			log("handleModeChanged(): srvInfo.mSysMode = " + srvInfo.sysmode);
			srvInfo.sysmode = modechanged.value;
			fsm.updateState(srvInfo, 1);
		}

		timer.beginRequest();
	}


	private void handleSimStateChanged(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		// The requestor is ended before the result is read. A changed SIM state is reported with
		// reason 2; a new value of 1 stops and starts the monitor again, and any other new value
		// stops it.
		timer.endRequest();
		AsyncResult ar = (AsyncResult) old.obj;
		FloorState sysinfo = (FloorState) ar.userObj;
		log("sysinfo.sim_state = " + sysinfo.value);
		if (srvInfo.uimState!=sysinfo.value) {
			srvInfo.uimState = sysinfo.value;
			fsm.updateState(srvInfo, 2);
			if (releaseListeners!=null) {
				if (srvInfo.uimState==1) {
					releaseListeners.stop();
					releaseListeners.start();
				} else {
					releaseListeners.stop();
				}
			}
		}
	}

	@Override
	public void onEnter() {
		super.onEnter();
		releaseListeners();
	}

	@Override
	public void applyState(int state, LteServiceTracker2 tracker) {
		// Ignores the requested state and always moves the tracker to state 0.
		tracker.transitionTo(0);
	}

	protected void handleRelease(Message old) {
		releaseListeners();
	}

	@Override
	public void dispatchMessage(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		// The base class handles every message first; the switch below adds this state's own
		// handling.
		super.dispatchMessage(old, fsm, srvInfo);
		switch (old.what) {
			case 1508:
				handleUnregister(old, fsm, srvInfo);
				break;
			case 1513:
				handleReset(old, fsm, srvInfo);
				break;
			case 1515:
				handleRegistered(old, fsm, srvInfo);
				break;
			case 1603:
				handleModeChanged4(old, fsm, srvInfo);
				break;
			case 1604:
				handleSimStateChanged(old, fsm, srvInfo);
				break;
			case 1607:
				handleRelease(old);
				break;
			case 1609:
				handleCfunResult(old, fsm, srvInfo);
				break;
			case 1610:
				handleDisControl(old, fsm, srvInfo);
				break;
			case 1611:
				handleFallbackChanged(old, fsm, srvInfo);
				break;
			default:
				break;
		}
	}

	@Override
	public void onExit() {
		super.onExit();
		timer.endRequest();
	}

	
	protected void handleUnregister(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		// An arg1 of 1 moves the tracker to state 2 and sets the restriction state to 0; any other
		// value is only logged.
		if (old.arg1==1) {
			fsm.transitionTo(2);
			fsm.setPttRestrictState(0);
		} else {
			log("Error state in unregister state.");
		}
	}
	
	
	protected void handleCfunResult(Message old, LteServiceTracker2 fsm, PhoneState srvInfo) {
		AsyncResult ar = (AsyncResult) old.obj;
		SysState result = (SysState) ar.userObj;
		// Values 0 and 1 need no action, 4 moves the tracker to state 2, and every other value is
		// logged as an error.
		switch (result.value) {
			case 0:
			case 1:
				break;
			case 4:
				fsm.transitionTo(2);
				break;
			default:
				log("query cfun result is ERROR");
				break;
		}
	}
}
