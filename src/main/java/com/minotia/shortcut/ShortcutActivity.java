/*
 * Shows a draggable grid of quick-entry shortcuts and remembers where the user put each one.
 * buildItems fills the items list of key strings from positions stored in SettingsStore, then
 * ShortcutAdapter draws each slot's icon, label and unread badge. Each bind writes that slot's
 * position back through saveLabelPosition, so a drag that reorders items and triggers a rebind
 * also updates the stored order. A click turns the slot's key into a ShortcutLauncher call or an
 * activity start. The set of entries depends on whether the device is feature-enabled, whether
 * video push is available and which language branch CommonUtils.isChineseLanguage selects.
 */
package com.minotia.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotia.Floatwindow.FloatWindowManager;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.CommonUtils;
import com.minotia.common.VideoUtils;
import com.minotia.main.BaseGridAdapter;
import com.minotia.main.MyDragGridView;
import com.minotia.main.broadcast.BroadcastController;
import com.minotia.main.signin.SignInActivity;
import com.minotia.video.MdsAppHelper;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.system.gather.GatherTaskInfoManager;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Registers itself with BroadcastController in onCreate and removes itself in onDestroy, so
 * unread-count changes reach the grid only while the activity exists.
 */
public class ShortcutActivity extends BaseActivity implements BroadcastController.UnReadListener {
    /**
     * Application context, set in onCreate, used for drawables and strings in bindItem and for the
     * label comparisons in saveLabelPosition.
     */
    private Context context;
    /**
     * Null until onCreate builds it, which is why each callback that refreshes the grid checks it
     * first.
     */
    private ShortcutAdapter adapter;
    /**
     * Default dispatcher taken from VideoUtils in onCreate and passed to the report, video and
     * alarm launchers.
     */
    private String deviceId;
    /**
     * Holds each entry's saved slot plus the last_index / last_index_en markers that buildItems
     * uses to tell whether the stored layout still fits.
     */
    private SettingsStore prefs;
    private MyDragGridView gridView;
    /**
     * Ordered shortcut keys, where list index equals grid position; buildItems rebuilds it and
     * drag callbacks reorder it in place.
     */
    private List<String> items;

    //Broadcast & situation report & video & emerg alarm & signin & group map & defense & gather
    private static final String VIEW_BROADCAST_MESSAGES = "view_broadcast";
    /**
     * Each value is stored in items and is also the switch key in bindItem and openShortcut, so a
     * new entry needs a case in both places.
     */
    private static final String SITUATION_REPORT = "situation_report";
    private static final String VIDEO_PUSH = "video_push";
    private static final String EMERGENCY_ALARM = "emerg_alarm";
    private static final String SIGN_IN = "sign_in";
    private static final String GROUP_LOCATION = "position_locate";
    private static final String DEFENSE_TASK = "defense_task";
    private static final String LOCATION_GATHER = "location_gather";
    private static final String TAG = "ShortcutActivity";


    /**
     * Caches one cell's subviews in the view's tag so recycled cells skip findViewById.
     */
    class ViewHolder {
        TextView badge;
        TextView label;
        ImageView icon;
        ImageView firstMark;
    }

    /**
     * Reads the outer items list directly rather than holding a copy, so every change to items
     * must be followed by notifyDataSetChanged.
     */
    class ShortcutAdapter extends BaseGridAdapter {

        @Override
        public int getCount() {
            // Returns 0 before buildItems has run.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids follow slots, not entries, after a drag.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh cell is inflated and its holder attached; a recycled cell reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ShortcutActivity.this).inflate(R.layout.shortcut_grid_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_img);
                viewHolder.label = (TextView) convertView.findViewById(R.id.item_txt);
                viewHolder.badge = (TextView) convertView.findViewById(R.id.unread_size);
                viewHolder.firstMark = (ImageView) convertView.findViewById(R.id.details_first);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Binding runs for new and recycled cells alike, so every field bindItem sets must be
            // set on every path.
            bindItem(viewHolder, position);
            return convertView;
        }

