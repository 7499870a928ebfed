/*
 * Records a state transition from one call status to another, with an optional CallRecord2
 * listener that stays null until setListener is called.
 */
package com.cyvolio.model;

public class StatePair {
	/**
	 * The UNDEFINE defaults are replaced by the constructor's arguments.
	 */
	public CallStates.Status from = CallStates.Status.UNDEFINE, to = CallStates.Status.UNDEFINE;
	public CallRecord2 listener;

	public StatePair(CallStates.Status from, CallStates.Status to) {
		this.from = from;
		this.to = to;
	}

	public void setListener(CallRecord2 listener) {
		this.listener = listener;
	}
}
