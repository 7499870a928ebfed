/*
 * Lets the user choose between two NAT session intervals and marks the stored choice with a check
 * icon. A tap saves the interval under "performance", passes it to the running system object and
 * closes the screen. When nothing has been saved yet, the stored value defaults to 2, the
 * high-power choice.
 */
package com.minotia.main.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.DeviceInfo;

public class PerformanceActivity extends BaseActivity
		implements View.OnClickListener {

	private View lowPowerView;
	private View highPowerView;
	private SettingsStore prefs;
	private ImageView highCheckedIcon;
	private ImageView lowCheckedIcon;
	// NAT session interval: 2 for high power, 15 for low power
    private int powerInterval;

	@Override
	public void onBackButtonClick(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.high_power:
			powerInterval = 2;
			break;
		case R.id.low_power:
			powerInterval = 15;
			break;
		default:
			break;
		}
		// The value is saved before it is applied, so onCreate shows this choice the next time the
		// screen opens.
		prefs.putInt("performance", powerInterval);
		MinotiaApp.getGotaSystem().setNatSessionInterval(powerInterval);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Devices that need special handling get the _x3 title and layout. Both layouts must
		// provide the low_power, high_power and check-icon ids looked up below.
		boolean ifNeedSpecial = DeviceInfo.getInstance().isNeedsSpecialHandling();
		if (ifNeedSpecial){
			setTitle(R.layout.title_style_one_x3);
			setContentView(R.layout.performance_settings_activity_x3);
		}else {
			setTitle(R.layout.title_style_one);
			setContentView(R.layout.performance_settings_activity);
		}
		lowPowerView = findViewById(R.id.low_power);
		highPowerView = findViewById(R.id.high_power);
		lowCheckedIcon = (ImageView) findViewById(R.id.low_checked);
		highCheckedIcon = (ImageView) findViewById(R.id.high_checked);
		lowPowerView.setOnClickListener(this);
		highPowerView.setOnClickListener(this);
		prefs = SettingsStore.getInstance(PerformanceActivity.this);
        powerInterval = prefs.getInt("performance", 2);
		// Only 2 and 15 are recognized. Any other stored value leaves both icons as the layout
		// defines them.
		if (powerInterval == 2) {
			highCheckedIcon.setVisibility(View.VISIBLE);
			lowCheckedIcon.setVisibility(View.GONE);
		} else if(powerInterval == 15){
			highCheckedIcon.setVisibility(View.GONE);
			lowCheckedIcon.setVisibility(View.VISIBLE);
		}
	}

}
