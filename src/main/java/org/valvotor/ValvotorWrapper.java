/*
 * Connects a native messaging client to the app: public methods forward login, file transfer,
 * text, read-confirm and chat-room requests to native_* calls, and results come back as
 * string-tagged events. postEventFromNative maps each tag to a MESSAGE_* code, packs the fields
 * into an EventInfo and queues it; MessageEventHandler then reports it to valvotorManager.
 * sendFile and the handler share uncompletedSendFiles: sendFile adds an entry before each native
 * send, and the handler removes it when that send's result arrives, or reports every pending entry
 * with code -9 when a login event carries -9. An instance must be built first, because
 * postEventFromNative drops events while no handler exists.
 */
package org.valvotor;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvolio.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the native valvotor client. Events from native code come in through postEventFromNative
 * and are handled on one HandlerThread. The static fields below are shared by whichever instance
 * was built last.
 */
public class ValvotorWrapper {

  private static final String TAG = "valvotorWrapper";

  /**
   * Listener type that setEventListener stores.
   */
  interface EventCallback {
    void onEventArrived(final EventInfo info);
  }

  /**
   * Values of Message.what; postEventFromNative maps the string tags below onto them.
   */
  public static final int MESSAGE_TEXT = 0;
  public static final int MESSAGE_LOGIN = 1;
  public static final int MESSAGE_SEND_FILE = 2;
  public static final int MESSAGE_FROM_FILE = 3;
  public static final int MESSAGE_ACCEPT_FILE = 4;
  public static final int MESSAGE_SAVE_FILE_PATH = 5;
  public static final int MESSAGE_RECV_FILE_PATH = 6;
  public static final int MESSAGE_GET_FILE = 7;
  public static final int MESSAGE_LOGOUT = 8;
  public static final int MESSAGE_PING = 9;
  public static final int MESSAGE_DOWNLOAD_PROGRESS = 10;
  public static final int MESSAGE_VERSION = 11;
  public static final int MESSAGE_RECV_FILE_HTTP = 12;
  public static final int MESSAGE_SUPPORT_RECEIPTS_RESULT = 13;
  public static final int MESSAGE_RECV_RECEIPTS = 14;
  public static final int MESSAGE_SUPPORT_READ_CONFIRM_RESULT = 15;
  public static final int MESSAGE_BROADCAST_TEXT = 16;
  public static final int MESSAGE_BROADCAST_RECV_FILE_HTTP = 17;
  public static final int MESSAGE_REPORT_GATHER_TASK = 18;
  public static final int MESSAGE_CANCEL_GATHER_TASK = 19;

  /**
   * Result codes. The dispatch compares errCode with SUCCESS; the codes -9 and -3 it also tests
   * are written as literals.
   */
  public static final int GLOBAL_ERROR = 9;
  public static final int SUCCESS = 0;
  public static final int PARA_ERROR = 1;
  public static final int INIT_FAILURE = 2;
  public static final int SERVER_NOT_SUPPORT = 3;
  public static final int NEGOTIATION_FAILURE = 4;
  public static final int PORT_ERROR = 5;
  public static final int TIMEOUT = 6;
  public static final int WRONG_NAME_OR_PASSWORD = 7;
  public static final int SERVER_ERROR = 8;

  private static final int MEDIA_TYPE_FILE = 1;
  private static final int MEDIA_TYPE_VIDEO = 2;
  private static final int MEDIA_TYPE_PICTURE = 3;