        /**
         * @param viewHolder
         * bind view
         */
        private void bindItem(ViewHolder viewHolder, int position){
            // Stays null for an unknown key, which makes the label empty and makes
            // saveLabelPosition return early.
            String label = null;
            String index = items.get(position);
            // Only slots holding a key are drawn and saved; buildItems normally fills every slot.
            if (index!=null){
                switch (index){
                    case VIEW_BROADCAST_MESSAGES:
                        Drawable broadcastDrawable = context.getResources().getDrawable(R.drawable.details_broadcast);
                        label = context.getString(R.string.view_broadcast_messages);
                        viewHolder.icon.setImageDrawable(broadcastDrawable);
                        break;
                    case SITUATION_REPORT:
                        Drawable reportDrawable = context.getResources().getDrawable(R.drawable.details_report);
                        label = context.getString(R.string.situation_rep);
                        viewHolder.icon.setImageDrawable(reportDrawable);
                        break;
                    case VIDEO_PUSH:
                        Drawable videoDrawable = context.getResources().getDrawable(R.drawable.details_video);
                        label = context.getString(R.string.fast_video_push);
                        viewHolder.icon.setImageDrawable(videoDrawable);
                        break;
                    case EMERGENCY_ALARM:
                        Drawable alarmDrawable = context.getResources().getDrawable(R.drawable.details_alarm);
                        label = context.getString(R.string.emergency_alarm);
                        viewHolder.icon.setImageDrawable(alarmDrawable);
                        break;
                    case SIGN_IN:
                        Drawable signinDrawable = context.getResources().getDrawable(R.drawable.details_signin);
                        label = context.getString(R.string.sign_in);
                        viewHolder.icon.setImageDrawable(signinDrawable);
                        break;
                    case GROUP_LOCATION:
                        Drawable locationDrawable = context.getResources().getDrawable(R.drawable.details_location);
                        label = context.getString(R.string.group_location);
                        viewHolder.icon.setImageDrawable(locationDrawable);
                        break;
                    case DEFENSE_TASK:
                        Drawable defenseDrawable = context.getResources().getDrawable(R.drawable.details_defense);
                        label = context.getString(R.string.defense_task);
                        viewHolder.icon.setImageDrawable(defenseDrawable);
                        break;
                    case LOCATION_GATHER:
                        Drawable locationGather = context.getResources().getDrawable(R.drawable.details_map);
                        label = context.getString(R.string.location_gather);
                        viewHolder.icon.setImageDrawable(locationGather);
                        break;
                    default:
                        // An unknown key clears the icon so a recycled cell does not keep another
                        // entry's image.
                        viewHolder.icon.setImageDrawable(null);
                        break;
                }
                // Only the slot at position 0 shows the first-position marker, so after a drag the
                // mark follows whichever entry now sits first.
                if(position==0){
                    viewHolder.firstMark.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.firstMark.setVisibility(View.GONE);
                }
                // The alarm label is drawn in a fixed red; every other label is reset to black,
                // because recycled cells may still carry the red.
                if(index.equals(EMERGENCY_ALARM)){
                    viewHolder.label.setTextColor(Color.parseColor("#ff3000"));
                }else {
                    viewHolder.label.setTextColor(getResources().getColor(R.color.black));
                }

                viewHolder.label.setText(label);

                // The broadcast badge is checked first and the defense badge second; a cell
                // matching neither, or whose count is zero, hides the badge. Counts come from
                // ShortcutLauncher.counter and from defenseTaskCount, refreshed in onResume.
                if (ShortcutLauncher.counter > 0 && index.equals(VIEW_BROADCAST_MESSAGES)){
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    viewHolder.badge.setText(String.valueOf(ShortcutLauncher.counter));
                }else if(defenseTaskCount>0 && index.equals(DEFENSE_TASK)){
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    viewHolder.badge.setText(String.valueOf(defenseTaskCount));
                }else {
                    viewHolder.badge.setVisibility(View.GONE);
                }
                // Persists this entry's slot on each bind, which is how a drag followed by
                // notifyDataSetChanged ends up stored.
                saveLabelPosition(label, position);
            }
        }

