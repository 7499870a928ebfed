/*
 * Turns messaging-system events into stored chat messages, file downloads and progress callbacks.
 * init registers both the lazily built singleton and a second instance on a recvmmMsg
 * HandlerThread with the GotaSystem. Each event's AsyncResult carries an EventInfo, which
 * doMessageHandler sorts by what, chat type and file name before calling MessageHelper,
 * GotaSystem.recvFile or GatherTaskInfoManager. A received video is requested as its .jpg
 * thumbnail and remembered in a static map, so the completion can be matched back to the .mp4
 * name. Download progress reaches listeners keyed by message id, and unInit ends the thread until
 * the next init.
 */
package com.minotia.main.message;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.minotia.MinotiaApp;
import com.minotia.common.CommonUtils;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.StorageUtil;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.gather.GatherTaskInfoManager;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.valvotor.EventInfo;
import org.valvotor.RecvFileInfo;

public class MessageReceiver extends Handler {
    /**
     * MSG_BASE and MSG_BASE_END bound the inclusive range of what values that handleMessage
     * accepts; every handled case lies between them.
     */
    public static final int MSG_BASE = 0X30;

    public static final int MSG_TEXT_RECV = 0x31;
    public static final int MSG_FILE_RECV = 0x32;
    public static final int MSG_FILE_DOWNING = 0x33;
    public static final int MSG_FILE_DOWNED = 0x34;
    public static final int MSG_FILE_UPLOAD = 0x35;
    public static final int MSG_HTTP_FILE_RECV = 0x36;
    public static final int MSG_SEND_FAIL = 0x37;
    public static final int MSG_BROADCAST_TEXT_RECV = 0x38;
    public static final int MSG_BROADCAST_HTTP_FILE_RECV = 0x39;

    public static final int MSG_GATHER_TASK_REPORT = 0X3A;
    public static final int MSG_GATHER_TASK_CANCEL = 0X3B;

    public static final int MSG_BASE_END = 0x3C;

    public static final String TAG = "MessageReceiver";
    public static final boolean DEBUG = true;

    private GotaSystem mGotaSystem;
    /**
     * In the singleton, this is the Handler bound to the recvmmMsg thread; in that second instance
     * itself, it stays null.
     */
    private MessageReceiver mHandler = null;
    /**
     * All access goes through the synchronized listener methods at the end of the class.
     */
    private SparseArray<UpdateProgressListener> mUpdateProgress;// msgId -> listener

    // maybe conflict, save jpg file name
    private static Map<String, Boolean> mDownVideos = null;

    /**
     * Runs once, through InnerClass. Its implicit Handler() super call binds the singleton to the
     * looper of the thread that first calls getInstance, so that thread must have a looper. It
     * then starts the recvmmMsg thread and wraps its looper in a second instance, mHandler.
     */
    private MessageReceiver() {
        // mDownVideos is static, so the handler-thread instance sees the map created here. It maps
        // a video's .jpg thumbnail save name to true until MSG_FILE_DOWNED consumes the entry.
        mDownVideos = new HashMap<String, Boolean>();
        mUpdateProgress = new SparseArray<UpdateProgressListener>();

        HandlerThread ht = new HandlerThread("recvmmMsg");
        ht.start();
        mHandler = new MessageReceiver(ht.getLooper());
    }

    private MessageReceiver(Looper looper) {
        super(looper);
    }

    public interface UpdateProgressListener {
        public void updateProgress(float ratio);

        public void updateDownedSize(int size, int total);
    }

    /**
     * Holder idiom: the JVM builds the singleton lazily and only once, on the first getInstance
     * call.
     */
    private static final class InnerClass {
        static MessageReceiver mReceiver = new MessageReceiver();
    }

    public static MessageReceiver getInstance() {
        return InnerClass.mReceiver;
    }