  /**
   * Tags that native code passes as the type argument; they are compared case-sensitively with
   * equals.
   */
  public static final String MESSAGE_TYPE_TEXT = "text";
  public static final String MESSAGE_TYPE_LOGIN = "login";
  public static final String MESSAGE_TYPE_SEND_FILE = "sendFile";
  public static final String MESSAGE_TYPE_FROM_FILE = "fromFilePath";
  public static final String MESSAGE_TYPE_ACCEPT_FILE = "newComingFile";
  public static final String MESSAGE_TYPE_SAVE_FILE_PATH = "saveFilePath";
  public static final String MESSAGE_TYPE_RECV_FILE_PATH = "recvFilepath";
  public static final String MESSAGE_TYPE_GET_FILE = "getFile";
  public static final String MESSAGE_TYPE_PING = "ping";
  public static final String MESSAGE_TYPE_DOWNLOAD_PROGRESS = "downloading";
  public static final String MESSAGE_TYPE_SEND_FAIL = "sendMsgFail";
  public static final String MESSAGE_TYPE_GET_VERSION = "GET_VERSION";
  public static final String MESSAGE_TYPE_GET_VERSION_FILE = "GET_VERSION_FILE";
  public static final String MESSAGE_TYPE_RECV_FILE_HTTP = "recvFileHttp";
  public static final String MESSAGE_TYPE_SUPPORT_RECEIPTS_RESULT = "canSupportReceipts";
  public static final String MESSAGE_TYPE_RECV_RECEIPTS = "recvReceipts";
  public static final String MESSAGE_TYPE_SUPPORT_READ_CONFIRM_RESULT = "canSupportReadConfirm";
  public static final String MESSAGE_TYPE_BROADCAST_TEXT = "Broadcasttext";
  public static final String MESSAGE_TYPE_BROADCAST_RECV_FILE_HTTP = "recvBroadcastFileHttp";
  public static final String MESSAGE_TYPE_REPORT_GATHER_TASK = "reportGatherTask";
  public static final String MESSAGE_TYPE_CANCEL_GATHER_TASK = "cancelGatherTask";

  /**
   * Static, so each setEventListener call replaces the listener for every instance.
   */
  private static EventCallback mCbListener;
  private static ValvotorWrapper instance;
  /**
   * Assigned by the constructor; until then postEventFromNative logs and drops each event.
   */
  private static MessageEventHandler mHandler;
  /**
   * Maps a save path to the message id given to recvFile; a second download to the same path
   * overwrites the entry.
   */
  private static Map<String, Integer> downloadingFiles = null;
  /**
   * Message id to send details for sends still waiting for a result. It is a synchronized map
   * because sendFile and the handler thread both change it.
   */
  private static volatile Map<String, SendFileInfo> uncompletedSendFiles = null;

  /**
   * Runs every native event on the looper it was built with. Each report to valvotorManager
   * happens there, one event at a time, in arrival order.
   */
  static class MessageEventHandler extends Handler {

    private static final String TAG = "MessageEventHandler";
    private ValvotorWrapper mJingle;
    private String mFilePath = null;
    private String mFileID = null;
    private String fileServer;
    private SendFileInfo mSendFileInfo;

    public MessageEventHandler(Looper looper) {
      super(looper);
    }

    /**
     * Uses Handler's no-argument constructor, which binds to the calling thread's looper and
     * throws if that thread has none.
     */
    public MessageEventHandler(ValvotorWrapper wrapper) {
      this.mJingle = wrapper;
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and follows links, then checks the
     * prefix. With folder /sdcard/eChat, "a.txt" gives /sdcard/eChat/a.txt and passes, "../x"
     * gives /sdcard/x and fails. The added separator keeps a sibling such as /sdcard/eChatX/a from
     * matching. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
      try {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
      } catch (IOException e) {
        Log.d(TAG, "cannot resolve path: " + e.getLocalizedMessage());
        return false;
      }
    }

