/*
 * Shows a Baidu map of member locations for either one group or an ad-hoc list of users, together
 * with the device's own position and a push-to-talk title bar driven by call state. Intent extras
 * choose the mode. onCreate wires the views, the map and the location client, then starts two
 * 30-second polls on one Handler: a group member-status query whose reply arrives as a handler
 * message, and a location request whose callback reschedules itself. MarkerManager receives both
 * the locations and the member states, and each call-state callback records callState before
 * redrawing the title from it. onStop cancels both polls, onRestart reposts them, and onDestroy
 * releases what onCreate registered.
 */
package com.minotia.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.common.CallHelper;
import com.minotia.common.CommonUtils;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.minotia.main.call.CallRecordRegistry;
import com.minotia.main.call.CallTopView;
import com.minotia.main.call.GlobalKeyHandler;
import com.minotia.map.location.MapNavigator;
import com.minotia.map.vo.UeLocation;
import com.minotia.map.vo.UeLocationRsp;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.call.MediaManager;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Registered as an attach callback and a temp-message listener in onCreate, as a state listener in
 * onStart and as a stream listener in onResume; onDestroy removes all four.
 */
public class MapActivity extends Activity implements RegistController.AttachCallback,
        CallListeners.StateListener, CallListeners.TempMsgListener, MediaManager.StreamModeListener {
    private static final String TAG = "MapActivity";
    /**
     * Used as the delay between runs of both queryMemberRunnable and refreshRunnable, not only as
     * a timeout: 30000 ms between polls.
     */
    private final static int MEMBER_QUERY_TIMEOUT_FREQUENCY = 30000;
    /**
     * Message codes for handler. EVENT_GROUP_MEMBER_QUERY and EVENT_GROUP_INFO_UPDATE are
     * registered with the system object so its replies arrive under these codes; the other three
     * are sent by this class itself.
     */
    private final static int EVENT_GROUP_MEMBER_QUERY = 1000;
    private final static int EVENT_UPDATE_CALL_FRAGMENT = 2000;
    private final static int EVENT_QUERY_TIMEOUT = 3000;
    private final static int EVENT_KICK_OUT_OF_GROUP = 4000;
    private final static int EVENT_GROUP_INFO_UPDATE = 6000;
    private static final String EXTRA_GROUP_ID = "groupId";
    private static final String EXTRA_GROUP_NUMBER = "groupNumber";
    private static final String EXTRA_PURPOSE = "purpose";
    /**
     * PURPOSE_GROUP is also the fallback when the purpose extra is missing or unrecognised, see
     * readIntentExtras.
     */
    private static final int PURPOSE_GROUP = 0;
    private static final int PURPOSE_USER_LIST = 1;
    private static final String EXTRA_USER_LIST = "userList";
    private TextView networkStateView;
    private String groupNumber;
    private GotaSettings userInfoProvider;
    private GroupDataProvider groupProvider;
    private ContactsDao contactProvider;
    private CallHelper callStatusHelper;
    private String groupId;
    private ImageView mapStyleButton;
    private TextView zoomInButton;
    private TextView zoomOutButton;
    private ImageView myPositionButton;
    private LinearLayout titleLayout;
    private LinearLayout workgroupLayout;
    private TextView workgroupNameView;
    private RelativeLayout emergAlarmLayout;
    private TextView workgroupStatusView;
    private TextView emergAlarmText;
    private ImageView connectIcon;
    private ImageView speakIcon;
    private LinearLayout groupInfoLayout;
    /**
     * Latest sorted members from a member-status reply; it stays null until the first reply
     * carrying a non-null result, and updateGroupInfo reads it for the total and active counts.
     */
    private ArrayList<PubDefine.GroupMember> memberList;
    private int purpose;
    /**
     * Numbers whose locations are polled in user-list mode; it is left null in group mode.
     */
    private ArrayList<String> userList;

    private LocationClient locationClient;
    private MapView mapView;
    private BaiduMap baiduMap;
    private BitmapDescriptor locationIcon;
    /**
     * Last fix accepted by locationListener and read by updateMyPosition to recenter the map; it
     * stays null until the first changed fix.
     */
    private BDLocation lastLocation;

    private TextView groupNameView;
    private TextView groupStatusView;
    private View backButton;
    private View setWorkgroupButton;
    /**
     * Call phase written by each state callback before it calls updateTitle, which picks its
     * status text from this field rather than from the call record.
     */
    private CallStates.Status callState = CallStates.Status.UNDEFINE;
    private ImageView pttButton;
    /**
     * Watches the message threads URI once registerListeners has run, and refreshes the workgroup
     * name through handler.
     */
    private MapContentObserver contentObserver = new MapContentObserver(null);

    /**
     * Built with a null Handler, so onChange runs on whichever thread the resolver notifies from;
     * it therefore only posts EVENT_UPDATE_CALL_FRAGMENT, leaving the view work to handler on the
     * main thread, and only while the current call is active.
     */
    private class MapContentObserver extends ContentObserver {
        public MapContentObserver(Handler handler) {
            super(handler);
        }
        @Override
        @SuppressLint("NewApi")
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, " --onChange "+uri);
            CallRecord2 call = callStatusHelper.getCurrentCall();
            if (callStatusHelper.isActiveCall(call)) {
                handler.sendEmptyMessage(EVENT_UPDATE_CALL_FRAGMENT);
            }
            super.onChange(selfChange, uri);
        }
    }

    private BDLocationListener locationListener = new BDLocationListener() {
        // Set after the first changed fix so the map is centred on the user only once; later fixes
        // move the location dot without panning.
        boolean positioned;

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null fix is dropped, and so is any fix that arrives after onDestroy has cleared
            // mapView.
            if (bdLocation == null || mapView == null) {
                return;
            }
            Log.d(TAG, "onReceiveLocation " + bdLocation.getCoorType());

            // Only a fix that MapNavigator reports as different from lastLocation is stored and
            // drawn, so repeated identical fixes from the 10-second scan do not redraw.
            if (MapNavigator.isLocationChanged(bdLocation, lastLocation)) {
                lastLocation = bdLocation;
                MapNavigator.showMyLocation(lastLocation, baiduMap, locationIcon);
                if (!positioned) {
                    updateMyPosition();
                    positioned = true;
                }
                // The location client is started inside initMap, before onCreate creates
                // markerManager, so an early fix can arrive while it is still null.
                if (markerManager != null) {
                    markerManager.ensureInitialZoom();
                }
            }

        }
    };
    MarkerManager markerManager;


    /**
     * Receives the result of both group and user-list location requests. Errors and unsuccessful
     * replies show a toast and keep polling; a successful reply hands its data to MarkerManager.
     */
    private UeLocationCallback locationQueryCallback = new UeLocationCallback() {
        @Override
        public void onError(int errorCode, final Exception e) {
            Log.e(TAG, "onFailure " +errorCode+", "+e);
            // The toast goes through runOnUiThread so that it is shown on the main thread
            // whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MapActivity.this, R.string.get_member_location_fail, Toast.LENGTH_SHORT).show();
                }
            });
            scheduleRefresh();
        }

        @Override
        public void onSuccess(final UeLocationRsp call) {
            Log.d(TAG, "onResponse " +call.toString());
            // A finishing activity neither draws markers nor reschedules, so the location poll
            // ends here.
            if (isFinishing()) {
                return;
            }

            // In group mode, once the group number matches no stored group, the reply is dropped
            // and no refresh is scheduled, so polling stops here as well.
            if (groupNumber != null && isNotInGroup()) {
                Log.d(TAG, "not in the group");
                return;
            }
            if (call.isSuccessful()) {
                markerManager.setLocations(call.data);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapActivity.this, call.msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            scheduleRefresh();
        }
    };

    /**
     * readIntentExtras reads these extras back under the same keys.
     */
    private static void launchGroupIntent(Context context, String groupId, String groupNumber) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_PURPOSE, PURPOSE_GROUP);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_GROUP_NUMBER, groupNumber);
        context.startActivity(intent);
    }

    /**
     * Does nothing when GroupDataProvider has no instance. Group type 0 launches only from
     * onAvailable, after GroupMemberManager's member check; type 2 shows the big-capacity toast
     * instead of launching; every other type launches at once.
     */
    public static void launchForGroup(final Context context, final String groupId, final String groupNumber) {
        if (GroupDataProvider.getInstance() != null) {
            int gType = GroupDataProvider.getInstance().getGroupType(groupNumber);
            if (gType == 0) {
                GroupMemberManager.getInstance().checkGroupMember(context, groupNumber, true, new GroupMemberManager.AvailableCallback() {
                    @Override
                    public void onAvailable() {
                        launchGroupIntent(context, groupId, groupNumber);
                    }
                });
            } else if (2 == gType) {
                Toast.makeText(MinotiaApp.getGlobalContext(), R.string.nonsupport_big_capacity_group_location, Toast.LENGTH_SHORT).show();
            } else {
                launchGroupIntent(context, groupId, groupNumber);
            }
        }
    }

    /**
     * Each run sends one location request. The next run is queued by the request's callback
     * through scheduleRefresh, not by this runnable.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLocation();
        }
    };


    /**
     * A null list is replaced by an empty one because readIntentExtras logs the list through
     * toArray, which needs a non-null list.
     */
    public static void startForUserList(Activity activity, ArrayList<String> userList) {
        if (userList == null) {
            userList = new ArrayList<String>();
        }
        Intent intent = new Intent(activity, MapActivity.class);
        intent.putExtra(EXTRA_PURPOSE, PURPOSE_USER_LIST);
        intent.putStringArrayListExtra(EXTRA_USER_LIST, userList);
        activity.startActivity(intent);
    }

    /**
     * Does nothing in user-list mode, where groupNumber stays null. When a GroupMemberManager
     * exists and lacks the group, a single kick-out message is queued. Otherwise a member query is
     * sent and a 10-second timeout is armed, which the reply cancels. Neither branch reposts this
     * runnable: the reply or the timeout does that.
     */
    private Runnable queryMemberRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "queryGroupMemberInfoRunnable " + groupNumber);
            if (groupNumber != null) {
                GroupMemberManager gMgr = GroupMemberManager.getInstance();
                if (null != gMgr && (!gMgr.hasMember(groupNumber))) {
                    Log.d(TAG, "queryGroupMemberInfoRunnable group has been deleted");
                    // Both this runnable and EVENT_GROUP_INFO_UPDATE can request a kick-out; the
                    // hasMessages check keeps at most one queued, so only one toast is shown.
                    if (!handler.hasMessages(EVENT_KICK_OUT_OF_GROUP)) {
                        handler.sendEmptyMessage(EVENT_KICK_OUT_OF_GROUP);
                    }
                } else {
                    if (MinotiaApp.getGotaSystem() != null) {
                        MinotiaApp.getGotaSystem().queryGroupMemberInfo(groupNumber, 1, 1);
                        handler.sendEmptyMessageDelayed(EVENT_QUERY_TIMEOUT, 10000L);
                    }
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so handleMessage runs there. It also carries
     * the two polling runnables.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "-- handleMessage --  " + msg.what);
            switch (msg.what) {
                case EVENT_GROUP_MEMBER_QUERY:
                    if (!isFinishing()) {
                        // The reply has arrived, so the timeout armed by queryMemberRunnable is
                        // cancelled before anything else runs.
                        handler.removeMessages(EVENT_QUERY_TIMEOUT);
                        AsyncResult ar = (AsyncResult) msg.obj;
                        // ar.result carries a group type, and type 1 closes the map with the
                        // big-capacity toast. Any other type reads the member QueryResult from
                        // ar.userObj.
                        int groupType = (int) ar.result;
                        if (groupType == 1) {
                            Log.d(TAG, "not support big capacity group query");
                            Toast.makeText(MinotiaApp.getGlobalContext(),R.string.nonsupport_big_capacity_group_location,Toast.LENGTH_SHORT).show();
                            MapActivity.this.finish();
                        } else {
                            PubDefine.QueryResult result = (PubDefine.QueryResult) ar.userObj;
                            Log.d(TAG, "groupMemberStatusInfo: " + result);
                            if (result != null) {
                                // memberList is replaced even when the new list is empty. In that
                                // case the break below also skips the reschedule.
                                memberList = result.getSortedMembers();
                                if (null == memberList || memberList.isEmpty()) {
                                    Log.d(TAG, "memberInfoList is empty");
                                    // an empty member list ends the periodic query
                                    break;
                                }
                                Log.d(TAG, new Gson().toJson(memberList));

                                markerManager.updateStates(memberList);

                                updateGroupInfo();
                            }

                            // A null result still reschedules the member poll; only the empty-list
                            // break above skips it.
                            if (!isFinishing()) {
                                handler.removeCallbacks(queryMemberRunnable);
                                handler.postDelayed(queryMemberRunnable, MEMBER_QUERY_TIMEOUT_FREQUENCY);
                            }
                        }

                    }
                    break;
                case EVENT_UPDATE_CALL_FRAGMENT:
                        // Shows the first fast-call group's name. With no fast call,
                        // showWorkgroupName turns the empty string into "[  ]".
                        if (GroupDataProvider.getInstance() != null) {
                            PubDefine.ContactBase activeContact = GroupDataProvider.getInstance().getFirstFastCall();

                            if (workgroupNameView == null) {
                                break;
                            }
                            if (activeContact != null) {
                                String newActiveName = activeContact.getName();
                                showWorkgroupName(newActiveName);
                            } else {
                                String empty = "";
                                showWorkgroupName(empty);
                            }

                            emergAlarmLayout.setVisibility(View.GONE);

                        }
                    break;
                case EVENT_QUERY_TIMEOUT:
                    if (!isFinishing()) {
                        // The timeout clears the map and the cached locations only while no
                        // markers are shown. In every case it retries after one period.
                        if (markerManager == null || markerManager.overlays == null || markerManager.overlays.isEmpty()) {
                            Toast.makeText(getApplicationContext(), R.string.query_timeout, Toast.LENGTH_SHORT).show();

                            // Timeout branch: the map and the cached locations are cleared only
                            // here. The retry below is posted in every case.
                            markerManager.clearMap();
                            markerManager.locations.clear();
                        }
                        if (!isFinishing()) {
                            handler.removeCallbacks(queryMemberRunnable);
                            handler.postDelayed(queryMemberRunnable, MEMBER_QUERY_TIMEOUT_FREQUENCY);
                        }
                    }
                    break;
                // Shows the toast and finishes. The pending polls are then removed in onDestroy.
                case EVENT_KICK_OUT_OF_GROUP:
                    Toast.makeText(getApplicationContext(), R.string.toast_kick_out_of_group, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case EVENT_GROUP_INFO_UPDATE:
                    Log.d(TAG, "EVENT_GROUP_INFO_UPDATE ");
                    // Group info changed. A group that GroupMemberManager no longer has causes one
                    // kick-out. A group that now reports type 2 closes the map with the
                    // big-capacity toast.
                    if (!GroupMemberManager.getInstance().hasMember(groupNumber)) {
                        Log.d(TAG, "group has been deleted");
                        if (!handler.hasMessages(EVENT_KICK_OUT_OF_GROUP)) {
                            handler.sendEmptyMessage(EVENT_KICK_OUT_OF_GROUP);
                        }
                    } else {
                        int groupType = groupProvider.getGroupType(groupNumber);
                        if (2 == groupType) {
                            Log.d(TAG, "is big capacity group");
                            CommonUtils.showToastOnMainThread(getApplicationContext(), R.string.nonsupport_big_capacity_group_location, Toast.LENGTH_SHORT);
                            MapActivity.this.finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reposts the location poll one period later unless the activity is finishing. Any pending run
     * is replaced, so at most one stays queued.
     */
    private void scheduleRefresh() {
        if (!isFinishing()) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, MEMBER_QUERY_TIMEOUT_FREQUENCY);
        }
    }

    /**
     * Sends one location request for the current mode. Its callback calls scheduleRefresh, so one
     * call here starts a poll that repeats every 30 seconds until a callback returns early.
     */
    private void refreshLocation() {
        if (isGroupMode()) {
            queryGroupLocations();
        } else {
            queryUserListLocations();
        }
    }

    private void queryUserListLocations() {
        UserLocationManager.getInstance().requestLocations(userList, locationQueryCallback);
    }

    private void queryGroupLocations() {
        // Group mode requests locations by groupId, not by groupNumber.
        UserLocationManager.getInstance().requestLocation(groupId, locationQueryCallback);

    }

    private boolean isGroupMode() {
        return purpose == PURPOSE_GROUP;
    }

    private boolean isUserListMode() {
        return purpose == PURPOSE_USER_LIST;
    }

    /**
     * Prefers the name stored in the contacts for the location's cimsi, falling back to the name
     * carried in the location itself.
     */
    private String resolveDisplayName(UeLocation location) {
        GroupInfo name = contactProvider.findPersonByNumber(location.cimsi);
        return (name != null) ?  name.getName() : location.name;
    }

    /**
     * Any purpose other than PURPOSE_USER_LIST, including a missing extra, is read as group mode.
     * Only the fields of the chosen mode are read; the others stay null.
     */
    private void readIntentExtras() {

        Intent intent = getIntent();
        purpose = intent.getIntExtra(EXTRA_PURPOSE, PURPOSE_GROUP);
        switch (purpose) {
            case PURPOSE_USER_LIST:
                userList = intent.getStringArrayListExtra(EXTRA_USER_LIST);
                Log.d(TAG, "purpose: " + purpose + ", userList: " + Arrays.toString(userList.toArray()));
                break;
            case PURPOSE_GROUP:
            default:
                groupId = intent.getStringExtra(EXTRA_GROUP_ID);
                groupNumber = intent.getStringExtra(EXTRA_GROUP_NUMBER);
                Log.d(TAG, "purpose: " + purpose + ", groupId: " + groupId + ", groupNumber: " + groupNumber);
                break;
        }
    }


    /**
     * Requests high-accuracy fixes with GPS every 10000 ms, including an address and a location
     * description, and starts the client at once. Fixes are delivered to locationListener.
     */
    private void initLocationClient() {
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setScanSpan(10000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
        Log.d(TAG, "initLocationClient " + locationClient.getLocOption().coorType);
        locationClient.start();
    }


    /**
     * Must run after mapView and mapStyleButton have been found, since it uses both. It ends by
     * starting the location client.
     */
    private void initMap() {
        mapView.showZoomControls(false);
        // drop the map view's second built-in child view
        mapView.removeViewAt(1);
        baiduMap = mapView.getMap();
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker != null && marker.getExtraInfo() != null) {
                    UeLocation location = marker.getExtraInfo().getParcelable("location");
                    if (location != null) {
                        Log.d(TAG, "onMarkerClick " + location);
                        Toast.makeText(MapActivity.this, resolveDisplayName(location), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        baiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
            }
        });
        baiduMap.setMyLocationEnabled(true);
        // The starting zoom level comes from MapNavigator rather than a constant.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(MapNavigator.getMapZoomLevel(this)));
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChange(MapStatus arg0) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus arg0) {
                // A pan or zoom that finishes more than 1000 ms after
                // markerManager.lastRefreshTime triggers one marker flush and restarts the
                // interval. While lastRefreshTime is 0, nothing is flushed. Example: with
                // lastRefreshTime at 5000, a finish at 5800 does nothing, while a finish at 6200
                // sets it to 6200 and flushes.
                boolean outoftime = new Date().getTime() - markerManager.lastRefreshTime > 1000;
                if (markerManager.lastRefreshTime > 0 && outoftime) {
                    markerManager.lastRefreshTime = new Date().getTime();
                    markerManager.scheduleFlush();
                }
            }

            @Override
            public void onMapStatusChangeStart(MapStatus arg0) {

            }
        });

        UiSettings uiSettings = baiduMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setOverlookingGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);

        // Also stores the first Boolean tag that toggleMapStyle unboxes; without this call, the
        // first toggle would find no tag.
        setMapStyle(false);

        initLocationClient();
    }

    /**
     * The button's tag holds the current mode as a Boolean and is the only record of which map
     * type is shown.
     */
    private void setMapStyle(boolean satellite) {
        mapStyleButton.setTag(satellite);
        if (satellite) {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            mapStyleButton.setImageResource(R.drawable.map_earth_);
        } else {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            mapStyleButton.setImageResource(R.drawable.map_earth);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        callStatusHelper = new CallHelper(this);

        // Must come before updateGroupInfo and the polls below, which branch on purpose and read
        // groupId, groupNumber and userList.
        readIntentExtras();

        userInfoProvider = new GotaSettings(getApplicationContext());
        groupProvider = new GroupDataProvider(getApplicationContext());
        contactProvider = new ContactsDao(getApplicationContext());

        mapView = (MapView) findViewById(R.id.map_view);

        mapStyleButton = (ImageView) findViewById(R.id.map_style);
        zoomInButton = (TextView) findViewById(R.id.zoom_in);
        zoomOutButton = (TextView) findViewById(R.id.zoom_out);
        myPositionButton = (ImageView) findViewById(R.id.my_position);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        workgroupLayout = (LinearLayout) findViewById(R.id.workgroup_layout);
        workgroupNameView = ((TextView) findViewById(R.id.tv_workgroup_name));
        emergAlarmLayout = ((RelativeLayout) findViewById(R.id.emerg_alarm_layout));
        workgroupNameView.setSelected(true);
        workgroupStatusView = ((TextView) findViewById(R.id.tv_workgroup_status));
        emergAlarmText = (TextView) findViewById(R.id.emerg_alarm_tv);
        connectIcon = ((ImageView) findViewById(R.id.iv_connect));
        speakIcon = ((ImageView) findViewById(R.id.iv_speak));

        groupInfoLayout = (LinearLayout) findViewById(R.id.group_info_layout);
        backButton = findViewById(R.id.btn_back);
        groupNameView = ((TextView) findViewById(R.id.tv_group_name));
        groupNameView.setSelected(true);
        groupStatusView = ((TextView) findViewById(R.id.group_status));

        setWorkgroupButton = findViewById(R.id.btn_set_workgroup);
        pttButton = ((ImageView) findViewById(R.id.ptt_btn));

        networkStateView = ((TextView) findViewById(R.id.network_state_view));
        networkStateView.setVisibility(View.GONE);

        mapStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapStyle();
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
        myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMyPosition();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setWorkgroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupContact g = groupProvider.getGroupById(groupId);
                if (g != null) {
                    showSwitchGroupDialog(g.getName(), groupNumber);
                }
            }
        });

        // During a private call the touch is left unconsumed and no PTT key events are sent.
        // Otherwise every touch is consumed: a press sends key-down, and both release and cancel
        // send key-up, so a cancelled gesture still ends the talk request.
        pttButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean consumed = false;

                CallRecord2 call = callStatusHelper.getCurrentCall();

                if (callStatusHelper.isPrivateCall(call))
                    return consumed;

                consumed = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        GlobalKeyHandler.onPttKeyDown();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        GlobalKeyHandler.onPttKeyUp();
                        break;
                    default:
                        break;
                }

                return consumed;
            }
        });

        // Created before initMap because locationListener draws with it as soon as the client
        // started there delivers a fix.
        locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.location);
        initMap();

        markerManager = new MarkerManager(baiduMap, MapActivity.this);

        RegistController.getInstance().addCallback(this);

        // Registration state at creation chooses between the network-state banner and the
        // workgroup bar. Later changes arrive through onAttachFailed and onAttachSuccess.
        if (MinotiaApp.getGotaSystem() != null) {
            if (MinotiaApp.getGotaSystem().isRegistered()) {
                networkStateView.setVisibility(View.GONE);
                workgroupLayout.setVisibility(View.VISIBLE);
            } else {
                networkStateView.setVisibility(View.VISIBLE);
                workgroupLayout.setVisibility(View.GONE);
            }
        }

        updateGroupInfo();

        // The switch-workgroup button is hidden when this group is already the first fast-call
        // group, and it is always hidden in user-list mode.
        PubDefine.ContactBase fastCall = getCurrentGroup();
        if (fastCall != null && TextUtils.equals(groupId, fastCall.getGroupId())) {
            setWorkgroupButton.setVisibility(View.GONE);
        } else {
            if (isUserListMode()) {
                setWorkgroupButton.setVisibility(View.GONE);
            } else {
                setWorkgroupButton.setVisibility(View.VISIBLE);
            }
        }
        registerListeners();
        // Starts both polls: the member query runs on the next turn of the loop, and the location
        // request is sent immediately.
        handler.post(queryMemberRunnable);
        refreshLocation();
        CallController2.getInstance().addTempMsgListener(this);
        ActivityTracker.getInstance().activityRegistry.register(this);
    }

    /**
     * Member-query replies and group-info reads come back as handler messages under the given
     * codes. onDestroy unregisters both of these and the content observer.
     */
    private void registerListeners() {

        if (MinotiaApp.getGotaSystem() != null) {
            MinotiaApp.getGotaSystem().registerForGroupMemberInfoResponse(handler, EVENT_GROUP_MEMBER_QUERY, null);
            MinotiaApp.getGotaSystem().registerForReadGroupInfo(handler, EVENT_GROUP_INFO_UPDATE, null);
        }

        getContentResolver().registerContentObserver(MessageProviderHelper.THREADS_URI, true,
                contentObserver);
    }

    @Override
    protected void onDestroy() {
        locationIcon.recycle();
        locationIcon = null;
        // Location updates stop before the map view is destroyed and nulled, so no fix is drawn on
        // a destroyed map.
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        if (MinotiaApp.getGotaSystem() != null) {
            MinotiaApp.getGotaSystem().unregisterForGroupMemberInfoResponse(handler);
            MinotiaApp.getGotaSystem().unregisterForReadGroupInfo(handler);
        }
        getContentResolver().unregisterContentObserver(contentObserver);
        groupProvider.unregisterObserver();
        // The pending polls are removed before markerManager.release, so neither can run against a
        // released manager.
        handler.removeCallbacks(queryMemberRunnable);
        handler.removeCallbacks(refreshRunnable);
        markerManager.release();
        RegistController.getInstance().removeCallback(this);
        CallController2.getInstance().removeStateListener(this);
        CallController2.getInstance().removeTempMsgListener(this);
        MediaManager.getInstance().removeStreamListener(this);
        ActivityTracker.getInstance().activityRegistry.unregister(this);

        super.onDestroy();
    }


    private void zoomIn() {
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
    }

    private void zoomOut() {
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomOut());
    }

    private void toggleMapStyle() {
        // Flips the Boolean tag that setMapStyle stored, for example from normal to satellite.
        boolean satellite = !(Boolean) mapStyleButton.getTag();
        setMapStyle(satellite);
    }


    /**
     * If the client is stopped, it is only started, and no centring happens on this call.
     * Otherwise the map animates to lastLocation at the current zoom, skipping a null or zero fix,
     * and then a fresh fix is requested; a nonzero result code is only logged.
     */
    private void updateMyPosition() {
        if (!locationClient.isStarted()) {
            locationClient.start();
        } else {
            if (lastLocation == null) {
                Log.e(TAG, "--updatemyposition--error--currentlocation is null");
            }
            if (lastLocation != null && !MapNavigator.isZeroLocation(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                LatLng latLng = new LatLng(lastLocation.getLatitude(),
                        lastLocation.getLongitude());
                if (baiduMap.getMapStatus() != null) {
                    MapNavigator.animateMapTo(baiduMap, latLng, baiduMap.getMapStatus().zoom);
                }
            }
            int result = locationClient.requestLocation();
            Log.i(TAG, " result = " + result);
            if (result != 0) {
                Log.i(TAG, "Fail tp requestLocation()--the result is " + result);
            }
        }
    }

    /**
     * True only when a group number is set and no stored group matches it.
     */
    private boolean isNotInGroup() {
        return groupNumber != null && groupProvider.findGroupsByNumber(groupNumber).isEmpty();
    }

    /**
     * Group mode shows total members and the active count. Example: statuses 1, 3, 0, 1, 2 give
     * total 5 and active 3. User-list mode counts the list plus the current user when absent.
     */
    void updateGroupInfo() {
        Log.d(TAG, "updateGroupInfo");
        if (isGroupMode()) {
            GroupContact group = groupProvider.getGroupById(groupId);
            if (group != null) {
                groupNameView.setText(group.getName());
            }

            int total = 0;
            int active = 0;
            if (memberList != null) {
                total = memberList.size();
                for (PubDefine.GroupMember item : memberList) {
                    if (isMemberActive(item)) {
                        ++active;
                    }
                }
            }
            groupStatusView.setText(getString(R.string.group_status, total, active));
        } else {
            groupNameView.setText(R.string.temp_group);
            // Starts at 1 for the current user and adds one per other entry, but switches to the
            // plain list size once the user is found. Example: ["a","b"] gives 3, while
            // ["a","me","c"] with "me" as the user gives 3.
            int total = 1;
            if (userList != null) {
                for (String user : userList) {
                    if (isCurrentUser(user)) {
                        total = userList.size();
                        break;
                    } else {
                        total++;
                    }
                }
            }
            groupStatusView.setText(getString(R.string.temp_group_status, total));

        }
    }

    private boolean isMemberActive(PubDefine.GroupMember item) {
        // Only statuses 1 and 3 count as active; a null member does not.
        return item != null && (item.getStatus() == 1 || item.getStatus() == 3);
    }

    private boolean isCurrentUser(String user) {
        return TextUtils.equals(userInfoProvider.getUserNumber(), user);
    }

    private PubDefine.ContactBase getCurrentGroup() {
        return groupProvider.getFirstFastCall();
    }

    /**
     * Confirming hangs up the group call unless a temporary-group call is in progress, makes this
     * group the fast-call group, calls MessageHelper.checkWorkGroupExistThenInsert and hides the
     * button. Cancel does nothing.
     */
    private void showSwitchGroupDialog(String groupName, final String groupNumber) {
        Log.d(TAG, " showSwitchGroupDialog\uff1a currentGroupName" + groupName + ",number:" + groupNumber);
        String msg = getString(R.string.is_switch) + groupName + getString(R.string.to_fast_group);
        SpannableString style = new SpannableString(msg);
        style.setSpan(new ForegroundColorSpan(0xFF37B6E5), 0, msg.length(), 0);
        new AlertDialog.Builder(MapActivity.this)
                .setMessage(style)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.common_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!CommonUtils.isTempGroupCalling()) {
                            MinotiaApp.getGotaSystem().hangupLTEGroupCall();
                        }
                        groupProvider.setFastCallGroup(groupNumber, 0);
                        MessageHelper.getInstance().checkWorkGroupExistThenInsert();
                        setWorkgroupButton.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * The icon's drawable is cast directly, so it must be an AnimationDrawable or null. Every
     * caller that hides the icon also stops the animation.
     */
    private void updateConnectIcon(boolean show, boolean animate) {
        connectIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        AnimationDrawable anim = (AnimationDrawable) connectIcon.getDrawable();
        if (anim != null) {
            if (animate) {
                anim.start();
            } else {
                anim.stop();
            }
        }
    }

    private void showWorkgroupName(String name) {
        // Example: "Alpha" is shown as "[ Alpha ]". Because any name update also hides the alarm
        // layout, it clears a shown alarm result.
        workgroupNameView.setText(String.format("[ %s ]", name));
        emergAlarmLayout.setVisibility(View.GONE);
    }

    /**
     * A null call hides the title bar. Otherwise the first matching call kind wins, in the order
     * group, idle, active, private, and the status text comes from callState, so callers must set
     * callState first. A call matching none of these kinds leaves the texts unchanged.
     */
    private void updateTitle(CallRecord2 call) {
        if (call == null){
            Log.d(TAG,"callInfo is null");
            setTitleLayoutVisible(false);
        } else {
            Log.d(TAG,"updateTitle "+call);
            if (callStatusHelper.isGroupCall(call)) {
                // A group call whose number has no stored name is shown as the temporary group.
                String groupName = groupProvider.getGroupName(call.callNum, 1);
                if (groupName != null) {
                    showWorkgroupName(groupName);
                } else {
                    showWorkgroupName(getString(R.string.temp_group));
                }
                switch (callState) {

                    case LTESPEAK:
                        workgroupStatusView.setText(R.string.me);
                        break;
                    case LTELISTEN:
                        workgroupStatusView.setText(callStatusHelper.getDisplayName(call));
                        break;
                    case LTEWAITING:
                        workgroupStatusView.setText(R.string.connectings);
                        break;
                    default:
                        workgroupStatusView.setText(R.string.pttcall_idle);
                        break;
                }
            } else if (callStatusHelper.isIdleCall(call)) {
                showWorkgroupName(callStatusHelper.getDisplayName(call));
                switch (callState) {
                    case LTESPEAK:
                        workgroupStatusView.setText(R.string.pttcall_speak);
                        break;
                    case LTELISTEN:
                        workgroupStatusView.setText(R.string.pttcall_listen);
                        break;
                    case LTEWAITING:
                        workgroupStatusView.setText(R.string.connectings);
                        break;
                    default:
                        workgroupStatusView.setText(R.string.pttcall_idle);
                        break;
                }
            } else if (callStatusHelper.isActiveCall(call)) {
                showWorkgroupName(callStatusHelper.getDisplayNumber(call));
                switch (callState) {
                    case LTESPEAK:
                        workgroupStatusView.setText(R.string.me);
                        break;
                    case LTELISTEN:
                        workgroupStatusView.setText(callStatusHelper.getDisplayName(call));
                        break;
                    case LTEWAITING:
                        workgroupStatusView.setText(R.string.connectings);
                        break;
                    default:
                        workgroupStatusView.setText(R.string.pttcall_idle);
                        break;
                }
            } else if (callStatusHelper.isPrivateCall(call)) {
                showWorkgroupName(callStatusHelper.getDisplayName(call));
                switch (callState) {
                    case LTEWAITING:
                        // While waiting, a priority (incoming) call reads as calling in and any
                        // other call reads as calling out.
                        if (callStatusHelper.isPriorityCall(call)) {
                            workgroupStatusView.setText(R.string.duplex_calling_in);
                        } else {
                            workgroupStatusView.setText(R.string.duplex_calling_out);
                        }
                        break;
                    default:
                        workgroupStatusView.setText(R.string.duplex_calling);
                        break;
                }
            }
        }
    }

    private void setTitleLayoutVisible(boolean open) {
        Log.d(TAG, "updateTitleLayoutLayout(): open = " + open);
        if (titleLayout != null) {
            if (open) {
                titleLayout.setVisibility(View.VISIBLE);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setSpeakIconState(boolean show, boolean animate) {
        speakIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        AnimationDrawable anim = (AnimationDrawable) speakIcon.getDrawable();
        if (anim != null) {
            if (animate) {
                anim.start();
            } else {
                anim.stop();
            }
        }
    }

    @Override
    public void onStreamModeChanged(int result) {
        Log.d(TAG, "onEmergAlarmResponce");
        if (result == 0) {
            emergAlarmText.setText(R.string.alarm_success);
        } else if (result == -1) {
            emergAlarmText.setText(R.string.alarm_fail);
        }
        setTitleLayoutVisible(false);
        emergAlarmLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIdle(int flag, CallRecord2 call) {
        Log.d(TAG, "onFloorIdleStatus");
        // Idle records LTECONNECT, clears the speaker highlight and shows the connect icon without
        // animation. When call is null, updateTitle hides the bar and the next line shows it
        // again.
        callState = CallStates.Status.LTECONNECT;
        markerManager.setSelectedCimsi((String) null);
        updateTitle(call);
        setTitleLayoutVisible(true);
        updateConnectIcon(true, false);
        setSpeakIconState(false, false);
        pttButton.setImageResource(R.drawable.map_ptt_nor);
    }

    @Override
    public void onWaiting(CallRecord2 call) {
        Log.d(TAG, "onWaitingStatus");
        // Waiting animates the connect icon and shows the pressed PTT image.
        callState = CallStates.Status.LTEWAITING;
        markerManager.setSelectedCimsi((String) null);

        updateTitle(call);
        setTitleLayoutVisible(true);
        updateConnectIcon(true, true);
        setSpeakIconState(false, false);
        pttButton.setImageResource(R.drawable.map_ptt_press);
    }


    @Override
    public void onTempMessage(CallRecord2 call, int msg) {
        Log.d(TAG, "onTempMsg(): tempMsgType = " + msg);
        // Only message type 10 is handled. For call modes 1 and 4, it retitles and highlights
        // call.speakNum, but only while the system reports LTELISTEN, compared by enum ordinal.
        // Mode 3 is only logged.
        if (msg == 10) {
            if (call.callMode == 1
                    || call.callMode == 4) {
                if (MinotiaApp.getGotaSystem() != null
                        && MinotiaApp.getGotaSystem().getCurrentCallState() == CallStates.Status.LTELISTEN.ordinal()) {
                    updateTitle(call);
                    if (markerManager != null) {
                        markerManager.setSelectedCimsi(call.speakNum);
                    }
                }
            } else if (call.callMode == 3) {
                Log.d(TAG, "update ptt call hold info ,call number" + "\uFF1A" + call.callNum);
            }
        }
    }

    @Override
    public void onSpeak(int flag, CallRecord2 call) {
        Log.d(TAG, "onSpeakStatus");
        callState = CallStates.Status.LTESPEAK;
        String self = userInfoProvider.getUserNumber();
        // While speaking, the user's own number is the highlighted marker.
        markerManager.setSelectedCimsi(self);
        updateTitle(call);
        setTitleLayoutVisible(true);
        updateConnectIcon(false, false);
        setSpeakIconState(true, true);
        pttButton.setImageResource(R.drawable.map_ptt_press);
    }

    @Override
    public void onConnect(CallRecord2 call) {
        Log.d(TAG, "onConnectStatus");
        callState = CallStates.Status.LTECONNECT;
        markerManager.setSelectedCimsi((String) null);
        updateTitle(call);
        setTitleLayoutVisible(true);
        // Only a private call switches the icons and the PTT image on connect; other calls keep
        // their current icons.
        if (callStatusHelper.isPrivateCall(call)) {
            updateConnectIcon(false, false);
            setSpeakIconState(true, true);
            pttButton.setImageResource(R.drawable.map_ptt_press);
        }
    }

    @Override
    public void onListen(int isFree, CallRecord2 call) {
        Log.d(TAG, "onListenStatus");
        callState = CallStates.Status.LTELISTEN;
        // A null call leaves the previous speaker highlight in place.
        if (call != null) {
            markerManager.setSelectedCimsi(call.speakNum);
        }

        updateTitle(call);
        setTitleLayoutVisible(true);
        updateConnectIcon(false, false);
        setSpeakIconState(true, true);
        pttButton.setImageResource(R.drawable.map_ptt_listen);
    }

    @Override
    public void onDefault(int flag, CallRecord2 ignore) {
        Log.d(TAG, "onDefaultStatus");
        callState = CallStates.Status.LTEDEFAULT;
        markerManager.setSelectedCimsi((String) null);
        updateTitle(ignore);
        // Unlike the other state callbacks, the default state keeps the title bar hidden after
        // updateTitle.
        setTitleLayoutVisible(false);
        updateConnectIcon(true, false);
        setSpeakIconState(false, false);
        pttButton.setImageResource(R.drawable.map_ptt_disconnect);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed both polls. Here they resume one full period later rather than at once,
        // and existing posts are removed first so that only one of each is queued.
        updateTitle(callStatusHelper.getCurrentCall());
        handler.removeCallbacks(queryMemberRunnable);
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(queryMemberRunnable, MEMBER_QUERY_TIMEOUT_FREQUENCY);
        handler.postDelayed(refreshRunnable, MEMBER_QUERY_TIMEOUT_FREQUENCY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitle(callStatusHelper.getCurrentCall());
        ActivityHolder.setActivity(this);
        mapView.onResume();
        MinotiaApp.getInstance().showAlarmDialog();
        MediaManager.getInstance().addStreamListener(this);
        int emergType = CallTopView.getEmergType();
        Log.d(TAG,"onResume emergType ="+emergType);
        // Emergency types 0 and -1 replay the last alarm result into the bar. Other values leave
        // the bar as it is.
        if (emergType == 0) {
            onStreamModeChanged(emergType);
        } else if (emergType == -1){
            onStreamModeChanged(emergType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeStateListener in onDestroy, not in onStop.
        CallController2.getInstance().addStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the activity reference that onResume stored in ActivityHolder.
        ActivityHolder.setActivity(null);
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops both polls while the activity is not visible; onRestart reposts them.
        handler.removeCallbacks(queryMemberRunnable);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public boolean onAttachFailed(PubDefine.Flags attachResult) {
        // Swaps the workgroup bar for the network banner and returns false in every case.
        networkStateView.setVisibility(View.VISIBLE);
        workgroupLayout.setVisibility(View.GONE);
        // A nonzero error code looks up a registered message, preferring its flags resource and
        // falling back to priority when flags is 0. Anything unresolved shows the generic attach-failed
        // text.
        if (attachResult.flagB != 0) {
            String msg = null;
            CallRecordRegistry.CallRecord call = CallRecordRegistry.getInstance().findRecord(attachResult.flagC, attachResult.flagB);
            if (call != null) {
                int msgRes = (call.flags == 0 ? call.priority : call.flags);
                msg = getString(msgRes);
            }
            if (!TextUtils.isEmpty(msg)) {
                networkStateView.setText(msg);
            } else {
                networkStateView.setText(R.string.attach_failed);
            }
        } else {
            networkStateView.setText(R.string.attach_failed);
        }
        return false;
    }

    @Override
    public void onAttachSuccess() {
        // Reverses onAttachFailed: hides the banner and shows the workgroup bar again.
        networkStateView.setVisibility(View.GONE);
        workgroupLayout.setVisibility(View.VISIBLE);
    }

}
