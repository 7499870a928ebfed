/*
 * Keeps Registrants in registration order and fans a single event out to each one as a Message on
 * its handler. Registering replaces any earlier entry for the same handler. Dead entries, whose
 * handler reference was cleared, are pruned on every add and unregister. All access to the list is
 * synchronized on the list instance.
 */
package com.cyvolio.minotia.system.handler;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * Manages a list of Handler registrants.<p>
 * 
 * registrants 的动态ArrayList<Registrant>
 *
 * 通知时按照添加时的注册人顺序依次通知
 * 
 */
public class RegistrantList {
	ArrayList registrants = new ArrayList();

	public RegistrantList() {
	}
	
	/**
	 * 注册一个事件，先注销同一Handler已有的注册人
	 *  
	 *  Synchronized on "this"
	 */
	public synchronized void register(Handler h, int what, Object userObj) {

		//先解除一次，避免不小心重复注册
		unregister(h);

		Registrant r = new Registrant(h, what, userObj);

		add(r);
	}
	
	/**
	 * 从该注册人列表中删除已经访问不到的注册人
	 */
	public synchronized void purgeDead() {
		// Iterates backwards so that removing index i does not shift the entries still to be
		// checked.
		for (int i = registrants.size() - 1; i >= 0 ; i--) {
			Registrant r
				= (Registrant) registrants.get(i);

			if (r.handlerRef == null) {
				registrants.remove(i);
			}
		}
	}

	/**
	 * 注销使用该Handler的所有注册人（不区分what）,
	 *
	 * 同时清除该注册人列表中已经访问不到的注册人
	 */
	public synchronized void unregister (Handler h) {
		int size = registrants.size();

		for (int i = 0 ; i < size ; i++) {
			Registrant r = (Registrant) registrants.get(i);

			Handler rH;

			rH = r.getHandler();

			/* Clean up both dead registrants and matching registrants. */

			if (rH == null || rH == h) {
				// Clearing only marks the entry; purgeDead below does the removal, so the loop's
				// cached size stays valid.
				r.clear();
			}
		}

		purgeDead();
	}

	/**
	 *  通知注册人,该事件对象中AsyncResult.result 将被忽略 
	 *  
	 *  每个注册人收到的AsyncResult.result为其自身的userObj
	 */
	public void notifyResult(AsyncResult ar)
	{
		internalNotifyAllWithUserObj(ar.userObj, ar.exception);
	}

	private synchronized void internalNotifyAllWithUserObj(Object userObj, Throwable exception) {
		
		int size = registrants.size();

		for (int i = 0; i < size; i++) {

			Registrant r = (Registrant) registrants.get(i);

			// Notifying a dead registrant clears it, but it stays in the list until the next add
			// or unregister.
			r.notifyWithUserObj(userObj, exception);
		}
	}
	
	/**
	 *  通知注册人,各注册人的userObj将被设置为AsyncResult.result 
	 */
	public void notifyWithResult(AsyncResult ar) {

		internalNotifyAll(ar.result, ar.userObj, ar.exception);
	}

	
	private synchronized void internalNotifyAll(Object result, Object userObj, Throwable exception) {
		
		Log.d("RegistrantList", "internalNotifyRegistrants_group_member，userObj:" + result);
		
		int size = registrants.size();
		
		for (int i = 0; i < size; i++) {

			Registrant r = (Registrant) registrants.get(i);

			//设置注册人的userObj为该通知的result
			r.userObj = result;

			// The overwrite above is permanent, so later notifyResult calls deliver this result as
			// that registrant's result.
			r.internalNotify(result, userObj, exception);
		}
	}

	/**
	 *  先清除已经访问不到的注册人，再添加该注册人
	 *
	 * Synchronized on "this"
	 */
	public synchronized void add(Registrant r) {
		purgeDead();

		registrants.add(r);
	}

	public synchronized int size() {
		return registrants.size();
	}
}
