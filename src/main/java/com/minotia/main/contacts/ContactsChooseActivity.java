/*
 * Lets the user choose a contact to forward a message to. It requires an "_id" extra and carries
 * that id, plus the optional "number", into the embedded GroupFragment and on to PersonActivity
 * with "forward" set to true. The activity then finishes itself.
 */
package com.minotia.main.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.main.MainActivity;
import com.cyvolio.model.DeviceInfo;

public class ContactsChooseActivity extends BaseActivity {

    private GroupFragment groupFragment;
    private int messageId = -1;

    private String phoneNumber = null;

    @Override
    public void onBackButtonClick(View view) {
        finish();
    }

    private void updateTitle() {
        // 获取布局
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else {
            setTitle(R.layout.title_style_one);
        }

        // 给标题栏设置数据
        TextView titleTv = (TextView) findViewById(R.id.title_name);
        titleTv.setText(R.string.common_forward);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        messageId = getIntent().getIntExtra("_id", -1);
        phoneNumber = getIntent().getStringExtra("number");
        Log.d("ChooseActivity", "number=" + phoneNumber);
        // -1 is the getIntExtra default, so a missing "_id" extra ends onCreate with an exception.
        if (messageId == -1) {
            throw new RuntimeException("no message to forward");
        }
        updateTitle();
        // 路由到指定布局
        if (DeviceInfo.getInstance().isVariantA()) {
            setContentView(R.layout.activity_contacts_choose_x3);
        } else {
            setContentView(R.layout.activity_contacts_choose);
        }
        // Both layouts must contain a GroupFragment with id "fragment". The fragment is locked and
        // given the message id as its current index.
        groupFragment = (GroupFragment)getFragmentManager().findFragmentById(R.id.fragment);
        groupFragment.setFocusLocked(true);
        groupFragment.setCurrentIndex(messageId);

        // The button is looked up through the fragment's host, which here is this activity.
        TextView addContacksButton = (TextView) groupFragment.getActivity().findViewById(R.id.person_contacts_textview);


        addContacksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ChooseActivity", "addContacksButtonOnClick()");
                // The fragment is hosted by this activity, so the ContactsChooseActivity branch is
                // the one taken here.
                if (groupFragment.getActivity() instanceof MainActivity) {
                    Log.d("ChooseActivity", "MainActivity");
                    Intent intent = new Intent(view.getContext(), PersonActivity.class);
                    startActivity(intent);
                } else if (groupFragment.getActivity() instanceof ContactsChooseActivity) {
                    Log.d("ChooseActivity", "ContactsChooseActivity");
                    singleContacksButtonOnClick();
                }
            }
        });

    }

    public void singleContacksButtonOnClick() {
        Log.d("ChooseActivity", "singleContacksButtonOnClick01");
        Intent intent = new Intent(this, PersonActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("message_id", messageId);
        intent.putExtra("number", phoneNumber);
        startActivity(intent);
        // Finishing means that going back from PersonActivity skips this chooser.
        finish();
    }

    /**
     * This overload has the View parameter an android:onClick attribute needs. It sends the same
     * extras as the no-argument version.
     */
    public void singleContacksButtonOnClick(View v) {
        Log.d("ChooseActivity", "singleContacksButtonOnClick02");

        Intent intent = new Intent(this,PersonActivity.class);
        intent.putExtra("forward",true);
        intent.putExtra("message_id", messageId);
        intent.putExtra("number", phoneNumber);
        startActivity(intent);
        finish();
    }
}
