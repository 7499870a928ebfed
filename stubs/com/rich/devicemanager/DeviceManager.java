// Stand-in for the H3 vendor framework's DeviceManager (system service "dmservice"): a device, so it keeps each setting it is given and answers it back.
package com.rich.devicemanager;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {

    private final Map<String, Object> settings = new HashMap<String, Object>();

    private boolean set(String key, Object value) {
        settings.put(key, value);
        return true;
    }

    private boolean is(String key) {
        return Boolean.TRUE.equals(settings.get(key));
    }

    private int number(String key) {
        Object value = settings.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public boolean unlockDevice() { return set("locked", false); }
    public boolean lockDevice() { return set("locked", true); }
    public boolean setSystemUIPanelDragDownEnable(boolean enable) { return set("dragDown", enable); }
    public boolean isSystemUIPanelDragDownEnable() { return is("dragDown"); }
    public boolean isWifiEnabled() { return is("wifi"); }
    public boolean setWifiEnabled(boolean enable) { return set("wifi", enable); }
    public long getBootTime() { return System.currentTimeMillis() - SystemClock.elapsedRealtime(); }
    public void shutdown(boolean reboot) { set(reboot ? "reboot" : "shutdown", true); }
    public void setTime(long time) { set("time", time); }
    public boolean skipExteranlCameraConfirm(boolean skip) { return set("skipCameraConfirm", skip); }
    public boolean isLaserLightEnabled() { return is("laser"); }
    public boolean setLaserLightEnabled(boolean enable) { return set("laser", enable); }
    public boolean setIRCutEnabled(boolean enable) { return set("irCut", enable); }
    public boolean setInfraredBrightness(int brightness) { return set("infraredBrightness", brightness); }
    public boolean setCameraEnabled(boolean enable) { return set("camera", enable); }
    public boolean setCameraMode(int mode) { return set("cameraMode", mode); }
    public boolean isAdbEnable() { return is("adbEnable"); }
    public boolean enableAdb(boolean enable) { return set("adbEnable", enable); }
    public void setAirplaneModeOn(boolean on) { set("airplane", on); }
    public boolean isAirplaneModeOn() { return is("airplane"); }
    public boolean setUsbDisk(boolean open) { return set("usbDisk", open); }
    public boolean isUsbDiskOpen() { return is("usbDisk"); }
    public boolean setLedColor(int color, boolean on) { set("ledColor", color); return set("ledStatus", on ? 1 : 0); }
    public int getLedColor() { return number("ledColor"); }
    public int getLedStatus() { return number("ledStatus"); }
    public void setSystemLedEnabled(boolean enable) { set("systemLed", enable); }
    public boolean enableMtp(boolean enable) { return set("mtpEnable", enable); }
    public boolean isMtpEnable() { return is("mtpEnable"); }
    public boolean openOrCloseMtp(boolean open) { return set("mtpOpen", open); }
    public boolean isMtpbOpened() { return is("mtpOpen"); }
    public boolean isBluetoothEnabled() { return is("bluetooth"); }
    public boolean setBluetoothEnabled(boolean enable) { return set("bluetooth", enable); }
    public boolean setGPSEnabled(boolean enable) { return set("gps", enable); }
    public boolean isGPSEnabled() { return is("gps"); }
    public int getMicrophoneChannel() { return number("microphone"); }
    public boolean switchMicrophone(int channel) { return set("microphone", channel); }
    public void setFlash(int channel, int state, int delay) { set("flash", channel + "," + state + "," + delay); }
    public void goToSleep() { set("asleep", true); }
    public void wakeUp() { set("asleep", false); }
    public void resetDevice() { settings.clear(); }
    public boolean openOrCloseAdb(boolean open) { return set("adbOpen", open); }
    public boolean isAdbOpened() { return is("adbOpen"); }
    public void skipAdbConfirm(boolean skip) { set("skipAdbConfirm", skip); }
    public boolean isAdbConfirmSkiped() { return is("skipAdbConfirm"); }
    public boolean setInstallCdromModeOpen(boolean open) { return set("cdrom", open); }
    public boolean isInstallCdromModeOpen() { return is("cdrom"); }
    public boolean setChargeNotLimit(boolean notLimit) { return set("chargeNotLimit", notLimit); }
    public boolean isChargeNotLimit() { return is("chargeNotLimit"); }
}
