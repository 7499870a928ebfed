/*
 * Implements every DeviceManager operation by forwarding it, with its arguments unchanged, to the
 * object returned by LovUtility.getService(), which is fetched afresh on each call. Each method
 * follows one pattern: a SecurityException is rethrown to the caller, while any other exception is
 * printed and swallowed so the method returns its preset default. That includes the
 * NullPointerException raised when getService() returns null. The defaults are false for boolean
 * results, 0 for numbers and -1 for getLedStatus, so a caller cannot tell a failed call from a
 * real false or zero answer. A single lazily created instance is kept in the static field
 * mInstance.
 */
package com.bramelio.devicemanager;

import android.util.Log;

public class H1Device extends DeviceManager {
	
	/**
	 * Same values as the DeviceManager constants. Being static, they hide those names rather than
	 * override them.
	 */
	public static final int MIC_INDEX_MAIN = 0;
	public static final int MIC_INDEX_SUB = 1;
	public static final int MIC_INDEX_MEDIA = 2;	
	public static final int MIC_INDEX_DUAL = 3;
	
	/**
	 * Separate from DeviceManager.mInstance: filling one does not fill the other. Both end up
	 * holding the same object when DeviceManager's factories pick H1Device, since those factories
	 * call getInstance_2.
	 */
	public static H1Device mInstance = null;
	
	/**
	 * Static, so it hides DeviceManager.getInstance() instead of overriding it.
	 * H1Device.getInstance() always returns the H1Device singleton, even when DeviceManager's
	 * shared field holds an H3Device.
	 */
	public static DeviceManager getInstance() {
		return getInstance_2();
	}
	
	/**
	 * Creates the object on the first call, while the field is null, and returns that same object
	 * on every later call. Both DeviceManager factories use this method to obtain their H1Device.
	 */
	public static H1Device getInstance_2() {
		if (mInstance == null) {
			mInstance = new H1Device();
		}
		return mInstance;
	}
	
