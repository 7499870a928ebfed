/*
 * Base handler that runs on the looper from GotaSystem.myLooper() and caches the global context at
 * construction, so subclasses can call getContext() without being passed a Context.
 */
package com.cyvolio.minotia.system.handler;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cyvolio.minotia.system.GotaSystem;

public abstract class ContextHandler extends Handler {

	private Context context = null;
	
	protected ContextHandler() {
		super(GotaSystem.myLooper());

		this.context = GotaSystem.getGlobalContext();
	}
	
	protected void log2(String str) {
		Log.d(this.getClass().getSimpleName(), str);
	}
	
	public Context getContext() {
		return context;
	}
}
