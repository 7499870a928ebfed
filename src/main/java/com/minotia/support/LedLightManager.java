/*
 * Lights the device LEDs from call-state callbacks. The manager registers itself with
 * CallController2 as it is built, turns LED1 on when speaking and LED2 on when listening, and
 * turns off the one that matches the state being left when an idle or default callback arrives. On
 * the Telo580 and Telo590 it also shows the light through a system notification with the fixed id
 * 100, which is canceled before each new post and on every turn-off.
 */
package com.minotia.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.cyvolio.config.LedConfig;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;

/**
 * LED管理器 监听callController2 改变灯状态
 *
 */
public class LedLightManager implements CallListeners.StateListener {

	private Context context;

	private NotificationManager notificationManager;

	public LedLightManager(Context context){
		this.context = context;
		notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registration happens inside the constructor, so callbacks can arrive as soon as it
		// returns.
		CallController2.getInstance().addStateListener(this);
	}

	private void turnOnRedLed() {
		Log.d("LedLightManager", "xyz---ledRed: ");
		LedConfig ledConfig = new LedConfig(context);
		ledConfig.turnOnLed1();
		if (DeviceInfo.getInstance().isTelo580() || DeviceInfo.getInstance().isTelo590()) {
			// 0xFFFF0000 is opaque red in ARGB. An on-time of 1 ms with an off-time of 0 ms asks
			// for a steady light with no blinking.
			showLedNotification(0xFFFF0000,1,0);
		}
	}

	private void turnOnGreenLed(){
		LedConfig ledConfig = new LedConfig(context);
		ledConfig.turnOnLed2();
		if (DeviceInfo.getInstance().isTelo580() || DeviceInfo.getInstance().isTelo590()) {
			// Same steady-light timing as the red case, with opaque green 0xFF00FF00.
			showLedNotification(0xFF00FF00,1,0);
		}
	}

	/**
	 * state is the ordinal of the state being left. Leaving LTESPEAK turns LED1 off and leaving
	 * LTELISTEN turns LED2 off. Any other previous state leaves both LEDs unchanged, but on the
	 * two models the notification is still canceled.
	 */
	private void updateLedForCallState(int state){
		LedConfig ledConfig = new LedConfig(context);
		if(state == CallStates.Status.LTESPEAK.ordinal()){
			ledConfig.turnOffLed1();
		}else if(state == CallStates.Status.LTELISTEN.ordinal()){
			ledConfig.turnOffLed2();
		}
		if (DeviceInfo.getInstance().isTelo580() || DeviceInfo.getInstance().isTelo590()) {
			notificationManager.cancel(100);
		}
	}

	@Override
	public void onIdle(int prevCallState, CallRecord2 callRecord) {
		updateLedForCallState(prevCallState);
	}
	@Override
	public void onWaiting(CallRecord2 callRecord) {
	}
	@Override
	public void onSpeak(int prevCallState, CallRecord2 callRecord) {
		turnOnRedLed();
	}
	@Override
	public void onConnect(CallRecord2 callRecord) {
	}
	@Override
	public void onListen(int prevCallState, CallRecord2 callRecord) {
		Log.d("LedLightManager", "xyz---ledgreen: ");
		turnOnGreenLed();
	}
	@Override
	public void onDefault(int prevCallState, CallRecord2 callRecord) {
		updateLedForCallState(prevCallState);
	}


	private void showLedNotification(int ledARGB, int ledOnMS, int ledOffMS) {
		Log.d("LedLightManager","ledNotification ledARGB: " + ledARGB
				+ ", ledOnMS: " + ledOnMS + ", ledOffMS: " + ledOffMS);
		// Canceling id 100 first replaces any earlier color, so switching from speak to listen
		// leaves only one light notification.
		notificationManager.cancel(100);
		Notification notification = new Notification();
		notification.ledARGB = ledARGB;
		notification.ledOnMS = ledOnMS;
		notification.ledOffMS = ledOffMS;
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(100, notification);
	}
}
