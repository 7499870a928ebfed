/*
 * Keeps markers on a Baidu map in step with a list of user locations and their member states.
 * setLocations and updateStates record what changed and post messages to a Handler, which later
 * runs refreshMarkers, updateMarkers or flushPending on that handler's thread. setSelectedCimsi
 * instead redraws the speaker marker at once. New or moved locations wait in pendingLocations and
 * are drawn in batches of up to 40, one batch every 4 seconds, then move to shownLocations.
 * Overlays are keyed by display name, and the speaker's text label uses "key_" plus that name.
 * release() must be the last call, since it nulls the lists and maps every other method uses.
 */
package com.minotia.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.minotia.R;
import com.minotia.map.location.MapNavigator;
import com.minotia.map.vo.UeLocation;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.PubDefine.GroupMember;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the controller to interact with BaiduMap.
 */
public class MarkerManager {

    private static final String TAG = "MarkerManager";

    /** the ue locations in scene. */
    public List<UeLocation> locations = new ArrayList<>();
    /** the ue location to render, will take part of locations at one time. */
    private List<UeLocation> pendingLocations = new ArrayList<>();
    /** the ue location has already rendered, will appear on the map now or in the past.*/
    private List<UeLocation> shownLocations = new ArrayList<>();
    /** the new ue location in scene */
    private List<UeLocation> newLocations = new ArrayList<>();
    /** removed ue location in scene */
    private List<UeLocation> removedLocations = new ArrayList<>();
    /** indicates whether locations refresh totally */
    private boolean fullRefresh = false;
    /** indicates whether locations has difference */
    private boolean diffPending = false;
    /** the time when markers refresh last time */
    public long lastRefreshTime = 0;

    private Context context;
    private BaiduMap baiduMap;
    /**
     * Supplies the user's own number, which isSelf compares against.
     */
    private GotaSettings userInfoProvider;
    /**
     * Looked up on every getDisplayName call, so contact names win over the names carried in the
     * locations.
     */
    private ContactsDao nameProvider;
    /** the map cimsi -> states of GroupMember */
    private Map<String, GroupMember> stateByCimsi;

    /** the map cimsi -> states which is last shown */
    private Map<String, Integer> lastStates;

    /** the tag -> overlays, tag = key_ + key holds the text of the user name in marker */
    public Map<String, Overlay> overlays;

    private BitmapDescriptor onlineIcon;
    private BitmapDescriptor offlineIcon;
    /**
     * Animation frames for the speaker marker, cycled by MarkerOptions.icons with period(10).
     */
    private ArrayList<BitmapDescriptor> speakIcons;

    /**
     * Set by the first refresh, state update or speaker change so the camera fits all locations
     * only once. ensureInitialZoom uses the separate initialZoomDone flag.
     */
    private boolean zoomFitted;
    private boolean initialZoomDone;
    /** indicates which location is speaking */
    private String selectedCimsi;
    /** indicates whether you are speaking */
    private boolean selfSelected;

