/*
 * Tracks PTT group and address-book data from the LTE radio on its own handler thread and passes
 * it on to the RegistrantHub. The constructor starts the thread, registers the handler for radio
 * events and loads the last stored IMSI. Activity or a new IMSI starts a group read guarded by a
 * 400 ms watchdog message (1024) that retries the read. When group info arrives, the watchdog is
 * cancelled, update state 4 is set and the hub is notified. A changed IMSI wipes the stored groups
 * and address books before the read is made again.
 */
package com.cyvolio.minotia.system.lte;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.RegistrantHub;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.RegistrantList;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.StringList;

import org.valvotor.valvotorManager;

public class LteGroupManager {
	private LteSipRil radio = null;
	protected RegistrantHub mainService = null;
	protected final RegistrantList callQueue = new RegistrantList();
	protected final RegistrantList switchQueue = new RegistrantList();
	protected final RegistrantList dataQueue = new RegistrantList();
	private GroupHandler responseHandler;
	/**
	 * Starts at 1 and becomes 4 once group info has been received; setting 4 also calls
	 * doJoinMCURoom.
	 */
	private int groupState = 1;
	private GotaSettings dataProvider;
	private String currentImsi;
	/**
	 * Counts watchdog retries of the group read. It is reset when group info arrives or after a
	 * failure has been reported.
	 */
	private int refreshFailures = 0;

	public class GroupHandler extends Handler {
		public GroupHandler(Looper looper) {
			super(looper);
		}

		@SuppressLint("UseValueOf")
		@Override
		public void handleMessage(Message msg) {
			Log.d("LTEGroupManager", "LTEGroupManager handleMessage: " + msg.what);
			// This cast runs for every message, so each message posted here must carry an
			// AsyncResult or a null obj. The watchdog message carries null, and its case never
			// reads ar.
			AsyncResult ar = (AsyncResult) msg.obj;
			switch (msg.what) {

			case 4 :
				handleSwitchCallTimeout(msg);
				break;
			case 3034:
				StringList sl = (StringList) ((AsyncResult) msg.obj).userObj;
				radio.requestUpdateScanGroupInfo(sl, null);
				break;
			case 3040:
				Log.d("LTEGroupManager", "GROUPMANAGER_RESP_GROUP_READ_NOTIFY");
				// Group info has arrived, so the pending watchdog is dropped and the retry count
				// starts fresh for the next read.
				responseHandler.removeMessages(1024);
				refreshFailures = 0;
				setGroupUpdateState(4);
				Log.v("LTEGroupManager", "PttReadGroupInfo doSetPreWorGroup");
				GotaSystem.getInstance().doSetPreWorGroup();
				PubDefine.GroupBook gb = (PubDefine.GroupBook) ar.userObj;
				Log.v("LTEGroupManager", "PttReadGroupInfo ar.result = " + gb.toString());
				if (mainService != null) {
					AsyncResult json = new AsyncResult(null, gb, null);
					mainService.notifyCancel(json);
					json = new AsyncResult(null, "1", null);
					// The hub receives the book through notifyCancel, then "1" through
					// notifyShared. The watchdog's failure path sends "0" through the same
					// notifyShared.
					mainService.notifyShared(json);
				}
				break;
			case 3041:
				Log.d("LTEGroupManager", "GROUPMANAGER_RESP_ADDRBOOK_READ_NOTIFY");
				PubDefine.AddrBook ab = (PubDefine.AddrBook) ar.userObj;
				Log.v("LTEGroupManager", "PttReadAddrBookInfo ar.result = " + ab.toString());
				if (mainService != null) {
					AsyncResult json = new AsyncResult(null, ab, null);
					mainService.notifyTimer(json);
					json = new AsyncResult(null, "1", null);
					mainService.notifyShared(json);
				}
				Intent intent = new Intent("com.minotia.action.addrbook_updated");
				GotaSystem.getGlobalContext().sendBroadcast(intent);
				break;
			case 3035:
				radio.requestPttReadGroupInfo(null);
				// Any earlier watchdog is removed first so that only one 1024 is pending. If group
				// info does not arrive within 400 ms, case 1024 runs.
				responseHandler.removeMessages(1024);
				responseHandler.sendMessageDelayed(
						responseHandler.obtainMessage(1024), 400);
				break;
			case 1024:
				// While fewer than three retries are counted, the read is requested again. A 1024
				// that arrives after three retries reports "0" to the hub and resets the count.
				if (refreshFailures < 3) {
					refreshFailures++;
					Log.v("LTEGroupManager", "mRefreshFailedTimes = " + refreshFailures);
					radio.requestPttReadGroupInfo(null);
				} else {
					refreshFailures = 0;
					if (mainService != null) {
						AsyncResult json = new AsyncResult(null, "0", null);
						mainService.notifyShared(json);
					}
				}
				break;
			case 3010:
				if (msg != null && ar != null) {
					String imsi = (String) ar.userObj;
					Log.v("LTEGroupManager", "GROUPMANAGER_RESP_IMSIIND" + imsi);
					updateImsi(imsi);
				}
				break;
			case 3011:
				if (radio != null) {
					radio.requestImsi(null);
				}
				break;
			default:
				// Any what code not listed here throws on the handler thread.
				throw new RuntimeException("unexpected event not handled");
			}
		}
	}