    @Override
    public void handleMessage(Message msg) {
      // Each message carries the EventInfo built in postEventFromNative; most cases dereference
      // it.
      EventInfo info = (EventInfo) msg.obj;
      Log.d(TAG, "--rkt-- recv ValvotorWrapper msg:" + msg.what);
      switch (msg.what) {
        case MESSAGE_TEXT:
          Log.d(TAG, "--rkt-- recv MESSAGE_TEXT: " + info.text);
          valvotorManager.getInstance().reportJingleTextRecv(info);
          break;
        case MESSAGE_LOGIN:
          Log.d(TAG, "--rkt-- recv MESSAGE_LOGIN errcode:" + info.errCode);
          // A successful login marks the session active and then joins the MCU room, in that
          // order.
          if (info.errCode == SUCCESS) {
            valvotorManager.getInstance().setLoginState(true);
            valvotorManager.getInstance().doJoinMCURoom();
            Log.d(TAG,
                "strMsgid" + info.msgId + ",uncompletedSendFiles size:"
                    + uncompletedSendFiles.size());
          } else if (info.errCode == -9) {
            // Iterating a Collections.synchronizedMap must hold its lock, so sendFile cannot add
            // an entry mid-loop. Each pending send is reported as a finished upload with errCode
            // -9, then the map is cleared and the native side is released.
            synchronized (uncompletedSendFiles) {
              for (Map.Entry<String, SendFileInfo> entry :
                  uncompletedSendFiles.entrySet()) {
                Log.d("ResendEventHandler", "msgId :" + entry.getKey());
                SendFileInfo sendFileInfo = entry.getValue();
                EventInfo smsEventInfo = new EventInfo();
                smsEventInfo.msgId = sendFileInfo.strMsgid;
                smsEventInfo.chatType = sendFileInfo.strDesUType;
                smsEventInfo.fromJid = sendFileInfo.strFromName;
                smsEventInfo.uerJid = sendFileInfo.strDesJID;
                smsEventInfo.fileInfo.sendFileName = sendFileInfo.strFileName;
                smsEventInfo.errCode = -9;
                Log.d(TAG,
                    "msgId:" + smsEventInfo.msgId + ",chatType:" + smsEventInfo.chatType + ",fromJid:"
                        + smsEventInfo.fromJid + ",userJid:" + smsEventInfo.uerJid + ",toJID:"
                        + sendFileInfo.strToJID + ", errCode:" + smsEventInfo.errCode);
                valvotorManager.getInstance().reportJingleUploadFileComplete(smsEventInfo);
              }
              uncompletedSendFiles.clear();
            }
            valvotorManager.getInstance().setLoginState(false);
            Log.d(TAG, "--bql-- recv MESSAGE_LOGOUT,release the resource");
            ValvotorWrapper.getInstance().release();
          } else {
            // Any other failure code only marks the session logged out; pending sends stay in the
            // map.
            valvotorManager.getInstance().setLoginState(false);
          }
          break;
        case MESSAGE_SEND_FILE:
          // The send has a result, so it leaves the pending map whatever its errCode; an unknown
          // id is a no-op.
          uncompletedSendFiles.remove(info.msgId);
          Log.d(TAG,
              "strMsgid" + info.msgId + ",uncompletedSendFiles size:"
                  + uncompletedSendFiles.size());
          Log.d(TAG, " info.fileInfo.desJid " + info.fileInfo.desJid);
          // desJid must not be null here. Both branches report the upload the same way.
          if (info.fileInfo.desJid.equals("fileserver")) {
            if (info.errCode == SUCCESS) {
            }
            valvotorManager.getInstance().reportJingleUploadFileComplete(info);
          } else {
            valvotorManager.getInstance().reportJingleUploadFileComplete(info);
          }
          break;
        case MESSAGE_FROM_FILE:
          Log.d(TAG, "received the file path from file server");
          break;
        case MESSAGE_ACCEPT_FILE:
          Log.d(TAG, "new coming file msgId=" + info.msgId);
          Log.d(TAG, " fromJid:" + info.fromJid + ", " + info.text
              + ", info.fileInfo.fileId:" + info.fileInfo.fileId + ",info.fileInfo.saveFileName: "
              + info.fileInfo.saveFileName + ", info.fileInfo.sendFileName:"
              + info.fileInfo.sendFileName);
          // mkdir creates only the last level, so the parent storage directory must already exist.
          File qsFolder = new File(Environment.getExternalStorageDirectory().getPath()
              + File.separator + "eChat");
          if (!qsFolder.exists()) {
            qsFolder.mkdir();
          }

          // For a version file the sender's name is used as the save name, so later checks and the
          // delete work on that name.
          if (info.msgId.equals(MESSAGE_TYPE_GET_VERSION_FILE)) {
            info.fileInfo.saveFileName = info.fileInfo.sendFileName;
          }

          String savePath = Environment.getExternalStorageDirectory().getPath()
              + File.separator + "eChat" + File.separator + info.fileInfo.saveFileName;
          // Rejects a name that would resolve outside eChat; the file is then not accepted and no
          // report is made.
          if (!isInsideFolder(qsFolder, new File(savePath))) {
            Log.w(TAG, "file name outside eChat folder: " + info.fileInfo.saveFileName);
            break;
          }

          if (info.msgId.equals(MESSAGE_TYPE_GET_VERSION_FILE)) {
            // 判断如果已经存在当前文件则删除后重新接收
            File versionFile = new File(savePath);
            if (versionFile.exists()) {
              versionFile.delete();
            }
          }

          // The file id, not the message id, goes in as the first argument; the result code is not
          // checked.
          ValvotorWrapper.getInstance().acceptFile(info.fileInfo.fileId, savePath);
          break;

        case MESSAGE_SAVE_FILE_PATH:
          // Version downloads take their own report path. The save name is set to the sender's
          // name again because this is a separate event from the accept.
          if (!info.msgId.equals(MESSAGE_TYPE_GET_VERSION_FILE)) {
            valvotorManager.getInstance().reportJingleDownloadCompleted(info);
          } else {
            info.fileInfo.saveFileName = info.fileInfo.sendFileName;
            valvotorManager.getInstance().reportJingleGetVersionFile(info);
          }
          break;
        case MESSAGE_RECV_FILE_PATH:
          Log.d(TAG, "--rkt-- recv MESSAGE_RECV_FILE_PATH: " + info.text);
          Log.d(TAG, "--rkt-- jid:" + info.fromJid + " info.fileInfo.saveFileName:" + info.fileInfo.saveFileName + "info.fileInfo.sendFileName:" + info.fileInfo.sendFileName);
          valvotorManager.getInstance().reportJingleFileRecv(info);
          break;
        case MESSAGE_PING:
          Log.d(TAG, "get the ping at " + System.currentTimeMillis());
          // Reports the time the handler ran, not a time sent by native code.
          valvotorManager.getInstance().reportJingleSetPing(System.currentTimeMillis());
          break;
        case MESSAGE_DOWNLOAD_PROGRESS:
          valvotorManager.getInstance().reportJingleDownloadProgress(info);
          break;
        case MESSAGE_VERSION:
          valvotorManager.getInstance().reportJingleGetVersion(info);
          break;
        case MESSAGE_RECV_FILE_HTTP:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_RECV_FILE_HTTP");
          valvotorManager.getInstance().reportJingleHttpFileRecv(info);
          break;
        case MESSAGE_SUPPORT_RECEIPTS_RESULT:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_SUPPORT_RECEIPTS_RESULT--errcode:" +
              info.errCode);
          // Only SUCCESS and -3 change the state; any other code leaves the previous value.
          if (info.errCode == SUCCESS) {
            valvotorManager.getInstance().setMMSupportReceiptsState(true);
          } else if (info.errCode == -3) {
            valvotorManager.getInstance().setMMSupportReceiptsState(false);
          }
          break;
        case MESSAGE_RECV_RECEIPTS:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_RECV_RECEIPTS,info.msgId:" + info.msgId);
          break;
        case MESSAGE_SUPPORT_READ_CONFIRM_RESULT:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_SUPPORT_READ_CONFIRM_RESULT");
          if (info.errCode == SUCCESS) {
            valvotorManager.getInstance().setMMSupportReadConfirmState(true);
          } else if (info.errCode == -3) {
            valvotorManager.getInstance().setMMSupportReadConfirmState(false);
          }
          break;
        case MESSAGE_BROADCAST_TEXT:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_BROADCAST_TEXT");
          // Broadcast events are dropped when DeviceInfo reports isGh65.
          if (!DeviceInfo.getInstance().isGh65()) {
            valvotorManager.getInstance().reportJingleBroadcastTextRecv(info);
          }
          break;
        case MESSAGE_BROADCAST_RECV_FILE_HTTP:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_BROADCAST_RECV_FILE_HTTP");
          if (!DeviceInfo.getInstance().isGh65()) {
            valvotorManager.getInstance().reportJingleBroadcastHttpFileRecv(info);
          }
          break;
        case MESSAGE_REPORT_GATHER_TASK:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_REPORT_GATHER_TASK");
          valvotorManager.getInstance().reportJingleGatherTaskReport(info);
          break;

        case MESSAGE_CANCEL_GATHER_TASK:
          Log.d(TAG, "--ValvotorWrapper--mHandler--MESSAGE_CANCEL_GATHER_TASK");
          valvotorManager.getInstance().reportJingleGatherTaskCancel(info);
          break;
        // Codes with no case, such as MESSAGE_GET_FILE and MESSAGE_LOGOUT, are ignored.
        default:
          break;
      }
    }
  }

  private ValvotorWrapper() {
    // getLooper returns null if the thread is not alive, so start must come before it. Each new
    // instance gets its own thread and replaces the static handler and both maps.
    HandlerThread handlerThread = new HandlerThread("event handler");
    handlerThread.start(); // 必须先start
    mHandler = new MessageEventHandler(handlerThread.getLooper());
    downloadingFiles = new HashMap<String, Integer>();
    uncompletedSendFiles = Collections.synchronizedMap(new HashMap<String, SendFileInfo>());
  }

  /**
   * Synchronized on the class, so concurrent first calls build only one instance; a later call
   * logs and returns the existing one.
   */
  public static final synchronized ValvotorWrapper createAndStart() {
    if (instance != null) {
      Log.e(TAG, "valvotorManager is already created!");
    } else {
      instance = new ValvotorWrapper();
    }
    return instance;
  }

  /**
   * Builds the instance lazily without taking the class lock. The handler uses it for acceptFile
   * and release.
   */
  public static ValvotorWrapper getInstance() {
    if (instance == null) {
      instance = new ValvotorWrapper();
    }
    return instance;
  }

  public void setEventListener(final EventCallback listener) {
    mCbListener = listener;
  }

  /**
   * Drops queued events before quitting the looper, then releases native resources. After this,
   * mHandler still points at the stopped handler, so sendMessage returns false until a new
   * instance is built.
   */
  public void dispose() {
    mHandler.removeCallbacksAndMessages(null);
    mHandler.getLooper().quit();
    release();
    instance = null;
  }

  public int login(final LoginInfo loginInfo) {
    return native_login(loginInfo);
  }

  public void refreshRegister(final LoginInfo loginInfo) {
    native_refreshRegister(loginInfo);
  }

  /**
   * The entry goes in before the native call, so a result event that arrives while native_sendFile
   * runs can find and remove it. A repeated strMsgid replaces the earlier entry.
   */
  public String sendFile(final SendFileInfo info) {
    // sendFile msg
    uncompletedSendFiles.put(info.strMsgid, info);
    Log.d(TAG, "strMsgid" + info.strMsgid + ",uncompletedSendFiles size:"
        + uncompletedSendFiles.size());
    return native_sendFile(info);
  }

  /**
   * Records the save path before starting the native download; downloadingFiles is a plain
   * HashMap.
   */
  public String recvFile(final RecvFileInfo info, int msgId) {
    Log.d(TAG, "I want to recvFile " + info.strSaveFilePath +
        " and the MsgId is:" + msgId);
    downloadingFiles.put(info.strSaveFilePath, msgId);
    return native_recvFile(info);
  }

  public void logout() {
    native_logout();
  }

  public int acceptFile(String msgId, String strSavePath) {
    return native_acceptFile(msgId, strSavePath);
  }

  public void sendText(final MessageInfo info) {
    Log.d(TAG, "--sendText:" + info.strMsgId);
    native_sendText(info);
  }

  public int httpSendFile(final HttpSendFileInfo info) {
    Log.d(TAG, "--mira--httpSendFile:" + info.strMsgid);
    return native_http_sendFile(info);
  }

  public int joinchatroot(String uid, String nickName, String groupId) {
    Log.d(TAG, "--joinchatroot--uid:" + uid + "--name:" + nickName + "--groupID:" + groupId);
    return native_join_chat_room(uid, nickName, groupId);
  }

  public int leavechatroot(String uid, String nickName, String groupId) {
    Log.d(TAG, "--leavechatroot--uid:" + uid + "--name:" + nickName + "--groupID:" + groupId);
    return native_leave_chat_room(uid, nickName, groupId);
  }

  public void sendReplyReadConfirm(MessageInfo info) {
    Log.d(TAG, "--mira--sendReplyReadConfirm:" + info.strMsgId);
    native_sendReplyReadConfirm(info);
  }

  /**
   * Uses the same native receive call as recvFile but records nothing in downloadingFiles and
   * discards the returned string.
   */
  public void getVersionFile(RecvFileInfo info) {
    Log.d(TAG, "get version file");
    native_recvFile(info);
  }

  /**
   * Whole seconds since the epoch, truncated to int: 1700000000123 ms gives 1700000000.
   */
  public int getCurrentTime() {
    int ts = (int) (System.currentTimeMillis() / 1000);
    Log.d(TAG, "getCurrentTime: " + ts);
    return ts;
  }

  private native void native_release();

  /**
   * Called by dispose and by the handler when a login event carries -9.
   */
  public void release() {
    Log.d(TAG, "--bql-- waiting for resouce release");
    native_release();
  }

  private native int native_login(LoginInfo loginInfo);

  private native int native_setFilePortRange(int min, int max);

  private native void native_logout();

  private native void native_refreshRegister(LoginInfo loginInfo);

  private native String native_sendFile(SendFileInfo info);

  private native int native_sendText(final MessageInfo info);

  private native String native_recvFile(RecvFileInfo info);

  private native int native_acceptFile(String msgId, String strSavePath);

  private native int native_http_sendFile(final HttpSendFileInfo info);

  private native int native_join_chat_room(String uid, String nick, String groupID);

  private native int native_leave_chat_room(String uid, String nick, String groupID);

  private native int native_sendReplyReadConfirm(final MessageInfo info);

  /**
   * May be called from any thread. It only builds an EventInfo and queues it, so all reporting
   * happens on the handler thread. The numeric fields arrive as strings and are parsed here.
   */
  public static void postEventFromNative(String errCode, String fromJid,
      String uerJid,
      String type, String text_type, byte[] text, String fileId,
      String desJid,
      String sendFileName, String saveFileName, String fileSize,
      String progressSize,
      String msgId, String ifNeedReplyReadConfirm, String heading, byte[] broadcastText,
      String broadcastTime,
      String defenceId, String DefenceName, String taskStartTime, String taskStopTime) {

    EventInfo eventInfo = new EventInfo();
    try {
      // A null or non-numeric errCode makes parseInt throw; the error is logged and errCode keeps
      // the value EventInfo gave it.
      eventInfo.errCode = Integer.parseInt(errCode);
    } catch (NumberFormatException e) {
      Log.d(TAG, e.getLocalizedMessage() + " and the errCode is" + errCode);
    }
    eventInfo.fromJid = fromJid;
    eventInfo.msgType = text_type;
    // text must not be null; the bytes are decoded with the platform default charset.
    eventInfo.text = new String(text);
    eventInfo.uerJid = uerJid;
    eventInfo.chatType = type;
    eventInfo.msgId = msgId;
    eventInfo.IfNeedReplyReadConfirm = ifNeedReplyReadConfirm;
    eventInfo.fileInfo.desJid = desJid;
    eventInfo.fileInfo.saveFileName = saveFileName;
    eventInfo.fileInfo.sendFileName = sendFileName;
    eventInfo.fileInfo.fileId = fileId;

    eventInfo.broadcastInfo.heading = heading;
    // Decoded the same way as text, so broadcastText must not be null either.
    eventInfo.broadcastInfo.broadcastText = new String(broadcastText);
    eventInfo.broadcastInfo.broadcastTime = broadcastTime;

    eventInfo.gatherTask.defenseId = defenceId;
    eventInfo.gatherTask.defenseName = DefenceName;
    eventInfo.gatherTask.taskStartTime = taskStartTime;
    eventInfo.gatherTask.taskStopTime = taskStopTime;
    try {
      // fileSize and progressSize are parsed on their own, so a bad value in one leaves the other
      // parsed.
      eventInfo.fileInfo.fileSize = Long.parseLong(fileSize);
    } catch (NumberFormatException e) {
      Log.d(TAG, e.getLocalizedMessage() + " and the fileSize is" + fileSize);
    }
    try {
      eventInfo.fileInfo.progressSize = Long.parseLong(progressSize);
    } catch (NumberFormatException e) {
      Log.d(TAG, e.getLocalizedMessage() + " and the progressSize is" + progressSize);
    }

    Log.d(TAG, "kenji postEventFromNative  msgType:" + eventInfo.msgType + ", msgId:"
        + eventInfo.msgId
        + ", errCode:" + errCode
        + ", progressSize:" + progressSize
        + ",userJid:" + eventInfo.uerJid
        + ",fromJid:" + eventInfo.fromJid
        + ",IfNeedReplyReadConfirm:" + ifNeedReplyReadConfirm);
    Log.d(TAG,
        "heading:" + heading + ",broadcastText:" + eventInfo.broadcastInfo.broadcastText +
            ",broadcastTime: " + broadcastTime);
    Log.d(TAG, "defenceId:" + defenceId + ",defenceName:" + DefenceName +
        ",taskStartTime:" + taskStartTime + ",taskStopTime:" + taskStopTime);
    // A msgType matching no tag is handled as text.
    int msgType = MESSAGE_TEXT;
    // Only the text branch also looks at msgId: type "text" with msgId "GET_VERSION" becomes
    // MESSAGE_VERSION (11). Tags with no branch, such as "sendMsgFail" or "getFile", keep
    // MESSAGE_TEXT.
    if (MESSAGE_TYPE_TEXT.equals(eventInfo.msgType)) {
      msgType = MESSAGE_TEXT;
      if (MESSAGE_TYPE_GET_VERSION.equals(eventInfo.msgId)) {
        msgType = MESSAGE_VERSION;
      }
    } else if (MESSAGE_TYPE_LOGIN.equals(eventInfo.msgType)) {
      msgType = MESSAGE_LOGIN;
    } else if (MESSAGE_TYPE_ACCEPT_FILE.equals(eventInfo.msgType)) {
      msgType = MESSAGE_ACCEPT_FILE;
    } else if (MESSAGE_TYPE_SEND_FILE.equals(eventInfo.msgType)) {
      msgType = MESSAGE_SEND_FILE;
    } else if (MESSAGE_TYPE_FROM_FILE.equals(eventInfo.msgType)) {
      msgType = MESSAGE_FROM_FILE;
    } else if (MESSAGE_TYPE_SAVE_FILE_PATH.equals(eventInfo.msgType)) {
      msgType = MESSAGE_SAVE_FILE_PATH;
    } else if (MESSAGE_TYPE_RECV_FILE_PATH.equals(eventInfo.msgType)) {
      msgType = MESSAGE_RECV_FILE_PATH;
    } else if (MESSAGE_TYPE_PING.equals(eventInfo.msgType)) {
      msgType = MESSAGE_PING;
    } else if (MESSAGE_TYPE_DOWNLOAD_PROGRESS.equals(eventInfo.msgType)) {
      msgType = MESSAGE_DOWNLOAD_PROGRESS;
    } else if (MESSAGE_TYPE_RECV_FILE_HTTP.equals(eventInfo.msgType)) {
      Log.d(TAG, "--ValvotorWrapper--recvFileHttp");
      msgType = MESSAGE_RECV_FILE_HTTP;
    } else if (MESSAGE_TYPE_SUPPORT_RECEIPTS_RESULT.equals(eventInfo.msgType)) {
      msgType = MESSAGE_SUPPORT_RECEIPTS_RESULT;
    } else if (MESSAGE_TYPE_RECV_RECEIPTS.equals(eventInfo.msgType)) {
      msgType = MESSAGE_RECV_RECEIPTS;
    } else if (MESSAGE_TYPE_SUPPORT_READ_CONFIRM_RESULT.equals(eventInfo.msgType)) {
      msgType = MESSAGE_SUPPORT_READ_CONFIRM_RESULT;
    } else if (MESSAGE_TYPE_BROADCAST_TEXT.equals(eventInfo.msgType)) {
      msgType = MESSAGE_BROADCAST_TEXT;
    } else if (MESSAGE_TYPE_BROADCAST_RECV_FILE_HTTP.equals(eventInfo.msgType)) {
      msgType = MESSAGE_BROADCAST_RECV_FILE_HTTP;
    } else if (MESSAGE_TYPE_REPORT_GATHER_TASK.equals(eventInfo.msgType)) {
      msgType = MESSAGE_REPORT_GATHER_TASK;
    } else if (MESSAGE_TYPE_CANCEL_GATHER_TASK.equals(eventInfo.msgType)) {
      msgType = MESSAGE_CANCEL_GATHER_TASK;
    }

    // Events that arrive before any instance exists are logged and lost.
    if (mHandler == null) {
      Log.d(TAG, "mHandler is null");
      return;
    }
    Message msg = new Message();
    msg.what = msgType;
    msg.obj = eventInfo;
    // sendMessage returns false once the looper has quit, for example after dispose; the event is
    // then lost and only the log shows it.
    boolean result = mHandler.sendMessage(msg);
    Log.d(TAG, "mHandler what:" + msg.what + ", send msg return " + result + ", msg info "
        + eventInfo.text);
  }

}