    /**
     * Built with the Callback-only constructor, so it binds to the Looper of the thread that
     * constructs this object, and that thread must have one. Every posted message therefore runs
     * there, one at a time.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_MARKERS:
                    Log.d(TAG, "MSG_REFRESH_MARKERS");
                    refreshMarkers();
                    break;
                case MSG_UPDATE_MARKERS:
                    Log.d(TAG, "MSG_UPDATE_MARKERS");
                    updateMarkers();
                    break;
                case MSG_FLUSH_PENDING:
                    Log.d(TAG, "MSG_UPDATE_MARKERS");
                    flushPending();

                    // Keeps draining the backlog. For example, 100 pending locations become 40
                    // drawn in scheduleFlush, 40 more after 4 s, and the last 20 after 8 s, after
                    // which nothing is re-posted.
                    if (getPendingCount() > 0) {
                        if (!handler.hasMessages(MSG_FLUSH_PENDING)) {
                            Message msg2 = handler
                                    .obtainMessage(MSG_FLUSH_PENDING);
                            handler.sendMessageDelayed(msg2,
                                    4000L);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // here.
            return false;
        }
    });

    public MarkerManager(BaiduMap baiduMap, Context context) {
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
        this.baiduMap = baiduMap;
        userInfoProvider = new GotaSettings(this.context);
        nameProvider = new ContactsDao(this.context);
        stateByCimsi = new HashMap<>();
        lastStates = new HashMap<String, Integer>();
        overlays = new HashMap<String, Overlay>();

        onlineIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_online);
        offlineIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_offline);
        speakIcons = new ArrayList<BitmapDescriptor>(5);
        speakIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.map_speak_01));
        speakIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.map_speak_02));
        speakIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.map_speak_03));
        speakIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.map_speak_04));
        speakIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.map_speak_05));
    }

    private int getColor(int resId) {
        // Resources.getColor(int) without a theme, which is why createTextIcon carries the
        // deprecation suppression.
        int color = context.getResources().getColor(resId);
        return color;
    }

    @SuppressWarnings("deprecation")
    private void createTextIcon(final UeLocation ue) {
        View markerView = LayoutInflater.from(context).inflate(R.layout.map_marker, null);
        TextView textView = (TextView) markerView.findViewById(R.id.marker_view);
        textView.setText(getDisplayName(ue));
        if (!isOnline(ue.cimsi)) {
            textView.setTextColor(getColor(R.color.color_8E949A));
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null,
                    context.getResources().getDrawable(R.drawable.map_online), null, null);
            textView.setTextColor(getColor(R.color.color_082330));
        }
        textMarkerIcon = BitmapDescriptorFactory.fromView(markerView);
    }

    /**
     * Shared scratch result of createTextIcon. It is overwritten on every marker build, and
     * release recycles only the latest one.
     */
    private BitmapDescriptor textMarkerIcon;

    /**
     * Add a marker into map when the user come into the group.
     */
    private void addMarker(UeLocation ue) {

        Log.d(TAG, "addMarker " + ue);
        if (baiduMap == null) {
            return;
        }

        if (overlays != null && !overlays.isEmpty() ) {

            Overlay tag = overlays.get(getDisplayName(ue));
            if (tag != null) {
                tag.remove();
            }

            overlays.remove(getDisplayName(ue));
        }

        MarkerOptions options = null;
        if (isSelected(ue.cimsi)) {
            Log.d(TAG, "speaker");
            options = buildSpeakerOptions(ue);

        } else {
            options = buildMarkerOptions(ue);
        }

        Overlay tag = baiduMap.addOverlay(options);
        overlays.put(getDisplayName(ue), tag);
    }

    /**
     * Whether the ue is you.
     * @param cimsi
     * @return
     */
    private boolean isSelf(final String cimsi) {
        // TextUtils.equals treats two nulls as equal, so a null cimsi counts as self when no user
        // number is stored.
        return TextUtils.equals(userInfoProvider.getUserNumber(), cimsi);
    }

    /**
     * Build the marker options for ue location.
     * @param ue
     * @return
     */
    private MarkerOptions buildMarkerOptions(UeLocation ue) {
        MarkerOptions options = new MarkerOptions().position(ue.getLatLng())
                .anchor(0.5F, 0.5F).extraInfo(ue.bundle());
        createTextIcon(ue);

        if (!isOnline(ue.cimsi)) { // offline
            Log.d(TAG, "offline");
            options.icon(textMarkerIcon).zIndex(0);

        } else {
            Log.d(TAG, "online");
            options.icon(textMarkerIcon).zIndex(5);
        }
        return options;
    }

    /**
     * Whether a ue is selected
     * @param cimsi
     * @return
     */
    private boolean isSelected(final String cimsi) {
        // With nothing selected (null), only a null cimsi matches.
        return TextUtils.equals(selectedCimsi, cimsi);
    }

    /**
     * Build a marker options for selected ue location.
     * @param ue
     * @return
     */
    private MarkerOptions buildSpeakerOptions(UeLocation ue) {
        MarkerOptions options = new MarkerOptions().position(ue.getLatLng())
                .anchor(0.5F, 0.5F).extraInfo(ue.bundle());

        LatLng latlng = new LatLng(ue.getLatitude(), ue.getLongitude());
        if (baiduMap.getMapStatus() != null) {
            MapNavigator.animateMapTo(baiduMap, latlng, baiduMap.getMapStatus().zoom);
        }

        options.icons(speakIcons).period(10).zIndex(10);
        addNameOverlay(ue);
        return options;
    }