	public boolean enableMtp(boolean enable) {
		// ret starts false, so a non-security failure anywhere in the service call returns false.
		boolean ret = false;
		try {
			ret = LovUtility.getService().enableMtp(enable);
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public boolean enableAdb(boolean enable) {
		boolean ret = false;
		try {
			ret = LovUtility.getService().enableAdb(enable);
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// A non-security failure returns false here, as enableMtp does in the same case.
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns nothing, so a failure other than SecurityException leaves only a printed stack trace
	 * as evidence.
	 */
	public void destroyDevice() {
        try {
            LovUtility.getService().destroyDevice();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public long getBootTime() {
		// A failed call returns 0, which is indistinguishable from a service that reports 0.
		long ret = 0;
        try {
            ret = LovUtility.getService().getBootTime();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}
	
	public int getCameraMode() {
		// A failed call returns 0, the same as a camera mode of 0 reported by the service.
		int ret = 0;
        try {
            ret = LovUtility.getService().getCameraMode();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}
	
	public int getLedColor() {
		// A failed call yields 0, the same value a service reporting color 0 would give.
		int ret = 0;
        try {
            ret = LovUtility.getService().getLedColor();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public int getLedStatus() {
		// Starts at -1 instead of 0, so a failed call returns -1. Callers checking for -1 can spot
		// a failure only as long as the service never reports -1 itself.
		int ret = -1;
        try {
            ret = LovUtility.getService().getLedStatus();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return ret;
	}

	public int getMicrophoneChannel() {
		// A failed call returns 0, which equals MIC_INDEX_MAIN. A failure therefore reads the same
		// as the main microphone being selected.
		int ret = 0;        
    	try {
            ret = LovUtility.getService().getMicrophoneChannel();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return ret;
	}

	/**
	 * Void like wakeUp, so neither tells the caller whether the service acted; only a printed
	 * stack trace shows a non-security failure.
	 */
	public void goToSleep() {
		try {
            LovUtility.getService().goToSleep();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public boolean isAdbConfirmSkiped() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isAdbConfirmSkiped();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * isAdbEnable and isAdbOpened forward to two separate service queries; this class does not
	 * relate their answers to each other.
	 */
	public boolean isAdbEnable() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isAdbEnable();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return ret;
	}
	public boolean isAdbOpened() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isAdbOpened();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return ret;
	}

	/**
	 * Pairs with setAirplaneModeOn, which returns nothing, so reading this afterwards is how a
	 * caller confirms the change.
	 */
	public boolean isAirplaneModeOn() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isAirplaneModeOn();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isBluetoothEnabled() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isBluetoothEnabled();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isCameraEnabled() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isCameraEnabled();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isChargeNotLimit() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isChargeNotLimit();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isGPSEnabled() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isGPSEnabled();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isIRCutEnabled() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isIRCutEnabled();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isInfraredOpen() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isInfraredOpen();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isInstallCdromModeOpen() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isInstallCdromModeOpen();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isJustCloseBacklightWhenSleep() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isJustCloseBacklightWhenSleep();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isLaserLightEnabled() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isLaserLightEnabled();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isSystemUIPanelDragDownEnable() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isSystemUIPanelDragDownEnable();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isUdiskOpened() {
		boolean ret = false;
        try {
        	// The service is queried once for the log and again for the result. The logged value
        	// can therefore differ from the returned one if the state changes between the two
        	// calls, and a failure in the first call skips the second.
        	Log.d("H1Device", "isUdiskOpened="+LovUtility.getService().isUdiskOpened());
            ret = LovUtility.getService().isUdiskOpened();
        } catch (SecurityException e) {
        	Log.d("H1Device", "isUdiskOpened=SecurityException");
            throw e;
        } catch (Exception e) {
        	// Written for every non-security exception, not just a null service; the following
        	// line records which exception it was.
        	Log.d("H1Device", "getService=null");
        	Log.d("H1Device", "isUdiskOpened=Exception="+e.toString());
            e.printStackTrace();
        }
        return ret;
	}

	public boolean isWifiEnabled() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().isWifiEnabled();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean justCloseBacklightWhenSleep(boolean enable) {
		boolean ret = false;
        try {
            ret = LovUtility.getService().justCloseBacklightWhenSleep(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * Shares the false-on-failure rule, so a false from lockDevice or unlockDevice may mean either
	 * a refusal by the service or an exception caught here.
	 */
	public boolean lockDevice() {
		boolean ret = false;
        try {
            ret = LovUtility.getService().lockDevice();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * Forwards to a service call distinct from enableAdb, as openOrCloseMtp does from enableMtp;
	 * this class treats each pair as independent requests.
	 */
	public boolean openOrCloseAdb(boolean open) {
		boolean ret = false;
        try {
            ret = LovUtility.getService().openOrCloseAdb(open);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}
	public boolean openOrCloseMtp(boolean open) {
		boolean ret = false;
        try {
            ret = LovUtility.getService().openOrCloseMtp(open);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean setInstallCdromModeOpen(boolean openOrClose) {
		boolean ret = false;
        try {
            ret = LovUtility.getService().setInstallCdromModeOpen(openOrClose);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}
	
	public boolean openOrCloseUisk(boolean open) {
		boolean ret = false;
        try {
        	// The request is sent once and the log line records its result. If the request
        	// throws, false is returned.
            ret = LovUtility.getService().openOrCloseUisk(open);
        	Log.d("H1Device", "openOrCloseUisk="+ret);
        } catch (SecurityException e) {
            // getService() is called again only to log whether it returns null before the
            // exception is rethrown.
            if (LovUtility.getService() == null) {
    			Log.d("H1Device", "getService=null");
    		}
        	Log.d("H1Device", "openOrCloseUisk=SecurityException");
            throw e;
        } catch (Exception e) {
        	Log.d("H1Device", "openOrCloseUisk=Exception="+e.toString());
            e.printStackTrace();
        }
        return ret;
	}

	public void resetDevice() {
        try {
            LovUtility.getService().resetDevice();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns nothing, unlike the other radio setters, so a failure here is visible only as a
	 * printed stack trace.
	 */
	public void setAirplaneModeOn(boolean enable) {
		try {
            LovUtility.getService().setAirplaneModeOn(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public boolean setBluetoothEnabled(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setBluetoothEnabled(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
        	// Bluetooth failures also get a log line with the exception text, in addition to the
        	// stack trace.
        	Log.d("H1Device", "setBluetoothEnabled=Exception="+e.toString());
            e.printStackTrace();
        }
        return ret;
	}

	public boolean setCameraEnabled(boolean openOrClose) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setCameraEnabled(openOrClose);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * cameramode is passed unchecked. getCameraMode reads it back, returning 0 on failure.
	 */
	public boolean setCameraMode(int cameramode) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setCameraMode(cameramode);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean setChargeNotLimit(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setChargeNotLimit(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * All three ints are forwarded without range checks, and the void result leaves failures
	 * silent to the caller.
	 */
	public void setFlash(int flash, int duration, int brightness) {
		try {
            LovUtility.getService().setFlash(flash, duration, brightness);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public boolean setGPSEnabled(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setGPSEnabled(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean setIRCutEnabled(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setIRCutEnabled(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean setInfraredBrightness(int brightness) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setInfraredBrightness(brightness);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean setLaserLightEnabled(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setLaserLightEnabled(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * Colour and on/off state go to the service together in one call, so one failure leaves both
	 * unapplied from this side.
	 */
	public boolean setLedColor(int color, boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setLedColor(color, enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * quality is passed through unchecked; because nothing is returned, a failure is only printed.
	 */
	public void setPasswordQuality(int quality) {
		try {
            LovUtility.getService().setPasswordQuality(quality);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void setSystemLedEnabled(boolean enable) {
		try {
            LovUtility.getService().setSystemLedEnabled(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public boolean setSystemUIPanelDragDownEnable(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setSystemUIPanelDragDownEnable(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * millis is forwarded unchanged, with no unit conversion or validation here.
	 */
	public void setTime(long millis) {
		try {
            LovUtility.getService().setTime(millis);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public boolean setWifiEnabled(boolean enable) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().setWifiEnabled(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * The parameter named enable carries DeviceManager's confirm argument, forwarded unchanged.
	 */
	public void shutdown(boolean enable) {
		try {
            LovUtility.getService().shutdown(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns nothing, so isAdbConfirmSkiped is how a caller reads the outcome back.
	 */
	public void skipAdbConfirm(boolean enable) {
		try {
            LovUtility.getService().skipAdbConfirm(enable);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * skip goes straight to the service. False comes back both when the service declines and when
	 * a non-security exception is caught.
	 */
	public boolean skipExteranlCameraConfirm(boolean skip) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().skipExteranlCameraConfirm(skip);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	/**
	 * mic is forwarded unchecked, so values outside the MIC_INDEX range 0 to 3 reach the service
	 * as given.
	 */
	public boolean switchMicrophone(int mic) {
		boolean ret = false;
		try {
            ret = LovUtility.getService().switchMicrophone(mic);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public boolean unlockDevice() {
		boolean ret = false;
		try {
            ret = LovUtility.getService().unlockDevice();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}

	public void wakeUp() {
		try {
            LovUtility.getService().wakeUp();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * isMtpEnable and isMtpbOpened are separate service queries. Each returns false on any
	 * non-security failure, so both reading false does not prove MTP is off.
	 */
	public boolean isMtpEnable() {
		boolean ret = false;
		try {
			ret = LovUtility.getService().isMtpEnable();
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public boolean isMtpbOpened() {
		boolean ret = false;
		try {
			ret = LovUtility.getService().isMtpbOpened();
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
