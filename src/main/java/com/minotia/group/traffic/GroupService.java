/*
 * Relays push-to-talk group and call state from the call and registration controllers to a single
 * bound client through Messengers. A client binds, then sends message 0 with its replyTo
 * Messenger. The service loads the group list in the background and sends it as message 2, then
 * sends user info as message 6. Each floor-state callback records the new state and starts a
 * background group-name lookup, whose result reaches the client as message 5. Nothing reaches the
 * client until it has registered, because every send checks clientMessenger and silently skips
 * when it is null.
 */
package com.minotia.group.traffic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.RegistController.AttachCallback;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners.StateListener;
import com.minotia.main.call.CallRecordRegistry;
import com.minotia.main.call.CallRecordRegistry.CallRecord;
import com.minotia.provider.message.MessageHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates.Status;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PubDefine.ContactBase;
import com.cyvolio.model.PubDefine.Flags;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GroupService extends Service implements AttachCallback,
		StateListener {

	private static final String my_tag = "GroupService";

	/**
	 * Set in onCreate, so getInstance returns null until the service has been created.
	 */
	private static GroupService instance = null;
	private Messenger serviceMessenger;
	private RemoteHandler remoteHandler;

	/**
	 * Only one client is kept: a later registration replaces the earlier one.
	 */
	private Messenger clientMessenger = null;
	/**
	 * Replaced as a whole by GroupListLoadTask.onPostExecute on the main thread, never edited in
	 * place.
	 */
	private ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>();

	/**
	 * callState selects the status and speaker texts, while the int callMode below is the code
	 * sent to the client; onConnect changes only callState.
	 */
	private Status callState = Status.UNDEFINE;
	private int DEFAULT_STATE = 0;
	private int WAITING_STATE = 1;
	private int IDLE_STATE = 2;
	private int SPEAK_STATE = 3;
	private int LISTEN_STATE = 4;
	private int callMode = DEFAULT_STATE;
	private GroupInfo fastGroup = null;
	/**
	 * Set by handleFastGroupRequest so that exactly the next group_updated broadcast is ignored
	 * instead of reloading the list.
	 */
	private boolean skipReceive = false;
	private WakeLock wakeLock;
	private PowerManager powerManager;
	private String userName = null;
	private String userNumber = null;

	/**
	 * Reads the fast-call group and all groups off the main thread into a fresh list, then
	 * publishes it and notifies the client on the main thread.
	 */
	private class GroupListLoadTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<GroupInfo> loadedList = new ArrayList<GroupInfo>();

		@Override
		protected Void doInBackground(Void... arg0) {
			return loadGroupList();
		}

		private Void loadGroupList() {
			// 1. query fast call group
			fastGroup = null;
			ContactBase contact = GroupDataProvider.getInstance()
					.getFirstFastCall();
			if (contact != null) {
				fastGroup = new GroupInfo(contact.getName(),
						contact.getNumber(), 1); // the first is fast call
			} else {
				Log.e(my_tag, "no fastgroup!");
			}

			// 2. query all groups
			ArrayList<GroupContact> groups = GroupDataProvider.getInstance()
					.getAllGroups();
			loadedList.clear();
			if (groups != null) {
				for (GroupContact group : groups) {
					GroupInfo tmp = new GroupInfo();
					tmp.mGroupName = group.getName();
					tmp.mGroupNumber = group.getNumber();

					// check if the group is fastgroup.
					if (contact != null
							&& fastGroup.mGroupNumber.equals(
									tmp.mGroupNumber)) {
						tmp.mIsFastGroup = 1;
					} else {
						tmp.mIsFastGroup = 0;
					}
					loadedList.add(tmp);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Swapping the reference here on the main thread means the handler never sees a
			// half-filled list.
			groupList = loadedList;
			notifyClientUpdate();
		}
	}

	/**
	 * Only group calls (callMode 1) with a number get a name lookup; single calls pass through
	 * unchanged, so their title comes from the record or the number.
	 */
	private class CallInfoLoadTask extends
			AsyncTask<GroupCallInfo, Integer, GroupCallInfo> {
		@Override
		protected GroupCallInfo doInBackground(GroupCallInfo... params) {
			return loadGroupName(params[0]);
		}

		private GroupCallInfo loadGroupName(GroupCallInfo info) {
			if (info.groupNumber != null && info.callMode == 1) {
				info.groupName = GroupDataProvider.getInstance().getGroupName(
						info.groupNumber, 1);
			}

			return info;
		}

		@Override
		protected void onPostExecute(GroupCallInfo info) {
			super.onPostExecute(info);
			updateCallMessage(info);
		}
	}

	/**
	 * When the record is null, callMode stays 0, so updateCallMessage takes the single-call
	 * branch.
	 */
	private class GroupCallInfo {
		String personNumber = null;
		String groupName = null;
		String groupNumber = null;
		int callMode = 0;
		CallRecord2 callInfo = null;

		public GroupCallInfo(String pnum, String gnum, CallRecord2 info) {
			super();
			personNumber = pnum;
			groupNumber = gnum;
			if (info != null) {
				callMode = info.callMode;
				callInfo = info;
			}
		}
	}

	/**
	 * Created in onCreate, so client requests are handled on the main thread, in the same order as
	 * the other callbacks.
	 */
	private class RemoteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(my_tag, "remotehandler : msg = " + msg.what);
			switch (msg.what) {
			// The client is expected to send this first, since registration is what makes every
			// later notification deliverable.
			case 0: // client registers its messenger
				Log.d(my_tag, "RemoteHandler: MSG_SET_CLIENT_MESSGER");
				clientMessenger = msg.replyTo;
				new GroupListLoadTask().execute();
				sendUserInfo();
				break;
			case 1: // client selects the fast group
				Bundle bundle = msg.getData();
				// The class loader is set before any value is read from the client's bundle.
				bundle.setClassLoader(this.getClass().getClassLoader());
				String groupNumber = bundle.getString("fastGroup");
				Log.d(my_tag, "RemoteHandler: group from client: "
						+ groupNumber);
				handleFastGroupRequest(groupNumber);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses a new Timer for each call. Releasing the lock and clearing the field lets
	 * acquireWakeLock create a fresh lock next time; for example, onAttachFailed passes 5000,
	 * which keeps the screen lit for five seconds.
	 */
	private void releaseWakeLockAfter(int delay) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
					Log.d(my_tag,
							" release delay:" + powerManager.isScreenOn());
					wakeLock = null;
				}
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, delay);
	}

	public static GroupService getInstance() {
		return instance;
	}

	BroadcastReceiver groupUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(my_tag, "onReceive(): ");
			if (skipReceive) {
				skipReceive = false; // go just once
			} else {
				new GroupListLoadTask().execute();
			}
		}
	};

	/**
	 * Does nothing unless the service state is 0. Sends the int callMode current when the lookup
	 * finishes, not the mode stored in callInfo. If callState is LTECONNECT or any unlisted state,
	 * speakerName stays null.
	 */
	private void updateCallMessage(GroupCallInfo callInfo) {

		if (MinotiaApp.getGotaSystem().getCurrentServiceState() == 0) {
			Log.d(my_tag, "realUpdate  mPersonNumber:"
					+ callInfo.personNumber + ", mGroupName:"
					+ callInfo.groupName + ", mGroupNumber:"
					+ callInfo.groupNumber);

			String groupName = null;
			String speakerName = null;

			// Single call: the title is the record's speaker name, or the dialled number when that
			// name is empty; the second line is a status text.
			if (callInfo.callMode == 0) { // single call
				if (callInfo.callInfo != null
							&& !TextUtils.isEmpty(callInfo.callInfo.speakName)) {
						groupName = callInfo.callInfo.speakName;
					} else
						groupName = callInfo.personNumber;

				if (callState == Status.LTELISTEN) {
					speakerName = getString(R.string.pttcall_listen);
				} else if (callState == Status.LTESPEAK) {
					speakerName = getString(R.string.pttcall_speak);
				} else if (callState == Status.LTEWAITING) {
					speakerName = getString(R.string.connectings);
				} else if (callState == Status.LTEIDLE) {
					speakerName = getString(R.string.pttcall_idle);
				}

			} else if (callInfo.callMode == 1) { // group call

				// Group call: the title is the resolved group name, or the group number when the
				// lookup found nothing.
				if (callInfo.groupName != null) {
					groupName = callInfo.groupName;
				} else {
					groupName = callInfo.groupNumber;
				}

				// While listening, the talker's name is shown, or else personNumber, which
				// updateGroupAndSpeakerName filled from speakNum.
				if (callState == Status.LTELISTEN) {
					if (callInfo.callInfo != null
							&& callInfo.callInfo.speakName != null)
						speakerName = callInfo.callInfo.speakName;
					else
						speakerName = callInfo.personNumber;
				} else if (callState == Status.LTESPEAK) {
					speakerName = getString(R.string.me);
				} else if (callState == Status.LTEWAITING) {
					speakerName = getString(R.string.connectings);
				} else if (callState == Status.LTEIDLE) {
					speakerName = getString(R.string.pttcall_idle);
				}

			}

			Log.d(my_tag, "real update" + "--groupName:" + groupName
					+ ", speakerName:" + speakerName + " ,callState:"
					+ callMode);

			CallMessageInfo info = new CallMessageInfo(groupName, speakerName,
					callMode);

			if (clientMessenger != null) {
				try {
					Message msg = Message
							.obtain(null, 5);
					Bundle bundle = new Bundle();
					bundle.putParcelable("callMessage", info);
					msg.setData(bundle);
					clientMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only an active group call is hung up; a single call in progress is left alone.
	 */
	private void handleFastGroupRequest(String groupNumber) {

		// (1) hang up the current group call, if any
		int status = MinotiaApp.getGotaSystem().getCurrentCallState();
		// getCurrentCallState returns an int, so it is compared against the Status ordinals.
		if (status != Status.LTEDEFAULT.ordinal()
				&& status != Status.UNDEFINE.ordinal()) {
			CallRecord2 callInfo = (CallRecord2) MinotiaApp.getGotaSystem()
					.getLTECurrentCallInfo();
			if (callInfo.callMode == 1) { // group call
				MinotiaApp.getGotaSystem().hangupLTEGroupCall();
			}
		}

		// (2) set fast group
		GroupDataProvider.getInstance().setFastCallGroup(groupNumber, 0);
		MessageHelper.getInstance().checkWorkGroupExistThenInsert();

		// The group list is not reloaded here, and the next broadcast is skipped.
		skipReceive = true;
	}

	private void startGroupUpdate(String personNumber, String groupNumber,
			CallRecord2 info) {
		CallInfoLoadTask task = new CallInfoLoadTask();
		task.execute(new GroupCallInfo(personNumber, groupNumber, info));
	}

	/**
	 * Turns a call record into a GroupCallInfo and starts the lookup. callState must already be
	 * set by the caller. For example, a group call in LTELISTEN passes speakNum as the person and
	 * callNum as the group. A group call in any state outside the five handled ones sends no
	 * update.
	 */
	private void updateGroupAndSpeakerName(CallRecord2 callInfo) {
		Log.d(my_tag, "updateGroupAndSpeakerName");
		Log.d(my_tag, "callInfo.mCallMod = " + callInfo.callMode);
		Log.d(my_tag, "callInfo.mCallNum = " + callInfo.callNum);
		Log.d(my_tag, "callInfo.mSpeakNum = " + callInfo.speakNum);
		Log.d(my_tag, "callInfo.mSpeakName = " + callInfo.speakName);

		if (callInfo.callMode == 0) { // single call
			startGroupUpdate(callInfo.callNum, null, callInfo);
		} else if (callInfo.callMode == 1) { // group call
			if (callState == Status.LTELISTEN) {
				startGroupUpdate(callInfo.speakNum, callInfo.callNum, callInfo);
			} else if (callState == Status.LTESPEAK) {
				startGroupUpdate(null, callInfo.callNum, callInfo);
			} else if (callState == Status.LTEWAITING) {
				startGroupUpdate(null, callInfo.callNum, callInfo);
			} else if (callState == Status.LTEIDLE) {
				startGroupUpdate(null, callInfo.callNum, callInfo);
			} else if (callState == Status.LTEDEFAULT) {
				startGroupUpdate(null, callInfo.callNum, callInfo);
			}
		}
	}

	/**
	 * Sends message 2 in every case, but attaches the list only when it is non-empty; an empty
	 * list yields a message with no data.
	 */
	private void notifyClientUpdate() {
		Log.d(my_tag, "notifyClientUpdate()");
		if (fastGroup == null) {
			Log.e(my_tag, "NO fastGroup ! ");
		}
		Log.d(my_tag, "mGroupList.size():  " + groupList.size());
		if (groupList == null || groupList.size() == 0) {
			Log.e(my_tag, "NO group ! Do not notify client! ");
		} else {
			for (GroupInfo info : groupList) {
				Log.d(my_tag, "info.getname = " + info.getName());
				Log.d(my_tag, "info.getnumber = " + info.getNumber());
			}
		}
		if (clientMessenger != null) {
			try {
				Message msg = Message.obtain(null, 2);
				if (groupList != null && groupList.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("groupList", groupList);
					msg.setData(bundle);
				}
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(my_tag, "mClientMsger = NULL ");
		}
	}

	/**
	 * The power manager is fetched lazily. A bright, waking lock is taken only when the screen is
	 * off and no lock is already held, so repeated failures do not stack locks.
	 */
	private void acquireWakeLock() {
		if (powerManager == null) {
			powerManager = (PowerManager) MinotiaApp.getGlobalContext()
					.getSystemService(Context.POWER_SERVICE);
		}
		boolean screenOn = powerManager.isScreenOn();
		Log.d(my_tag, " screen is on " + screenOn);
		if (!screenOn && wakeLock == null) {
			int flag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP;
			wakeLock = powerManager.newWakeLock(flag, "ptt_wake_lock");
			wakeLock.acquire();
			Log.d(my_tag, " acquire ");
		}
	}

	/**
	 * Every floor-state callback assigns callMode and callState before updateGroupAndSpeakerName,
	 * because that method and the later message both read them.
	 */
	@Override
	public void onIdle(int priority, CallRecord2 callRecord) {
		Log.d(my_tag, "onFloorIdleStatus");
		callMode = IDLE_STATE;
		callState = Status.LTEIDLE;
		updateGroupAndSpeakerName(callRecord);
	}

	@Override
	public void onWaiting(CallRecord2 callRecord) {
		Log.d(my_tag, "onWaitingStatus");
		callMode = WAITING_STATE;
		callState = Status.LTEWAITING;
		updateGroupAndSpeakerName(callRecord);
	}

	/**
	 * Message -1 carries no data.
	 */
	public void notifyClientCallEnded() {
		if (clientMessenger != null) {
			Message msg = Message.obtain(null, -1);
			try {
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSpeak(int priority, CallRecord2 callRecord) {
		Log.d(my_tag, "onSpeakStatus");
		callMode = SPEAK_STATE;
		callState = Status.LTESPEAK;
		updateGroupAndSpeakerName(callRecord);
	}

	/**
	 * No client message is sent for this state.
	 */
	@Override
	public void onConnect(CallRecord2 callRecord) {
		Log.d(my_tag, "onConnectStatus");
		callState = Status.LTECONNECT;
	}

	/**
	 * Message -2 carries no data; onAttachSuccess sends it before the user info.
	 */
	public void notifyClientReset() {
		if (clientMessenger != null) {
			Message msg = Message.obtain(null, -2);
			try {
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onListen(int priority, CallRecord2 callRecord) {
		Log.d(my_tag, "onListenStatus");
		callMode = LISTEN_STATE;
		callState = Status.LTELISTEN;
		updateGroupAndSpeakerName(callRecord);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// serviceMessenger exists once onCreate has run.
		return serviceMessenger == null ? null : serviceMessenger.getBinder();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		remoteHandler = new RemoteHandler();
		serviceMessenger = new Messenger(remoteHandler);

		IntentFilter filter = new IntentFilter("com.minotia.action.group_updated");
		registerReceiver(groupUpdateReceiver, filter);
		// Both registrations are removed again in onDestroy.
		RegistController.getInstance().addCallback(this);
		CallController2.getInstance().addStateListener(this);
	}

	@Override
	public void onDestroy() {
		RegistController.getInstance().removeCallback(this);
		CallController2.getInstance().removeStateListener(this);
		super.onDestroy();
		unregisterReceiver(groupUpdateReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cached name and number are refreshed from settings when available, otherwise the previous
	 * values, possibly null, are sent.
	 */
	public void sendUserInfo() {
		if (clientMessenger != null) {
			try {
				if (GotaSettings.getInstance() != null) {
					userNumber = GotaSettings.getInstance().getUserNumber();
					userName = GotaSettings.getInstance().getUsername();
				}

				UserInfo userinfo = new UserInfo();
				userinfo.userName = userName;
				userinfo.userNumber = userNumber;
				Log.d(my_tag, "userName:" + userName + ",userNumber:"
						+ userNumber);
				Message msg = Message
						.obtain(null, 6);
				Bundle bundle = new Bundle();
				bundle.putParcelable("userMessage", userinfo);
				msg.setData(bundle);
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDefault(int priority, CallRecord2 callRecord) {
		Log.d(my_tag, "onDefaultStatus");
		callMode = DEFAULT_STATE;
		callState = Status.LTEDEFAULT;
		updateGroupAndSpeakerName(callRecord);
	}

	/**
	 * The cause text comes from the registry record keyed by flagC and flagB, only when flagB is
	 * non-zero. It uses record.flags as a string resource when non-zero, else record.priority, and
	 * falls back to attach_failed when empty. Sent as message 4; always returns false.
	 */
	@Override
	public boolean onAttachFailed(Flags flags) {

		Log.d(my_tag, "onAttachFailed");
		String causetext = null;

		if (!DeviceInfo.getInstance().isFeatureK()) {
			notifyClientCallEnded();
		}

		if (DeviceInfo.getInstance().isFeatureSettingOn()) {
			acquireWakeLock();
			releaseWakeLockAfter(5000);
		}

		if (flags.flagB != 0) {
			CallRecord record = CallRecordRegistry.getInstance().findRecord(
					flags.flagC, flags.flagB);
			if (record != null) {
				causetext = MinotiaApp.getGlobalContext().getString(
						record.flags == 0 ? record.priority : record.flags);
			}
		}

		if (TextUtils.isEmpty(causetext)) {
			causetext = getString(R.string.attach_failed);
		}

		CauseInfo info = new CauseInfo();
		info.mCauseText = causetext;
		Log.d(my_tag, "onAttachFailed(): causetext = " + causetext);
		if (clientMessenger != null) {
			try {
				final Message msg = Message.obtain(null,
						4);
				Bundle bundle = new Bundle();
				bundle.putParcelable("causeText", info);
				msg.setData(bundle);

				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Sends the same user payload as sendUserInfo, but as message 3 and after the reset message
	 * -2.
	 */
	@Override
	public void onAttachSuccess() {
		Log.d(my_tag, "onAttachSuccess");
		notifyClientReset();

		if (clientMessenger != null) {
			try {
				if (GotaSettings.getInstance() != null) {
					userNumber = GotaSettings.getInstance().getUserNumber();
					userName = GotaSettings.getInstance().getUsername();
				}

				UserInfo userinfo = new UserInfo();
				userinfo.userName = userName;
				userinfo.userNumber = userNumber;
				Log.d(my_tag, "userName:" + userName + ",userNumber:"
						+ userNumber);
				Message msg = Message.obtain(null,
						3);
				Bundle bundle = new Bundle();
				bundle.putParcelable("userMessage", userinfo);
				msg.setData(bundle);
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
