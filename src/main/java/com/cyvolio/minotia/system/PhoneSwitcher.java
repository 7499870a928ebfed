/*
 * Chooses which PhoneModule is active, telling modules apart by NAT session interval, through a
 * message handshake. switchActivePhone2 records targetPhone. If no phone is active, it sends
 * message 100 to the target's handleTempMessage; if another phone is active, it first sends
 * message 101 to that phone's handleSessionMessage. In handleMessage, 101 clears activePhone and
 * goes on with step 100 for the target, while 100 sets activePhone and passes arg1 to the caller's
 * callback. While targetPhone is set, a switch is under way and new requests only get their
 * callback back.
 */
package com.cyvolio.minotia.system;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.lte.LteServiceTracker;

import java.util.ArrayList;
import java.util.Iterator;

public class PhoneSwitcher extends ContextHandler {
	private PhoneSwitchListener statusController = null;
	private ArrayList<PhoneModule> phones = null;
	private PhoneModule activePhone = null;
	private PhoneModule targetPhone = null;

	public PhoneSwitcher(Context context, RegistrantHub registry) {
		phones = new ArrayList<PhoneModule>();
		// The list only ever holds this one LteServiceTracker, so phones.get(0) in handleMessage
		// is that tracker.
		phones.add(new LteServiceTracker(context, registry));
	}

	private void sendCallStateToPhone(int natSessionInterval, Message callback) {
		// The caller's callback rides as obj of message 100; handleMessage later reads it back
		// from obj to answer the caller.
		Message nextStep = obtainMessage(100, callback);
		getPhone(natSessionInterval).handleTempMessage(nextStep);
	}

	private void sendTempMessageToPhone(int i, Message message) {
		Message message1 = obtainMessage(101, message);
		getPhone(i).handleSessionMessage(message1);
	}

	public PhoneModule getActivePhone() {
		return activePhone;
	}

	public PhoneModule getPhone(int interval) {
		PhoneModule phoneItem = null;
		// Returns the first phone whose interval equals the argument. phoneItem is reset after
		// each miss, so an exhausted loop yields null.
		for (Iterator<PhoneModule> phoneIt = phones.iterator(); phoneIt
				.hasNext();) {
			phoneItem = phoneIt.next();
			if (phoneItem.getNatSessionInterval() == interval) {
				break;
			}
			phoneItem = null;
		}
		return phoneItem;
	}

	public void switchActivePhone2(int interval, Message msg) {
		if (targetPhone != null) {
			log2("mTargetPhone != null: mTargetPhone = " + targetPhone);
			if (msg != null) {
				msg.sendToTarget();
			}
			return;
		}
		log2("switchActivePhone(): mActivePhone = " + activePhone);
		targetPhone = getPhone(interval);
        if (activePhone==null){
            sendCallStateToPhone(interval, msg);
        } else if (activePhone.getNatSessionInterval() != interval) {
            sendTempMessageToPhone(activePhone.getNatSessionInterval(), msg);
        } else {
            // The wanted interval is already active, so nothing switches and the callback is
            // answered at once.
            targetPhone = null;
            if (msg != null) {
                msg.sendToTarget();
            }
        }
	}

	public void setStatusController(PhoneSwitchListener listener) {
		statusController = listener;
	}

	public void dispose() {
		log2("dispose");
		PhoneModule tempPhone = null;
		for (Iterator<PhoneModule> phoneIt = phones.iterator(); phoneIt
				.hasNext();) {
			tempPhone = phoneIt.next();
			tempPhone.dispose();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		log2("handleMessage(): msg.what = " + msg.what
				+ "    msg.arg1 = " + msg.arg1);
		Message messageBack = null;
		if (msg.what == 100) {
			// arg1 == 1 takes the target; any other value falls back to phones.get(0). The same
			// arg1 is then copied onto the callback.
			if (msg.arg1 == 1) {
				activePhone = targetPhone;
			} else {
				activePhone = phones.get(0);
			}
			targetPhone = null;
			messageBack = (Message) msg.obj;
			log2("handleMessage(): finalMsg = " + messageBack);
			if (messageBack != null) {
				log2("handleMessage(): finalMsg !=null");
				messageBack.arg1 = msg.arg1;
				messageBack.sendToTarget();
			}
		} else if (msg.what == 101) {
			activePhone = null;
			messageBack = (Message) msg.obj;
			if (targetPhone != null) {
				sendCallStateToPhone(targetPhone.getNatSessionInterval(),
						messageBack);
				// A target with interval 0 becomes active at once, before its reply to message
				// 100, and statusController is told, so setStatusController must have been called
				// first.
				if (targetPhone.getNatSessionInterval() == 0) {
					activePhone = targetPhone;

					statusController.onPhoneSwitched(activePhone);
				}
			} else if (messageBack != null) {
				messageBack.sendToTarget();
				Log.e(getClass().getName(), "mTargetPhone==null  !!!");
			}

		}
	}

	static public interface PhoneSwitchListener {
		public void onPhoneSwitched(PhoneModule activePhone);
	}
}
