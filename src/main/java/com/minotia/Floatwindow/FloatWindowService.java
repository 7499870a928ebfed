/*
 * Short-lived service that applies one request from the accessibility service: when the overlay
 * checks pass, isMds true re-creates the floating window and false removes it, and either way the
 * service stops itself right after.
 */
package com.minotia.Floatwindow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvolio.permission.PermissionChecker;

public class FloatWindowService extends Service {
	@Override 
	public IBinder onBind(Intent intent) { 
		return null;
	} 

	@Override 
	public void onDestroy() { 
		super.onDestroy();
	} 
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      	boolean isMds =  intent.getBooleanExtra("isMds", false);
        // Both checks must pass, with checkOverlayOp returning 0; otherwise the request is
        // ignored.
        if(PermissionChecker.canDrawOverlays(getApplicationContext()) &&
        		PermissionChecker.checkOverlayOp(getApplicationContext()) == 0) { 
    		if(isMds){
    			FloatWindowManager.hide(getApplicationContext());
    			// hide comes first because show does nothing while a view is still held, so this
    			// forces a fresh view.
    			FloatWindowManager.show(getApplicationContext());
    		} else {
    			FloatWindowManager.hide(getApplicationContext());
    		}
        }
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
