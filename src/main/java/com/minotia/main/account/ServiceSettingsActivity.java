/*
 * Edits where the app logs in: either a domain address (type 0) or a server IP and port (type 1),
 * with a check icon marking the selected row. initViews reads the persisted type and fills the
 * inputs from GotaSettings. Tapping a row switches the selection and reloads the inputs for that
 * type without saving anything. saveButtonOnClick validates the input and writes only what
 * changed. When something changed, it marks the user as exited and starts the exit-account intent;
 * when the screen was opened from settings, it first detaches and closes the account screen.
 */
package com.minotia.main.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.video.MdsAppHelper;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine.DomainUtil;
import com.cyvolio.minotia.dataprovider.GotaSettings;

public class ServiceSettingsActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "ServiceSettingsActivity";
	private TextView titleView = null;
	private TextView serverIpLabel = null;
	private EditText serverIpInput = null;
	private EditText serverPortInput = null;

	private String msgIp = null;
	private int msgPort;

	/**
	 * Hold the stored IP and port as loaded by loadServerAddress. saveButtonOnClick compares the
	 * input against them to detect a change.
	 */
	private String serverIp = null;
	private int serverPort;

	// login type: 0 = LMS (domain), 1 = PDS (server ip)
	private int loginType = 0;
	// 1: login, 2: setting
	private int fromSource = 0;
	private TextView versionView = null;
	private SettingsStore prefs;
	private RelativeLayout lmsLoginLayout;
	private RelativeLayout pdsLoginLayout;
	private ImageView lmsCheckedIcon;
	private ImageView pdsCheckedIcon;

	/**
	 * Holds the row the user has ticked. It becomes the persisted loginType only through
	 * saveButtonOnClick.
	 */
	private int selectedLoginType = 0;
	/**
	 * Holds the domain string last read from GotaSettings. On save it is compared with the input
	 * rebuilt as host:port.
	 */
	private String savedAddress;

	private void saveLoginType(int loginType1) {
		Log.d(TAG, "saveLoginType login type=" + loginType1);
		prefs.putInt("key_login_type", loginType1);
	}

	private boolean isValidIp(String s) {
		String numForm = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])";
		String zeForm = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)";
		String regex = "^" + numForm + "\\." + zeForm + "\\." + zeForm + "\\."
				+ zeForm + "$";
		return s.matches(regex);
	}

	private void loadDomainAddress() {
		String ip = "";
		String port = "";
		serverIpLabel.setText(R.string.domain_ip_text);
		savedAddress = GotaSettings.getInstance().getServiceDomain();
		// With no saved domain, both inputs are set to empty strings.
		if (!TextUtils.isEmpty(savedAddress)) {
			ip = DomainUtil.extractHost(savedAddress);
			port = DomainUtil.extractPort(savedAddress);
		}
		serverIpInput.setText(ip);
		serverPortInput.setText(port);
	}

	private boolean isValidPort(String port) {
		if (port == null || port.isEmpty()) {
			return false;
		}
		int p;
		try {
			p = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return false;
		}
		// Accepts 1 through 65535. "0", "65536", "-1", text too long for an int and non-numeric
		// text all return false.
		return p <= 65535 && p > 0;
	}

	private void loadServerAddress() {
		serverIpLabel.setText(R.string.server_ip_text);
		serverIp = GotaSettings.getInstance().getServiceIp();
		serverPort = GotaSettings.getInstance().getServicePort();
		// A stored port of zero or less shows as an empty field.
		String port = serverPort > 0 ? serverPort + "" : "";
		serverIpInput.setText(serverIp);
		serverPortInput.setText(port);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_name);
		titleView.setText(R.string.server_setting);
		versionView = (TextView) findViewById(R.id.version_name);
		if (versionView != null) {
			versionView.setText(CommonUtils.getAppVersion(this));
		}

		// Defaults to 0, the domain login, when nothing has been saved.
		loginType = prefs.getInt("key_login_type", 0);

		serverIpLabel = (TextView) findViewById(R.id.text_serverip);
		serverIpInput = (EditText) findViewById(R.id.server_ip);
		serverPortInput = (EditText) findViewById(R.id.server_port);
		lmsLoginLayout = (RelativeLayout) findViewById(R.id.rlLms_login);
		pdsLoginLayout = (RelativeLayout) findViewById(R.id.rlPds_login);

		lmsCheckedIcon = (ImageView) findViewById(R.id.lms_checked);
		pdsCheckedIcon = (ImageView) findViewById(R.id.pds_checked);

		selectedLoginType = loginType;
		// Only a stored 1 selects the IP login; any other value falls to the domain branch.
		if (loginType == 1) {
			lmsCheckedIcon.setVisibility(View.GONE);
            pdsCheckedIcon.setVisibility(View.VISIBLE);
			serverIpLabel.setText(R.string.server_ip_text);
			loadServerAddress();

		} else {
			lmsCheckedIcon.setVisibility(View.VISIBLE);
			pdsCheckedIcon.setVisibility(View.GONE);
			serverIpLabel.setText(R.string.domain_ip_text);
			loadDomainAddress();
		}
		Log.d(TAG, " initView...login type " + loginType + " ip " + serverIp
				+ " port " + serverPort + " msgIp " + msgIp + " msgPort "
				+ msgPort);
		lmsLoginLayout.setOnClickListener(this);
		pdsLoginLayout.setOnClickListener(this);

	}

	public void hideSoftKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), 0);
	}

	@Override
	public void onBackButtonClick(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switching rows reloads the stored values for that type, which replaces anything typed
		// for the other type. Nothing is persisted until save.
		case R.id.rlLms_login:
			lmsCheckedIcon.setVisibility(View.VISIBLE);
            pdsCheckedIcon.setVisibility(View.GONE);
			selectedLoginType = 0;
			loadDomainAddress();
			break;

		case R.id.rlPds_login:
			lmsCheckedIcon.setVisibility(View.GONE);
            pdsCheckedIcon.setVisibility(View.VISIBLE);
			selectedLoginType = 1;
			loadServerAddress();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean ifNeedSpecial = DeviceInfo.getInstance()
				.isNeedsSpecialHandling();
		if (ifNeedSpecial) {
			setTitle(R.layout.title_style_one_x3);
			setContentView(R.layout.service_settings_activity_x3);
		} else if (DeviceInfo.getInstance().isRestrictedDevice()) {
			setTitle(R.layout.title_style_one_i6);
			setContentView(R.layout.service_settings_activity_i6);
		} else {
			setTitle(R.layout.title_style_one);
			setContentView(R.layout.service_settings_activity);
		}

		prefs = SettingsStore.getInstance(this);
		fromSource = getIntent().getIntExtra("from", 0);
		Log.d(TAG, "isFrom= " + fromSource + " 1:login, 2:setting");

		serviceSettingsVisible(true);
		initViews();
		hideSoftKeyboard();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false keeps the options menu from opening on this screen.
		return false;
	}

	@Override
	protected void onStart() {
		// Set before BaseActivity.onStart reads it.
		serviceSettingsVisible(true);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This undoes serviceSettingsVisible(true) from onCreate. onStart sets it back when the
		// activity returns without being recreated.
		serviceSettingsVisible(false);
	}

	public void saveButtonOnClick(View v) {
		Log.d(TAG, "saveButtonOnClick()");

		String ip = serverIpInput.getText().toString();
		String port = serverPortInput.getText().toString();
		int newLoginType = selectedLoginType;
		Log.d(TAG, "saveButtonOnClick() choose login type =" + newLoginType);

		// IP login needs a valid IP, and the port may be left empty. Domain login checks only the
		// port, so an empty domain passes.
		if (newLoginType == 1) {
			if (TextUtils.isEmpty(ip)) {
				CommonUtils.showToast(this, R.string.input_not_empty);
				return;
			} else if (!isValidIp(ip)) {
				CommonUtils.showToast(this, R.string.input_ip_valid);
				return;
			} else if (!TextUtils.isEmpty(port) && !isValidPort(port)) {
				CommonUtils.showToast(this, R.string.input_port_valid);
				return;
			}
		} else if (newLoginType == 0) {
			if (!TextUtils.isEmpty(port) && !isValidPort(port)) {
				CommonUtils.showToast(this, R.string.input_port_valid);
				return;
			}
		}

		Log.d(TAG, "save login type =" + loginType + "ip  =" + ip + "port = "
				+ port);

		boolean needUpdate = false;
		// Used for domain login. For example, "host" and "8080" give "host:8080", and an empty
		// port gives "host:".
		String serverAddrStr = ip + ":" + port;
		if (newLoginType == 1) {
			int portInt;
			try {
				// An empty port throws here and is saved as 0, which loadServerAddress later shows
				// as an empty field.
				portInt = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				Log.d(TAG, "port parse error");
				portInt = 0;
			}

			// selectedLoginType is 1 only after loadServerAddress has run, so serverIp holds the
			// stored value being compared. A type switch, a new IP or a new port each triggers the
			// write.
			if (newLoginType != loginType || !serverIp.equals(ip)
					|| portInt != serverPort) {
				GotaSettings.getInstance().setStringSetting(35, ip);
				GotaSettings.getInstance().setIntSetting(37, portInt);
				saveLoginType(1);
				needUpdate = true;
			}

		} else {
			// loadDomainAddress runs whenever the domain row becomes the selection, so
			// savedAddress holds the stored domain at this point.
			if (newLoginType != loginType || !savedAddress.equals(serverAddrStr)) {
				GotaSettings.getInstance().setStringSetting(36, serverAddrStr);
				saveLoginType(0);
				needUpdate = true;
			}
		}

		Log.d(TAG, "changed =" + needUpdate);

		if (needUpdate) {
			// If entrance is from the user's Settings page, you must drop the
			// line . Otherwise, only the data is saved.
			if (fromSource == 2) {
				MinotiaApp.getGotaSystem().detach(1, 1);
			}
			// Every saved change marks the user as exited and clears the stored verify flag,
			// whatever the entry point.
			MinotiaApp.USER_EXIT = true;
			prefs.putBoolean("verify", false);
		}

		if (needUpdate) {
			// Only when the screen was opened from settings (from=2) is the MDS app told to exit.
			// From login, the data is just saved before the exit intent.
			if (2 == fromSource) {
				MdsAppHelper.notifyMdsAppExit();
				// The account screen below this one is closed with the old account.
				sendBroadcast(new Intent("account.activity.finish"));
			}

			// Started for any saved change, after the detach and broadcast above. With no change,
			// the screen only closes.
			startActivity(new Intent("com.minotia.exit.account"));
		}
		finish();
	}

}
