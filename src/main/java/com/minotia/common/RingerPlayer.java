/*
 * Plays the system ringtone or a tone asset through one shared MediaPlayer, optionally with a
 * repeating vibration. setTypes picks the stream and tone and queues a message that stops any
 * active ringing and loads the new source. postStartRinger queues prepare-and-start, and
 * postStopRinger queues teardown. All three go through one Handler, so the work runs in order on
 * its looper, and a pending copy of the same message is removed first. The ring stream switches
 * the audio mode to ringtone through BluetoothHelper, and stopping switches it back to normal.
 */
package com.minotia.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.cyvolio.model.BluetoothHelper;

import java.io.IOException;
import java.util.Locale;

public class RingerPlayer {
	
	public enum RingerType {
		GOTA_RINGER_TYPE_DEFAULT,               /**< default */
	    GOTA_RINGER_TYPE_MO_RINGBACK,
	    GOTA_RINGER_TYPE_USER_POWER_OFF,        /**< the called party is powered off */
	    GOTA_RINGER_TYPE_USER_CANNOT_CONN,      /**< the called party cannot be connected */
	    GOTA_RINGER_TYPE_USER_BUSY,             /**< the called party is busy */
	    GOTA_RINGER_TYPE_USER_NOT_EXIST,        /**< the called party does not exist */
	    GOTA_RINGER_TYPE_NO_AUTHENTICATION,     /**< no authentication */
	}
	
	public enum StreamType {
		GOTA_STREAM_TYPE_DEFAULT,    //do not modify audio mode
		GOTA_STREAM_TYPE_RING,
		// for future use
		GOTA_STREAM_TYPE_VOICE_CALL,
	}
	
	private static Context context;
	
	private final static String TAG = RingerPlayer.class.getSimpleName();
	
	/**
	 * These types are static and are read on the handler thread when message 0 runs, so setTypes
	 * sets them before queueing that message.
	 */
	private static StreamType streamType   = StreamType.GOTA_STREAM_TYPE_DEFAULT;
	private static RingerType ringerType = RingerType.GOTA_RINGER_TYPE_DEFAULT;

	private static MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private static RingerPlayer instance;
	
	public static RingerPlayer getInstance() {
		if(instance == null){
			instance = new RingerPlayer();
		}
		return instance;
	}