    /**
     * Status 1 or 3 counts as online, and a cimsi with no member record (-1) counts as offline.
     * The state is stored in lastStates so updateChangedStates only redraws when a member's status
     * differs from the one last drawn.
     */
    private boolean isOnline(final String cimsi) {
        int state = getState(cimsi);
        lastStates.put(cimsi, state);
        return state == 1
                || state == 3;
    }

    private int getState(final String cimsi) {
        GroupMember gm = stateByCimsi.get(cimsi);
        // -1 marks a cimsi for which updateStates has delivered no record.
        return gm == null ? -1 : gm.getStatus();
    }


    /**
     * Add name text into marker.
     * @param ue
     */
    private void addNameOverlay(UeLocation ue) {
        // check contains
        if (baiduMap != null && ue != null) {
            // have and replace
            if (overlays != null && overlays.size() > 0
                    && overlays.containsKey("key_" + getDisplayName(ue))) {
                // The old label must be removed from the map as well as from the table, or a stale
                // name would remain drawn at the old position.
                Overlay oldName = overlays.remove("key_" + getDisplayName(ue));
                if (oldName != null) {
                    oldName.remove();
                }
            }

            // add name tag
            TextOptions tag = new TextOptions()
                    .position(ue.getLatLng())
                    .text(getDisplayName(ue))
                    .fontSize(
                            context.getResources().getDimensionPixelOffset(R.dimen.text_size_14))
                    .bgColor(getColor(R.color.transparent));
            // Font size is a pixel dimension and the background is transparent, so only the text
            // shows over the speaker icon. zIndex 10 matches the speaker marker.
            tag.fontColor(getColor(R.color.color_082330));
            tag.zIndex(10);
            Overlay tOverlay = baiduMap.addOverlay(tag);
            overlays.put("key_" + getDisplayName(ue), tOverlay);
        }
    }

    /**
     * The result is the overlay key used by every add and remove, so a marker is only found again
     * if the name resolves the same way.
     */
    private String getDisplayName(UeLocation ue) {
        String name = ue.name;
        GroupInfo person = nameProvider.findPersonByNumber(ue.cimsi);
        if (person != null) {
            name = person.getName();
        }

        return name;
    }

    private static final int MSG_REFRESH_MARKERS = 0;
    private static final int MSG_UPDATE_MARKERS = 1;
    private static final int MSG_FLUSH_PENDING = 2;

    /**
     * Order matters. The camera is fitted first, and an empty list clears the map and drops any
     * diff. A full refresh wipes the map and the overlay table before the first batch is drawn,
     * and a pending diff is applied last. fullRefresh is reset only after scheduleFlush, which
     * lets scheduleFlush stamp lastRefreshTime.
     */
    private void refreshMarkers() {
        // adjust map status first
        if (!zoomFitted) {
            zoomFitted = true;
            adjustZoomLevel();
        }

        if (isLocationsEmpty()) {
            clearMap();
            removedLocations.clear();
            newLocations.clear();
            diffPending = false;
            return;
        }

        if (fullRefresh) {
            clearMap();
            overlays.clear();
            scheduleFlush();

            fullRefresh = false;
        }

        if (diffPending) {
            applyDiff();
            diffPending = false;
        }
    }

    /**
     * Runs from MSG_UPDATE_MARKERS after updateStates merges new member records.
     */
    private void updateMarkers() {
        if (!zoomFitted) {
            zoomFitted = true;
            adjustZoomLevel();
        }
        updateChangedStates();
    }

    /**
     * Called directly from setSelectedCimsi rather than through the handler.
     */
    private void updateSpeakerWithZoom() {
        if (!zoomFitted) {
            zoomFitted = true;
            adjustZoomLevel();
        }
        updateSpeaker();
    }

