/*
 * Shows conversation threads in a ListView, refreshes them from a content provider, and routes
 * taps, keys and long presses to message screens, calls, deletion or fast-group switching.
 * Observer callbacks, MessageDispatcher codes and group-read events all post to mHandler, and most
 * of them end in startQureyThreads. The asynchronous query returns through onResponse, which
 * builds ThreadItem rows, may add a collection-task row, folds broadcast threads into one row,
 * prepends the fast-group row and hands the list to updateList. The inner ThreadAdapter keeps the
 * rows in the outer mList field, guarded by its lock object, and binds each row, sometimes
 * renaming or deleting threads as it draws them. onCreate creates the adapter, query handler and
 * registrations that the handlers rely on, and onDestroy undoes them.
 */
package com.minotia.main.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.SwipeMenuLayout;
import com.minotia.common.CommonUtils;
import com.minotia.common.MessageDispatcher;
import com.minotia.common.NotifyManager;
import com.minotia.common.ThreadQueryHandler;
import com.minotia.main.MainActivity;
import com.minotia.main.call.CallController2;
import com.minotia.main.contacts.FilterActivity;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.minotia.provider.message.ThreadItem;
import com.minotia.shortcut.ShortcutLauncher;
import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.GatherTaskContract;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.gather.GatherTaskInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The fragment is its own item-click, item-selection and query-result listener, so list events and
 * finished thread queries all come back into this class.
 */