    /**
     * Seven events go to mHandler and run on recvmmMsg. Broadcast and gather-task events go to
     * this singleton and run on its own looper. Nothing is registered while mGotaSystem is null,
     * that is, before init.
     */
    private void registerGotaSystemEvent() {
        if (DEBUG)
            Log.d(TAG, " registerGotaSystemEvent ");

        if (mGotaSystem != null) {
            mGotaSystem.registerForMmsTextRecv(mHandler, MSG_TEXT_RECV, null);

            mGotaSystem.registerForMmsFileRecv(mHandler, MSG_FILE_RECV, null);

            mGotaSystem.registerForMmsFileDownloadProgress(mHandler, MSG_FILE_DOWNING, null);

            mGotaSystem.registerForMmsHttpFileRecv(mHandler, MSG_HTTP_FILE_RECV, null);

            mGotaSystem.registerForMmsFileDownloadCompleted(mHandler, MSG_FILE_DOWNED, null);

            mGotaSystem.registerForMmsFileUploadCompleted(mHandler, MSG_FILE_UPLOAD, null);

            mGotaSystem.registerForMmsMessageSendFail(mHandler, MSG_SEND_FAIL, null);

            mGotaSystem.registerForMmsBroadcastTextRecv(this, MSG_BROADCAST_TEXT_RECV, null);

            mGotaSystem.registerForMmsBroadcastHttpFileRecv(this,
                    MSG_BROADCAST_HTTP_FILE_RECV, null);

            mGotaSystem.registerForMmsGatherTaskReport(this, MSG_GATHER_TASK_REPORT, null);
            mGotaSystem.registerForMmsGatherTaskCancel(this, MSG_GATHER_TASK_CANCEL, null);

        }
    }

