/*
 * A process-wide singleton that checks whether a group can be used before the caller goes on.
 * checkGroupMember stores the callback and the query kind, registers its handler for the
 * GotaSystem member-info response, shows a loading dialog, sends the query and arms a 15 s
 * timeout. The handler then either takes the response, records the group's type from its total
 * page count and calls onAvailable, or hits the timeout. Both paths dismiss the dialog and
 * unregister. Because callback, groupId and the flags are single fields, a new check overwrites
 * one still in progress.
 */
package com.minotia.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.LoadingDialog;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PubDefine;

import java.util.ArrayList;

public class GroupMemberManager {

    private static final String TAG = "GroupMemberManager";
    /**
     * The response registration uses code 100 and the timeout uses 101; CHECK_TIMEOUT is in
     * milliseconds.
     */
    private static final int EVENT_CHECK_BIG_CAPACITY_GROUP = 100;
    private static final int EVENT_CHECKING_TIMEOUT = 101;
    private static final long CHECK_TIMEOUT = 15000L;

    private GotaSystem gotaSystem;

    private PubDefine.QueryResult groupMemberList = null;
    private AvailableCallback callback;
    /**
     * Set when the timeout fires, so that one later response is dropped.
     */
    private boolean timedOut;
    private boolean locationQuery;
    private String groupId;

    private GroupMemberManager() {

    }

    private static volatile GroupMemberManager instance = null;

    /**
     * Double-checked locking on the volatile field. The first call also creates the no-argument
     * Handler below, so it must come from a thread with a Looper.
     */
    public static GroupMemberManager getInstance() {
        if (instance == null) {
            synchronized (GroupMemberManager.class) {
                if (instance == null) {
                    instance = new GroupMemberManager();
                }
            }
        }
        return instance;
    }

    private void registerResponse() {
        ensureGotaSystem();
        if (gotaSystem != null) {
            Log.d(TAG, "register");
            gotaSystem.registerForGroupMemberInfoResponse(handler, EVENT_CHECK_BIG_CAPACITY_GROUP, null);
        }
    }

    /**
     * Also forgets the callback and resets timedOut, so the timeout path has to set timedOut after
     * calling this.
     */
    private void unregisterResponse() {
        ensureGotaSystem();
        if (gotaSystem != null) {
            Log.d(TAG, "unregister");
            gotaSystem.unregisterForGroupMemberInfoResponse(handler);
        }
        callback = null;
        timedOut = false;
    }

    /**
     * A null context skips the dialog. Without a GotaSystem, the user sees a toast and the
     * registration is undone at once, with no callback.
     */
    public void checkGroupMember(Context context, String groupId, boolean isShowLocation, AvailableCallback callback) {
        Log.d(TAG, "checkGroupMember " + groupId + ", " + callback);
        this.callback = callback;
        timedOut = false;
        this.locationQuery = isShowLocation;
        this.groupId = groupId;
        registerResponse();
        ensureGotaSystem();
        if (gotaSystem != null) {
            Log.d(TAG, "queryGroupMemberInfo");
            if (context != null) {
                LoadingDialog.getInstance().show(context);
            }
            gotaSystem.queryGroupMemberInfo(groupId, 1, 1);
            handler.sendEmptyMessageDelayed(EVENT_CHECKING_TIMEOUT, CHECK_TIMEOUT);
        } else {
            Log.d(TAG, "service not register");
            Toast.makeText(MinotiaApp.getGlobalContext(), R.string.service_not_regist, Toast.LENGTH_SHORT).show();
            unregisterResponse();
        }
    }

    /**
     * A no-argument Handler, bound to the Looper of the thread that created the singleton.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_BIG_CAPACITY_GROUP: {
                    Log.d(TAG, "EVENT_CHECK_BIG_CAPACITY_GROUP");
                    // A response after the timeout is skipped, and the flag is consumed so the
                    // next response is handled normally.
                    if (timedOut) {
                        timedOut = false;
                        return;
                    }
                    LoadingDialog.getInstance().dismiss();
                    handler.removeMessages(EVENT_CHECKING_TIMEOUT);
                    // When result.result is 1, the not-supported toast is shown, worded for
                    // location or member queries; when result.result is null, only the unregister
                    // runs.
                    AsyncResult result = (AsyncResult) msg.obj;
                    if (result.result != null) {
                        if (((Integer) result.result).intValue() == 1) {
                            Log.d(TAG, "not support big capacity group query");
                            // 不支持超大查询
                            Toast.makeText(MinotiaApp.getGlobalContext(),
                                    locationQuery ? R.string.nonsupport_big_capacity_group_location : R.string.nonsupport_big_capacity_group_query,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            groupMemberList = (PubDefine.QueryResult) result.userObj;
                            if (groupMemberList == null) {
                                Log.d(TAG, "mGroupMeberListForResult is null");
                                unregisterResponse();
                                return;
                            }
                            // More than 8 pages records the group as type 2, otherwise as type 1:
                            // 9 pages gives 2 and 8 gives 1. A location query on a type-2 group
                            // stops here with a toast and no onAvailable.
                            if (groupMemberList.getTotalPage() > 8) {
                                GroupDataProvider.getInstance().updateGroupType(groupId, 2);
                                if (locationQuery) {
                                    // 位置，提示不支持超大组
                                    Log.d(TAG, "not support big capacity group location");
                                    Toast.makeText(MinotiaApp.getGlobalContext(), R.string.nonsupport_big_capacity_group_location, Toast.LENGTH_SHORT).show();
                                    unregisterResponse();
                                    return;
                                }
                            } else {
                                GroupDataProvider.getInstance().updateGroupType(groupId, 1);
                            }
                            if (callback != null) {
                                Log.d(TAG, "onAvailable");
                                callback.onAvailable();
                            }
                        }
                    }
                    unregisterResponse();
                    break;
                }
                case EVENT_CHECKING_TIMEOUT: {
                    Log.d(TAG, "EVENT_CHECKING_TIMEOUT");
                    LoadingDialog.getInstance().dismiss();
                    Toast.makeText(MinotiaApp.getGlobalContext(), R.string.query_group_member_timeout, Toast.LENGTH_SHORT).show();
                    unregisterResponse();
                    // This must come after unregisterResponse, which resets the flag to false.
                    timedOut = true;
                    break;
                }
            }
        }
    };

    /**
     * True when any group from GroupDataProvider has a number equal to groupId; a null or empty
     * id, or a null list, gives false.
     */
    public boolean hasMember(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        ArrayList<GroupContact> list = GroupDataProvider.getInstance().getAllGroups();
        if (list != null) {
            for (GroupContact item : list) {
                if (groupId.equals(item.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the app's GotaSystem lazily and tries again on each call while it is still null.
     */
    void ensureGotaSystem() {
        if (gotaSystem == null) {
            gotaSystem = MinotiaApp.getGotaSystem();
        }
    }

    /**
     * Called on the handler's thread only when the check passes and the group is not blocked.
     */
    public interface AvailableCallback {
        void onAvailable();
    }
}
