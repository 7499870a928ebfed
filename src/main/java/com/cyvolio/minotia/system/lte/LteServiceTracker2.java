package com.cyvolio.minotia.system.lte;

import android.content.Context;
import android.os.Message;

import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.model.PhoneState;
import com.cyvolio.model.PubDefine;

/**
 * LTE service state machine. State 1 (SystemStateController) is LTE on and not registered: it
 * takes attach/detach (1515/1513), radio and SIM reports. A registration result moves it to 0
 * (registered, PTT allowed) and back; 1508 with arg1 1 turns the radio off (2). Codes 15xx/16xx
 * from GotaSystem reach the active state; each change is told to the LteStateListener.
 */
public class LteServiceTracker2 extends ContextHandler {
	private static final int EVENT_REG_STATE = 1;

	public interface LteStateListener {
		void onServiceStateChanged(int stateValue);
		void onStateArgChanged(int flagA, int flagB);
		void onStateExit(int stateId);
		void onStateDataChanged(PhoneState state, int type);
		void onServiceStatus(LteServiceStatus status);
	}

	private final LteSipRil modem;
	private final LteStateListener listener;
	private final LteState[] states = new LteState[4];
	private LteState activeState;
	private final PhoneState phoneState = new PhoneState();
	private int regState = 0;
	private int attachState = 0;

	public LteServiceTracker2(LteSipRil modem, ShakeController shake, LteStateListener listener) {
		this.modem = modem;
		this.listener = listener;
		Context context = getContext();
		states[0] = new LteState(context, 0, modem) {
			@Override
			public void applyState(int state, LteServiceTracker2 tracker) {
				if (state != 1) {
					tracker.transitionTo(1);
				}
			}
		};
		states[1] = new SystemStateController(context, modem, null, shake);
		LteState off = new LteState(context, 2, modem) {
			@Override
			public void dispatchMessage(Message msg, LteServiceTracker2 fsm, PhoneState srvInfo) {
				// Airplane mode off turns the radio on again.
				if (msg.what == 1508 && msg.arg1 == 0) {
					fsm.transitionTo(1);
				}
			}
		};
		states[2] = off;
		states[3] = new LteState(context, 3, modem) {
			@Override
			public void dispatchMessage(Message msg, LteServiceTracker2 fsm, PhoneState srvInfo) {
				if (msg.what == 1508 && msg.arg1 == 0) {
					fsm.transitionTo(1);
				}
			}
		};
		activeState = states[2];
		modem.registerForRegState(this, EVENT_REG_STATE, null);
	}

	/**
	 * Starts the machine in the given state (1 normally, 3 under distance control).
	 */
	public void startStateMachine2(int stateId) {
		activeState = null;
		transitionTo(stateId);
	}

	public LteState getActiveState() {
		return activeState;
	}

	public void transitionTo(int stateId) {
		LteState old = activeState;
		if (old != null) {
			if (old.getStateId() == stateId) {
				return;
			}
			old.onExit();
			listener.onStateExit(old.getStateId());
		}
		activeState = states[stateId];
		activeState.onEnter();
		listener.onServiceStateChanged(stateId);
		listener.onServiceStatus(stateId == 0 ? LteServiceStatus.CPST_LTE_SERVICE : LteServiceStatus.CPST_NO_SERVICE);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == EVENT_REG_STATE) {
			PubDefine.Config status = (PubDefine.Config) ((AsyncResult) msg.obj).userObj;
			onRegState(status.port, status.timeout);
			return;
		}
		if (msg.what == 1515) {
			attachState = 1;
		} else if (msg.what == 1513) {
			attachState = 0;
		}
		// Attach, detach and airplane mode are handled by state 1 also while registered.
		if (activeState.getStateId() == 0 && (msg.what == 1508 || msg.what == 1513 || msg.what == 1515)) {
			transitionTo(1);
		}
		activeState.dispatchMessage(msg, this, phoneState);
	}

	/**
	 * A registration result: told as flags (0 registered, else 1; and the cause), then the state
	 * follows it.
	 */
	private void onRegState(int registered, int cause) {
		regState = registered;
		listener.onStateArgChanged(registered == 1 ? 0 : 1, cause);
		if (registered == 1 && activeState.getStateId() == 1) {
			activeState.applyState(1, this);
		} else if (registered != 1 && activeState.getStateId() == 0) {
			activeState.applyState(0, this);
		}
	}

	public void setFallbackMode(int mode) {
		phoneState.fallback = mode;
	}

	/**
	 * Tells the listener one field of the phone state (0 fallback, 1 system mode, 2 UIM, 3 PTT
	 * restriction); null re-sends the current state.
	 */
	public void updateState(PhoneState state, int type) {
		listener.onStateDataChanged(state != null ? state : phoneState, type);
	}

	public boolean isConnected() {
		return activeState != null && activeState.getStateId() == 0;
	}

	public boolean isPttAllowed() {
		return isConnected() && phoneState.pttRestrictState == 0;
	}

	public int getPttRestrictState() {
		return phoneState.pttRestrictState;
	}

	public void setPttRestrictState(int state) {
		if (phoneState.pttRestrictState != state) {
			phoneState.pttRestrictState = state;
			updateState(phoneState, 3);
		}
	}

	public int getSimState() {
		return phoneState.uimState;
	}

	public int getServiceState() {
		return activeState != null ? activeState.getStateId() : 2;
	}

	public int getRegState() {
		return regState;
	}

	public int getFallbackState() {
		return phoneState.fallback;
	}

	public int getAttachState() {
		return attachState;
	}
}
