/*
 * Hosts PersonFragment for the contacts screen and sets it up from the launching intent. Forward
 * mode with its message id, and update mode, also change the title text and hide the filter
 * button. The title bar layout, and whether a filter button exists, depend on device type. Key
 * presses go to the fragment while it is visible, and the call key first tries to accept an
 * incoming call.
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

public class PersonActivity extends BaseActivity implements View.OnClickListener,
                                                            OptionMenu.OnMenuItemClickListener{
                                                            
	private ImageButton mBackButton    ;
	private ImageButton mFilterButton  ;
	
    private  PersonFragment mContactsFragment;
    private boolean mIsUpdateContact;
    boolean mIsForward = false;
    int mMessageId = -1;
    private String mNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.contacts_activity);
    	// The fragment comes from the layout set just above, so this lookup must follow
    	// setContentView.
    	mContactsFragment = (PersonFragment) getFragmentManager().findFragmentById(R.id.contacts_list_fragment);
        mIsUpdateContact = getIntent().getBooleanExtra(" update", false);
        mNumber = getIntent().getStringExtra("number");
        mIsForward = getIntent().getBooleanExtra("forward", false);
        // -1 means no message to forward.
        mMessageId = getIntent().getIntExtra("message_id", -1);
        Log.d("PersonActivity", " update " + mIsUpdateContact + " number " + mNumber + " forward " + mIsForward);
        mContactsFragment.setForwardMode(mIsForward);
        mContactsFragment.setMessageId(mMessageId);
        setupTitle();
    }



    /**
     * Restricted devices use a title without a filter button, so mFilterButton stays null there
     * and is checked before use.
     */
    private void setupTitle() {
        
        if(DeviceInfo.getInstance().isVariantA()) {
        	setTitle(R.layout.title_person_activity_x3);
        } else if(DeviceInfo.getInstance().isRestrictedDevice()) {
        	setTitle(R.layout.title_style_one_i6);
        } else {
        	setTitle(R.layout.title_person_activity);
        }
       
        TextView titleText;
        if(DeviceInfo.getInstance().isRestrictedDevice()) {
        	titleText = (TextView)findViewById(R.id.title_name);
        	mBackButton = (ImageButton)findViewById(R.id.title_image);
        	titleText.setText(R.string.contacts);
        } else {
        	titleText = (TextView)findViewById(R.id.title);

        	mBackButton   = (ImageButton)findViewById(R.id.searche_back_image);
        	mFilterButton = (ImageButton)findViewById(R.id.search_filter_image);
        }
        if (mFilterButton != null) {
            if (mIsUpdateContact || mIsForward) {
            	mFilterButton.setVisibility(View.GONE);
            } else {
            	mFilterButton.setVisibility(View.VISIBLE);
            }
        }
        mBackButton.setOnClickListener(this);
        
    
        // Forward mode takes precedence over update mode for the title text.
        if (mIsForward) {
            titleText.setText(R.string.common_forward);
        } else if (mIsUpdateContact) {
        	titleText.setText(R.string.update_contact);
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, but the key is still offered to the fragment below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }

        if (mContactsFragment.isVisible()) {        	
            return mContactsFragment.handleKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // An accepted call consumes the key before the fragment sees it.
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            if (CallController2.getInstance().acceptCall()) {
                return true;
            }
        }

        if (mContactsFragment.isVisible()) {
            if (mContactsFragment.handleKeyUp(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    private void openFilter() {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("contact", true);
        startActivity(intent);
    }
    
    @Override
	public void onMenuItemClick(int position) {
        // Position 0 is the first entry of the menu_person_activity array.
        switch (position) {
        case 0: {
        	openFilter();
        }
            break;
        default:
            break;
        }
    
	}

	@Override
	public boolean haveNumber() {
		return true;
	}
	
	@Override
	public void  initOptionMenu(){
		// The menu must exist before the base class initialises it.
		mOptionMenu = new OptionMenu(this, getResources().getStringArray(R.array.menu_person_activity),this);
		super.initOptionMenu();
	}

	@Override
	public void onClick(View v) {
		 int id = v.getId();
		 switch (id) {
	     // Both title layouts' back buttons close the screen.
	     case R.id.searche_back_image:
	     case R.id.title_image:
	    	finish();
	    	break;
	     default:
		    break;
	 }
	}
	
	/**
	 * Opens PersonEditOrAddActivity in add mode, with fixed account name and type extras.
	 */
	public void addContacksButtonOnClick(View v) {
        Log.d("xb", "singleContacksButtonOnClick()");
        Intent intent = new Intent(this, PersonEditOrAddActivity.class);
        intent.putExtra(" add", true);
        intent.putExtra("name", "GOTA");
        intent.putExtra("type", "com.android.localphone");
        intent.putExtra("flag_edit", true);
        startActivity(intent);
    }

    /**
     * Opens the same contact filter as menu position 0.
     */
    public void onSearchClick (View v) {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("contact", true);
        startActivity(intent);
    }

}
