/*
 * Wraps the static valvotorManager messaging client: each method forwards to
 * valvotorManager.getInstance(), and the register/unregister pairs attach Android Handlers for
 * incoming text, files, progress and other client events. Building an instance starts the client,
 * publishes itself through getInstance and subscribes to GotaSystem service-status events.
 * serviceStatusHandler hands those events to onServiceStateChange, which logs in on entering
 * service and starts a HandlerThread whose LoginCheckHandler polls every 30 seconds. Callers feed
 * that poll through setLastActivityTime; when the stamp is more than 45 seconds old while logged
 * in, the client is logged out and a delayed login is requested. dispose2 quits the thread,
 * disposes the client and unsubscribes.
 */
package com.cyvolio.minotia.system.d.mms;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.handler.AsyncResult;

import org.valvotor.MessageInfo;
import org.valvotor.RecvFileInfo;
import org.valvotor.valvotorManager;

/**
 * Wrapper around valvotorManager for messaging: login, text and file transfer, and handler
 * registration. Each new instance replaces the one returned by getInstance.
 */
public class MmsManager {

	private final String TAG = "MMSManager";
	private final int retryLimit = 1;
	private final long timeoutMillis = 45 * 1000; // 45 seconds

	/**
	 * Set by the constructor before the client starts; null until the first instance is built, and
	 * each later instance overwrites it.
	 */
	private static MmsManager instance = null;

	// service state 0 means in service
	private int lastServiceState = 1;
	/**
	 * Stays 0 until setLastActivityTime is called, so the first poll sees a gap far above 45
	 * seconds and cycles the login if the client is logged in.
	 */
	private long lastActivityTime = 0;

	/**
	 * Created unstarted here; onServiceStateChange starts it on the first entry into service and
	 * dispose2 quits it.
	 */
	private HandlerThread checkThread = null;// 检测带的线程
	/**
	 * Built on checkThread's looper just before the first poll is queued; handleMessage also uses
	 * it to queue each following poll.
	 */
	private LoginCheckHandler  checkHandler = null;

	/**
	 * The serviceStatusHandler field is initialized before this body runs, so it is ready when
	 * registered; being a Handler made without a Looper, it binds to the constructing thread,
	 * which must have one.
	 */
	public MmsManager(Context aContext) {
		super();

		instance = this;
		valvotorManager.createAndStart();
		if(GotaSystem.getInstance() != null) {
			GotaSystem.getInstance().registerForServiceStatusEvent(this.serviceStatusHandler, 1, null);
		}

		checkThread = new HandlerThread("CheckXmppStateTHread");
	}

	public static MmsManager getInstance() {
		return instance;
	}

	/**
	 * The poll thread is quit first so that no check runs against the client after it is disposed.
	 */
	public void dispose2() {
		Log.d(TAG, "dispose");

		checkThread.quit();
		valvotorManager.getInstance().dispose();
		if(GotaSystem.getInstance() != null) {
			GotaSystem.getInstance().unregisterForServiceStatusEvent(this.serviceStatusHandler);
		}
	}
	
	public void registerTextRecv(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForTextRecv(h, what, obj);
	}
	
	public void unregisterTextRecv(Handler h) {
		valvotorManager.getInstance().unregisterForTextRecv(h);
	}

	/**
	 * Sends to the fixed target "fileserver" with fixed id and chat-type strings; the length
	 * travels as decimal text, e.g. 2048 becomes "2048".
	 */
	public void sendFile2(String filename, long totalLen) {
		valvotorManager.getInstance().sendFile("fileserver", filename, "1", "2", String.valueOf(totalLen));
	}
	public void sendFile3(String targetNum, String filename, String fileId, String chatType, int groupType, int totalLen) {
		valvotorManager.getInstance().sendFile(targetNum, filename, fileId, chatType, String.valueOf(totalLen));
	}
	/**
	 * Puts "fileserver" in both leading RecvFileInfo fields and "chat" as the chat type; totalLen
	 * goes in both as text and as a separate long.
	 */
	public void recvFile2(String msgId, String filePath, String fileUrl, String rawFileName, long totalLen) {
		RecvFileInfo fileinfo = new RecvFileInfo("fileserver", "fileserver", msgId, filePath, rawFileName, "chat", String.valueOf(totalLen), fileUrl);
		valvotorManager.getInstance().recvFile(fileinfo, totalLen);
	}
	public void sendText2(String from, String to, String time, String chatType, String content, int txtlen) {
		MessageInfo msginfo = new MessageInfo(from, to, time, chatType, content, String.valueOf(txtlen));
		valvotorManager.getInstance().sendText(msginfo);
	}

