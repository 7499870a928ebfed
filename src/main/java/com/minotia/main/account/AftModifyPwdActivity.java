/*
 * Lets the user set a new account password. submitNewPwd checks the two entries, shows a waiting
 * dialog, registers resultHandler for the reply and asks the Gota system to change the stored
 * password to the new one. resultHandler then handles either the reply (message 4097) or a
 * 10-second timeout (message 4098), and the reply chooses between onModifySuccess and
 * onModifyFail. Only a successful reply writes the new password to GotaSettings and moves on to
 * SettingsActivity. The update registration is removed on success and in onDestroy.
 */
package com.minotia.main.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.ClearEditText;
import com.minotia.common.WaitingDialog;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AftModifyPwdActivity extends BaseActivity implements View.OnClickListener{

    private ClearEditText newPwdEdit = null;
    private ClearEditText confirmPwdEdit = null;
    private TextView hintText = null;
    private WaitingDialog progressDialog = null;
    private Button finishButton = null;

    /**
     * Held until the reply reports success. Only then is it written to GotaSettings, so a failed
     * request leaves the stored password unchanged.
     */
    private String pendingPwd = null;

    private TextView titleView = null;


    /**
     * Must run after setContentView, since every lookup reads the inflated layout. On restricted
     * devices, both labels, the title, the hint, both fields and the button are set to 18 sp.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText(R.string.modify_pwd);

        hintText = (TextView) findViewById(R.id.text_hint);
        newPwdEdit = (ClearEditText) findViewById(R.id.new_edit_pwd);
        confirmPwdEdit = (ClearEditText) findViewById(R.id.comform_edit_pwd);

        finishButton = (Button) findViewById(R.id.btn_finish);
        if (finishButton != null) {
            finishButton.setOnClickListener(this);
        }
        if(DeviceInfo.getInstance().isRestrictedDevice()) {
            TextView newPwdTxt = (TextView)findViewById(R.id.text_new_pwd);
            newPwdTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            TextView oldPwdTxt = (TextView)findViewById(R.id.text_old_pwd);
            oldPwdTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            newPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            confirmPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            finishButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        }
    }

    /**
     * Built with the no-argument constructor during activity construction, so it handles messages
     * on the main looper.
     */
    private Handler resultHandler = new Handler () {

        @Override
        public void handleMessage (Message msg) {
            Log.d("AftModifyPwdActivity", " handleMessage  "+msg.what);
            // Messages that arrive after finish() are dropped, so no dialog or view of a closing
            // activity is touched.
            if (isFinishing()) {
                return;
            }
            switch(msg.what) {
            case 4097:
                // A real reply cancels the pending timeout, so the 4098 branch does not also run
                // later.
                removeMessages(4098);

                progressDialog.dismiss();
                finishButton.setClickable(true);

                AsyncResult ar = (AsyncResult)msg.obj;
                // userObj is read as an int array with at least two slots. Success needs result[0]
                // == 2 and result[1] == 0: for example {2, 0} succeeds, while {2, 5} or {1, 0}
                // both go to onModifyFail.
                int[] result = (int[])ar.userObj;
                Log.d("AftModifyPwdActivity", " result[0]  "+result[0]+"\n result[1] "+result[1]);
                if (result[0] != 2) {
                    onModifyFail();
                    return;
                }
                if (result[1] == 0) {
                    onModifySuccess();
                } else {
                    onModifyFail();
                }
                break;
            case 4098:
                // On the 10 s timeout the dialog closes and the button works again, but the update
                // registration stays in place, so a reply arriving later is still handled as 4097.
                finishButton.setClickable(true);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            default:
                Log.e("AftModifyPwdActivity", "ERR MSG: "+msg.toString());
                break;
            }
        }
    };

    /**
     * Checks run in order and stop at the first failure, each putting its own message in hintText:
     * both fields filled, both equal, only letters, digits or underscore, at least 6 characters,
     * and service state not 1. For example "abc12" passes the character check but fails on length,
     * while "abc 1234" fails on the space.
     */
    private void submitNewPwd () {
        String newPwdString = newPwdEdit.getText().toString();
        String confirmPwdString = confirmPwdEdit.getText().toString();
        if (TextUtils.isEmpty(newPwdString) || TextUtils.isEmpty(confirmPwdString)) {
            hintText.setText(R.string.input_not_empty);
            return;
        }

        if (!newPwdString.equals(confirmPwdString)) {
            hintText.setText(R.string.input_not_the_same);
            return;
        }

        Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
        Matcher matcher = pattern.matcher(newPwdString);
        if (!matcher.matches()) {
            hintText.setText(R.string.number_charactor_available);
            return;
        }

        if (newPwdString.length() < 6) {
            hintText.setText(R.string.length_least_six);
            return;
        }

        if (MinotiaApp.getGotaSystem().getCurrentServiceState() == 1) {
            hintText.setText(R.string.service_not_regist);
            return;
        }
        progressDialog = new WaitingDialog(this);
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle(R.string.modifing);
            progressDialog.show();
        }
        // The registration and the timeout are set up before the request is sent. Handling the
        // 4097 reply removes the timeout again.
        MinotiaApp.getGotaSystem().registerForUserInfoUpdateState(resultHandler, 4097, null);
        resultHandler.sendEmptyMessageDelayed(4098, 10000L);
        // The old password comes from GotaSettings, not from user input; only the new one is typed
        // on this screen.
        MinotiaApp.getGotaSystem().modifyUserPwd(GotaSettings.getInstance().getPassword(), newPwdString);
        // Disabling the button blocks a second submission until the reply or the timeout enables
        // it again.
        if (finishButton.isClickable()) {
            finishButton.setClickable(false);
        }
        // By the earlier equality check this equals newPwdString. It is held until the reply
        // reports success.
        pendingPwd = confirmPwdString;

    }

    /**
     * Unregisters first, then commits the pending password and replaces this screen with
     * SettingsActivity.
     */
    private void onModifySuccess() {
        Log.d("AftModifyPwdActivity", "succseful");
        MinotiaApp.getGotaSystem().unregisterForUserInfoUpdateState(resultHandler);
        GotaSettings.getInstance().setPassword(pendingPwd);
        Intent intent = new Intent();
        intent.setClass(AftModifyPwdActivity.this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Leaves both fields filled so the user can retry. The update registration stays active.
     */
    private void onModifyFail() {
        Log.d("AftModifyPwdActivity", "fail");
        hintText.setText(R.string.pwd_modify_fail);
    }


    @Override
    public void onBackButtonClick(View v) {
        MinotiaApp.getInstance().hideInput(this);
        finish();
    }



    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_finish:
            submitNewPwd();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.after_modify_pwd_activity);
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else if(DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_style_one);
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the registration made in submitNewPwd when the activity is destroyed without a
        // successful reply.
        MinotiaApp.getGotaSystem().unregisterForUserInfoUpdateState(resultHandler);
    }
}
