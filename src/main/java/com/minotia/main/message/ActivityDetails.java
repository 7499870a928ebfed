/*
 * Shows a details screen for one number taken from the launching intent (a group, a dispatcher or
 * a private contact) and offers calls, messages, video push or pull, contact add or edit, group
 * scanning, and switching the workgroup or default dispatcher. onCreate picks the title and
 * content layouts for the device, parses the intent through getDateFromIntent, and registers
 * mHandler with MessageDispatcher under code 255. Every onResume then rebinds all views and
 * reloads group data, so the flags parsed from the latest intent decide which rows are visible.
 * Video actions run on a worker thread that binds TrafficServiceUtils when needed before pushing
 * or pulling. Group-only actions are gated by a membership lookup through GroupDataProvider, and a
 * 255 message repeats that lookup in the background to refresh the "not in group" banner.
 */
package com.minotia.main.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.minotia.Floatwindow.FloatWindowManager;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.AutofitTextView;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.MessageDispatcher;
import com.minotia.common.NotifyManager;
import com.minotia.main.MainActivity;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.contacts.GroupFilterActivity;
import com.minotia.main.contacts.PersonEditOrAddActivity;
import com.minotia.map.GroupMemberManager;
import com.minotia.map.MapActivity;
import com.minotia.provider.message.MessageHelper;
import com.minotia.video.MdsAppHelper;
import com.valtanor.mdsvideotraffic.TrafficServiceUtils;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ActivityDetails extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ActivityDetails";
    private static final int FLAG_ALL_INQUIRY = 1;

    /**
     * Request code passed to startActivityForResult by startAddPerson and matched in
     * onActivityResult.
     */
    private static final int EVENT_ADD_NEW_PERSON = 4097;
    private static final int EVENT_CHECK_SERVICE_ALAILABLE = 4098;
    private static final int EVENT_UPDATE_GROUP_MENBER_LIST = 4097;

    /**
     * Created lazily by initGroupInfo, setStateView or checkNotInGroup, whichever needs it first,
     * and set to null in onDestroy.
     */
    private GroupDataProvider mGroupHelper;
    /**
     * Created lazily by checkIsDispatcher on first use.
     */
    private AddrBookHelper mAddrBookHelper;

    /**
     * True only when the intent's user_type extra is 1; it is reset to false at the start of each
     * getDateFromIntent call.
     */
    private boolean isDispatcher = false;

    private ImageView mPersonType;
    /**
     * Number this screen is about; getDateFromIntent throws when it is empty, and onResume may
     * replace it from the saved contact.
     */
    private String mNumber;
    // contactId
    private long mPersonId;
    /**
     * Taken from the number_type extra, -1 when absent; 1 or 3 mark a group, and 2 makes onResume
     * reload the number from the saved contact.
     */
    private int mNumberType;
    private AutofitTextView mUserName;
    private ImageView mEditPerson;
    private TextView mUserNumber;
    private View mWatchItem;
    private View mGroupItem;
    private View mGroupItemRelative;
    private View mSendMessage = null;
    private View mPrivateCall = null;
    private View mDuplexCall = null;
    private View mMDSVideoPushCall = null;
    private View mMDSVideoPullCall = null;
    private View mContact = null;
    private View mSetGroup = null;
    private TextView mContact_item = null;
    /**
     * Set from mNumberType in getDateFromIntent and set again in onResume; true for types 1 and 3.
     */
    private boolean isGroup;
    private Switch mScanGroup;
    /**
     * First group returned by findGroupsByNumber in initGroupInfo; the scan switch writes its
     * changes back through this object.
     */
    private GroupContact mGroupInfo;
    private String userName;
    private ImageButton mBackButton;
    private TextView mTitle;

    /**
     * Banner holding summary; showStateView toggles it when the group lookup comes back empty.
     */
    private View mStateView;
    private TextView summary;
    private View mEmptyRecord;
    private View groupLocation;
    /**
     * Optional extra; when non-empty it replaces the plain number as "##" followed by the code for
     * pulls and for private pushes.
     */
    private String mGBCode;
    private boolean mIsStartGroupFilter = false;

    /**
     * Recomputed for each intent: true only when the MDS app is installed and the device reports
     * feature O.
     */
    private boolean isUseMDS = false;
    private int mUserType;

    /**
     * Assigned only on devices that are not supported phones, the same case in which userNameFocus
     * is attached.
     */
    private View mEditPersonItem;

    @Override
    public boolean haveNumber() {
        // Always true for this screen.
        return true;
    }

    /**
     * Runs on a startVideoThead worker. The pull target is mNumber unless a GB code is present;
     * for example, mGBCode "123" gives "##123". Group and dispatcher prefixes from
     * constructPushNumber are not applied here. When the traffic service is not yet connected, the
     * pull is deferred into a callback that runs once the service is ready.
     */
    private void StartMDSVideoPullCall(){
        String callNumber = mNumber;
        // Any non-empty GB code takes precedence over the dialled number.
        if (null != mGBCode && !mGBCode.isEmpty() && !mGBCode.equals("")) {
            // minotia_gbcode valide, use minotia_gbcode
            callNumber = "##" + mGBCode;
        }

        Log.d(TAG, "StartMDSVideoPullCall mCallNumber="+callNumber);

        // A self-call is reported through the handler, not by a direct toast, because this method
        // runs off the main thread.
        if(isCallSelf()){
            Log.d(TAG, "--StartMDSVideoPullCall callself, return");
            mHandler.sendEmptyMessage(MESSAGE_SHOW_USER_BUSY);
            return;
        } else {
            final TrafficServiceUtils ms = TrafficServiceUtils.getInstance();
            if(!ms.isConnected()){
                //bind & do pull.
                final String pullNumber = callNumber;
                // The callback is registered before init so that it is already in place when the
                // service reports it is ready.
                ms.setCallback(new TrafficServiceUtils.Callback() {
                    @Override
                    public void startToVideoOpr() {
                        Log.d(TAG, "StartMDSVideoPullCall callback start video push");
                        ms.pullVideo(pullNumber);
                    }
                });
                ms.init();
            } else {
                ms.pullVideo(callNumber);
            }
        }
    }

    /**
     * Push counterpart of StartMDSVideoPullCall, also run on the worker thread; the target comes
     * from constructPushNumber, so groups and dispatchers get their own formats.
     */
    private void StartMDSVideoPushCall() {
        Log.d(TAG, "StartMDSVideoPushCall mCallNumber="+mNumber);

        if(isCallSelf()){
            Log.d(TAG, "--StartMDSVideoPushCall callself, return");
            mHandler.sendEmptyMessage(MESSAGE_SHOW_USER_BUSY);
            return;
        } else {
            final TrafficServiceUtils ms = TrafficServiceUtils.getInstance();
            if(!ms.isConnected()){
                //bind & do push.
                ms.setCallback(new TrafficServiceUtils.Callback() {
                    @Override
                    public void startToVideoOpr() {
                        Log.d(TAG, "StartMDSVideoPushCall callback start video push");
                        // Built inside the callback, so it reflects the fields as they stand when
                        // the service becomes ready, not when the click happened.
                        String m = constructPushNumber();
                        if(m != null){
                            ms.pushVideo(m);
                        }
                    }
                });
                ms.init();
            } else {
                String m = constructPushNumber();
                if(m != null){
                    ms.pushVideo(m);
                }
            }
        }
    }

    /**
     * Process group, dispatcher and private number.
     */
    private String constructPushNumber() {
        Log.d(TAG, "constructPushNumber isGroup="+isGroup);
        Log.d(TAG, "constructPushNumber isDispatcher="+isDispatcher);
        // Checks run in a fixed order: group, then dispatcher, then GB code, then plain number.
        // For example, group "100" gives "#100", dispatcher "200" gives "200##", a private number
        // with GB code "X" gives "##X", and anything else is sent unchanged.
        String number = null;
        if (isGroup) {
            number = "#" + mNumber;
        } else if (isDispatcher) {
            number = mNumber + "##";
        } else if (mGBCode != null && !mGBCode.isEmpty() && !mGBCode.equals("")) {
            // minotia_gbcode valide, use minotia_gbcode
            number = "##" + mGBCode;
        } else {
            number = mNumber;
        }
        Log.d(TAG, "constructPushNumber number="+number);
        return number;
    }

    private boolean isCallSelf(){
        // Compares the local user number from GotaSettings with mNumber using equals, so the two
        // must match exactly; push and pull both refuse to call the user's own number.
        String userNumber = "";
        if (null != GotaSettings.getInstance()) {
            userNumber = GotaSettings.getInstance().getUserNumber();
        }
        Log.d(TAG, "StartMDSVideoCall--userNumber="+userNumber);
        // check userNumber == number
        if(userNumber.equals(mNumber)){
            return true;
        }

        return false;
    }

    /**
     * Worker thread for video actions, so that service binding and push or pull calls stay off the
     * UI thread; onClick passes tag 1 for push and tag 2 for pull, and any other tag only logs.
     */
    private class startVideoThead extends Thread {
        int mTag = -1;
        startVideoThead(int tag) {
            mTag = tag;
        }
        @Override
        public void run() {
            super.run();
            if (mTag == 1) {
                StartMDSVideoPushCall();
            } else if (mTag == 2) {
                StartMDSVideoPullCall();
            } else {
                Log.i(TAG, "tag is error");
            }
        }
    }

    /**
     * Bind all views to be shown.
     */
    private void bindAllViews() {
        // Called on every onResume, so listeners, texts and visibility are reapplied each time
        // from the fields parsed from the latest intent.
        mPersonType = (ImageView) findViewById(R.id.person_type);
        mEditPerson = (ImageView) findViewById(R.id.edit_person);
        mUserName = (AutofitTextView) findViewById(R.id.user_name);
        // On devices that are not supported phones, the name row is highlighted on focus through
        // userNameFocus, and its item view is looked up here for that listener.
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            mUserName.setOnFocusChangeListener(userNameFocus);
            mEditPersonItem = findViewById(R.id.edit_person_item);
            mEditPersonItem.setBackgroundResource(R.color.white);
        }
        mUserNumber = (TextView) findViewById(R.id.user_number);
        mWatchItem = findViewById(R.id.watch_item);
        mGroupItem = findViewById(R.id.group_item);
        mStateView = findViewById(R.id.state_view);
        summary  = (TextView) mStateView.findViewById(R.id.attention_text);
        mGroupItemRelative = findViewById(R.id.group_item_relative);
        mScanGroup = (Switch) findViewById(R.id.watch_switch);

        // Initial texts come from the intent; setUserName, run later in onResume, may replace the
        // name with the one from contacts.
        mUserNumber.setText(mNumber);
        mUserName.setText(userName);
        mEmptyRecord = findViewById(R.id.empty_record);
        mEmptyRecord.setOnClickListener(this);
        mEditPerson.setOnClickListener(this);
        mSendMessage = findViewById(R.id.send_message_item);
        mSendMessage.setOnClickListener(this);
        mPrivateCall = findViewById(R.id.ptt_call_item);
        mPrivateCall.setOnClickListener(this);
        // Without an input method, focus starts on the private call row so key navigation has a
        // target.
        if (!DeviceInfo.getInstance().isSupportInputMethod()) {
            mPrivateCall.requestFocus();
        }
        mDuplexCall = findViewById(R.id.all_ptt_call_item);
        mDuplexCall.setOnClickListener(this);
        mMDSVideoPushCall = findViewById(R.id.mds_video_push_item);
        mMDSVideoPushCall.setOnClickListener(this);
        mMDSVideoPullCall = findViewById(R.id.mds_video_pull_item);
        mMDSVideoPullCall.setOnClickListener(this);
        mContact = findViewById(R.id.contanct_item);
        mContact_item = (TextView) findViewById(R.id.contanct);
        mContact.setOnClickListener(this);
        mSetGroup = findViewById(R.id.set_group_item);
        mSetGroup.setOnClickListener(this);
        // The location row is used only on this screen variant, and only groups show it; on other
        // devices groupLocation stays null.
        if (DeviceInfo.getInstance().isChineseNormalScreen()) {
            groupLocation = findViewById(R.id.location_layout);
            groupLocation.setVisibility(isGroup ? View.VISIBLE : View.GONE);
            groupLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map opens only when this device is a member of the group;
                    // checkNotInGroup shows a toast otherwise.
                    if (!checkNotInGroup()) {
                        startGroupLocation();
                    }
                }
            });
        }

        // An id of -1 means no saved contact, so the row offers to add one instead of editing.
        if (mPersonId == -1) {
            mContact_item.setText(R.string.add_contact);
        } else {
            mContact_item.setText(R.string.edit_contact);
        }

        // The watch row is hidden for every number type, although initGroupInfo still wires the
        // scan switch.
        mWatchItem.setVisibility(View.GONE);
        Log.i(TAG, "bindAllViews isGroup=" + isGroup + " isdispatcher=" + isDispatcher
                );
        // Group case: shows the group row, hides private and duplex calls, the pull row and the
        // contact row, and shows push only when MDS is in use.
        if (isGroup) {
            mPersonType.setImageResource(R.drawable.person_type_group);
            mEditPerson.setVisibility(View.GONE);
            mGroupItem.setVisibility(View.VISIBLE);
            mPrivateCall.setVisibility(View.GONE);
            mDuplexCall.setVisibility(View.GONE);
            if (isUseMDS) {
                mMDSVideoPushCall.setVisibility(View.VISIBLE);
            } else {
                mMDSVideoPushCall.setVisibility(View.GONE);
            }
            mMDSVideoPullCall.setVisibility(View.GONE);
            mContact.setVisibility(View.GONE);

            // Type 3 groups never offer the set-as-workgroup row.
            if (mNumberType == 3) {
                mSetGroup.setVisibility(View.GONE);
            } else {
                mSetGroup.setVisibility(View.VISIBLE);
            }


        } else {
            // Dispatcher case: shows call rows except on YlT3 devices, where both are hidden; with
            // MDS only push is offered. The set-group row is relabelled for choosing the default
            // dispatcher and is hidden on devices that are not supported phones, for a null
            // number, or when this number is already the default.
            if (isDispatcher) {
                mPersonType.setImageResource(R.drawable.person_type_dispatcher);
                mEditPerson.setVisibility(View.GONE);
                mGroupItem.setVisibility(View.GONE);
                mPrivateCall.setVisibility(View.VISIBLE);
                if (!DeviceInfo.getInstance().isYlT3()) {
                    mDuplexCall.setVisibility(View.VISIBLE);
                } else {
                    mPrivateCall.setVisibility(View.GONE);
                    mDuplexCall.setVisibility(View.GONE);
                }
                if (isUseMDS) {
                    mMDSVideoPushCall.setVisibility(View.VISIBLE);
                    mMDSVideoPullCall.setVisibility(View.GONE);
                } else {
                    mMDSVideoPushCall.setVisibility(View.GONE);
                    mMDSVideoPullCall.setVisibility(View.GONE);
                }
                mContact.setVisibility(View.GONE);
                if (!DeviceInfo.getInstance().isSupportedPhone() || mNumber == null || mNumber.equals(GotaSettings.getInstance().getDefaultDispatcher())) {
                    mSetGroup.setVisibility(View.GONE);
                } else {
                    TextView view = (TextView) findViewById(R.id.set_group);
                    if (view != null) {
                        view.setText(getString(R.string.set_default_dispatcher));
                    }
                    mSetGroup.setVisibility(View.VISIBLE);
                }
            } else {
                // Private case: the edit icon appears only when an input method is available, and
                // with MDS both video rows show.
                mPersonType.setImageResource(R.drawable.person_type_private);
                if (!DeviceInfo.getInstance().isSupportInputMethod()) {
                    mEditPerson.setVisibility(View.GONE);
                } else {
                    mEditPerson.setVisibility(View.VISIBLE);
                }
                mGroupItem.setVisibility(View.GONE);
                mPrivateCall.setVisibility(View.VISIBLE);
                if (!DeviceInfo.getInstance().isYlT3()) {
                    mDuplexCall.setVisibility(View.VISIBLE);
                } else {
                    mPrivateCall.setVisibility(View.GONE);
                    mDuplexCall.setVisibility(View.GONE);
                }
                if (isUseMDS) {
                    mMDSVideoPushCall.setVisibility(View.VISIBLE);
                    mMDSVideoPullCall.setVisibility(View.VISIBLE);
                } else if (!DeviceInfo.getInstance().isDsjT1()){
                    mMDSVideoPullCall.setVisibility(View.GONE);
                    mMDSVideoPushCall.setVisibility(View.GONE);
                }
                mContact.setVisibility(View.VISIBLE);
                mSetGroup.setVisibility(View.GONE);
            }
        }
        if (null != mGroupItemRelative) {
            mGroupItemRelative.setOnClickListener(this);// filter
        }

        // Device-specific overrides run after the per-type choices, so they hide rows regardless
        // of number type.
        if (DeviceInfo.getInstance().isSe500()) {
           mSendMessage.setVisibility(View.GONE);
           mContact.setVisibility(View.GONE);
        } else if (DeviceInfo.getInstance().isSpecialBoardDevice() || DeviceInfo.getInstance().isRx03Board()) {
            mSendMessage.setVisibility(View.GONE);
            mContact.setVisibility(View.GONE);
            mEmptyRecord.setVisibility(View.GONE);
        }

        // Feature checks run last and hide the duplex and message rows whatever the earlier
        // branches set.
        if (!DeviceInfo.getInstance().isFeatureG()) {
            mDuplexCall.setVisibility(View.GONE);
        }

        if (!DeviceInfo.getInstance().isFeatureA()) {
            mSendMessage.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onStartActiviyResult " + requestCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case EVENT_ADD_NEW_PERSON:
                // Type 2 is passed because only private numbers reach the add-person flow.
                mPersonId = CommonUtils
                        .getNumberId(data.getStringExtra("account_phonenumber"), 2);
                if (mPersonId == -1) {
                    mContact_item.setText(R.string.add_contact);
                } else {
                    mContact_item.setText(R.string.edit_contact);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_button_back:
                finish();
                break;
            case R.id.send_message_item:
                if (!checkNotInGroup()) {
                    startMessage();
                }
                break;
            case R.id.all_ptt_call_item:
                startDuplexCall();
                break;
            case R.id.contanct_item:
                if (mPersonId == -1) {
                    startAddPerson(mNumber);
                } else {
                    startEditPerson();
                }
                break;
            case R.id.ptt_call_item:
                startPrivateCall();
                break;
            case R.id.set_group_item:
                // For a group, the dialog is refused when this device is not a member or the group
                // is already the current workgroup. For a dispatcher, it is refused when
                // checkIsDispatcher returns true, meaning the number is not in the address book.
                if (isGroup) {
                    if (checkNotInGroup()) {
                        break;
                    }
                    String currentGroupName = CommonUtils.getCurrentGroupName();
                    if (TextUtils.equals(currentGroupName,  mNumber)) {
                        showToast(R.string.toast_already_set_workgroup);
                        break;
                    }
                }
                if (isDispatcher && checkIsDispatcher()) {
                    break;
                }
                showDialog(userName, mNumber);
                break;
            case R.id.group_item_relative:
                if (!checkNotInGroup()) {
                    startGroupFilter();
                }
                break;
            // Each video click starts a new named worker thread; tag 1 selects push.
            case R.id.mds_video_push_item:{
                startVideoThead thead = new startVideoThead(1);
                thead.setName("VideoPushThread");
                thead.start();
                break;
            }
            // Tag 2 selects pull.
            case R.id.mds_video_pull_item:{
                startVideoThead thead = new startVideoThead(2);
                thead.setName("VideoPullThread");
                thead.start();
                break;
            }
            case R.id.edit_person:
                startEditPerson();
                break;
            case R.id.empty_record:
                startEmptyRecord();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title layout is chosen per device before the content layout. Restricted devices use
        // different title view ids, so the back button and title lookups follow the same device
        // branch.
        super.onCreate(savedInstanceState);
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_details_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_details);
        }
        if (DeviceInfo.getInstance().isRestrictedDevice()) {
            mBackButton = (ImageButton) findViewById(R.id.title_image);
            mTitle = (TextView) findViewById(R.id.title_name);
        } else {
            mBackButton = (ImageButton) findViewById(R.id.image_button_back);
            mTitle = (TextView) findViewById(R.id.title);
        }

        mBackButton.setOnClickListener(this);

        if (!DeviceInfo.getInstance().isRestrictedDevice()) {
            // Non-restricted title layouts have a right-hand image, which is drawn with a software
            // layer.
            findViewById(R.id.image_button_right).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
            setContentView(R.layout.group_details_x3);
        } else if (DeviceInfo.getInstance().isLowDensityDevice()) {
            setContentView(R.layout.group_details_xs);
        } else {
            setContentView(R.layout.group_details);
        }
        mTitle.setText(R.string.details_title);
        // Only fields are parsed here; views are bound later in onResume, which always runs after
        // onCreate.
        getDateFromIntent(getIntent());
        // Code 255 messages reach mHandler, which refreshes the group banner; onDestroy removes
        // the handler under the same code.
        MessageDispatcher.getInstance().addHandler(255, mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Unregisters so dispatched messages stop reaching this activity once it is gone.
        MessageDispatcher.getInstance().removeHandler(255, mHandler);
        mGroupHelper = null;
    }

    public void onEditPersonClick(View view) {
        // Same action as the edit_person click case, reachable through a View-argument handler.
        startEditPerson();
    }

    public void onEmptyClick(View view) {
        // Same action as the empty_record click case.
        startEmptyRecord();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown:" + keyCode);
        // Key code 260 places a private call on devices that handle their own key codes and on
        // Rx03 boards; the event is still passed to super in every case.
        if (DeviceInfo.getInstance().isHandledKeyCode(keyCode)) {
            if (keyCode == 260) {
                startPrivateCall();
            }
        } else if (DeviceInfo.getInstance().isRx03Board()) {
            if (keyCode == 260) {
                startPrivateCall();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // The CALL key places a duplex call (mode 3, the same as startDuplexCall) and consumes the
        // event. This happens only when the device does not handle that key itself, no duplex call
        // is incoming, and the number is not a group type.
        if (!DeviceInfo.getInstance().isHandledKeyCode(keyCode) && keyCode == KeyEvent.KEYCODE_CALL
                && !CallController2.getInstance().isDuplexInComingCall()
                && mNumberType != 3 && mNumberType != 1) {
            CallController2.getInstance().placeCall(mNumber, 3, 0);
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent:");
        // Only the fields are refreshed here; the onResume that follows rebinds the views with
        // them.
        getDateFromIntent(intent);
    }

    @Override
    protected void onResume() {
        // Views and group data are rebuilt on every resume so edits made in other screens, such as
        // contact changes, show up when returning.
        super.onResume();
        Log.d(TAG, "onResume:");
        bindAllViews();
        initGroupInfo();
        // Refresh the number of a saved contact
        if (mNumberType == 2 && mPersonId != -1) {
            mNumber = CommonUtils.getPersonNumber(mPersonId, mNumberType);
            mUserNumber.setText(mNumber);
            isGroup = false;
            NotifyManager.getInstance().notifyNumberChanged(mNumber, 0);
        }
        setUserName();
        // NotifyManager is told 0 for a private number and 1 for a group; other types send no
        // notification.
        if (mNumberType == 2) {
            isGroup = false;
            NotifyManager.getInstance().notifyNumberChanged(mNumber, 0);
        } else if (mNumberType == 3 || mNumberType == 1) {
            isGroup = true;
            NotifyManager.getInstance().notifyNumberChanged(mNumber, 1);
        }
        // The floating window is hidden while this screen is in front.
        if (FloatWindowManager.isShowing()) {
            Log.d(TAG, "removeFloatWindow");
            FloatWindowManager.hide(getApplicationContext());
        }
    }

    public void onWatchClick(View view) {
        // Toggling the switch fires the listener installed by initGroupInfo, which saves the scan
        // flag.
        mScanGroup.setChecked(!mScanGroup.isChecked());
    }

    private void cancelScanGroup() {
        // Writes scan 0 back to the provider, keyed by group name; it relies on mGroupInfo and
        // mGroupHelper having been set by initGroupInfo.
        mGroupInfo.setScan(0);
        mGroupHelper.updateGroup(mGroupInfo.getName(), mGroupInfo);
    }

    private void getDateFromIntent(Intent intent) {
        // Flags are cleared first because onNewIntent reuses this instance, and an earlier group
        // or dispatcher intent must not leave them set.
        isDispatcher = false;
        isGroup = false;

        isUseMDS = MdsAppHelper.isMdsInstalled() && DeviceInfo.getInstance().isFeatureO();
        Log.d(TAG, "isUseMDS = "+isUseMDS);

        mPersonId = intent.getLongExtra("contacts_id", -1);
        mNumber = intent.getStringExtra("number");
        userName = intent.getStringExtra("user");
        mNumberType = intent.getIntExtra("number_type", -1);
        mUserType = intent.getIntExtra("user_type", -1);
        mGBCode = intent.getStringExtra("minotia_gbcode");

        // A missing contacts_id (-1) is resolved from the number and its type.
        if (mPersonId == -1) {
            mPersonId = CommonUtils.getNumberId(mNumber, mNumberType);
        }
        // A missing name is derived from the number, its type and the user type.
        if (TextUtils.isEmpty(userName)) {
            userName = CommonUtils.getContactNameByType(mNumber, mNumberType, mUserType);
        }
        Log.d(TAG, " number " + mNumber + "--userName:" + userName
                + "--mUserType:" + mUserType + "--mPersonId:" + mPersonId + " default dispatcher:"
                + GotaSettings.getInstance().getDefaultDispatcher());
        // A number is required; an empty one aborts through the exception after the lookups above
        // have run.
        if (TextUtils.isEmpty(mNumber)) {
            throw new MissingPhoneNumberException();
        }
        if (mNumberType == 3 || mNumberType == 1) {
            isGroup = true;
        }
        if (mUserType == 1) {
            isDispatcher = true;
            Log.d(TAG, "isDispatcher = " + isDispatcher);
        }
    }

    private void initGroupInfo() {
        // Only groups are looked up. An empty result shows the banner and leaves mGroupInfo as it
        // was; otherwise the first match drives the scan switch.
        if (isGroup) {
            if (mGroupHelper == null) {
                mGroupHelper = new GroupDataProvider(getApplicationContext());
            }
            ArrayList<GroupContact> list =
                    mGroupHelper.findGroupsByNumber(mNumber);
            if (list.size() == 0) {
                showStateView(true);
            } else {
                showStateView(false);
                mGroupInfo = list.get(0);
                // On the first resume no listener is attached yet, so setting the switch from the
                // stored flag writes nothing back.
                if (mGroupInfo.getScan() == 1) {
                    mScanGroup.setChecked(true);
                }
                mScanGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.d(TAG, "onChecked changed " + isChecked);
                        if (isChecked) {
                            setScanGroup();
                        } else {
                            cancelScanGroup();
                        }

                    }
                });
            }
            // Rows are disabled when no group record has been loaded.
            updateView(mGroupInfo != null);
        }

    }

    private void jumpToGroupFilterActivity(String mCurrentNumber) {
        // start filtrate immediately
        Intent intent = new Intent();
        intent.putExtra("keycode_number", mCurrentNumber);
        intent.setClass(this, GroupFilterActivity.class);
        // NEW_TASK is added so the filter screen is started as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void queryGroupNumber() {
        // With no current LTE call the filter opens at once.
        CallRecord2 callRecord = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
        if (null == callRecord) {
            startGroupFilter();
        } else {
            int currentState = MinotiaApp.getGotaSystem().getCurrentCallState();
            // A call counts as active for any state other than LTEDEFAULT and UNDEFINE; an active
            // call in mode 3 or 0 is hung up instead of opening the filter.
            if (currentState != CallStates.Status.LTEDEFAULT.ordinal()
                    && currentState != CallStates.Status.UNDEFINE.ordinal()) {
                if (callRecord.callMode == 3 || callRecord.callMode == 0) {
                    Log.d(TAG, "endCall(): begin to hangupLTEPrivateCall");
                    //hangup private call when group filter
                    MinotiaApp.getGotaSystem().hangupLTEPrivateCall();
                } else {
                    startGroupFilter();
                }
            } else {
                startGroupFilter();
            }
        }
    }

    private void setScanGroup() {
        // Writes scan 1 back to the provider, keyed by group name; like cancelScanGroup it needs
        // the fields set by initGroupInfo.
        mGroupInfo.setScan(1);
        mGroupHelper.updateGroup(mGroupInfo.getName(), mGroupInfo);
    }

    private void setStateView() {
        if (isGroup) {
            Log.d(TAG, "setStateView()");
            // The lookup runs in the background, and onPostExecute updates the banner and name on
            // the main thread; it is triggered by 255 messages.
            new AsyncTask<Void, Void, ArrayList<GroupContact>>() {
                @Override
                protected ArrayList<GroupContact> doInBackground(Void... params) {
                    // When this is the first use, the helper may be created here on the background
                    // thread.
                    if (mGroupHelper == null) {
                        mGroupHelper = new GroupDataProvider(getApplicationContext());
                    }
                    ArrayList<GroupContact> list = mGroupHelper.findGroupsByNumber(
                            mNumber);
                    return list;
                }

                @Override
                protected void onPostExecute(ArrayList<GroupContact> result) {
                    if (result.size() == 0) {
                        showStateView(true);
                    } else {
                        showStateView(false);
                        setUserName();
                    }
                }
            }.execute();
        }
    }

    private void setUserName() {
        // Either way, the shown text ends up equal to the name looked up from contacts, so a name
        // changed in contacts replaces the one passed in the intent.
        if (TextUtils.isEmpty(userName)) {
            Log.d(TAG,"tm PubFunction.getPersonName(mNumber,mNumberType, mUserType) ="
                    + CommonUtils.getContactNameByType(mNumber, mNumberType, mUserType));
            mUserName.setText(CommonUtils.getContactNameByType(mNumber, mNumberType,
                    mUserType));
        } else {
            Log.d(TAG, "rk:setUserName: from database or intent ");
            String name = CommonUtils.getContactNameByType(mNumber, mNumberType, mUserType);
            if (name.equals(userName)) {
                mUserName.setText(userName);
            } else {
                mUserName.setText(name);
            }
        }
    }

    private void setWorkGroup(String name, String number) {
        // Unless a temporary group call is in progress, the current LTE group call is hung up
        // before the fast-call group is switched to this number and the workgroup record is
        // ensured in messages.
        if (!CommonUtils.isTempGroupCalling()) {
            // hang up the work group call unless a temporary group call is going on
            MinotiaApp.getGotaSystem().hangupLTEGroupCall();
        }
        GroupDataProvider.getInstance().setFastCallGroup(number, 0);
        MessageHelper.getInstance().checkWorkGroupExistThenInsert();
    }

    private void showDialog(String name, final String number) {
        String message = getString(R.string.is_switch);
        // The prompt joins the switch text, the name and a suffix for either dispatcher or
        // workgroup, and the whole string gets one colour span.
        String finalMsg = message + name + (isDispatcher ? getString(R.string.to_default_dispatcher) : getString(R.string.to_fast_group)) ;
        SpannableString span = new SpannableString(finalMsg);
        span.setSpan(new ForegroundColorSpan(0xFF37B6E5),0, finalMsg.length(), 0);
        new AlertDialog.Builder(ActivityDetails.this).setMessage(span).setCancelable(true).
                setPositiveButton(getString(R.string.common_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A dispatcher is saved as a string setting under key 46; otherwise the
                        // number becomes the workgroup.
                        if (isDispatcher) {
                            GotaSettings.getInstance().setStringSetting(46, number);
                        } else {
                            setWorkGroup(userName, number);
                        }

                    }
                }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
    }

    private void updateView(boolean enalbe) {
        // Only disables rows; nothing here enables them again.
        if (!enalbe) {
            mWatchItem.setEnabled(false);
            mGroupItem.setEnabled(false);
        }
    }

    private void showStateView(boolean show) {
        // Visibility changes only when it differs, and the text is set each time the banner
        // appears.
        if (show) {
            if (mStateView.getVisibility() == View.GONE) {
                mStateView.setVisibility(View.VISIBLE);
                summary.setText(R.string.group_notin);
            }
        } else if (mStateView.getVisibility() == View.VISIBLE) {
            mStateView.setVisibility(View.GONE);
        }
    }

    private void startAddPerson(String number) {
        // Only all-digit numbers can be added: "12345" passes, while "+8612" or "#100" show a
        // toast and stop.
        Pattern pattern = Pattern.compile("[0-9]+");
        if (!pattern.matcher(number).matches()) {
            CommonUtils.showToast(this, R.string.person_num_type_phone);
            return;
        }
        if (TextUtils.isEmpty(number)) {
            CommonUtils.showToast(this, R.string.person_num_is_empty);
        } else {
            Intent intent = new Intent();
            intent.setClass(ActivityDetails.this, PersonEditOrAddActivity.class);
            intent.putExtra("flag_edit", true);// add person
            intent.putExtra("edit_number", number);
            // Started for a result so onActivityResult can pick up the new contact id.
            startActivityForResult(intent, EVENT_ADD_NEW_PERSON);
        }
    }

    private void startDuplexCall() {
        // Duplex call uses mode 3; startPrivateCall uses mode 0.
        CallController2.getInstance().placeCall(mNumber, 3, 0);
    }

    private void startEditPerson() {
        // Editing is refused for groups and dispatchers, on Se500 devices, and without an input
        // method.
        if (isGroup || isDispatcher || DeviceInfo.getInstance().isSe500()
                || !DeviceInfo.getInstance().isSupportInputMethod()) {
            return;
        }

        // With no saved contact only a toast is shown; otherwise the editor opens, and the next
        // onResume reloads the number.
        if (mPersonId == -1) {
            CommonUtils.showToast(this, R.string.person_not_friend);
        } else {
            Intent intent = new Intent();
            intent.setClass(ActivityDetails.this, PersonEditOrAddActivity.class);
            Log.d(TAG, "mPersonId: " + mPersonId);
            intent.putExtra("edit_number", mNumber);
            intent.putExtra("flag_id", mPersonId);
            intent.putExtra("edit_name", userName);
            intent.putExtra("flag_edit", false);// edit person
            startActivity(intent);
        }
    }

    private void startEmptyRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.empty_message_record);
        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, the message number is updated to the local number, the thread for
                // this number and type is looked up and deleted, and action_empty_cache is
                // broadcast before the success toast.
                String mLocalNumber = CommonUtils.getLocalNumber();
                MessageHelper.getInstance().updateMessageNumber(mNumber, mLocalNumber);
                int mThreadId = MessageHelper.getInstance()
                        .getThreadId(mNumber, mNumberType);
                MessageHelper.getInstance().deleteMessage(mThreadId);

                Intent intent = new Intent("action_empty_cache");
                sendBroadcast(intent);
                CommonUtils.showToast(ActivityDetails.this, R.string.btrunc_cause_success);
            }
        });

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // On these devices the dialog buttons are made focusable and key handling is added: D-pad
        // up focuses cancel, down focuses confirm, and back dismisses.
        if (!DeviceInfo.getInstance().canRemoveLr()) {
            //provider focus
            final Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            final Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (positive != null) {
                positive.setFocusable(true);
            }
            if (negative != null) {
                negative.setFocusable(true);
            }
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // On T7 devices every key-down is consumed, so the keys below have no
                        // effect there.
                        if (DeviceInfo.getInstance().isT7()) return true;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (negative != null) {
                                negative.requestFocus();
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (positive != null) {
                                positive.requestFocus();
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_BACK){
                            alertDialog.dismiss();
                        }
                    }
                    // Returning false lets the dialog handle the key as usual after the focus
                    // changes.
                    return false;
                }
            });
        }
    }

    private void startGroupLocation() {
        // Only group types open the map, using the group found by number.
        if (mNumberType == 3 || mNumberType == 1) {
            GroupContact groupContact = GroupDataProvider.getInstance().getGroupByNumber(mNumber);
            MapActivity.launchForGroup(this, groupContact.getGroupId(), groupContact.getNumber());
        }
    }

    private void startMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // The main screen is started first, then this one is finished.
        finish();
    }

    private void startMessage() {
        Intent intent = new Intent();
        intent.setAction("com.minotia.messages.list");
        intent.putExtra("number", mNumber);
        intent.putExtra("_id", mPersonId);
        intent.putExtra("number_type", mNumberType);
        intent.putExtra("user_type", mUserType);
        // Opens the message list through an action intent carrying the same number, id and types;
        // CLEAR_TOP is set on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startPrivateCall() {
        CallController2.getInstance().placeCall(mNumber, 0, 0);
    }

    public void startGroupFilter() {
        // A null number falls back to the current workgroup name; a toast stops the flow when an
        // alarm is speaking with sendType 0, or when no workgroup is set.
        if (mNumber == null) {
            if (CallController2.getInstance().isAlarmSpeaking() && CallNumberHelper.getInstance().getNumberState().sendType == 0) {
                CommonUtils.showToast(this, R.string.group_num_is_empty);
                return;
            } else {
                if(TextUtils.isEmpty(CommonUtils.getCurrentGroupName())){
                    // current workgroup is empty ,need not start filter activity.
                    CommonUtils.showToast(this, R.string.no_group_info);
                    return;
                }
            }
        }

        // Returns quietly when the provider singleton is not available.
        if(GroupDataProvider.getInstance() == null){//incase GroupDataProvider is not init
            return;
        }
        String currentNumber = mNumber;
        if (mNumber == null) {
            currentNumber = CommonUtils.getCurrentGroupName();
        }
        // Type 0 groups open the filter only after the member check calls back onAvailable; other
        // types open at once.
        if (GroupDataProvider.getInstance().getGroupType(currentNumber) == 0) {
            final String mCurrentNumber = currentNumber;
            GroupMemberManager.getInstance().checkGroupMember(this, mNumber, false,
                    new GroupMemberManager.AvailableCallback() {
                        @Override
                        public void onAvailable() {
                            jumpToGroupFilterActivity(mCurrentNumber);
                        }
                    });
        } else {
            jumpToGroupFilterActivity(currentNumber);
        }
    }

    private void showToast(final int content) {
        Log.d(TAG, "--showToast--resId:"+content);
        CommonUtils.showToast(this, content);
    }

    public boolean checkNotInGroup() {
        // Returns true to block the action and shows a toast when a group number has no local
        // group record; non-group numbers always return false. The query runs on the calling
        // thread.
        boolean result = false;
        if (isGroup) {
            if (mGroupHelper == null) {
                mGroupHelper = new GroupDataProvider(getApplicationContext());
            }
            ArrayList<GroupContact> list =
                    mGroupHelper.findGroupsByNumber(mNumber);
            if (list.isEmpty()) {
                showToast(R.string.group_notin);
                result = true;
            }
        }
        return result;
    }

    public boolean checkIsDispatcher() {
        // Returns true, with a toast, when a dispatcher number is missing from the address book;
        // non-dispatchers always return false.
        boolean result = false;
        if (isDispatcher) {
            if(mAddrBookHelper == null)
            {
                mAddrBookHelper = new AddrBookHelper(getApplicationContext());
            }

            if (mAddrBookHelper.getAddrBookByNumber(mNumber) == null) {
                showToast(R.string.dispatcher_notin);
                result = true;
            }
        }
        return result;
    }

    /**
     * Highlights the name row while it has focus and restores the white background when focus
     * leaves.
     */
    View.OnFocusChangeListener userNameFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "onFocusChange() focus = " + hasFocus);
            if (hasFocus) {
                mEditPersonItem.setBackgroundResource(R.color.color_b4f4ff);
            } else {
                mEditPersonItem.setBackgroundResource(R.color.white);
            }
        }
    };

    /**
     * Posted by the video worker threads when the user tries to call their own number.
     */
    private final int MESSAGE_SHOW_USER_BUSY = 1;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there even when posted from worker threads; code 255 comes through MessageDispatcher.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            AsyncResult ar = (AsyncResult) msg.obj;
            Log.d(TAG, "--mHandler--handleMessage--msg.what:" + msg.what);
            switch (msg.what) {
                case 255:
                    setStateView();
                    break;
                case MESSAGE_SHOW_USER_BUSY:
                    showToast(R.string.btrunc_cause_user_busy);
                    break;
                default:
                    Log.e(TAG, "other MSG: " + msg.toString());
                    break;
            }
        }
    };
}
