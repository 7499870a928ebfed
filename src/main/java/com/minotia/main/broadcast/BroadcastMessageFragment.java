/*
 * Lists the broadcast messages of one thread and lets the user open, resume or discard a file
 * attached to a message. onCreate reads the thread id, number and read flag from the hosting
 * activity's intent; if no thread id was passed, startQueryMessage resolves it from the number. A
 * content observer on the messages URI posts message 1 to uiHandler, which reruns the query.
 * MessageQueryHandler turns the cursor into a fresh list and swaps it into the adapter. onResume
 * registers the number with MessageHelper, requeries and may send a read confirmation; onPause
 * clears the number and marks the thread read.
 */
package com.minotia.main.broadcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.NotifyManager;
import com.minotia.main.message.http.CustomDialog;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.d.mms.MmsManager;

import java.io.File;
import java.util.ArrayList;

import org.valvotor.MessageInfo;
import org.valvotor.valvotorManager;

public class BroadcastMessageFragment extends Fragment{
	
	private GotaSystem gotaSystem;
	private ListView listView;
	private MessageAdapter messageAdapter;
	private Context context;
	private Activity activity;
	private MessageQueryHandler queryHandler;
	private MessageObserver messageObserver;
	private MessageProviderHelper messageStore;
	private ArrayList<CachedMessage> messageList;
	private String phoneNumber;
	/**
	 * -1 means the thread is not known yet; startQueryMessage tries to resolve it from the number.
	 */
	private int threadId = -1;
	/**
	 * Value of the "read" extra, -1 when absent; only 1 triggers a state update in onCreate.
	 */
	private int readStatus = -1;
	private String fileId="";
	/**
	 * The most recently built continue-or-delete dialog.
	 */
	public CustomDialog dialog = null;
	
	/**
	 * Message 1 is the only code handled and reruns the query; the observer posts it here.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startQueryMessage();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Returns the last segment after '/'. For example, "/sdcard/a/pic.jpg" gives "pic.jpg", and
	 * "a/b/" gives "b" because split drops trailing empty parts. A path with no slash comes back
	 * whole, and an empty path gives null.
	 */
	private String getFileName(String path) {
		String strFileName = null;
		if (path.isEmpty()) {
			return strFileName;
		}
		String[] tempPaths = path.split("/");
		strFileName = tempPaths[tempPaths.length - 1];
		return strFileName;
	}
	
	/**
	 * Resolves the thread id lazily from the intent number with type 2. It then empties the list
	 * and notifies the adapter, so old rows vanish before the asynchronous result arrives. If the
	 * id is still -1, no query runs and the list stays empty.
	 */
	private void startQueryMessage() {
		Log.d("BroadcastMessageFrag", " startQueryMessage");
		if(threadId == -1){
			String number = getActivity().getIntent()
					.getStringExtra("number");
			threadId = MessageHelper.getInstance().getThreadId(number, 2);
			Log.d("BroadcastMessageFrag", "--startQueryMessage number" + number + "mThreadID =" + threadId);
		}
		if (messageList == null) {
			messageList = new ArrayList<CachedMessage>();
		}
		messageList.clear();
		messageAdapter.notifyDataSetChanged();
		if(threadId != -1){
			// The result comes back in MessageQueryHandler.onQueryComplete, which only applies
			// results carrying token 2.
			messageStore
					.startQueryBroadcastMessages(queryHandler, 2, threadId);
		}
	}
	
