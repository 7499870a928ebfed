package com.minotia.common;

import android.util.Log;

import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.model.ContactRecord;
import com.valtanor.mdsvideotraffic.TrafficServiceUtils;

import java.util.List;

public class VideoUtils {

	/**
	 * Returns the default dispatcher number, or the first other number from
	 * the address book if no valid default dispatcher is set.
	 * 
	 * @return the dispatcher number, or null if none is found
	 */
	public static String getDefaultDispatcher() {
		String myNumber = null;
		List<ContactRecord> items = AddrBookHelper.getInstance().getAllAddrBooks();
		// first get default dispatcher
		String defaultDispatcher = GotaSettings.getInstance().getDefaultDispatcher();
		boolean bFound = false;
		Log.d("MdsVideoUtils", "defaultDispatcher:" + defaultDispatcher);
		// A null or empty default skips the lookup, and the address book fallback below is used.
		if (defaultDispatcher != null && !"".equals(defaultDispatcher)) {
			for (int i = 0; i < items.size(); i++) {
				// An exact string match against each contact number. Every contact must have a
				// non-null number.
				if (((ContactRecord) (items.get(i))).getNumber().equals(defaultDispatcher)) {
					bFound = true;
					break;
				}
			}
		}

		// if no default dispatcher or the dispatcher has been removed then get
		// the service number
		Log.d("MdsVideoUtils", "bFound:" + bFound);
		if (!bFound) {
			// The fallback takes the first contact whose number differs from the user's own. An
			// empty address book returns null.
			for (int i = 0; i < items.size(); i++) {
				String number = ((ContactRecord) (items.get(i))).getNumber();
				String userNumber = "";
				if (GotaSettings.getInstance() != null) {
					userNumber = GotaSettings.getInstance().getUserNumber();
				}
				if (!userNumber.equals(number)) {
					myNumber = number;
					GotaSettings.getInstance().setStringSetting(46, number);
					break;
				}
			}
		} else {
			myNumber = defaultDispatcher;
		}
		return myNumber;
	}

	/**
	 * Start video traffic service utils.
	 * 
	 */
	public static void startVideoTraffic(final String string) {
		// The pushed string is the argument followed by "##". For example, "1001" is sent as
		// "1001##".
		final String a = string + "##";
		if (!TrafficServiceUtils.getInstance().isConnected()) {
			// When not connected, the push waits until init() completes and the service calls
			// startToVideoOpr.
			TrafficServiceUtils.getInstance().setCallback(new TrafficServiceUtils.Callback() {
				@Override
				public void startToVideoOpr() {
					TrafficServiceUtils.getInstance().pushVideo(a);

				}
			});
			TrafficServiceUtils.getInstance().init();
		} else // 直接发送到videotraffic
		{
			TrafficServiceUtils.getInstance().pushVideo(a);
		}
	}
}
