/*
 * Holds a weak reference to a Handler plus a message what and a user object, and posts an
 * AsyncResult message to that handler when notified. Once the handler has been collected or
 * cleared, a notify call clears the registrant instead of sending, which lets RegistrantList purge
 * it.
 */
package com.cyvolio.minotia.system.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 持有Handler的弱引用，事件发生时向该Handler发送Message。
 */
public class Registrant {
	int what;
	Object userObj;
	WeakReference handlerRef;

	/**
	 *  what : 指定回调的时候该message的what值.
	 *  obj : 该注册人的userObj.
	 */
	public Registrant (Handler h, int what, Object obj) {
		// Weak, so a registration alone does not keep the handler alive.
		handlerRef = new WeakReference(h);
		this.what = what;
		userObj = obj;
	}

	/**
	 * 清除handler引用与userObj.  
	 */
	public void clear() {
		handlerRef = null;
		userObj = null;
	}

	/**
	 *  Notifies this event.
	 *  
	 *  返回包含一个AsyncResult对象的Message，该AsyncResult的
	 *  userObj, exception 与ar相同，result为该注册人的userObj
	 */
	public void notifyResult(AsyncResult ar) {
		// The result carries this registrant's own userObj; the caller's userObj and exception
		// pass through unchanged.
		notifyWithUserObj(ar.userObj, ar.exception);
	}

	void internalNotify(Object result, Object userObj, Throwable exception) {
		
		Log.d("Registrant", "internalNotifyRegistrant_group_member()，userObj:" + this.userObj);

		Handler handler = getHandler();
		
		if (handler == null) {
			clear();
		} else {
			Message m = Message.obtain();
			m.what = what;
			m.obj  = new AsyncResult(result, userObj, exception);
			handler.sendMessage(m);
		}
	}
	
	void notifyWithUserObj(Object userObj, Throwable exception) {
		Handler handler = getHandler();

		if (handler == null) {
			clear();
		} else {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj =
				new AsyncResult(this.userObj, userObj, exception);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * @return Handler for this registrant.
	 * null if Handler has been GC'd
	 */
	public Handler getHandler() {
		// Null after clear(), which RegistrantList.purgeDead uses as its removal marker.
		if (handlerRef == null) {
			return null;
		} 
		
		return (Handler) handlerRef.get();
	}
}