    /**
     * ajust map status so that all current locations are in view.
     */
    private void adjustZoomLevel() {
        Log.d(TAG, "ajustZoomLevel");

        if (isLocationsEmpty() || baiduMap == null) {
            return;
        }

        // scale bounds
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (UeLocation loc : locations) {
            builder.include(loc.getLatLng());
        }
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }

    private boolean isLocationsEmpty() {
        return locations == null || locations.isEmpty();
    }

    private int getPendingCount() {
        return pendingLocations != null ? pendingLocations.size() : 0;
    }

    /**
     * flush pending locations into map, at most 40 at a time.
     */
    private void flushPending() {
        int count = getPendingCount();
        if (count > 0) {
            count = count >= 40 ? 40
                    : count;
            for (int i = 0; i < count; i++) {
                if (isSelf(pendingLocations.get(0).cimsi)) {
                    shownLocations.add(pendingLocations.get(0));
                    pendingLocations.remove(0);

                } else {
                    addMarker(pendingLocations.get(0));
                    shownLocations.add(pendingLocations.get(0));
                    pendingLocations.remove(0);
                }
            }
        }
    }

    /**
     * Takes the first key containing "key_" as the speaker's name label, which assumes at most one
     * label exists. It strips the 4-character prefix to reach the marker key and removes both
     * overlays. It then finds the location by display name and redraws it as a plain marker after
     * forcing its member status to 1, so it shows as online.
     */
    private void clearSpeaker() {
        if (!overlays.isEmpty()) {
            String oldTag = null;
            for (String tag : overlays.keySet()) {
                if (tag.contains("key_")) {
                    oldTag = tag;
                    break;
                }
            }

            if (oldTag != null) {
                String key = oldTag.substring(4);
                Overlay oldOverlay = overlays.get(oldTag);
                Overlay oldNameOverlay = overlays.get(key);
                if (oldOverlay != null) {
                    oldOverlay.remove();
                }

                if (oldNameOverlay != null) {
                    oldNameOverlay.remove();
                }

                overlays.remove(oldTag);
                overlays.remove(key);
                UeLocation ue = null;
                for (UeLocation loc : locations) {
                    if (getDisplayName(loc).equals(key)) {
                        ue = loc;
                        break;
                    }
                }

                if (ue != null) {
                    GroupMember gm = stateByCimsi.get(ue.cimsi);
                    if (gm != null) {
                        gm.setStatus(1);
                    }
                    stateByCimsi.put(ue.cimsi, gm);
                    MarkerOptions options = buildMarkerOptions(ue);
                    Overlay tag = baiduMap.addOverlay(options);
                    overlays.put(getDisplayName(ue), tag);
                }
            }
        }
    }

    /**
     * Clear all markers on map.
     */
    public void clearMap() {
        if (baiduMap != null) {
            baiduMap.clear();
        }
    }

    /**
     * Set the cimsi of selected location.
     * @param selectedCimsi the cimsi of selected location. If set to "null",
     *            none location will be selected.
     */
    public void setSelectedCimsi(String selectedCimsi) {
        if (isSelf(selectedCimsi)) {
            selfSelected = true;

        } else {
            selfSelected = false;
        }

        if (!TextUtils.equals(selectedCimsi, this.selectedCimsi)) {
            this.selectedCimsi = selectedCimsi;
            updateSpeakerWithZoom();
        }
    }

