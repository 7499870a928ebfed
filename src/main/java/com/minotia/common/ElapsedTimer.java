/*
 * A Handler that reports whole seconds since start to a TickListener on its own looper. start
 * resets the clock and posts a what=0 message. Each handled message calls the listener and, while
 * running, reposts itself one second later; cancel removes pending ticks and reports 0.
 */
package com.minotia.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class ElapsedTimer extends Handler {

	public interface TickListener {
		public void onTick(long elapseTime);
	}

	private boolean running = false;
	private long startWallTime = 0;
	/**
	 * Taken from elapsedRealtime, so wall-clock changes do not affect the count.
	 */
	private long startElapsed = 0;
	private TickListener listener = null;

	public ElapsedTimer() {
	}

	public ElapsedTimer(TickListener listener) {
		this.listener = listener;
	}

	private void log(String msg) {
		Log.d(getClass().getName(), msg);
	}

	private void scheduleTick() {
		sendEmptyMessage(0);
	}

	/**
	 * Integer division truncates: 2999 ms gives 2. Before start, startElapsed is 0, so the result
	 * is time since boot.
	 */
	public long getElapsedSeconds() {
		return (SystemClock.elapsedRealtime() - startElapsed) / 1000;
	}

	/**
	 ** 
	 *************************************************************************** *
	 *************************************************************************** **
	 * * * *
	 ********************* * * * * * * timer control * *
	 * **
	 *************************************************************************** *
	 *************************************************************************** **
	 ** 
	 */
	public void start() {
		// Cancelling first clears any pending tick and sends the listener 0. The first tick is
		// sent immediately and also reports 0.
		cancel();

		log("startTimer.");

		this.running = true;
		this.startWallTime = System.currentTimeMillis();
		this.startElapsed = SystemClock.elapsedRealtime();

		scheduleTick();
	}

	/**
	 * Listeners get onTick(0) here, so they can reset their display.
	 */
	public void cancel() {
		log("cancelTimer.");
		this.removeMessages(0);
		this.running = false;

		if (listener != null)
			listener.onTick(0);
	}

	/**
	 ** 
	 *************************************************************************** *
	 *************************************************************************** **
	 * * * *
	 ****************** * * * * * * message handler * * *
	 **
	 *************************************************************************** *
	 *************************************************************************** **
	 ** 
	 */
	@Override
	public void handleMessage(Message msg) {
		// Each tick reads the clock afresh, so handling delays can skip or repeat a second but do
		// not add up.
		if (msg.what == 0) {
			if (listener != null) {
				listener.onTick(getElapsedSeconds());
			} else {
				log("tick listener is null now.");
			}

			if (running)
				this.sendEmptyMessageDelayed(0, 1000);
		}
	}

}
