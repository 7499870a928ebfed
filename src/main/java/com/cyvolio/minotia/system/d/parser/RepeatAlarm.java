/*
 * Schedules a wake-up broadcast for one action, interval ms ahead, and delivers it to a
 * caller-supplied receiver. The constructor registers that receiver and builds the matching
 * broadcast PendingIntent. startAlarm arms it from the current elapsed realtime, stopAlarm cancels
 * it, and unregister detaches the receiver once the owner is done.
 */
package com.cyvolio.minotia.system.d.parser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import org.linphone.compatibility.Compatibility;

public class RepeatAlarm {
    private BroadcastReceiver receiver = null;
    private Context context = null;
    private long intervalMs = 0;
    private final String logTag = "RepeatAlarm";
    private String action = null;
    private AlarmManager alarmManager = null;
    private PendingIntent alarmIntent = null;
    private boolean started = false;

    public RepeatAlarm(Context c, long interval, BroadcastReceiver r, String action){
        context = c;
        receiver = r;
        intervalMs = interval;
        this.action = action;
        Log.d(logTag, "new RepeateAlarm action = " + action );
        IntentFilter filter = new IntentFilter(this.action);
        if(context!=null){
            context.registerReceiver(receiver, filter);
        }
        alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

        Intent intent = new Intent(this.action, null);
        // Request code 0 and the action are the only distinguishing parts. Android treats equal
        // intents as one PendingIntent, so instances on the same action arm and cancel the same
        // alarm.
        alarmIntent =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startAlarm(){
        Log.d(logTag, "startRepeateAlarm action = " + action + " mStartFlag=" + started);
        if(context!=null){
            started = true;
            // Elapsed realtime keeps counting during sleep, and the WAKEUP type wakes the device
            // when the time arrives.
            long triggerAtTime = SystemClock.elapsedRealtime() + intervalMs;
            Compatibility.setAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, alarmIntent);
        }
    }

    public void resetInterval(long time){
        Log.d(logTag, "resetInterVal action = " + action + ", interVal = " + time + " mStartFlag = " + started);
        // With the same interval while running, this does nothing and the pending trigger time
        // stays. Otherwise the alarm restarts counting from now.
        if(intervalMs!=time||!started) {
            stopAlarm();
            intervalMs = time;
            startAlarm();
        }
    }

    public void stopAlarm(){
        Log.d(logTag, "stopRepeateAlarm action = " + action + " mStartFlag = "+started);
        if(alarmManager!=null){
            if(started){
                alarmManager.cancel(alarmIntent);
            }
        }
        started = false;
    }

    public void unregister(){
        if(context!=null){
            try{
                context.unregisterReceiver(receiver);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
    }
}
