/*
 * Silences or resumes other apps' music, either by sending broadcast commands to the stock music
 * service or by holding audio focus. stopMusic records whether music is playing and, only then,
 * takes transient focus with a fresh listener. startMusic releases that focus only when the
 * recorded flag is true, so the two are meant to be called as a pair. requestAudioFocus and
 * abandonAudioFocus are standalone helpers that fetch AudioManager from the app on first use.
 */
package com.minotia.main.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.minotia.MinotiaApp;

public class MusicController {
    private static final String TAG = "MusicControl";

    /** Flag indicating a command to music service. */
    private static final String CMDNAME = "command";

    /** Flag for pausing currently playing music. */
    private static final String CMDPAUSE = "pause";

    /** Flag for starting playback. */
    private static final String CMDPLAY = "play";

    /** 是否停止背景音乐 */
    private boolean musicActive = false;

    /**
     * Created on the first getInstance call.
     */
    private static MusicController instance = null;

    private AudioManager audioManager = null;

    public static MusicController getInstance() {
        if (instance == null) {
            instance = new MusicController();
        }
        return instance;
    }

    public void pauseMusic(Context mContext) {
        Log.d(TAG, "pauseMusic");
        Intent intent = new Intent();
        // Pausing uses the ".pause" action. resetMusic instead uses the base action with a "play"
        // command extra.
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra(CMDNAME, CMDPAUSE);
        mContext.sendBroadcast(intent);
    }

    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType) {
        if (audioManager == null) {
            audioManager = (AudioManager) MinotiaApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            Log.e(TAG, "AudioManager Service is null");
        } else {
            // On API 26+ a new AudioFocusRequest wrapping the listener is abandoned. The
            // streamType argument is not used in this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(listener)
                        .build();
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(listener);
            }
            Log.d(TAG, "abandonAudioFocus ");
        }
    }

    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int flags) {
        if (audioManager == null) {
            audioManager = (AudioManager) MinotiaApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            Log.e(TAG, "AudioManager Service is null");
        } else {
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // flags is used as the focus gain type, which is what the log calls durationHint.
                // On API 26+ streamType is not applied. The result is only logged.
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(flags)
                        .setOnAudioFocusChangeListener(listener)
                        .build();
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(listener, streamType, flags);
            }
            Log.d(TAG, "requestAudioFocus streamType=" + streamType + " durationHint=" + flags + " result=" + result);
        }
    }

    public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "focusChange=" + focusChange);
        }
    }

    private AudioFocusListener focusListener;

    public void stopMusic() {
        Log.d(TAG, "stopMusic--vIsActive:" + musicActive);
        Context context = MinotiaApp.getInstance();
        // AudioManager is fetched again on every call and replaces the cached one used by the
        // other methods.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        musicActive = audioManager.isMusicActive();
        // Each call replaces the listener. startMusic abandons focus for the listener from the
        // most recent stopMusic.
        focusListener = this.new AudioFocusListener();
        if (musicActive) {
            int result = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "requestAudioFocus successfully.");
            } else {
                Log.d(TAG, "requestAudioFocus failed.");
            }
        }
    }

    public void resetMusic(Context mContext) {
        Log.d(TAG, "resetMusic");
        Intent intent = new Intent();
        intent.setAction("com.android.music.musicservicecommand");
        intent.putExtra(CMDNAME, CMDPLAY);
        mContext.sendBroadcast(intent);
    }

    public void startMusic() {
        Log.d(TAG, "startMusic--vIsActive:" + musicActive);
        if (musicActive) {
            // musicActive still holds the value from the last stopMusic and is not reset here.
            // Repeated startMusic calls therefore abandon focus again each time.
            audioManager.abandonAudioFocus(focusListener);
        }
    }


}
