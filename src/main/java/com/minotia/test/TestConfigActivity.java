/*
 * Test settings screen that edits the FTP log server, the NAT session interval, the audio
 * recording source and two screen switches, storing them all in SettingsStore. onCreate must fetch
 * settings before initViews, because initViews reads stored values into the inputs. onClick routes
 * button presses. Save and stop start or stop the LogcatHelper capture service. Set-and-upload
 * stores the FTP fields and passes a config to LogcatHelper.uploadLog. The switches persist each
 * change as soon as it happens. The NAT and audio buttons parse their text and apply the value to
 * the running system as well as storing it.
 */
package com.minotia.test;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.receiver.ConfigKeys;

import org.linphone.LinphoneManager;

public class TestConfigActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;

    private Button saveLogButton;
    private Button stopLogButton;
    private Button setAndUploadButton;
    private EditText ftpIpInput;
    private EditText ftpPortInput;
    private EditText ftpUsernameInput;
    private EditText ftpPasswordInput;

    private EditText natSessionIntervalInput;
    private Button saveNatSessionButton;
    private EditText recordingSourceInput;
    private Button saveRecordingSourceButton;
    private SettingsStore settings;
    /**
     * SettingsStore keys for the FTP fields, written by saveAndUploadLog and read back by
     * loadFtpSettings.
     */
    private final String ftpIpKey = "test_ftp_ip";
    private final String ftpPortKey = "test_ftp_port";
    private final String ftpUsernameKey = "test_ftp_username";
    private final String ftpPasswordKey = "test_ftp_password";


    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_name);
        saveLogButton = (Button) findViewById(R.id.save_log);
        stopLogButton = (Button) findViewById(R.id.stop_log);
        setAndUploadButton = (Button) findViewById(R.id.setanduploadlog);
        ftpIpInput = (EditText) findViewById(R.id.logserver_ip);
        ftpPortInput = (EditText) findViewById(R.id.logserver_port);
        ftpUsernameInput = (EditText) findViewById(R.id.accountname);
        ftpPasswordInput = (EditText) findViewById(R.id.accountpwd);

        saveLogButton.setOnClickListener(this);
        stopLogButton.setOnClickListener(this);
        setAndUploadButton.setOnClickListener(this);


        natSessionIntervalInput = (EditText) findViewById(R.id.natsession_interval);
        saveNatSessionButton = (Button) findViewById(R.id.save_natsession);
        saveNatSessionButton.setOnClickListener(this);
        // The interval shows 2 when nothing has been stored.
        String timeString = String.valueOf(
                settings.getInt(ConfigKeys.intervalsExtra, 2));
        natSessionIntervalInput.setText(timeString);
        recordingSourceInput = (EditText) findViewById(R.id.recording_source);
        saveRecordingSourceButton = (Button) findViewById(R.id.save_recording_source);
        saveRecordingSourceButton.setOnClickListener(this);
        // The recording source shows 7 when nothing has been stored.
        int source = settings.getInt(ConfigKeys.audioRecordSourceExtra, 7);
        recordingSourceInput.setText(String.valueOf(source));


        Switch lockScreenVirtulPttSwitch = (Switch) findViewById(R.id.lockscreen_virtul_ptt);
        // Each switch is set up only if the layout contains it; otherwise its setting is left
        // untouched.
        if (lockScreenVirtulPttSwitch != null) {
            lockScreenVirtulPttSwitch.setChecked(settings.getBoolean(ConfigKeys.lockScreenVirtualPttEnable, false));
            lockScreenVirtulPttSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is written straight to settings; there is no separate save
                    // button.
                    settings.putBoolean(ConfigKeys.lockScreenVirtualPttEnable, isChecked);
                }
            });
        }

        //点亮屏幕开关
        Switch swLightUpScreen = (Switch) findViewById(R.id.lightup_screen);
        if(swLightUpScreen != null){
            // Screen light-up defaults to on when nothing has been stored.
            swLightUpScreen.setChecked(settings.getBoolean(ConfigKeys.lightUpScreenEnable, true));
            swLightUpScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("TestConfigActivity", " isChecked = " + isChecked);
                    settings.putBoolean(ConfigKeys.lightUpScreenEnable, isChecked);
                }
            });
        }

        // Runs after the FTP inputs have been found above, since it writes into them.
        loadFtpSettings();
    }

    private void loadFtpSettings() {
        // Empty defaults leave the IP, username and password fields blank on first use.
        ftpIpInput.setText(settings.getString(ftpIpKey, ""));
        // Shows the FTP port 21 when no port has been stored.
        ftpPortInput.setText(String.valueOf(settings.getInt(ftpPortKey, 21)));
        ftpUsernameInput.setText(settings.getString(ftpUsernameKey, ""));
        ftpPasswordInput.setText(settings.getString(ftpPasswordKey, ""));
    }

    private void saveNatSession() {
        String timeString = natSessionIntervalInput.getText().toString();
        // Empty or non-numeric input is rejected and nothing is saved.
        int time;
        try {
            time = Integer.parseInt(timeString);
        } catch (NumberFormatException e) {
            CommonUtils.showToast(this, R.string.config_error);
            return;
        }
        Log.i("TestConfigActivity", "saveNatSession time=" + time);

        // The value is stored only after GotaSystem accepts it. With no GotaSystem instance
        // nothing is saved, yet the screen still closes.
        GotaSystem gotaSys = GotaSystem.getInstance();
        if (gotaSys != null) {
            gotaSys.setNatSessionInterval(time);
            settings.putInt(ConfigKeys.intervalsExtra, time);
        }
        finish();
    }

    private void saveAudioSource() {
        String sourceString = recordingSourceInput.getText().toString();
        int source;
        try {
            source = Integer.parseInt(sourceString);
        } catch (NumberFormatException e) {
            CommonUtils.showToast(this, R.string.config_error);
            return;
        }
        Log.i("TestConfigActivity", "saveAudioSource source=" + source);

        // The value is stored and then applied to the Linphone core. Any integer is accepted, and
        // the screen stays open.
        settings.putInt(ConfigKeys.audioRecordSourceExtra, source);
        LinphoneManager.getLc().setAudioRecordingSource(source);
    }

    private void saveAndUploadLog() {
        // An empty port becomes the FTP port 21; non-numeric text throws NumberFormatException.
        int port = TextUtils.isEmpty(ftpPortInput.getText().toString().trim()) ? 21 : Integer.valueOf(ftpPortInput.getText().toString().trim());
        // The fields are stored before the validity check, so rejected values are still saved and
        // shown again next time.
        settings.putString(ftpIpKey, ftpIpInput.getText().toString().trim());
        settings.putInt(ftpPortKey, port);
        settings.putString(ftpUsernameKey, ftpUsernameInput.getText().toString().trim());
        settings.putString(ftpPasswordKey, ftpPasswordInput.getText().toString().trim());
        // The config is built from the same trimmed text that was stored.
        FtpConfig config = new FtpConfig(ftpIpInput.getText().toString().trim(),
                port,
                ftpUsernameInput.getText().toString().trim(),
                ftpPasswordInput.getText().toString().trim()
        );


        if (config.isValid()) {
            // This activity is used as a context only if the LogcatHelper singleton does not exist
            // yet.
            LogcatHelper.getInstance(TestConfigActivity.this).uploadLog(config);

            // The toast appears once the upload is handed off; zipping happens here, and the
            // connect and transfer finish later on a background thread.
            CommonUtils.showToast(this, R.string.upload);
        } else {
            CommonUtils.showToast(this, R.string.config_error);
        }

    }

    @Override
    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the buttons registered in initViews.
        switch (v.getId()) {
            case R.id.save_natsession:
                saveNatSession();
                break;
            case R.id.save_recording_source:
                saveAudioSource();
                break;
            case R.id.stop_log:
                Log.d("TestConfigActivity", "onClick: stop to save");
                // Stopping the service runs its onDestroy, which ends the logcat capture.
                stopService(new Intent(this, LogcatHelper.class));
                CommonUtils.showToast(this, R.string.stop_to_save);
                break;
            case R.id.save_log:
                Log.d("TestConfigActivity", "onClick: start to save");
                // Starting the service runs its onStartCommand, which begins a new capture or
                // restarts a running one.
                startService(new Intent(this, LogcatHelper.class));
                CommonUtils.showToast(this, R.string.start_to_save);
                break;

            case R.id.setanduploadlog:
                Log.d("TestConfigActivity", "onClick:setting and upload ");
                saveAndUploadLog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.layout.title_style_one);
        setContentView(R.layout.test_config_activity);
        // Must come before initViews, which reads defaults and stored values from settings.
        settings = SettingsStore.getInstance(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
