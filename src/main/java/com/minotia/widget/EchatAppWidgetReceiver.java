/*
 * Handles the broadcasts fired by the widget's buttons. GROUP and MSG open the group, or its
 * messages, for the first fast-call contact. VIDEO_PUSH starts video traffic on the default
 * dispatcher, and DULPEX_ANSWER and DULPEX_HANGUP accept or end the LTE private call. The first
 * three need a registered Gota system and show a toast otherwise; answer and hang-up only need the
 * system object to exist. Unknown actions are ignored.
 */
package com.minotia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.VideoUtils;
import com.minotia.shortcut.ShortcutLauncher;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

public class EchatAppWidgetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fetched again on every broadcast, so the field is set before any branch reads it.
		dataProvider = GroupDataProvider.getInstance();
		String action = intent.getAction();
		Log.d("EchatAppWidgetService", "onReceive " + action);
		if (TextUtils.equals(action, "com.minotia.widget.EchatAppWidgetContext.GROUP")) {
			if (MinotiaApp.getGotaSystem() != null
					&& MinotiaApp.getGotaSystem().isRegistered()) {
				PubDefine.ContactBase conact = dataProvider
						.getFirstFastCall();
				// With no fast-call group yet, only a toast is shown.
				if (null == conact) {
					Toast.makeText(context.getApplicationContext(),
							R.string.no_group_info, Toast.LENGTH_SHORT).show();
				} else {
					ShortcutLauncher.openGroup(context, conact);
				}
			} else {
				Toast.makeText(context.getApplicationContext(),
						R.string.pttcall_lte_unregister, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (TextUtils.equals(action, "com.minotia.widget.EchatAppWidgetContext.MSG")) {
			if (MinotiaApp.getGotaSystem() != null
					&& MinotiaApp.getGotaSystem().isRegistered()) {
				PubDefine.ContactBase conact = dataProvider
						.getFirstFastCall();
				if (null == conact) {
					Toast.makeText(context.getApplicationContext(),
							R.string.no_group_info, Toast.LENGTH_SHORT).show();
				} else {
					ShortcutLauncher.openMessages(context, conact);
				}
			} else {
				Toast.makeText(context.getApplicationContext(),
						R.string.pttcall_lte_unregister, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (TextUtils.equals(action,
				"com.minotia.widget.EchatAppWidgetContext.VIDEO_PUSH")) {

			if (MinotiaApp.getGotaSystem() != null
					&& MinotiaApp.getGotaSystem().isRegistered()) {
				// A second press that comes too soon after the last one is dropped with a toast,
				// so rapid taps do not start video traffic twice.
				if (PubDefine.ClickFilter.isRepeatedClick()) { 
					Log.d("EchatAppWidgetService", "Click Ptt key too fast");
					CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.ptt_key_press_too_frequent_tips);
					return;
				}
				VideoUtils.startVideoTraffic(VideoUtils.getDefaultDispatcher());
			
			} else {
				Toast.makeText(context.getApplicationContext(),
						R.string.pttcall_lte_unregister, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (TextUtils.equals(action,
				"com.minotia.widget.EchatAppWidgetContext.DULPEX_ANSWER")) {
			// No registration check here: the request goes out whenever the system object exists,
			// and nothing happens if it is null.
			if (MinotiaApp.getGotaSystem() != null) {
				MinotiaApp.getGotaSystem().acceptLTECall();
			}
		} else if (TextUtils.equals(action,
				"com.minotia.widget.EchatAppWidgetContext.DULPEX_HANGUP")) {
			if (MinotiaApp.getGotaSystem() != null) {
				MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
			}
		}
	}

	GroupDataProvider dataProvider;

}