	private RingerPlayer(){
		vibrator = (Vibrator)MinotiaApp.getGlobalContext().getSystemService(
                Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) MinotiaApp.getGlobalContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance.
	 * Message 0 reloads the source, 1 prepares and starts playback, and 2 stops everything.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0://start
				// Stopping first releases the old player and the vibration, so startPlaying
				// creates a new MediaPlayer.
				if(isActive()){
					stopRinger();
				}
				startPlaying();
				break;
			case 1://startRinger
				startRinger();
				break;
			case 2://stop
				stopRinger();
				break;
			}
		}
	};

	 /**
	  * Picks an asset by ringer type and UI language. For example, a non-Chinese locale with
	  * USER_BUSY gives user_busy_en.mp3, and with USER_POWER_OFF it gives user_poweroff_en.wav. A
	  * failed openFd is logged and yields null.
	  */
	 private AssetFileDescriptor getRingerAssetFd(RingerType type){
	    	AssetManager am = MinotiaApp.getGlobalContext().getAssets();
	        boolean bZh = isChinese();
	        String suffix = "";
	        String audioEn = "zh";
	        
	 		if(bZh){
	 			audioEn = "zh";
	 		}else {
	 			audioEn = "en";
	 		}
	        	suffix = ".wav";
	         String fileName = "dudutone.wav";
	         
	        switch(type){
			case GOTA_RINGER_TYPE_MO_RINGBACK:
				fileName = "dudutone"+suffix;
				break;
			case GOTA_RINGER_TYPE_USER_POWER_OFF:
				fileName = "user_poweroff_" + audioEn+suffix;
				break;
			case GOTA_RINGER_TYPE_USER_CANNOT_CONN:
				fileName = "";//没有找到声音源，后面需直接在此添加即可
				break;
			case GOTA_RINGER_TYPE_USER_BUSY:
				fileName = "user_busy_" + audioEn+".mp3";
				break;
			case GOTA_RINGER_TYPE_USER_NOT_EXIST:
				fileName = "";//没有找到声音源，后面需直接在此添加即可
				break;
			case GOTA_RINGER_TYPE_NO_AUTHENTICATION:
				fileName = "";//没有找到声音源，后面需直接在此添加即可
				break;
			default:
				fileName = "dudutone"+suffix;
				break;
			}
			
			AssetFileDescriptor afd = null;
			Log.d(TAG, "getFileAssetDescriptor :"+fileName);
			
				try {
					afd = am.openFd(fileName);
				} catch (IOException e1) {
					e1.printStackTrace();  
				}
			return afd;
		}
	
	private static RingerType getRingerType(){
		return ringerType;
	}
	
	
	/**
	 * Any language code ending in zh counts as Chinese.
	 */
	private boolean isChinese() {
		Locale locale = MinotiaApp.getGlobalContext().getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		return language.endsWith("zh");
	}
	
	
	/**
	 * Vibrates for one second, then sleeps two, giving one second on and one second off in each
	 * cycle. The loop exits once vibrating is cleared or this thread is no longer the current one,
	 * which it notices after its current sleep.
	 */
	private class VibratorThread extends Thread
    {
        @Override
        public void run()
        {
            while (vibrating && vibratorThread == this)
            {
                vibrator.vibrate(1000);
                SystemClock.sleep(1000 + 1000);
            }
        }
    }

	/**
	 * Only sets up the source and looping; playback starts later in startRinger. The player is
	 * created once with both listeners and is reset when reused.
	 */
	private void startPlaying(){
		
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
		}else {
			mediaPlayer.reset();
		}
		
		// The ring stream plays the system default ringtone, switches the audio mode to ringtone
		// and may start vibration; setDataSource failures are only logged.
		if(streamType == StreamType.GOTA_STREAM_TYPE_RING){
			Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			try {
				mediaPlayer.setDataSource(MinotiaApp.getGlobalContext(), ringtone);
				Log.d(TAG, "ringer setDataSource:");
			} catch (Exception e) {
				Log.d(TAG, "ringer Exception:" + e);
			}
			
			//需要切换蓝牙耳机发声
			BluetoothHelper.getInstance(context).setAudioMode(AudioManager.MODE_RINGTONE);
			// At most one vibrator thread runs. A new one starts only after stopRinger clears the
			// field.
			synchronized(this) {
				if (shouldVibrate() && vibratorThread == null) {                     
                    vibrating = true;
                    Log.v(TAG, "start vibratorThread");
                    vibratorThread = new VibratorThread();
                    vibratorThread.start();
                } else {
                    Log.v(TAG, "some error Vibrator will not work");                  
                }
			}
			
		}else if(ringerType == RingerType.GOTA_RINGER_TYPE_MO_RINGBACK){
			AssetFileDescriptor afd = getRingerAssetFd(getRingerType());
			if(afd == null){
				return;
			}	
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		Log.d(TAG, "bbb setAudioStreamType is "+AudioManager.STREAM_RING);
		// Every source plays on the ring stream and loops until stopped.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		mediaPlayer.setLooping(true);
	}
	/**
	 * When playback ends, the source is rebuilt and started again.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			startPlaying();
			startRinger();
		}
	};
	
	/**
	 * Releases and clears the shared player, so the next startPlaying creates a fresh one.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(mediaPlayer != null){
				mediaPlayer.release();
				mediaPlayer = null;
			}
			return false;
		}
	};
	
	/**
	 * If the player is null nothing plays; any exception from prepare or start is logged and
	 * swallowed.
	 */
	private void startRinger(){
		try {
			if(mediaPlayer != null){
				mediaPlayer.prepare();     //播放过准备要在播放前调用
				mediaPlayer.start();
			}
			Log.d(TAG,"ui bbb startRinger()");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Vibrator vibrator;    
    volatile boolean vibrating;
    VibratorThread vibratorThread;
	
	/**
	 * Releases the player so the next start builds a new one. It stops vibration by clearing
	 * vibratorThread under the same lock startPlaying uses, and returns the audio mode to normal
	 * only if it is still ringtone.
	 */
	private void stopRinger(){
		if(mediaPlayer != null){
			try {
				mediaPlayer.stop();
				Log.d(TAG,"ui bbb stopRinger()");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;

		}
		synchronized(this) {
			if(vibratorThread != null) {
				vibrating = false;
				vibratorThread = null;
				vibrator.cancel();
			}
		}
		Log.v(TAG,"stopRinger get mode= "+audioManager.getMode());
		if(audioManager.getMode() == AudioManager.MODE_RINGTONE) {
			BluetoothHelper.getInstance(context).setAudioMode(AudioManager.MODE_NORMAL);
		}
		
		Log.v(TAG,"stopRinger audioManager.getMode: "+audioManager.getMode());
	}

	private boolean isVibrating() {
		synchronized (this) {
			if (vibratorThread != null) {               
               return true;
            }else{
                return false;
            }
		}
	}

	private boolean isPlaying(){
		boolean isPlaying = false;
		
		if(mediaPlayer != null){
			try{
				isPlaying = mediaPlayer.isPlaying();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
		}
		
		return isPlaying;
	}
	
	private  boolean isActive() {
		return isPlaying() || isVibrating();
	}
	
	private  boolean isVibrateWhenRinging() {
		Context context = MinotiaApp.getGlobalContext();
		Vibrator vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        boolean bet=false;
		
		if (vibrator != null && vibrator.hasVibrator()) {
				bet=(Settings.System.getInt(context.getContentResolver(),
		        Settings.System.VIBRATE_WHEN_RINGING, 0) != 0);
		    Log.v(TAG, "getVibrateWhenRinging bet is "+bet);
	 		return bet;
		}else {
			Log.v(TAG, "getVibrateWhenRinging return false");
			return false;
		}
	}


	/**
	 * With vibrate-when-ringing on, the phone vibrates unless the ringer is silent; with it off,
	 * it vibrates only in vibrate mode. For example, normal ringer mode with the setting off gives
	 * false.
	 */
	private  boolean shouldVibrate() {
		boolean bet=true;
		int ringerMode = 0;
		
	   AudioManager audioManager = (AudioManager) MinotiaApp.getGlobalContext().getSystemService(Context.AUDIO_SERVICE);
	   ringerMode = audioManager.getRingerMode();
		
		if (isVibrateWhenRinging()) {
			if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
				//如果是静音模式 并且没有振动 这走静音模式]
				bet = false;
			} else {
				//如果不是静音模式并且没有振动，走正常模式
				bet=true;
			}
			Log.v(TAG, "shouldVibrate bet is " + bet);
			
		} else {
			if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
				bet = false;
			} else {
				bet=true;
			}
			Log.v(TAG, "shouldVibrate bet is " + bet);
			
		}
		return bet;
	}

	public  void setRingerType(RingerType type) {
		ringerType = type;
	}
	
	public  void setStreamType(StreamType type) {
		streamType = type;
	}
	
	/**
	 * Removing pending start messages collapses rapid calls into one reload that uses the latest
	 * types.
	 */
	public  void setTypes(StreamType stream, RingerType ringer) {
		synchronized (this) {
			//在设置新的音效前先清除老的通知消息
			handler.removeMessages(0);
			setStreamType(stream);
			setRingerType(ringer);
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Message 0 only loads the source, so playback begins only after this message runs.
	 */
	public void postStartRinger(){
		synchronized (this) {
			//在播放新的recordfile前，先清除老的通知消息
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}
	
	public void postStopRinger(){
		synchronized (this) {
			//在停止老的recordfile前，先清除老的通知消息
			handler.removeMessages(2);
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Falls back to 2 when no AudioManager was obtained.
	 */
	public int getRingerMode() {
	    int mode = 2;
	    if (audioManager != null) {
	        mode = audioManager.getRingerMode();
	    }
		Log.v(TAG, "--getRingerMode--" + "mode:" + mode);
		return mode;   
	}
	
}