    /**
     * Set locations for show on map.
     * @param locations2
     */
    @SuppressWarnings("unchecked")
    public void setLocations(List<UeLocation> locations2) {
        // copy, as locations2 is changed while comparing below
        List<UeLocation> locationsTemp = new ArrayList<UeLocation>();
        // locationsTemp is the list that is kept. locations2, the caller's list, is emptied of
        // matched entries below.
        locationsTemp.addAll(locations2);

        // SECTION judge if locations total refresh
        if (locations == null || locations.size() <= 0) {
            // An empty previous list means nothing is drawn yet. Every incoming location goes to
            // pending and the next refresh rebuilds the whole map.
            pendingLocations.addAll(locationsTemp);
            fullRefresh = true;

        } else {
            // every old location counts as removed until it is matched below
            removedLocations.addAll(locations);

            if (locations2 != null && locations2.size() > 0) {
                // For each old location, the first incoming one with the same cimsi is matched. An
                // equal match leaves the marker alone. A different one is queued as pending and
                // stays in removed, so its old marker is dropped and redrawn. Example: old {A@p1,
                // B@p2} and new {A@p1, B@p3, C@p4} give removed {B@p2}, pending {B@p3}, new
                // {C@p4}, with A untouched.
                newLocations.addAll(locations2);

                // afterwards locations2 just contains new locations
                for (UeLocation loc : locations) {
                    for (int i = 0; i < locations2.size(); i++) {
                        UeLocation loc2 = locations2.get(i);
                        if (loc.cimsi.equals(loc2.cimsi)) {
                            if (!loc.equals(loc2)) {
                                pendingLocations.add(loc2);

                            } else {
                                // old location don't remove from map
                                removedLocations.remove(loc);
                            }

                            newLocations.remove(loc2);
                            locations2.remove(loc2);
                            break;
                        }
                    }
                }
            }
            // An empty incoming list also lands here with every old location removed.
            // refreshMarkers then finds locations empty and clears the map.
            if (pendingLocations.size() > 0 || removedLocations.size() > 0
                    || newLocations.size() > 0) {
                diffPending = true;
            }
        }

        this.locations.clear();
        this.locations.addAll(locationsTemp);

        if (fullRefresh) {
            // Everything will be drawn again from pending, so nothing counts as shown.
            shownLocations.clear();
        }

        // SECTION don't cancel first,just send refresh msg
        if (!handler.hasMessages(MSG_REFRESH_MARKERS)) {
            handler.sendEmptyMessage(MSG_REFRESH_MARKERS);
        }

    }

    /**
     * A one-time camera fit for callers, tracked apart from the fit done by the refresh paths.
     */
    public void ensureInitialZoom() {
        if (!initialZoomDone) {
            initialZoomDone = true;
            adjustZoomLevel();
        }
    }

    /**
     * Update user's states, and update map if needed.
     * @param states
     */
    public void updateStates(List<GroupMember> states) {
        // Merges by number, so a later record for the same member replaces the earlier one.
        // Members absent from the list keep their old record.
        for (GroupMember gm : states) {
            stateByCimsi.put(gm.getNumber(), gm);
        }

        if (!handler.hasMessages(MSG_UPDATE_MARKERS)) {
            handler.sendEmptyMessage(MSG_UPDATE_MARKERS);
        }
    }

    /**
     * apply locations diff to the map, then flush pending markers.
     */
    public void applyDiff() {
        if (removedLocations != null && removedLocations.size() > 0) {
            for (UeLocation uel : removedLocations) {
                // just remove but not add to pending item
                Overlay tag = overlays.get(getDisplayName(uel));
                if (tag != null) {
                    tag.remove();
                }
                overlays.remove(getDisplayName(uel));
                if (shownLocations.contains(uel)) {
                    shownLocations.remove(uel);
                }
            }
            removedLocations.clear();
        }

        if (newLocations != null && newLocations.size() > 0) {
            for (UeLocation uel : newLocations) {

                if (isSelf(uel.cimsi)) {
                    shownLocations.add(uel);

                } else {
                    addMarker(uel);
                    shownLocations.add(uel);
                }
            }
            newLocations.clear();
        }
        scheduleFlush();
    }

    /**
     * flush pending markers and send marker of pending locations to rendering
     * later.
     */
    public void scheduleFlush() {
        flushPending();

        handler.removeMessages(MSG_FLUSH_PENDING);
        if (!handler.hasMessages(MSG_FLUSH_PENDING) && getPendingCount() > 0) {
            Message msg = handler.obtainMessage(MSG_FLUSH_PENDING);
            handler.sendMessageDelayed(msg, 4000L);
        }

        // Only the full-refresh path stamps lastRefreshTime, in milliseconds since the epoch.
        if (fullRefresh) {
            lastRefreshTime = new Date().getTime();
        }
    }

    /**
     * The location currently drawn with the speaker icon, or null. updateSpeaker uses it to know
     * whether an old speaker must be restored first.
     */
    UeLocation speakingLocation = null;