        /**
         * Maps the clicked slot to its key and launches the matching screen; an unknown key does
         * nothing.
         */
        private void openShortcut(int position) {
            switch (items.get(position)) {
                //广播消息
                case VIEW_BROADCAST_MESSAGES:
                    ShortcutLauncher.openBroadcastThreads(ShortcutActivity.this);
                    break;
                //态势上报
                case SITUATION_REPORT:
                    ShortcutLauncher.openDispatcherMessages(ShortcutActivity.this,deviceId);
                    break;
                //视频推送
                case VIDEO_PUSH:
                    // Video push and alarm get the application context, while the other launchers
                    // get the activity.
                    ShortcutLauncher.dial(getApplicationContext(), deviceId);
                    break;
                //紧急告警
                case EMERGENCY_ALARM:
                    ShortcutLauncher.startEmergencyAlarm(getApplicationContext(), deviceId);
                    break;
                //签到
                case SIGN_IN:
                    openSignIn();
                    break;
                //位置
                case GROUP_LOCATION:
                    ShortcutLauncher.openGroupMap(ShortcutActivity.this);
                    break;
                //防御
                case DEFENSE_TASK:
                    GatherTaskInfoManager.getInstance().hasGatherTasks();
                    // Defense and location gather open the same map launcher and are told apart
                    // only by the key passed in.
                    ShortcutLauncher.openDefenseMap(ShortcutActivity.this,DEFENSE_TASK);
                    break;
                //定位采集
                case LOCATION_GATHER:
                    ShortcutLauncher.openDefenseMap(ShortcutActivity.this,LOCATION_GATHER);
                    break;
                default:
                    break;
            }
        }

        /**
         * open signin
         */
        private void openSignIn(){
            // Sign-in is the only entry started here directly rather than through
            // ShortcutLauncher.
            Intent signIntent = new Intent(ShortcutActivity.this, SignInActivity.class);
            startActivity(signIntent);
        }
    }

    /**
     * Finds the entry by comparing its displayed text with each string resource, then stores the
     * slot under that entry's key. A null or unmatched label writes nothing.
     */
    private void saveLabelPosition(String label, int position){
        if (label==null){
            return;
        }
        // The Chinese-language branch keeps eight keys; the other branch keeps only the four
        // entries that its layout shows, under _en keys, so each language has its own order.
        if(CommonUtils.isChineseLanguage(this)){
             if (label.equals(context.getString(R.string.view_broadcast_messages)))
                prefs.putInt("broadcast_label",position);
            else if (label.equals(context.getString(R.string.situation_rep)))
                prefs.putInt("report_label",position);
            else if (label.equals(context.getString(R.string.fast_video_push)))
                prefs.putInt("video_label",position);
            else if (label.equals(context.getString(R.string.emergency_alarm)))
                prefs.putInt("alarm_label",position);
            else if (label.equals(context.getString(R.string.sign_in)))
                prefs.putInt("sign_label",position);
            else if (label.equals(context.getString(R.string.group_location)))
                prefs.putInt("map_label",position);
            else if (label.equals(context.getString(R.string.defense_task)))
                prefs.putInt("defense_label",position);
            else if (label.equals(context.getString(R.string.location_gather)))
                 prefs.putInt("location_label",position);
        }else{
             if (label.equals(context.getString(R.string.view_broadcast_messages)))
                 prefs.putInt("broadcast_label_en",position);
             else if (label.equals(context.getString(R.string.situation_rep)))
                 prefs.putInt("report_label_en",position);
             else if (label.equals(context.getString(R.string.fast_video_push)))
                 prefs.putInt("video_label_en",position);
             else if (label.equals(context.getString(R.string.emergency_alarm)))
                 prefs.putInt("alarm_label_en",position);
        }
    }

    /**
     * Video push needs both the MDS app and the isFeatureO flag. buildItems calls this several
     * times in one build and relies on the answer each time.
     */
    private boolean isVideoPushAvailable(){
        return MdsAppHelper.isMdsInstalled() && DeviceInfo.getInstance().isFeatureO();
    }


    /**
     * A null list counts as having no duplicates.
     */
    private boolean hasDuplicates(List<String> items){
        if(items==null){
            return false;
        }
        // Duplicates show up as a size drop when the list is copied into a set; for example
        // ["0","1","1"] has size 3 but the set has size 2, so the result is true.
        boolean result = items.size()!=new HashSet<String>(items).size();
        return result;
    }

    /**
     * Number of gather tasks, read in onResume and shown as the defense entry's badge.
     */
    private int defenseTaskCount;

