/*
 * Lists the device's groups and lets the user pick the fast-call group. The list comes from
 * GroupDataProvider, is sorted by number on supported phones, and is reloaded when
 * MessageDispatcher delivers message 255, which onMessage passes to the main-thread handler. The
 * current group, matched by number against CommonUtils.getCurrentGroupName, is drawn with check
 * and work-group icons. Tapping another group hangs up an LTE group call unless a temporary group
 * call is running, saves the new fast-call group and closes the screen. availableGroupLayout is
 * shown only while the list is empty.
 */
package com.minotia.main.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.AutofitTextView;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.MessageDispatcher;
import com.minotia.provider.message.MessageHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        MessageDispatcher.MessageCallback {
    private TextView titleView;

    private ListView listView;

    private LayoutInflater inflater;

    private GroupAdapter adapter;

    /**
     * Replaced as a whole on reload. GroupAdapter reads this field on every getCount and getItem,
     * so it sees the new list without being rebuilt.
     */
    private ArrayList<GroupContact> groups;

    private GroupDataProvider groupManager;

    /**
     * Visible only while groups is empty.
     */
    private RelativeLayout availableGroupLayout;

    /**
     * Check icon of the row view last bound for the current group. onItemClick hides it before
     * marking the tapped row.
     */
    private ImageView currentGroupIcon;

    /**
     * Built with the no-argument constructor during activity construction, so it runs on the main
     * looper. onMessage can therefore post to it from any thread while list work stays here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 255:
                // A 255 message replaces the list, then updates the empty-state layout and redraws
                // the rows.
                groups = groupManager.getAllGroups();
                if (!groups.isEmpty()) {
                    setAvailableVisible(false);
                } else {
                    setAvailableVisible(true);
                }
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Only switches between GONE and VISIBLE. A layout that is INVISIBLE is left as it is.
     */
    private void setAvailableVisible(boolean visible) {
        if (visible && availableGroupLayout.getVisibility() == View.GONE) {
            availableGroupLayout.setVisibility(View.VISIBLE);
        } else if (!visible && availableGroupLayout.getVisibility() == View.VISIBLE) {
            availableGroupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sorting happens only on supported phones and only for a non-empty list. Numbers compare as
     * strings, so "10" sorts before "9".
     */
    private void sortGroups() {
        if (!DeviceInfo.getInstance().isSupportedPhone() || groups == null || groups.isEmpty()) {
            return;
        }
        Collections.sort(groups, new Comparator<GroupContact>() {

            @Override
            public int compare(GroupContact item1, GroupContact item2) {
                return compareByNumber(item1, item2);
            }

            public int compareByNumber(GroupContact item1, GroupContact item2) {
                return item1.getNumber().compareTo(item2.getNumber());
            }
        });
    }


    /**
     * Appends a non-selectable footer as tall as the call bottom view's state image, read at the
     * time of the call. Being after all rows, it leaves adapter positions equal to list positions.
     */
    public void addBottomSpacer() {
        View view = new View(this);
        android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(
                android.widget.AbsListView.LayoutParams.MATCH_PARENT,
                MinotiaApp.mCallBottomView.findViewById(R.id.call_state_image).getHeight());
        view.setLayoutParams(layoutParams);
        listView.addFooterView(view, null, false);
    }

    @Override
    public void onMessage(Message msg) {
        // Forwards the message unchanged, so the reload runs on the handler's thread.
        handler.sendMessage(msg);
    }

    /**
     * Hangs up the LTE group call unless a temporary group call is in progress. Then it saves the
     * picked number as fast-call group with a second argument of 0 and checks the work group
     * record before closing.
     */
    protected void switchGroup(GroupContact content) {
        if (!CommonUtils.isTempGroupCalling()) {
            MinotiaApp.getGotaSystem().hangupLTEGroupCall();
        }
        groupManager.setFastCallGroup(content.getNumber(), 0);
        MessageHelper.getInstance().checkWorkGroupExistThenInsert();
        finish();
    }

    @Override
    public void onBackButtonClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_style_one);
        }
        setContentView(R.layout.group_settings_activity);

        titleView = (TextView) findViewById(R.id.title_name);
        availableGroupLayout = (RelativeLayout) findViewById(R.id.available_work_group);
        titleView.setText(R.string.fast_group_title);
        listView = (ListView) findViewById(R.id.list);
        // The spacer is added only if the call bottom view is visible at creation. Later
        // visibility changes neither add nor remove it.
        if (MinotiaApp.mCallBottomView.getVisibility() == View.VISIBLE) {
            addBottomSpacer();
        }

        groupManager = GroupDataProvider.getInstance();
        groups = groupManager.getAllGroups();
        sortGroups();
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(GroupSettingsActivity.this);
        // The listener is set after the adapter exists, so a 255 reload always finds an adapter to
        // notify.
        MessageDispatcher.getInstance().setListener(this);
        if (groups.size() != 0) {
            // 隐藏
            setAvailableVisible(false);
        } else {
            setAvailableVisible(true);
        }
    }

    @Override
    protected void onDestroy() {
        MessageDispatcher.getInstance().clearListener(this);
        // Drops any queued 255 message so no reload runs after destroy. The handler would fail on
        // the null groupManager set on the next line.
        handler.removeCallbacksAndMessages(null);
        groupManager = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hides the old mark, requests a redraw, then marks the tapped row's view directly.
        if (currentGroupIcon != null) {
            currentGroupIcon.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
        view.findViewById(R.id.work_group).setVisibility(View.VISIBLE);
        // A group without a number is only marked. A number equal to the current group is not
        // switched again; only a different number reaches switchGroup.
        if (((GroupContact) adapter.getItem(position)).getNumber() == null) {
        } else if (!((GroupContact) adapter.getItem(position)).getNumber().equals(CommonUtils.getCurrentGroupName())) {
            switchGroup((GroupContact) adapter.getItem(position));
        }
    }

    class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                if (DeviceInfo.getInstance().isVariantA()) {
                    convertView = inflater.inflate(R.layout.group_info_item_x3, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.group_info_item, parent, false);
                }
                holder.groupTypeIcon = (ImageView) convertView.findViewById(R.id.group_type);
                holder.groupNameText = (AutofitTextView) convertView.findViewById(R.id.group_name);
                holder.checkedIcon = (ImageView) convertView.findViewById(R.id.checked);
                holder.workGroupIcon = (ImageView) convertView.findViewById(R.id.work_group);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            GroupContact group = (GroupContact) getItem(position);
            // Because row views are recycled, currentGroupIcon follows whichever view last bound
            // the current group.
            if (group.getNumber().equals(CommonUtils.getCurrentGroupName())) {
                // 初始化选中状态
                currentGroupIcon = holder.checkedIcon;
                holder.checkedIcon.setVisibility(View.VISIBLE);
                holder.workGroupIcon.setVisibility(View.VISIBLE);
            } else {
                holder.workGroupIcon.setVisibility(View.GONE);
                holder.checkedIcon.setVisibility(View.GONE);
            }

            // An empty or null name falls back to the group number.
            String name = group.getName();
            if (TextUtils.isEmpty(name)) {
                name = group.getNumber();
            }
            holder.groupNameText.setText(name);
            if(DeviceInfo.getInstance().isRestrictedDevice()) {
                holder.groupNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            }
            return convertView;
        }

        class GroupViewHolder {
            ImageView groupTypeIcon;
            AutofitTextView groupNameText;
            ImageView checkedIcon;
            ImageView workGroupIcon;
        }
    }
}