	public LteGroupManager(LteSipRil r, RegistrantHub hub) {
		radio = r;
		mainService = hub;
		// The thread is started before getLooper is called, so the handler gets a live looper.
		// Every event case therefore runs on this thread, not on the caller's.
		HandlerThread responseThread2 = new HandlerThread("LtePhoneResponseHandler2");
		responseThread2.start();
		responseHandler = new GroupHandler(responseThread2.getLooper());

		dataProvider = GotaSettings.getInstance();
		PowerManager powerManager = (PowerManager) GotaSystem.getGlobalContext()
				.getSystemService(Context.POWER_SERVICE);
		registerForRadio(responseHandler);

		// Loaded from settings, so updateImsi compares against the IMSI stored before this
		// instance was created.
		currentImsi = dataProvider.getLteLastImsi();
		Log.v("LTEGroupManager", "LTEGroupManager init, currentIMSI = " + currentImsi);
	}

	/**
	 * Radio events mapped to handler codes: group info to 3040, address book to 3041, activity to
	 * 3035, IMSI to 3010.
	 */
	private void registerForRadio(Handler h) {
		if (radio != null) {
			radio.registerForGroupInfo(h, 3040, null);
			radio.registerForAddrBookInfo(h, 3041, null);
			radio.setActivityRegistrant(h, 3035, null);
			radio.setImsiRegistrant(h, 3010, null);
		}
	}

	/**
	 * Cancels the pending switch call on the radio, then sends "0" to any switch waiters.
	 */
	private void handleSwitchCallTimeout(Message msg) {
		Log.d("LTEGroupManager", "handleSwitchCallTimeout");
		radio.cancelSwitchCall(null);
		if (switchQueue.size() != 0) {
			switchQueue.notifyResult(new AsyncResult(null, "0", null));
		}
	}

	public GroupHandler getResponseHandler() {
		return null != responseHandler ? responseHandler : null;
	}

	public synchronized void setGroupUpdateState(int state) {
		Log.d("LTEGroupManager", "SetGroupUpdateState, groupState=" + groupState + ",new state=" + state);
		groupState = state;

		if (groupState == 4) {
			valvotorManager.getInstance().doJoinMCURoom();
		}
	}

	protected void updateImsi(String imsi) {
		Log.v("LTEGroupManager", "currentIMSI = " + currentImsi + ", new imsi = " + imsi);
		// Stored null and "A" arrives: "A" is adopted with no clearing. Stored "A" and "B"
		// arrives: groups and address books are cleared, the group info is read again and "B" is
		// stored. "A" arrives again: nothing happens. null arrives: everything is cleared and null
		// is stored, with no new read.
		if (TextUtils.isEmpty(currentImsi) && imsi != null) {
			Log.d("LTEGroupManager", "TextUtils.isEmpty(currentIMSI)");
			currentImsi = imsi;
			dataProvider.setStringSetting(21, imsi);
			// Setting 21 holds the IMSI, and setting 4 is written as "2" on every change.
			dataProvider.setStringSetting(4, Integer.toString(2));
		} else if (imsi == null || !imsi.equals(currentImsi)) {
			GroupDataProvider.getInstance().clearAll();
			AddrBookHelper.getInstance().clearAllAddrBooks();
			if (imsi != null && !imsi.equals(currentImsi)) {
				Log.d("LTEGroupManager", "new IMSI updated, request group info from LTE module");
				radio.requestPttReadGroupInfo(null);
				responseHandler.removeMessages(1024);
				responseHandler.sendMessageDelayed(
						responseHandler.obtainMessage(1024), 400);
			}
			currentImsi = imsi;
			dataProvider.setStringSetting(21, imsi);
			dataProvider.setStringSetting(4, Integer.toString(2));
		}
	}

	public int getGroupUpdateState() {
		Log.d("LTEGroupManager", "GroupUpdateState, groupState=" + groupState);
		return groupState;
	}

	public void resetGroupInfo() {
		GroupDataProvider.getInstance().clearAll();
		// Clears only the stored IMSI setting. currentImsi in memory keeps its value, so the next
		// updateImsi still compares against it.
		dataProvider.setStringSetting(21, null);
		dataProvider.setStringSetting(4, Integer.toString(2));
	}

	@Override
	protected void finalize() {
		Log.d("LTEGroupManager", "LTEGroupManager finalized");
	}
}
