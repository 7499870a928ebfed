package com.cyvolio.minotia.system.lte;

import android.os.Message;

import com.cyvolio.minotia.system.handler.ContextHandler;

/**
 * One request with a timeout: beginRequest sends the request through the device-mode listener and
 * arms the timeout, which calls the host-mode listener unless endRequest cancels it first.
 */
public class PttRequestor extends ContextHandler {

	public interface DeviceModeListener {
		void onDeviceMode();
	}

	public interface HostModeListener {
		void onHostMode();
	}

	private static final int MSG_TIMEOUT = 0;
	private final DeviceModeListener sender;
	private final HostModeListener timeoutListener;
	private final long timeoutMs;
	private boolean requesting = false;

	public PttRequestor(DeviceModeListener sender, long timeoutMs, HostModeListener timeoutListener) {
		this.sender = sender;
		this.timeoutMs = timeoutMs;
		this.timeoutListener = timeoutListener;
	}

	public void beginRequest() {
		synchronized (this) {
			removeMessages(MSG_TIMEOUT);
			requesting = true;
			sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMs);
		}
		sender.onDeviceMode();
	}

	public synchronized void endRequest() {
		requesting = false;
		removeMessages(MSG_TIMEOUT);
	}

	public synchronized boolean isRequesting() {
		return requesting;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_TIMEOUT) {
			synchronized (this) {
				if (!requesting) {
					return;
				}
				requesting = false;
			}
			log2("request timeout after " + timeoutMs + " ms");
			timeoutListener.onHostMode();
		}
	}
}