    /**
     * Must see the same mHandler that was registered, which is why unInit calls it before quitting
     * the looper.
     */
    private void unRegisterGotaSystemEvent() {
        if (DEBUG)
            Log.d(TAG, " unregisterGotaSystemEvent ");

        if (mGotaSystem != null) {
            mGotaSystem.unregisterForMmsTextRecv(mHandler);

            mGotaSystem.unregisterForMmsFileRecv(mHandler);

            mGotaSystem.unregisterForMmsFileDownloadProgress(mHandler);

            mGotaSystem.unregisterForMmsHttpFileRecv(mHandler);

            mGotaSystem.unregisterForMmsFileDownloadCompleted(mHandler);

            mGotaSystem.unregisterForMmsFileUploadCompleted(mHandler);

            mGotaSystem.unregisterForMmsMessageSendFail(mHandler);

            mGotaSystem.unregisterForMmsBroadcastTextRecv(this);

            mGotaSystem.unregisterForMmsBroadcastHttpFileRecv(this);

            mGotaSystem.unregisterForMmsGatherTaskReport(this);

            mGotaSystem.unregisterForMmsGatherTaskCancel(this);

        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Values outside 0x30..0x3C are left to the base Handler only.
        if (msg.what >= MSG_BASE && msg.what <= MSG_BASE_END) {
            doMessageHandler(msg);
        }
        super.handleMessage(msg);
    }

    private void doMessageHandler(Message msg) {
        if (DEBUG)
            Log.d(TAG, "doMessageHanlder " + msg.what);

        // Every event here must carry an AsyncResult whose userObj is an EventInfo; any other
        // payload fails these casts with ClassCastException.
        AsyncResult ar = (AsyncResult) msg.obj;
        EventInfo info = (EventInfo) ar.userObj;
        String fromJid = info.fromJid;
        if (DEBUG)
            Log.d(TAG, "from Jid " + fromJid + " toJid " + info.uerJid + " msgType "
                    + info.msgType + ",msgId:" + info.msgId + ",readconfirm:"
                    + info.IfNeedReplyReadConfirm + ",heading:" + info.broadcastInfo.heading
                    + ",broadcastTime:" + info.broadcastInfo.broadcastTime + ",broadcastText:"
                    + info.broadcastInfo.broadcastText);
        String cmmTargetName = null;
        // insertType is 2 for a direct chat. For group chat it is 3 when the group's number equals
        // the current group name (falling back to the work group number), else 1. Example: a group
        // found with number 8001 while the current group is 8001 gives 3.
        int insertType = 2;
        int messageType = 0;
        Map<Integer, Integer> insertResult = null;
        String number = CommonUtils.getLocalNumber();
        GroupContact groupInfo = null;

        if (info.chatType.equals("groupchat")) {
            cmmTargetName = CommonUtils.getCurrentGroupName();

            groupInfo = GroupDataProvider.getInstance().getGroupById(fromJid);
            if (groupInfo != null) {
                // When the group is known, its number replaces the JID, both for storage and for
                // the comparison below; an unknown group keeps the raw JID.
                fromJid = groupInfo.getNumber();
            }

            if (TextUtils.isEmpty(cmmTargetName)) {
                cmmTargetName = MessageHelper.getInstance()
                            .getWorkGroupNumber();
            }

            if (DEBUG)
                Log.d(TAG, " groupInfo " + groupInfo);
		
            if (fromJid.equals(cmmTargetName)) {
                insertType = 3;// at workgroup view
            } else {
                insertType = 1;
            }

        }

        switch (msg.what) {
        case MSG_TEXT_RECV: {
            if (DEBUG)
                Log.d(TAG, "--dxp-- recv MESSAGE_TEXT: " + info.text);
            String body = info.text;
            messageType = 0;
            if (info.errCode == 0)// 如果返回的错误代码为成功才插入到消息数据库中
                MessageHelper.getInstance().insertMessage(fromJid, body, messageType,
                        1, info.uerJid, info.chatType, number, insertType,
                        info.msgId, info.IfNeedReplyReadConfirm);

            else {
                if (DEBUG)
                    Log.d(TAG, "--njh-- update RecentMessage: " + info.msgId);
                MessageHelper.getInstance().removeMessage(1,
                        info.msgId);
            }
            break;
        }
        case MSG_FILE_RECV: {
            String path = "";
            RecvFileInfo recvFileInfo = null;

            // Without free space nothing is inserted and no download starts, so the event is
            // dropped.
            if (StorageUtil.hasFreeSpace()) {// enough size
                String serSaveName = info.fileInfo.saveFileName;
                String sendFileName = fileBaseName(info.fileInfo.sendFileName);
                String fileId = info.fileInfo.fileId;

                // The type comes from the lowercased server save name: .mp4 gives 5, an image
                // gives 1, .3gpp gives 2, and anything else gives 4.
                String lowerSaveName = serSaveName.toLowerCase();

                if (lowerSaveName.endsWith(".mp4")) {
                    messageType = 5;// video
                } else if (CommonUtils.isImageFile(lowerSaveName)) {
                    messageType = 1;// photo
                } else if (lowerSaveName.endsWith(".3gpp")) {
                    messageType = 2;// record
                } else {
                    messageType = 4;// file
                }

                // A msgId that is not a number, or is 0, leaves tempMsgId at 0. The id is then
                // taken from the value of the first entry that the insert returns.
                int tempMsgId = 0;
                try {
                    tempMsgId = Integer.parseInt(info.msgId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Generic files are only recorded here; no download is requested for them.
                if (messageType == 4) {
                    insertResult = MessageHelper
                            .getInstance()
                            .insertMessage(fromJid, StorageUtil.getAppFilePath(sendFileName),
                                    messageType, 1, info.uerJid,
                                    info.chatType, number, insertType, serSaveName, fileId);
                    if (tempMsgId == 0) {
                        tempMsgId = insertResult.entrySet().iterator().next().getValue();
                    }

                } else {
                    // the thumbnail of a video is received as a jpg file
                    if (messageType == 5) {
                        // Only the thumbnail is requested. Example: a/Clip.MP4 becomes a/Clip.jpg.
                        // sendFileName needs a dot as well, because lastIndexOf returning -1 makes
                        // substring throw.
                        serSaveName = serSaveName
                                .substring(0, serSaveName.lastIndexOf(".")) + ".jpg";
                        sendFileName = sendFileName.substring(0, sendFileName.lastIndexOf("."))
                                + ".jpg";
                    }
                    
                    if(DEBUG) Log.d(TAG, " msg file recv fromJid " + fromJid + " serSaveName " 
                            + serSaveName + " sendFileName " + sendFileName + " fileID " + fileId);
                    
                    path = StorageUtil.getAppFilePath(sendFileName);

                    // The stored row keeps the original save name from fileInfo, while the
                    // download below asks for the .jpg name.
                    insertResult = MessageHelper.getInstance().insertMessage(fromJid, path,
                            messageType, 1, info.uerJid, info.chatType,
                            number, insertType, info.fileInfo.saveFileName, fileId);
                    if (tempMsgId == 0) {
                        tempMsgId = insertResult.entrySet().iterator().next().getValue();
                    }
                    if (messageType == 5) {
                        // Marks the thumbnail so that MSG_FILE_DOWNED can swap the name back to
                        // .mp4 when this download finishes.
                        mDownVideos.put(serSaveName, true);
                    }

                    recvFileInfo = new RecvFileInfo("fileserver",
                            "fileserver", serSaveName, sendFileName, number,
                            info.fromUType, String.valueOf(tempMsgId), info.fileInfo.fileId);
                    if (mGotaSystem != null) {
                        mGotaSystem.recvFile(recvFileInfo, tempMsgId);
                    }
                }

                if (DEBUG)
                    Log.d(TAG, " MSG_FILE_RECV msgID " + tempMsgId);
            }

            break;
        }
        case MSG_FILE_DOWNING: {
        	int currProgreess = (int) info.fileInfo.progressSize;
        	int allSize = (int) info.fileInfo.fileSize;
            // Float division: 512 of 2048 gives 0.25, and a fileSize of 0 gives Infinity or NaN
            // rather than an exception. A non-empty msgId that is not numeric throws in
            // Integer.valueOf.
            float ratio = (float) currProgreess / allSize;
            if (!info.msgId.equals("")) {
                if(DEBUG) Log.d(TAG, "msg file downing ratio " + ratio + " msg id " + info.msgId);
                // listeners are registered on the singleton, not on the handler-thread instance
                getInstance().notifyUpdateProgressListener(Integer.valueOf(info.msgId), ratio);
            }
            break;
        }

        case MSG_FILE_DOWNED: {
            String serSaveName = info.fileInfo.saveFileName;
            String sendFileName = info.fileInfo.sendFileName;

            // A hit means the finished file was a video thumbnail. The save name is rewritten to
            // .mp4 and the entry removed, so each thumbnail is matched once. Example: x/v.jpg
            // becomes x/v.mp4.
            if (mDownVideos.get(sendFileName) != null && mDownVideos.get(sendFileName)) {
                if(DEBUG) Log.d(TAG, " we down video files ...");
                serSaveName = serSaveName.substring(0, serSaveName.lastIndexOf(".")) + ".mp4";
                mDownVideos.remove(sendFileName);
            }
            if(DEBUG) Log.d(TAG, " msg file downed " + info.msgId 
            		+ " saveFilePath " + serSaveName
            		+ " serverFileName " + sendFileName
            		+ " info " + info.errCode);
            if (info.errCode == 0) { 
                // Only the last path segment of the save name reaches getAppFilePath.
                String filePath = StorageUtil.getAppFilePath(fileBaseName(serSaveName));
                MessageHelper.getInstance().updateFileMessageDownloaded(
                        filePath, sendFileName,
                        Integer.valueOf(info.msgId));
            } else {
                MessageHelper.getInstance().removeMessage(
                        1,
                        info.msgId);
            }
            break;
        }
        case MSG_FILE_UPLOAD: {
            if(DEBUG) Log.d(TAG, " msg file upload fileName " + info.fileInfo.sendFileName
            		+ " info errCode " + info.errCode);
            if (info.errCode == 0) {
                MessageHelper.getInstance().removeMessage(2,
                        info.msgId);
            } else {
                MessageHelper.getInstance().removeMessage(1,
                        info.msgId);
            }
            break;
        }

        case MSG_HTTP_FILE_RECV: {
            String downFileId = info.fileInfo.fileId;
            String serverFileName = info.fileInfo.sendFileName;
            String serSaveName = info.fileInfo.saveFileName;
            // Starts as a generic file; a parsed JSON body can raise it to location (11) or photo
            // (1).
            messageType = 4;

            if (info.text != null) 
            {
            	if(DEBUG)
                Log.d(TAG, "" + new Gson().toJson(info.text));
            	BodyMessage bodyMessage = BodyMessage.parse(info.text);
            	if (bodyMessage != null) {
            		if (bodyMessage.isLocationMsg()) {
            			messageType = 11;// location
            		} else if (bodyMessage.isPhotoMsg()) {
            			messageType = 1;
            		}
            	}
            }

                // Location messages are dropped entirely unless the device reports a Chinese
                // normal screen.
                if (messageType == 11 && !DeviceInfo.getInstance().isChineseNormalScreen()) {
                    if(DEBUG) Log.d(TAG, "recv location, not support return");
                    return;
                }

            // The extension checks run after the body: .mp4 always wins, an image name gives 1
            // only if the body set neither 11 nor 1, and a 3GPP name gives 2 otherwise. Example: a
            // location body with map.png stays 11, but with note.3gpp it becomes 2.
            if (serverFileName.toLowerCase().endsWith(".mp4")) {
                messageType = 5;
            } else if (messageType != 11
                    && messageType != 1
                    && CommonUtils.isImageFile(serverFileName)) {
                messageType = 1;

            } else if (CommonUtils.isThreeGppFile(serverFileName)) {
                messageType = 2;
            }

            String appFilePath = StorageUtil.getAppFilePath(fileBaseName(serverFileName));

            	
            // For location and photo messages, the stored body is the re-serialized JSON with
            // imgPath set to the local path. A body that yields no location or photo keeps the bare
            // path.
            if (messageType == 11) {
            	// Type 11 can only come from the body block above, so info.text is non-null here.
            	LocationMsg locationMsg = BodyMessage.parse(info.text).toLocation(); 
            	if (locationMsg != null) {
            		locationMsg.imgPath = appFilePath;
            		appFilePath = new BodyMessage(locationMsg).toString();
            	}
            } else if (messageType == 1) {
            	BodyMessage bodyMessage = BodyMessage.parse(info.text);
            	if (bodyMessage != null) {
            		PhotoMsg photoMsg = bodyMessage.toPhoto();
            		if (photoMsg != null) {
            			photoMsg.imgPath = appFilePath;
            			appFilePath = new BodyMessage(photoMsg).toString();
            		}
            	}
            }

            MessageHelper.getInstance().insertMessage(fromJid, appFilePath, messageType,
            		1, info.uerJid, info.chatType, number, insertType,
            		info.msgId, info.IfNeedReplyReadConfirm, serSaveName, downFileId);

            if(DEBUG) Log.d(TAG, "--MessageReveive--http file recv--jid:" + fromJid + "--body:" + appFilePath + "--downloadUrl:" + serSaveName
                    + "--fileId:" + downFileId + "--messageType1:" + messageType + "--info.uerJid:" + info.uerJid + "--info.chatType:" + info.chatType);
            break;
        }
        case MSG_SEND_FAIL: {
            if(DEBUG) Log.d(TAG, "MSG_SEND_FAIL--msgId:" + info.msgId);
            MessageHelper.getInstance().removeMessage(9, info.msgId);
            break;
        }
        case MSG_BROADCAST_TEXT_RECV: {
            if(DEBUG) Log.d(TAG, "MSG_BROADCAST_TEXT_RECV--broadcastText:" + info.broadcastInfo.broadcastText + "IfNeedReplyReadConfirm:" + info.IfNeedReplyReadConfirm);
            messageType = 19;// broadcast text
            String broadcastText = info.broadcastInfo.broadcastText;
            MessageHelper.getInstance().insertMessage(fromJid, broadcastText, messageType,
                    1, info.uerJid, info.chatType, number, insertType,
                    info.msgId, info.IfNeedReplyReadConfirm, info.broadcastInfo.heading,
                    info.broadcastInfo.broadcastTime, info.broadcastInfo.broadcastText);
            break;
        }
        case MSG_BROADCAST_HTTP_FILE_RECV: {
            if(DEBUG) Log.d(TAG, "MSG_BROADCAST_HTTP_FILE_RECV--msgId:" + info.broadcastInfo.heading + "IfNeedReplyReadConfirm:" + info.IfNeedReplyReadConfirm);
            String downFileId = info.fileInfo.fileId;
            String serverFileName = info.fileInfo.sendFileName;
            String serSaveName = info.fileInfo.saveFileName;
            messageType = 20;// broadcast photo

            // Only image files are accepted; any other broadcast file returns before anything is
            // stored.
            if (CommonUtils.isImageFile(serverFileName)) {
                messageType = 20;
            } else {
                if(DEBUG) Log.d(TAG, "broadcast file is not photo type,return");
                return;
            }

            // Unlike MSG_HTTP_FILE_RECV, the stored body is the server file name, not a local
            // path.
            MessageHelper.getInstance().insertMessageFull(fromJid, serverFileName, messageType,
                    1, info.uerJid, info.chatType, number, insertType,
                    info.msgId, info.IfNeedReplyReadConfirm, info.broadcastInfo.heading,
                    info.broadcastInfo.broadcastTime, info.broadcastInfo.broadcastText,
                    serSaveName, downFileId);

            if(DEBUG) Log.d(TAG, "--broadcast--http file recv--jid:" + fromJid + "--body:" + serverFileName + "--downloadUrl:" + serSaveName
                    + "--fileId:" + downFileId + "--messageType1:" + messageType + "--info.uerJid:" + info.uerJid
                    + "--heading:" + info.broadcastInfo.heading + "broadcastTime:" + info.broadcastInfo.broadcastTime);

            break;
        }
        case MSG_GATHER_TASK_REPORT: {
            String defenceId = info.gatherTask.defenseId;
            String defenceName = info.gatherTask.defenseName;
            String taskStartTime = info.gatherTask.taskStartTime;
            String taskStopTime = info.gatherTask.taskStopTime;
            if(DEBUG) Log.d(TAG, "MSG_GATHER_TASK_REPORT--defenceId:" + defenceId + ",defenceName:" + defenceName + ",taskStartTime:" + taskStartTime + ",taskStoptime:" + taskStopTime);
                if (!DeviceInfo.getInstance().isChineseNormalScreen()) {
                    Log.d(TAG, "recv gatherTask, return in non-Chinese languages ");
                    return;
                }
            GatherTaskInfoManager.getInstance().insertGatherTask(defenceId, defenceName, taskStartTime, taskStopTime);
            break;
        }
        case MSG_GATHER_TASK_CANCEL: {
            String defenceId = info.gatherTask.defenseId;
            if(DEBUG) Log.d(TAG, "MSG_GATHER_TASK_CANCEL--defenceId:" + defenceId + ",defenceName:" + info.gatherTask.defenseName);
            GatherTaskInfoManager.getInstance().isGatherTaskPresent(defenceId);
            break;
        }
        }
    }

    /**
     * Keeps only the final path segment through File.getName, so directory parts of received names
     * are dropped before getAppFilePath; a bare .. becomes an empty string. Example: ../../x.jpg
     * gives x.jpg, and null stays null.
     */
    private static String fileBaseName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        return "..".equals(base) ? "" : base;
    }

    /**
     * Must run before any event can arrive. The registration step at its end does nothing without
     * a GotaSystem.
     */
    public void init(Context host) {
        mGotaSystem = MinotiaApp.getGotaSystem();
        // After unInit the thread has ended; a later binding of the service starts a new one.
        if (!mHandler.getLooper().getThread().isAlive()) {
            HandlerThread ht = new HandlerThread("recvmmMsg");
            ht.start();
            mHandler = new MessageReceiver(ht.getLooper());
        }

        registerGotaSystemEvent();
    }

    /**
     * Ends the background thread; init starts a new one.
     */
    public void unInit() {
        // Unregistering comes first so that no new events are posted to a handler whose looper is
        // quitting; pending messages are removed before the quit.
        unRegisterGotaSystemEvent();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
    }

    /**
     * synchronized because callers write the map while recvmmMsg reads it. A second listener for
     * the same msgId replaces the first.
     */
    public synchronized void registUpdateProgressListener(UpdateProgressListener listener, int msgId) {
        mUpdateProgress.put(msgId, listener);
    }

    public synchronized void unregistUpdateProgressListener(int msgId) {
        mUpdateProgress.remove(msgId);
    }

    /**
     * The listener runs on the calling thread (recvmmMsg for download progress) while the
     * singleton's lock is held.
     */
    public synchronized void notifyUpdateProgressListener(int msgId, float ratio) {
        UpdateProgressListener listener = mUpdateProgress.get(msgId);
        if (listener != null) {
            listener.updateProgress(ratio);
        }
    }

    public synchronized void notifyUpdateProgressListener(int msgId, int currSize, int total) {
        UpdateProgressListener listener = mUpdateProgress.get(msgId);
        if (listener != null) {
            listener.updateDownedSize(currSize, total);
        }
    }
}
