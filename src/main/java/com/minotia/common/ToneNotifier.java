/*
 * Plays short tones on a ToneGenerator using a dedicated HandlerThread. Floor changes and call end
 * are posted as messages and played on that thread, while stopRinger and playFloorBusyTone act
 * directly on the caller's thread. The generator is created once in the constructor, on the music
 * or voice-call stream depending on a device feature. If creation throws, it stays null, and then
 * every play path logs and returns. A single lazily created instance is reached through
 * getInstance with the application context.
 */
package com.minotia.common;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.cyvolio.model.DeviceInfo;

public class ToneNotifier {
	private Handler handler;
	private Context context;
	private Looper looper;
	/**
	 * The stream is chosen once, when the class loads.
	 */
	private static final int toneStream = DeviceInfo.getInstance().isFeatureH() ?
			AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
	private ToneGenerator toneGenerator = null;
	private final Object lock = new Object();
	private boolean stopped = false;
	
	private ToneNotifier(Context context) {
		this.context = context;
		HandlerThread thread = new HandlerThread("PlayToneThread");
		thread.start();
		// The lock guards creation here and is also held while queueing messages and stopping a
		// tone.
		synchronized (lock) {
			if (toneGenerator == null) {
				try {
					// ToneGenerator volume is a percentage of the stream maximum, so either 30 or
					// 60.
					int volume = DeviceInfo.getInstance().isFeatureF() ? 30 : 60;
					toneGenerator = new ToneGenerator(toneStream, volume);
				} catch (RuntimeException e) {
					toneGenerator = null;
				}
			}
		}

		looper = thread.getLooper();
		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TONE_FLOORS_CHANGED:
					if (toneGenerator == null) {
					    Log.e("GotaNotifier", "" +
								"TONE_FLOORS_CHANGED ToneGenerator obj is null return");
						return;
					}
					int playToneType;
					// sendFloorTone always boxes a boolean, so the null branch with its third tone
					// type is reached only by messages built elsewhere.
					Boolean isFloorActive = (Boolean)msg.obj;
					if (isFloorActive != null) {
						if (isFloorActive)
							playToneType = 92;
						else
							playToneType = 27;
					} else {
						playToneType = 17;
					}

					Log.d("GotaNotifier", "play tone type " + playToneType);
					// Each tone played from the handler lasts 200 ms, and a new startTone replaces
					// one still sounding.
					toneGenerator.startTone(playToneType, 200);
					break;
				case TONE_CALL_END:
					if (toneGenerator == null) {
					    Log.e("GotaNotifier",
								"TONE_CALL_END ToneGenerator obj is null return");
						return;
					}
					toneGenerator.startTone(18,
							200);
					break;
				default:
					break;
				}
			}
		};
		
		notificationManager = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		categoryName = this.context.getString(R.string.app_notfiy_category);
	}

    /**
     * Lazily creates the instance on first use; the context passed in is used only by that first
     * call.
     */
    private static class InstanceHolder {
        private static ToneNotifier instance;

        public static ToneNotifier getInstance(Context context) {
            if (instance == null) {
                instance = new ToneNotifier(context);
            }
            return instance;
        }
    }
    
    public static ToneNotifier getInstance() {
        return InstanceHolder.getInstance(MinotiaApp.getGlobalContext());
    }
	
	private static final int TONE_FLOORS_CHANGED = 1;
	private static final int TONE_CALL_END = 0;
	
	/**
	 * When this DeviceInfo check holds, the floor tone is queued 100 ms later; otherwise it is
	 * queued at once.
	 */
	private void sendFloorTone(boolean isFloorActive) {
		synchronized (lock) {
			if (DeviceInfo.getInstance().isNeedsSpecialHandling())
				handler.sendMessageDelayed(handler.obtainMessage(TONE_FLOORS_CHANGED, isFloorActive), 100);
			else
				handler.sendMessage(handler.obtainMessage(TONE_FLOORS_CHANGED, isFloorActive));
		}
	}
	
	public void playFloorTone(long startTime, boolean isFloorActive) {
		sendFloorTone(isFloorActive);
	}
	
	/**
	 * Stops a floor tone that is still sounding.
	 */
	public void stopRinger() {
		synchronized (lock) {
			if (toneGenerator != null) {
				toneGenerator.stopTone();
			}
		}
	}

	/**
	 * Only queues the request; the tone plays on the tone thread after any messages queued before
	 * it.
	 */
	public void playCallEndTone() {
		synchronized (lock) {
			handler.sendEmptyMessage(TONE_CALL_END);
		}
	}
	
    private String categoryName;
    private NotificationManager notificationManager;
    /**
     * Plays on the caller's thread for 100 ms, not through the handler.
     */
    public void playFloorBusyTone() {
        if (toneGenerator == null) {
            Log.e("GotaNotifier",
                    "playFloorBusyTone ToneGenerator obj is null return");
            return;
        }
        Log.e("GotaNotifier", "playFloorBusyTone");
        toneGenerator.startTone(17, 100);
    }

}
