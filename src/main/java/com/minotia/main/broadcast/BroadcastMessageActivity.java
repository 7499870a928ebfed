/*
 * Hosts the screen that shows broadcast messages for one number, with a title bar and a back
 * button. The layout embeds BroadcastMessageFragment. The title shows the contact name looked up
 * from the "number" intent extra. That number is read in onCreate and again in onNewIntent, and
 * the title is refreshed on create, on each new intent and on each resume. An empty or missing
 * number at creation throws MissingPhoneNumberException, so the screen never starts without one.
 */
package com.minotia.main.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;

public class BroadcastMessageActivity extends BaseActivity implements
		View.OnClickListener {

	private BroadcastMessageFragment fragment;
	private ImageButton backButton;
	private TextView titleView;
	private String phoneNumber;
	
	/**
	 * Called from onCreate after setContentView, so the title bar's back button and title view can
	 * be found once the title layout is applied.
	 */
	private void initViews() {		
		setTitle(R.layout.title_broadcast_activity);
		backButton = (ImageButton) findViewById(R.id.broadcast_back_image);
		titleView = (TextView) findViewById(R.id.broadcast_title);
		backButton.setOnClickListener(this);
	}
	
	/**
	 * Reads phoneNumber, so it is only called after that field has been set from an intent; the
	 * name lookup runs twice, once for the log and once for the title.
	 */
	private void refreshTitle(){
		Log.d("BroadcastMsgActivity", "personName =" + CommonUtils.getContactNameByType(phoneNumber, 2, 1));
		titleView.setText(CommonUtils.getContactNameByType(phoneNumber, 2, 1));
	}
	@Override
	protected boolean isNeedShowBottomView() {
		return false;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.broadcast_back_image:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BroadcastMsgActivity", "onCreate()");
		setContentView(R.layout.activity_broadcast_messages);
		fragment = (BroadcastMessageFragment) getFragmentManager()
				.findFragmentById(R.id.broadcast_fragment);
		initViews();
		// Read after initViews but before refreshTitle, so the check below can stop creation
		// before the title lookup sees an empty number.
		phoneNumber = getIntent().getStringExtra("number");
        if (TextUtils.isEmpty(phoneNumber)) {
            throw new BaseActivity.MissingPhoneNumberException();
        }
        Log.d("BroadcastMsgActivity", "mPhoneNumber =" + phoneNumber);
        refreshTitle();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("BroadcastMsgActivity", "onDestroy()");
		fragment = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen and is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("BroadcastMsgActivity", " --onNewIntent ");
        // Replaces the number with the one in the new intent so the title follows it.
        phoneNumber = intent.getStringExtra("number");
        refreshTitle();
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BroadcastMsgActivity", "onResume()");
		refreshTitle();
	}
}
