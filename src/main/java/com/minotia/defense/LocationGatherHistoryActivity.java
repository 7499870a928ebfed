/*
 * Shows the local user's gathered location history in two places: a list in a bottom sliding
 * drawer and markers on a Baidu map, while the device's own position is tracked. onCreate builds
 * the views and the map, then loadHistory reads the records into historyList and posts message 2.
 * The handler for message 2 pushes that list to the adapter, the count label and the marker
 * manager. Picking a source in the title popup reloads historyList filtered by that source.
 * Tapping a row or a marker opens LocationSubmitActivity with request code 1, and a successful
 * result reloads the history.
 */
package com.minotia.defense;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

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
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.common.CommonUtils;
import com.minotia.defense.model.LocationSourceListBean;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.map.LocationMarkerManager;
import com.minotia.map.location.MapNavigator;
import com.minotia.map.location.ScreenUtils;
import com.cyvolio.minotia.dataprovider.GatherHistoryHelper;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class LocationGatherHistoryActivity extends Activity implements LocationListPopWindow.OnSourceSelectedListener {
	
	private RelativeLayout titleLayout;
	private ListView listView;
	private HistoryAdapter historyAdapter;
	/**
	 * Each load replaces this reference instead of filling it, so the adapter and marker manager
	 * get new data only through message 2.
	 */
	private ArrayList<GatherHistoryInfo> historyList = new ArrayList<GatherHistoryInfo>();
	private LinearLayout titleBarLayout;
	private ImageView backButton;
	private TextView titleText;
	private MapView mapView;
	private TextView zoomInButton;
	private TextView zoomOutButton;
	private ImageView myPositionButton;
	private TextView collectionNum;
	private RelativeLayout collectionLayout;
	private ImageView mapStyleButton;
	private LocationClient locationClient;
	
	private BitmapDescriptor markerIcon;
	/**
	 * The drawer's open and close listeners keep this in step with the drawer, and onTouchEvent
	 * reads it to decide whether to close the drawer.
	 */
	private boolean drawerOpened;
	private DefenseSlidingUtil slidingDrawer;
	private LinearLayout contentLayout;
	private ImageView topArrow;
	private ImageView bottomArrow;
	private BDLocation currentLocation;
	private BaiduMap baiduMap;
	/**
	 * True until the first finished map move; while it is true, each fix raises the zoom to the
	 * auto level if the map is zoomed out further than that.
	 */
	private boolean followLocation = true;
	private LocationMarkerManager mapController;

	private BDLocationListener locationListener = new BDLocationListener() {
		
        // Set after the first changed fix has recentred the map, so later fixes move the marker
        // but leave the camera where the user put it.
        boolean centered;
        
        @Override
        public void onReceiveLocation(BDLocation location) {
            // The null mapView check drops any fix delivered after onDestroy has cleared the map.
            if (location == null || mapView == null) {
                return;
            }
            
            Log.d("DefenseMapActivity", "onReceiveLocation " + location.getCoorType());
            float zoom = baiduMap.getMapStatus().zoom;
            float autoZoom = MapNavigator.getMapZoomLevel(LocationGatherHistoryActivity.this);
            // Example: at zoom 12 with an auto level of 15, the map jumps to 15 while following;
            // at zoom 17 nothing happens, so a closer zoom the user chose is kept.
            if (followLocation && zoom < autoZoom) {
                baiduMap.setMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder().zoom(autoZoom).build()));
            }
            
            // Only a fix that MapNavigator reports as changed redraws the position and updates
            // currentLocation; unchanged fixes from the periodic scan do nothing more.
            boolean myLocationChanged = MapNavigator.isLocationChanged(location, currentLocation);
            if (myLocationChanged)  {
            	currentLocation = location;
            	MapNavigator.showMyLocation(currentLocation, baiduMap, markerIcon);
            	
                //首次定位时移到当前位置
                if (!centered) {
                	moveToMyPosition();
                    centered = true;
                }
                
                // mapController is still null for fixes that arrive early, because the location
                // client starts inside initViews, before onCreate builds the manager.
                if (mapController != null) {
                	mapController.fitBoundsOnce();
                }
            }
        }
    };
    
    /**
     * The activity is constructed on the main thread, so messages posted by loadHistory and
     * onSourceSelected are handled on the UI thread.
     */
    private final Handler handler = new HistoryWeakHandler(LocationGatherHistoryActivity.this);
    
    private class HistoryWeakHandler extends Handler {

		WeakReference<Activity> activityRef;
        
        public HistoryWeakHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Message 1 only dismisses the waiting dialog. Message 2 also shows historyList as it
            // stands when the message is delivered, so the latest load wins.
            switch (msg.what) {
                case 1:
                    RegistController.getInstance().cancelWaitingDialog();
                    break;
                case 2:
                    //展示收藏列表
                	RegistController.getInstance().cancelWaitingDialog();
                	historyAdapter.setItems(historyList);
                	collectionNum.setText(String.valueOf(historyList.size()));
                	mapController.setItems(historyList);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_history);
        initViews();
        // This must come after initViews, because baiduMap is only assigned in initMap, which
        // initViews calls at its end.
        mapController = new LocationMarkerManager(baiduMap, this);
        ActivityTracker.getInstance().listener.register(this);
        // Passing true shows the loading dialog; the reload after a successful submit passes
        // false.
        loadHistory(true);
    }
    
    private void initViews() {
    	titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
    	backButton = (ImageView) findViewById(R.id.im_back);
    	titleBarLayout = (LinearLayout) findViewById(R.id.ll_title);
    	titleText = (TextView) findViewById(R.id.tv_title);
    	collectionNum = (TextView) findViewById(R.id.title_collection_num);
    	mapView = (MapView) findViewById(R.id.map_view);
    	mapStyleButton = (ImageView) findViewById(R.id.map_style);
    	zoomInButton = (TextView) findViewById(R.id.zoom_in);
    	zoomOutButton = (TextView) findViewById(R.id.zoom_out);
    	myPositionButton = (ImageView) findViewById(R.id.my_position);
    	collectionLayout = (RelativeLayout) findViewById(R.id.rl_collection);
    	slidingDrawer = (DefenseSlidingUtil) findViewById(R.id.sliding);
    	contentLayout = (LinearLayout) findViewById(R.id.content);
    	topArrow = (ImageView) findViewById(R.id.im_guild_top);
    	bottomArrow = (ImageView) findViewById(R.id.im_guild_bottom);
    	listView = (ListView) findViewById(R.id.lv_collection);
    	historyAdapter = new HistoryAdapter(this, historyList);
    	listView.setAdapter(historyAdapter);
    	
    	backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    	
    	titleText.setText(getResources().getString(R.string.gather_source));
    	// Before the first layout pass the list reports a height of 0, so here the drawer normally
    	// gets WRAP_CONTENT. The 3/4 cap (for example 1440 px on a 1920 px screen) applies only
    	// when a taller height is already known.
    	int gridHeight = listView.getHeight();
        int maxHeight = ScreenUtils.getScreenHeightPx(this) * 3 / 4;
        if (gridHeight < maxHeight) {
            gridHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            gridHeight = maxHeight;
        }
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, gridHeight);
        params.gravity = Gravity.BOTTOM;
        slidingDrawer.setLayoutParams(params);
        
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                drawerOpened = true;
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.VISIBLE);
            }
        });
        
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                drawerOpened = false;
                topArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.GONE);
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The drawer is closed before the submit screen opens; the row position indexes
                // historyList directly.
                slidingDrawer.animateClose();
                GatherHistoryInfo info = historyList.get(position);
                openSubmit(info);
            }
        });
        
        titleBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSourcePopup();
            }
        });
        
        mapStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMapStyle();
            }
        });
        
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });
        
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });
        
        myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	moveToMyPosition();
            }
        });
        
        // The icon is loaded before initMap, because the location listener that initMap starts
        // draws the position with it.
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.location);
        initMap();
    }
    
    /**
     * currentLocation is null until the first changed fix arrives. Request code 1 is the value
     * onActivityResult checks before reloading.
     */
    private void openSubmit(GatherHistoryInfo info) {
    	Intent intent = new Intent(LocationGatherHistoryActivity.this,
                LocationSubmitActivity.class);
        intent.putExtra("location", currentLocation);
        intent.putExtra("hisInfo", info);
        intent.putExtra("from", "history");
        startActivityForResult(intent, 1);
    }
    
    /**
     * Reads the records for the local number synchronously, then posts message 2 after 100 ms so
     * the handler updates the adapter, the count and the markers.
     */
    private void loadHistory(final boolean showForcedDialog) {
        if (showForcedDialog) {
        	RegistController.getInstance().showLoginDialog(
            		this,
            		getString(R.string.loading));
        }
        historyList  =  GatherHistoryHelper.getInstance().getHistoryByUserNumber(CommonUtils.getLocalNumber());
        handler.sendEmptyMessageDelayed(2, 100);

    }
    
    private void initMap() {
        mapView.showZoomControls(false);
        mapView.removeViewAt(1);
        baiduMap = mapView.getMap();
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
            	// Only markers carrying an extra bundle open the submit screen; the record is read
            	// back from that bundle under the key "location".
            	if (marker != null && marker.getExtraInfo() != null) {
            		GatherHistoryInfo info = marker.getExtraInfo().getParcelable("location");
            		openSubmit(info);
            	}
                return false;
            }
        });
        
        baiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng position) {
            }
        });
        
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
        		.zoom(MapNavigator.getMapZoomLevel(LocationGatherHistoryActivity.this)).build()));
        
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus arg0) {
            }
            
            @Override
            public void onMapStatusChangeFinish(MapStatus arg0) {
                // Any finished map move turns off the listener's auto-zoom for the rest of this
                // screen's life.
                followLocation = false;
                // Refreshes are throttled to one per second and are skipped while lastUpdateTime
                // is 0. Example: with the last update at 5000 ms, a finish at 6200 ms gives 1200 >
                // 1000, so the time is stamped and a refresh is scheduled; a finish at 5800 ms is
                // ignored.
                boolean needUpdate = (new Date().getTime() - mapController.lastUpdateTime) > 1000;
                needUpdate = needUpdate && mapController.lastUpdateTime > 0;
                if (needUpdate) {
                    mapController.lastUpdateTime = new Date().getTime();
                    mapController.scheduleRefresh();
                }
            }
            
            @Override
            public void onMapStatusChange(MapStatus arg0) {
            }
        });
     
        UiSettings settings = baiduMap.getUiSettings();
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setOverlookingGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        // Starts in normal mode and stores false in the button tag, which toggleMapStyle needs to
        // be set before its first click.
        setMapType(false);
        
        // Location updates start last, after the map and the marker icon exist, because the
        // listener draws onto baiduMap.
        initLocationClient();
    }
    
    private void setMapType(boolean aSatellite) {
        // The tag is the only record of the current mode; toggleMapStyle reads it back.
        mapStyleButton.setTag(aSatellite);
        if (aSatellite) {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            mapStyleButton.setImageResource(R.drawable.map_earth_);
        } else {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            mapStyleButton.setImageResource(R.drawable.map_earth);
        }
    }
    
    private LocationListPopWindow locationPopup;
    
    private void showSourcePopup() {
        int popupWidth = titleBarLayout.getWidth();
        // Offsets the popup so that a popup as wide as the title bar sits centred; for example, a
        // 1080 px screen and a 600 px bar give 240 px.
        int leftMargin = (ScreenUtils.getScreenWidthPx(this) - popupWidth) / 2;
        
        // Any earlier popup is dismissed first, so at most one stays open.
        if (locationPopup != null) {
        	locationPopup.dismiss();
        	locationPopup = null;
        }
        locationPopup = new LocationListPopWindow(this, popupWidth);
        locationPopup.setClippingEnabled(false);
        locationPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        locationPopup.setOnSourceSelectedListener(this);
        locationPopup.showAsDropDown(titleLayout, leftMargin, 0);
    }
    
    private void initLocationClient() {
    	locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption locOption = new LocationClientOption();
        locOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置高精度
        locOption.setScanSpan(10*1000); // 设置10S时间扫描时间
        locOption.setIsNeedAddress(true);
        locOption.setOpenGps(true);
        locOption.setLocationNotify(true);
        locOption.setIsNeedLocationDescribe(true);
        locOption.SetIgnoreCacheException(false);
        locOption.setEnableSimulateGps(false);
        locationClient.setLocOption(locOption);
        Log.d("DefenseMapActivity", "initLocationClient " + locationClient.getLocOption().coorType);
        locationClient.start();
    }
    
    private void toggleMapStyle() {
        // Reads the mode from the button tag, so setMapType must have run once before this; the
        // cast fails on a null tag.
        boolean aSatellite = !((Boolean)mapStyleButton.getTag());
        setMapType(aSatellite);
    }
    
    private void zoomIn() {
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
    }
    
    private void zoomOut() {
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomOut());
    }
    
    private void moveToMyPosition() {
        // If the client is stopped, this only starts it and leaves the map where it is.
        if (!locationClient.isStarted()) {
        	locationClient.start();
        } else {
            if (currentLocation == null) {
                Log.e("DefenseMapActivity","--updatemyposition--error--currentlocation is null");
            }
            // Zero coordinates count as no fix, so the map stays put; when it does pan, the
            // current zoom is kept.
            if (currentLocation != null && !MapNavigator.isZeroLocation(currentLocation.getLatitude(),
                    currentLocation.getLongitude())) {
                LatLng position = new LatLng(currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                if (baiduMap.getMapStatus() != null) {
                    MapNavigator.animateMapTo(baiduMap, position, baiduMap.getMapStatus().zoom);
                }
            }
            // A fresh fix is requested either way; a nonzero return code is only logged.
            int result = locationClient.requestLocation();
            Log.i("DefenseMapActivity", " result = " + result);
            if (result != 0) {
            	Log.i("DefenseMapActivity",
					"Fail tp requestLocation()--the result is " + result);
            }
        }
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DefenseMapActivity", "onStartActiviyResult " + requestCode);
       // Only RESULT_OK from request 1 reloads, and it does so quietly, without the waiting
       // dialog.
       if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    //提交位置成功
                    loadHistory(false);
                    break;
                default:
                    break;
            }
        }
	}
    
	@Override
	public void onSourceSelected(View v, LocationSourceListBean source) {
		// Only clicks on the row's root view react. Id 0 stands for all of the user's records and
		// restores the default title; any other id filters by that resource id passed as a string.
		switch (v.getId()) {
			case R.id.ll_root:
				//获取数据 加载到listview
				 Log.d("DefenseMapActivity", "setOnListItemClick==" + source.id);
	                locationPopup.dismiss();
	                GatherHistoryHelper helper = GatherHistoryHelper.getInstance();
	                if (source.id == 0) {
	                	titleText.setText(getResources().getString(R.string.gather_source));
	                	historyList = helper.getHistoryByUserNumber(CommonUtils.getLocalNumber());
	                } else {
	                	titleText.setText(source.name);
	                	historyList  = helper.getHistoryByResId(String.valueOf(source.id));
	                }
	                // Uses the same delayed message 2 as loadHistory, so the list, the count and
	                // the markers refresh together.
	                handler.sendEmptyMessageDelayed(2, 100);
				break;
		}
	}
	
	@Override
    protected void onDestroy() {
    	// The icon is released and location updates are stopped before my-location is disabled and
    	// the map destroyed. Pending handler messages are then dropped so that a delayed message 2
    	// cannot touch views after destroy.
    	markerIcon.recycle();
        markerIcon = null;
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        mapController.release();
        ActivityTracker.getInstance().listener.unregister(this);
        HttpDownloadUtil.getInstance().removeCallback();
        handler.removeCallbacksAndMessages(null);
        RegistController.getInstance().cancelWaitingDialog();
        super.onDestroy();
    }

	@Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // ActivityHolder refers to this activity only while it is resumed.
        ActivityHolder.setActivity(null);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        ActivityHolder.setActivity(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override  
    public boolean onTouchEvent(MotionEvent event) {    
        // Touches that no child consumed arrive here; any of them closes an open drawer, and the
        // event is always reported as handled.
        if (drawerOpened) {
            slidingDrawer.animateClose();
        }
        return true;
    }
}
