/*
 * Shows the full-screen LTE duplex call: the caller's name with answer and hang-up buttons while
 * waiting, then a connected layout whose elapsed time runs once the call connects. The activity
 * registers itself with CallController2 in onCreate and unregisters in onDestroy. onConnect starts
 * the ElapsedTimer and onTick writes the time. onDefault stops the timer, shows the end status and
 * finishes one second later. ActivityHolder points at the activity only between onResume and
 * onPause, and a receiver closes it when the home key dismisses system dialogs.
 */
package com.minotia.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.common.ElapsedTimer;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.cyvolio.model.CallRecord2;

/**
 * Description: An activity to show duplex call waiting and connect view listen
 * changed
 */
public class DuplexCallingActivity extends Activity implements View.OnClickListener, ElapsedTimer.TickListener,
        CallListeners.StateListener {

    /*****************************************************************
     * public & private methods
     *****************************************************************************/
    private void loadCallerName() {
        // Falls back from speakName to speakNum to callNum and keeps the first non-empty one; with
        // no current call, callerName stays null.
        CallRecord2 callRecord = getCurrentCall();
        if (callRecord != null) {
            callerName = callRecord.speakName;
            if (TextUtils.isEmpty(callerName)) {
                callerName = callRecord.speakNum;
            }
            if (TextUtils.isEmpty(callerName)) {
                callerName = callRecord.callNum;
            }
        }
    }

    private CallRecord2 getCurrentCall() {
        CallRecord2 callRecord = null;
        if (MinotiaApp.getGotaSystem() != null) {
            // Returns null whenever the Gota system is not yet available, so callers must check
            // the result.
            callRecord = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
        }
        return callRecord;
    }

    /*****************************************************************
     * overrides methods from base class
     *****************************************************************************/
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplex_calling);
        // The timer is created before the activity registers as a call-state listener, because
        // onConnect and onDefault both use it.
        callViewHelper = new ElapsedTimer(this);
        CallController2.getInstance().addStateListener((CallListeners.StateListener) this);
        loadCallerName();
        IntentFilter s_intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        DuplexCallingActivity.this.registerReceiver(systemDialogReceiver, s_intentFilter);
        waitingBottomView = findViewById(R.id.fl_waiting_bottom);
        connectingBottomView = findViewById(R.id.fl_connecting_bottom);
        backgroundView = (ImageView) findViewById(R.id.calling_bg);
        timeText = (TextView) findViewById(R.id.calling_time);
        nameText = (TextView) findViewById(R.id.calling_name);
        nameText.setText(callerName);
        statusText = (TextView) findViewById(R.id.calling_status);
        connectedHangupButton = (ImageButton) findViewById(R.id.connected_hangup);
        answerButton = (ImageButton) findViewById(R.id.connect_answer);
        hangupButton = (ImageButton) findViewById(R.id.connect_hangup);
        if (null != answerButton) {
            answerButton.setOnClickListener(this);
        }
        if (null != hangupButton) {
            hangupButton.setOnClickListener(this);
        }
        if (null != connectedHangupButton) {
            connectedHangupButton.setOnClickListener(this);
        }
        // The cast below needs the background resource to be a frame animation; any other drawable
        // type throws ClassCastException.
        backgroundView.setImageResource(R.drawable.incoming_bg_duplex);
        AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView
        .getDrawable();
        frameAnimation.start();

        ActivityTracker.getInstance().registry.register(this);
    }

    @Override
    protected void onDestroy() {
        CallController2.getInstance().removeStateListener((CallListeners.StateListener) this);
        if (null != systemDialogReceiver) {
            this.unregisterReceiver(systemDialogReceiver);
        }
        ActivityTracker.getInstance().registry.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ActivityHolder.setActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        ActivityHolder.setActivity(this);
        super.onResume();
    }

    /**
     * Left empty so the back key cannot leave the call screen; the screen is left only through the
     * hang-up buttons, the home key or the end of the call.
     */
    @Override
    public void onBackPressed() {

    }

    /*****************************************************************
     * implemented methods from interface
     *****************************************************************************/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.connect_answer:
            acceptCall();
            break;
        case R.id.connect_hangup:
            hangupCall();
            break;
        case R.id.connected_hangup:
            // Ends the connected call without finishing the activity. The button is greyed and
            // disabled so it cannot send a second hang-up, and the screen closes when onDefault
            // reports the end.
            MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
            connectedHangupButton.setImageResource(R.drawable.duplexcall_hangup_dis);
            connectedHangupButton.setClickable(false);
            connectedHangupButton.setEnabled(false);
            break;
        default:
            break;
        }

    }

    @Override
    public void onIdle(int type, CallRecord2 callInfo) {
    }

    @Override
    public void onWaiting(CallRecord2 callInfo) {
    }

    @Override
    public void onListen(int type, CallRecord2 callInfo) {
    }

    @Override
    public void onConnect(CallRecord2 callInfo) {
        // The timer starts only when the call actually connects, not when the user taps answer.
        callViewHelper.start();
    }

    @Override
    public void onSpeak(int type, CallRecord2 callInfo) {
    }

    @Override
    public void onDefault(int type, CallRecord2 callInfo) {
        // Stops the timer and shows the last nonzero duration kept by onTick, so the final time
        // stays on screen even if a zero tick arrived.
        callViewHelper.cancel();
        timeText.setText(callDurationText);
        statusText.setText(R.string.duplex_call_end);
        hangupButton.setClickable(false);
        hangupButton.setEnabled(false);
        // The one-second delay leaves the end status visible before the screen closes.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                DuplexCallingActivity.this.finish();
            }
        }, 1000);
    }

    @Override
    public void onTick(long millisCount) {
        // Zero ticks do not overwrite callDurationText, so it keeps the last real duration for
        // onDefault; it stays null if no nonzero tick ever came.
        if (millisCount != 0) {
            callDurationText = DateUtils.formatElapsedTime(millisCount);
        }
        if (timeText != null) {

            // DateUtils.formatElapsedTime treats its argument as seconds, so a value of 75 is
            // shown as 01:15.
            timeText.setText(DateUtils.formatElapsedTime(millisCount));
        }
    }

    @SuppressLint("ResourceType")
    private void acceptCall() {
        // Asks the system to accept the call, then swaps the waiting buttons for the connected
        // ones and starts the connected background animation; the timer itself waits for
        // onConnect.
        MinotiaApp.getGotaSystem().acceptLTECall();
        connectingBottomView.setVisibility(View.VISIBLE);
        waitingBottomView.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        backgroundView.setImageResource(R.drawable.calling_bg_duplex);
        AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView
        .getDrawable();
        frameAnimation.start();
    }

    private void hangupCall() {
        // Ends the call and closes at once, without waiting for onDefault.
        MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
        this.finish();
    }

    /*****************************************************************
     * variables
     *****************************************************************************/
    private TextView statusText;
    private ImageButton connectedHangupButton;
    private ImageButton hangupButton;
    private ImageButton answerButton;
    private View waitingBottomView;
    private View connectingBottomView;
    private TextView timeText;
    private TextView nameText;
    private ImageView backgroundView;
    private ElapsedTimer callViewHelper;
    private String callerName;
    /**
     * Last formatted nonzero duration from onTick, shown again when the call ends.
     */
    private String callDurationText;

    // Closes the call screen when the home key dismisses system dialogs
    private BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent & intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String systemMenu = intent.getStringExtra("reason");
                Log.d("DuplexCallingActivity", "reason = "
                        + systemMenu);
                // Only the home-key reason closes the screen; any other reason for closing system
                // dialogs is logged and ignored.
                if ("homekey".equals(systemMenu)) {
                    DuplexCallingActivity.this.finish();
                }
            }
        }
    };
}
