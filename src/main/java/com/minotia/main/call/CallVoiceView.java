/*
 * A call-screen panel with a speaker toggle and a mic-mute toggle, hidden until a call-state
 * callback shows it. Each state callback records callState, sets visibility and may reset the
 * speaker flag through updateSoundState2. onTypeChanged stores headsetState, which decides whether
 * the speaker may be switched on and also drives AudioManager speakerphone routing. Clicks flip
 * the speaker flag, or toggle mic mute through MediaManager and swap the mic icon to match.
 */
package com.minotia.main.call;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minotia.R;
import com.minotia.common.NotifyManager;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.call.MediaManager;

public class CallVoiceView extends RelativeLayout implements View.OnClickListener, NotifyManager.TypeListener, CallListeners.StateListener {

    private ViewGroup voiceContainer;
    private ViewGroup micContainer;
    private ImageView speakerIcon;
    private ImageView micMuteIcon;
    private AudioManager mAudioManager = null;
    private CallStates.Status callState = CallStates.Status.UNDEFINE;
    /**
     * The last value passed to onTypeChanged. Only 0 and 1 trigger any action, and it starts at 0
     * until the first callback.
     */
    private int headsetState;
    private boolean speakerOn = false;
    private boolean micMuted = false;
    private View.OnKeyListener keyListener;

    public CallVoiceView(Context context) {
        this(context, null);
    }

    public CallVoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallVoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View laytout;
        if (DeviceInfo.getInstance().isVariantA()) {
            laytout = layoutInflater.inflate(R.layout.call_voice_view, null, false);
        } else {
            laytout = layoutInflater.inflate(R.layout.call_voice_view, null, false);
        }
        voiceContainer = (ViewGroup) laytout.findViewById(R.id.call_voice);
        micContainer = (ViewGroup) laytout.findViewById(R.id.call_mic);
        speakerIcon = (ImageView) laytout.findViewById(R.id.sound_speaker);
        micMuteIcon = (ImageView) laytout.findViewById(R.id.mic_mute);
        voiceContainer.setOnClickListener(this);
        micContainer.setOnClickListener(this);

        Log.d("CallVoiceView",  " onCreate... ");
        // The state and type listeners are registered only when isSupportedPhone is false.
        // Otherwise no callback here ever runs, and the view keeps the GONE state set below.
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            CallController2.getInstance().addStateListener(this);
            NotifyManager.getInstance().addTypeListener(this);
        }
        setVisibility(View.GONE);
        addView(laytout);
    }

    @Override
    public void onIdle(int channel, CallRecord2 record) {
        callState = CallStates.Status.LTEIDLE;
        Log.d("CallVoiceView", "onFloorIdleStatus");
        micContainer.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onWaiting(CallRecord2 record) {
        Log.d("CallVoiceView", "onWaitingStatus");
        callState = CallStates.Status.LTEWAITING;
        setVisibility(View.VISIBLE);
        // Only callMode 3 reveals the mic toggle while waiting. Other modes leave the mic
        // container as it was.
        if (record.callMode == 3) {
            micContainer.setVisibility(View.VISIBLE);
        }
        // The speaker flag is turned on only with headsetState 0 and a ringer that is not silent.
        if ((headsetState == 0) && (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
            updateSoundState2(true);
        }
    }

    /**
     * Updates speakerOn and the icon only; it never routes audio itself. Nothing changes when the
     * current speakerOn flag already equals bOn, and "on" is refused while headsetState is 1.
     */
    public void updateSoundState2(boolean bOn){
        // isSpeakOn is only logged. The decision below uses the cached speakerOn field, not the
        // AudioManager state.
        boolean isSpeakOn = mAudioManager.isSpeakerphoneOn();
        Log.d("CallVoiceView", "updateSoundState(): on = " + bOn);
        Log.d("CallVoiceView", "updateSoundState(): speaker = " + isSpeakOn);
        if(speakerOn != bOn && !((headsetState == 1) && bOn)) {
            speakerOn = bOn;
            if (bOn) {
                speakerIcon.setImageResource(R.drawable.sound_on_selector);
            } else {
                speakerIcon.setImageResource(R.drawable.sound_receiver_selector);
            }
        }

    }

    @Override
    public void onTypeChanged(int state) {
        Log.d("CallVoiceView", "onHeadsetStateChanged: state = " + state);
        Log.d("CallVoiceView", "onHeadsetStateChanged mCurrentCallState:  " + callState.toString());
        headsetState = state;
        // With state 0, speakerphone is always switched on. The flag and icon follow only if a
        // call state other than UNDEFINE, LTEDEFAULT or LTECONNECT has been recorded. For example,
        // after onConnect the audio routes to the speaker but the icon stays on the receiver
        // image.
        if (headsetState == 0) {
            mAudioManager.setSpeakerphoneOn(true);
            if (!(callState == CallStates.Status.UNDEFINE) && !(callState == CallStates.Status.LTEDEFAULT) &&
                    !(callState == CallStates.Status.LTECONNECT)) {
                updateSoundState2(true);
            }
        } else if (headsetState == 1) {
            // With state 1, speakerphone is switched off and the flag cleared. The headset rule
            // blocks only "on", so updateSoundState2(false) still applies. Any other state value
            // is stored and nothing else happens.
            mAudioManager.setSpeakerphoneOn(false);
            updateSoundState2(false);
        }
    }


    @Override
    public void onSpeak(int channel, CallRecord2 record) {
        callState = CallStates.Status.LTESPEAK;
        Log.d("CallVoiceView", "onSpeakStatus");
        micContainer.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnect(CallRecord2 record) {
        callState = CallStates.Status.LTECONNECT;
        setVisibility(View.VISIBLE);
        micContainer.setVisibility(View.VISIBLE);
        // Connecting shows the mic toggle and resets the speaker flag and icon to off.
        updateSoundState2(false);
        Log.d("CallVoiceView", "onConnectStatus");
    }

    @Override
    public void onListen(int channel, CallRecord2 record) {
        Log.d("CallVoiceView", "onListenStatus");
        callState = CallStates.Status.LTELISTEN;

        micContainer.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onDefault(int reason, CallRecord2 record) {
        Log.d("CallVoiceView", "onDefaultStatus");
        // callState is not changed here, so it keeps whatever the previous callback set.
        setVisibility(View.GONE);
        updateSoundState2(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The stored listener sees every dispatched key event and its return value is ignored.
        // Normal dispatch then always continues.
        if (keyListener != null) {
            keyListener.onKey(this, event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // A copy is kept so that dispatchKeyEvent can call the listener directly.
        this.keyListener = l;
        super.setOnKeyListener(l);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.call_voice:
                updateSoundState2(!speakerOn);
                break;
            case R.id.call_mic:
                // The local flag is flipped first and the new value is passed to muteMic2. The
                // icon then follows that flag.
                micMuted = !micMuted;
                MediaManager.getInstance().muteMic2(null, micMuted);
                if (micMuted) {
                    micMuteIcon.setImageResource(R.drawable.mic_off_selector);
                } else {
                    micMuteIcon.setImageResource(R.drawable.mic_on_selector);
                }
                break;
        }
    }

}
