/*
 * Shows a full-screen lock screen over the keyguard with the clock, the date, the last message
 * text and a push-to-talk panel. It closes when the slider is dragged to its end or when the Home
 * key closes system dialogs. The activity adds itself as a call state listener with
 * CallController2 in onStart and removes itself in onDestroy. Each state callback stores a
 * CallStates.Status in callState and then calls updateCallStatus, which reads that field to pick
 * the status text; the callback then sets panel visibility, the connect and speak animations and
 * the PTT button image. Touches on the PTT button are forwarded to GlobalKeyHandler as key down
 * and key up, except during a private call.
 */
package com.minotia.locksreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.CallHelper;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.minotia.main.call.GlobalKeyHandler;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LockScreenActivity extends Activity implements SockView.UnlockListener, CallListeners.StateListener {

    private SockView sockView;
    private ImageView pttButton;
    private TextView timeText;
    private TextView dateText;
    private TextView groupNameText;
    private ConstraintLayout workgroupLayout;
    private TextView workgroupNameText;
    private TextView workgroupStatusText;
    private ImageView connectIcon;
    private ImageView speakIcon;
    /**
     * Starts as UNDEFINE until the first state callback arrives. updateCallStatus reads this
     * field, so each callback must assign it before calling updateCallStatus.
     */
    private CallStates.Status callState = CallStates.Status.UNDEFINE;
    private CallHelper callHelper;
    /**
     * Looks up group names by call number when a group call is shown.
     */
    GroupDataProvider dataProvider;

    /**
     * Left empty so the back key cannot dismiss the lock screen; only the slider or the Home key
     * closes it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Registered in onCreate for both ACTION_TIME_TICK and ACTION_HEADSET_PLUG. Only the tick,
     * sent once a minute, updates timeText, and headset events pass through with no effect. The
     * date line is not refreshed here.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null & intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                Calendar c = Calendar.getInstance();
                timeText.setText(formatTime(c));
            }
        }

    };

    /**
     * Finishes the activity when the system closes dialogs with the reason extra "homekey", so
     * pressing Home removes the lock screen. Any other reason is only logged.
     */
    private BroadcastReceiver closeDialogsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null & intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                Log.d("LockScreenActivity", "reason = " + reason);
                if ("homekey".equals(reason)) {
                    finish();
                }
            }
        }

    };

    /*
     * 时间格式化输出
     */
    private String formatTime(Calendar c) {
        // Zero-pads the 24-hour hour and the minute: 9:05 gives "09:05", and 14:30 gives "14:30".
        String min, hour;
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            hour = "0" + c.get(Calendar.HOUR_OF_DAY);
        } else {
            hour = "" + c.get(Calendar.HOUR_OF_DAY);
        }

        if (c.get(Calendar.MINUTE) < 10) {
            min = "0" + c.get(Calendar.MINUTE);
        } else {
            min = "" + c.get(Calendar.MINUTE);
        }

        return hour + ":" + min;
    }

    /*
     * 日期格式化输出
     */
    private String formatDate(Calendar c) {
        String month, day, week;
        // The weekday comes from a fresh Date formatted as a full day name in the default locale,
        // not from c.
        Date date1 = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        week = sdf.format(date1);
        // Calendar.MONTH is zero-based, so 1 is added: January (0) becomes "01" followed by the
        // month character.
        if (c.get(Calendar.MONTH) + 1 < 10) {
            month = "0" + (c.get(Calendar.MONTH) + 1) + "月";
        } else {
            month = (c.get(Calendar.MONTH) + 1) + "月";
        }

        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            day = "0" + c.get(Calendar.DAY_OF_MONTH) + "日";
        } else {
            day = c.get(Calendar.DAY_OF_MONTH) + "日";
        }

        // For March 7 the result is the padded month "03" and day "07", each with its unit
        // character, then two spaces and the weekday name.
        return month + day + "  " + week;
    }

    private void setPttStatusVisible(boolean open) {
        Log.d("LockScreenActivity","updatePTTStatusLayoutLayoutLayout(): open = " + open);
        // Does nothing if the layout was not found in the content view.
        if (workgroupLayout != null) {
            if (open) {
                workgroupLayout.setVisibility(View.VISIBLE);
            } else {
                workgroupLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the name and status lines of the PTT panel from callInfo and callState. The call type
     * is tested in the order group, idle, active, private, and the first match wins; a record
     * matching none leaves both texts unchanged. A null record hides the panel, but every caller
     * except onDefault sets it visible again after this returns.
     */
    private void updateCallStatus(CallRecord2 callInfo) {
        if (callInfo == null) {
            Log.d("LockScreenActivity", "callInfo is null");
            setPttStatusVisible(false);
            return;
        }

        Log.d("LockScreenActivity", "updatePTTStatusLayout " + callInfo);
        if (callHelper.isGroupCall(callInfo)) {
            // A null name from the provider falls back to the temp_group string.
            String groupName = dataProvider.getGroupName(callInfo.callNum, 1);
            if (groupName!=null){
                setWorkgroupName(groupName);
            }else{
                setWorkgroupName(getString(R.string.temp_group));
            }

            // For group calls, listening shows the talker's display name, speaking shows the "me"
            // string, and waiting shows connecting. Connect, default and undefined all show the
            // idle text.
            switch (callState) {
                case LTELISTEN:
                    workgroupStatusText.setText(callHelper.getDisplayName(callInfo));
                    break;

                case LTESPEAK:
                    workgroupStatusText.setText(R.string.me);
                    break;

                case LTEWAITING:
                    workgroupStatusText.setText(R.string.connectings);
                    break;

                default:
                    workgroupStatusText.setText(R.string.pttcall_idle);
                    break;
            }
        } else if (callHelper.isIdleCall(callInfo)) {
            // Idle calls use the display name as the heading and show a fixed string for each
            // state instead of the talker.
            setWorkgroupName(callHelper.getDisplayName(callInfo));
            switch (callState) {
                case LTELISTEN:
                    workgroupStatusText.setText(R.string.pttcall_listen);
                    break;

                case LTESPEAK:
                    workgroupStatusText.setText(R.string.pttcall_speak);
                    break;

                case LTEWAITING:
                    workgroupStatusText.setText(R.string.connectings);
                    break;

                default:
                    workgroupStatusText.setText(R.string.pttcall_idle);
                    break;
            }
        } else if (callHelper.isActiveCall(callInfo)) {
            // Active calls use the display number as the heading and show the talker's display
            // name while listening.
            setWorkgroupName(callHelper.getDisplayNumber(callInfo));
            switch (callState) {
                case LTELISTEN:
                    workgroupStatusText.setText(callHelper.getDisplayName(callInfo));
                    break;

                case LTESPEAK:
                    workgroupStatusText.setText(R.string.me);
                    break;

                case LTEWAITING:
                    workgroupStatusText.setText(R.string.connectings);
                    break;

                default:
                    workgroupStatusText.setText(R.string.pttcall_idle);
                    break;
            }
        } else if (callHelper.isPrivateCall(callInfo)) {
            setWorkgroupName(callHelper.getDisplayName(callInfo));
            switch (callState) {
                // isPriorityCall (an incoming call) selects duplex_calling_in, otherwise
                // duplex_calling_out. Every state other than waiting shows duplex_calling.
                case LTEWAITING:
                    if (callHelper.isPriorityCall(callInfo)) {
                        workgroupStatusText.setText(R.string.duplex_calling_in);
                    } else {
                        workgroupStatusText.setText(R.string.duplex_calling_out);
                    }
                    break;

                default:
                    workgroupStatusText.setText(R.string.duplex_calling);
                    break;
            }
        }
    }

    /**
     * The heading is wrapped in brackets, so "Team A" appears as "[ Team A ]".
     */
    private void setWorkgroupName(String name) {
        workgroupNameText.setText(String.format("[ %s ]", name));
    }

    /**
     * Shows or hides the connect icon and starts or stops its frame animation. The cast requires
     * the icon's drawable to be an AnimationDrawable, or a ClassCastException is thrown; a null
     * drawable skips the animation step.
     */
    private void setConnectAnimation(boolean visible, boolean start) {
        connectIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        AnimationDrawable animationDrawable = (AnimationDrawable) connectIcon.getDrawable();
        if (null != animationDrawable)  {
            if (start) {
                animationDrawable.start();
            } else {
                animationDrawable.stop();
            }
        }
    }

    /**
     * Same as setConnectAnimation, but for the speak icon.
     */
    private void setSpeakAnimation(boolean visible, boolean start) {
        speakIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        AnimationDrawable animationDrawable = (AnimationDrawable) speakIcon.getDrawable();
        if (null != animationDrawable) {
            if (start) {
                animationDrawable.start();
            } else {
                animationDrawable.stop();
            }
        }
    }

    /**
     * Called by SockView when the slider is released at its right end; only true closes the lock
     * screen.
     */
    @Override
    public void onSlideUnlock(boolean isUnlock) {
        if (isUnlock) {
            finish();
        }
    }

    @Override
    public void onConnect(CallRecord2 callInfo) {
        Log.d("LockScreenActivity", "onConnectStatus");
        callState = CallStates.Status.LTECONNECT;
        updateCallStatus(callInfo);
        setPttStatusVisible(true);

        if (callHelper.isPrivateCall(callInfo)) {
            setConnectAnimation(false, false);
            setSpeakAnimation(true, true);
            pttButton.setImageResource(R.drawable.map_ptt_press);
        }
    }

    @Override
    public void onIdle(int reason, CallRecord2 callInfo) {
        Log.d("LockScreenActivity", "onFloorIdleStatus");
        // Floor idle is also stored as LTECONNECT, so the status text matches onConnect. The
        // connect icon is shown but not animated.
        callState = CallStates.Status.LTECONNECT;
        updateCallStatus(callInfo);
        setPttStatusVisible(true);
        setConnectAnimation(true, false);
        setSpeakAnimation(false, false);
        pttButton.setImageResource(R.drawable.map_ptt_nor);
    }

    @Override
    public void onSpeak(int reason, CallRecord2 callInfo) {
        Log.d("LockScreenActivity", "onSpeakStatus");
        callState = CallStates.Status.LTESPEAK;
        updateCallStatus(callInfo);
        setPttStatusVisible(true);
        setConnectAnimation(false, false);
        setSpeakAnimation(true, true);
        pttButton.setImageResource(R.drawable.map_ptt_press);
    }

    @Override
    public void onListen(int reason, CallRecord2 callInfo) {
        Log.d("LockScreenActivity", "onListenStatus");
        callState = CallStates.Status.LTELISTEN;
        updateCallStatus(callInfo);
        setPttStatusVisible(true);
        setConnectAnimation(false, false);
        setSpeakAnimation(true, true);
        pttButton.setImageResource(R.drawable.map_ptt_listen);
    }

    @Override
    public void onWaiting(CallRecord2 callInfo) {
        Log.d("LockScreenActivity", "onWaitingStatus");
        callState = CallStates.Status.LTEWAITING;
        updateCallStatus(callInfo);
        setPttStatusVisible(true);
        setConnectAnimation(true, true);
        setSpeakAnimation(false, false);
        pttButton.setImageResource(R.drawable.map_ptt_press);
    }

    @Override
    public void onDefault(int reason, CallRecord2 callInfo) {
        Log.d("LockScreenActivity", "onDefaultStatus");
        callState = CallStates.Status.LTEDEFAULT;
        updateCallStatus(callInfo);
        setPttStatusVisible(false);
        setConnectAnimation(true, false);
        setSpeakAnimation(false, false);
        pttButton.setImageResource(R.drawable.map_ptt_disconnect);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The two keyguard flags let the window appear over the lock screen and dismiss a
        // non-secure keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_lock);

        //注册广播接收动作
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Both receivers registered here are unregistered in onDestroy.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        //注册广播
        registerReceiver(timeTickReceiver, intentFilter);
        IntentFilter filter1 = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.registerReceiver(closeDialogsReceiver, filter1);
        // callHelper must exist before onStart adds the state listener, because every callback
        // uses it.
        dataProvider =  new GroupDataProvider(getApplicationContext());
        callHelper = new CallHelper(this);
        sockView = (SockView) findViewById(R.id.sockview);
        // Makes this activity the slider's unlock listener.
        sockView.setUnOnClick(this);
        pttButton = (ImageView) findViewById(R.id.ptt_btn);
        timeText = (TextView) findViewById(R.id.current_time);
        dateText = (TextView) findViewById(R.id.current_date);
        groupNameText = (TextView)findViewById(R.id.tv_group_name);
        groupNameText.setText(CallHelper.getLastMessageText());

        workgroupLayout = (ConstraintLayout) findViewById(R.id.workgroup_layout);
        workgroupNameText = (TextView) findViewById(R.id.tv_workgroup_name);
        workgroupStatusText = (TextView) findViewById(R.id.tv_workgroup_status);
        connectIcon = (ImageView) findViewById(R.id.iv_connect);
        speakIcon = (ImageView) findViewById(R.id.iv_speak);

        // 初始化状态
        Calendar c = Calendar.getInstance();
        // Sets the time and date at once, since the tick receiver only fires at the next minute
        // change.
        timeText.setText(formatTime(c));
        dateText.setText(formatDate(c));

        // During a private call the touch is not consumed, so the button does nothing. Otherwise
        // ACTION_DOWN presses the PTT key and ACTION_UP or ACTION_CANCEL releases it, so an
        // interrupted gesture still releases the key. Returning true keeps the gesture's later
        // events coming to this listener.
        pttButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                CallRecord2 currentCall = callHelper.getCurrentCall();
                if (callHelper.isPrivateCall(currentCall)) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        GlobalKeyHandler.onPttKeyDown();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        GlobalKeyHandler.onPttKeyUp();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        if (closeDialogsReceiver != null) {
            unregisterReceiver(closeDialogsReceiver);
        }

        // Removes the listener added in onStart so call states stop reaching a destroyed activity.
        CallController2.getInstance().removeStateListener(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs on each resume so the navigation bar is hidden whenever the lock screen returns to
        // the foreground.
        hideSystemBars();
        super.onResume();
    }

    /**
     * 隐藏导航栏
     */
    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // IMMERSIVE_STICKY lets an edge swipe show the bar briefly without clearing the hide
            // flag.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        CallController2.getInstance().addStateListener(this);
    }
}
