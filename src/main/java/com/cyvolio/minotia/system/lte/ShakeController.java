/*
 * Runs a repeated handshake check and passes each result through a linked chain of ShakeFilter
 * objects. A result message (1606) first ends the requestor's pending request; then the chain is
 * asked to accept the result. Acceptance stops the timer. The third rejection since doRequest2
 * stops the timer, lets the filters act on the result through passOn, and starts the shake sender
 * again. doRequest2 resets both counters and restarts the timer.
 */
package com.cyvolio.minotia.system.lte;

import android.os.Message;

import com.cyvolio.minotia.system.data.ConnectionStatus;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.handler.TickHandler;

public class ShakeController extends ContextHandler {
	public abstract static class ShakeFilter {
		private ShakeFilter next = null;
		protected abstract boolean isAccepted(ConnectionStatus result);
		protected abstract boolean isForwarded(ConnectionStatus result);
		public void setNext(ShakeFilter filter) {
			this.next = filter;
		}
		/**
		 * Returns true only if the result is non-null and this filter and every filter after it
		 * accept it. The first rejection ends the walk.
		 */
		public final boolean handle(ConnectionStatus result) {
			boolean ret = result != null;
			if (ret) {
				ret = isAccepted(result);
			}
			if (ret && next != null) {
				ret = next.handle(result);
			}
			return ret;
		}
		public final void passOn(ConnectionStatus result) {
			// A filter that neither accepts nor forwards ends the walk, so later filters never see
			// the result.
			boolean ret = isAccepted(result) ? true : isForwarded(result);
			if (ret && next != null) {
				next.passOn(result);
			}
		}
	}
	private static final int MSG_SHAKE_RESULT = 1606;
	private PttRequestor requestor;
	private TickHandler timer;
	private TickHandler shakeSender;
	private ShakeFilter head;
	private ShakeFilter tail;
	private int shakeCount;
	private int shakeRetries;
	private void handleShakeResult(Message msg) {
		shakeRetries = 0;
		AsyncResult ar = (AsyncResult) msg.obj;
		ConnectionStatus result = (ConnectionStatus) ar.userObj;
		log2("onShakeResult mShakeHandCout:" + shakeCount + ", result = " + result);
		if (!head.handle(result)) {
			// The first two rejections return with the timer still running, waiting for the next
			// result.
			if (++shakeCount < 3) {
				return;
			}
			timer.stop();
			head.passOn(result);
			startShake();
			return;
		}
		timer.stop();
	}
	public void startShake() {
		log2("start shake");
		if (shakeSender != null) {
			shakeSender.start();
		}
	}
	public void addFilter(ShakeFilter l, ShakeFilter r) {
		// tail must already point to a filter. The new filters are linked after it in argument
		// order, and the last one becomes the new tail.
		tail.setNext(l);
		l.setNext(r);
		tail = r;
	}
	public void addFilter(ShakeFilter l, ShakeFilter m, ShakeFilter r) {
		tail.setNext(l);
		l.setNext(m);
		m.setNext(r);
		tail = r;
	}
	public void stopShake() {
		log2("stop shake");
		if (shakeSender != null) {
			shakeSender.stop();
		}
	}
	public void doRequest2() {
		log2("doRequest() ...");
		shakeCount = 0;
		shakeRetries = 0;
		timer.stop();
		timer.start();
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHAKE_RESULT:
			requestor.endRequest();
			handleShakeResult(msg);
			break;
		default:
			break;
		}
	}
}