	public void sendTextMessage(MessageInfo msgEntry) {
		valvotorManager.getInstance().sendText(msgEntry);
	}
	public void recvFile3(RecvFileInfo recvfileentry, long totalLen) {
		valvotorManager.getInstance().recvFile(recvfileentry, totalLen);
	}

	public void logout(boolean byUser) {
		valvotorManager.getInstance().jingleLogout(byUser);
	}
	
	
	public void registerBroadcastTextRecv(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForBroadcastTextRecv(h, what, obj);
		
	}
	public void unregisterBroadcastTextRecv(Handler h) {
		valvotorManager.getInstance().unregisterForBroadcastTextRecv(h);
	}

	public void sendReplyReadConfirm2(MessageInfo mi) {
		valvotorManager.getInstance().sendReplyReadConfirm(mi);
	}

	/**
	 * Loads server address, port (as text), last IMSI and password from GotaSettings into the
	 * client first, then starts the login with the client's default login info.
	 */
	public void login() {
		GotaSettings settings = GotaSettings.getInstance();
		valvotorManager.getInstance().setLoginInfo(settings.getMmServerIp(), String.valueOf(settings.getMmServerPort()),
				settings.getLteLastImsi(), settings.getPassword());
		valvotorManager.getInstance().starteJingleLogin(valvotorManager.getInstance().getDefaultLoginfo());
	}
	
	public void registerFileRecv(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForFileRecv(h, what, obj);
	}
	
	public void unregisterFileRecv(Handler h) {
		valvotorManager.getInstance().unregisterForFileRecv(h);
	}
	
	public void registerHttpFileRecv(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForHttpFileRecv(h, what, obj);
	}
	
	public void unregisterHttpFileRecv(Handler h) {
		valvotorManager.getInstance().unregisterForHttpFileRecv(h);
	}

	/**
	 * Reads the client's static login flag, so it needs no getInstance call.
	 */
	public boolean isLoggedIn() {
		return valvotorManager.getLoginState();
	}
	public void registerBroadcastHttpFileRecv(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForBroadcastHttpFileRecv(h, what, obj);
	}
	
	public void unregisterBroadcastHttpFileRecv(Handler h) {
		valvotorManager.getInstance().unregisterForBroadcastHttpFileRecv(h);
	}
	
	public void registerMessageSendFail(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForMessageSendFail(h, what, obj);
	}
	
	public void unregisterMessageSendFail(Handler h) {
		valvotorManager.getInstance().unregisterForMessageSendFail(h);
	}
	
	public void registerGatherTaskReport(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForGatherTaskReport(h, what, obj);
	}
	
	public void unregisterGatherTaskReport(Handler h) {
		valvotorManager.getInstance().unregisterForGatherTaskReport(h);
	}
	
	public void registerGatherTaskCancel(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForGatherTaskCancel(h, what, obj);
	}
	
	public void unregisterGatherTaskCancel(Handler h) {
		valvotorManager.getInstance().unregisterForGatherTaskCancel(h);
	}
	
	public void registerFileDownloadProgress(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForFileDownloadProgress(h, what, obj);
	}
	
	public void unregisterFileDownloadProgress(Handler h) {
		valvotorManager.getInstance().unregisterForFileDownloadProgress(h);
	}
	
	public void registerFileDownloadCompleted(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForFileDownloadCompleted(h, what, obj);
	}
	
