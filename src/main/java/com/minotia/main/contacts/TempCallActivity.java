/*
 * Shows a temporary group call: the member numbers and names come from the launching Intent, and
 * the screen reacts to call-state callbacks after registering with CallController2 in onCreate,
 * until it unregisters in onDestroy. Each callback records a floor state in floorState and then
 * recolours the call panel through updateLayoutBackground. The waiting and default callbacks also
 * stamp the start and end times. Tapping the start view places a new group call to the same
 * members unless an LTE call is still running. The location button opens the map for those
 * members, and back returns to MainActivity.
 */
package com.minotia.main.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.main.MainActivity;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.minotia.map.MapActivity;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TempCallActivity extends BaseActivity implements View.OnClickListener,
		CallListeners.StateListener {

	private TextView userNameView;

	private ImageButton backButton;

	private ImageButton locationButton;

	private TextView createGroupView;

	private TextView startCallView;

	private TextView startTimeView;

	private TextView endTimeView;

	private TextView endCallView;

	/**
	 * Member numbers read from the "temp_group_member_mdn" extra and passed to the map and to
	 * placeGroupCall; null if the extra is missing.
	 */
	private ArrayList<String> memberNumbers;

	private ArrayList<String> memberNames;

	/**
	 * Last floor state set by a callback; it starts as UNDEFINE and is read only by
	 * updateLayoutBackground.
	 */
	private Status floorState = Status.UNDEFINE;

	private PowerManager.WakeLock wakeLock;

	private RelativeLayout callLayout;

	/**
	 * draw the group member's name
	 */
	private void showGroupMembers() {

		// Joins the names with ", " after the create_temp_group string, so names "A" and "B"
		// produce that string followed by "A, B".
		StringBuffer buf = new StringBuffer();

		// With no names the method returns before setText, so the view keeps whatever text it had.
		if (memberNames == null || memberNames.isEmpty()) {
			return;
		}

		for (int i = 0; i < memberNames.size(); i++) {

			buf.append(memberNames.get(i));

			if (i != memberNames.size() - 1) {

				buf.append(", ");
			}
		}

		String strTempGroup = getString(R.string.create_temp_group)
				+ buf.toString();

		logDebug("text: " + strTempGroup);

		createGroupView.setText(strTempGroup);
	}
	
	private void logDebug(String debug) {

		Log.d("TempCallActivity", debug);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {

		// 顶部导航栏
		setTitle(R.layout.temp_title);

		userNameView = (TextView) findViewById(R.id.user_name);

		// 返回按钮
		backButton = (ImageButton) findViewById(R.id.image_button_back);
		backButton.setOnClickListener(this);

		// 定位按钮
		if (DeviceInfo.getInstance().isChineseNormalScreen()) {

			// The location button is looked up and wired only on screens that pass
			// isChineseNormalScreen, so the message_location click case can only be reached there.
			locationButton = (ImageButton) findViewById(R.id.message_location);
			locationButton.setVisibility(View.VISIBLE);
			locationButton.setOnClickListener(this);
		}
	}

	private void goToMainActivity() {

		// The activity finishes after starting MainActivity, so pressing back there does not
		// return to this screen.
		startActivity(new Intent(TempCallActivity.this, MainActivity.class));
		finish();
	}
	

	private void updateLayoutBackground(CallRecord2 callRecord) {

		logDebug("updateLayoutBackground callInfo: " + callRecord);

		// 4 为 LTE 呼叫模式
		if (callRecord.callMode != 4) {

			// Any call mode other than 4 gets the plain background, whatever the floor state.
			callLayout.setBackgroundResource(R.drawable.message_button);
		} else {

			switch (floorState) {

			case LTEWAITING:
			case LTEIDLE:
			case LTESPEAK:
			case LTELISTEN:
				callLayout
						.setBackgroundResource(R.drawable.message_button_p);
				break;
			case LTEDEFAULT:
				callLayout.setBackgroundResource(R.drawable.message_button);
				break;
			// In mode 4, LTECONNECT and UNDEFINE fall through to here and leave the background
			// unchanged.
			default:
				break;
			}

		}
	}
	
	/**
	 * 判断当前是否有LTE的呼叫
	 * 
	 * @return
	 */
	private boolean isLteCallActive() {
		if (MinotiaApp.getGotaSystem() != null) {
			
			// Returns false when there is no system object or no current call, and true only when
			// the current call is in mode 4.
			CallRecord2 callRecord = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
			
			if (null != callRecord) {
				
				return (callRecord.callMode == 4);
			}
		}

		return false;
	}
	
	/**
	 * 获取当前的精确时间
	 */
	private String formatCurrentTime() {
		
		// Formats month, day and 24-hour time without a year; a new formatter is built on each
		// call.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		
		return format.format(new Date(System.currentTimeMillis()));
	}

	@Override
	public void onIdle(int groupCallState, CallRecord2 callRecord) {

		Log.d("TempCallActivity", "on Floor Idle Status");

		floorState = Status.LTEIDLE;

		updateLayoutBackground(callRecord);
	}

	@Override
	public void onWaiting(CallRecord2 callRecord) {

		Log.d("TempCallActivity", "on Waiting Status");

		floorState = Status.LTEWAITING;;

		updateLayoutBackground(callRecord);

		// 当前有LTE呼叫时，修改时间为当前的时间
		if (isLteCallActive()) {

			// 当前恢复临时呼叫的时间
			if (startTimeView != null) {

				// When waiting during an LTE call, the start time is stamped again and the end
				// views are hidden, so a resumed call shows a fresh start.
				startTimeView.setText(formatCurrentTime());
				startTimeView.setVisibility(View.VISIBLE);
			}

			// 挂断时间设为不可见
			endTimeView.setVisibility(View.GONE);
			endCallView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSpeak(int groupCallState, CallRecord2 callRecord) {
		
		Log.d("TempCallActivity", "on Speak Status");

		floorState = Status.LTESPEAK;;

		updateLayoutBackground(callRecord);
	}

	@Override
	public void onConnect(CallRecord2 callRecord) {
		
		Log.d("TempCallActivity", "on Connect Status");
		
		floorState = Status.LTECONNECT;;

		updateLayoutBackground(callRecord);
	}

	@Override
	public void onListen(int groupCallState, CallRecord2 callRecord) {
		
		Log.d("TempCallActivity", "on Listen Status");
		
		floorState = Status.LTELISTEN;;

		updateLayoutBackground(callRecord);
	}

	@Override
	public void onDefault(int i, CallRecord2 callRecord) {
		
		Log.d("TempCallActivity", "on Default Status");
		
		floorState = Status.LTEDEFAULT;;

		updateLayoutBackground(callRecord);

		// 当前挂断临时呼叫的时间
		if (endTimeView != null) {
			
			// On the default state the hang-up time is stamped and the end-call label is shown;
			// the start time is left as it was.
			endTimeView.setText(formatCurrentTime());
			endTimeView.setVisibility(View.VISIBLE);
		}
		
		endCallView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean haveNumber() {
		return true;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		// 当前按下的是定位按钮，切换到地图界面
		case R.id.message_location:
			MapActivity.startForUserList(this, memberNumbers);
			break;
		case R.id.start_temp_call:
			
			logDebug("restart temp call");

			// 判断当前是否仍有LTE呼叫
			if (isLteCallActive()) {
				
				// While an LTE call is still active a toast is shown instead; otherwise a new
				// mode-4 call goes to the same member numbers.
				Toast.makeText(getApplicationContext(), R.string.pttcall_lte_temp, Toast.LENGTH_SHORT)
						.show();
			} else {

				CallController2.getInstance().placeGroupCall(memberNumbers, 4, 0);
			}
			
			break;
		case R.id.image_button_back:
			
			goToMainActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		logDebug("TempCallActivity onCreate");
		
		setContentView(R.layout.activity_temp_call);

		this.createGroupView = (TextView) findViewById(R.id.create_temp_group);
		this.startCallView = (TextView) findViewById(R.id.start_temp_call);
		this.startTimeView = (TextView) findViewById(R.id.start_time);
		this.endTimeView = (TextView) findViewById(R.id.end_time);
		this.endCallView = (TextView) findViewById(R.id.end_call);
		this.callLayout = (RelativeLayout) findViewById(R.id.temp_call_layout);

		// 挂断的时候显示精确时间
		endTimeView.setVisibility(View.GONE);
		// The end time and end-call label stay hidden until onDefault reports that the call ended.
		endCallView.setVisibility(View.GONE);

		// 需要实时接收交互事件
		CallController2.getInstance().addStateListener(this);

		startCallView.setOnClickListener(this);

		if (DeviceInfo.getInstance().isE700()) {

			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		final PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);

		// Creates a bright-screen wake lock tagged "call"; creating it does not acquire it.
		wakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "call");

		// initViews runs after setContentView because it looks up views in the inflated layout.
		initViews();

		// 查找当前的组成员信息
		memberNumbers = (ArrayList<String>) this.getIntent()
				.getSerializableExtra("temp_group_member_mdn");
		// These casts are unchecked, and a missing extra leaves null, which showGroupMembers
		// handles by returning early.
		memberNames = (ArrayList<String>) this.getIntent()
				.getSerializableExtra("temp_group_member_name");

		// 设置当前精确的时间
		if (startTimeView != null) {

			startTimeView.setText(formatCurrentTime());
			startTimeView.setVisibility(View.VISIBLE);
		}

		showGroupMembers();
	}

	@Override
	protected void onDestroy() {
		
		logDebug("TempCallActivity onDestroy");

		// Pairs with addStateListener in onCreate so that callbacks stop once this screen is
		// destroyed.
		CallController2.getInstance().removeStateListener(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// 查找当前的组成员信息
		memberNumbers = (ArrayList<String>) intent
				.getSerializableExtra("temp_group_member_mdn");
		// A reused instance refreshes only the member lists here; the start time and end views
		// keep their current state.
		memberNames = (ArrayList<String>) intent
				.getSerializableExtra("temp_group_member_name");

		showGroupMembers();
	}

	@Override
	protected void onResume() {

		super.onResume();

		Log.d("TempCallActivity", "activity message onResume ");

		// 隐藏拨号键盘
		MinotiaApp.getInstance().hideDialpadButton();
	}
}
