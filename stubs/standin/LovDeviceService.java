// Stand-in for the H1 vendor device service behind ILovService (found by LovUtility under LovUtility.SERVICE_NAME): a device, so it keeps each setting it is given and answers it back.
package standin;

import android.os.SystemClock;

import com.bramelio.devicemanager.ILovService;

import java.util.HashMap;
import java.util.Map;

public class LovDeviceService extends ILovService.Stub {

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

    @Override public void destroyDevice() { settings.clear(); set("destroyed", true); }
    @Override public boolean enableAdb(boolean enable) { return set("adbEnable", enable); }
    @Override public boolean enableMtp(boolean enable) { return set("mtpEnable", enable); }
    @Override public long getBootTime() { return System.currentTimeMillis() - SystemClock.elapsedRealtime(); }
    @Override public int getCameraMode() { return number("cameraMode"); }
    @Override public int getLedColor() { return number("ledColor"); }
    @Override public int getLedStatus() { return number("ledStatus"); }
    @Override public int getMicrophoneChannel() { return number("microphone"); }
    @Override public void goToSleep() { set("asleep", true); }
    @Override public boolean isAdbConfirmSkiped() { return is("skipAdbConfirm"); }
    @Override public boolean isAdbEnable() { return is("adbEnable"); }
    @Override public boolean isAdbOpened() { return is("adbOpen"); }
    @Override public boolean isAirplaneModeOn() { return is("airplane"); }
    @Override public boolean isBluetoothEnabled() { return is("bluetooth"); }
    @Override public boolean isCameraEnabled() { return is("camera"); }
    @Override public boolean isChargeNotLimit() { return is("chargeNotLimit"); }
    @Override public boolean isGPSEnabled() { return is("gps"); }
    @Override public boolean isIRCutEnabled() { return is("irCut"); }
    @Override public boolean isInfraredOpen() { return number("infraredBrightness") > 0; }
    @Override public boolean isInstallCdromModeOpen() { return is("cdrom"); }
    @Override public boolean isJustCloseBacklightWhenSleep() { return is("backlightOnlyWhenSleep"); }
    @Override public boolean isLaserLightEnabled() { return is("laser"); }
    @Override public boolean isMtpEnable() { return is("mtpEnable"); }
    @Override public boolean isMtpbOpened() { return is("mtpOpen"); }
    @Override public boolean isSystemUIPanelDragDownEnable() { return is("dragDown"); }
    @Override public boolean isUdiskOpened() { return is("usbDisk"); }
    @Override public boolean isWifiEnabled() { return is("wifi"); }
    @Override public boolean justCloseBacklightWhenSleep(boolean enable) { return set("backlightOnlyWhenSleep", enable); }
    @Override public boolean lockDevice() { return set("locked", true); }
    @Override public boolean openOrCloseAdb(boolean open) { return set("adbOpen", open); }
    @Override public boolean openOrCloseMtp(boolean open) { return set("mtpOpen", open); }
    @Override public boolean openOrCloseUisk(boolean open) { return set("usbDisk", open); }
    @Override public void resetDevice() { settings.clear(); }
    @Override public void setAirplaneModeOn(boolean on) { set("airplane", on); }
    @Override public boolean setBluetoothEnabled(boolean enable) { return set("bluetooth", enable); }
    @Override public boolean setCameraEnabled(boolean enable) { return set("camera", enable); }
    @Override public boolean setCameraMode(int mode) { return set("cameraMode", mode); }
    @Override public boolean setChargeNotLimit(boolean notLimit) { return set("chargeNotLimit", notLimit); }
    @Override public void setFlash(int mode, int color, int flickerMs) { set("flash", mode + "," + color + "," + flickerMs); }
    @Override public boolean setGPSEnabled(boolean enable) { return set("gps", enable); }
    @Override public boolean setIRCutEnabled(boolean enable) { return set("irCut", enable); }
    @Override public boolean setInfraredBrightness(int brightness) { return set("infraredBrightness", brightness); }
    @Override public boolean setInstallCdromModeOpen(boolean open) { return set("cdrom", open); }
    @Override public boolean setLaserLightEnabled(boolean enable) { return set("laser", enable); }
    @Override public boolean setLedColor(int mode, boolean flicker) { set("ledColor", mode); return set("ledStatus", flicker ? 2 : 1); }
    @Override public void setPasswordQuality(int quality) { set("passwordQuality", quality); }
    @Override public void setSystemLedEnabled(boolean enable) { set("systemLed", enable); }
    @Override public boolean setSystemUIPanelDragDownEnable(boolean enable) { return set("dragDown", enable); }
    @Override public void setTime(long time) { set("time", time); }
    @Override public boolean setWifiEnabled(boolean enable) { return set("wifi", enable); }
    @Override public void shutdown(boolean reboot) { set(reboot ? "reboot" : "shutdown", true); }
    @Override public void skipAdbConfirm(boolean skip) { set("skipAdbConfirm", skip); }
    @Override public boolean skipExteranlCameraConfirm(boolean skip) { return set("skipCameraConfirm", skip); }
    @Override public boolean switchMicrophone(int channel) { return set("microphone", channel); }
    @Override public boolean unlockDevice() { return set("locked", false); }
    @Override public void wakeUp() { set("asleep", false); }
}
