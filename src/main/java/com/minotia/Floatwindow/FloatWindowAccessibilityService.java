/*
 * Watches foreground window changes through the accessibility framework and, when the foreground
 * package differs from the last one handled, starts FloatWindowService with an isMds flag saying
 * whether the new package is the one named below. Events are dropped on small screens, when a
 * change comes within 500 ms of the last handled one, and when the floating PTT switch is off; in
 * that last case any showing window is hidden directly through FloatWindowManager.
 * onServiceConnected must run before events arrive, because it sets the settings field that the
 * throttle reads.
 */
package com.minotia.Floatwindow;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.DeviceInfo;

import java.util.Date;

/**
 * Follows foreground window changes and starts FloatWindowService with isMds set when the new
 * package is com.valtanor, so that service shows or hides the floating PTT window.
 */
public class FloatWindowAccessibilityService extends AccessibilityService {
	/**
	 * Package of the previous handled window event; it is null until the first event, so that
	 * event only records it and starts nothing.
	 */
	private  String lastPackage = null;
    private SettingsStore settings;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        switch (eventType) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            	if (DeviceInfo.getInstance().isSmallScreen()) {
            		return;
				}
                if (!shouldHandleEvent()) {
                	return;
				}
            	// The switch is read again on every event, so turning it off hides the window at
            	// the next window change.
            	if (!SettingsStore.getInstance(getApplicationContext()).getBoolean("ptt_floating_switch", false)) {
					if(FloatWindowManager.isShowing()){
						FloatWindowManager.hide(getApplicationContext());
					}
					return;
				}
                String currentPackagName = event.getPackageName().toString();
                if(lastPackage!=null&&!lastPackage.equalsIgnoreCase(currentPackagName)) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), FloatWindowService.class);
                    Log.d("FWAccessibilityService", "onAccessibilityEvent currentPackage:" + currentPackagName);
                    if(currentPackagName.equalsIgnoreCase("com.valtanor")) {
                    	intent.putExtra("isMds", true);
                    } else {
                    	intent.putExtra("isMds", false);
                    }
                    startService(intent);
                }
                // Recorded on every handled event, whether or not an intent was sent.
                lastPackage = currentPackagName;
                break;
        }
    }
    
    // 500ms 内的重复窗口变化事件不处理
    private boolean shouldHandleEvent() {
        boolean ret = true;
        long now = new Date().getTime();
        // The last handled time is kept in SettingsStore, and 0 means none yet. Example: stored
        // 1000 and now 1300 gives 300 < 500, so the event is dropped and 1000 stays stored, which
        // means a burst is measured from its first handled event.
        long interval = settings.getLong("windowstate_change_interval", 0);
        if (interval > 0 && now - interval < 500) {
            ret = false;
        } else {
            settings.putLong("windowstate_change_interval", now);
        }
        return ret;
    }

    @Override
    public void onInterrupt() {

    }
    
    @Override
    protected void onServiceConnected() {
    	super.onServiceConnected();
        settings = SettingsStore.getInstance(getApplicationContext());
		Log.e("FWAccessibilityService", "onServiceConnected");
    }

}
