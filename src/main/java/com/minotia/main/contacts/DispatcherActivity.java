/*
 * Hosts DispatcherFragment under a device-dependent title bar and reads the "number" and
 * "message_id" extras from the launching intent. Key events go first to the fragment whenever it
 * is visible: key-down to handleFocusKey and key-up to handleNumberKey, after a CALL release has
 * first tried to accept a call. Option menu entry 0 and onSearchClick both open
 * DispatcherFilterActivity.
 */
package com.minotia.main.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.OptionMenu;
import com.minotia.main.call.CallController2;
import com.cyvolio.model.DeviceInfo;

public class DispatcherActivity extends BaseActivity implements View.OnClickListener,
        OptionMenu.OnMenuItemClickListener {
    /**
     * Taken from the "message_id" extra, defaulting to -1 when the extra is absent.
     */
    int messageId = -1;

    private ImageButton backButton;

    private ImageButton filterButton;

    private DispatcherFragment dispatcherFragment;

    private String number;

    private void initViews() {
        // Chooses the title layout by device variant. findViewById returns null when an id is
        // absent, so the filter button is shown only if the chosen layout has it.
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_person_activity_x3);
        } else {
            setTitle(R.layout.title_person_activity);
        }
        backButton = (ImageButton) findViewById(R.id.searche_back_image);
        filterButton = (ImageButton) findViewById(R.id.search_filter_image);
        if (null != filterButton) {
            filterButton.setVisibility(View.VISIBLE);
        }
        // Unlike filterButton, backButton has no null check, so each title layout must contain
        // searche_back_image.
        backButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
    }

    @Override
    public boolean haveNumber() {
        return true;
    }


    private void openFilter() {
        Intent intent = new Intent(this, DispatcherFilterActivity.class);
        startActivity(intent);
    }

    @Override
    public void initOptionMenu() {
        // The entries come from the string array, and position 0 is handled in onMenuItemClick as
        // the filter.
        mOptionMenu = new OptionMenu(this,
                getResources().getStringArray(R.array.menu_person_activity), this);
        super.initOptionMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searche_back_image:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_dispatchter_activity);
        dispatcherFragment = (DispatcherFragment) getFragmentManager().findFragmentById(
                R.id.contacts_dispatcher_list_fragment);

        // getStringExtra returns null when the launching intent has no "number" extra.
        number = getIntent().getStringExtra("number");
        messageId = getIntent().getIntExtra("message_id", -1);
        Log.d("DispatcherActivity", " number " + number);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() is called without returning, so the BACK event still goes on to the fragment or
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // While the fragment is visible, its handleFocusKey result is returned and super is
        // skipped.
        if (dispatcherFragment.isVisible()) {
            return dispatcherFragment.handleFocusKey(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // A CALL release is consumed only if acceptCall reports that it accepted a call;
            // otherwise it falls through.
            if (CallController2.getInstance().acceptCall()) {
                return true;
            }
        }
        if (dispatcherFragment.isVisible()) {
            // Keys the fragment does not handle fall through to super.
            if (dispatcherFragment.handleNumberKey(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMenuItemClick(int menuItem) {
        switch (menuItem) {
            case 0:
                openFilter();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens the same activity as openFilter but adds a "dispatcher" extra set to true.
     */
    public void onSearchClick(View filterButton) {
        Intent intent = new Intent(this, DispatcherFilterActivity.class);
        intent.putExtra("dispatcher", true);
        startActivity(intent);
    }
}
