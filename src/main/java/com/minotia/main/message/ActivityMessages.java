/*
 * Shows the conversation with one number and wires its title bar, option menu and keys to the
 * embedded FragmentMessages. Intent extras supply the number, its type and flags, and an empty
 * number throws in both onCreate and onNewIntent. onResume then refines the number and type,
 * records the current message number, and shows call and talk buttons only for types 2 and 4. A
 * handler subscribed to MessageDispatcher code 255 reloads groups and may close the screen, while
 * a content observer on the threads URI posts code 253 to refresh the shown name. Both are
 * registered in onCreate and removed in onDestroy.
 */
package com.minotia.main.message;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.MessageDispatcher;
import com.minotia.common.NotifyManager;
import com.minotia.common.OptionMenu;
import com.minotia.main.call.CallBottomView;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.util.ArrayList;

public class ActivityMessages extends BaseActivity implements View.OnClickListener, OptionMenu.OnMenuItemClickListener {
    public static final String TAG = "ActivityMessages";

    /**
     * Menu ids used both to hide items in showOptionMenu and to pick the action in
     * onMenuItemClick.
     */
    public static final int MENU_ITEM_IAMGE = 0;
    public static final int MENU_ITEM_CAMERA = 1;
    public static final int MENU_ITEM_FILE = 2;
    public static final int MENU_ITEM_VIDEO = 3;
    public static final int MENU_ITEM_DETAILS = 4;
    public static final int MENU_ITEM_PASTE = 5;

    private FragmentMessages mFragmentMessages;

    private String mPhoneNumber;
    /**
     * Id resolved from the number and type. onResume refreshes the number from it only when the id
     * is not -1 and the type is 2.
     */
    private long mPhoneID;
    private boolean mForward = false;
    /**
     * Set to -1 when the extra is missing. Types 2 and 4 enable calling, 3 is forced in onResume
     * for the work group number, and any type other than 2 is checked against the group list.
     */
    private int mNumberType;
    private int mUserType;
    private Handler mHandler;
    /**
     * When this is 0, or on devices that are not supported phones, onCreate hides the dialpad and
     * toggles the fragment's input.
     */
    private int mMicShowType;