	/**
	 * Builds a two-button dialog for a partly downloaded file. iFileSize is taken from the
	 * message's seen field at the call site.
	 */
	private void continueDownloadFile(final String fileId,final int id,final int threadId,final int iFileSize) {
		Log.d("BroadcastMessageFrag", "continueDownloadFile--mFileId:" + fileId + "mID:" +id);
		dialog = new CustomDialog(getContext(),getResources().getString(R.string.download_continue),
				getResources().getString(R.string.upload_delete)) {		
			@Override
			public void firstOnClick() {
				Log.d("--eChathttp", "--download--oncontinue");
				GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
				// Without a network the user only gets a toast. With a network but a service state
				// other than 0, nothing happens.
				if (!CommonUtils.isNetworkAvailable()) {
					CommonUtils
							.showToast(BroadcastMessageFragment.this.getActivity(), R.string.send_message_state);
					return;		
				} else if (gotaSystem != null && gotaSystem.getCurrentServiceState() == 0) {
					// Message 1003 carries the file id and row id to the download handler. The row
					// is then set to status 20, which bindView treats as downloading.
					Message msgContinue = HttpDownloadUtil.getInstance()
							.getHandler().obtainMessage();
					msgContinue.what = 1003;
					msgContinue.obj = fileId;
					msgContinue.arg1 = id;
					HttpDownloadUtil.getInstance().getHandler().sendMessage(msgContinue);
					MessageProviderHelper.updateHttpValues(getContext(), id, null,
							20, iFileSize);				
				}
			}
			@Override
			public void secondOnClick() {
				Log.d("--eChathttp", "--download--ondelete");
				// Message 1004 cancels the transfer for this file id, and the message row is then
				// deleted from its thread.
				Message msgCancel = HttpDownloadUtil.getInstance()
						.getHandler().obtainMessage();
				msgCancel.what = 1004;
				msgCancel.obj = fileId;
				msgCancel.arg1 = id;
				HttpDownloadUtil.getInstance().getHandler()
						.sendMessage(msgCancel);
				MessageProviderHelper.deleteOneSmsById(getContext(), id,threadId);				
			}
		};
		dialog.show();
	}
	
	private void markThreadRead() {
		// Uses the current threadId, which may still be -1 if it was never resolved.
		MessageHelper.getInstance().markThreadAsRead(threadId);
	}
	
