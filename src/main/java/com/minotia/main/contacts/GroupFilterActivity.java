/*
 * Shows the members of one group, named by the "keycode_number" intent extra, as a filterable list
 * with status icons and checkboxes for picking members for a temporary group call. Member data
 * comes in asynchronously. queryGroupMembers asks the system service, and the reply reaches
 * uiHandler as MSG_UPDATA_GROUP_MEMBER_INFO, where it is merged into members and pushed to the
 * adapter. A 15-second MSG_QUERY_TIMEOUT is armed with each query, and each reply schedules
 * MSG_GROUP_UPDAE_VERSION to query again 3 minutes later. Filter text goes as a SearchRequest to a
 * background HandlerThread, whose matches come back through resultHandler on the main thread.
 * Ticked members are kept in selectedNumbers and selectedNames, which drive the bottom bar.
 */
package com.minotia.main.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.OptionMenu;
import com.minotia.common.WaitingDialog;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.GroupFilterBottomView;
import com.minotia.main.message.ActivityDetails;
import com.minotia.map.GroupMemberManager;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine.GroupMember;
import com.cyvolio.model.PubDefine.QueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupFilterActivity extends BaseActivity implements OptionMenu.OnMenuItemClickListener {
    /**
     * Message codes for uiHandler. The first two are also the codes registered with the system
     * service in initData, so its replies and status events arrive under them.
     */
    private static final int MSG_UPDATA_GROUP_MEMBER_INFO = 0x1001;
    private static final int MSG_ON_EXTERNAL_STATUS = 0x1002;
    private static final int MSG_GROUP_UPDAE_VERSION = 0x1003;
    private static final int MSG_QUERY_TIMEOUT = 0x1004;
    /**
     * 180000 ms is 3 minutes between background re-queries, counted from each handled reply or
     * from onRestart.
     */
    private static final long GROUP_QUERY_DELAY_TIME = 180000;
    /**
     * If no member reply comes within 15 s, MSG_QUERY_TIMEOUT dismisses the loading dialog and
     * shows an empty list.
     */
    private static final long QUERY_TIMEOUT = 15 * 1000;
    private static final String TAG = "GroupFilterActivity";
    private ClearEditText filterEdit = null;
    private ListView listView = null;
    private TextView emptyView = null;
    private WaitingDialog loadingDialog = null;
    private GroupFilterBottomView bottomView = null;
    private GroupMemberAdapter adapter = null;
    /**
     * Full member list of the current group after merging and removeMyself. search filters from
     * it, and each non-empty reply replaces the reference instead of adding to it.
     */
    private ArrayList<GroupMember> members = new ArrayList<>();
    /**
     * Numbers ticked in the list, added and removed together with selectedNames. Both are handed
     * to placeGroupCall and to TempCallActivity.
     */
    private ArrayList<String> selectedNumbers = new ArrayList<>();
    private ArrayList<String> selectedNames = new ArrayList<>();

    private QueryResult memberResult = null;
    /**
     * Set by swipe-to-refresh so the next member reply shows a success toast; that reply clears
     * it.
     */
    private boolean refreshRequested;
    /**
     * workHandler runs search on the "filter" thread; resultHandler is bound to the main thread
     * and applies the matches to the adapter.
     */
    private Handler workHandler;
    private Handler resultHandler;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last status value from MSG_ON_EXTERNAL_STATUS. Value 1 ends loading; any other value starts
     * a full query when the list is empty.
     */
    private int groupState = 1;
    private String currentNumber = null;
    private Context context = null;
    private ContactIndex contactHelper = null;

    /**
     * Version strings from replies. MSG_GROUP_UPDAE_VERSION compares them to pick an incremental
     * query (type 2, equal) or a full query (type 1, different).
     */
    private String newVersion = null;
    private String oldVersion = null;

    /**
     * Looks the member up through the adapter, so the position refers to the row shown, which may
     * be a filtered subset, not to members.
     */
    private void startPrivateCall(int position) {
        GroupMember groupUserNumber = (GroupMember) adapter.getItem(position);
        Log.d(TAG, "startPrivateCall--number:" + groupUserNumber.getNumber());
        CallController2.getInstance().placeCall(groupUserNumber.getNumber(), 0, 0);
    }

    /**
     * Opens ActivityDetails for one member with its number, name and code. number_type and
     * user_type are the same fixed values for every member here.
     */
    private void startDetails(GroupMember po) {
        Intent intent = new Intent();
        intent.putExtra("number", po.getNumber());
        intent.putExtra("user", po.getName());
        intent.putExtra("minotia_gbcode", po.getGbCode());
        intent.putExtra("number_type", 2);
        intent.putExtra("user_type", 0);
        intent.setClass(this, ActivityDetails.class);
        Log.d(TAG, "start Details number" + po.getNumber() + "--name:" + po.getName());
        startActivity(intent);
    }

    /**
     * Checks currentNumber, not the number argument; all callers pass currentNumber. If
     * GroupMemberManager has no entry for it, the user gets a toast and the activity finishes
     * without querying.
     */
    private void queryGroupMembers(String number, int type, int page) {
        GroupMemberManager groupMemberManager = GroupMemberManager.getInstance();
        if (groupMemberManager != null &&
                !groupMemberManager.hasMember(currentNumber)) {
            Log.e(TAG, "query group has been deleted by administrator");
            CommonUtils.showToast(GroupFilterActivity.this, R.string.toast_kick_out_of_group);
            finish();
        } else {
            // Without a system service nothing is sent and no timeout is armed. Otherwise swipe
            // refresh is disabled until the reply handler or the timeout turns it back on.
            if (MinotiaApp.getGotaSystem()!=null) {
                refreshLayout.setEnabled(false);
                uiHandler.sendEmptyMessageDelayed(MSG_QUERY_TIMEOUT, QUERY_TIMEOUT);
                MinotiaApp.getGotaSystem().queryGroupMemberInfo(number, type, page);
            }
        }
    }

    /**
     * Removes entries whose number equals the signed-in user's number from the given list, in
     * place. It is applied to members after each non-empty reply.
     */
    private void removeMyself(ArrayList<GroupMember> mList02) {
        Log.d(TAG, "deleteMyself");
        if (GotaSettings.getInstance() != null) {
            String userNum = GotaSettings.getInstance().getUserNumber();
            Log.d(TAG, "userNum = " + userNum);
            for (int i = 0; i < mList02.size(); i++) {
                String memNum = mList02.get(i).getNumber();
                if (memNum.equals(userNum)) {
                    mList02.remove(i);
                }
            }
        }
    }

    /**
     * Main-thread handler for service replies and this activity's own timers. msg.obj is cast to
     * AsyncResult for every code. The messages sent here with sendEmptyMessage carry a null obj,
     * and they use only codes whose branches never read ar.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "--ln-- handleMessage  " + msg.what + "-msg.obj:"+msg.obj);
            AsyncResult ar = (AsyncResult) msg.obj;
            switch (msg.what) {
                // 组成员查询返回
                case MSG_UPDATA_GROUP_MEMBER_INFO:

                    // A reply arrived, so the pending timeout is cancelled and the refresh spinner
                    // stopped before anything else, even if the result turns out to be null below.
                    uiHandler.removeMessages(MSG_QUERY_TIMEOUT);
                    refreshLayout.setEnabled(true);
                    refreshLayout.setRefreshing(false);

                    if (refreshRequested) {
                        refreshRequested = false;
                        Toast.makeText(context, R.string.refresh_succeed_text, Toast.LENGTH_SHORT).show();
                    }
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Log.d(TAG, "get data");
                    memberResult = (QueryResult) ar.userObj;
                    if (memberResult == null) {
                        Log.e(TAG, "--mGroupMeberListForResult is null ,return");
                        break;
                    }
                    // Shifts versions before reading the new one. With old=A and new=B, a reply
                    // carrying C gives old=B and new=C. With old=new=A, a reply carrying C leaves
                    // old=A and new=C, so the next timer sees them differ and asks for a full
                    // query.
                    if (!TextUtils.equals(oldVersion, newVersion)) {
                        oldVersion = newVersion;
                    }
                    newVersion = memberResult.getVersion();
                    Log.d(TAG, "newVersion01:" + newVersion);
                    ArrayList<GroupMember> newListInfo = memberResult.getSortedMembers();
                    // A null or empty member list leaves members as it was, so an empty reply does
                    // not clear the rows already known.
                    if (newListInfo != null && newListInfo.size() > 0) {

                        Log.d(TAG, "--newListInfo.size is:" + newListInfo.size() + "--mOriginalGroupMeberList size is:" + members.size());
                        if (members.size() == 0) {
                            members = newListInfo;

                        } else {
                            // New entries with an empty name take the name of the old entry with
                            // the same number, so a reply that omits a name keeps the one already
                            // known. The inner loop does not stop early, so the last matching old
                            // entry wins.
                            for (int i = 0; i < newListInfo.size(); i++) {
                                String userName_New = newListInfo.get(i).getName();
                                String userNumber_New = newListInfo.get(i).getNumber();
                                if (TextUtils.isEmpty(userName_New)) {
                                    Log.d(TAG, "--username is empty number is:" + userNumber_New);
                                    for (int j = 0; j < members.size(); j++) {
                                        String userName_Ori = members.get(j).getName();
                                        String userNumber_Ori = members.get(j).getNumber();
                                        if (userNumber_New.equals(userNumber_Ori)) {
                                            Log.d(TAG, "--usernumber matchs userNumber_Ori:" + userNumber_Ori + "--userName_Ori:" + userName_Ori);
                                            newListInfo.get(i).setName(userName_Ori);
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "--set newlist to origin list");
                            members = newListInfo;
                        }
                        removeMyself(members);
                    }

                    // The adapter is created on the first reply. After that, if filter text is
                    // present the list is filtered again on the worker so the rows shown match the
                    // text; otherwise the full list is shown.
                    if (adapter == null) {
                        adapter = new GroupMemberAdapter(members);
                        listView.setAdapter(adapter);
                    } else if (members.size() != 0 && !TextUtils.isEmpty(filterEdit.getText().toString())) {
                        Log.d(TAG, " mGroupMeberList.size()  " + members.size() + "--user has input , refresh the filter list");
                        filterMembers(filterEdit.getText().toString());
                    } else {
                        Log.d(TAG, "--mGroupMeberList.size():" + members.size() + "--user input is empty,refresh the listview");
                        adapter.updateList(members);
                    }

                    // 判断是不是大容量群组
                    if (ar.result != null) {
                        Log.d(TAG, " ar.result:" + ar.result);
                        // ar.result is unboxed straight to int, so it has to be an Integer. Value
                        // 1 blanks the shown list while members keeps its data, so a later filter
                        // change or onResume shows the rows again.
                        int cause = (int) ar.result;
                        Log.d(TAG, " cause:" + cause);
                        if (cause == 1) {
                            Log.d(TAG, "--ln--bigCapacityGroup");
                            CommonUtils.showToast(context, R.string.nonsupport_big_capacity_group_query);
                            adapter.updateList(new ArrayList<GroupMember>());
                        }
                    }

                    // When a filter was just sent, the count still reflects the old rows until
                    // resultHandler applies the new matches.
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // The first reply seeds oldVersion with its own version, so the first timer
                    // finds the two equal and asks for an incremental query.
                    if (TextUtils.isEmpty(oldVersion)) {
                        oldVersion = newVersion;
                        Log.d(TAG, "oldVersion01" + oldVersion);
                    }
                    //组信息查询成功后，后台定时一圈刷新一次
                    Log.d(TAG, "--remove message and send message delay");
                    // Removing first leaves only one timer pending. Each reply pushes the next
                    // re-query 3 minutes out instead of stacking several.
                    removeMessages(MSG_GROUP_UPDAE_VERSION);
                    sendMessageDelayed(obtainMessage(MSG_GROUP_UPDAE_VERSION), GROUP_QUERY_DELAY_TIME);
                    break;
                case MSG_ON_EXTERNAL_STATUS:
                    // ar.userObj is unboxed to int. Only when the list is empty does a non-1
                    // status show the loading dialog and start a full query.
                    groupState = (int) ar.userObj;
                    Log.d(TAG, " stateValue: " + groupState);
                    if (groupState == 1) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (adapter == null || adapter.getCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (adapter == null || adapter.getCount() == 0) {
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.setTitle(R.string.loading);
                                loadingDialog.setDismissible(true);
                                loadingDialog.show();
                            }
                            Log.d(TAG, "full inquiry");
                            queryGroupMembers(currentNumber, 1, 1);
                        }
                    }
                    break;
                case MSG_GROUP_UPDAE_VERSION:

                    // 比较群版本：版本不同就全量拉取，相同就增量拉取
                    Log.d(TAG, "update version");
                    Log.d(TAG, "newVersion: " + newVersion + " oldVersion: " + oldVersion);
                    // Reached from the 3-minute timer, from onRestart and from swipe-to-refresh,
                    // which all share this choice between incremental and full query.
                    if (TextUtils.equals(newVersion, oldVersion)) {
                        Log.d(TAG, "fast query");
                        queryGroupMembers(currentNumber, 2, 1);
                    } else {
                        Log.d(TAG, "full query again");
                        queryGroupMembers(currentNumber, 1, 1);
                    }
                    // With filter text present, oldVersion is set to newVersion right after
                    // asking. The following timer then asks for an incremental query unless a
                    // later reply brings a new version.
                    if (!TextUtils.isEmpty(filterEdit.getText().toString())) {
                        oldVersion = newVersion;
                    }
                    Log.d(TAG, "oldVersion02" + oldVersion);
                    Log.d(TAG, "newVersion02" + newVersion);

                    break;
                // The dialog is dismissed, refresh is enabled again and an empty list is shown.
                // members is kept, so onResume or a filter change shows its rows again.
                case  MSG_QUERY_TIMEOUT:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        uiHandler.removeMessages(MSG_QUERY_TIMEOUT);
                    }
                    refreshLayout.setEnabled(true);
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(context, R.string.query_timeout, Toast.LENGTH_SHORT).show();
                    if (adapter != null) {
                        adapter.updateList(Collections.<GroupMember>emptyList());
                    }
                    break;
                default:
                    Log.e(TAG, "ERR MSG: " + msg.toString());
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are set up before initData because initData already touches emptyView and the
        // loading dialog.
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected boolean isNeedShowBottomView() {
        return false;
    }

    private void initViews() {
        // The dialog and its timeout are started here, so the dialog closes after 15 s even if no
        // status event or reply ever starts a query.
        loadingDialog = new WaitingDialog(this);
        if (!loadingDialog.isShowing()) {
            loadingDialog.setTitle(R.string.loading);
            loadingDialog.setDismissible(true);
            loadingDialog.show();
            uiHandler.sendEmptyMessageDelayed(MSG_QUERY_TIMEOUT, QUERY_TIMEOUT);
        }

        // Three layout choices share the view IDs looked up below. The bottom bar may be absent
        // from a layout, which is why every use of bottomView checks for null.
        if(DeviceInfo.getInstance().isVariantA()) {
            setContentView(R.layout.filter_fragment_x3);
            setTitle(R.layout.filter_title_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.filter_title_i6);
            setContentView(R.layout.filter_fragment_x3);

        } else {
            setContentView(R.layout.filter_fragment);
            setTitle(R.layout.filter_title);
        }

        bottomView = (GroupFilterBottomView) findViewById(R.id.group_filter_bottom_layout);
        if (bottomView != null) {
            bottomView.setTempCallback(new GroupFilterBottomView.CallTempCallback() {
                @Override
                public void onCancel() {
                    Log.d(TAG, "onCancel");
                    clearSelection();
                    updateBottomView();
                }

                @Override
                public void onTempPtt() {
                    callSelected();
                }
            });
        }

        emptyView = (TextView) findViewById(R.id.title_layout_no_friends);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses adapter.getItem so the click maps to the filtered row that was tapped.
                GroupMember user = (GroupMember) adapter.getItem(position);
                startDetails(user);
            }
        });

        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        filterEdit.requestFocus();
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change queues a search. filterMembers drops a queued request that has
                // not started, so usually only the latest text gets searched.
                filterMembers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if(DeviceInfo.getInstance().isVariantA()) {
            filterEdit.setVisibility(View.VISIBLE);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorScheme(
                R.color.refresh_color_1, R.color.refresh_color_2,
                R.color.refresh_color_3, R.color.refresh_color_4);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Goes through the same version check as the timer. The reply then shows the
                // success toast because refreshRequested is set.
                refreshRequested = true;
                uiHandler.sendEmptyMessage(MSG_GROUP_UPDAE_VERSION);
            }
        });
        if (DeviceInfo.getInstance().isLowDensityDevice()) {
            filterEdit.setVisibility(View.GONE);
        }
        if (bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }

        // 在后台线程中搜索，结果交给主线程刷新列表
        HandlerThread handlerThread = new HandlerThread("filter", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        SearchRequest req = (SearchRequest) msg.obj;
                        // A failed search is still answered with a fresh SearchResult, so a
                        // result is always posted for each request taken.
                        try {
                            req.result = search(req.keyword);
                        } catch (Exception e) {
                            req.result = new SearchResult();
                            req.result.members = new ArrayList<GroupMember>();
                        } finally {
                            // Pending earlier results are dropped before posting, so only the most
                            // recent search result reaches the adapter.
                            resultHandler.removeCallbacksAndMessages(null);
                            Message resultMessage = resultHandler.obtainMessage();
                            resultMessage.obj = req;
                            resultMessage.sendToTarget();
                        }
                        break;
                }
            }
        };
        // Created with no looper argument while onCreate runs, so it is bound to the main thread
        // and can touch the adapter. For an empty keyword the list applied is members itself.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                SearchRequest result = (SearchRequest) msg.obj;
                if (adapter != null) {
                    adapter.updateList(result.result.members);
                }
            }
        };
    }

    /**
     * removeMessages(0) only drops a request still queued. A search already running finishes and
     * posts its result, which the next result then replaces.
     */
    private void filterMembers(String s) {
        Message message = workHandler.obtainMessage(0);
        SearchRequest request = new SearchRequest();
        request.keyword = s;
        message.obj = request;
        workHandler.removeMessages(0);
        workHandler.sendMessage(message);
    }

    private void initData() {
        // If the service state is already 1 at start, loading ends at once and the empty hint is
        // shown. No query is sent from here; the first load waits for a non-1 status event, a
        // swipe refresh or the timer.
        if (MinotiaApp.getGotaSystem() != null && MinotiaApp.getGotaSystem().getCurrentServiceState() == 1) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            emptyView.setVisibility(View.VISIBLE);
            uiHandler.removeMessages(MSG_QUERY_TIMEOUT);
        }
        currentNumber = getIntent().getStringExtra("keycode_number");
        Log.d(TAG, "mCurrentNumber" + currentNumber);
        if (MinotiaApp.getGotaSystem() != null) {
            // Both registrations are undone in onDestroy so the service stops posting to this
            // handler.
            MinotiaApp.getGotaSystem().registerForGroupMemberInfoResponse(uiHandler, MSG_UPDATA_GROUP_MEMBER_INFO, null);
            MinotiaApp.getGotaSystem().registerForServiceStatusEvent(uiHandler, MSG_ON_EXTERNAL_STATUS, null);
        }
        context = GroupFilterActivity.this;
        contactHelper = ContactIndex.getInstance();
    }

    /**
     * Returns the bar's last measured height, which is 0 if the bar has not been measured yet.
     */
    private int getBottomViewHeight() {
        int ImageHeight = 0;
        if (bottomView != null) {
            ImageHeight = bottomView.getMeasuredHeight();
        }
        Log.d(TAG, "ImageHeight = " + ImageHeight);
        return ImageHeight;

    }

    /**
     * While anything is selected, the list gets bottom padding equal to the bar height so its last
     * rows stay reachable above the bar.
     */
    private void updateBottomView() {
        if (bottomView == null) {
            Log.d(TAG, "mGroupFilterBottomView is null");
            return;
        }

        if (selectedNumbers == null || selectedNumbers.isEmpty()) {
            listView.setPadding(0, 0, 0, 0);
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
            listView.setPadding(0, 0, 0, getBottomViewHeight());
        }
    }

    /**
     * More than 100 selected numbers only shows a toast. Otherwise the group call is placed with
     * the selected numbers and fixed mode values, then TempCallActivity opens.
     */
    private void callSelected() {
        if (selectedNumbers != null && selectedNumbers.size() > 100) {
            Toast.makeText(context, R.string.select_over_max_number, Toast.LENGTH_SHORT).show();
        } else {
            CallController2.getInstance().placeGroupCall(selectedNumbers, 4, 0);
            startTempCall();
        }

    }

    private void startTempCall() {
        Intent intent = new Intent(GroupFilterActivity.this, TempCallActivity.class);
        intent.putExtra("temp_group_member_mdn", selectedNumbers);
        intent.putExtra("temp_group_member_name", selectedNames);
        startActivity(intent);
    }

    /**
     * Case-insensitive match on the lowercased keyword. A member matches if its name contains the
     * keyword, if the full spelling of the name contains it, if the initials of the name start
     * with it, or if getInitials of the number contains it. For example "ab" matches the name
     * "Xabc". An exception thrown here becomes an empty result in the worker.
     */
    protected SearchResult search(String s) {
        SearchResult result = new SearchResult();

        String search = s.toLowerCase();
        Log.d(TAG, "search for " + search);

        result.members = new ArrayList<GroupMember>();
        if (!TextUtils.isEmpty(search)) {
            Log.d(TAG, "04");
            for (GroupMember info : members) {
                String name1 = info.getName().toLowerCase();
                String num1 = info.getNumber();
                Log.d(TAG, "name： " + name1 + " num：" + num1);
                if ((name1.indexOf(search) != -1) ||
                        contactHelper.getFullSpelling(name1).contains(search) ||
                        contactHelper.getInitials(name1).startsWith(search) ||
                        contactHelper.getInitials(num1).contains(search)) {
                    result.members.add(info);
                }
            }

        } else {
            Log.d(TAG, "05");
            // An empty keyword returns the members reference itself, so the adapter then shows the
            // same list object the activity holds.
            result.members = members;
        }
        return result;
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Holds the list currently shown, either members or a search result. Selection is kept in the
     * activity's lists, not per item, so recycled rows get their checkbox state back from
     * selectedNumbers.
     */
    private class GroupMemberAdapter extends BaseAdapter {
        private List<GroupMember> items = new ArrayList<GroupMember>();

        public GroupMemberAdapter(List<GroupMember> list) {
            items = list;
        }

        public void clearSelection() {
            // Both selection lists are cleared and the rows redrawn so recycled checkboxes
            // uncheck.
            if (selectedNumbers != null && selectedNumbers.size() > 0) {
                selectedNumbers.clear();
                selectedNames.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * list has to be non-null because its size is logged. The empty hint follows the new list.
         */
        public void updateList(List<GroupMember> list) {
            Log.d(TAG, "--GroupFilterAdapter updateListView size:" + list.size());
            this.items = list;
            notifyDataSetChanged();
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // 加载布局
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();

            } else {
                holder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.activity_group_member_item, parent, false);

                holder.nameView = (TextView) convertView.findViewById(R.id.img_group_name);
                holder.statusView = (TextView) convertView.findViewById(R.id.img_group_status);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img_group_member);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.ckb);
                convertView.setTag(holder);
            }

            if (DeviceInfo.getInstance().isSmallScreen()) {
                if (holder != null) {
                    if (DeviceInfo.getInstance().isSupportedPhone()) {
                        holder.statusView.setVisibility(View.VISIBLE);
                    }
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
            if (DeviceInfo.getInstance().isRestrictedDevice()) {
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            // Status codes 1–4 each set an icon and a text. Any other value leaves whatever a
            // recycled row last showed.
            int state = items.get(position).getStatus();
            Log.d(TAG, "position: " + position + " state: " + state);
            switch (state) {
                case 2:
                    holder.iconView.setBackgroundResource(R.drawable.list_state_leave);
                    holder.statusView.setText(R.string.off_line);
                    break;
                case 1:
                    holder.iconView.setBackgroundResource(R.drawable.list_state_group);
                    holder.statusView.setText(R.string.on_line_on_group);
                    break;
                case 3:
                    holder.iconView.setBackgroundResource(R.drawable.list_state_stay);
                    if (DeviceInfo.getInstance().isLowDensityDevice()) {
                        holder.statusView.setText(R.string.on_line_off_group_s);
                    } else {
                        holder.statusView.setText(R.string.on_line_off_group);

                    }
                    break;
                case 4:
                    holder.iconView.setBackgroundResource(R.drawable.list_state_ban);
                    holder.statusView.setText(R.string.forbidden);
                    break;
                default:
                    break;
            }

            String groudName = items.get(position).getName();
            Log.d(TAG, "groupName" + groudName);
            final String groupmemberNum = items.get(position).getNumber();
            Log.d(TAG, "groupnumber" + groupmemberNum);
            // A member with an empty name is shown by its number.
            if (!TextUtils.isEmpty(groudName)) {
                holder.nameView.setText(groudName);
            } else {
                holder.nameView.setText(groupmemberNum);
            }

            final ViewHolder itemHolder = holder;

            // The listener is set again on every bind so it captures the row's current position.
            // Unchecking removes the first equal number and the first equal name, and a nameless
            // member is recorded under its number.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = itemHolder.checkBox;
                    String memberNum = items.get(position).getNumber();
                    String memberName = items.get(position).getName();
                    if (memberName.isEmpty()) {
                        memberName = memberNum;
                    }
                    if (checkBox.isChecked()) {
                        Log.d(TAG, "selected position =" + position + ", selected memberNum = " + memberNum);
                        selectedNumbers.add(memberNum);
                        selectedNames.add(memberName);

                    } else {
                        if (selectedNumbers.contains(memberNum)) {
                            selectedNumbers.remove(memberNum);
                            Log.d(TAG, "remove memberNum =" + memberNum);
                        }
                        if (selectedNames.contains(memberName)) {
                            selectedNames.remove(memberName);
                        }

                    }

                    updateBottomView();
                }
            });

            // The checked state is rebuilt from selectedNumbers on every bind, because the
            // CheckBox may belong to a row recycled from another member.
            boolean isContains = false;
            for (int i = 0; i < selectedNumbers.size(); i++) {
                String selectItem = selectedNumbers.get(i);
                Log.d(TAG, "wygg----selectItem" + selectItem + "--current groupnumber:" + groupmemberNum);
                if (selectItem.equals(groupmemberNum)) {
                    isContains = true;
                    break;
                }
            }
            holder.checkBox.setChecked(isContains);


            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            TextView statusView;
            ImageView iconView;
            CheckBox checkBox;
        }
    }

    /**
     * SearchResult carries the matched members from the worker back to the main thread.
     */
    public static class SearchResult {
        public ArrayList<GroupMember> members;
    }

    /**
     * One object travels both ways: the main thread fills keyword, the worker fills result, and
     * resultHandler reads result back.
     */
    public static class SearchRequest {
        public String keyword;
        public SearchResult result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On boards where isSpecialBoardDevice is true, when this activity was opened with "index"
        // 3, Back opens the home screen instead of closing the activity. Returning true consumes
        // the key.
        int index = getIntent().getIntExtra("index", 0);
        Log.d(TAG, "dispatchKeyEvent--index:" + index);
        if(DeviceInfo.getInstance().isSpecialBoardDevice() && index == 3 &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            Log.d(TAG, "dispatchKeyEvent()");

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown:" + keyCode);
        // On two board types, key code 260 calls the focused row. The key still goes on to super
        // in every case.
        if (DeviceInfo.getInstance().isDj017Board() && (keyCode == 260)) {
            if (listView.hasFocus()) {
                startPrivateCall(listView.getSelectedItemPosition());
            }
        } else if (DeviceInfo.getInstance().isRx03Board()) {
            if ((keyCode == 260)) {
                if (listView.hasFocus()) {
                    startPrivateCall(listView.getSelectedItemPosition());
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ondestroy");
        // Listener registrations and all uiHandler timers are removed first so no reply or
        // re-query reaches a destroyed activity. Quitting the looper ends the filter thread.
        if (MinotiaApp.getGotaSystem() != null) {
            MinotiaApp.getGotaSystem().unregisterForGroupMemberInfoResponse(uiHandler);
            MinotiaApp.getGotaSystem().unregisterForServiceStatusEvent(uiHandler);
        }
        uiHandler.removeMessages(MSG_ON_EXTERNAL_STATUS);
        uiHandler.removeMessages(MSG_GROUP_UPDAE_VERSION);
        uiHandler.removeMessages(MSG_QUERY_TIMEOUT);
        workHandler.getLooper().quit();
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackButtonClick(View v) {
        MinotiaApp.getInstance().hideInput(this);
        finish();
    }

    @Override
    public void initOptionMenu(){
        Log.d(TAG, "initOptionMenu");
        mOptionMenu = new OptionMenu(this, getResources().getStringArray(R.array.menu_group_filter_activity), this);
        super.initOptionMenu();
    }

    @Override
    public void onMenuItemClick(int item) {
        switch (item) {
            case 0:
                Log.d(TAG, "onMenuItemClick:PRAVATE_CALL");
                // Menu item 0 calls the focused member, as the hardware key does.
                if (listView.hasFocus()) {
                    startPrivateCall(listView.getSelectedItemPosition());
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selection is cleared each time the activity resumes, for example after returning from
        // TempCallActivity. The list is then redrawn from the filter text or from members.
        if (selectedNumbers != null && selectedNumbers.size() > 0) {
            selectedNumbers.clear();
            selectedNames.clear();
        }
        updateBottomView();
        Log.d(TAG, "--groupfilteractivity onresume");
        if (!TextUtils.isEmpty(filterEdit.getText().toString())) {
            Log.d(TAG, "--mClearEditText:" + filterEdit.getText().toString());
            filterMembers(filterEdit.getText().toString());
        } else {
            if (adapter != null) {
                adapter.updateList(members);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the group number changes. The previous group's rows stay until the next member
        // reply arrives.
        currentNumber = intent.getStringExtra("keycode_number");
        Log.d(TAG, "onNewIntent mCurrentNumber=" + currentNumber);
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        // Coming back to the foreground schedules a re-query in 3 minutes; onStop removes that
        // timer so no periodic queries run while stopped.
        uiHandler.sendEmptyMessageDelayed(MSG_GROUP_UPDAE_VERSION, GROUP_QUERY_DELAY_TIME);
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        uiHandler.removeMessages(MSG_GROUP_UPDAE_VERSION);
        super.onStop();
    }
}
