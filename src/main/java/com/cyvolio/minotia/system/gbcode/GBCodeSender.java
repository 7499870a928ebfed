/*
 * Builds the two broadcasts of the sync exchange on one shared action: type 0 asks peers for a
 * code and type 1 answers. Both carry only the number and no deviceid.
 */
package com.cyvolio.minotia.system.gbcode;

import android.content.Context;
import android.content.Intent;

public class GBCodeSender {

	public static void sendRequest(Context context, String number) {
		Intent intent = new Intent();
		intent.setAction("com.beltetra.echat.info.deviceid.sync");
		intent.putExtra("type", 0);
		intent.putExtra("number", number);

        context.sendBroadcast(intent);
	}

	public static void sendResponse(Context context, String number) {
		Intent intent = new Intent();
		intent.setAction("com.beltetra.echat.info.deviceid.sync");
		intent.putExtra("type", 1);
		intent.putExtra("number", number);

		context.sendBroadcast(intent);
	}
}
