/*
 * Draws one labelled marker per GatherHistoryInfo record on a Baidu map, keyed by location id,
 * with background and layer chosen by the record's resId. Each record's stored coordinates get a
 * sign from their type fields and go through CoordinateTransform.gcj02ToBd09 before use. setItems
 * fills allItems and pendingAdd and posts a refresh. On the handler's thread the camera is fitted
 * once, the map is cleared and scheduleRefresh drains pendingAdd into overlays, with a 4 s flush
 * message reposted while records stay queued. release nulls the map and every collection.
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
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.minotia.R;
import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationMarkerManager {
    /**
     * Handler codes: refresh redraws after setItems, MSG_AJUST_MARKERS only fits the camera once,
     * and flush drains pendingAdd.
     */
    private static final int MSG_REFRESH_MARKERS = 0;
    private static final int MSG_AJUST_MARKERS = 1;
    private static final int MSG_FLUSH_MARKERS = 2;

    private Context context;
    private BaiduMap baiduMap;
    /**
     * allItems drives the empty check and the camera bounds. pendingAdd waits to be drawn,
     * addedMarkers records what flushPending drew, and the update and remove lists are emptied by
     * applyChanges.
     */
    public List<GatherHistoryInfo> allItems = new ArrayList<>();
    private List<GatherHistoryInfo> pendingAdd = new ArrayList<>();
    private List<GatherHistoryInfo> addedMarkers = new ArrayList<>();
    private List<GatherHistoryInfo> pendingUpdate = new ArrayList<>();
    private List<GatherHistoryInfo> pendingRemove = new ArrayList<>();
    /**
     * boundsFitted guards fitBoundsOnce alone, while boundsAdjusted is shared by refreshMarkers
     * and ensureBoundsFitted.
     */
    private boolean boundsFitted;
    private boolean boundsAdjusted;
    private boolean dataChanged = false;
    private boolean needsFlush = false;
    public long lastUpdateTime = 0;
    private BitmapDescriptor markerIcon;
    /**
     * One live overlay per location id, so a later record with the same id replaces the earlier
     * record's overlay.
     */
    public Map<String, Overlay> overlays;
    /**
     * Bound to the Looper of the constructing thread, which must have one; the callback returns
     * false and the Handler is not subclassed, so nothing else acts on these messages.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_MARKERS:
                    Log.d("MarkerManager", "MSG_REFRESH_MARKERS");
                    refreshMarkers();
                    break;
                case MSG_AJUST_MARKERS:
                    Log.d("MarkerManager", "MSG_UPDATE_MARKERS");
                    ensureBoundsFitted();
                    break;
                case MSG_FLUSH_MARKERS:
                    Log.d("MarkerManager", "MSG_UPDATE_MARKERS");
                    flushPending();
                    if (getPendingCount() > 0 && !handler.hasMessages(MSG_FLUSH_MARKERS)) {
                        handler.sendEmptyMessageDelayed(MSG_FLUSH_MARKERS, 4000);
                    }
                    break;
            }
            return false;
        }
    });
    public LocationMarkerManager(BaiduMap baiduMap, Context context) {
        this.context = context.getApplicationContext();
        this.baiduMap = baiduMap;
        this.overlays = new HashMap<String, Overlay>();
    }

    /**
     * The label is the last two characters of the location id: "1057" shows "57", and a null id
     * becomes the text "null" and shows "ll". A resId of "1", "2" or "3" uses the uncompleted
     * background; "0" and any other value use the completed one.
     */
    private void createMarkerIcon(GatherHistoryInfo bean) {
        View markerView = LayoutInflater.from(context).inflate(R.layout.map_defense_marker,
                null);
        TextView textView = (TextView) markerView.findViewById(R.id.marker_view);
        String markerText = String.valueOf(getMarkerKey(bean));
        if (markerText.length() > 1) {
            textView.setText(markerText.substring(markerText.length() - 2));
        } else {
            textView.setText(markerText);
        }




        if ("0".equals(bean.getResId())) {
            textView.setBackgroundResource(R.drawable.defense_map_completed);
        } else if ("1".equals(bean.getResId())) {
            textView.setBackgroundResource(R.drawable.defense_map_uncompleted);
        } else if ("2".equals(bean.getResId())) {
            textView.setBackgroundResource(R.drawable.defense_map_uncompleted);
        } else if ("3".equals(bean.getResId())) {
            textView.setBackgroundResource(R.drawable.defense_map_uncompleted);
        } else {
            textView.setBackgroundResource(R.drawable.defense_map_completed);
        }
        markerIcon = BitmapDescriptorFactory.fromView(markerView);
    }

    /**
     * Nothing happens once baiduMap is null. Any overlay under the same location id is removed
     * first, so a redraw replaces the marker rather than adding a second one.
     */
    private void addMarker(GatherHistoryInfo bean) {
        Log.d("MarkerManager", "addMarker " + bean);
        if (baiduMap != null) {
            if (overlays != null && !overlays.isEmpty()) {
                Overlay ovl = overlays.get(getMarkerKey(bean));
                if (ovl != null) {
                    ovl.remove();
                }
                overlays.remove((getMarkerKey(bean)));
            }
            MarkerOptions markerOptions = buildOptions(bean);
            Overlay overlay = baiduMap.addOverlay(markerOptions);
            overlays.put(getMarkerKey(bean), overlay);
        }
    }

    /**
     * The icon's bottom centre sits on the point, and createMarkerIcon must run before icon()
     * because it fills markerIcon. zIndex follows resId: "1" to "3" give 1 to 3, so "3" draws on
     * top, while "0" and anything else give 0.
     */
    private MarkerOptions buildOptions(GatherHistoryInfo bean) {
        MarkerOptions options = new MarkerOptions().position(
                        toLatLng(bean))
                .anchor(0.5f, 1.0f).extraInfo(bean.toBundle());
        createMarkerIcon(bean);
        if ("0".equals(bean.getResId())) {
            options.icon(markerIcon).zIndex(0);
        } else if ("1".equals(bean.getResId())) {
            options.icon(markerIcon).zIndex(1);
        } else if ("2".equals(bean.getResId())) {
            options.icon(markerIcon).zIndex(2);
        } else if ("3".equals(bean.getResId())) {
            options.icon(markerIcon).zIndex(3);
        } else {
            options.icon(markerIcon).zIndex(0);
        }

        return options;
    }

    private void refreshMarkers() {
        if (!boundsAdjusted) {
            boundsAdjusted = true;
            adjustZoomLevel();
        }
        if (isDataEmpty()) {
            clearMap();
        } else {
            // The map and overlay map are wiped before scheduleRefresh draws all queued records.
            // dataChanged is cleared only afterwards, since scheduleRefresh reads it to stamp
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

    /**
     * bean must not be null, since its location id is read directly.
     */
    private String getMarkerKey(GatherHistoryInfo bean) {
        return bean.getLocId();
    }

    /**
     * Because boundsAdjusted is shared with refreshMarkers, whichever runs first fits the camera
     * and the other skips it.
     */
    private void ensureBoundsFitted() {
        if (!boundsAdjusted) {
            boundsAdjusted = true;
            adjustZoomLevel();
        }
    }
    /**
     * Builds bounds from every record's converted point and animates the map to show all of them;
     * skipped with no data or no map.
     */
    private void adjustZoomLevel() {
        Log.d("MarkerManager", "ajustZoomLevel");
        if (!isDataEmpty() && baiduMap != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (GatherHistoryInfo bean : allItems) {
                builder.include(toLatLng(bean));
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
     * The count is fixed before the loop and the head is taken each pass, so all records queued at
     * the start are drawn in order and the list ends empty.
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

    /**
     * Passes longitude, then latitude, to gcj02ToBd09 and builds the LatLng latitude-first from
     * the returned point. Text that is not a number makes the parsers below throw
     * NumberFormatException.
     */
    public LatLng toLatLng(GatherHistoryInfo deviceCenterInfo) {
        GeoPoint pair = CoordinateTransform.gcj02ToBd09(getLongitude(deviceCenterInfo), getLatitude(deviceCenterInfo));
        LatLng latLng = new LatLng(pair.getLatitude(), pair.getLongitude());
        return latLng;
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
     * A null list is ignored. Otherwise the records are copied into pendingAdd and allItems and
     * earlier drawn records are forgotten. A refresh is posted only if none is queued, so rapid
     * calls merge into one redraw of the latest list.
     */
    public void setItems(ArrayList<GatherHistoryInfo> pointDeviceCenterInfoList) {
        if (pointDeviceCenterInfoList != null) {
            pendingAdd.clear();
            pendingAdd.addAll(pointDeviceCenterInfoList);
            dataChanged = true;
            allItems.clear();
            allItems.addAll(pointDeviceCenterInfoList);
            if (dataChanged) {
                addedMarkers.clear();
            }

            if (!handler.hasMessages(MSG_REFRESH_MARKERS)) {
                handler.sendEmptyMessage(MSG_REFRESH_MARKERS);
            }
        }
    }

    /**
     * Type "0" negates the parsed value, so "116.4" gives -116.4; any other type keeps the value
     * as stored, sign included.
     */
    public double getLongitude(GatherHistoryInfo deviceCenterInfo) {
        double longitude = Double.parseDouble(deviceCenterInfo.locLatitude);
        if ("0".equals(deviceCenterInfo.locLatitudeType)) {
            longitude = -longitude;
        }
        return longitude;
    }
    /***
     * 第一次适配地图缩放级别
     */
    public void fitBoundsOnce() {
        // Independent of the handler's guard: only the first call fits the camera.
        if (!boundsFitted) {
            boundsFitted = true;
            adjustZoomLevel();
        }
    }

    /**
     * Any locLongitudeType but "0" makes the value negative, whether it is stored signed or not,
     * e.g. "39.9" or "-39.9" with type "1" gives -39.9. Type "0" keeps the value as stored.
     */
    public double getLatitude(GatherHistoryInfo deviceCenterInfo) {
        double latitude = Double.parseDouble(deviceCenterInfo.locLongitude);
        if (!"0".equals(deviceCenterInfo.locLongitudeType)) {
            latitude = -Math.abs(latitude);
        }
        return latitude;
    }

    /**
     * Removes the overlay and bookkeeping of each pendingRemove record, redraws each pendingUpdate
     * record in place by key, then hands off to scheduleRefresh to draw pendingAdd.
     */
    public void applyChanges() {
        if (pendingRemove != null && pendingRemove.size() > 0) {
            for (GatherHistoryInfo bean : pendingRemove) {
                Overlay ovl = overlays.get(getMarkerKey(bean));
                if (ovl != null) {
                    ovl.remove();
                }
                overlays.remove(getMarkerKey(bean));
                if (addedMarkers.contains(bean)) {
                    addedMarkers.remove(bean);
                }
            }
            pendingRemove.clear();
        }
        if (pendingUpdate != null && pendingUpdate.size() > 0) {
            for (GatherHistoryInfo bean : pendingUpdate) {
                addMarker(bean);
                addedMarkers.add(bean);
            }
            pendingUpdate.clear();
        }
        scheduleRefresh();
    }

    /**
     * Draws all queued records, drops any waiting flush and reposts one 4 s out only while records
     * remain; lastUpdateTime is stamped only during a data change.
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

    /**
     * Recycles the last marker icon, clears the map and nulls the map and all collections, so the
     * manager cannot be used again.
     */
    public void release() {
        if (markerIcon != null) {
            markerIcon.recycle();
            markerIcon = null;
        }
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
        if (overlays != null) {
            overlays.clear();
            overlays = null;
        }
    }
}
