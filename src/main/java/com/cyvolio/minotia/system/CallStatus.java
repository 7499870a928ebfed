/*
 * Base for one state of CallStatusMachine: it keeps a fixed CallStates.Status, handles messages
 * through processMessage, and gets onEnter and onExit hooks that are told the neighbouring status.
 */
package com.cyvolio.minotia.system;

import android.os.Message;
import android.util.Log;

import com.cyvolio.model.CallStates;

public abstract class CallStatus
{
	private CallStates.Status state;

	protected CallStatus(CallStates.Status status)
	{
		state = CallStates.Status.UNDEFINE;
		state = status;
	}

	public CallStates.Status getState()
	{
		return state;  
	}

	public abstract void processMessage(Message msg);

	public void onEnter(CallStates.Status oldCallStatus) { }
	
	/**
	 * Compares the fully qualified class name, the form switchStatusByName passes in.
	 */
	public boolean matchesClassName(String className) {
		return getClass().getName().equals(className);
	}

	public void onExit(CallStates.Status newCallStatus) { }

	protected void log(String msg) {
		String simpleName = getClass().getSimpleName();
		Log.d(simpleName, msg);
	}
}