    private boolean mNeedReply;
    private ImageButton mMessageDetials;
    private ImageButton mMessagePtt;
    private ImageButton mBackButton;
    private ImageButton mCallButton;
    private ImageButton mLocationButton;
    private TextView mUserName;
    private GroupDataProvider mGroupHelper;
    private ArrayList<GroupContact> mGroupInfos;
    private ImageButton  mMenuButton;
    /**
     * Its onChange posts code 253 to mHandler so the user name is refreshed.
     */
    private GroupNameObserver mThreadObserver = new GroupNameObserver(mHandler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.activity_messages);

        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);

        // The fragment comes from the inflated layout, so this lookup must follow setContentView.
        mFragmentMessages = (FragmentMessages) getFragmentManager().findFragmentById(R.id.fragment);

        // Must run before setUserName, which writes into the mUserName view found here.
        initTitle();


        mNumberType = getIntent().getIntExtra("number_type", -1);
        mPhoneNumber = getIntent().getStringExtra("number");
        mForward = getIntent().getBooleanExtra("forward", false);
        mUserType = getIntent().getIntExtra("user_type", -1);
        mMicShowType = getIntent().getIntExtra("mic_show", -1);

        if (mMicShowType == 0 || (!DeviceInfo.getInstance().isSupportedPhone())) {
            ((CallBottomView) MinotiaApp.mCallBottomView).updateDialpadVisibility(false, 0);
            mFragmentMessages.toogleInput();

        }
        // An empty or missing number aborts creation by throwing, before the handler or observer
        // is registered.
        if (TextUtils.isEmpty(mPhoneNumber)) {
            throw new MissingPhoneNumberException();
        }

        mPhoneID = CommonUtils.getNumberId(mPhoneNumber,mNumberType);
        Log.d(TAG, "mPhoneID = " + mPhoneID + "mPhoneNumber =" + mPhoneNumber + "mNumberType = "
                + mNumberType + " mForward " + mForward);
        setUserName();
        setMessageIfNeedReply(getIntent());

        mGroupHelper = new GroupDataProvider(getApplicationContext());
        // Code 255 reloads every group and may close the screen, code 253 refreshes the shown
        // name, and other codes are ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 255:
                        mGroupInfos = mGroupHelper.getAllGroups();
                        finishIfNotInCurrentGroup();
                        break;
                    case 253:
                        setUserName();
                        break;
                    default:
                        break;
                }
            }
        };

        // Only code 255 is subscribed here; code 253 reaches the handler from GroupNameObserver.
        MessageDispatcher.getInstance().addHandler(255,
                mHandler);
        // Passing true means changes under descendant URIs of the threads URI also trigger the
        // observer.
        getContentResolver().registerContentObserver(MessageProviderHelper.THREADS_URI, true,
                mThreadObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // Undoes both registrations from onCreate and drops pending handler messages, so nothing
        // runs after the activity is gone.
        MessageDispatcher.getInstance().removeHandler(
                255, mHandler);
        getContentResolver().unregisterContentObserver(mThreadObserver);
        mHandler.removeCallbacksAndMessages(null);
        mFragmentMessages = null;
        mGroupHelper = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, " --onNewIntent ");
        // Re-reads the same extras as onCreate except mic_show, which keeps its first value.
        mNumberType = intent.getIntExtra("number_type", -1);
        mPhoneNumber = intent.getStringExtra("number");
        mForward = intent.getBooleanExtra("forward", false);
        mUserType = intent.getIntExtra("user_type", -1);

        if (TextUtils.isEmpty(mPhoneNumber)) {
            throw new MissingPhoneNumberException();
        }

        mPhoneID = CommonUtils.getNumberId(mPhoneNumber,mNumberType);

        Log.d(TAG, "~~~~~~~onNewIntent mPhoneID = " + mPhoneID + "mPhoneNumber ="
                + mPhoneNumber + "mNumberType = " + mNumberType + " mForward "
                + mForward);
        setUserName();
        setMessageIfNeedReply(intent);

        // onResume runs after this, so the buttons and the current number are refreshed there from
        // the new extras.
        mFragmentMessages.updateDate(intent);
        MinotiaApp.detailFlag = true;

        Log.d(TAG, "~~~~~~~onNewIntent end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        Log.d("--yhl--", "activity message onResume ");

        // The work group number always takes type 3, whatever the intent said.
        if(mPhoneNumber.equals(MessageHelper.getInstance().getWorkGroupNumber())){
            Log.d(TAG, "--mPhoneNumber is fast group: " + mPhoneNumber);
            mNumberType = 3;
        }

        if (mNumberType == 2 && mPhoneID != -1) {
            mPhoneNumber = CommonUtils.getPersonNumber(mPhoneID, mNumberType);
        }
        // Must follow the two adjustments above so CallNumberHelper receives the final number and
        // type.
        setMessageNumber();

        // Types other than 2 and 4 hide the call and talk buttons and report the number with flag
        // 1. Types 2 and 4 show the buttons only on supported phones and report flag 0.
        if (mNumberType != 2 && mNumberType != 4) {
            mCallButton.setVisibility(View.GONE);
            mMessagePtt.setVisibility(View.GONE);
            NotifyManager.getInstance().notifyNumberChanged(mPhoneNumber, 1);
        } else {
            if (DeviceInfo.getInstance().isSupportedPhone()) {
                mCallButton.setVisibility(View.VISIBLE);
                mMessagePtt.setVisibility(View.VISIBLE);
            }
            NotifyManager.getInstance().notifyNumberChanged(mPhoneNumber, 0);
        }

        Log.d(TAG, "--onResume()--mPhoneNumber: " + mPhoneNumber);
        setUserName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFragmentMessages != null)
            mFragmentMessages.setInputVisible(View.INVISIBLE);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // The fragment gets the first chance at a key only while it is visible. If it consumes the
        // key, true is returned; otherwise the base class handles it.
        if (mFragmentMessages.isVisible()) {
            ret = mFragmentMessages.onKeyDown(keyCode, event);
        }

        return ret ? ret : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The call key places a call only when no duplex incoming call is active and the type is 2
        // or 4. Otherwise the key falls through to the base class.
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            if(!CallController2.getInstance().isDuplexInComingCall() && (mNumberType == 2 || mNumberType == 4)) {
                // Uses the same arguments as startCall.
                CallController2.getInstance().placeCall(mPhoneNumber, 3,0);
                return true;
            }
        }

        return ret ? ret : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean haveNumber() {
        return true;
    }

    @Override
    public void initOptionMenu() {
        // Builds the menu from the message_activity_menu string array, with this activity as the
        // click listener, before the base setup runs.
        mOptionMenu = new OptionMenu(this, getResources().getStringArray(
                R.array.message_activity_menu), this);
        super.initOptionMenu();
    }

    @Override
    public void showOptionMenu() {
        if (mOptionMenu == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // A null clipboard service leaves paste visible; only an empty clipboard hides it.
        if (cm != null && !cm.hasPrimaryClip()) {
            mOptionMenu.hideItem(MENU_ITEM_PASTE);
        }
        // Without feature A, the image, camera, file and video items are hidden.
        if (!DeviceInfo.getInstance().isFeatureA()) {
            mOptionMenu.hideItem(ActivityMessages.MENU_ITEM_IAMGE);
            mOptionMenu.hideItem(ActivityMessages.MENU_ITEM_CAMERA);
            mOptionMenu.hideItem(ActivityMessages.MENU_ITEM_FILE);
            mOptionMenu.hideItem(ActivityMessages.MENU_ITEM_VIDEO);
        }
        super.showOptionMenu();
    }

    @Override
    public void onMenuItemClick(int id) {
        switch (id) {
        case MENU_ITEM_IAMGE:
            mFragmentMessages.startAddPicture();
            break;
        case MENU_ITEM_CAMERA:
            mFragmentMessages.startAddCamera();

            break;
        case MENU_ITEM_FILE:
            mFragmentMessages.startAddFile();
            break;
        case MENU_ITEM_VIDEO:
            mFragmentMessages.startAddVideo();
            break;
        case MENU_ITEM_DETAILS:
            startDetials();
            break;
        case MENU_ITEM_PASTE:
            mFragmentMessages.paste();
            break;

        default:
            break;
        }
    }

    private void initTitle() {
        // Only variant A gets the menu button; on other devices mMenuButton stays null.
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.message_title_x3);
            mMenuButton = (ImageButton) findViewById(R.id.menu_message);
            mMenuButton.setOnClickListener(this);
            mMenuButton.setVisibility(View.VISIBLE);
        }else if(DeviceInfo.getInstance().isRestrictedDevice()){
            setTitle(R.layout.message_title_i6);
        }else{
            setTitle(R.layout.message_title);
        }

        mMessageDetials = (ImageButton) findViewById(R.id.message_detials);
        mBackButton = (ImageButton) findViewById(R.id.image_button_back);
        mLocationButton = (ImageButton) findViewById(R.id.message_location);
        mCallButton = (ImageButton) findViewById(R.id.message_call);
        mUserName = (TextView) findViewById(R.id.user_name);
        mMessagePtt = (ImageButton) findViewById(R.id.message_ptt);
        mBackButton.setOnClickListener(this);
        mMessageDetials.setOnClickListener(this);
        mLocationButton.setOnClickListener(this);
        mCallButton.setOnClickListener(this);
        mMessagePtt.setOnClickListener(this);

        // The details, call and talk buttons become visible only on supported phones, and onResume
        // may hide call and talk again depending on the number type.
        if (DeviceInfo.getInstance().isSupportedPhone()) {
            mMessageDetials.setVisibility(View.VISIBLE);
            mCallButton.setVisibility(View.VISIBLE);
            mMessagePtt.setVisibility(View.VISIBLE);
        }


        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            // On devices that are not supported phones, the back button swaps its background
            // drawable as it gains and loses focus.
            mBackButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        mBackButton.setBackgroundResource(R.drawable.top_back_s);
                    } else {
                        mBackButton.setBackgroundResource(R.drawable.top_back);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.image_button_back:
            finish();
            break;
        case R.id.menu_message:
            showOptionMenu();
            break;
        case R.id.message_detials:
            startDetials();
            break;
        case R.id.message_call:
            startCall();
            break;
        case R.id.message_ptt:
            startPtt();
            break;

        default:
            break;
        }
    }

    private void startCall() {
        CallController2.getInstance().placeCall(mPhoneNumber, 3,0);
    }

    private void startPtt() {
        CallController2.getInstance().placeCall(mPhoneNumber, 0, 0);
    }

    /**
     * Passes the number, id, type and user type to ActivityDetails, using the same extra keys this
     * activity reads for number, type and user type.
     */
    private void startDetials() {
        Intent intent = new Intent();
        intent.setClass(ActivityMessages.this, ActivityDetails.class);
        intent.putExtra("number", mPhoneNumber);
        intent.putExtra("contacts_id", mPhoneID);
        intent.putExtra("number_type", mNumberType);
        intent.putExtra("user_type", mUserType);
        startActivity(intent);
    }

    /**
     * The name comes from CommonUtils by number, type and user type. This runs from onCreate,
     * onNewIntent, onResume and handler code 253.
     */
    private void setUserName() {
        Log.d(TAG, "xb PubFunction.getPersonName(mPhoneNumber,mNumberType, mUserType) ="
                        + CommonUtils.getContactNameByType(mPhoneNumber, mNumberType,
                                mUserType));
        mUserName.setText(CommonUtils.getContactNameByType(mPhoneNumber, mNumberType,
                mUserType));
    }

    private void setMessageIfNeedReply(Intent intent) {
        // A missing extra counts as no reply.
        boolean ret = intent.getBooleanExtra("reply_situation_report", false);
        Log.d(TAG, "setMessageIfNeedReply----" + "ret " + ret);
        mFragmentMessages.setMessageReply(ret);
    }

    private void setMessageNumber() {
        CallNumberHelper.MessageNumber messageNumber = new CallNumberHelper.MessageNumber(mPhoneNumber, mNumberType);
        Log.d(TAG, "setMessageNumber:" + messageNumber);
        CallNumberHelper.getInstance().setCurrentNumber(messageNumber);
    }

    /**
     * Only types other than 2 are checked. A null or empty group list, or no group whose number
     * equals mPhoneNumber, closes the activity. For example, type 3 with number "8001" stays open
     * only if some group's number is "8001".
     */
    protected void finishIfNotInCurrentGroup() {
        Log.d("yyx", "finishIfNotInCurrentGroup");
        Log.d("yyx", "mNumberType: " + mNumberType);
        Log.d("yyx", "mPhoneNumber " + mPhoneNumber);
        Log.d("yyx", "mGroupInfos " + mGroupInfos);
        if (mNumberType != 2) {
            if (null == mGroupInfos || mGroupInfos.isEmpty()) {
                Log.d("yyx", "finish");
                finish();
                return;
            }

            for (GroupContact groupInfo : mGroupInfos) {
                Log.d("yyx", "groupInfo " + groupInfo.getGroupId());
                if (TextUtils.equals(mPhoneNumber, groupInfo.getNumber())) {
                    return;
                }
            }

            Log.d("yyx", "finish");
            finish();
        }
    }

    private class GroupNameObserver extends ContentObserver {

        public GroupNameObserver(Handler handler) {
            super(handler);
        }

        /**
         * The two-argument onChange exists only from API 16, which this lint suppression covers.
         */
        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, " --onChange " + uri);

            // Posts a message rather than calling setUserName directly, so the refresh runs
            // through mHandler.
            mHandler.sendEmptyMessage(253);
            super.onChange(selfChange, uri);
        }
    }
}
