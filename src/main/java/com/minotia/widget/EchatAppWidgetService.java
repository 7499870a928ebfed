/*
 * Keeps the widget's work-group selection and applies it. onCreate loads the group list and starts
 * a background thread that broadcasts a widget refresh every minute. It also listens for PREVIOUS
 * and NEXT broadcasts and for group-list changes from the Gota system and MessageDispatcher.
 * Selecting up or down moves workGroupIndex around the list. The chosen group is either applied at
 * once or first spoken aloud, then applied when speech finishes or a timeout fires.
 * messageHandler's message codes order the speak, timeout and apply steps, and isSpeaking marks
 * that window.
 */
package com.minotia.widget;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.common.CommonUtils;
import com.minotia.common.MessageDispatcher;
import com.minotia.main.call.CallController2;
import com.minotia.speaker.common.SpeakCallback;
import com.minotia.speaker.common.SpeakerManager;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.util.List;

/**
 * 
 * Description: 以下描述中的group指workgroup
 * 
 */
@SuppressLint("NewApi")
public class EchatAppWidgetService extends Service implements
        MessageDispatcher.MessageCallback {

    /**
     * Returns the instance set in onCreate; it is null before the service is created and after
     * onDestroy.
     */
    public static EchatAppWidgetService getInstance() {
        return instance;
    }

    /*****************************************************************
     * public & private methods
     *****************************************************************************/
    private void logDebug(String log) {
        Log.d("EchatAppWidgetService", log);
    }

    /**
     * The callback and the timeout message 1 both lead to setWorkGroup, so the group is applied
     * even if the speaker never calls onFinish.
     */
    private void speakGroupName(String name) {
        // 设置超时机制
        SpeakCallback speakCallback = new SpeakCallback() {

            @Override
            public void onStart() {
                logDebug("workgroup name speake start for e700");
            }

            @Override
            public void onError(String id) {
                logDebug("workgroup name speake error for e700");
            }

            @Override
            public void onFinish() {
                logDebug("workgroup name speake finished for e700");
                // Removing the timeout first keeps setWorkGroup from running a second time when
                // message 1 would fire later.
                messageHandler
                .removeMessages(1);
                isSpeaking = false;
                setWorkGroup();
            }
        };
        // Clears a timeout left by an earlier name, so it cannot apply the group mid-speech.
        messageHandler
        .removeMessages(1);
        SpeakerManager.getInstance().speakWithCallback(name, true,
                speakCallback);
        int speakTime = calculateSpeakTime(name);
        // The timeout allows the estimated speech time plus four seconds; a five-character name
        // gives 5 × 280 + 4000 = 5400 ms.
        messageHandler
        .sendEmptyMessageDelayed(
                1,
                speakTime + 4 * 1000);
    }

    private void registerGroupInfo() {
        if (null != MinotiaApp.getGotaSystem()) {
            // Group-info read results arrive at messageHandler as UPDATE_GROUP_READ. Nothing is
            // registered while the Gota system is unavailable, which is why the bind-success
            // broadcast registers again.
            MinotiaApp.getGotaSystem().registerForReadGroupInfo(
                    messageHandler, UPDATE_GROUP_READ,
                    null);
        }
    }

    private void unregisterGroupInfo() {
        if (null != MinotiaApp.getGotaSystem()) {
            MinotiaApp.getGotaSystem().unregisterForReadGroupInfo(
                    messageHandler);
        }
    }

    private void speakCurrentGroup() {
        // isSpeaking is set before the call-active check, so it already reads true during the 500
        // ms wait for message 2.
        isSpeaking = true;
        CallController2.getInstance().setAlarmVolume();
        // Needs a non-empty list and an index inside it; adjustWorkGroupIndex and the reload
        // handlers keep the index in range.
        GroupContact groupInfo = groupInfoList.get(workGroupIndex);
        if (null != groupInfo) {
            String name = groupInfo.getName();
            // During an active call the name is not spoken now but posted as message 2 half a
            // second later; the message 2 handler speaks it without checking the call again.
            if (CallController2.getInstance().isCallActive()) {
                Message msge = messageHandler.obtainMessage();
                msge.what = 2;
                msge.obj = name;
                messageHandler.sendMessageDelayed(msge, 500);
            } else {
                speakGroupName(name);
            }
        }
    }

    /**
     * Estimates speech length at 280 ms per character, so 10 characters give 2800 ms; null or
     * empty content gives 0.
     */
    public int calculateSpeakTime(String content) {
        int speakTime = 0;
        if (!TextUtils.isEmpty(content)) {
            int wordCount = content.length();
            logDebug("calculateSpeakTimeWithContent words=" + wordCount);
            speakTime = wordCount * 280;
        }
        return speakTime;
    }

    /**
     * Selects the previous work group; with needSpeak 1 its name is spoken
     * before it is applied, otherwise it is applied at once.
     */
    public void selectWorkGroupUp(int needSpeak) {
        if (groupInfoList == null || groupInfoList.isEmpty()) {
            return;
        }
        // Cancels a pending timeout and delayed speech from an earlier selection, so only the
        // newest group is spoken and applied.
        messageHandler
        .removeMessages(1);
        messageHandler.removeMessages(2);
        adjustWorkGroupIndex(-1);
        // With a single group, the index wraps back to 0 and nothing is applied.
        if (groupInfoList.size() <= 1) {
            Log.d("EchatAppWidgetService",
                    "selectWorkGroupUP one group not support set work group");
        } else {
            if (needSpeak == 1) {
                // Marks the widget as not yet showing the read group info and redraws it before
                // speaking; message UPDATE_INTERVAL_MSG then runs speakCurrentGroup on
                // messageHandler.
                EchatWidgetUpdater.workGroupInfoRead = false;
                Context context = MinotiaApp.getGlobalContext();
                EchatWidgetUpdater.getInstance().updateWidget(context,
                        AppWidgetManager.getInstance(context));
                messageHandler.sendEmptyMessage(UPDATE_INTERVAL_MSG);
            } else {
                setWorkGroup();
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 255:
            Log.d("EchatAppWidgetService",
                    "onReceive onWorkGroupChanged UPDATE_GROUP msg ");
            // Reloads the list and resets an out-of-range index to 0. It then points the index at
            // the group whose number matches the first fast-call contact and asks the widget to
            // redraw; if no group matches, the index is left as it is.
            groupInfoList = dataProvider.getAllGroups();
            PubDefine.ContactBase contact = dataProvider.getFirstFastCall();
            if (groupInfoList != null && workGroupIndex >= groupInfoList.size()) {
                workGroupIndex = 0;
            }
            if (contact != null && groupInfoList != null) {
                for (int index = 0; index < groupInfoList.size(); index++) {
                    if (TextUtils.equals(
                            groupInfoList.get(index).getNumber(),
                            contact.getNumber())) {
                        workGroupIndex = index;
                        updateWidget();
                        break;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    public String getSelectedGroupName() {
        // Relies on a non-empty list; the only range guarantee is the one kept on workGroupIndex.
        GroupContact groupInfo = groupInfoList.get(workGroupIndex);
        String name = null;
        if (null != groupInfo) {
            name = groupInfo.getName();
        }
        logDebug("getSelectedGroupName name=" + name);
        return name;
    }

    /**
     * Selects the next work group; with needSpeak 1 its name is spoken
     * before it is applied, otherwise it is applied at once.
     */
    public void selectWorkGroupDown(int needSpeak) {
        if (groupInfoList == null || groupInfoList.isEmpty()) {
            return;
        }
        messageHandler
        .removeMessages(1);
        messageHandler.removeMessages(2);
        // Same flow as selectWorkGroupUp, but moving one group forward.
        adjustWorkGroupIndex(1);
        if (groupInfoList.size() <= 1) {
            Log.d("EchatAppWidgetService",
                    "selectWorkGroupDown one group not support set work group");
        } else {
            if (needSpeak == 1) {
                EchatWidgetUpdater.workGroupInfoRead = false;
                Context context = MinotiaApp.getGlobalContext();
                EchatWidgetUpdater.getInstance().updateWidget(context,
                        AppWidgetManager.getInstance(context));
                messageHandler.sendEmptyMessage(UPDATE_INTERVAL_MSG);
            } else {
                setWorkGroup();
            }
        }
    }

    public void updateWidget() {
        logDebug("updateWidget");
        // Goes out as a broadcast that EchatAppWidgetProvider handles by redrawing every widget.
        Intent intent = new Intent("com.minotia.widget.UPDATE_APP_WIDGET");
        sendBroadcast(intent);
    }

    /**
     * Moves workGroupIndex one step (1 forward, -1 back), wrapping around the
     * group list.
     */
    protected void adjustWorkGroupIndex(int stepAction) {
        Log.d("EchatAppWidgetService",
                "ajustWorkGroupIndex " + stepAction);
        if (groupInfoList == null || groupInfoList.isEmpty()) {
            return;
        }
        // With three groups, stepping 1 from index 2 gives 0, and stepping -1 from 0 gives 2; any
        // other step value leaves the index unchanged.
        if (1 == stepAction) {
            if (workGroupIndex < groupInfoList.size() - 1) {
                workGroupIndex++;
            } else {
                workGroupIndex = 0;
            }
        } else if (-1 == stepAction) {
            if (workGroupIndex > 0) {
                workGroupIndex--;
            } else {
                workGroupIndex = groupInfoList.size() - 1;
            }
        }
    }

    protected void setWorkGroup() {
        if (groupInfoList == null || groupInfoList.isEmpty()) {
            return;
        }
        // Hangs up the current group call before switching, unless a temporary group call is
        // running.
        if (!CommonUtils.isTempGroupCalling() && null != MinotiaApp.getGotaSystem()) {
            MinotiaApp.getGotaSystem().hangupLTEGroupCall();
        }
        GroupContact groupInfo = groupInfoList.get(workGroupIndex);
        Log.d("EchatAppWidgetService",
                "setWorkGroup groupInfoList.size() " + groupInfoList.size());
        Log.d("EchatAppWidgetService",
                "setWorkGroup workGroupIndex " + workGroupIndex);
        Log.d("EchatAppWidgetService", "setWorkGroup info: " + groupInfo);
        dataProvider.setFastCallGroup(groupInfo.getNumber(), 0);
    }

    public void clearData() {
        Log.d("EchatAppWidgetService", "clearData");
        if (groupInfoList != null) {
            groupInfoList.clear();
        }
        workGroupIndex = 0;
    }

    public boolean isSpeakingGroupName() {
        Log.d("EchatAppWidgetService",
                "isSpeakingGroupName =" + isSpeaking);
        return isSpeaking;
    }

    public void forPttKeySetWorkGroup() {
        Log.d("EchatAppWidgetService", "forPttKeySetWorkGroup()");
        SpeakerManager.getInstance().speak("", true);
        // Skips the spoken confirmation: cancels the timeout, ends the speaking window and applies
        // the selected group at once.
        messageHandler
        .removeMessages(1);
        isSpeaking = false;
        setWorkGroup();
    }

    /*****************************************************************
     * overrides methods from base class
     *****************************************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        logDebug("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logDebug("onCreate");
        instance = this;
        // A dedicated thread runs updateRunnable, so the minute-by-minute refresh broadcasts are
        // sent off the main thread.
        widgetThread = new HandlerThread("appwidget-thread");
        widgetThread.start();
        widgetHandler = new Handler(widgetThread.getLooper());
        widgetHandler.post(updateRunnable);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.minotia.widget.EchatAppWidgetContext.PREVIOUS");
        filter.addAction("com.minotia.widget.EchatAppWidgetContext.NEXT");
        // The bind-success action re-runs registerGroupInfo, which did nothing here if the Gota
        // system was missing.
        filter.addAction("bind_service_success_action");
        registerReceiver(actionReceiver, filter);

        dataProvider = new GroupDataProvider(getApplicationContext());
        groupInfoList = dataProvider.getAllGroups();
        registerGroupInfo();
        // The service both listens on MessageDispatcher and hands it messageHandler for code 255,
        // so a group change can reach onMessage or the handler; onDestroy undoes both.
        MessageDispatcher.getInstance().setListener(this);
        MessageDispatcher.getInstance().addHandler(
                255, messageHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logDebug("onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy");
        if (groupInfoList != null && groupInfoList.size() > 0) {
            groupInfoList.clear();
        }
        widgetHandler.removeCallbacks(updateRunnable);
        if (widgetThread != null) {
            try {
                // quitSafely exists only from API level 18; the catch keeps older platforms from
                // crashing here.
                widgetThread.quitSafely();
            } catch (NoSuchMethodError e) {
                logDebug("onDestroy NoSuchMethodError e");
            }
        }
        unregisterReceiver(actionReceiver);
        MessageDispatcher.getInstance().clearListener(this);
        MessageDispatcher.getInstance().removeHandler(
                255, messageHandler);
        unregisterGroupInfo();
        // Cleared last, so getInstance returns null once teardown has finished.
        instance = null;
    }

    /*****************************************************************
     * variables
     *****************************************************************************/
    private static EchatAppWidgetService instance = null;
    GroupDataProvider dataProvider;
    private HandlerThread widgetThread;
    private Handler widgetHandler;
    /**
     * When true, updateRunnable stops rescheduling itself.
     */
    private boolean cancelUpdate;
    /**
     * Workgroups from the data provider; workGroupIndex indexes into this list, and every reload
     * resets an out-of-range index to 0.
     */
    private List<GroupContact> groupInfoList;
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            if (cancelUpdate) {
                logDebug("cancel update widget");
                return;
            }
            updateWidget();
            // Reposts itself every 60 seconds until cancelUpdate is set or onDestroy removes it.
            widgetHandler.postDelayed(this, 60 * 1000);
        }

    };
    private int workGroupIndex = 0;
    /**
     * True from speakCurrentGroup until onFinish, the timeout or forPttKeySetWorkGroup clears it.
     */
    private boolean isSpeaking = false;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("EchatAppWidgetService",
                    "onReceive " + action);
            if (TextUtils.equals(action,
                    "com.minotia.widget.EchatAppWidgetContext.PREVIOUS")) {
                // The widget arrows apply the new group at once, without speaking it.
                selectWorkGroupUp(0);
            } else if (TextUtils.equals(action,
                    "com.minotia.widget.EchatAppWidgetContext.NEXT")) {
                selectWorkGroupDown(0);
            } else if (TextUtils.equals(action,
                    "bind_service_success_action")) {
                registerGroupInfo();
            }
        }

    };

    // Message codes: 1 speak timeout, 2 delayed speak, 255 work group changed
    private Handler messageHandler = new Handler() {
        // Created without a looper argument, so it runs on the thread that builds the service,
        // which for a service is the main thread.
        @Override
        public void handleMessage(Message msg) {
            Log.d("EchatAppWidgetService",
                    "handleMessage:" + msg.what);
            if (msg.what == UPDATE_INTERVAL_MSG) {
                Log.d("EchatAppWidgetService",
                        "handler recevie SPEAK_WORKGROUP");
                speakCurrentGroup();
            } else if (msg.what == 255) {
                Log.d("EchatAppWidgetService",
                        "handler recevie UPDATE_GROUP ");
                // Same steps as case 255 in onMessage, for messages that reach this handler
                // directly; a missing contact or list ends the handler early.
                groupInfoList = dataProvider.getAllGroups();
                PubDefine.ContactBase contact = dataProvider.getFirstFastCall();
                if (groupInfoList != null && workGroupIndex >= groupInfoList.size()) {
                    workGroupIndex = 0;
                }
                if (contact == null || groupInfoList == null) {
                    return;
                }
                for (int index = 0; index < groupInfoList.size(); index++) {
                    if (TextUtils.equals(groupInfoList.get(index).getNumber(),
                            contact.getNumber())) {
                        workGroupIndex = index;
                        updateWidget();
                        break;
                    }
                }
            } else if (msg.what == 1) {
                Log.d("EchatAppWidgetService",
                        "handler recevie GROUPNAME_SPEAK_EXCEPTION_EVNET ");
                // Timeout path: speech did not report finishing in time, so the group is applied
                // anyway.
                isSpeaking = false;
                setWorkGroup();
            } else if (msg.what == 2) {
                String name = (String) msg.obj;
                speakGroupName(name);
            } else if (msg.what == UPDATE_GROUP_READ) {
                // Reply to registerGroupInfo: only reloads the list and clamps the index, without
                // matching the fast-call group or redrawing.
                groupInfoList = dataProvider.getAllGroups();
                logDebug("groupInfoList.size:" + groupInfoList.size());
                if (workGroupIndex >= groupInfoList.size()) {
                    workGroupIndex = 0;
                }
            }
        }
    };
    private static int UPDATE_INTERVAL_MSG = 3;
    /**
     * Shifted value 4096, kept apart from the codes 1, 2, 3 and 255 that share this handler.
     */
    private static final int UPDATE_GROUP_READ = 4 << 10;
}
