/*
 * Declares the device-control operations (radios, USB modes, LEDs, camera, microphone, power,
 * clock, locking) that a platform implementation must provide, and holds one shared instance of
 * such an implementation. The static factories fill the shared field mInstance on their first call
 * and return it unchanged afterwards. As a result, the platform argument only matters on the first
 * call to getInstance(int, Context): once any factory has run, later calls get the same object
 * whatever platform they pass.
 */
package com.bramelio.devicemanager;

import android.content.Context;

public abstract class DeviceManager {
	
	/**
	 * The four microphone indexes are 0 to 3. H1Device declares the same names with the same
	 * values, and those hide these when read through H1Device.
	 */
	public static final int MIC_INDEX_MAIN = 0;
	public static final int MIC_INDEX_SUB = 1;
	public static final int MIC_INDEX_MEDIA = 2;	
	public static final int MIC_INDEX_DUAL = 3;
	
	/**
	 * Shared by both factories and public, so code that assigns it directly also changes what
	 * later getInstance calls return. H1Device keeps its own separate field of the same name.
	 */
	public static DeviceManager mInstance = null;
	
	/**
	 * Never consults a platform: while the field is null it always picks the H1Device singleton,
	 * and that choice then sticks for later calls to getInstance(int, Context) too.
	 */
	public static DeviceManager getInstance() {
		if (mInstance == null) {
			mInstance = H1Device.getInstance_2();
		}
		return mInstance;
	}
	
	/**
	 * Platform 1 and every value other than 3 select H1Device; only 3 selects H3Device, which is
	 * the only path that uses the Context. Example: getInstance(3, ctx) after an earlier
	 * getInstance() still returns the H1Device object, because the null check fails.
	 */
	public static DeviceManager getInstance(int platform, Context con) {
		if (mInstance == null) {
			switch (platform) {
				case 1:
					mInstance = H1Device.getInstance_2();
					break;
					
				case 3:
					mInstance = H3Device.getInstance(con);
					break;
					
				default:
					mInstance = H1Device.getInstance_2();
					break;
			}
		}
		return mInstance;
	}
	
	/**
	 * 
	 * @Description:禁用MTP
	 * @param openOrclose
	 */
	public abstract boolean enableMtp(boolean openOrclose);
	public abstract boolean enableAdb(boolean openOrclose);
	
	public abstract void destroyDevice();
	
	public abstract long getBootTime();
	
	public abstract int getCameraMode();
	
	/**
	 * 
	 * @Description: 得到LED当前的颜色
	 */
	public abstract int getLedColor();
	
	public abstract int getLedStatus();
	
	public abstract int getMicrophoneChannel();
	
	public abstract void goToSleep();
	
	public abstract boolean isAdbConfirmSkiped();
	
	public abstract boolean isAdbEnable();
	
	public abstract boolean isAdbOpened();
	public abstract boolean isMtpEnable();
	public abstract boolean isMtpbOpened();
	
	public abstract boolean isAirplaneModeOn();
	
	public abstract boolean isBluetoothEnabled();
	
	public abstract boolean isCameraEnabled();
	
	/**
	 * 
	 * @Description:是否打开了连接外置存储卡
	 */
	public abstract boolean isInstallCdromModeOpen();
	
	/**
	 * 
	 * @Description: 是否打开了连接外置U盘
	 */
	public abstract boolean isUdiskOpened();
	
	public abstract boolean isChargeNotLimit();
	
	public abstract boolean isGPSEnabled();
	
	public abstract boolean isIRCutEnabled();
	
	public abstract boolean isInfraredOpen();
	
	public abstract boolean isJustCloseBacklightWhenSleep();
	
	public abstract boolean isLaserLightEnabled();
	
	public abstract boolean isSystemUIPanelDragDownEnable();
	
	public abstract boolean isWifiEnabled();
	
	public abstract boolean justCloseBacklightWhenSleep(boolean enable);

	public abstract boolean lockDevice();
	
	/**
	 * 
	 * @Description: 禁用MTP或者打开MTP 返回的true代表成功 false代表失败，open为ture时打开mtp。
	 */
	public abstract boolean openOrCloseMtp(boolean open);
	
	/**
	 * 
	 * @Description: 禁用ADB或者打开ADB 返回的true代表成功 false代表失败，open为ture时打开adb。
	 */
	public abstract boolean openOrCloseAdb(boolean open);
	
	/**
	 * 
	 * @Description:连接外置存储卡
	 */
	public abstract boolean setInstallCdromModeOpen(boolean open);
	
	/**
	 * 
	 * @Description:连接外置U盘或者断开 ，open传入的是：ture为连接，false为断开
	 */
	public abstract boolean openOrCloseUisk(boolean open);
	
	public abstract void resetDevice();
	
	public abstract void setAirplaneModeOn(boolean openOrClose);
	
	/**
	 * 
	 * @Description: 打开 或者禁用蓝牙
	 * @return true 成功，false失败
	 */
	public abstract boolean setBluetoothEnabled(boolean enable);
	
	public abstract boolean setCameraEnabled(boolean enable);
	
	public abstract boolean setCameraMode(int mode);
	
	public abstract boolean setChargeNotLimit(boolean openOrClose);

	public abstract void setFlash(int flash, int duration, int brightness);
	
	public abstract boolean setGPSEnabled(boolean enable);
	
	public abstract boolean setIRCutEnabled(boolean openOrClose);
	
	public abstract boolean setInfraredBrightness(int brightness);
	
	public abstract boolean setLaserLightEnabled(boolean enable);
	
	public abstract boolean setLedColor(int color, boolean open);
	
	public abstract void setPasswordQuality(int PASSWORD_QUALITY);
	
	public abstract void setSystemLedEnabled(boolean openOrClose);
	
	public abstract boolean setSystemUIPanelDragDownEnable(boolean enable);
	
	public abstract void setTime(long time);
	
	public abstract boolean setWifiEnabled(boolean enable);
	
	public abstract void shutdown(boolean confirm);
	
	/**
	 * 
	 * @Description: 跳过按监视器确认
	 * @param open 传入ture就是跳过
	 */
	public abstract void skipAdbConfirm(boolean open);
	
	/**
	 * 
	 * @Description: 检测到usb外置的时候是否需要先确认 才执行接入拨出动作
	 * @param open
	 */
	public abstract boolean skipExteranlCameraConfirm(boolean open);
	
	public abstract boolean switchMicrophone(int mic);
	
	public abstract boolean unlockDevice();
	
	public abstract void wakeUp();
	
}
