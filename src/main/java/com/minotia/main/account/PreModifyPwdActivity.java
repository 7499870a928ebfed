/*
 * Runs the first step of a password change: the user types the current password, which is checked
 * against the stored one before the screen for the new password opens. A text watcher switches the
 * Next button between an idle and an active background as the field goes empty or non-empty. A
 * click on Next runs the checks in order and shows the first failure in the hint text.
 */
package com.minotia.main.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.ClearEditText;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.model.DeviceInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreModifyPwdActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView titleView = null;
	private TextView hintView = null;
	private ClearEditText pwdInput = null;

	private Button nextButton = null;
	/**
	 * Holds true while the field is empty. The watcher uses it to change the background only when
	 * the field moves between empty and non-empty, not on every keystroke.
	 */
	private boolean nextButtonIdle = true;

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_name);
		hintView = (TextView) findViewById(R.id.text_hint);
		pwdInput = (ClearEditText) findViewById(R.id.edit_pwd);
		nextButton = (Button) findViewById(R.id.btn_next);
		titleView.setText(R.string.modify_pwd);

		// Restricted devices get 18sp text on the title, hint, input and button.
		if (DeviceInfo.getInstance().isRestrictedDevice()) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			pwdInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		pwdInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing "a" into an empty field sets the active background and clears the flag.
				// Further characters skip this work until the field is emptied again.
				if (TextUtils.isEmpty(pwdInput.getText().toString())) {
					nextButton.setBackgroundResource(R.drawable.btn_next_selector); 
					Log.d("PreModifyPwdActivity", "mFlag_one:"+nextButtonIdle);
					nextButtonIdle =true;
				} else {
					if(nextButtonIdle) {
						Log.d("PreModifyPwdActivity", "mFlag_two:"+nextButtonIdle);
						nextButton.setBackgroundResource(R.drawable.btn_next_click_selector);
						nextButtonIdle =false;
					}
				}
			}
		});
	}

	private void verifyOldPassword() {
		String pwd = pwdInput.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			hintView.setText(R.string.input_not_empty);
			nextButton.setBackgroundResource(R.drawable.btn_next_selector);
			return;
		}
		// The checks run in this order: empty, allowed characters, length, then a match. For
		// example, "abc-12" fails here on the hyphen, while "abc12" passes here but fails the
		// six-character minimum.
		Pattern p = Pattern.compile("[A-Za-z0-9_]+");
		Matcher m = p.matcher(pwd);

		if (!m.matches()) {
			hintView.setText(R.string.number_charactor_available);
			return;
		}

		if (pwd.length() < 6) {
			hintView.setText(R.string.length_least_six);
			return;
		}

		// Only an exact match with the password held in GotaSettings opens AftModifyPwdActivity.
		// This activity is not finished, so it stays below the new screen.
		if (!pwd.equals(GotaSettings.getInstance().getPassword())) {
			hintView.setText(R.string.pwd_not_correct);
			return;
		}

		Intent intent = new Intent();
		intent.setClass(this, AftModifyPwdActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackButtonClick(View view) {
		MinotiaApp.getInstance().hideInput(this);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_next:
			verifyOldPassword();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_modify_pwd_activity);

		boolean ifNeedSpecial = DeviceInfo.getInstance()
				.isNeedsSpecialHandling();
		if (ifNeedSpecial) {
			setTitle(R.layout.title_style_one_x3);
		} else if (DeviceInfo.getInstance().isRestrictedDevice()) {
			setTitle(R.layout.title_style_one_i6);
		} else {
			setTitle(R.layout.title_style_one);
		}

		initViews();
	}
}
