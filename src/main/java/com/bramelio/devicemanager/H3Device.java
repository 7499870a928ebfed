/*
 * Adapts the app's DeviceManager contract to a platform service fetched from the Context under the
 * name "dmservice" and cast to com.rich.devicemanager.DeviceManager. Callers get the single
 * instance through getInstance, which also stores the service in a static field. Nearly every
 * override then forwards its arguments and result to that field unchanged, so getInstance must run
 * before any other method or the call dereferences null. A few overrides answer with fixed values
 * or do nothing instead of asking the service, so their results do not follow what the matching
 * setters sent.
 */
package com.bramelio.devicemanager;

import android.content.Context;
import android.util.Log;

public class H3Device extends DeviceManager {

    public Context context;

    /**
     * Shared by every H3Device and assigned only on the first getInstance call, so it stays null
     * until then; every forwarding method reads it.
     */
    public static com.rich.devicemanager.DeviceManager mDeviceManager;

    /**
     * The instance getInstance returns; it is null until the first call.
     */
    public static H3Device mInstance;

    // The platform service is looked up once, when the singleton is first created.
    public static H3Device getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new H3Device();
            // Only the Context from the first call is used, and later calls ignore their argument.
            // The cast throws ClassCastException if the service object is not of the expected
            // type.
            mDeviceManager = (com.rich.devicemanager.DeviceManager) context.getSystemService("dmservice");
        }
        return mInstance;
    }

    @Override
    public boolean unlockDevice() {
        return mDeviceManager.unlockDevice();
    }

    @Override
    public boolean lockDevice() {
        return mDeviceManager.lockDevice();
    }

    @Override
    public boolean setSystemUIPanelDragDownEnable(boolean enable) {
        return mDeviceManager.setSystemUIPanelDragDownEnable(enable);
    }

    @Override
    public boolean isSystemUIPanelDragDownEnable() {
        return mDeviceManager.isSystemUIPanelDragDownEnable();
    }

    @Override
    public boolean isWifiEnabled() {
        return mDeviceManager.isWifiEnabled();
    }

    @Override
    public boolean setWifiEnabled(boolean enable) {
        return mDeviceManager.setWifiEnabled(enable);
    }

    @Override
    public long getBootTime() {
        // The service's value is passed through with no unit conversion here.
        return mDeviceManager.getBootTime();
    }

    @Override
    public void shutdown(boolean reboot) {
        mDeviceManager.shutdown(reboot);
    }

    @Override
    public void setTime(long time) {
        // The time value reaches the service unchanged; nothing is converted or checked here.
        mDeviceManager.setTime(time);
    }

    @Override
    public boolean skipExteranlCameraConfirm(boolean skip) {
        return mDeviceManager.skipExteranlCameraConfirm(skip);
    }

    @Override
    public boolean isLaserLightEnabled() {
        return mDeviceManager.isLaserLightEnabled();
    }

    @Override
    public boolean setLaserLightEnabled(boolean enable) {
        return mDeviceManager.setLaserLightEnabled(enable);
    }

    @Override
    public boolean setIRCutEnabled(boolean b) {
        // isIRCutEnabled does not query the service, so it does not reflect the value sent here.
        return mDeviceManager.setIRCutEnabled(b);
    }

    @Override
    public boolean setInfraredBrightness(int i) {
        return mDeviceManager.setInfraredBrightness(i);
    }

    /*
    Always reports the camera as enabled.
     */
    @Override
    public boolean isCameraEnabled() {
        return true;
    }

    /*
    Always reports camera mode 1.
     */
    @Override
    public int getCameraMode() {
        return 1;
    }

    @Override
    public boolean setCameraEnabled(boolean enable) {
        // The service receives this flag, but isCameraEnabled and getCameraMode answer with
        // constants, so values set here or by setCameraMode are not read back through this class.
        return mDeviceManager.setCameraEnabled(enable);
    }

    @Override
    public boolean setCameraMode(int i) {
        return mDeviceManager.setCameraMode(i);
    }

    @Override
    public boolean isAdbEnable() {
        return mDeviceManager.isAdbEnable();
    }

    @Override
    public boolean enableAdb(boolean enable) {
        return mDeviceManager.enableAdb(enable);
    }

    @Override
    public void setAirplaneModeOn(boolean isOn) {
        mDeviceManager.setAirplaneModeOn(isOn);
    }

    @Override
    public boolean isAirplaneModeOn() {
        return mDeviceManager.isAirplaneModeOn();
    }

    /*
    Always returns true.
     */
    @Override
    public boolean isInfraredOpen() {
        return true;
    }

    /*
    Always returns true.
     */
    @Override
    public boolean isIRCutEnabled() {
        return true;
    }

    @Override
    public boolean openOrCloseUisk(boolean open) {
        Log.d("H3Device", "openOrCloseUisk");
        // The disk toggle maps onto the service's setUsbDisk; the log line records only that the
        // call happened, not the open flag.
        return mDeviceManager.setUsbDisk(open);
    }

    @Override
    public boolean isUdiskOpened() {
        Log.d("H3Device", "isUdiskOpened");
        // The service's isUsbDiskOpen supplies the answer after the log line.
        return mDeviceManager.isUsbDiskOpen();
    }

    @Override
    public boolean setLedColor(int productid, boolean isOn) {
        // productid goes in as the service's first argument, paired with the on/off flag.
        return mDeviceManager.setLedColor(productid, isOn);
    }

    @Override
    public int getLedColor() {
        return mDeviceManager.getLedColor();
    }

    @Override
    public int getLedStatus() {
        return mDeviceManager.getLedStatus();
    }

    @Override
    public void setSystemLedEnabled(boolean enable) {

        mDeviceManager.setSystemLedEnabled(enable);
    }

    @Override
    public boolean enableMtp(boolean enable) {
        return mDeviceManager.enableMtp(enable);
    }

    @Override
    public boolean isMtpEnable() {
        return mDeviceManager.isMtpEnable();
    }

    @Override
    public boolean openOrCloseMtp(boolean open) {
        // This reaches a different service method than enableMtp, so the two are separate calls as
        // far as this class is concerned.
        return mDeviceManager.openOrCloseMtp(open);
    }

    @Override
    public boolean isMtpbOpened() {
        return mDeviceManager.isMtpbOpened();
    }

    @Override
    public boolean isBluetoothEnabled() {
        return mDeviceManager.isBluetoothEnabled();
    }

    @Override
    public boolean setBluetoothEnabled(boolean enable) {
        return mDeviceManager.setBluetoothEnabled(enable);
    }

    @Override
    public boolean setGPSEnabled(boolean enable) {
        return mDeviceManager.setGPSEnabled(enable);
    }

    @Override
    public boolean isGPSEnabled() {
        return mDeviceManager.isGPSEnabled();
    }

    @Override
    public int getMicrophoneChannel() {
        return mDeviceManager.getMicrophoneChannel();
    }

    @Override
    public boolean switchMicrophone(int mode) {
        return mDeviceManager.switchMicrophone(mode);
    }

    @Override
    public void setFlash(int channel, int state, int delay) {
        // All three values pass through unchanged, with no range checks here on channel, state or
        // delay.
        mDeviceManager.setFlash(channel, state, delay);
    }

    /**
     * The quality value is ignored and the service is not called.
     */
    @Override
    public void setPasswordQuality(int quality) {

    }

    @Override
    public void goToSleep() {
        // This and the wake and reset calls return nothing, so success cannot be seen from this
        // class.
        mDeviceManager.goToSleep();

    }

    @Override
    public void wakeUp() {
        mDeviceManager.wakeUp();

    }

    @Override
    public void resetDevice() {
        mDeviceManager.resetDevice();

    }

    /**
     * The empty body means the service is not called.
     */
    @Override
    public void destroyDevice() {

    }

    @Override
    public boolean isJustCloseBacklightWhenSleep() {
        // Fixed false, without asking the service.
        return false;
    }

    @Override
    public boolean justCloseBacklightWhenSleep(boolean enable) {
        // Ignores enable and returns false without calling the service.
        return false;
    }

    @Override
    public boolean openOrCloseAdb(boolean open) {
        // This reaches a different service method than enableAdb, so the two are separate calls as
        // far as this class is concerned.
        return mDeviceManager.openOrCloseAdb(open);
    }

    @Override
    public boolean isAdbOpened() {
        return mDeviceManager.isAdbOpened();
    }

    @Override
    public void skipAdbConfirm(boolean enable) {
        // Returns nothing; isAdbConfirmSkiped asks the service for the current setting.
        mDeviceManager.skipAdbConfirm(enable);
    }

    @Override
    public boolean isAdbConfirmSkiped() {
        return mDeviceManager.isAdbConfirmSkiped();
    }

    @Override
    public boolean setInstallCdromModeOpen(boolean open) {
        return mDeviceManager.setInstallCdromModeOpen(open);
    }

    @Override
    public boolean isInstallCdromModeOpen() {
        return mDeviceManager.isInstallCdromModeOpen();
    }

    @Override
    public boolean setChargeNotLimit(boolean enable) {
        return mDeviceManager.setChargeNotLimit(enable);
    }

    @Override
    public boolean isChargeNotLimit() {
        return mDeviceManager.isChargeNotLimit();
    }
}
