package com.minotia.Floatwindow;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Checks that the user has enabled FloatWindowAccessibilityService, which drives the floating window.
 */
public class FloatWindowUtils {

	public static boolean hasPermission(Context context) {
		String enabled = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (TextUtils.isEmpty(enabled)) {
			return false;
		}
		ComponentName service = new ComponentName(context, FloatWindowAccessibilityService.class);
		for (String name : enabled.split(":")) {
			if (service.equals(ComponentName.unflattenFromString(name))) {
				return true;
			}
		}
		return false;
	}
}
