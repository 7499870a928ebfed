/*
 * Turns periodic CSQ readings into an RSSI in dBm and a 0–5 signal level and reports both to a
 * SignalListener. A result message (1605) ends the pending request, and it is processed only while
 * the timer is running or absent. Valid readings keep polling at 20 s; invalid ones switch to 4 s
 * for up to five retries, then fall back to 20 s. A static count of consecutive invalid readings
 * is shared by all instances and read through getInvalidSignalCount.
 */
package com.cyvolio.minotia.system.lte;

import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.data.IntPair;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.handler.TickHandler;

public class SignalMonitor extends ContextHandler {
	
	public static int invalidSignalCount = 0;
	public interface SignalListener {
		void onSignalChanged(int signal, int rssi);
	}
	
	private class SignalLevel {
		public int rssi;
		public int level;
		SignalMonitor monitor = SignalMonitor.this;

		public void setRssiAndLevel(int rssi, int level) {
			this.rssi = rssi;
			this.level = level;
		}
	
		// converts a csq value (100..197) to rssi in dBm and a level 0..5
		private synchronized void updateFromCsq(int csq) {
			int level;
			
			// The valid window is 127..197, narrower than the 100..197 that the conversion below
			// accepts. A reading of 110 counts as invalid but still converts, to −131 dBm and
			// level 0.
			if(csq <= 126 || csq > 197)
			{
				invalidSignalCount++;		
				Log.d("suntest", "invaildsigCount"+ invalidSignalCount + ",csq" + csq);
			}else
			{
				invalidSignalCount = 0;
			}
			
			if(invalidSignalCount >= 4)
			{
				Log.d("suntest", "invaildsigCount:"+ invalidSignalCount);
			}
			int v = csq - 100;
			if (v < 0 || v > 97) {
				monitor.log2("CSQ value out of range.");
				this.level = 0;
				if (monitor.listener != null) {
					monitor.listener.onSignalChanged(this.level, -140);
				}
				return;
			}
			// rssi equals csq minus 141. For csq 150, v is 50 and rssi is −91, giving level 3,
			// because −91 is above −100 but not above −90.
			rssi = -140 + (v - 1);

			if (rssi > -80) {
				level = 5;
			} else if (rssi > -90) {
				level = 4;
			} else if (rssi > -100) {
				level = 3;
			} else if (rssi > -110) {
				level = 2;
			} else if (rssi > -115) {
				level = 1;
			} else {
				level = 0;
			}
			
			// this.level still holds the previous level when logged; the next line updates it.
			monitor.log2("rssi=" + rssi + ",level=" + level + ",signal=" + this.level);
			this.level = level;
			if (monitor.listener != null) {
				monitor.listener.onSignalChanged(level, rssi);
			}
		}
	}

	private static final int MSG_CSQ_RESULT = 1605;

	private SignalListener listener;
	private PttRequestor requestor;
	private TickHandler timer;
	private SignalLevel signalLevel;
	private int retryCount;

	private void handleCsqResult2(IntPair csq) {
		if (csq == null) {
			log2("handleCsqResult(), error csq(null) result");
			return;
		}

		log2("handleCsqResult(), csq.rssi=" + csq.first + ",csq.ber=" + csq.second);
		// retryCount resets only on a valid reading. After five invalid readings it stays at 5, so
		// further invalid readings keep the 20 s interval.
		if (csq.first > 126 && csq.first <= 197) {
			retryCount = 0;
			if (timer != null) {
				timer.setInterval(20 * 1000);
			}
		} else if (retryCount < 5) {
			if(retryCount == 0 && timer != null)
			{
				// The interval is shortened only on the first invalid reading; the next four leave
				// the 4 s interval in place.
				timer.setInterval(4 * 1000);
			}
			retryCount++;
		} else {
			if (timer != null) {
				timer.setInterval(20 * 1000);
			}
		}
		
		if (signalLevel != null) {
			signalLevel.updateFromCsq(csq.first);
		}
	}

	public void start() {
		if (timer != null) {
			timer.start();
		}
	}

	public void stop() {
		if (requestor != null) {
			requestor.endRequest();
		}
		if (timer != null) {
			timer.stop();
		}
	}
	
	public void reset() {
		signalLevel.setRssiAndLevel(0, 0);
		if (listener != null) {
			listener.onSignalChanged(0, -140);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CSQ_RESULT:
			if (requestor != null) {
				requestor.endRequest();
			}
			// Results that arrive once timer.isStarted() is false, such as after stop(), are
			// dropped.
			if (timer == null || timer.isStarted()) {
				AsyncResult ar = (AsyncResult) msg.obj;
				handleCsqResult2((IntPair) ar.userObj);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取底噪异常数量
	 */
	public int getInvalidSignalCount() {
		log2("wsw invaildsigCount:" + invalidSignalCount);
		return invalidSignalCount;
	}
}
