package com.bramelio.devicemanager;

import android.os.ServiceManager;

/**
 * Finds the vendor device service that H1Device forwards to. Returns null when the system has no
 * such service.
 */
public class LovUtility {

	public static final String SERVICE_NAME = "lovservice";

	public static ILovService getService() {
		return ILovService.Stub.asInterface(ServiceManager.getService(SERVICE_NAME));
	}
}