	public void unregisterFileDownloadCompleted(Handler h) {
		valvotorManager.getInstance().unregisterForFileDownloadCompleted(h);
	}
	
	public void registerFileUploadCompleted(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForFileUploadCompleted(h, what, obj);
	}
	
	public void unregisterFileUploadCompleted(Handler h) {
		valvotorManager.getInstance().unregisterForFileUploadCompleted(h);
	}
	
	public void registerGetVersion(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForGetVersion(h, what, obj);
	}
	
	public void unregisterGetVersion(Handler h) {
		valvotorManager.getInstance().unregisterForGetVersion(h);
	}

	public void registerGetVersionFile(Handler h, int what, Object obj) {
		valvotorManager.getInstance().registerForGetVersionFile(h, what, obj);
	}
	
	public void unregisterGetVersionFile(Handler h) {
		valvotorManager.getInstance().unregisterForGetVersionFile(h);
	}

	/**
	 * LoginCheckHandler compares the current time against this stamp on every poll.
	 */
	public void setLastActivityTime(long timeMillis) {
		this.lastActivityTime = timeMillis;
	}

	
	// Runs every 30 seconds: if nothing was received for more than 45 seconds
	// while logged in, the connection may be lost, so log out and log in again.
	class LoginCheckHandler extends Handler {

		public LoginCheckHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage msg.what=" + msg.what);
			switch (msg.what) {
				case 1000:
					// Example: now 100000 and last activity 40000 give 60000 > 45000, so a
					// logged-in client is cycled; Math.abs also counts a stamp in the future as a
					// gap.
					if (Math.abs(System.currentTimeMillis() - lastActivityTime) > timeoutMillis) {
						if (isLoggedIn()) {
							Log.d(TAG, "maybe lost connect with the server and we should connect");
							valvotorManager.getInstance().jingleLogout();
							Log.d(TAG, "--logout-- we should login again");
							valvotorManager.getInstance().jingleLoginDelayed();
						}
					}

					// Requeued on every 1000 message whatever the check found, keeping the
					// 30-second loop alive until checkThread quits.
					Message msg2 = Message.obtain();
					msg2.what = 1000;
					checkHandler.sendMessageDelayed(msg2, 30 * 1000);

					break;
			}
		}
	}

	/**
	 * Receives service-status events on the constructing thread's looper; the new state arrives as
	 * an Integer in AsyncResult.userObj.
	 */
	private  Handler serviceStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handle msg " + msg.what);

			switch (msg.what) {
				// service status change event
				case 1:
					AsyncResult ar = (AsyncResult) msg.obj;
					int state = ((Integer) ar.userObj).intValue();
					onServiceStateChange(state);
					break;
			}
		}
	};

	private void onServiceStateChange(int newState) {
		Log.d(TAG, "onServiceStateChange " + newState + " xmpp state:" + isLoggedIn());

		// On a change into service: a full login from settings unless the registration's login
		// (LteSipRil) already got through, plus starting the check loop either way.
		if (newState == 0 && lastServiceState != 0) {
			if (!isLoggedIn()) {
				this.login();
			}

			// start check login check report
            if (checkThread != null) {
                // isAlive keeps repeated entries into service from starting the HandlerThread
                // twice; getLooper waits until the started thread has its looper.
                if (!checkThread.isAlive()) {
					checkThread.start();
					Looper mLooper = checkThread.getLooper();
					checkHandler = new LoginCheckHandler(mLooper);

					Message msg = Message.obtain();
					msg.what = 1000;

					checkHandler.sendMessageDelayed(msg, 30 * 1000);
				}
			}

		} else if (newState == 0 && lastServiceState == 0 && !isLoggedIn()) {
			// Still in service but logged out: retries with the client's default login info
			// without reloading settings, unlike login().
			valvotorManager.getInstance().starteJingleLogin(valvotorManager.getInstance().getDefaultLoginfo());
		}

		// Saved last so the next event can tell a fresh entry into service (1 then 0) from a
		// repeat (0 then 0).
		lastServiceState = newState;
	}

}