	private void openImage(String path) {
		Log.d("BroadcastMessageFrag", "startPickImage:" +path);
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT >= 24) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileProvider.getUriForFile(activity, "com.minotia.provider", file);
	    }
		intent.setDataAndType(uri, "image/*");
		activity.startActivity(intent);
	}
	
	/**
	 * Each check returns early: the feature is off, there is no network, the number is empty,
	 * messaging is not logged in, or there is no message id. When not logged in, it starts a login
	 * and skips the confirmation; it is tried again on the next resume.
	 */
	private void sendReadConfirm(){
		if(!DeviceInfo.getInstance().isFeatureA()){
			return;
		}
		Log.d("BroadcastMessageFrag", "sendReadConfirm");
		if(!CommonUtils.isNetworkAvailable()){
			return;
		}
		Log.d("BroadcastMessageFrag", "number is:" + phoneNumber);
		if (TextUtils.isEmpty(phoneNumber)) {
			return;
		}
		
		Log.d("BroadcastMessageFrag", "MMLogin state ..." + gotaSystem.isMmsLoginReady());
		if(!gotaSystem.isMmsLoginReady()){
			MmsManager.getInstance().login();
			return;
		}
		Log.d("BroadcastMessageFrag", "--ThreadID:" + threadId);
		// The value returned for the thread is used as the message id of the confirmation.
		String messageId = MessageHelper.getInstance().getMessageText(threadId);
		Log.d("BroadcastMessageFrag", "--messageId:" + messageId);
		if(TextUtils.isEmpty(messageId)){
			return;
		}
		MessageInfo info = new MessageInfo(CommonUtils.getLocalName(), phoneNumber, "chat", "readconfirm", null, messageId);
		gotaSystem.sendReplyReadConfirm(info);
	}
	
	private void checkXmppLoginState(){
		// Does nothing when no GotaSystem is available; otherwise starts a login if one is not
		// ready.
		if(null == gotaSystem){
			return;
		}
		if(!gotaSystem.isMmsLoginReady()){
			Log.e("BroadcastMessageFrag", "--checkXMPPLoginState is false");
			MmsManager.getInstance().login();
			return;
		}
	} 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The adapter must exist before onCreateView attaches it to the list. The observer is
	 * registered here on the activity's resolver, including descendant URIs, and unregistered in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BroadcastMessageFrag", "onCreate");
		activity = getActivity();
		context = MinotiaApp.getGlobalContext();
		gotaSystem = MinotiaApp.getGotaSystem();
		messageStore = MessageProviderHelper.getInstance();
		phoneNumber = getActivity().getIntent().getStringExtra("number");
		readStatus = getActivity().getIntent().getIntExtra("read", -1);
		threadId = getActivity().getIntent().getIntExtra("_id", -1);
		Log.d("BroadcastMessageFrag", " mThreadID: " + threadId + "/n mPhoneNumber: " + phoneNumber + "/n mReadStatus: " + readStatus);
		messageList = new ArrayList<CachedMessage>();
		messageObserver = new MessageObserver(uiHandler);
		getActivity()
				.getContentResolver()
				.registerContentObserver(MessageProviderHelper.MESSAGES_URI,
						true, messageObserver);
		messageAdapter = new MessageAdapter();
		queryHandler = new MessageQueryHandler(context.getContentResolver());
		if(DeviceInfo.getInstance().isFeatureA()){
			checkXmppLoginState();
		}
		// Runs only when the intent says read is 1 and a thread id was passed; the thread's state
		// is then updated to 0.
		if(readStatus == 1 && threadId != -1){
			MessageHelper.getInstance().updateMessageState(threadId,0);
		}
		// Set even when threadId is -1.
		messageStore.setCurrentThreadId(threadId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("BroadcastMessageFrag", "onCreateView ");
		View view = inflater.inflate(R.layout.fragment_broadcast_message, container, false);
		listView = (ListView) view.findViewById(R.id.broadcast_message_list);
		listView.setAdapter(messageAdapter);
		listView.requestFocus();
		listView.setItemsCanFocus(true);			
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(messageObserver != null) {
			activity.getContentResolver().unregisterContentObserver(messageObserver);
			messageObserver = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("BroadcastMessageFrag", " onPause ...");
		// Undoes the setBroadcastNumber call made in onResume.
		MessageHelper.getInstance().setBroadcastNumber(null);
		markThreadRead();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("BroadcastMessageFrag", " onResume ");
		// Requeries on every resume, so changes made while paused are shown.
		NotifyManager.getInstance().dispatchFragment(this);
		MessageHelper.getInstance().setBroadcastNumber(phoneNumber);
		startQueryMessage();
		// The read confirmation is attempted only when this version flag allows it.
		if(valvotorManager.getVersionSupportBroadcastReadConfirmState()){
		    sendReadConfirm();
		}
	}

	/**
	 * Reads the fragment's messageList field directly, so replacing that list and calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	class MessageAdapter extends BaseAdapter{
	
		private class ViewHolder {
			TextView dateView;
			TextView headingView;
			TextView bodyView;
			TextView fileNameView;
			View fileContainer;	
		}		
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("BroadcastMessageFrag", "getView()");
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_broadcast_message_item, parent, false);
				holder = new ViewHolder();
				holder.dateView = (TextView) convertView.findViewById(R.id.broadcast_message_date);
				holder.headingView = (TextView) convertView.findViewById(R.id.heading);
				holder.bodyView = (TextView) convertView.findViewById(R.id.broadcast_text);
				holder.fileNameView = (TextView) convertView.findViewById(R.id.broadcast_file_name);
				holder.fileContainer = convertView.findViewById(R.id.broadcast_file);
			} else {
				holder = (ViewHolder) convertView.getTag();			
			}			
			convertView.setTag(holder);
			// Binding is skipped when the list is empty or the item is null, so a recycled row
			// keeps its old content in that case.
			if (holder != null && messageList.size() > 0 && messageList.get(position) != null) {
				Log.d("BroadcastMessageFrag", "mMessageList:" + messageList.size());
				bindView(convertView, holder, position);
			}
			return convertView;
		}
		
		/**
		 * Body type 20 shows the file row, with a click action chosen by status: 22 opens the file
		 * as an image, 20 shows a downloading toast, and 21 or 23 offer to continue or delete; any
		 * other status does nothing. Body type 19 hides the file row. Other body types leave the
		 * recycled row's visibility as it was.
		 */
		private void bindView(View view, ViewHolder holder, int position) {
			final CachedMessage message = (CachedMessage) messageList.get(position);
			Log.d("BroadcastMessageFrag", "bindView--pos:" + position + "--heading:" + message.heading + "--broadcastText:"+message.broadcastText + "bodyType:"+message.bodyType + "status:" + message.status);
			holder.dateView.setText(message.getDateText());
			holder.headingView.setText(message.heading);
			holder.bodyView.setText(message.broadcastText);
			// body type 20: message with an attached file, 19: text only
			if(message.bodyType == 20){
				Log.d("BroadcastMessageFrag", "fileName:" + message.body);
				holder.fileContainer.setVisibility(View.VISIBLE);
				holder.fileNameView.setText(getFileName(message.body));
				holder.fileContainer.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						Log.d("BroadcastMessageFrag", "open the broadcast file");
						if(message.status == 22) {
							openImage(message.body);
						} else if(message.status == 20){
							Toast.makeText(activity, R.string.message_downing, Toast.LENGTH_SHORT).show();
						} else if(message.status == 23 ||
								message.status == 21) {
							continueDownloadFile(message.fileId, message.rowId, message.threadId, message.seen);
						}
					}
				});						
			}else if(message.bodyType == 19){
				holder.fileContainer.setVisibility(View.GONE);
			}
		}
		
		@Override
		public int getCount() {
			return messageList != null ? messageList.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return messageList != null ? messageList.get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}		
	}
	
	/**
	 * Built with uiHandler, so onChange runs on that handler's thread. Removing any pending
	 * message 1 before sending a new one collapses a burst of changes into fewer requeries. A null
	 * URI is ignored. The two-argument onChange needs a newer API level, hence the lint
	 * suppression.
	 */
	private class MessageObserver extends ContentObserver {
		public MessageObserver(Handler handler) {
			super(handler);
		}
		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d("BroadcastMessageFrag", " self change " + selfChange + " Uri " + uri);
			if(uri == null) {
				Log.e("BroadcastMessageFrag", "--uri is null,return");
				return;
			}
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessage(1);
			super.onChange(selfChange, uri);
		}
	}
	
	private class MessageQueryHandler extends AsyncQueryHandler {

		public MessageQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			// Deletions are only logged; the observer drives any refresh.
			Log.d("BroadcastMessageFrag", "onDeleteComplete" + result);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			Log.d("BroadcastMessageFrag", "onQueryComplete");
			if (cursor != null) {
				Log.d("BroadcastMessageFrag",
						" on query message complete size "
								+ cursor.getCount() + "--token:" + token);
				ArrayList<CachedMessage> tempList = new ArrayList<CachedMessage>();
				switch (token) {
				case 2:
					if (cursor.getCount() != 0 && cursor.moveToFirst()) {
						while (cursor.isAfterLast() == false) {
							try {
								// A row that fails to convert is skipped instead of aborting the
								// whole list.
								CachedMessage msg = new CachedMessage(activity, cursor);
								tempList.add(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
							cursor.moveToNext();
						}
					}
					// The list is replaced rather than mutated, then shown and scrolled to the
					// top.
					messageList = tempList;
					messageAdapter.notifyDataSetChanged();
					listView.setSelection(0);
					break;
				default:
					break;
				}
				// The cursor is closed for every token, including ones that are ignored.
				cursor.close();
			}
		}
	}
}
