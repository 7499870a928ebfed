/*
 * Shows the talk groups in a ListView and keeps that list in step with the group data. Groups
 * arrive by two paths: loadGroups queries GroupDataProvider on an AsyncTask (on every resume and
 * on each GROUP_EVENT from MessageDispatcher), and EVENT_READ_GROUP messages from the app's system
 * object carry a GroupBook that convertGroups turns into GroupContact items. Both paths refill the
 * one shared mGroups list and sort it so the fast-call group leads. They then notify GroupAdapter,
 * which reads mGroups directly. Selecting or focusing a row records and broadcasts the group
 * number. A click forwards a message, switches the work group or opens details, depending on host
 * activity and device.
 */
package com.minotia.main.contacts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.MessageDispatcher;
import com.minotia.common.CustomNotifier;
import com.minotia.common.NotifyManager;
import com.minotia.common.CommonUtils;
import com.minotia.main.MainActivity;
import com.minotia.main.message.ActivityDetails;
import com.minotia.provider.message.MessageHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.PubDefine.GroupBook;
import com.cyvolio.model.PubDefine.GroupEntry;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupFragment extends Fragment{

	/**
	 * Message codes handled by mHandler: the first two are registered with MessageDispatcher, the
	 * last two with the system object's read-group callbacks.
	 */
	private static final int EVENT_GOT_BOOK_INFO = 252;
	private static final int GROUP_EVENT = 255;
	private static final int EVENT_READ_GROUP = 4096;
	private static final int EVENT_READ_GROUP_UPDATED = 4097;

	private ListView mGroupListView = null;
	private GroupDataProvider mDataProvider = null;
	/**
	 * Number of the last selected group; set by row selection and focus, and by updateGroupList to
	 * the first incoming entry.
	 */
	private String mSelectedNumber = null; 
	/**
	 * The only backing list for the adapter, whose getCount and getItem read this field directly,
	 * so every change must be followed by notifyDataSetChanged on the main thread.
	 */
	private ArrayList<GroupContact> mGroups = new ArrayList<GroupContact>();
	private Context mContext;
	private GroupAdapter mAdapter = null;
	private View mRootView;
	private RelativeLayout mAvailableGroupLayout;
	/**
	 * Message id handed on by forwardGroup; set from outside through setCurrentIndex.
	 */
	private int mCurrentIndex;
	/**
	 * bind only writes the group name text while this is null.
	 */
	private String mSearchCode;
	private boolean mFocusLocked = false;
	private View mContactsLayout;
	private View mDispatcherLayout;
	private TextView mContactsTextView;
	private TextView mDispatcherTextView;
	private DialpadView mDialpadView;
	private EditText mDigitsEdit;
	/**
	 * Set in onPause when the contacts layout held focus; restoreListFocus consumes it.
	 */
	private boolean mNeedRefocus = false;
	private String mInitialNumber = null;
	/**
	 * One-shot flag: loadGroups copies and clears it, so only the load started by GROUP_EVENT runs
	 * checkDeletedGroup afterwards.
	 */
	private boolean mPendingDeleteCheck = false;
	
	private MainActivity mMainActivity = null;
	
    /**
     * Created with the no-argument constructor, so messages are handled on the thread that builds
     * the fragment, which is where mGroups and the views are touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	AsyncResult ar;
            Log.d("GroupFragment", " handleMessage  " + msg.what);
            switch (msg.what) {
                // Only logs the string carried as userObj; the list is not changed.
                case EVENT_READ_GROUP_UPDATED: {
                	ar = (AsyncResult) msg.obj;
                	String results = (String) ar.userObj;                   	
                    Log.v("GroupFragment", "EVENT_READ_GROUP_UPDATED result = " + results);
                }
                    break;
               	case GROUP_EVENT: {
            		// loadGroups only starts an asynchronous load, so the check runs once the
            		// reloaded list is in place.
            		mPendingDeleteCheck = true;
            		loadGroups(null);
               	}
            		break;
               	case EVENT_READ_GROUP:{
            		ar = (AsyncResult) msg.obj;
            		// A null GroupBook still reaches updateGroupList, as an empty list that clears
            		// the shown groups.
            		GroupBook groupBook = (GroupBook)ar.userObj;
            		if(groupBook != null)
            			Log.v("GroupFragment", "EVENT_READ_GROUP, ar = " + groupBook.groups);
            		else
            			Log.e("GroupFragment", "EVENT_READ_GROUP, groups null");
            		updateGroupList(convertGroups(groupBook));
            	}
            		break;
               	// Consumed without action so it does not reach the error log in the default
               	// branch.
               	case 4352:
               		break;
                default:
                	Log.e("GroupFragment", "ERR MSG: " + msg.toString());
                    break;
            }
        }
    };

    /**
     * Copies groupNum and groupName of each GroupEntry into a new GroupContact, keeping the book's
     * order; a null book yields an empty list, never null. For example, a book with two entries
     * gives a list of two contacts.
     */
    private ArrayList<GroupContact> convertGroups(GroupBook groupBook) {
    	ArrayList<GroupContact> newList = new ArrayList<GroupContact>();
    	if (groupBook != null) {
            int loopCount = groupBook.groups.size();
            for (int i = 0; i < loopCount; i++) {
                GroupEntry pgbm = groupBook.groups.get(i);
                GroupContact gci = new GroupContact();
                gci.setNumber(pgbm.groupNum);
                gci.setName(pgbm.groupName);
                newList.add(gci);
			}
		}
    	Log.v("GroupFragment", "dataExchange " + newList);
	    return newList;
	}

	/**
	 * Marks the row in the adapter (which redraws the list) and broadcasts the selected number
	 * through NotifyManager.
	 */
	private void selectGroup(int position, GroupContact groupInfo) {
        Log.d("GroupFragment", "setSelectionGroup");

        mAdapter.setSelectedPosition(position);
        mSelectedNumber = groupInfo.getNumber();
        String name = groupInfo.getName();
	        NotifyManager.getInstance().notifyNumberChanged(mSelectedNumber, 1);
    }

	/**
	 * Replaces mGroups with either every group (null or empty searchCode) or the groups found by
	 * number, then refreshes the hint, order and adapter.
	 */
	private void loadGroups(final String searchCode) {
		Log.d("GroupFragment", "initData(): searchCode = " + searchCode);
		// Captured before the task starts, so a GROUP_EVENT arriving during this load sets the
		// flag again for the load it triggers.
		final boolean checkDeleted = mPendingDeleteCheck;
		mPendingDeleteCheck = false;
        new AsyncTask<Void, Void, ArrayList<GroupContact>>() {
			@Override
            protected ArrayList<GroupContact> doInBackground(Void... params) {
                // Runs off the main thread and only builds a result; mGroups is left for
                // onPostExecute.
                ArrayList<GroupContact> groups = null;
                if(TextUtils.isEmpty(searchCode)) {
                	groups = GroupDataProvider.getInstance().getAllGroups();
                } else {
                	groups = mDataProvider.findGroupsByNumber(searchCode);
                }
                return groups;
            }
            
            @Override
            protected void onPostExecute(ArrayList<GroupContact> result) {
            	Log.d("GroupFragment", "initData:onPostExecute");
                // onPostExecute runs on the main thread, the same thread the adapter reads mGroups
                // on.
                mGroups.clear();
                // A null or empty result leaves mGroups empty and shows the no-groups hint instead
                // of the list.
                if (result == null || (result!=null && result.size()==0)) {
                	showGroupHint(true);
                } else {
                    mGroups.addAll(result);
                	showGroupHint(false);
                }
                sortGroups();
                // mAdapter is created in onCreateView, so a load finishing before the view exists
                // only fills mGroups.
                if (null != mAdapter) {
                	Log.d("GroupFragment", "mGroupFragmentAdapter.notifyDataSetChanged()");
                	mAdapter.notifyDataSetChanged();
                }
                // Runs after the list is replaced, so the membership test sees the reloaded
                // groups.
                if (checkDeleted) {
                	checkDeletedGroup();
                }
            }                        
        }.execute();
    }

	/**
	 * Refills mGroups from the read-group result. The selected number is taken from the first
	 * entry before sorting, so it follows incoming order: incoming [B, A] with A as work group
	 * selects B while the rows show [A, B].
	 */
	private void updateGroupList(ArrayList<GroupContact> newList) {
        mGroups.clear();
        if(newList.size() > 0) {
        	newList.get(0).getName();
        	mSelectedNumber = newList.get(0).getNumber();
        }
        mGroups.addAll(newList);
        
        sortGroups();

        if (null != mAdapter) {
        	mAdapter.notifyDataSetChanged();
        }      
    }
	
    /**
     * Acts only when number differs from the current group: it ends an LTE group call unless a
     * temporary group call is active, makes number the fast-call group, then has MessageHelper
     * make sure the work group exists. The same number does nothing.
     */
    private void setWorkGroup(String number) {
        Log.d("GroupFragment", "setWorkGroup");
        String workGroupName = CommonUtils.getCurrentGroupName();
        if (!number.equals(workGroupName)) {      	
        	if(!CommonUtils.isTempGroupCalling()){
        		MinotiaApp.getGotaSystem().hangupLTEGroupCall();
        	}
        	
        	GroupDataProvider.getInstance().setFastCallGroup(number, 0);
        	MessageHelper.getInstance().checkWorkGroupExistThenInsert();
        }
    }

    /**
     * Switches only between GONE and VISIBLE; a layout in INVISIBLE state is left as is, and a
     * null layout (before onCreateView) is ignored.
     */
    private void showGroupHint(boolean show) {
    	Log.d("GroupFragment", "setGroupHint:show " + show);
        if (null != mAvailableGroupLayout) {
            if (show && mAvailableGroupLayout.getVisibility() == View.GONE) {
                mAvailableGroupLayout.setVisibility(View.VISIBLE);
            } else if (!show && mAvailableGroupLayout.getVisibility() == View.VISIBLE) {
                mAvailableGroupLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares by number against the first fast-call contact, asked from the data provider on each
     * call; a null contact on either side means false.
     */
    private boolean isWorkGroup(GroupContact groupInfo) {
    	PubDefine.ContactBase workGroup = mDataProvider.getFirstFastCall();
        if (workGroup != null && groupInfo != null
                && TextUtils.equals(workGroup.getNumber(), groupInfo.getNumber())) {
            return true;
        }
        return false;
    }

    /**
     * Sorts only on supported phones: the work group comes first and the rest are ordered by
     * number as strings, so "10" sorts before "9".
     */
    private void sortGroups() {
        if (DeviceInfo.getInstance().isSupportedPhone() && mGroups != null && !mGroups.isEmpty()) {
            Collections.sort(mGroups, new Comparator<GroupContact>() {

                @Override
                public int compare(GroupContact lhs, GroupContact rhs) {
                    if (isWorkGroup(lhs)) {
                        return -1;
                    } else if (isWorkGroup(rhs)) {
                        return 1;
                    } else {
                        return lhs.getNumber().compareTo(rhs.getNumber());
                    }
                }
            });
        }
    }

    /**
     * Hides the message notifier when its group number is no longer in mGroups. For example, with
     * a notifier for group 123 and a reloaded list without 123, the notifier is hidden; a null
     * number leaves it alone.
     */
    private void checkDeletedGroup() {
    	String groupNumber = MessageHelper.getInstance().getGroupNumber();
    	Log.d("GroupFragment", "checkIsDeletedGroupNotifier:"+groupNumber);
        if (groupNumber == null) {
        	return;
        }
		boolean isIn = false;
		if (mGroups != null && !mGroups.isEmpty()) {
			for (GroupContact gci : mGroups) {
				if (groupNumber.equals(gci.getNumber())) {
					isIn = true;
					break;
				}
			}
		}
		if (!isIn) {
			CustomNotifier.getInstance().hideMessageNotifier();
		}
	}
    
    /**
     * Opens ActivityDetails for the group, passing number, name and type extras.
     */
    protected void startDetails(GroupContact groupInfo) {
        Intent intent = new Intent();
        intent.putExtra("number", groupInfo.getNumber());
        intent.putExtra("user", groupInfo.getName());
        intent.putExtra("number_type", 2);
        // This putExtra replaces the number_type set above, so the details screen receives 3 for
        // the work group and 1 for any other group.
        if(groupInfo.getNumber().equals(MessageHelper.getInstance().getWorkGroupNumber())) {
        	intent.putExtra("number_type", 3);
        } else {
        	intent.putExtra("number_type", 1);
        }
        intent.putExtra("user_type", 2);
        intent.setClass(mContext, ActivityDetails.class);
        Log.d("GroupFragment", "start Details number" + groupInfo.getNumber() + "--name:" + groupInfo.getName());
        startActivity(intent);
    }

    /**
     * Opens the group's chat with the message (mCurrentIndex) to forward, as the contacts list
     * does for a person, and closes the chooser.
     */
    private void forwardGroup(GroupContact groupInfo) {
        Intent intent = new Intent("com.minotia.messages.list");
        intent.putExtra("number", groupInfo.getNumber());
        intent.putExtra("number_type", 1);
        intent.putExtra("forward", true);
        intent.putExtra("message_id", mCurrentIndex);
        startActivity(intent);
        getActivity().finish();
    }

    public void setCurrentIndex(int section) {
    	mCurrentIndex = section;
	}    
    
    public void resetDialpad() {
    	if (mDialpadView != null) {
    		mDialpadView.hideDialpad();
    	}
    }
    
    /**
     * Depends on mDigitsEdit from onCreateView, so it must not be called before the view exists.
     */
    public void setFocusLocked(final boolean locked) {
    	if (locked) {
    		mDigitsEdit.clearFocus();
    	}
        mFocusLocked = locked;
    } 
    
    /**
     * On devices other than Gm65, a digit key opens FilterActivity seeded with that digit. The
     * method returns false in every case, so the key is never reported as consumed.
     */
    public boolean onDialKey(int keyCode, KeyEvent event) {
		if (!DeviceInfo.getInstance().isGm65()) {
			if (!(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
				return false;
			} else {
				Intent intent = new Intent(getActivity(), FilterActivity.class);
				intent.putExtra("keycode_number",String.valueOf(event.getNumber()));
				getActivity().startActivity(intent);
			}
		}
		return false;
	}
    
    public void focusContactsLayout() {
    	mContactsLayout.requestFocus();
    }
    
    /**
     * Makes the list focusable again only when onPause recorded the need; if the list is already
     * focusable the flag stays set.
     */
    public void restoreListFocus() {
    	if(mNeedRefocus) {
    		if(!mGroupListView.isFocusable()){
    			mGroupListView.setFocusable(true);
    			mNeedRefocus = false;
    		}
    	}
    }
    
    
    /**
     * mMainActivity stays null under any other host, and every work-group call into it is then
     * skipped.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	if (activity instanceof  MainActivity) {
    		mMainActivity = (MainActivity)activity;
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("GroupFragment", "onCreate");
		// The launching intent's number is stored but not read elsewhere in this class.
		mInitialNumber = getActivity().getIntent().getStringExtra("number");
		mContext = getActivity();
        mDataProvider = GroupDataProvider.getInstance();
        // These dispatcher registrations are undone in onDestroy; both must stay paired so a
        // destroyed fragment's handler gets no messages.
        MessageDispatcher.getInstance().addHandler(GROUP_EVENT, mHandler);
        MessageDispatcher.getInstance().addHandler(EVENT_GOT_BOOK_INFO, mHandler);
        registerGroupListeners();
	}

	/**
	 * Skipped when the system object is null, in which case no EVENT_READ_GROUP or
	 * EVENT_READ_GROUP_UPDATED messages arrive.
	 */
	private void registerGroupListeners() {
        if(MinotiaApp.getGotaSystem() != null){
        	MinotiaApp.getGotaSystem().registerForReadGroupInfo(mHandler, EVENT_READ_GROUP, null);
        	MinotiaApp.getGotaSystem().registerReadGroupInfoUpdated(mHandler, EVENT_READ_GROUP_UPDATED, null);
        }
        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("GroupFragment", "onCreateView");
		if(DeviceInfo.getInstance().isVariantB())
			mRootView = inflater.inflate(R.layout.group_fragment_x3, container, false);
		else
			mRootView = inflater.inflate(R.layout.group_fragment, container, false);
		
		mContactsLayout = mRootView.findViewById(R.id.person_contacts_layout);
		mAvailableGroupLayout = (RelativeLayout) mRootView.findViewById(R.id.available_group);
		mContactsTextView = (TextView) mRootView.findViewById(R.id.person_contacts_textview);
		
		if (DeviceInfo.getInstance().isRestrictedDevice()) {
			mContactsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		
		mGroupListView = (ListView) mRootView.findViewById(R.id.group_list);
		// The adapter reads mGroups itself, so loads that finished earlier show up at once.
		mAdapter = new GroupAdapter(mContext, 0, mGroups);

		// The dispatcher link is wired only on devices that are neither Gh65, low-density nor
		// restricted.
		if(!DeviceInfo.getInstance().isGh65() && !DeviceInfo.getInstance().isLowDensityDevice()
				&& !DeviceInfo.getInstance().isRestrictedDevice()) {
			mDispatcherLayout = mRootView.findViewById(R.id.dispatcher_contacts_layout);
			mDispatcherTextView = (TextView) mRootView.findViewById(R.id.dispatcher_contacts_textview);
			mDispatcherTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("GroupFragment", "addDispatcherButtonOnClick()");
					Intent intent = new Intent(getActivity(), DispatcherActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
		
		// Adds bottom padding while the shared call bottom view is visible; low-density devices
		// are excluded.
		adjustListPadding();
		
		mContactsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("GroupFragment", "addContacksButtonOnClick()");
				Intent intent = new Intent(getActivity(), PersonActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		mGroupListView.setAdapter(mAdapter);
		mGroupListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                GroupContact groupInfo = (GroupContact) parent.getItemAtPosition(position);
                Log.d("GroupFragment", "onItemSelected(): position = " + position +
                         " info number " + groupInfo.getNumber() + " focus " +
                         mGroupListView.hasFocus());
                // Selection events while the list lacks focus are ignored; focus gain is handled
                // by the focus listener below.
                if (groupInfo == null || !mGroupListView.hasFocus()) {
                    return;               
                }
                mSelectedNumber = groupInfo.getNumber();
                String name = groupInfo.getName();
				selectGroup(position, groupInfo);
                
                // On devices that are not supported phones, MainActivity is also told the selected
                // work group number.
                if (!DeviceInfo.getInstance().isSupportedPhone()) {
                	if (mMainActivity != null) {
                		mMainActivity.setWorkGroupNumber(true, mSelectedNumber);
                	}
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }			
        });
		mGroupListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	
            @Override
            public void onFocusChange(View v, boolean hasFocus) {                
            	Log.d("GroupFragment", "onFocusChange(): hasfocus = " + hasFocus);             
                if (hasFocus) {
                	// With no selected row this is -1, for which AdapterView.getItemAtPosition
                	// returns null, so the block is skipped.
                	int position = mGroupListView.getSelectedItemPosition();
                    GroupContact groupInfo = (GroupContact) mGroupListView.getItemAtPosition(position);
                    if (null != groupInfo) {
                        Log.d("GroupFragment", "onFocusChangel(): position = " + position +
                                " info number " + groupInfo.getNumber() + " focus " + hasFocus);
                        mSelectedNumber = groupInfo.getNumber();
                        String name = groupInfo.getName();
						selectGroup(position, groupInfo);
						if(!DeviceInfo.getInstance().isSupportedPhone()){
                        	if (mMainActivity != null) {
                        		mMainActivity.setWorkGroupNumber(true, groupInfo.getNumber());
                        	}
                        }
                    }
                } else {
                	// Losing focus clears the work group number held by MainActivity on the same
                	// devices.
                	if(!DeviceInfo.getInstance().isSupportedPhone()){
                		if (mMainActivity != null) {
                    		mMainActivity.setWorkGroupNumber(false, null);
                    	}
                    }
                }
            }            
        });
		mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                Log.d("GroupFragment", "onItemClick(): position = " + position);
                GroupContact groupInfo = (GroupContact) parent.getItemAtPosition(position);
                // Low-density devices switch the work group on click. All others open the details
                // screen.
                // In the forward chooser the tap forwards the message to the group instead.
                if (getActivity() instanceof ContactsChooseActivity) {
                    forwardGroup(groupInfo);
                } else if (DeviceInfo.getInstance().isLowDensityDevice()) {
                    setWorkGroup(groupInfo.getNumber());
                } else {
                    startDetails(groupInfo);
                }
            }
        });
		
		mDialpadView = (DialpadView) mRootView.findViewById(R.id.dial_key_pad);
		mDigitsEdit = (EditText) mDialpadView.findViewById(R.id.digits);
		// The dial pad's digit field takes focus first; low-density devices hide the contacts
		// header and divider and move focus to the list instead.
		mDigitsEdit.requestFocus();
		mNeedRefocus = false;
		if(DeviceInfo.getInstance().isLowDensityDevice()) {
			mContactsLayout.setVisibility(View.GONE);
            mRootView.findViewById(R.id.groups_div_layout).setVisibility(View.GONE);
            mDigitsEdit.setFocusable(false);
            mContactsLayout.setFocusable(false);
            mGroupListView.requestFocus();
		}
            
		return mRootView;
	}

    /**
     * Reads the call bottom view's visibility once, when the view is created.
     */
    private void adjustListPadding() {
    	if(!DeviceInfo.getInstance().isLowDensityDevice()) {
			if(MinotiaApp.mCallBottomView != null && MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE) {
		        int padding = getResources().getDimensionPixelSize(R.dimen.padding_size_100);
		        mGroupListView.setPadding(0, 0, 0, padding);
			}
		}
	}
    

	@Override
	public void onDestroy() {
		Log.d("GroupFragment", "onDestroy");
		MessageDispatcher.getInstance().removeHandler(GROUP_EVENT, mHandler);
        MessageDispatcher.getInstance().removeHandler(EVENT_GOT_BOOK_INFO,mHandler);
        if(MinotiaApp.getGotaSystem() != null){
        	MinotiaApp.getGotaSystem().unregisterForReadGroupInfo(mHandler);
        	MinotiaApp.getGotaSystem().unregisterReadGroupInfoUpdated(mHandler);
        }
		super.onDestroy();
		
	}

	/**
	 * On E68 or Q91 devices, records that the contacts layout had focus so restoreListFocus can
	 * act later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("GroupFragment", "onPause");
		if(DeviceInfo.getInstance().isE68OrQ91()) {
			if (mContactsLayout.isFocused()) {
				mNeedRefocus = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("GroupFragment", "resume");
		// Reloads on every resume; mPendingDeleteCheck is not set here, so no deleted-group check
		// follows.
		loadGroups(null);
	}

	@Override
	public void onStop() {
		Log.d("GroupFragment", "onStop");
		super.onStop();
	}

    /**
     * Serves rows from the outer mGroups rather than from ArrayAdapter's own storage, so add or
     * remove calls on the adapter would not show.
     */
    private class GroupAdapter extends ArrayAdapter<GroupContact> {
        private int mSelectedPosition = -1;
        public GroupAdapter(Context context, int textViewResourceId,
                    ArrayList<GroupContact> objects) {
            super(context, textViewResourceId);
        }        

        public void setSelectedPosition(int position) {
            mSelectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
        	return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public GroupContact getItem(int position) {
            return mGroups == null ? null : mGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions and change whenever the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder = null;
            if (convertView == null) {
            	// The item layout is chosen per device type, and each new row view gets a view
            	// holder stored as its tag for reuse.
            	if(DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
            		convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_group_item_x3, parent, false);
            	} else {
            		convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_group_item, parent, false);
            	}
                viewHolder = new GroupViewHolder();
                if(DeviceInfo.getInstance().isLowDensityDevice()) {
                	viewHolder.mItemLayout = convertView.findViewById(R.id.fragment_group_item_layout);//无缩放
                	// Layout params height is in pixels, so on low-density devices rows are 32 px
                	// tall.
                	viewHolder.mItemLayout.getLayoutParams().height = 32;
                }
                viewHolder.mGroupNameText = (TextView) convertView.findViewById(R.id.group_name);
                viewHolder.mGroupNumText = (TextView) convertView.findViewById(R.id.group_num);
                viewHolder.mPhotoImage = (ImageView) convertView.findViewById(R.id.person_photo);
                viewHolder.mWatchImage = (ImageView) convertView.findViewById(R.id.watch_group);
                viewHolder.mWorkText = (TextView) convertView.findViewById(R.id.work_group);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }
           
            // Skips binding for positions outside the current list, leaving the recycled view's
            // old content.
            if (viewHolder != null && mGroups.size() > 0) {
            	if (position < mGroups.size()) {
            		viewHolder.bind(mGroups.get(position));
				}                
            }   
            return convertView;
        }
        

        private class GroupViewHolder {
            TextView mGroupNameText;
            ImageView mPhotoImage;
            TextView mGroupNumText;
            ImageView mWatchImage;
            TextView mWorkText;
        	View mItemLayout;

            /**
             * Shows the name, or the number when the name is null or empty. The work label is
             * always hidden, and the watch icon is shown only for the group whose number equals
             * the current group name.
             */
            public void bind(GroupContact groupInfo) {
                if (groupInfo != null) {
                	String groupName;
                	
                	if(groupInfo.getName() == null || groupInfo.getName().isEmpty()){
                		groupName = groupInfo.getNumber();
                	} else {
                		groupName = groupInfo.getName();
                	}
                	
                	if(mSearchCode == null){
	                	mGroupNameText.setText(groupName);
                	}
                	
                    GroupDataProvider.getInstance().findGroupsByNumber(groupInfo.getNumber());
                    mWorkText.setVisibility(View.GONE);
                    mWatchImage.setVisibility(View.GONE);                   
                    if(groupInfo.getNumber().equals(CommonUtils.getCurrentGroupName())){
                    	mWatchImage.setVisibility(View.VISIBLE); 
                    }
                }                
            }
        }
		
    }


}
