/*
 * Runs a callback repeatedly at a fixed interval. In RT_NORMAL mode it uses delayed messages to
 * itself (what 0); in RT_WAKEUP mode a repeating WakeupAlarm posts what 1 back to it. Each tick
 * checks the optional condition, runs the callback only when the condition allows, and schedules
 * the next tick either way. handleMessage ignores ticks that arrive while stopped.
 */
package com.cyvolio.minotia.system.handler;

import android.os.Message;

public class TickHandler extends ContextHandler {

	public interface TickCondition{public boolean canStartNext();};
	public interface TickCallback{public void onTick2();};
	public enum TickType {TT_DELAY,TT_IMMEDIATE} // DELAY：先延时 IMMEDIATE：立即执行
	public enum TickMode {RT_NORMAL, RT_WAKEUP} // NORMAL：普通 WAKEUP：唤醒
	
	private TickCallback callback;
	private boolean started = false;
	private long interval=0;
	private TickType type;
	private TickCondition condition;

	private TickMode mode;
	private WakeupAlarm alarmWaker;

	public TickHandler(TickType type, TickMode mode, long interval, TickCallback callback, TickCondition condition) {
		this.type = type;
		this.mode = mode;
		this.interval = interval;
		this.callback = callback;
		this.condition = condition;
		if (mode == TickMode.RT_WAKEUP) {
			// The alarm is built once with the constructor's interval; message 1 is the template
			// it copies on each firing.
			alarmWaker = new WakeupAlarm(getContext(), WakeupAlarm.AlarmType.AT_Repeat, interval, obtainMessage(1));
		}
	}
	
	private void runTick()
	{
		// A null condition means always run; otherwise canStartNext decides, and false skips this
		// tick but still reschedules.
		boolean canStartNext = condition != null && condition.canStartNext();

		if (condition == null || canStartNext) {
			if(callback != null){
				log2("beginRequest()..., onTick()");
				callback.onTick2();
			}
		}else{
			log2("checkCallback:" + condition + ",canStartNext:" + canStartNext);
		}
		
		//安排下一次tick
		startTicking();
	}
	
	private void  stopTicking()
	{
		if(mode == TickMode.RT_NORMAL){
			log2("stop tick ..., RT_NORMAL");
			removeMessages(0);
			
		}else if(mode == TickMode.RT_WAKEUP){
			log2("stop tick ..., RT_WAKEUP");
			alarmWaker.stop();
		}
	}
	
	private void startTicking()
	{
		if(mode == TickMode.RT_NORMAL){
			log2("start tick ..., RT_NORMAL");
			// Each RT_NORMAL tick posts only the next one, so the period is the interval plus the
			// time the callback takes to run.
			sendEmptyMessageDelayed(0, interval);
			
		}else if(mode == TickMode.RT_WAKEUP){
			log2("start tick ..., RT_WAKEUP");
			// Returns at once if the alarm is already started, so a repeating alarm keeps its own
			// schedule across ticks.
			alarmWaker.start();
		}
	}
	
	public synchronized void setInterval(long _interval) {
		if(interval != _interval){
			
			boolean started = isStarted();
			if(started){
				stopTicking();
			}
			
			interval = _interval;
			if(started){
				startTicking();
			}
		}
	}
	
	public synchronized boolean isStarted()
	{
		return started;
	}
	
	public synchronized void start()
	{
		log2("start tick... as " + interval + ",started:" + started + ",mTickCallback:" + callback);
		if(!started)
		{
			started = true;
			// TT_IMMEDIATE runs the first tick on the calling thread; later ticks arrive on the
			// handler's looper.
			if(type.equals(TickType.TT_IMMEDIATE)){			
				runTick();
			}else{
				startTicking();
			}
		}else
		{
			// Calling start while already running cancels the pending tick and begins a fresh
			// cycle, which runs at once for TT_IMMEDIATE.
			stopTicking();
			if(type.equals(TickType.TT_IMMEDIATE)){
				runTick();
			}else{
				startTicking();
			}
		}
		
	}

	public synchronized void stop() {
		log2("stop tick... as " + interval + ",started:" + started+ ",mTickCallback:" + callback);
		if (started) {
			stopTicking();
			started = false;
		}
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		
		log2("handleMessage " + msg.what + ",timeinterval:" + interval + ",started:" + started + ",mTickCallback:" + callback);
		switch(msg.what)
		{
		case 0: // RT_NORMAL模式下的延时消息
			if(isStarted()){
				runTick();
			}
			break;
		case 1:
			if(isStarted()){
				runTick();
			}
			break;
		default:
			break;
		}
	
	}
}
