/*
 * Draws one numbered marker per defense item on a Baidu map, with colour and layer chosen by
 * whether the item's status is 1. setItems copies the list into allItems and pendingAdd, marks the
 * data as changed and posts a refresh. The handler then fits the camera to all points once, clears
 * the map and, through scheduleRefresh, drains pendingAdd into overlays keyed by sequence number.
 * While items stay queued, a flush message re-runs every 4 seconds. release nulls every
 * collection, so it has to be the last call.
 */
package com.minotia.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLngBounds;
import com.minotia.R;
import com.minotia.defense.model.DefenseListBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 定防管理控制类
 */
public class DefenseMarkerManager {
    /**
     * Handler codes: refresh redraws after setItems, update fits the camera and walks the stored
     * statuses, and flush drains the pending queue.
     */
    private static final int MSG_REFRESH_MARKERS = 0;
    private static final int MSG_UPDATE_MARKERS = 1;
    private static final int MSG_FLUSH_MARKERS = 2;

    private BaiduMap baiduMap;
    /**
     * The full current list, used for the empty check and the camera bounds; setItems replaces its
     * contents wholesale.
     */
    public List<DefenseListBean> allItems = new ArrayList<>();
    /**
     * Items still waiting for an overlay; flushPending draws each one and moves it into
     * addedMarkers.
     */
    private List<DefenseListBean> pendingAdd = new ArrayList<>();
    private List<DefenseListBean> addedMarkers = new ArrayList<>();
    /**
     * Beans to redraw and beans to take off the map at the next applyChanges; both lists are
     * emptied there after use.
     */
    private List<DefenseListBean> pendingUpdate = new ArrayList<>();
    private List<DefenseListBean> pendingRemove = new ArrayList<>();
    private Context context;
    /**
     * These are two separate once-only guards. boundsFitted serves fitBoundsOnce and
     * boundsAdjusted serves the handler paths, so the camera can be fitted once through each.
     */
    private boolean boundsFitted;
    private boolean boundsAdjusted;
    /**
     * setItems sets dataChanged and refreshMarkers clears it after a full redraw; needsFlush makes
     * refreshMarkers run applyChanges.
     */
    private boolean dataChanged = false;
    private boolean needsFlush = false;
    /**
     * Wall-clock milliseconds of the last scheduleRefresh that ran while dataChanged was set.
     */
    public long lastUpdateTime = 0;
    /**
     * The two resource icons are loaded in the constructor and recycled in release. markerIcon
     * holds the view-built icon from the latest createMarkerIcon call, and buildOptions reads it
     * straight after.
     */
    private BitmapDescriptor uncompletedIcon;
    private BitmapDescriptor completedIcon;
    private BitmapDescriptor markerIcon;
    /**
     * One live overlay per sequence number, so of two beans that share a number only the later one
     * keeps a marker.
     */
    public Map<Integer, Overlay> overlays;
    private Map<String, Integer> statusByName;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the manager; that thread needs one, and every message below runs on it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_MARKERS:
                    Log.d("MarkerManager", "MSG_REFRESH_MARKERS");
                    refreshMarkers();
                    break;
                case MSG_UPDATE_MARKERS:
                    Log.d("MarkerManager", "MSG_UPDATE_MARKERS");
                    updateMarkers();
                    break;
                case MSG_FLUSH_MARKERS:
                    Log.d("MarkerManager", "MSG_UPDATE_MARKERS");
                    flushPending();
                    // Reposts itself 4 s later only while items are still queued and no flush is
                    // waiting, so at most one flush message is outstanding.
                    if (getPendingCount() > 0 && !handler.hasMessages(MSG_FLUSH_MARKERS)) {
                        handler.sendEmptyMessageDelayed(MSG_FLUSH_MARKERS, 4000);
                    }
                    break;
            }
            return false;
        }
    });

    public DefenseMarkerManager(BaiduMap baiduMap, Context context) {
        // The application context is kept, so inflating marker views does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.baiduMap = baiduMap;
        this.statusByName = new HashMap<String, Integer>();
        this.overlays = new HashMap<>();
        this.completedIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.defense_map_completed);
        this.uncompletedIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.defense_map_uncompleted);
    }

    /**
     * Builds one bean's icon into markerIcon. The label is the last two characters of the sequence
     * number: 123 shows "23", 7 shows "7" and -5 stays "-5". Status 1 picks the completed
     * background and any other status picks the uncompleted one.
     */
    private void createMarkerIcon(DefenseListBean bean) {
        View markerView = LayoutInflater.from(context).inflate(R.layout.map_defense_marker,
                null);
        TextView textView = (TextView) markerView.findViewById(R.id.marker_view);
        String markerText = String.valueOf(getSeqNum(bean));
        if (markerText.length() > 1) {
            textView.setText(markerText.substring(markerText.length() - 2));
        } else {
            textView.setText(markerText);
        }

        // As a side effect, this also stores the status under the bean's name.
        if (recordStatus(bean.name ,bean.status)) {
            textView.setBackgroundResource(R.drawable.defense_map_completed);
        } else {
            textView.setBackgroundResource(R.drawable.defense_map_uncompleted);
        }
        markerIcon = BitmapDescriptorFactory.fromView(markerView);
    }

    /**
     * Puts status under name, replacing any earlier value for that name, and returns true only
     * when status is 1.
     */
    private boolean recordStatus(String name, int status) {
        statusByName.put(name, status);
        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing once baiduMap is null. Any overlay already drawn for the same sequence number
     * is removed first, so re-adding a bean replaces its marker instead of stacking a second one.
     */
    private void addMarker(DefenseListBean bean) {
        Log.d("MarkerManager", "addMarker " + bean);
        if (baiduMap != null) {
            if (overlays != null && !overlays.isEmpty()) {
                Overlay ovl = overlays.get(getSeqNum(bean));
                if (ovl != null) {
                    ovl.remove();
                }
                overlays.remove((getSeqNum(bean)));
            }
            MarkerOptions markerOptions = buildOptions(bean);
            Overlay overlay = baiduMap.addOverlay(markerOptions);
            overlays.put(getSeqNum(bean), overlay);
        }
    }

    /**
     * Anchor (0.5, 1.0) places the icon's bottom centre on the point. createMarkerIcon has to run
     * before icon() is set, because it is what fills markerIcon.
     */
    private MarkerOptions buildOptions(DefenseListBean bean) {
        MarkerOptions options = new MarkerOptions().position(
                        bean.getLatLng())
                .anchor(0.5f, 1.0f).extraInfo(bean.bundle());
        createMarkerIcon(bean);

        // Completed beans get zIndex 1 so they draw over uncompleted ones at 0.
        if (recordStatus(bean.name, bean.status)) {
            Log.d("MarkerManager", "online");
            options.icon(markerIcon).zIndex(1);
        } else {
            Log.d("MarkerManager", "offline");
            options.icon(markerIcon).zIndex(0);
        }

        return options;
    }

    /**
     * A null bean maps to key 0.
     */
    private int getSeqNum(DefenseListBean bean) {
        return bean == null ? 0 : bean.seqNum;
    }

    /**
     * The first run also fits the camera; empty data just clears the map.
     */
    private void refreshMarkers() {
        if (!boundsAdjusted) {
            boundsAdjusted = true;
            adjustZoomLevel();
        }

        if (isDataEmpty()) {
            clearMap();
        } else {
            // On new data the map is cleared and the overlay map forgotten, since clear() already
            // took those overlays off, and scheduleRefresh then draws all of pendingAdd.
            // dataChanged is reset only afterwards, because scheduleRefresh reads it to stamp
            // lastUpdateTime.
            if (dataChanged) {
                clearMap();
                overlays.clear();
                scheduleRefresh();
                dataChanged = false;
            }

            if (needsFlush) {
                applyChanges();
                needsFlush = false;
            }
        }
    }

    private void updateMarkers() {
        if (!boundsAdjusted) {
            boundsAdjusted = true;
            adjustZoomLevel();
        }
        refreshStatuses();
    }

    /**
     * Adds every item's point to a LatLngBounds and animates the map to show them all; skipped
     * when there are no items or no map.
     */
    private void adjustZoomLevel() {
        Log.d("MarkerManager", "ajustZoomLevel");

        if (!isDataEmpty() && baiduMap != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (DefenseListBean bean : allItems) {
                builder.include(bean.getLatLng());
            }
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
        }
    }

    private boolean isDataEmpty() {
        return (allItems == null || allItems.isEmpty());
    }


    private int getPendingCount() {
        return pendingAdd != null ? pendingAdd.size(): 0;
    }

    /**
     * count is read before the loop and each pass draws and removes the head, so every item queued
     * at the start is drawn in order. With 3 queued, index 0 is taken three times and the list
     * ends empty.
     */
    private void flushPending() {
        int count = getPendingCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                addMarker(pendingAdd.get(0));
                addedMarkers.add(pendingAdd.get(0));
                pendingAdd.remove(0);
            }
        }
    }

    /***
     * 清空全部标点
     */
    public void clearMap() {
        if (baiduMap != null) {
            baiduMap.clear();
        }
    }

    /**
     * A null list is ignored. Otherwise the list is copied into pendingAdd and allItems and
     * earlier added beans are forgotten. No second refresh is posted while one is queued, so
     * several quick calls collapse into one redraw of the latest list.
     */
    public void setItems(List<DefenseListBean> itemList) {
        if (itemList != null) {
            pendingAdd.clear();
            pendingAdd.addAll(itemList);
            dataChanged = true;
            allItems.clear();
            allItems.addAll(itemList);
            if (dataChanged) {
                addedMarkers.clear();
            }

            if (!handler.hasMessages(MSG_REFRESH_MARKERS)) {
                handler.sendEmptyMessage(MSG_REFRESH_MARKERS);
            }
        }
    }

    /***
     * 第一次适配地图缩放级别
     */
    public void fitBoundsOnce() {
        // Independent of boundsAdjusted: the first call fits the camera and later calls do
        // nothing.
        if (!boundsFitted) {
            boundsFitted = true;
            adjustZoomLevel();
        }
    }

    /**
     * Takes each pendingRemove bean's overlay off the map and out of the bookkeeping. It then
     * redraws each pendingUpdate bean, replacing any overlay with the same number, and finally
     * drains pendingAdd through scheduleRefresh.
     */
    public void applyChanges() {
        if (pendingRemove != null && pendingRemove.size() > 0) {
            for (DefenseListBean bean : pendingRemove) {
                Overlay ovl = overlays.get(getSeqNum(bean));
                if (ovl != null) {
                    ovl.remove();
                }
                overlays.remove(getSeqNum(bean));
                if (addedMarkers.contains(bean)) {
                    addedMarkers.remove(bean);
                }
            }
            pendingRemove.clear();
        }
        if (pendingUpdate != null && pendingUpdate.size() > 0) {
            for (DefenseListBean bean : pendingUpdate) {
                addMarker(bean);
                addedMarkers.add(bean);
            }
            pendingUpdate.clear();
        }
        scheduleRefresh();
    }

    /**
     * Draws everything queued, drops any waiting flush and posts a new one 4 s out only if items
     * are still queued.
     */
    public void scheduleRefresh() {
        flushPending();
        handler.removeMessages(MSG_FLUSH_MARKERS);
        if (!handler.hasMessages(MSG_FLUSH_MARKERS)
                && getPendingCount() > 0) {
            handler.sendEmptyMessageDelayed(MSG_FLUSH_MARKERS, 4000);
        }
        if (dataChanged) {
            lastUpdateTime = new Date().getTime();
        }
    }

    public void refreshStatuses() {
        if (null == addedMarkers || 0 == addedMarkers.size()) {
            return;
        }
        DefenseMarkerManager manager = this;
        for (int i = 0; i < manager.addedMarkers.size(); i++) {
            DefenseListBean bean = (DefenseListBean) manager.addedMarkers.get(i);
            String name = bean.name;
            if (null != manager.statusByName && !manager.statusByName.isEmpty()
                    && manager.statusByName.get(name) != null) {
                manager.statusByName.get(name).intValue();
            }
        }
    }

    /**
     * Recycles the icons, clears the map and nulls the map and every collection; later calls on
     * this manager would meet those null fields.
     */
    public void release() {
        uncompletedIcon.recycle();
        completedIcon.recycle();
        if (markerIcon != null) {
            markerIcon.recycle();
            markerIcon = null;
        }
        uncompletedIcon = null;
        completedIcon = null;
        if (baiduMap != null) {
            baiduMap.clear();
            baiduMap = null;
        }
        if (allItems != null) {
            allItems.clear();
            allItems = null;
        }
        if (pendingAdd != null) {
            pendingAdd.clear();
            pendingAdd = null;
        }
        if (pendingUpdate != null) {
            pendingUpdate.clear();
            pendingUpdate = null;
        }
        if (pendingRemove != null) {
            pendingRemove.clear();
            pendingRemove = null;
        }
        if (addedMarkers != null) {
            addedMarkers.clear();
            addedMarkers = null;
        }
        if (statusByName != null) {
            statusByName.clear();
            statusByName = null;
        }
        if (overlays != null) {
            overlays.clear();
            overlays = null;
        }
    }
}
