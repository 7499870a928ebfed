/*
 * Queries app-ops and overlay permission state for the calling app. checkOverlayOp passes a fixed
 * op code to checkAppOp, which reflects into the app-ops service, while canDrawOverlays uses the
 * public Settings API instead.
 */
package com.cyvolio.permission;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionChecker {

	public static int checkOverlayOp(Context context){
		int op = 74;
		return  checkAppOp(context, op);
		
	}
	
	// Calls the hidden AppOpsManager.checkOp through reflection; -1 when unavailable
	public static int checkAppOp(Context context, int op){
		// Only API levels above 19 go through; older releases fall straight to -1. Reflection
		// failures are printed and also end in -1.
		if(Build.VERSION.SDK_INT > 19){ //KITKAT=4.4
			Object  mObject = context.getSystemService(Context.APP_OPS_SERVICE);
			Class c = mObject.getClass();
			try {
				Method m = c.getDeclaredMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
				return (Integer) m.invoke(mObject, op, Binder.getCallingUid(), context.getPackageName());
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public static boolean canDrawOverlays(Context context){
		// Before API 23 the check short-circuits to true, so Settings.canDrawOverlays, added in
		// that level, is never called there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context));
	}
}
