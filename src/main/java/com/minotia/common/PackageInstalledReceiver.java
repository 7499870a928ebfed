/*
 * Reacts to package add and replace broadcasts. When the one package name it checks is installed
 * or updated and the Gota system exists and is registered, it starts the call service through
 * CallServiceLauncher. An add that is part of a replace is skipped because the replace broadcast
 * follows.
 */
package com.minotia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.cyvolio.minotia.system.CallServiceLauncher;

public class PackageInstalledReceiver extends BroadcastReceiver {

	private String tag = "MdsInstalledReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(tag, "onReceive");
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
		        || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				Log.d(tag, "will receive REPLACED later");
				return;
			}
			
			String packageName = null;
			if (intent.getData() != null) {
				// For a package: data URI, the scheme-specific part is the bare package name.
				packageName = intent.getData().getSchemeSpecificPart();
			}
			if (packageName != null && packageName.equals("com.valtanor")) {
				if (MinotiaApp.getGotaSystem() == null || !MinotiaApp.getGotaSystem().isRegistered()) {
					Log.d(tag, "invalid status");
					return;
				}
				CallServiceLauncher.startCallService(context);
			} else {
				Log.d(tag, "package not matched:" + packageName);
			}
		}
	}

}
