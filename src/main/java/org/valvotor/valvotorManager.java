/*
 * Routes all work with a ValvotorWrapper through one handler thread. Request methods wrap their
 * arguments in a Message with a JINGLE_REQUEST code and post it to the static mHandler. Its
 * handleMessage calls the matching wrapper method on that thread, so the calls run in posting
 * order. Events come back the same way: reportJingle* methods post JINGLE_RESPONSE codes, and the
 * handler passes each payload to that event's RegistrantList. A 10 s timeout runnable guards each
 * login and retries until setLoginState reports an outcome. Group entries queued with
 * setListForJoinChatRoom are joined by doJoinMCURoom once groups are updated and login holds, and
 * the list is then cleared.
 */
package org.valvotor;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.d.mms.MmsManager;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.RegistrantList;
import com.cyvolio.model.PubDefine.GroupEntry;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton held in the static instance field; the constructor stores itself there, and later
 * callers reach it through getInstance().
 */
public class valvotorManager {
    /**
     * Retries loginTimeoutRun allows after the first attempt; with the post-increment test, counts
     * 0 through 4 pass, so five retries follow before the counter resets.
     */
    protected static final int LOGIN_RETRY_COUNT_LIMIT = 5;

    private static String TAG = "ValvotorManager";
    private static valvotorManager instance = null;
    /**
     * Written by setLoginState and read from the handler thread and from the join task's
     * background thread; volatile makes each write visible to those readers, and the constructor
     * sets it back to false.
     */
    private static volatile boolean loginState = false;
    private static boolean MMSupportReceiptsState = true;
    private static boolean versionSupportReceiptsState = true;
    private static boolean MMSupportReadConfirmState = true;
    private static boolean versionSupportReadConfirmState = true;
    private static boolean versionSupportBroadcastReadConfirmState = true;

    /**
     * Handler on JingleHandlerThread's Looper; it is assigned inside that thread's run(), so it is
     * null from thread start until the Looper is prepared, and being static, a later instance's
     * thread replaces it.
     */
    private static Handler mHandler = null;

    /**
     * Created in the constructor after the handler thread starts; handleMessage drops any message
     * that arrives while this is still null.
     */
    private ValvotorWrapper mwrapper;
    private String fileSaveDir;
    private final String fileServer = "fileServer";
    /**
     * Single shared LoginInfo: setLoginInfo edits it in place, and login messages carry this same
     * reference, so an edit also reaches a LOGIN message already queued.
     */
    private LoginInfo loginfo = null;
    /**
     * Set by jingleLogout(boolean) and cleared by starteJingleLogin; while true,
     * jingleLoginDelayed posts nothing, which ends the timeout retry chain.
     */
    private boolean mExitAccount = false;
    /**
     * Milliseconds jingleLoginDelayed waits before the retried LOGIN message is handled.
     */
    private int DELAY_LOGIN = 1000;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * builds the manager; that thread must have one. dispose sets it to null, and createAndStart
     * reads that as permission to build a new instance.
     */
    private Handler loginhandler = new Handler();
    /**
     * Groups waiting to be joined; the copy-on-write list lets the join task iterate a snapshot
     * while other threads add or clear entries.
     */
    public CopyOnWriteArrayList<GroupEntry> groupListForJoinChatRoom = null;

