/*
 * Hosts the broadcast thread list fragment under a title bar with a fixed broadcast title and a
 * back button. Unlike the message screen, it reads no intent data. Both the back button and the
 * back key finish the screen.
 */
package com.minotia.main.broadcast;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;

public class BroadcastThreadsActivity extends BaseActivity implements
		View.OnClickListener {

	private BroadcastThreadsFragment fragment;
	private ImageButton backButton;
	private TextView titleView;
	
	private void initViews() {
		setTitle(R.layout.title_broadcast_activity);
		backButton = (ImageButton) findViewById(R.id.broadcast_back_image);
		titleView = (TextView) findViewById(R.id.broadcast_title);
		// The title is a fixed string resource, not a contact name.
		titleView.setText(R.string.broadcast);
		backButton.setOnClickListener(this);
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
		setContentView(R.layout.broadcast_threads_activity);
		// Kept for the screen's lifetime; the fragment does its own loading.
		fragment = (BroadcastThreadsFragment) getFragmentManager()
				.findFragmentById(R.id.broadcast_threads_list_fragment);
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the screen and still passes the key on to the superclass.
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
	protected void onResume() {
		super.onResume();
	}
}