    /**
     * Restores the saved grid position of every entry, shifting the positions
     * when the video push entry appeared or disappeared since the last save.
     */
    private void buildItems() {
        // Index of the last slot in the layout that includes video push; it depends only on the
        // feature-enabled flag.
        int lastIndex = -1;
        // Minus one means the entry is not placed in the current layout.
        int broadLabel = -1;
        int reportLabel = -1;
        int videoLabel = -1;
        int alarmLabel = -1;
        int signLabel = -1;
        int mapLabel = -1;
        int defenseLabel = -1;
        int locationLabel = -1;
        // Starts from an empty list each time, because onConfigurationChanged can call this again.
        items = new ArrayList<String>();

        if (CommonUtils.isChineseLanguage(this)){
            // Adds one null placeholder per entry the layout will show; later items.set calls
            // replace them, so every index used must be below this size. For example,
            // feature-enabled with video gives 3+2+1+2 = 8 slots.
            items.add(null);
            items.add(null);
            items.add(null);

            if(DeviceInfo.getInstance().isFeatureEnabledDevice()){
                items.add(null);
                items.add(null);
            }
            if (isVideoPushAvailable()){
                items.add(null);
            }
            items.add(null);
            items.add(null);
            // With video, a feature-enabled layout has 8 slots (last index 7) and the other has 6
            // (last index 5); without video, those layouts have 7 and 5 slots.
            lastIndex = DeviceInfo.getInstance().isFeatureEnabledDevice()?7:5;
            // The default of 0 never equals 7 or 5, so a first run always takes the default order.
            int lastIndexArchived = prefs.getInt("last_index",0);
            // A stored marker that differs from lastIndex means the feature-enabled state changed
            // since the last save, so saved positions are dropped and a fixed order is used.
            if (lastIndexArchived!=lastIndex){
                if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
                    broadLabel = 0;
                    reportLabel = 1;
                    if (isVideoPushAvailable()) {
                        videoLabel = 2;
                        alarmLabel = 3;
                    } else {
                        videoLabel = -1;
                        alarmLabel = 2;
                    }
                }else{
                    if (isVideoPushAvailable()) {
                        videoLabel = 0;
                        alarmLabel = 1;
                    } else {
                        videoLabel = -1;
                        alarmLabel = 0;
                    }
                }
                // Sign-in, map, defense and location gather follow the alarm in that order.
                signLabel = alarmLabel+1;
                mapLabel = signLabel+1;
                defenseLabel = mapLabel+1;
                locationLabel = defenseLabel+1;
            }else{
                // default position of the entry that follows the alarm
                int signDefault;
                // The stored order matches the feature state; each read falls back to the slot the
                // default order would give.
                if(DeviceInfo.getInstance().isFeatureEnabledDevice()){
                    broadLabel = prefs.getInt("broadcast_label",0);
                    reportLabel = prefs.getInt("report_label",1);
                    if (isVideoPushAvailable()){
                        videoLabel = prefs.getInt("video_label",2);
                        alarmLabel = prefs.getInt("alarm_label",3);
                        signDefault = 4;
                    }else {
                        videoLabel = prefs.getInt("video_label",-1);
                        alarmLabel = prefs.getInt("alarm_label",2);
                        signDefault = 3;
                    }
                    signLabel = prefs.getInt("sign_label",signDefault);
                    mapLabel = prefs.getInt("map_label",signDefault+1);
                    defenseLabel = prefs.getInt("defense_label",signDefault+2);
                    locationLabel = prefs.getInt("location_label",signDefault+3);
                }else{
                    // The broadcast and report positions are read here but only placed when the
                    // device is feature-enabled.
                    broadLabel = prefs.getInt("broadcast_label",-1);
                    reportLabel = prefs.getInt("report_label",-1);
                    if (isVideoPushAvailable()){
                        videoLabel = prefs.getInt("video_label",0);
                        alarmLabel = prefs.getInt("alarm_label",1);
                        signDefault = 2;
                    }else {
                        videoLabel = prefs.getInt("video_label",-1);
                        alarmLabel = prefs.getInt("alarm_label",0);
                        signDefault = 1;
                    }
                    signLabel = prefs.getInt("sign_label",signDefault);
                    mapLabel = prefs.getInt("map_label",signDefault+1);
                    defenseLabel = prefs.getInt("defense_label",signDefault+2);
                    locationLabel = prefs.getInt("location_label",signDefault+3);
                }
                // Stored positions may still reflect an earlier video-push state; the presence of
                // the last slot tells which.
                if(DeviceInfo.getInstance().isFeatureEnabledDevice()){
                    if(isVideoPushAvailable()){
                        // If no entry sits in slot 7, the stored layout had 7 slots and video push
                        // has just appeared. Video is inserted at slot 2 and every entry beyond
                        // slot 1 moves up one. For example, alarm 2 through location 6 become 3
                        // through 7.
                        if(broadLabel<lastIndex&&reportLabel<lastIndex&&videoLabel<lastIndex
                                &&alarmLabel<lastIndex&&signLabel<lastIndex&&mapLabel<lastIndex
                                &&defenseLabel<lastIndex&&locationLabel<lastIndex){

                            videoLabel = 2;

                            // Slots 0 and 1 keep their entries, so only indexes above 1 shift to
                            // make room at 2.
                            if(broadLabel>1){
                                broadLabel+=1;
                            }
                            if(reportLabel>1){
                                reportLabel+=1;
                            }
                            if(alarmLabel>1){
                                alarmLabel+=1;
                            }
                            if(signLabel>1){
                                signLabel+=1;
                            }
                            if(mapLabel>1){
                                mapLabel+=1;
                            }
                            if(defenseLabel>1){
                                defenseLabel+=1;
                            }
                            if(locationLabel>1){
                                locationLabel+=1;
                            }
                            // Stores the new video slot at once so the next build reads a
                            // consistent layout.
                            prefs.putInt("video_label",2);
                        }
                    }else {
                        // If any entry sits in slot 7, the stored layout had 8 slots and video
                        // push has gone. Entries after the old video slot move down one. For
                        // example, video at 2 and alarm 3 through location 7 become alarm 2
                        // through location 6.
                        if(broadLabel==lastIndex||reportLabel==lastIndex||videoLabel==lastIndex
                                ||alarmLabel==lastIndex||signLabel==lastIndex||mapLabel==lastIndex
                                ||defenseLabel==lastIndex||locationLabel==lastIndex){

                            // When video held the last slot, nothing follows it, so no entry
                            // shifts.
                            if(videoLabel!=lastIndex){
                                if(broadLabel>videoLabel){
                                    broadLabel-=1;
                                }
                                if(reportLabel>videoLabel){
                                    reportLabel-=1;
                                }
                                if(alarmLabel>videoLabel){
                                    alarmLabel-=1;
                                }
                                if(signLabel>videoLabel){
                                    signLabel-=1;
                                }
                                if(mapLabel>videoLabel){
                                    mapLabel-=1;
                                }
                                if(defenseLabel>videoLabel){
                                    defenseLabel-=1;
                                }
                                if(locationLabel>videoLabel){
                                    locationLabel-=1;
                                }
                            }
                            // Records video as not placed so the same removal is not applied on
                            // the next build.
                            prefs.putInt("video_label",-1);
                            videoLabel = -1;
                        }
                    }
                }else {
                    // Without the feature-enabled entries, if nothing sits in slot 5, video push
                    // has just appeared. It takes slot 0 and every placed entry moves up one; for
                    // example, alarm 0 through location 4 become 1 through 5.
                    if(isVideoPushAvailable()){
                        if(videoLabel<lastIndex&&alarmLabel<lastIndex&&signLabel<lastIndex
                                &&mapLabel<lastIndex&&defenseLabel<lastIndex&&locationLabel<lastIndex){

                            videoLabel = 0;

                            if(alarmLabel>=0){
                                alarmLabel+=1;
                            }
                            if(signLabel>=0){
                                signLabel+=1;
                            }
                            if(mapLabel>=0){
                                mapLabel+=1;
                            }
                            if(defenseLabel>=0){
                                defenseLabel+=1;
                            }
                            if(locationLabel>=0){
                                locationLabel+=1;
                            }
                            prefs.putInt("video_label",0);
                        }
                    }else {
                        // Something in slot 5 means the stored layout still had video, so entries
                        // after its old slot close the gap.
                        if(videoLabel==lastIndex||alarmLabel==lastIndex
                                ||signLabel==lastIndex||mapLabel==lastIndex
                                ||defenseLabel==lastIndex||locationLabel==lastIndex){

                            if(videoLabel!=lastIndex){
                                if(alarmLabel>videoLabel){
                                    alarmLabel-=1;
                                }
                                if(signLabel>videoLabel){
                                    signLabel-=1;
                                }
                                if(mapLabel>videoLabel){
                                    mapLabel-=1;
                                }
                                if(defenseLabel>videoLabel){
                                    defenseLabel-=1;
                                }
                                if(locationLabel>videoLabel){
                                    locationLabel-=1;
                                }
                            }
                            prefs.putInt("video_label",-1);
                            videoLabel = -1;
                        }
                    }
                }

            }
            // Logs positions before the duplicate check so a reset can be traced.
            Log.d(TAG,"start broadcast="+broadLabel+" &report="+ reportLabel+" &video="+ videoLabel
                    +" &alarm="+alarmLabel+" &sign="+ signLabel+" &map="+ mapLabel+" &armingPoint="+defenseLabel
                    +" &location="+locationLabel);

            // If two entries claim one slot, the whole layout falls back to the default order for
            // the current feature and video state; only entries this layout places are checked.
            if (DeviceInfo.getInstance().isFeatureEnabledDevice() && isVideoPushAvailable()) {
                List<String> labels = new ArrayList<>();
                labels.add(broadLabel+"");
                labels.add(reportLabel+"");
                labels.add(videoLabel+"");
                labels.add(alarmLabel+"");
                labels.add(signLabel+"");
                labels.add(mapLabel+"");
                labels.add(defenseLabel+"");
                labels.add(locationLabel+"");

                // Any collision resets every entry, not just the colliding ones.
                if(hasDuplicates(labels)){
                    broadLabel = 0;
                    reportLabel = 1;
                    videoLabel = 2;
                    alarmLabel = 3;
                    signLabel = 4;
                    mapLabel = 5;
                    defenseLabel = 6;
                    locationLabel = 7;
                }
            } else if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
                List<String> labels = new ArrayList<>();
                labels.add(broadLabel+"");
                labels.add(reportLabel+"");
                labels.add(alarmLabel+"");
                labels.add(signLabel+"");
                labels.add(mapLabel+"");
                labels.add(defenseLabel+"");
                labels.add(locationLabel+"");
                if(hasDuplicates(labels)){
                    broadLabel = 0;
                    reportLabel = 1;
                    alarmLabel = 2;
                    signLabel = 3;
                    mapLabel = 4;
                    defenseLabel = 5;
                    locationLabel = 6;
                }
            } else {
                // Without the feature-enabled entries, only video and the five common entries are
                // checked.
                if (isVideoPushAvailable()){
                    List<String> labels = new ArrayList<>();
                    labels.add(videoLabel+"");
                    labels.add(alarmLabel+"");
                    labels.add(signLabel+"");
                    labels.add(mapLabel+"");
                    labels.add(defenseLabel+"");
                    labels.add(locationLabel+"");
                    if(hasDuplicates(labels)){
                        videoLabel = 0;
                        alarmLabel = 1;
                        signLabel = 2;
                        mapLabel = 3;
                        defenseLabel = 4;
                        locationLabel = 5;
                    }
                }else {
                    // Without video, only the five common entries are checked.
                    List<String> labels = new ArrayList<>();
                    labels.add(alarmLabel+"");
                    labels.add(signLabel+"");
                    labels.add(mapLabel+"");
                    labels.add(defenseLabel+"");
                    labels.add(locationLabel+"");
                    if(hasDuplicates(labels)){
                        alarmLabel = 0;
                        signLabel = 1;
                        mapLabel = 2;
                        defenseLabel = 3;
                        locationLabel = 4;
                    }
                }
            }
            Log.d(TAG,"end broadcast="+broadLabel+" &report="+ reportLabel+" &video="+ videoLabel
                    +" &alarm="+alarmLabel+" &sign="+ signLabel+" &map="+ mapLabel+" &armingPoint="+defenseLabel
                    +" &location="+locationLabel);