    /**
     * First restores any previous speaker to a plain marker, then looks for the location whose
     * cimsi is selected. If it is someone else, it removes that person from pending so a later
     * flush cannot draw a plain marker over the speaker. It also records state 1 and swaps the
     * plain marker for the speaker marker. With no locations it returns without clearing anything.
     */
    public void updateSpeaker() {
        if (locations == null || locations.size() == 0) {
            return;
        }

        if (speakingLocation != null) {
            clearSpeaker();
            speakingLocation = null;
        }

        for (UeLocation loc : locations) {
            if (isSelected(loc.cimsi)) {
                speakingLocation = loc;
                break;
            }
        }

        if (speakingLocation != null && !selfSelected) {
            if (speakingLocation != null) {
                // check pending for load new speaking marker
                if (getPendingCount() > 0 && pendingLocations != null
                        && pendingLocations.contains(speakingLocation)) {
                    shownLocations.add(speakingLocation);
                    pendingLocations.remove(speakingLocation);
                }
                lastStates.put(speakingLocation.cimsi, 1);
                Overlay oldTag = overlays.get(getDisplayName(speakingLocation));
                if (oldTag != null) {
                    oldTag.remove();
                }
                overlays.remove(getDisplayName(speakingLocation));
                MarkerOptions options = buildSpeakerOptions(speakingLocation);
                Overlay tag = baiduMap.addOverlay(options);
                if (tag != null) {
                    overlays.put(getDisplayName(speakingLocation), tag);
                }
            }
        } else if (selectedCimsi == null || selfSelected) {
            clearSpeaker();
        }
    }

    /**
     * update state of shown locations. just update changed state of shown locations, pending
     * locations update at flush time.
     */
    public void updateChangedStates() {
        if (stateByCimsi == null || stateByCimsi.isEmpty()) {
            return;
        }

        if (shownLocations == null || shownLocations.size() == 0) {
            return;
        }

        for (UeLocation ue : shownLocations) {
            String cimsi = ue.cimsi;
            GroupMember gm = stateByCimsi.get(cimsi);
            if (gm != null) {
                int lastState = -1;
                if (lastStates != null && !lastStates.isEmpty() && lastStates.get(cimsi) != null) {
                    lastState = lastStates.get(cimsi).intValue();
                }

                if (lastState != gm.getStatus()) {
                    lastStates.put(cimsi, gm.getStatus());

                    if (ue != null && !isSelf(cimsi) && !isSelected(cimsi)) {
                        MarkerOptions options = buildMarkerOptions(ue);
                        Overlay oldTag = overlays.get(getDisplayName(ue));
                        if (oldTag != null) {
                            oldTag.remove();
                        }
                        overlays.remove(getDisplayName(ue));
                        Overlay tag = baiduMap.addOverlay(options);
                        overlays.put(getDisplayName(ue), tag);
                    }
                }
            }
        }
    }

    /**
     * Release resources.
     */
    public void release() {
        offlineIcon.recycle();
        onlineIcon.recycle();
        for (BitmapDescriptor bd : speakIcons) {
            bd.recycle();
        }

        if (textMarkerIcon != null) {
            textMarkerIcon.recycle();
            textMarkerIcon = null;
        }

        offlineIcon = null;
        onlineIcon = null;
        speakIcons.clear();

        if (baiduMap != null) {
            baiduMap.clear();
            baiduMap = null;
        }

        if (locations != null) {
            locations.clear();
            locations = null;
        }

        if (pendingLocations != null) {
            pendingLocations.clear();
            pendingLocations = null;
        }

        if (newLocations != null) {
            newLocations.clear();
            newLocations = null;
        }

        if (removedLocations != null) {
            removedLocations.clear();
            removedLocations = null;
        }

        if (shownLocations != null) {
            shownLocations.clear();
            shownLocations = null;
        }

        if (lastStates != null) {
            lastStates.clear();
            lastStates = null;
        }

        if (overlays != null) {
            overlays.clear();
            overlays = null;
        }

        if (stateByCimsi != null) {
            stateByCimsi.clear();
            stateByCimsi = null;
        }
    }
}