public class FragmentThreads extends Fragment implements AdapterView.OnItemClickListener,
			AdapterView.OnItemSelectedListener,ThreadQueryHandler.QueryCallback  {
    public static final String TAG = "FragmentThreads";
    /**
     * Key for SELECT_ID in two bundles: the arguments bundle written in onDestroyView and read in
     * the constructor, and the saved-instance bundle written in onSaveInstanceState.
     */
    private static final String THREAD = "thread";
    /**
     * What-codes for mHandler. START_QUERY requeries, UPDATE_THREAD only redraws, START_MESSAGE
     * opens the row given in arg1, and START_QUERY_GATHER reloads gatherNum and then requeries.
     */
    public static final int START_MESSAGE = 4;
    public static final int START_QUERY = 0;
    /**
     * Token passed to startQueryThreads; onResponse reads the cursor only when it comes back with
     * this token, and any other token yields just the synthetic rows.
     */
    public static final int TOKEN_THREAD = 1;
    public static final int START_QUERY_GATHER = 5;
    public static final int UPDATE_LOGS = 2;
	public static final int UPDATE_THREAD = 3;
    /**
     * Event codes registered with the group system in onCreate; mHandler answers EVENT_READ_GROUP
     * with a requery.
     */
    private static final int EVENT_READ_GROUP = 0x1000;
    private static final int EVENT_READ_GROUP_UPDATED = 0x1001;
	private Activity mActivity;
	/**
	 * These are static, so the observer, the handler and the adapter all reach the same instances;
	 * each onCreate replaces the adapter, and each onCreateView replaces the list view and
	 * attaches the current adapter.
	 */
	private static ThreadAdapter mMessageAdapter;
    private static ListView mListView;
    /**
     * Row id of the last thread reported by onItemSelector, or -1 when there is none. Because it
     * is static it outlives a fragment instance, and updateList matches it against the new rows to
     * restore the highlight.
     */
    private static int SELECT_ID = -1;
    private int mUserType = -1;
    /**
     * Selected row index, -1 for none. ThreadAdapter reads and writes this field through
     * getSelectPosition, setSelectPosition and setOnClick, and onCreateView resets it for each new
     * view.
     */
    private int mSelectPosition = -1;
    /**
     * True from onResume until onPause; onItemSelector does nothing outside that window, so
     * selection changes while paused don't reach NotifyManager or SELECT_ID.
     */
    private boolean isResume = false;
    private static MessageProviderHelper mSmsProviderHelp;
    private String mUserNumber ;
    private ThreadObserver mThreadObserver;
	private ThreadQueryHandler mThreadQueryHandler;
    /**
     * Rows currently shown. ThreadAdapter assigns this field in its constructor and in changeList,
     * and its object lock guards the swaps and lookups.
     */
    private ArrayList<ThreadItem> mList;
    /**
     * Long-press dialog, kept so that onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog mDialog = null;
    /**
     * Index 0, where addCollectionTask, handleList and addFastGroup insert their rows; a row of
     * number type 3 at this index is treated as the fast group, which can't be deleted or
     * switched.
     */
    public static final int POSITION_FAST_GROUP = 0;
    /**
     * bindView sets this false before a silent delete so that onItemDelete shows no toast; a
     * user-confirmed delete sets it back to true.
     */
    private boolean isToast = true;
    /**
     * Gather task count from GatherTaskInfoManager. When it is above zero on a supported phone,
     * onResponse adds the collection-task row, and bindView appends the count to that row's
     * summary.
     */
    private int gatherNum =0;
    public static final boolean DEBUG = true;

    /**
     * Reads the stored selection when arguments are present; otherwise it attaches an empty
     * Bundle, so onDestroyView can always write SELECT_ID into getArguments().
     */
    public FragmentThreads() {
        if (this.getArguments() != null) {
            SELECT_ID = this.getArguments().getInt(THREAD, SELECT_ID);
        }else {
            this.setArguments(new Bundle());
        }
        log("init message fragment");
    }
    

	/**
	 * Builds a row with no backing cursor. Its number is the collection_task string, which the
	 * START_MESSAGE handler matches to open the defense map. Its type is 21, which bindView uses
	 * to show the task count, the current time and the defense icon.
	 */
	private void addCollectionTask(ArrayList<ThreadItem> threads) {
			ThreadItem info = new ThreadItem(mActivity);
			info.setNumber(getString(R.string.collection_task));
			info.setType(21);
			threads.add(POSITION_FAST_GROUP, info);
	}

	/**
	 * Queries the work-group threads and inserts only the first row at index 0, ahead of
	 * everything else. An empty cursor or a failed query leaves the list unchanged, and the cursor
	 * is closed in finally either way.
	 */
	private void addFastGroup(ArrayList<ThreadItem> threads) {
		if(DEBUG)Log.d(TAG,"addFastGroup");
		Cursor cursor = null;
		try {
			cursor = MessageHelper.getInstance().queryWorkGroupThreads();
			if (cursor !=null && cursor.getCount() > 0 ) {
				if (cursor.moveToFirst()) {
					
					ThreadItem info = new ThreadItem(cursor);
					threads.add(POSITION_FAST_GROUP, info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Collapses all threads of type 19 or 20 into a single row. They are pulled out, sorted newest
	 * first, and only the newest goes back at index 0, renamed to the broadcast string. For
	 * example, broadcast threads dated 100, 300 and 200 leave just the one dated 300 at the top.
	 */
	private void handleList(ArrayList<ThreadItem> threads) {
		ArrayList<ThreadItem> broadcastList = new ArrayList<>();
		for (int i = 0; i < threads.size(); i++) {
			if (threads.get(i).getType() == 19
				|| threads.get(i).getType() == 20) {
				broadcastList.add(threads.get(i));
				threads.remove(threads.get(i));
				// Stepping back after a removal keeps the element that shifted into index i from
				// being skipped; two adjacent type-19 rows at 2 and 3 are therefore both removed.
				i--;
			}
		}
		if (broadcastList.size() > 1) {
			// Orders by date descending: when lhs is older it returns 1, so later dates come
			// first.
			Collections.sort(broadcastList, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					ThreadItem o1 = (ThreadItem) lhs;
					ThreadItem o2 = (ThreadItem) rhs;
					if (o1.getDate() < o2.getDate()) {
						return 1;
					} else {
						return -1;
					}

				}

			});
		}

		// Inserting at 0 pushes a collection-task row added earlier down to index 1.
		if (broadcastList.size() > 0) {
			ThreadItem broadCastItem = broadcastList.get(0);
			broadCastItem.setNumber(getString(R.string.broadcast));
			threads.add(0, broadCastItem);
		}
	}


	/**
	 * Asks for confirmation, then deletes through the adapter, which looks up the row at position
	 * again only when the user confirms; cancelling does nothing.
	 */
	private void showDeleteDialog(final int position) {
    	Log.d(TAG, " showDeleteDialog");
    	new AlertDialog.Builder(getActivity())
	    	.setTitle(getString(R.string.common_is_delete)+"?")
	    	.setCancelable(true)
	    	.setPositiveButton(getString(R.string.common_confirm), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// A user-confirmed delete turns the fast-group toast back on after any silent
	    			// deletes from bindView.
	    			isToast = true;
	    			mMessageAdapter.callOnItemDelete(position);
	    		}
			})
	
			.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			
			.create()
			.show();

	}
    
    /**
     * Registered in onCreate for the threads URI and the gather task URI, including descendants.
     * It never edits the list itself; it only posts messages to mHandler.
     */
    private class ThreadObserver extends ContentObserver {
        public ThreadObserver(Handler handler) {
            super(handler);
        }

        /**
         * A change under the threads URI triggers a requery, while any other URI only redraws the
         * rows. Pending messages of the same kind are removed before each post, so a burst of
         * changes collapses into one.
         */
        @SuppressLint("NewApi")
		@Override
        public void onChange(boolean selfChange, Uri uri) {
        	Log.d(TAG, " onChange "+uri);
        	// A change without a URI can't be classified, so it is dropped.
        	if (uri == null) {
        		Log.e(TAG, "--uri is null,return");
        		return;
        	}
        	
        	// The refresh is posted at once while the adapter is not in the middle of a name pass
        	// (updateThread true). Otherwise it is delayed 1000 ms so the background
        	// findThreadName can finish first.
        	if (mMessageAdapter.updateThread()) {
        		if (uri.toString().contains(MessageProviderHelper.THREADS_URI.toString())) {
        			mHandler.removeMessages(START_QUERY);
        			mHandler.sendEmptyMessage(START_QUERY);
        		}else {
        			mHandler.removeMessages(UPDATE_THREAD);
        			mHandler.sendEmptyMessage(UPDATE_THREAD);
        		}
        	}else {
        		if (uri.toString().contains(MessageProviderHelper.THREADS_URI.toString())) {
        			mHandler.removeMessages(START_QUERY);
        			mHandler.sendEmptyMessageDelayed(START_QUERY,1000);
        		}else {
        			mHandler.removeMessages(UPDATE_THREAD);
        			mHandler.sendEmptyMessageDelayed(UPDATE_THREAD,1000);
        		}
        	}
        	// A change to the gather task table also reloads gatherNum after 1000 ms, before the
        	// requery.
        	if (uri.toString().contains(GatherTaskContract.TaskTable.TASKS_URI.toString())) {
    			mHandler.removeMessages(START_QUERY_GATHER);
    			mHandler.sendEmptyMessageDelayed(START_QUERY_GATHER,1000);
    		}
        	
            super.onChange(selfChange,uri);
        }
        

        
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * fragment. It receives the observer's messages, MessageDispatcher codes 255, 252 and 254, and
     * group-system events.
     */
    private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	Log.d(TAG, "handleMessage:"+msg.what);
            switch (msg.what) {
                case START_QUERY:
                	startQureyThreads();
                    break;
                case UPDATE_THREAD:
                	mMessageAdapter.notifyDataSetChanged();
                	break;
                case START_MESSAGE:
	                	// arg1 is the row tapped 300 ms earlier in bindView. The row is looked up
	                	// again here, and a list that has since shrunk past that index gives null,
	                	// so the tap is ignored.
	                	int pos = msg.arg1;
	                	if (mMessageAdapter.getItem(pos) == null) {
	                		break;
	                	}
	                	String num = mMessageAdapter.getItem(pos).getNumber();
	                	if (num !=null) {
	                		// The two synthetic rows are recognised by their display number: the
	                		// broadcast row opens the broadcast list, and the collection row opens
	                		// the defense map and clears gatherNum.
	                		if (num.equals(getString(R.string.broadcast))) {
	                			ShortcutLauncher.openBroadcastThreads(mActivity);
	                		}else if(num.equals(getString(R.string.collection_task))){
	                			ShortcutLauncher.openDefenseMap(mActivity,"defense_task");
	                			gatherNum = 0;
	                			GatherTaskInfoManager.getInstance().hasGatherTasks();
	                		}else{
	                			startMessage(mMessageAdapter.getItem(pos));
	                		}
	                	}else {
	                		startMessage(mMessageAdapter.getItem(pos));
	                	}
                    break;
                // Codes registered with MessageDispatcher in onCreate; each one only triggers a
                // requery.
                case 255:
                	startQureyThreads();
                    break;
                case 252:
                	startQureyThreads();
                    break;
                case 254:
                	startQureyThreads();
                    break;
                case EVENT_READ_GROUP:
                	startQureyThreads();
                	break;
                case START_QUERY_GATHER:
                	Log.d(TAG, " START_QUERY_GATHER= " );
					// gatherNum is reloaded before requerying, so the collection row reflects
					// the new task count.
					gatherNum = GatherTaskInfoManager.getInstance().getGatherTaskCount();
					startQureyThreads();
                	break;
            }
	    }
    };

    
    public void log(String msg){
    	Log.d(TAG,msg);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "on activity created");
		super.onActivityCreated(savedInstanceState);
	}
    
    

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "on onAttach activity");
		super.onAttach(activity);
	}


	/**
	 * Sets up, in order, the observer, the provider helper, the adapter with an empty list, and
	 * the query handler with this fragment as its callback. After that come the content observers,
	 * the dispatcher codes and the group-system events, each of which onDestroy removes again.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("activity -- "+getActivity());
        // Passing mHandler makes onChange run on that handler's thread, the same thread that
        // handles the messages onChange posts.
        mThreadObserver = new ThreadObserver(mHandler);
		mSmsProviderHelp = MessageProviderHelper.getInstance();
        mActivity = getActivity();
        mMessageAdapter =  new ThreadAdapter(mActivity, null);
        
        log("default pos reset "+SELECT_ID);
        mThreadQueryHandler = new ThreadQueryHandler(mActivity.getContentResolver());
        mThreadQueryHandler.setCallback(this);
        mActivity.getContentResolver().registerContentObserver(MessageProviderHelper.THREADS_URI, true, mThreadObserver);
        mActivity.getContentResolver().registerContentObserver(GatherTaskContract.TaskTable.TASKS_URI,true,mThreadObserver);
        
        MessageDispatcher.getInstance().addHandler(255, mHandler);
        MessageDispatcher.getInstance().addHandler(252, mHandler);
        MessageDispatcher.getInstance().addHandler(254, mHandler);
        
        // Without the group system no group-read events arrive, and only the observer and
        // dispatcher messages refresh the list.
        if(MinotiaApp.getGotaSystem() != null){
            MinotiaApp.getGotaSystem().registerForReadGroupInfo(mHandler, EVENT_READ_GROUP, null);
            MinotiaApp.getGotaSystem().registerReadGroupInfoUpdated(mHandler, EVENT_READ_GROUP_UPDATED, null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        View ret = inflater.inflate(R.layout.fragment_thread, container, false);
        log("onCreateView");
		if (DeviceInfo.getInstance().isRs802()) {
			ret.setBackgroundColor(Color.WHITE);
		}
        mListView = (ListView)ret.findViewById(R.id.minotia_list);
        mListView.setAdapter(mMessageAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemSelectedListener(this);
        // A long press opens the dialog only for rows that are neither the fast group at index 0
        // nor the broadcast row, but it still consumes the event for them; it returns false only
        // when the position has no item.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ThreadItem info = mMessageAdapter.getItem(position);
				boolean isFastGroup = false;
				if (info != null) {
					if (info.getNumberType() == 3 && position == POSITION_FAST_GROUP) {
						isFastGroup = true;
					}
					
					boolean isBroadcast = info.getNumber().equals(getString(R.string.broadcast));
					if (!isFastGroup && !isBroadcast) {
						showLongClickDialog(info, position);
					}
					return true;
				}
				
				return false;
			}
		});
        mListView.requestFocus();
        mUserNumber = CommonUtils.getLocalNumber();
        // Each new view starts with no selection; updateList picks a row once the first query
        // returns.
        mSelectPosition = -1;
        return ret;  
    }
    
    /**
     * Undoes onCreate: it removes the observers, group-system events and dispatcher registrations,
     * then clears every pending handler message before setting mHandler to null. It also detaches
     * this fragment as the query callback and drops the query handler's pending TOKEN_THREAD and
     * UPDATE_THREAD messages.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, " onDestroy ...");
        if (mThreadObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mThreadObserver);
        }
        // unRegisterForReadGid passes mHandler, so it has to run before mHandler is set to null
        // below.
        unRegisterForReadGid();
		if (mHandler != null) {
			MessageDispatcher.getInstance().removeHandler(255, mHandler);
			MessageDispatcher.getInstance().removeHandler(252, mHandler);
			MessageDispatcher.getInstance().removeHandler(254, mHandler);
			mHandler.removeMessages(255);
			mHandler.removeMessages(252);
			mHandler.removeMessages(254);
			mHandler.removeMessages(START_QUERY);
			mHandler.removeMessages(EVENT_READ_GROUP);
			mHandler.removeMessages(UPDATE_THREAD);
			mHandler.removeMessages(START_MESSAGE);
			mHandler.removeMessages(START_QUERY_GATHER);
			mHandler = null;
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			Log.d(TAG, "onDestroy(): mDialog.dismiss()");
		}
		
        if (mThreadQueryHandler != null) {
        	mThreadQueryHandler.clearCallback();
        	mThreadQueryHandler.removeMessages(TOKEN_THREAD);
        	mThreadQueryHandler.removeMessages(UPDATE_THREAD);
			mThreadQueryHandler = null;
 
        }
        
        super.onDestroy();
    }
    
    /**
     * Writes the selected row id into the arguments bundle, which the constructor created or
     * found.
     */
    @Override
	public void onDestroyView() {
    	Log.d(TAG, "onDestory view");
		getArguments().putInt(THREAD, SELECT_ID);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "on onDetach activity");
		super.onDetach();
	}

	/**
	 * The broadcast row opens the broadcast list with the application context, and any other row
	 * goes straight to startMessage. Unlike a tap on a row's content view, this path has no delay.
	 */
	@Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {        
        Log.d(TAG, "position " + position + " touchMode " + DeviceInfo.getInstance().isSupportedPhone());
        if (mMessageAdapter != null) {
        	String num = mMessageAdapter.getItem(position).getNumber();
        	if (num != null &&  num.equals(getString(R.string.broadcast))) {
        		ShortcutLauncher.openBroadcastThreads(mActivity.getApplicationContext());
        	}else {
        		startMessage(mMessageAdapter.getItem(position));        	
        	} 
         }
        
    }

    /**
     * Returns true only when a provider delete was started. A row of number type 3 is never
     * deleted, and a toast is shown unless isToast is off. A type-21 row is removed only from the
     * in-memory list. Any other row is deleted asynchronously through the query handler by its row
     * id.
     */
    public boolean onItemDelete(int position, ThreadItem info) {
        boolean success = false;
    	if (info == null) {
    		Log.d(TAG, "info is null");
    		return success;
    	}
        Log.d(TAG, "onItemDelete message pos " + position + " ID " + info.getRowId());
        
		if (info.getNumberType() == 3 ) {
			if(isToast){
				CommonUtils.showToast(getActivity(), R.string.fast_group_no_del);
			}
        	
        } else if (info.getType() == 21) {
			if (mList != null) {
				Log.d(TAG, "delete defense info item");
				// The removal holds the adapter lock because findThreadName may be walking mList
				// on a background thread at the same time.
				synchronized (mMessageAdapter.object) {
					mList.remove(position);
				}
				mMessageAdapter.notifyDataSetChanged();
			}
		} 
        
        else{
            mSmsProviderHelp.startDeleteThread(mThreadQueryHandler, info.getRowId(), 3);
        	success = true;
        }
        
        return success;
    }
    
    /**
     * Fires when focus moves by key or trackball; only a change of row updates the adapter. On
     * devices where isSupportedPhone is false, MainActivity gets the row's number with true, or
     * with false when the number type is 2 or the type is 3.
     */
    @Override
    public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
    	Log.d(TAG, "on Item Select :"+position);
		if (position != mMessageAdapter.getSelectPosition()) {
			mMessageAdapter.setOnClick(position);
			if (!DeviceInfo.getInstance().isSupportedPhone()) {
				ThreadItem info = (ThreadItem) mListView.getItemAtPosition(position);
				if (info != null && info.getNumberType() != 2
					&& info.getType()!= 3) {
					((MainActivity) getActivity()).setWorkGroupNumber(true,
						info.getNumber());
				} else if (info != null) {
					((MainActivity) getActivity()).setWorkGroupNumber(false,
						info.getNumber());
				}
			}
        }
    }
    
    /**
     * Reached after every selection change through callSelectorListener. It stores the row id in
     * SELECT_ID and notifies NotifyManager with 0 for number type 2 or 1 otherwise. It does
     * nothing while the fragment is paused or when the position has no row.
     */
    public void onItemSelector(int position) {
    	if (isResume) {
    		Log.d(TAG, " onItemSelector");
    		String num = null;
			ThreadItem info = mMessageAdapter.getItem(position);
			if (info != null) {
				num = info.getNumber();
				SELECT_ID = info.getRowId();
				Log.d(TAG, "onItem selector  num = " + num + " select ID"
						+ SELECT_ID);
				if(info.getNumberType() == 2) {
					NotifyManager.getInstance().notifyNumberChanged(num, 0);
				}
				else {
					NotifyManager.getInstance().notifyNumberChanged(num, 1);
				}
			}
		}
	}
    
    /**
     * The delete key opens the confirmation only on devices where isSupportedPhone is false and a
     * row is selected; returning true consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			if (!DeviceInfo.getInstance().isSupportedPhone() && mMessageAdapter.getSelectPosition() != -1) {
				showDeleteDialog(mMessageAdapter.getSelectPosition());
				return true;
			}
			break;

		default:
			
			break;
		}
		return false;
		
    }
    

    /**
     * Enter opens the selected row on non-phone devices or the Gm65, and Enter with nothing
     * selected is consumed without action. Digit keys open FilterActivity with the typed digit.
     * The call key places a call with call type 3 for rows of number type 2.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_ENTER) {
    		if (mMessageAdapter.getSelectPosition() == -1) {
    			return true;
    		}
    		if (!DeviceInfo.getInstance().isSupportedPhone() || DeviceInfo.getInstance().isGm65()) {
    			startMessage(mMessageAdapter.getItem(mMessageAdapter.getSelectPosition()));
    		}
		} 
    	if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
    		Intent intent =  new Intent(getActivity(), FilterActivity.class);
    		// getNumber gives the character for the key, for example '7' for KEYCODE_7, and it is
    		// passed on as a one-character string.
    		String number = String.valueOf(event.getNumber());
    		intent.putExtra("keycode_number", number);
    		getActivity().startActivity(intent);
		}
    	
    	if (keyCode == KeyEvent.KEYCODE_CALL) {
    		// Reads the fragment's selection field, which the adapter keeps current; with -1
    		// getItem returns null only if the list is empty.
    		ThreadItem info = mMessageAdapter.getItem(mSelectPosition);
    		
    		if (info == null) {
    			Log.d(TAG, "--info is null ,return");
    			return true;
    		}
			String num = info.getNumber();
			if (info.getNumberType() == 2) {
				
				int callType = 3;

				CallController2.getInstance().placeCall(num, callType, 0);
				return true;
			}
			
			
		}
    	
		return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    

    
    @Override
    public void onPause() {
    	Log.d(TAG, " onPause");
        super.onPause();
        isResume = false;
    }

	/**
	 * Runs when the asynchronous query finishes; a null cursor returns early and leaves the list
	 * as it was. The finally block also runs when parsing throws, so the synthetic rows are added
	 * to whatever was read. The final order is fast group, broadcast, collection task, then the
	 * other threads in cursor order.
	 */
	@Override
	public void onResponse(int token, Object cookie, Cursor cursor) {
		if (cursor == null)
			return;
		ArrayList<ThreadItem> threads = new ArrayList<ThreadItem>();
		try {
			Log.d(TAG, " cursor size :" + cursor.getCount());
			switch (token) {
			case TOKEN_THREAD:
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						threads.add(new ThreadItem(cursor));
						cursor.moveToNext();
					}
				}

				break;

			default:
				break;
			}

		} catch (Exception e) {
			Log.d(TAG, " e "+e.toString());
			e.printStackTrace();
		} finally {
			if (gatherNum > 0 && DeviceInfo.getInstance().isSupportedPhone()) {
				addCollectionTask(threads);// defense task
			}

			if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
				handleList(threads);
			}

			addFastGroup(threads);
			updateList(threads);
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
    /**
     * gatherNum is refreshed before the query starts, so onResponse decides about the
     * collection-task row with a current count. isResume is set before the stored selection is
     * reported, so onItemSelector acts on it.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
		gatherNum = GatherTaskInfoManager.getInstance().getGatherTaskCount();
		startQureyThreads();
		isResume = true;
		Log.d(TAG, " threads onResume selec pos: "+mMessageAdapter.getSelectPosition());
		if (mMessageAdapter.getSelectPosition() != -1) {
			onItemSelector(mMessageAdapter.getSelectPosition());
		}
    }

	/**
	 * Saves SELECT_ID under THREAD in the instance state; the constructor reads the value only
	 * from the arguments bundle.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt(THREAD, SELECT_ID);
    	log(" onSave instance state "+SELECT_ID);
    	super.onSaveInstanceState(outState);
    }
    
    /** update threads list */
    public void updateList(ArrayList<ThreadItem> list) {
    	Log.d(TAG, "updateList");
    	mMessageAdapter.changeList(list);
    	if (list.size() > 1 && SELECT_ID != -1) {
			boolean selectPosSame = false;
			for (int i = 0; i < list.size(); i++) {
				ThreadItem info = list.get(i);
				Log.d(TAG, " i "+i+" select id "+SELECT_ID+" threadID "+info.getRowId());
				
				// The loop selects the row whose id matches SELECT_ID.
				if (info.getRowId() == SELECT_ID) {
					mMessageAdapter.setSelectPosition(i);
					mListView.setSelection(i);
					selectPosSame = true;
					break;
				}  
			}
			if (!selectPosSame) {
				int position = mMessageAdapter.getSelectPosition() >= list.size() ?  mMessageAdapter.getSelectPosition() -1 
						: mMessageAdapter.getSelectPosition();
				if (position == -1) {
						mListView.setSelection(0);
						mMessageAdapter.setSelectPosition(0);
				} else {
						mListView.setSelection(position);
						mMessageAdapter.setSelectPosition(position);
				}
			}
		} else {
			mListView.setSelection(0);
			mMessageAdapter.setSelectPosition(0);
		}
    }
	
	/**
	 * Public hook that redraws the current rows without a new query.
	 */
	public void updateView () {
    	if (mMessageAdapter != null) {
    		mMessageAdapter.notifyDataSetChanged();
    	}
    	
	}

    /**
     * Opens the message list through the implicit action. It passes the thread's number, row id,
     * number type, read flag, and a user type derived from the number and number type.
     */
    private void startMessage(ThreadItem info) {
        if (info == null) {
        	Log.d(TAG, "startMessage failed, info is null");
        	return;
        }
		Log.d(TAG, "direct on click NUMBER " + info.getNumber() + " ID "
				+ info.getRowId() + " NUMBER_TYPE " + info.getNumberType());
		int userType = CommonUtils.getUserType(info.getNumber(), info.getNumberType());
		Intent intent = new Intent();
		intent.setAction("com.minotia.messages.list");
		intent.putExtra("number", info.getNumber());
		intent.putExtra("_id", info.getRowId());
		intent.putExtra("number_type", info.getNumberType());
		intent.putExtra("read", info.read);
		intent.putExtra("user_type",userType);
		mActivity.startActivity(intent);
	}

	/**
	 * Starts the asynchronous thread query; the result comes back to onResponse with TOKEN_THREAD.
	 */
	private void startQureyThreads() {
		Log.d(TAG, " start query threads ");
		mSmsProviderHelp.startQueryThreads(mThreadQueryHandler, TOKEN_THREAD);
	}
	
	private void unRegisterForReadGid(){
		if(MinotiaApp.getGotaSystem() != null){
			MinotiaApp.getGotaSystem().unregisterForReadGroupInfo(mHandler);
			MinotiaApp.getGotaSystem().unregisterReadGroupInfoUpdated(mHandler);
		}
	}
	
	/**
	 * On confirm, hangs up the current LTE group call unless a temporary group call is in
	 * progress, then makes this group the fast call group. Cancelling changes nothing.
	 */
	private void showSwitchGroupDialog(final String currentGroupName, String number) {
		Log.d(TAG, " showSwitchGroupDialog\uff1a currentGroupName" + currentGroupName + ",number:"+ number);
		String text = getString(R.string.is_switch) + currentGroupName
				+ getString(R.string.to_fast_group);
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new ForegroundColorSpan(0xff37b6e5), 0, text.length(), 0);
		final String groupNumber = number;
		new AlertDialog.Builder(getActivity())
				.setMessage(spanText)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.common_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!CommonUtils.isTempGroupCalling()) {
									// hangup fast group call
									MinotiaApp.getGotaSystem().hangupLTEGroupCall();
								}
									GroupDataProvider.getInstance().setFastCallGroup(groupNumber, 0);
									//add fast group after setFastCallGroup
									MessageHelper.getInstance().checkWorkGroupExistThenInsert();
							}
						})

				.setNegativeButton(getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create().show();
	}
	
    //dialog of long clicking
	private void showLongClickDialog(final ThreadItem info, final int position) {
		Log.d(TAG, "showDialog(): mDialog==null");
		if (DeviceInfo.getInstance().isSupportedPhone()) {
			mDialog = new AlertDialog.Builder(getActivity()).create();
			mDialog.show();
			// The custom layout is set after show(), replacing the builder's default content in
			// the shown window.
			mDialog.getWindow().setContentView(R.layout.threads_long_click_dialog_view);

			TextView mSwitchGroupText = (TextView) mDialog.getWindow().findViewById(R.id.switch_group_tv_id);
			//No fast group to set to for a group currently in fast group 
			if ((info.getNumberType() == 2) ||
					(info.getNumberType() == 3) ||
						(info.getType() == 21)) {
				mSwitchGroupText.setVisibility(View.GONE);
			} else {
				mSwitchGroupText.setVisibility(View.VISIBLE);
			}
			mSwitchGroupText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					// Falls back to the number when the thread has no contact name.
					String name = TextUtils.isEmpty(info.getPerson())? info.getNumber():info.getPerson();
					showSwitchGroupDialog(name, info.getNumber());	
				} 
			});
		    
			TextView mDeleteText = (TextView) mDialog.getWindow().findViewById(R.id.delete_tv_id);
			mDeleteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteDialog(position);
					mDialog.dismiss();
				}
			});
        }
	}
	
	
	 /**
	  * Adapter over the outer mList. Its lock object guards list swaps, item lookups and name
	  * resolution, because changeList runs findThreadName on a separate thread. mUpdateData tells
	  * ThreadObserver whether a name pass is still running, which decides between an immediate and
	  * a delayed refresh.
	  */
	 class ThreadAdapter extends BaseAdapter {
		 	private Context mContext;
		 	private LayoutInflater mInflater;
		 	public static final int MAX_SIZE =30;
		 	/**
		 	 * Starts true; findThreadName sets it false at the start of a pass and true again on
		 	 * the last row.
		 	 */
		 	private boolean mUpdateData = true;
		 	private int mLastPosition =-1;
		 	private boolean mShowAnim = false;
		 	private boolean mShowClean = false;
		 	private final Object object = new Object();
			private class Holder {
				View content;
				ImageView userType;
				ImageView newMessage;
				TextView userName;
				TextView delete;
				TextView switchGroup;
				TextView summary;
				TextView date;
				TextView unreadView;
			}

			/**
			 * Assigns the outer mList, so the adapter and the fragment share one list, and a null
			 * argument starts it empty. The first name pass runs here on the calling thread.
			 */
			public ThreadAdapter(Context context, ArrayList<ThreadItem> list) {	
				synchronized (object) {
					if(list == null) {
						mList = new ArrayList<ThreadItem>();
					} else {
						mList = list;
					}
				}
				findThreadName();
				mContext = context;
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public int getCount() {
				return mList.size();
			}
			
			public int getSelectPosition() {
				return mSelectPosition;
			} 

			/**
			 * Returns null for any position at or past the end of the list instead of throwing,
			 * and callers check for null.
			 */
			@Override
			public ThreadItem getItem(int position) {
				synchronized (object) {
					Log.d(TAG, "getItem:" + position);
					if (mList.size() > 0 && position < mList.size()) {
						return mList.get(position);
					} else {
						return null;
					}
				}
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}
			
			/**
			 * Swaps the list under the lock and redraws at once. Contact names are resolved on a
			 * new thread that writes them into the items and the message records, so the list is
			 * drawn before the name lookups finish.
			 */
			public void changeList(ArrayList<ThreadItem> list) {
				synchronized (object) {
					mList = list;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						findThreadName();
					}
				}).start();
				notifyDataSetChanged();
			}
			
			/**
			 * Records the old and new index, sets mShowAnim on a phone when the row changed, and
			 * always notifies through callSelectorListener.
			 */
			private void setOnClick(int position) {
				mLastPosition = mSelectPosition;
				mSelectPosition = position;
				if (DeviceInfo.getInstance().isSupportedPhone()) {
					if(mLastPosition != position){
						mShowAnim = true;
					}
				}
				callSelectorListener();
			}
			
			/**
			 * For every non-broadcast row, looks up the contact name and, when it differs from the
			 * stored person, updates both the item and its message record. The lock is held for
			 * the whole pass, so getItem on the UI thread waits until it ends. An empty list
			 * leaves mUpdateData unchanged.
			 */
			private void findThreadName() {
				String personName;
				synchronized (object) {
					for (int i = 0; i < mList.size(); i ++) {
					ThreadItem info = mList.get(i);
					// broadcast threads keep their own name
					if (info.getType() != 19
						&& info.getType() != 20) {
						personName = CommonUtils.getContactName(info.getNumber(),
								info.getNumberType());
						if (!personName.equals(info.getPerson())) {
							info.setPerson(personName);
							MessageHelper.getInstance().updateMessageField(info.getRowId(), personName);
						}
					}
						mUpdateData = false;
						if (i == mList.size() - 1) {
							mUpdateData = true;
					}
				}
				}
				
			}

			/**
			 * Reuses convertView through the Holder tag, using a separate layout on VariantA or
			 * restricted devices. bindView casts the row root to SwipeMenuLayout, so both layouts
			 * need it as their root.
			 */
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final Holder holder;
				View view = null;
				if (convertView == null) {
					holder = new Holder();
					if (DeviceInfo.getInstance().isVariantA() || DeviceInfo.getInstance().isRestrictedDevice()) {
						view = mInflater.inflate(R.layout.fragment_threads_item_x3, parent, false);
					}
					else {
						view = mInflater.inflate(R.layout.fragment_threads_item, parent, false);
					}
					holder.userType = (ImageView)view.findViewById(R.id.person_type);
					holder.newMessage = (ImageView) view.findViewById(R.id.new_message_icon);
					holder.newMessage.setImageResource(R.drawable.pop_nook_remind);
					holder.content = view.findViewById(R.id.child_left);

					holder.userName = (TextView)view.findViewById(R.id.userName);
					holder.summary = (TextView)view.findViewById(R.id.summary);
					holder.date = (TextView)view.findViewById(R.id.date);
					holder.delete = (TextView) view.findViewById(R.id.child_right_delete);
					holder.switchGroup = (TextView) view.findViewById(R.id.child_right_set_group);
					holder.unreadView = (TextView) view.findViewById(R.id.unread_size);
					
					view.setTag(holder);
				}else {
					holder = (Holder)convertView.getTag();
					view = convertView;
				}
				 bindView(view, holder, position);
				
				return view;
			}
			
			private void bindUserTypeView(Holder holder, ThreadItem info) {
				bindUserType(holder.userType,info.getNumber(),info.getNumberType());		
			}
			
			/**
			 * A user type of 1 gets the dispatcher icon whatever the number type. Otherwise number
			 * types 1 and 3 get the group icon and every other number type gets the private icon.
			 */
			private void bindUserType(ImageView userType,String number,int numberType){
				int type = CommonUtils.getUserType(number,numberType);
				if (type== 1) {
					userType.setImageResource(R.drawable.person_type_dispatcher);
				}else {
					if (numberType == 3 || numberType == 1) {
						userType.setImageResource(R.drawable.person_type_group);
					}else {
						userType.setImageResource(R.drawable.person_type_private);
					}
				}
				
			}
			
			/**
			 * Selecting plays the translate animation and sets the highlight background when it
			 * starts. Deselecting plays the alpha animation, sets mShowClean while it runs, and
			 * clears the background when it ends. At the end the icon's selected state follows
			 * select, and the matching flag is reset.
			 */
			private void startAnimForToggleSelect(final View v, final boolean select, final ImageView userType) {
				Log.d(TAG, "start anim "+select);
				Animation anim ;
				if (select) {
					anim = AnimationUtils.loadAnimation(mContext, R.anim.seletc_translate);
				}else {
					anim  = AnimationUtils.loadAnimation(mContext, R.anim.select_alpha);
				}
				v.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						if (select) {
							v.setBackgroundResource(R.drawable.list_choose);
						}
						if (!select)
							mShowClean = true;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (!select) {
							v.setBackgroundColor(0);
						}
						userType.setSelected(select);
						if (select) {
							mShowAnim = false;
						}else {
							mShowClean = false;
						}
					}
				});
			}
			
			/**
			 * True when no name pass is in progress.
			 */
			public boolean updateThread() {
				return mUpdateData;
			}
			
			/**
			 * Looks up the row when called, so a position that is now past the end gives null and
			 * onItemDelete returns without deleting.
			 */
			protected void callOnItemDelete(int position) {
	        	FragmentThreads.this.onItemDelete(position,getItem(position));
	        }
	        
	        /**
	         * Redraws first, then reports the selection to the fragment; setOnClick and
	         * setSelectPosition both come through here.
	         */
	        protected void callSelectorListener() {
	        	notifyDataSetChanged();
	        	FragmentThreads.this.onItemSelector(mSelectPosition);
	        }
			
			/**
			 * Fills one row and can also change data. A group row (number type 1 or 3) whose
			 * number is missing from the known groups is renamed from the group found by that id,
			 * or deleted silently when there is none. A number-type-3 row is deleted when no
			 * groups exist at all. These checks run again every time the row is drawn.
			 */
			private void bindView(View view, Holder holder, final int position) {
				final SwipeMenuLayout mview = (SwipeMenuLayout)view;
				
				if (mList.size() > 0 ) {
	                if(mList.get(position) != null) {
	                	String personName;
						final ThreadItem info = mList.get(position);
						Log.d(TAG, "getView--pos:" + position + " number:"
								+ info.getNumber() + " name:" + info.getPerson()
								+ " type:" + info.getNumberType() + " threadId:"
								+ info.getRowId());
						bindUserTypeView(holder, info);
						
						int userType = CommonUtils.getUserType(info.getNumber(), info.getNumberType());
						personName = CommonUtils.getContactNameByType(info.getNumber(), info.getNumberType(), userType);
						
						if (info.getNumberType() == 3
								|| info.getNumberType() == 1) {

							ArrayList<GroupContact> allGroups = GroupDataProvider
									.getInstance().getAllGroups();
							ArrayList<String> groupNumbers = new ArrayList<>();
							for (int i = 0; i < allGroups.size(); i++) {
								groupNumbers.add(allGroups.get(i).getNumber());
							}

							// A thread keyed by a group id that still exists gets that group's
							// current name and number, written through both MessageHelper updates.
							if (!groupNumbers.contains(info.getNumber())) {
								Log.d(TAG, "not contains name");
								GroupContact groupContact = GroupDataProvider
										.getInstance().getGroupById(
												info.getNumber());
								if (groupContact != null) {
									Log.d(TAG, "update thread and message name and number");
									personName = groupContact.getName();
									MessageHelper.getInstance().updateMessageDetail(
											info.getRowId(),
											personName,
											groupContact.getNumber());
									MessageHelper.getInstance().updateMessageAttribute(
											info.getRowId(), personName, groupContact.getNumber());
								} else {
									Log.d(TAG, "delete");
									// A silent delete: with isToast false, onItemDelete shows no
									// toast for a fast-group row.
									isToast = false;
									callOnItemDelete(position);
								}
							}

							if (info.getNumberType() == 3
								&& allGroups.size() == 0) {
								Log.d(TAG, "delete fast group");
								mSmsProviderHelp.startDeleteThread(
									mThreadQueryHandler, info.getRowId(),
									3);
							}

						}
						holder.userName.setText(personName);
						Log.d(TAG, "info.getSnippet():" + info.getSnippet());
						// An empty snippet is shown as it is in grey; only a non-empty snippet is
						// replaced by a label for media and call types. Types 12, 13 and 10 are
						// drawn red and all others grey, while type 10 and unlisted types show the
						// snippet text itself.
						if (TextUtils.isEmpty(info.getSnippet())) {
							holder.summary.setTextColor(mContext
									.getResources().getColor(
											R.color.color_7f888d));
							holder.summary.setText(info.getSnippet());
						} else {
						switch (info.getType()) {
						case 4://file
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));
								holder.summary.setText(R.string.body_type_file);
								break;
						case 2://audio
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(R.string.body_type_audio);
							break;
						case 5://video
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));
							holder.summary.setText(R.string.body_type_video);
							break;
						case 11://location
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));
							holder.summary.setText(R.string.body_type_location);
							break;
						case 1://picture
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(R.string.body_type_picture);
							break;
						case 18://voice
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(R.string.body_type_ptt_record_audio);
							break;
						case 15://group voice
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(FragmentThreads.this.getString(R.string.group_voice));
							break;
						case 17://group video
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(FragmentThreads.this.getString(R.string.group_video));
							break;
						case 14://private voice
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(FragmentThreads.this.getString(R.string.private_voice));
							break;
						case 16://private video
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(FragmentThreads.this.getString(R.string.private_video));
							break;
						case 12: //missed private call
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_da0000));	
							holder.summary.setText(FragmentThreads.this.getString(R.string.miss_private_voice));
							break;
						case 13:
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_da0000));
							holder.summary.setText(FragmentThreads.this.getString(R.string.miss_private_video));
							break;
						case 21:
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));
							// With gatherNum 3 the summary is the collection string followed by "
							// 3", and with 0 it is the string alone.
							holder.summary.setText(mContext.getResources().getString(R.string.collection)+(gatherNum == 0 ?"":(" "+gatherNum)));
							break;
						case 10:
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_da0000));
							holder.summary.setText(info.getSnippet());
							break;
						default:
							holder.summary.setTextColor(mContext.getResources().getColor(R.color.color_7f888d));	
							holder.summary.setText(info.getSnippet());
							break;
						}
						}
						// The unread marker is checked against the provider on every bind of the
						// row.
						if (mSmsProviderHelp.hasUnreadMessages(mContext, info.getNumber(), CommonUtils.getLocalNumber(),info.getRowId())) {
							holder.newMessage.setVisibility(View.VISIBLE);
						} else {
							holder.newMessage.setVisibility(View.GONE);
						}
						holder.date.setText(info.getDisplayTime());
						// The collection-task row replaces the date with the first five characters
						// of the current time as formatted by DateUtils2, and it uses the defense
						// location icon.
						if (info.getType() == 21) {
							holder.summary.setText(mContext.getResources().getString(R.string.collection)+(gatherNum == 0 ?"":(" "+gatherNum)));
							String formatTime = DateUtils2.formatTime(new Date(System.currentTimeMillis()));
							holder.date.setText(formatTime.substring(0,5));
							holder.userType.setImageResource(R.drawable.defense_location);
						}
						
						// Taps are posted with a 300 ms delay, and a second tap within that time
						// replaces the first, so only the last tap opens a screen.
						holder.content.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mHandler.removeMessages(START_MESSAGE);
								Message msg = mHandler.obtainMessage();
								msg.what = START_MESSAGE;
								msg.arg1 = position;
								mHandler.sendMessageDelayed(msg, 300);
							}
			        	});
		        		
			        	boolean isFastGroup = false;
			        	if (info.getNumberType() == 3 && position == POSITION_FAST_GROUP) {
							isFastGroup = true;
						}
			        	// broadcast can not delete
			        	if (isFastGroup || info.getNumber().equals(getString(R.string.broadcast))) {
			        		holder.delete.setVisibility(View.GONE);
			        	}else {
			        		holder.delete.setVisibility(View.VISIBLE);
			        	}
			        	
			        	// fast group and broadcast threads can not delete
			        	holder.delete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mview.closeMenu();
								showDeleteDialog(position);
							}
						});
			        
			        	// The switch button is greyed for number type 2 and the fast group. It is
			        	// hidden for those rows and also for the broadcast and collection rows,
			        	// and its click handler checks the first two conditions again.
			        	if (info.getNumberType() == 2 || isFastGroup) {
			        		holder.switchGroup.setBackgroundResource(R.drawable.list_workgroup_dis);
			        	}else {
							holder.switchGroup.setBackgroundResource(R.drawable.list_workgroup);
						}
			        	
			        	if (info.getNumberType() == 2 || isFastGroup 
			        			|| info.getNumber().equals(getString(R.string.broadcast)) 
			        			|| info.getNumber().equals(getString(R.string.collection_task))) {
			        		holder.switchGroup.setVisibility(View.GONE);
			        	}else { 
			        		holder.switchGroup.setVisibility(View.VISIBLE);
			        	}
			        	
			        	final boolean isCurrentFastGroup = isFastGroup;
			        	final String name = personName;
			        	holder.switchGroup.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//private and fast group call can not set
								if (info.getNumberType() != 2  && !isCurrentFastGroup){
									mview.closeMenu();
									showSwitchGroupDialog(name, info.getNumber());
								} 
							}
						});
			        	
			            // Views are recycled, so the work-group marker and background are reset on
			            // every bind before the fast-group row turns them on again; without the
			            // reset a recycled view would keep the highlight.
			            view.findViewById(R.id.work_group).setVisibility(View.GONE);
			            View personBackgroup = view.findViewById(R.id.person_background);
			            personBackgroup.setBackgroundResource(R.color.transparent);
			            // highlight fast group
			            if (isFastGroup) {
					   	   personBackgroup.setBackgroundResource(R.drawable.list_choose);
					   	   view.findViewById(R.id.work_group).setVisibility(View.VISIBLE);
						}
					}
				 }
	             // The broadcast row is recognised by the name text just set. Its badge shows
	             // ShortcutLauncher.counter and is visible only when the counter is above zero,
	             // and every other row hides the badge.
	             if (holder.unreadView != null) {
	                     if (holder.userName.getText().toString()
	                                     .equals(getString(R.string.broadcast))) {
	                             holder.userType
	                                             .setImageResource(R.drawable.details_broadcast);
	                             holder.unreadView.setText(String.valueOf(ShortcutLauncher.counter));
	                             if (ShortcutLauncher.counter > 0)
	                                     holder.unreadView.setVisibility(View.VISIBLE);
	                             else
	                             holder.unreadView.setVisibility(View.GONE);
	                     } else {
	                             holder.unreadView.setVisibility(View.GONE);
	                     }
	             }
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}
			
			/**
			 * Ignored for -1 or an index outside the current list. Otherwise it updates both
			 * indices and notifies through callSelectorListener, which reaches onItemSelector;
			 * unlike setOnClick, it never sets mShowAnim.
			 */
			public void setSelectPosition(int pos) {
				Log.d(TAG, "set select position " + pos);
				if (mList.size() > 0 && pos != -1 && pos < mList.size()) {
					mLastPosition = mSelectPosition;
					mSelectPosition = pos;
					callSelectorListener();
				}
			}
		 }

}