            // Each key overwrites its placeholder; broadcast and report are placed only on
            // feature-enabled devices, and video only when available.
            if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
                items.set(broadLabel, VIEW_BROADCAST_MESSAGES);//BROADCAST
                items.set(reportLabel, SITUATION_REPORT);//REPORT
            }
            if (isVideoPushAvailable()) {
                items.set(videoLabel, VIDEO_PUSH);//VIDEO
            }
            items.set(alarmLabel, EMERGENCY_ALARM);//ALARM
            items.set(signLabel, SIGN_IN);//SIGN IN
            items.set(mapLabel, GROUP_LOCATION);//GROUP MAP
            items.set(defenseLabel, DEFENSE_TASK);//DEFENSE TASK
            items.set(locationLabel, LOCATION_GATHER);//LOCATION GATHER
            // Saves the marker that the next build compares against to see whether the feature
            // state changed.
            prefs.putInt("last_index",lastIndex);
        }else{
            // The other-language layout holds at most four entries: broadcast and report when
            // feature-enabled, video when available, and the alarm.
            if(DeviceInfo.getInstance().isFeatureEnabledDevice()){
                items.add(null);
                items.add(null);
            }
            if(isVideoPushAvailable()){
                items.add(null);
            }
            items.add(null);
            // With video, a feature-enabled layout has 4 slots (last index 3) and the other has 2
            // (last index 1).
            lastIndex = DeviceInfo.getInstance().isFeatureEnabledDevice()?3:1;
            // Uses its own marker, so switching language does not disturb the Chinese layout's
            // saved order.
            int lastIndexArchived = prefs.getInt("last_index_en",0);
            if (lastIndexArchived!=lastIndex){
                if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
                    broadLabel = 0;
                    reportLabel = 1;
                    if (isVideoPushAvailable()) {
                        videoLabel = 2;
                        alarmLabel = 3;
                    } else {
                        videoLabel = -1;
                        alarmLabel = 2;
                    }
                }else{
                    if (isVideoPushAvailable()) {
                        videoLabel = 0;
                        alarmLabel = 1;
                    } else {
                        videoLabel = -1;
                        alarmLabel = 1;
                    }
                }
            }else{
                // Stored positions are read with defaults matching the default order for the
                // current state.
                if(DeviceInfo.getInstance().isFeatureEnabledDevice()){
                    broadLabel = prefs.getInt("broadcast_label_en",0);
                    reportLabel = prefs.getInt("report_label_en",1);
                    if (isVideoPushAvailable()){
                        videoLabel = prefs.getInt("video_label_en",2);
                        alarmLabel = prefs.getInt("alarm_label_en",3);
                    }else {
                        videoLabel = prefs.getInt("video_label_en",-1);
                        alarmLabel = prefs.getInt("alarm_label_en",2);
                    }
                }else{
                    broadLabel = prefs.getInt("broadcast_label_en",-1);
                    reportLabel = prefs.getInt("report_label_en",-1);
                    if (isVideoPushAvailable()){
                        videoLabel = prefs.getInt("video_label_en",0);
                        alarmLabel = prefs.getInt("alarm_label_en",1);
                    }else {
                        videoLabel = prefs.getInt("video_label_en",-1);
                        alarmLabel = prefs.getInt("alarm_label_en",0);
                    }
                }
                if(DeviceInfo.getInstance().isFeatureEnabledDevice()){
                    if(isVideoPushAvailable()){
                        // If no entry sits in slot 3, video is new: it takes slot 2 and entries
                        // above slot 1 move up. For example, broadcast 0, report 1, alarm 2 become
                        // 0, 1, 3.
                        if(broadLabel<lastIndex&&reportLabel<lastIndex&&videoLabel<lastIndex
                                &&alarmLabel<lastIndex){

                            videoLabel = 2;

                            if(broadLabel>1){
                                broadLabel+=1;
                            }
                            if(reportLabel>1){
                                reportLabel+=1;
                            }
                            if(alarmLabel>1){
                                alarmLabel+=1;
                            }
                            prefs.putInt("video_label_en",2);
                        }
                    }else {
                        // If an entry sits in slot 3, the stored layout included video; entries
                        // after its old slot move down one, and none move if video was last.
                        if(broadLabel==lastIndex||reportLabel==lastIndex||videoLabel==lastIndex
                                ||alarmLabel==lastIndex){

                            if(videoLabel!=lastIndex){
                                if(broadLabel>videoLabel){
                                    broadLabel-=1;
                                }
                                if(reportLabel>videoLabel){
                                    reportLabel-=1;
                                }
                                if(alarmLabel>videoLabel){
                                    alarmLabel-=1;
                                }
                            }
                            prefs.putInt("video_label_en",-1);
                            videoLabel = -1;
                        }
                    }
                }else {
                    if(isVideoPushAvailable()){
                        // If nothing sits in slot 1, video is new: it takes slot 0 and the alarm
                        // moves from 0 to 1.
                        if(videoLabel<lastIndex&&alarmLabel<lastIndex){

                            videoLabel = 0;

                            if(alarmLabel>=0){
                                alarmLabel+=1;
                            }
                            prefs.putInt("video_label_en",0);
                        }
                    }else {
                        // If an entry sits in slot 1, video has gone; the alarm moves down only if
                        // it came after video, so alarm 1 with video 0 becomes alarm 0.
                        if(videoLabel==lastIndex||alarmLabel==lastIndex){
                            if(alarmLabel>videoLabel){
                                alarmLabel-=1;
                            }
                            prefs.putInt("video_label_en",-1);
                            videoLabel = -1;
                        }
                    }
                }

            }
            Log.d(TAG,"en start broadcast="+broadLabel+" &report="+ reportLabel+" &video="+ videoLabel
                    +" &alarm="+alarmLabel);

            // As in the Chinese branch, a collision resets every placed entry to the default
            // order.
            if (DeviceInfo.getInstance().isFeatureEnabledDevice() && isVideoPushAvailable()) {
                List<String> labels = new ArrayList<>();
                labels.add(broadLabel+"");
                labels.add(reportLabel+"");
                labels.add(videoLabel+"");
                labels.add(alarmLabel+"");


                if(hasDuplicates(labels)){
                    broadLabel = 0;
                    reportLabel = 1;
                    videoLabel = 2;
                    alarmLabel = 3;
                }
            } else if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
                List<String> labels = new ArrayList<>();
                labels.add(broadLabel+"");
                labels.add(reportLabel+"");
                labels.add(alarmLabel+"");
                if(hasDuplicates(labels)){
                    broadLabel = 0;
                    reportLabel = 1;
                    alarmLabel = 2;
                }
            } else {
                if (isVideoPushAvailable()){
                    List<String> labels = new ArrayList<>();
                    labels.add(videoLabel+"");
                    labels.add(alarmLabel+"");
                    if(hasDuplicates(labels)){
                        videoLabel = 0;
                        alarmLabel = 1;
                    }
                }else {
                    // The alarm is the only entry in this layout, so it always takes slot 0.
                    alarmLabel = 0;
                }
            }
            Log.d(TAG,"en end broadcast="+broadLabel+" &report="+ reportLabel+" &video="+ videoLabel
                    +" &alarm="+alarmLabel);


            // Placeholders are filled the same way as in the Chinese branch.
            if (DeviceInfo.getInstance().isFeatureEnabledDevice()) {
                items.set(broadLabel, VIEW_BROADCAST_MESSAGES);//BROADCAST
                items.set(reportLabel, SITUATION_REPORT);//REPORT
            }
            if (isVideoPushAvailable()) {
                items.set(videoLabel, VIDEO_PUSH);//VIDEO
            }
            items.set(alarmLabel, EMERGENCY_ALARM);//ALARM
            // Saves the other-language marker for the next build's comparison.
            prefs.putInt("last_index_en",lastIndex);
        }
    }


    /**
     * The new size is not used; rebinding rereads ShortcutLauncher.counter for the broadcast
     * badge.
     */
    @Override
    public void onUnReadSizeChanged(int size) {
        Log.d(TAG,"onMessageChange");
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds items because a configuration change can switch the language branch buildItems
     * takes, and that branch decides the entries and their stored order.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged "+newConfig);
        buildItems();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Context and prefs must be set before buildItems reads them, and buildItems must run before
     * the adapter is attached, because the adapter reads items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        prefs = SettingsStore.getInstance(getApplicationContext());
        // Picks one of three title layouts by device type.
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_style_one);
        }

        setContentView(R.layout.activity_shortcut);
        TextView titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.quick_entry);
        // Paired with the removal in onDestroy.
        BroadcastController.getInstance().addListener(this);

        gridView = (MyDragGridView) findViewById(R.id.function_list);
        // Read before any click can launch a shortcut that needs it.
        deviceId = VideoUtils.getDefaultDispatcher();
        buildItems();
        adapter = new ShortcutAdapter();

        gridView.setAdapter(adapter);
        // Receives drag moves from the grid and applies them to items, then rebinds.
        gridView.setOnChangeListener(new MyDragGridView.OnChangeListener() {
            @Override
            public void onItemChanged(int from, int to) {
                // Keeps the dragged key before the swaps move it.
                String mode = items.get(from);

                // Adjacent swaps carry the dragged key to the target while the entries between
                // shift one step toward the start. For example, [A,B,C,D] from 0 to 2 gives
                // [B,A,C,D], then [B,C,A,D].
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                // Puts the dragged key at the target slot, which is where the swaps already
                // carried it.
                items.set(to, mode);
                // The rebind calls saveLabelPosition for each bound cell, which stores the new
                // order.
                adapter.notifyDataSetChanged();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Taps that come too fast only show a warning toast and launch nothing.
                if(PubDefine.ClickFilter.isFastTap()){
                    CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.ptt_key_press_too_frequent_tips);
                }else{
                    adapter.openShortcut(position);
                }
            }
        });
    }

    /**
     * Unregisters before the superclass teardown so no unread callback reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        BroadcastController.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Refreshes the defense badge count each time the screen returns, then rebinds so it shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        defenseTaskCount = GatherTaskInfoManager.getInstance().getGatherTaskCount();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }

        // Hides the floating window if it is showing whenever this screen is in front.
        if (FloatWindowManager.isShowing()) {
            FloatWindowManager.hide(getApplicationContext());
        }
    }
}
