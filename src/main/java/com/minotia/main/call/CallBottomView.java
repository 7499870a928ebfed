/*
 * Drives the call screen's bottom bar: a sound-route button, a release button that doubles as a
 * group-list button, a call-state button for push-to-talk and mute, and a dial pad toggle. Call
 * events from CallController2 each store callState first, and most then call updateCallStateUi,
 * which reads it; the same field decides what a call-state click does. Headset and Bluetooth
 * events from NotifyManager, and the sound button, steer audio through BluetoothHelper. Visibility
 * depends on showAlways, dialpadShown and messagesFragment, and every change passes through the
 * overridden setVisibility.
 */
package com.minotia.main.call;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.NotifyManager;
import com.minotia.main.contacts.GroupFragment;
import com.minotia.main.message.FragmentMessages;
import com.minotia.map.GroupMemberManager;
import com.cyvolio.model.BluetoothHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.call.MediaManager;

public class CallBottomView extends RelativeLayout implements View.OnClickListener,
        View.OnTouchListener, NotifyManager.CountListener, NotifyManager.FragmentListener,
        NotifyManager.TypeListener, NotifyManager.StateListener, CallListeners.StateListener {
    /**
     * Values for lastSpeakerState. switchSpeaker records TYPE_SPEAKER after moving from speaker to
     * earpiece and TYPE_EARPIECE after moving from earpiece to speaker. On wired headset unplug,
     * onTypeChanged routes to the earpiece for TYPE_SPEAKER and to the speaker for TYPE_EARPIECE.
     */
    public static int TYPE_SPEAKER = 0;
    public static int TYPE_EARPIECE = 1;

    private Context context = null;
    private ImageButton soundButton = null;
    private ImageButton releaseButton = null;
    private ImageButton callStateButton = null;
    private ImageButton dialpadButton;
    private FragmentMessages messagesFragment = null;
    private boolean enabled = true;
    private boolean isAttachedToGroup = false;
    /**
     * Toggled only by a call-state click during a connected mode-3 call, and cleared when the call
     * returns to LTEDEFAULT.
     */
    private boolean microphoneMuted = false;// mic mute state
    private boolean touchPressed = false;
    private String groupNumber = null;
    /**
     * Animation running on callStateButton; it is replaced on each state update and stopped and
     * cleared on LTEDEFAULT.
     */
    private AnimationDrawable stateAnimation = null;
    /**
     * Starts as UNDEFINE, so a mode-3 call-state click before any event falls into the default
     * branch of onClick.
     */
    private CallStates.Status callState = CallStates.Status.UNDEFINE;
    /**
     * True while a dial pad click has hidden the bar; onFragmentAttached then leaves the dial pad
     * button alone, and onStateChanged, hideDialpad and unrelated fragments reset it.
     */
    private boolean dialpadShown = false;
    /**
     * When true, the bar stays visible while no call is active; during an active call it is
     * visible regardless.
     */
    private boolean showAlways = false;
    /**
     * Records that this view paused MusicController, so music resumes only if this view stopped it
     * and each pause happens once.
     */
    private boolean musicStopped = false;
    /**
     * Screen-bright lock held while the call-state button is pressed; it stays null when no
     * PowerManager is available.
     */
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    /**
     * Starts as TYPE_EARPIECE, so an unplug before any button switch routes to the speaker.
     */
    private int lastSpeakerState = CallBottomView.TYPE_EARPIECE;

    public CallBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        PowerManager powerManager = (PowerManager) (this.context.getSystemService(Context.POWER_SERVICE));
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "call");
        }
    }

    /**
     * Stores groupId in groupNumber, which startGroupListActivity reads. An empty id only shows a
     * toast. For group type 0 the list opens only from the membership check's onAvailable
     * callback; other types open it at once. With no GroupDataProvider, nothing opens.
     */
    private void callGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            CommonUtils.showToast(context, R.string.no_group_info);
        } else {
            groupNumber = groupId;
            if (GroupDataProvider.getInstance() != null) {
                if (GroupDataProvider.getInstance().getGroupType(groupNumber) == 0) {
                    GroupMemberManager.getInstance().checkGroupMember(null, groupNumber, false, new GroupMemberManager.AvailableCallback() {
                        @Override
                        public void onAvailable() {
                            startGroupListActivity();
                        }
                    });
                } else {
                    startGroupListActivity();
                }
            }
        }
    }

    /**
     * true pauses music and false resumes it. musicStopped makes repeated calls no-ops, so two
     * waiting events stop music once, and a default event resumes it only after a pause.
     */
    private void updateMusicState(boolean isIntercome) {
        logDebug("updateSoundAndReleaseButton():   " + isIntercome);
        logDebug("mStopMusic: " + musicStopped);
        if (isIntercome) {
            if (!musicStopped) {
                MusicController.getInstance().stopMusic();
                musicStopped = true;
            }
        } else {
            if (musicStopped) {
                MusicController.getInstance().startMusic();
                musicStopped = false;
            }
        }
    }

    private void logDebug(String msg) {
        Log.d("CallBottomView", msg);
    }

    /**
     * Sets the release and call-state icons from callState and the call's mode and direction.
     * LTEDEFAULT returns early and LTECONNECT shows a static mute icon. For every other state,
     * including ones the switch skips, the current drawable is cast to AnimationDrawable and
     * started, so those resources must be animation lists.
     */
    @SuppressLint("ResourceType")
    private void updateCallStateUi(CallRecord2 curCall) {
        CallStates.Status state = callState;
        int callMode = curCall.callMode;
        switch (state) {
            case LTEWAITING:
                // Modes 1, 0 and 4 show the group waiting animation. Any other mode, such as 3,
                // shows duplex waiting icons with the release icon, and uses the incoming icon for
                // direction 1.
                if (callMode == 1 || callMode == 0 || callMode == 4) {
                    callStateButton.setImageResource(R.drawable.waiting_status);
                    showGroupIcon();
                } else {
                    showReleaseIcon();
                    if (curCall.callDirection == 1) {
                        // An incoming duplex call brings a hidden bar back through toggleMessages,
                        // which also flips the messages input.
                        if (getVisibility() != VISIBLE) {
                            toggleMessages();
                        }
                        callStateButton.setImageResource(R.drawable.call_in_waiting_duplex);
                    } else {
                        callStateButton.setImageResource(R.drawable.call_out_waiting_duplex);
                    }
                }
                break;
            case LTECONNECT:
                showReleaseIcon();
                callStateButton.setImageResource(R.drawable.button_call_mute);
                break;
            case LTEDEFAULT:
                // Ends the call display: the animation stops and any mute is undone, both the
                // local flag and the system microphone, so the next call does not start muted.
                // 480x800 screens also unmute through MediaManager.
                if (stateAnimation != null) {
                    stateAnimation.stop();
                    stateAnimation = null;
                }
                Log.d("CallBottomView", " LTEDEFAULT  mic state" + audioManager.isMicrophoneMute());
                if (microphoneMuted || audioManager.isMicrophoneMute()) {
                    if (DeviceInfo.getInstance().is480x800Screen()) {
                        MediaManager.getInstance().muteMic2(null, false);
                    }
                    microphoneMuted = false;
                    audioManager.setMicrophoneMute(false);
                }
                callStateButton.setImageResource(R.drawable.button_ptt_speak_nor);
                showGroupIcon();
                Log.d("CallBottomView", "CALL end there");
                // the call has ended, so no state animation is started
                return;
            case LTEIDLE:
                // The release icon appears for mode 0, or for mode 4 with direction 0. These are
                // the calls endCall hangs up. For example, mode 4 with direction 1 shows the
                // group icon.
                if (callMode != 0 && (callMode != 4 || curCall.callDirection != 0)) {
                    showGroupIcon();
                } else {
                    showReleaseIcon();
                }
                callStateButton.setImageResource(R.drawable.idle_status);
                break;
            case LTESPEAK:
                // Uses the same release-or-group choice as LTEIDLE.
                if (callMode != 0 && (callMode != 4 || curCall.callDirection != 0)) {
                    showGroupIcon();
                } else {
                    showReleaseIcon();
                }
                callStateButton.setImageResource(R.drawable.speak_status);
                break;
            case LTELISTEN:
                if (callMode != 0 && (callMode != 4 || curCall.callDirection != 0)) {
                    showGroupIcon();
                } else {
                    showReleaseIcon();
                }
                callStateButton.setImageResource(R.drawable.listen_status);
                break;
            default:
                break;
        }
        if (state != CallStates.Status.LTECONNECT) {
            stateAnimation = (AnimationDrawable) callStateButton.getDrawable();
            stateAnimation.start();
        }
    }

    /**
     * Opens the group list through an implicit intent that carries groupNumber as keycode_number.
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
     */
    private void startGroupListActivity() {
        Intent intent = new Intent();
        intent.putExtra("keycode_number", groupNumber);
        intent.setAction("com.echat.group.number.list");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void showReleaseIcon() {
        releaseButton.setImageResource(R.drawable.buttom_icon_release_s);
    }

    private void showGroupIcon() {
        releaseButton.setImageResource(R.drawable.button_group_selector);
    }

    /**
     * Runs from the release button. With no call system or no current call, it opens the current
     * group's list instead of hanging up.
     */
    private void endCall() {
        GotaSystem system = MinotiaApp.getGotaSystem();
        CallRecord2 curCall = system != null ? (CallRecord2) system.getLTECurrentCallInfo() : null;
        if (curCall == null) {
            callGroup(CommonUtils.getCurrentGroupName());
        } else {
            // hang up an active private or temporary group call, otherwise open the group list
            int state = MinotiaApp.getGotaSystem().getCurrentCallState();

            // A default or undefined state means no call is in progress, so the group list opens.
            if (state == CallStates.Status.LTEDEFAULT.ordinal() || state == CallStates.Status.UNDEFINE.ordinal()) {
                callGroup(CommonUtils.getCurrentGroupName());
            } else {
                // Modes 0 and 3 are ended as private calls. Both hang-up branches then call
                // delayDetectIsNeedToSetWrokGroup.
                if (curCall.callMode == 0 || curCall.callMode == 3) {
                    logDebug("endCall(): begin to hangupLTEPrivateCall");
                    MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
                    MinotiaApp.getInstance().delayDetectIsNeedToSetWrokGroup();

                } else {
                    // Only an outgoing temporary group call (mode 4, direction 0) is hung up. An
                    // incoming one falls through to the group list, which matches the icon rule in
                    // updateCallStateUi.
                    if (curCall.callMode == 4 && curCall.callDirection == 0) {
                        logDebug("endCall(): begin to hangupLTETempGrpCall");
                        MinotiaApp.getGotaSystem().hangupLTETempGrpCall();
                        MinotiaApp.getInstance().delayDetectIsNeedToSetWrokGroup();
                    } else {
                        callGroup(CommonUtils.getCurrentGroupName());
                    }
                }
            }
        }
    }

    /**
     * Undoes the dial pad click: the dial pad button and the bar reappear and dialpadShown is
     * cleared.
     */
    @Override
    public void onStateChanged() {
        dialpadButton.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        dialpadShown = false;
    }

    /**
     * The value is read as the Bluetooth connection state. 1 takes the earpiece route and shows
     * the Bluetooth icon. 0 keeps the earpiece when a wired headset is plugged in and otherwise
     * switches to the speaker. Other values change nothing.
     */
    @Override
    public void onCountChanged(int bluetoothState) {
        Log.d("CallBottomView", "onBluetoothStateChanged: state = "
                + bluetoothState + " 0:disconnect,1:connected");
        BluetoothHelper helper = BluetoothHelper.getInstance(context);
        AudioManager audioManager = (AudioManager) MinotiaApp.getGlobalContext()
                .getSystemService(Context.AUDIO_SERVICE);

        if (bluetoothState == 1) {
            Log.d("CallBottomView", "ln--change to bluetooth");
            helper.routeToEarpiece();
            soundButton.setImageResource(R.drawable.buttom_icon_bluetooth);
        } else if (bluetoothState == 0) {
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                Log.d("CallBottomView", "ln--change to headset");
                helper.routeToEarpiece();
                soundButton.setImageResource(R.drawable.buttom_icon_sound);
            } else {
                Log.d("CallBottomView", "ln--change to sound");
                helper.routeToSpeaker();
                soundButton.setImageResource(R.drawable.buttom_icon_sound_s);
            }
        }
    }

    /**
     * Resumes music for modes 1, 0 and 4 only if this view paused it. callState is set before the
     * UI update because updateCallStateUi reads it.
     */
    @Override
    public void onIdle(int floorControlStatus, CallRecord2 curCall) {
        callState = CallStates.Status.LTEIDLE;
        logDebug("CallBottomView: onFloorIdleStatus");
        updateCallStateUi(curCall);
        if ((curCall.callMode == 1 || curCall.callMode == 0 || curCall.callMode == 4) && musicStopped) {
            Log.d("CallBottomView", "onFloorIdleStatus " + "LTE_CALL_MODE_GROUP and PRIVATE");
            MusicController.getInstance().startMusic();
            musicStopped = false;
        }
    }

    /**
     * Group and messages fragments keep the dial pad button unless the dial pad is open, and the
     * group fragment also reloads the default number. Any other fragment hides the button, clears
     * dialpadShown and shows the bar.
     */
    @Override
    public void onFragmentAttached(Fragment fragment) {
        Log.d("CallBottomView", "onFragmentChanged " + fragment);
        if (fragment instanceof GroupFragment) {
            CallNumberHelper.getInstance().loadDefaultNumber();
            if (!dialpadShown)
                dialpadButton.setVisibility(View.VISIBLE);
        } else if (fragment instanceof FragmentMessages) {
            if (!dialpadShown)
                dialpadButton.setVisibility(View.VISIBLE);
        } else {
            dialpadShown = false;
            dialpadButton.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses music and shows the bar; when showAlways is true, the visibility call is skipped.
     */
    @Override
    public void onWaiting(CallRecord2 curCall) {
        callState = CallStates.Status.LTEWAITING;
        updateCallStateUi(curCall);
        updateMusicState(true);
        if (!showAlways)
            setVisibility(View.VISIBLE);
    }

    /**
     * Never makes the button visible. show false hides it as INVISIBLE; show true hides it only
     * for type 1 and leaves it unchanged for other types, so (true, 2) does nothing.
     */
    public void updateDialpadVisibility(boolean show, int type) {
        if (show) {
            if (type == 1)
                dialpadButton.setVisibility(View.INVISIBLE);
        } else {
            dialpadButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flips the bar between VISIBLE and GONE and, when a messages fragment is set, also flips that
     * fragment's input.
     */
    public void toggleMessages() {
        if (getVisibility() == VISIBLE) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        logDebug("mFragmentMessages:" + messagesFragment);
        if (messagesFragment != null)
            messagesFragment.toogleInput();
    }

    /**
     * Reads the value as the wired headset state. 1 (plugged in) moves audio to the earpiece and
     * marks Bluetooth unused. 0 (unplugged) prefers Bluetooth SCO when a headset is connected;
     * otherwise lastSpeakerState picks the earpiece or the speaker. Other values change nothing.
     */
    @Override
    public void onTypeChanged(int headsetState) {
        Log.d("CallBottomView", "onHeadsetStateChanged: state = "
                + headsetState + "  0:plugput  1:plugin");
        Log.d("CallBottomView", "onHeadsetStateChanged mCurrentCallState:  " + callState.toString());
        BluetoothHelper helper = BluetoothHelper.getInstance(context);
        if (headsetState == 1) {

            helper.turnOnEarpiece();
            if (helper.isBluetoothHeadsetConnected()) {
                helper.setBtConnectIsUsed(false);
            }
            soundButton.setImageResource(R.drawable.buttom_icon_sound);
        } else if (headsetState == 0) {
            if (helper.isBluetoothHeadsetConnected()) {
                Log.d("CallBottomView", "onHeadsetStateChanged bt connected");
                helper.enableBtSco();
                helper.setBtConnectIsUsed(true);
                soundButton.setImageResource(R.drawable.buttom_icon_bluetooth);
            } else {
                Log.d("CallBottomView", "mLastSpeakerState: state = "
                        + lastSpeakerState + " 0:off  1:on");
                if (TYPE_SPEAKER == lastSpeakerState) {
                    helper.routeToEarpiece();
                    soundButton.setImageResource(R.drawable.buttom_icon_sound);
                } else if (TYPE_EARPIECE == lastSpeakerState) {
                    helper.routeToSpeaker();
                    soundButton.setImageResource(R.drawable.buttom_icon_sound_s);
                }
            }
        }
    }

    /**
     * Stops message audio playback, then pauses music for modes 1 and 0 only; mode 4 is resumed in
     * onIdle but not paused here.
     */
    @Override
    public void onSpeak(int floorControlStatus, CallRecord2 curCall) {
        callState = CallStates.Status.LTESPEAK;
        logDebug("CallBottomView: onSpeakStatus");
        updateCallStateUi(curCall);
        if (messagesFragment != null)
            messagesFragment.stopPlayAudio();
        if ((curCall.callMode == 1 || curCall.callMode == 0) && !musicStopped) {
            Log.d("CallBottomView", "onSpeakStatus " + "LTE_CALL_MODE_GROUP or LTE_CALL_MODE_PRIVATE");
            MusicController.getInstance().stopMusic();
            musicStopped = true;
        }
    }

    /**
     * Only updates the icons; music and visibility stay as they were.
     */
    @Override
    public void onConnect(CallRecord2 curCall) {
        callState = CallStates.Status.LTECONNECT;
        updateCallStateUi(curCall);
        logDebug("CallBottomView: onConnectStatus");
    }

    /**
     * Performs the same reset as moving to an unrelated fragment: the dial pad button goes,
     * dialpadShown clears and the bar shows.
     */
    public void hideDialpad() {
        dialpadShown = false;
        dialpadButton.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * 0 is the sound button cycle. With a Bluetooth headset it alternates between speaker and
     * Bluetooth SCO; without one it toggles between speaker and earpiece and records the route it
     * left in lastSpeakerState. 1 switches between Bluetooth SCO and the earpiece, and does
     * nothing when no headset is connected. Other values are ignored.
     */
    public void switchSpeaker(int case_switch) {
        BluetoothHelper helper = BluetoothHelper.getInstance(context);
        if (case_switch == 0) {
            if (helper.isBluetoothHeadsetConnected()) {
                if (helper.isSpeakerOn()) {
                    Log.e("CallBottomView", "app-bt-on-switch speker to bt");
                    helper.setBtConnectIsUsed(true);
                    helper.routeToEarpiece();
                    helper.enableBtSco();
                    soundButton.setImageResource(R.drawable.buttom_icon_bluetooth);
                } else {
                    Log.e("CallBottomView", "app-bt-on-switch bt to speker");
                    helper.setBtConnectIsUsed(false);
                    helper.routeToSpeaker();
                    soundButton.setImageResource(R.drawable.buttom_icon_sound_s);
                }
            } else {
                if (helper.isSpeakerOn()) {
                    Log.e("CallBottomView", "app-bt-off-switch speker to earpiece");
                    helper.setBtConnectIsUsed(false);
                    helper.turnOnEarpiece();
                    lastSpeakerState = TYPE_SPEAKER;
                    soundButton.setImageResource(R.drawable.buttom_icon_sound);
                } else {
                    Log.e("CallBottomView", "app-bt-off-switch earpiece to speker");
                    helper.setBtConnectIsUsed(false);
                    helper.routeToSpeaker();
                    lastSpeakerState = TYPE_EARPIECE;
                    soundButton.setImageResource(R.drawable.buttom_icon_sound_s);
                }
            }
        } else if (case_switch == 1) {
            if (helper.isBluetoothHeadsetConnected()) {
                if (helper.isBluetoothScoOn()) {
                    Log.e("CallBottomView", "mi-switch bt to earphone");
                    helper.setBtConnectIsUsed(false);
                    helper.turnOnEarpiece();
                    soundButton.setImageResource(R.drawable.buttom_icon_sound);

                } else {
                    Log.e("CallBottomView", "mi-switch earphone to bt");
                    helper.setBtConnectIsUsed(true);
                    helper.enableBtSco();
                    soundButton.setImageResource(R.drawable.buttom_icon_bluetooth);
                }
            } else {
                Log.e("CallBottomView", "changePhoneSpeaker in  MODE_BT_SWITCH_VOICE, bt is not connected");
            }
        }
    }

    /**
     * Behaves like onSpeak but for the listening state.
     */
    @Override
    public void onListen(int floorControlStatus, CallRecord2 curCall) {
        callState = CallStates.Status.LTELISTEN;
        logDebug("CallBottomView: onListenStatus");
        updateCallStateUi(curCall);
        if (messagesFragment != null) {
            messagesFragment.stopPlayAudio();
        }
        if ((curCall.callMode == 1 || curCall.callMode == 0) && !musicStopped) {
            Log.d("CallBottomView", "onListenStatus " + "LTE_CALL_MODE_GROUP or LTE_CALL_MODE_PRIVATE startService");
            MusicController.getInstance().stopMusic();
            musicStopped = true;
        }
    }

    /**
     * Stores LTEDEFAULT first, but does the rest only when floorControlStatus maps to a known
     * status. Then the icons reset and any mute is undone, the bar hides unless showAlways is set,
     * and music resumes if this view paused it.
     */
    @Override
    public void onDefault(int floorControlStatus, CallRecord2 curCall) {
        callState = CallStates.Status.LTEDEFAULT;
        logDebug("CallBottomView: onDefaultStatus");
        CallStates.Status status = CallStates.Status.fromOrdinal(floorControlStatus);
        if (status != CallStates.Status.UNDEFINE) {
            updateCallStateUi(curCall);
            logDebug("mShowAlways = " + showAlways);
            if (!showAlways)
                setVisibility(View.GONE);
            updateMusicState(false);
        }
    }

    /**
     * Returns the call-state button's measured height, which is 0 until a measure pass has run.
     */
    public int getBottomHeight() {
        int height = 0;
        height = callStateButton.getMeasuredHeight();
        Log.d("CallBottomView", "--callImageHeight:" + height);
        return height;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * A call-state click acts only for mode-3 calls, because onTouch consumes touches for other
     * modes. While waiting it accepts an incoming call, and while connected it toggles mute. With
     * no messages fragment, the dial pad click hides the bar and the button, sets dialpadShown and
     * notifies NotifyManager; onStateChanged later reverses this.
     */
    @Override
    public void onClick(View v) {
        CallRecord2 curCall;
        switch (v.getId()) {
            case R.id.call_state_image:
                logDebug("onClick: R.id.call_state_image");
                if (MinotiaApp.getGotaSystem() != null)
                    curCall = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
                else
                    curCall = null;
                if (curCall != null && curCall.callMode == 3) {
                    switch (callState) {
                        case LTEWAITING:
                            if (curCall.callDirection == 1) {
                                MinotiaApp.getGotaSystem().acceptLTECall();
                            }
                            break;
                        case LTECONNECT:
                            microphoneMuted = !microphoneMuted;
                            // 480x800 screens mute through MediaManager and others through
                            // AudioManager; the icon then follows the new flag.
                            if (DeviceInfo.getInstance().is480x800Screen()) {
                                MediaManager.getInstance().muteMic2(null, microphoneMuted);
                            } else {
                                audioManager.setMicrophoneMute(microphoneMuted);
                            }
                            if (microphoneMuted) {
                                callStateButton.setImageResource(R.drawable.button_call_mute_s);
                            } else {
                                callStateButton.setImageResource(R.drawable.button_call_mute);
                            }
                            break;
                        default:
                            logDebug("R.id.call_state_image: is error");
                            break;
                    }
                }
                break;
            case R.id.sound_image:
                logDebug("onClick: R.id.sound_image");
                switchSpeaker(0);
                break;
            case R.id.release_image:
                logDebug("onClick: R.id.release_image setting group ");
                endCall();
                break;
            case R.id.dailpad_show:
                Log.d("CallBottomView", " R.id.dailpad_show");
                if (messagesFragment != null) {
                    toggleMessages();
                } else {
                    dialpadButton.setVisibility(View.GONE);
                    dialpadShown = true;
                    NotifyManager.getInstance().notifyReady();
                    setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("CallBottomView", "onAttachedToWindow ... " + messagesFragment);
        dialpadButton.setVisibility(View.GONE);
        super.onDetachedFromWindow();
    }

    /**
     * Finds the four buttons and wires their clicks, plus touches on the call-state button for
     * push-to-talk. The call, headset, Bluetooth and dial pad listeners are added only on
     * supported phones, while the fragment listener is always set. The release button starts with
     * the group icon.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logDebug("onFinishInflate");
        soundButton = (ImageButton) findViewById(R.id.sound_image);
        releaseButton = (ImageButton) findViewById(R.id.release_image);
        callStateButton = (ImageButton) findViewById(R.id.call_state_image);
        dialpadButton = (ImageButton) findViewById(R.id.dailpad_show);
        soundButton.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
        callStateButton.setOnClickListener(this);
        callStateButton.setOnTouchListener(this);
        dialpadButton.setOnClickListener(this);
        if (DeviceInfo.getInstance().isSupportedPhone()) {
            logDebug(" finishInflate(): is touch devices");
            NotifyManager.getInstance().addStateListener(this);
            NotifyManager.getInstance().addTypeListener(this);
            NotifyManager.getInstance().addCountListener(this);
            CallController2.getInstance().addStateListener(this);
        }

        NotifyManager.getInstance().setFragmentListener(this);
        showGroupIcon();
    }

    /**
     * Push-to-talk on the call-state button. With no call system, or during a mode-3 call, it
     * returns false so the touch reaches onClick. Otherwise a press sends PTT key down and
     * acquires the wake lock, and a release or cancel sends key up and releases the lock.
     * Returning true consumes the touch, so onClick does not run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        GotaSystem system = MinotiaApp.getGotaSystem();
        if (system == null) {
            Log.e("CallBottomView", "onTouch gotasystem is not readys");
            return false;
        }
        CallRecord2 curCall = (CallRecord2) system.getLTECurrentCallInfo();
        logDebug("onTouch(): mCurrentCallState = "
                + CallStates.Status.describe(callState.ordinal()));
        if (curCall != null && curCall.callMode == 3) {
            return ret;
        }
        if (curCall != null)
            Log.d("CallBottomView", "current callmode is " + curCall.callMode);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            GlobalKeyHandler.onPttKeyDown();
            wakeLock.acquire();

        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.e("---wlx---", "onTouch:up or cancel ");
            GlobalKeyHandler.onPttKeyUp();
            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("CallBottomView", "WakeLock reference is null");
            }
        }
        return true;
    }

    /**
     * Stores the messages fragment. While it is set, the dial pad click toggles the bar, and
     * setShowAlways hides the bar when the fragment's input is visible.
     */
    public void setInputState(FragmentMessages fragment) {
        Log.d("CallBottomView", " set input state  fragment " + fragment);
        if (fragment == null && getVisibility() == VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        messagesFragment = fragment;
    }

    /**
     * Checks run in order. Unsupported devices hide the bar. A visible messages input hides it
     * without storing show. Otherwise show is stored, and with no call system or in a default or
     * undefined call state, visibility follows show; in any other state the bar is shown.
     */
    public void setShowAlways(boolean show) {
        if (!DeviceInfo.getInstance().isSupportedByFeatures()) {
            logDebug("Device is not touch phone");
            setVisibility(View.GONE);
            return;
        }
        if (messagesFragment != null && messagesFragment.inputVisible()) {
            Log.d("CallBottomView", " isVisible --- " + messagesFragment.inputVisible());
            setVisibility(View.GONE);
            return;
        }
        showAlways = show;
        logDebug("setShowAlways(): show = " + show);
        if (MinotiaApp.getGotaSystem() == null) {
            if (showAlways)
                setVisibility(View.VISIBLE);
            else
                setVisibility(View.GONE);
            return;
        }
        int state = MinotiaApp.getGotaSystem().getCurrentCallState();
        if (state == CallStates.Status.LTEDEFAULT.ordinal()
                || state == CallStates.Status.UNDEFINE.ordinal()) {
            if (showAlways)
                setVisibility(View.VISIBLE);
            else
                setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every visibility change, including those made by this class, passes through here; on devices
     * without feature support the bar is always GONE.
     */
    @Override
    public void setVisibility(int visibility) {
        if (!DeviceInfo.getInstance().isSupportedByFeatures()) {
            logDebug("Device is not a touch device or touch device do not need callbottomview");
            super.setVisibility(View.GONE);
            return;
        }
        super.setVisibility(visibility);
    }
}