    /**
     * Retries made in the current chain; setLoginState(true) sets it to zero.
     */
    protected int loginRetryCount;
    /**
     * The pending 100 ms login posted by starteJingleLogin; kept so stopJingleLogin and dispose
     * can cancel it.
     */
    private Runnable loginrunnable;
    // Logs out and retries the login while no login succeeded, up to LOGIN_RETRY_COUNT_LIMIT times
    Runnable loginTimeoutRun = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "xmpp login timeout");
            if (!loginState) {
                // The logout is queued ahead of the retry, so on the handler thread the old
                // session is closed before the next LOGIN, which arrives DELAY_LOGIN later.
                jingleLogout();
                // The old count is compared: the first timeout tests 0 < 5 and retries with count
                // 1, and the fifth tests 4 < 5 and retries with count 5. The sixth tests 5 < 5,
                // logs 6 and resets, so one chain makes at most one attempt plus five retries.
                if (loginRetryCount++ < LOGIN_RETRY_COUNT_LIMIT) {
                    Log.d(TAG, "loginRetryCount " + loginRetryCount);
                    jingleLoginDelayed();
                } else {
                    Log.d(TAG, "loginRetryCount limit: " + loginRetryCount);
                    // Resetting lets a later login start a full new chain of retries.
                    loginRetryCount = 0;
                }
            }
        }
    };

    /**
     * The server IP and port come from GotaSettings, not from the arguments, and the handler
     * thread is started before the wrapper exists.
     */
    private valvotorManager(String user, String password, String remote) {
        instance = this;
        fileSaveDir = "/storage/sdcard0/eChat";
        loginState = false;
        MMSupportReceiptsState = true;
        versionSupportReceiptsState = true;
        MMSupportReadConfirmState = true;
        versionSupportReadConfirmState = true;
        groupListForJoinChatRoom = new CopyOnWriteArrayList<GroupEntry>();
        // The thread creates mHandler on its own Looper; until it has done so, the posting methods
        // that check mHandler for null skip their message.
        JingleHandlerThread jThread = new JingleHandlerThread();
        jThread.setName("XmppRequestHandlerThread");
        jThread.start();

        mwrapper = ValvotorWrapper.createAndStart();

        GotaSettings settings = GotaSettings.getInstance();
        // Builds the default login from the MM server IP and port stored in GotaSettings, with the
        // port turned into a string, and the last LTE IMSI.
        loginfo = new LoginInfo("", settings.getMmServerIp(), String.valueOf(settings.getMmServerPort()),
                settings.getLteLastImsi(), "<PASSWORD>");
    }

    /**
     * A second call only logs, unless the instance was disposed: a new MmsManager in the same
     * process then gets a fresh manager. getInstance() also creates the instance lazily, so either
     * method may be the first to build it; a disposed one stays there for events still in flight.
     */
    public final static synchronized void createAndStart() {
        if (instance != null && instance.loginhandler != null) {
            Log.e(TAG, "valvotorManager is already created!");
        } else {
            instance = new valvotorManager(null, null, null);
        }
    }

    /**
     * Builds the manager lazily under the class lock, so concurrent first callers share one
     * instance; it checks only for null, unlike createAndStart.
     */
    public final static synchronized valvotorManager getInstance() {
        if (instance == null) {
            instance = new valvotorManager(null, null, null);
            Log.e(TAG, "ValvotorManager is  be created!");
        }

        return instance;
    }

    /**
     * Returns the live list, not a copy; the join task iterates it directly.
     */
    private synchronized CopyOnWriteArrayList<GroupEntry> getListForJoinChatRoom() {
        return groupListForJoinChatRoom;
    }

    /**
     * These static getters lock the class object, while the instance setters lock the manager; for
     * loginState, the volatile modifier is what carries each write to readers.
     */
    public static synchronized boolean getLoginState() {
        return loginState;
    }

    public static synchronized boolean getMMSupportReadConfirmState() {
        return MMSupportReadConfirmState;
    }

    public static synchronized boolean getMMSupportReceiptsState() {
        return MMSupportReceiptsState;
    }

    public static synchronized boolean getVersionSupportBroadcastReadConfirmState() {
        return versionSupportBroadcastReadConfirmState;
    }

    public static synchronized boolean getVersionSupportReadConfirmState() {
        return versionSupportReadConfirmState;
    }

    public static synchronized boolean getVersionSupportReceiptsState() {
        return versionSupportReceiptsState;
    }

    /**
     * Sends LOGIN with no delay; the handler thread then arms the 10 s timeout. The post is
     * skipped while mHandler is null, and 0 is returned in every case.
     */
    private int jingleLogin(LoginInfo info) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = JINGLE_REQUEST_LOGIN;
            msg.obj = info;
            mHandler.sendMessage(msg);
        }
        return 0;
    }

    // 释放资源
    public void dispose() {
        Log.d(TAG, "dispose");
        // 清除消息队列
        mHandler.removeCallbacksAndMessages(null);
        // Quitting lets Looper.loop() in JingleHandlerThread return, ending that thread; messages
        // cleared just before, including an armed loginTimeoutRun, never run.
        mHandler.getLooper().quit();

        loginhandler.removeCallbacks(loginrunnable);
        // createAndStart checks for this null to allow a fresh instance.
        loginhandler = null;

        mwrapper.dispose();
    }

    public void doJoinMCURoom() {
        GotaSystem mGotaSystem = GotaSystem.getInstance();
        boolean isAutoReg = GotaSystem.getIsSupportMM();
        Log.d(TAG, "--isAutoReg:" + isAutoReg);
        // Without MM support, or with no GotaSystem, the queued list is left as it is for a later
        // call.
        if (mGotaSystem == null || !isAutoReg) {
            return;
        }

        int groupUpdated = mGotaSystem.getGroupUpdateState();
        boolean xmppstate = getLoginState();
        int groupupdatetag = mGotaSystem.getGroupUpd();

        Log.i(TAG, "joinMCURoom groupUpdated = " + groupUpdated + " groupupdatetag =" + groupupdatetag + " xmppstate="
                + xmppstate);
        // Joins start only when the group update state is 4 and XMPP is logged in. Otherwise the
        // collected list is kept: the group update (state 4) and the login (ValvotorWrapper's login
        // result) each call this, so whichever comes last joins the rooms.
        if ((groupUpdated == 4) && xmppstate) {
            // The task queues the joins from a background thread and clears the list afterwards in
            // onPostExecute.
            LoadGroupInfoAsyncTask gt = new LoadGroupInfoAsyncTask();
            gt.execute();
        }
    }

    public LoginInfo getDefaultLoginfo() {
        return loginfo;
    }

    /**
     * A null info is ignored; either way 0 is returned, and that value says nothing about the
     * transfer, which runs later on the handler thread.
     */
    public synchronized int httpSendFile(HttpSendFileInfo info) {
        if (info != null) {
        	
            Log.d(TAG,
                    "--valvotorManager--httpSendFile--receiveId:" + info.getStrToJID() + "--sendId:"
                            + info.getStrDesJID() + "--url:" + info.getStrUrl() + "--from:" + info.getStrFromName()
                            + "--messageId:" + info.getStrMsgid() + "--fileId:" + info.getStrFileId() + "--fileName:"
                            + info.getStrFileName());
            Message msg = mHandler.obtainMessage();
            msg.what = JINGLE_REQUEST_HTTP_SEND_FILE;
            msg.obj = info;
            mHandler.sendMessage(msg);
            
        }
        return 0;
    }

    public boolean isExitAccout() {
        return mExitAccount;
    }

    /**
     * Posts LOGIN with the current loginfo after 1000 ms; when the handler thread handles it, a
     * new 10 s timeout is armed, which continues the retry chain.
     */
    public int jingleLoginDelayed() {
        if (mExitAccount == true) {
            Log.d(TAG, "exitAccount, we do not register when failed");
        } else {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = JINGLE_REQUEST_LOGIN;
                msg.obj = loginfo;
                mHandler.sendMessageDelayed(msg, DELAY_LOGIN);
            }
        }
        return 0;
    }

    /**
     * Leaves mExitAccount as it is, so a retry can still follow; loginTimeoutRun uses this form.
     */
    public int jingleLogout() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = JINGLE_REQUEST_LOGOUT;
            msg.obj = null;
            mHandler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * exitAccount is recorded before the logout is posted, so a timeout firing later finds
     * mExitAccount true and posts no retry. The join list is also cleared, so groups queued for
     * this account are not joined after a later login.
     */
    public int jingleLogout(boolean exitAccount) {
        this.mExitAccount = exitAccount;

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = JINGLE_REQUEST_LOGOUT;
            msg.obj = null;
            mHandler.sendMessage(msg);
        }
        getInstance().resetgroupListForJoinChatRoom();
        return 0;
    }

    /**
     * Reads info and loginfo for the log line, so both must be non-null; the handler thread reads
     * the JID and nickname again when it performs the join.
     */
    public synchronized int joinchatroom(GroupEntry info) {
        Log.d(TAG, "joinchatroom uid:" + loginfo.getJid() + "--groupID:" + info.groupId);
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_JOIN_CHAT_ROOM;
        msg.obj = info;
        mHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Mirrors joinchatroom with the LEAVE code and the same non-null needs.
     */
    public synchronized int leavechatroom(GroupEntry info) {
        Log.d(TAG, "leavechatroom uid:" + loginfo.getJid() + "--groupID:" + info.groupId);
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_LEAVE_CHAT_ROOM;
        msg.obj = info;
        mHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Only logs; nothing is posted to the handler thread.
     */
    public synchronized void onEventArrived(EventInfo info) {
        Log.d(TAG, "onEventArrievd");
    }

    /**
     * The long is narrowed to int for arg1, which keeps only its low 32 bits; 4294967297 arrives
     * as 1.
     */
    public synchronized int recvFile(RecvFileInfo info, long pinkId) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_RECV_FILE;
        msg.arg1 = (int) pinkId;
        msg.obj = info;
        mHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Sends the given info unchanged; the handler thread passes it to mwrapper.refreshRegister
     * without arming the login timeout.
     */
    public synchronized void refreshRegister(LoginInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_REFRESH;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    /**
     * Each registerFor* method adds h to one RegistrantList; handleMessage notifies that list with
     * an AsyncResult whose result is the event payload and whose other two fields are null.
     */
    public void registerForBroadcastHttpFileRecv(Handler h, int what, Object obj) {
        mBroadcastHttpFileRecvRegister.register(h, what, obj);
    }

    public void registerForBroadcastTextRecv(Handler h, int what, Object obj) {
        mBroadcastTextRecvRegister.register(h, what, obj);
    }

    public void registerForFileDownloadCompleted(Handler h, int what, Object obj) {
        mFileDownloadCompletedRegister.register(h, what, obj);
    }

    public void registerForFileDownloadProgress(Handler h, int what, Object obj) {
        mFileDownloadProgressRegister.register(h, what, obj);
    }

    public void registerForFileRecv(Handler h, int what, Object obj) {
        mFileRecvRegister.register(h, what, obj);
    }

    public void registerForFileUploadCompleted(Handler h, int what, Object obj) {
        mFileUploadCompletedRegister.register(h, what, obj);
    }

    public void registerForGatherTaskCancel(Handler h, int what, Object obj) {
        mGatherTaskCancelRegister.register(h, what, obj);
    }

    public void registerForGatherTaskReport(Handler h, int what, Object obj) {
        mGatherTaskReportRegister.register(h, what, obj);
    }

    public void registerForGetVersion(Handler h, int what, Object obj) {
        mGetVersionRegister.register(h, what, obj);
    }

    public void registerForGetVersionFile(Handler h, int what, Object obj) {
        mGetVersionFileRegister.register(h, what, obj);
    }

    public void registerForHttpFileRecv(Handler h, int what, Object obj) {
        mHttpFileRecvRegister.register(h, what, obj);
    }

    public void registerForMessageSendFail(Handler h, int what, Object obj) {
        mMessageSendFailRegister.register(h, what, obj);
    }

    public void registerForTextRecv(Handler h, int what, Object obj) {
        mTextRecvRegister.register(h, what, obj);
    }

    /**
     * Each reportJingle* method only enqueues its payload, so the caller returns at once;
     * registrants are notified later on the handler thread, in posting order. mHandler must
     * already exist.
     */
    public void reportJingleBroadcastHttpFileRecv(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_BROADCAST_HTTP_FILE_RECV;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleBroadcastTextRecv(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_BROADCAST_TEXT_RECV;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleDownloadCompleted(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_FILE_DOWNLOAD_COMPLETED;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleDownloadProgress(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_FILE_DOWNLOAD_PROGRESS;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleFileRecv(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_FILE_RECV;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleGatherTaskCancel(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_GATHER_TASK_CANCEL;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleGatherTaskReport(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_GATHER_TASK_REPORT;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleGetVersion(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_GET_VERSION;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleGetVersionFile(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_GET_VERSION_FILE;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleHttpFileRecv(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_HTTP_FILE_RECV;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleMsgSendFail(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_MESSAGE_SEND_FAIL;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    /**
     * time is autoboxed to Long here; handleMessage unboxes it and notifies no registrants.
     */
    public void reportJingleSetPing(long time) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_SET_PING;
        msg.obj = time;
        mHandler.sendMessage(msg);
    }

    public void reportJingleTextRecv(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_TEXT_RECV;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    public void reportJingleUploadFileComplete(EventInfo info) {
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_RESPONSE_FILE_UPLOAD_COMPLETED;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    /**
     * Builds a fixed request for GotaMDS.apk of type GET_VERSION_FILE for mwrapper.getVersionFile;
     * results posted through reportJingleGetVersionFile reach handlers added by
     * registerForGetVersionFile.
     */
    public synchronized void requestVersionFile() {
        RecvFileInfo info = new RecvFileInfo("fileserver",
                "fileserver", "GotaMDS.apk",
                "GotaMDS.apk", null,
                "chat",
                "GET_VERSION_FILE",
                null);
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_VERSION_FILE;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    /**
     * Asks for the version number as a text message of type GET_VERSION, so it takes the SEND_TXT
     * path rather than a code of its own. Replies posted via reportJingleGetVersion reach handlers
     * added by registerForGetVersion.
     */
    public synchronized void requestVersionNumber() {
        MessageInfo info = new MessageInfo(null,
                "fileServer",
                "chat",
                "I want the version number", null,
                "GET_VERSION");

        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_SEND_TXT;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    /**
     * Called after a join pass and on account exit; clearing the copy-on-write list does not
     * disturb an iteration already walking its snapshot.
     */
    public synchronized void resetgroupListForJoinChatRoom() {

        if (groupListForJoinChatRoom != null) {
            Log.d(TAG, "resetgroupListForJoinChatRoom sieze=" + groupListForJoinChatRoom.size());
            groupListForJoinChatRoom.clear();
        }

    }

    /**
     * The SendFileInfo's first field is fixed to fileServer; only the target and URL are logged.
     */
    public synchronized int sendFile(String sendId, String Url, String filename, String chattype, String messageId) {
        Log.d(TAG, "sendfile to:" + sendId + ", url: " + Url);
        SendFileInfo info = new SendFileInfo("fileServer",
                sendId, Url,
                filename, chattype, messageId);

        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_SEND_FILE;
        msg.obj = info;
        mHandler.sendMessage(msg);
        return 0;
    }

    /**
     * info must be non-null for the log line; the confirmation is sent later through
     * mwrapper.sendReplyReadConfirm.
     */
    public synchronized int sendReplyReadConfirm(MessageInfo info) {
        Log.d(TAG, "to:" + info.strToJid);
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_SEND_REPLY_READ_CONFIRM;
        msg.obj = info;
        mHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Shares the SEND_TXT code with requestVersionNumber; both end in mwrapper.sendText.
     */
    public synchronized int sendText(MessageInfo info) {
        Log.d(TAG, "to:" + info.strToJid);
        Message msg = mHandler.obtainMessage();
        msg.what = JINGLE_REQUEST_SEND_TXT;
        msg.obj = info;
        mHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Replaces the directory set in the constructor.
     */
    public synchronized void setFileSaveDir(String fileSaveDir) {
        this.fileSaveDir = fileSaveDir;
    }

    /**
     * Appends with no duplicate check, so an entry added twice is joined twice on the next pass.
     */
    public synchronized void setListForJoinChatRoom(GroupEntry mGC) {
        if (groupListForJoinChatRoom != null) {
            groupListForJoinChatRoom.add(mGC);
            Log.d(TAG, "groupListForJoinChatRoom size=" + groupListForJoinChatRoom.size());
        } else {
            Log.d(TAG, "setListForJoinChatRoom groupListForJoinChatRoom is null");
        }

    }

    /**
     * Nothing changes when ip, port or loginfo is null. Otherwise, a difference in any of the four
     * values rewrites both the server pair and the user pair, so username and the stored password
     * must be non-null because equals is called on them. Example: same ip and port with a new
     * password still rewrites ip and port with their old values.
     */
    public void setLoginInfo(String ip, String port, String username, String password) {
        Log.d(TAG, "setLoginInfo ip " + ip + ", port " + port + ", user " + username + ", pwd ***");
        if (ip != null && port != null && loginfo != null) {
            if (!loginfo.getIp().equals(ip) || !loginfo.getPort().equals(port)
                    || !username.equals(loginfo.getJid())
                    || !loginfo.getPassword().equals(password)) {
                loginfo.setServer(ip, port);
                loginfo.setUserInfo(username, password);

                Log.d(TAG, "--loginfo:" + loginfo.toString());
            }
        }

    }

    /**
     * Receives the login outcome. Removing loginTimeoutRun stops the retry chain for either
     * outcome, so after false no automatic retry follows unless another LOGIN is sent. On success
     * the retry count resets and MmsManager's last activity time is set to now.
     */
    public synchronized void setLoginState(boolean state) {
        if (state) {
            loginRetryCount = 0;
            MmsManager mm = MmsManager.getInstance();
            if (mm != null) {
                mm.setLastActivityTime(System.currentTimeMillis());
            }
        }

        loginState = state;
        Log.d(TAG, "--setLoginState:" + loginState);
        Log.d(TAG, "remove loginTimeoutRun");
        // These two checks only produce log lines around the removal.
        if (mHandler.hasMessages(loginTimeoutRun.hashCode())) {
            Log.d(TAG, "remove loginTimeoutRun1");
        }
        mHandler.removeCallbacks(loginTimeoutRun);
        if (mHandler.hasMessages(loginTimeoutRun.hashCode())) {
            Log.d(TAG, "remove loginTimeoutRun2");
        }
    }

    public synchronized void setMMSupportReadConfirmState(boolean state) {
        MMSupportReadConfirmState = state;
    }

    public synchronized void setMMSupportReceiptsState(boolean state) {
        MMSupportReceiptsState = state;
    }

    /**
     * Clearing mExitAccount lets timeout retries happen again. The call returns 0 at once; 100 ms
     * later, loginhandler's thread posts LOGIN to the handler thread.
     */
    public synchronized int starteJingleLogin(LoginInfo info) {
        mExitAccount = false;
        // the login is posted with a short delay and logs in with the default login info
        loginrunnable = new Runnable() {

            @Override
            public void run() {
                jingleLogin(loginfo);
            }
        };
        loginhandler.postDelayed(loginrunnable, 100);
        return 0;
    }

    /**
     * setLoginState(false) removes an armed timeout so no retry follows; the removal also cancels
     * a login still waiting out its 100 ms.
     */
    public synchronized void stopJingleLogin() {
        setLoginState(false);
        loginhandler.removeCallbacks(loginrunnable);
    }

    /**
     * Each unregisterFor* method removes h from the list its registerFor* counterpart fills.
     */
    public void unregisterForBroadcastHttpFileRecv(Handler h) {
        mBroadcastHttpFileRecvRegister.unregister(h);
    }

    public void unregisterForBroadcastTextRecv(Handler h) {
        mBroadcastTextRecvRegister.unregister(h);
    }

    public void unregisterForFileDownloadCompleted(Handler h) {
        mFileDownloadCompletedRegister.unregister(h);
    }

    public void unregisterForFileDownloadProgress(Handler h) {
        mFileDownloadProgressRegister.unregister(h);
    }

    public void unregisterForFileRecv(Handler h) {
        mFileRecvRegister.unregister(h);
    }

    public void unregisterForFileUploadCompleted(Handler h) {
        mFileUploadCompletedRegister.unregister(h);
    }

    public void unregisterForGatherTaskCancel(Handler h) {
        mGatherTaskCancelRegister.unregister(h);
    }

    public void unregisterForGatherTaskReport(Handler h) {
        mGatherTaskReportRegister.unregister(h);
    }

    public void unregisterForGetVersion(Handler h) {
        mGetVersionRegister.unregister(h);
    }

    public void unregisterForGetVersionFile(Handler h) {
        mGetVersionFileRegister.unregister(h);
    }

    public void unregisterForHttpFileRecv(Handler h) {
        mHttpFileRecvRegister.unregister(h);
    }

    public void unregisterForMessageSendFail(Handler h) {
        mMessageSendFailRegister.unregister(h);
    }

    public void unregisterForTextRecv(Handler h) {
        mTextRecvRegister.unregister(h);
    }

    /**
     * Message codes for the one handler: 1xx are message and file requests, 2xx are session and
     * room requests, 301 is the version file request, and 4xx are events to publish. They must
     * stay distinct because handleMessage switches on the code alone.
     */
    private static final int JINGLE_REQUEST_SEND_TXT = 101;
    private static final int JINGLE_REQUEST_SEND_FILE = 102;
    private static final int JINGLE_REQUEST_RECV_FILE = 103;
    private static final int JINGLE_REQUEST_HTTP_SEND_FILE = 104;
    private static final int JINGLE_REQUEST_SEND_REPLY_READ_CONFIRM = 105;

    private static final int JINGLE_REQUEST_LOGIN = 201;
    private static final int JINGLE_REQUEST_LOGOUT = 202;
    private static final int JINGLE_REQUEST_REFRESH = 203;
    private static final int JINGLE_REQUEST_LOGOUT_AND_RELEASE = 204;
    private static final int JINGLE_REQUEST_JOIN_CHAT_ROOM = 205;
    private static final int JINGLE_REQUEST_LEAVE_CHAT_ROOM = 206;

    private static final int JINGLE_REQUEST_VERSION_FILE = 301;

    private static final int JINGLE_RESPONSE_TEXT_RECV = 401;
    private static final int JINGLE_RESPONSE_FILE_RECV = 402;
    private static final int JINGLE_RESPONSE_FILE_DOWNLOAD_PROGRESS = 403;
    private static final int JINGLE_RESPONSE_FILE_DOWNLOAD_COMPLETED = 404;
    private static final int JINGLE_RESPONSE_FILE_UPLOAD_COMPLETED = 405;
    private static final int JINGLE_RESPONSE_GET_VERSION = 406;
    private static final int JINGLE_RESPONSE_GET_VERSION_FILE = 407;
    private static final int JINGLE_RESPONSE_SET_PING = 408;
    private static final int JINGLE_RESPONSE_HTTP_FILE_RECV = 409;
    private static final int JINGLE_RESPONSE_MESSAGE_SEND_FAIL = 410;
    private static final int JINGLE_RESPONSE_BROADCAST_TEXT_RECV = 411;
    private static final int JINGLE_RESPONSE_BROADCAST_HTTP_FILE_RECV = 412;
    private static final int JINGLE_RESPONSE_GATHER_TASK_REPORT = 413;
    private static final int JINGLE_RESPONSE_GATHER_TASK_CANCEL = 414;

    /**
     * One list per event kind, filled by the registerFor* methods and notified from handleMessage
     * on the handler thread.
     */
    private RegistrantList mTextRecvRegister = new RegistrantList();
    private RegistrantList mFileRecvRegister = new RegistrantList();
    private RegistrantList mFileDownloadProgressRegister = new RegistrantList();
    private RegistrantList mFileDownloadCompletedRegister = new RegistrantList();
    private RegistrantList mFileUploadCompletedRegister = new RegistrantList();
    private RegistrantList mGetVersionRegister = new RegistrantList();
    private RegistrantList mGetVersionFileRegister = new RegistrantList();
    private RegistrantList mHttpFileRecvRegister = new RegistrantList();
    private RegistrantList mMessageSendFailRegister = new RegistrantList();
    private RegistrantList mBroadcastTextRecvRegister = new RegistrantList();
    private RegistrantList mBroadcastHttpFileRecvRegister = new RegistrantList();
    private RegistrantList mGatherTaskReportRegister = new RegistrantList();
    private RegistrantList mGatherTaskCancelRegister = new RegistrantList();

    // libjingle切换到子线程
    private class JingleHandlerThread extends Thread {

        @Override
        public void run() {
            // prepare gives this thread a Looper, so the Handler created next binds to it and its
            // handleMessage runs here.
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Requests and events alike are dropped while mwrapper is null, including
                    // events that need no wrapper.
                    if (mwrapper == null) {
                        Log.d(TAG, "err!! mwrapper is null!");
                        return;
                    }
                    Log.d(TAG, "recv JingleHandlerThread:what=" + msg.what + ",ag1=" + msg.arg1);
                    switch (msg.what) {
                        case JINGLE_REQUEST_SEND_TXT:
                            MessageInfo textInfo = (MessageInfo) msg.obj;
                            mwrapper.sendText(textInfo);
                            break;
                        case JINGLE_REQUEST_SEND_FILE:
                            SendFileInfo fileInfo = (SendFileInfo) msg.obj;
                            mwrapper.sendFile(fileInfo);
                            break;
                        case JINGLE_REQUEST_RECV_FILE:
                            RecvFileInfo recvfileInfo = (RecvFileInfo) msg.obj;
                            int pinkid = msg.arg1;
                            mwrapper.recvFile(recvfileInfo, pinkid);
                            break;
                        case JINGLE_REQUEST_HTTP_SEND_FILE:
                            Log.d(TAG, "--valvotorManager--JINGLE_REQUEST_HTTP_SEND_FILE");
                            HttpSendFileInfo httpinfo = (HttpSendFileInfo) msg.obj;
                            mwrapper.httpSendFile(httpinfo);
                            break;
                        case JINGLE_REQUEST_SEND_REPLY_READ_CONFIRM:
                            MessageInfo replyReadConfirmInfo = (MessageInfo) msg.obj;
                            mwrapper.sendReplyReadConfirm(replyReadConfirmInfo);
                            break;

                        case JINGLE_REQUEST_LOGIN:
                            LoginInfo loginInfo = (LoginInfo) msg.obj;
                            Log.d(TAG, "--remove loginTimeoutRun");
                            // Removing first replaces any timeout left by an earlier attempt, so
                            // only one is pending. It is armed before mwrapper.login runs; if
                            // setLoginState does not come within 10 s, loginTimeoutRun runs on
                            // this thread and decides on a retry.
                            mHandler.removeCallbacks(loginTimeoutRun);
                            mHandler.postDelayed(loginTimeoutRun, 10 * 1000 /* 10s */);
                            mwrapper.login(loginInfo);
                            break;
                        case JINGLE_REQUEST_LOGOUT:
                            Log.d(TAG, "--logout");
                            mwrapper.logout();
                            break;
                        case JINGLE_REQUEST_REFRESH:
                            LoginInfo loginInfo2 = (LoginInfo) msg.obj;
                            mwrapper.refreshRegister(loginInfo2);
                            break;
                        case JINGLE_REQUEST_LOGOUT_AND_RELEASE:
                            Log.d(TAG, "--logout and release");
                            mwrapper.logout();
                            mwrapper.release();
                            break;
                        case JINGLE_REQUEST_JOIN_CHAT_ROOM:
                            GroupEntry joinGC = (GroupEntry) msg.obj;
                            // The JID is read from the shared loginfo when the message is handled,
                            // not when it was posted, so a setLoginInfo in between changes the
                            // user. The nickname falls back to the JID when the GotaSettings
                            // username is null or empty; an empty username with JID u1 gives user
                            // u1 and nick u1.
                            String user = loginfo.getJid();
                            String nick = GotaSettings.getInstance().getUsername();
                            String roomname = joinGC.groupId;
                            if (TextUtils.isEmpty(nick)) {
                                nick = user;
                            }
                            Log.d(TAG, "--JingleHandlerThread--uid:" + user + "--name:" + nick + "--groupID:"
                                    + roomname);
                            mwrapper.joinchatroot(user, nick, roomname);
                            break;
                        case JINGLE_REQUEST_LEAVE_CHAT_ROOM:
                            GroupEntry leaveGC = (GroupEntry) msg.obj;
                            // Same user and nickname rules as the join case.
                            String leaveUser = loginfo.getJid();
                            String leaveNick = GotaSettings.getInstance().getUsername();
                            String leaveRoomName = leaveGC.groupId;
                            if (TextUtils.isEmpty(leaveNick)) {
                                leaveNick = leaveUser;
                            }
                            Log.d(TAG, "--JingleHandlerThread--leaveChatRoom--uid:" + leaveUser + "--name:"
                                    + leaveNick + "--groupID:" + leaveRoomName);
                            mwrapper.leavechatroot(leaveUser, leaveNick, leaveRoomName);
                            break;

                        case JINGLE_REQUEST_VERSION_FILE:
                            RecvFileInfo getVerFileinfo = (RecvFileInfo) msg.obj;
                            mwrapper.getVersionFile(getVerFileinfo);
                            break;

                        // REMOTE response
                        case JINGLE_RESPONSE_TEXT_RECV:
                            mTextRecvRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_FILE_RECV:
                            mFileRecvRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_FILE_DOWNLOAD_PROGRESS:
                            mFileDownloadProgressRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_FILE_DOWNLOAD_COMPLETED:
                            mFileDownloadCompletedRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_FILE_UPLOAD_COMPLETED:
                            mFileUploadCompletedRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_GET_VERSION:
                            mGetVersionRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_GET_VERSION_FILE:
                            mGetVersionFileRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_SET_PING:
                            // This event updates MmsManager's last activity time directly and
                            // notifies no registrants; the cast needs msg.obj to be a Long.
                            MmsManager mm = MmsManager.getInstance();
                            long time = (Long) msg.obj;
                            mm.setLastActivityTime(time);
                            break;
                        case JINGLE_RESPONSE_HTTP_FILE_RECV:
                            mHttpFileRecvRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_MESSAGE_SEND_FAIL:
                            mMessageSendFailRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_BROADCAST_TEXT_RECV:
                            mBroadcastTextRecvRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_BROADCAST_HTTP_FILE_RECV:
                            mBroadcastHttpFileRecvRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_GATHER_TASK_REPORT:
                            mGatherTaskReportRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        case JINGLE_RESPONSE_GATHER_TASK_CANCEL:
                            mGatherTaskCancelRegister.notifyResult(new AsyncResult(null, msg.obj, null));
                            break;
                        // Unknown codes are only logged.
                        default:
                            Log.d(TAG, "JingleHandlerThread error message:" + msg.what);
                            break;
                    }
                }
            };


            Log.e(TAG, "JingleHandlerThread start,id:" + this.getId());
            // Blocks here, handling messages, until dispose quits the Looper.
            Looper.loop(); // 进入消息循环
        }
    }

    /**
     * Runs one join pass: doInBackground queues the joins away from the main thread, then
     * onPostExecute clears the list.
     */
    public class LoadGroupInfoAsyncTask extends AsyncTask<String, Integer, Boolean> {

        private void doJoin() {
            Log.i(TAG, "doJoin");

            synchronized (this) {
                CopyOnWriteArrayList<GroupEntry> myGcList = getListForJoinChatRoom();

                if (myGcList == null) {
                    Log.i(TAG, "mGroupDatalist is null");
                } else if (myGcList.size() <= 0) {
                    Log.i(TAG, "mGroupDatalist size=" + myGcList.size());
                } else {
                    // Iteration walks the snapshot taken when the loop starts, so adds or a clear
                    // made meanwhile do not affect this pass.
                    for (GroupEntry gc : myGcList) {
                        // Each join gets a new entry copied from the id, name, number and type,
                        // with the fourth field null, rather than the queued entry itself.
                        GroupEntry tmpGc = new GroupEntry(gc.groupId,
                                gc.groupName, gc.groupNum, null,
                                gc.groupType);

                        // Login is checked again for each entry, so after a logout partway
                        // through, the remaining groups are skipped while the loop runs to its
                        // end.
                        boolean hasloginSuccess = valvotorManager.getLoginState();
                        Log.d(TAG, "--hasloginSuccess:" + hasloginSuccess);
                        if (hasloginSuccess) {
                            // joinchatroom only posts; the rooms are joined later on the handler
                            // thread, in list order.
                            getInstance().joinchatroom(tmpGc);
                        }

                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            // The result is TRUE in every case; onPostExecute does not depend on it.
            doJoin();
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "onPostExecute");
            // onPostExecute()方法在doInBackground()方法执行后被调用。这个方法在UI Thread执行
            super.onPostExecute(result);

            // Once cleared, groups must be queued again before the next doJoinMCURoom can join
            // them.
            resetgroupListForJoinChatRoom();
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
            // onPreExecute()方法在execute()被调用后立即执行，一般用来在执行后台任务前做一些UI操作
        }
    }

}
