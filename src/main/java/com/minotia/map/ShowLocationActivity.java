/*
 * Shows a received location read from the launching intent's "location" extra. It puts a marker at
 * the location's coordinates, shows its address (or its title when the address is empty) in a text
 * view, and draws the user's own position from fixes that arrive every 10 s. One click handler
 * serves the back, my-position and navigate buttons plus the three entries of the navigation
 * popup. Each popup entry passes locationMsg to a MapNavigator route method and closes the popup.
 * onCreate must load locationMsg and run initMap before addLocationMarker, which reads both.
 */
package com.minotia.map;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLongClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.main.message.LocationMsg;
import com.minotia.map.location.MapNavigator;

public class ShowLocationActivity extends Activity implements OnClickListener {
	private static final String TAG = "ShowLocationActivity";
	MapView mapView;
	ImageView backButton;
	ImageView myPositionButton;
	TextView addressView;
	private ImageView navigationButton;
	/**
	 * Read once in onCreate and used there straight away, so the launching intent must supply it.
	 */
	private LocationMsg locationMsg;
	private BitmapDescriptor myIcon;
	private BitmapDescriptor locationIcon;

	private BaiduMap baiduMap;
	private BDLocation lastLocation;
	private LocationClient locationClient;
	/**
	 * A new popup is created each time the navigate button is tapped. The entry handlers dismiss
	 * the latest one, and onDestroy dismisses it if it is still showing.
	 */
	private PopupWindow navigationPopup;

	/**
	 * Unlike SendLocationActivity, this stores and draws every non-null fix, with no change check
	 * and no recentring.
	 */
	private BDLocationListener locationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.d(TAG, "onReceiveLocation : " + location);
			if (location != null) {
				lastLocation = location;
				MapNavigator.showMyLocation(lastLocation, baiduMap, myIcon);
			}

		}
	};

	/**
	 * Inflates the popup layout and shows it as a focusable, full-width window at the bottom of
	 * the map. Each entry found in the layout is wired to this activity's onClick, and any missing
	 * entry is skipped.
	 */
	private void showNavigationPopup() {
		final LayoutInflater inlf = LayoutInflater.from(this);
		View view = inlf.inflate(R.layout.map_navigation, null);
		navigationPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		// 高德地图
		TextView gaode = (TextView) view.findViewById(R.id.gaode_map);
		if (gaode != null) {
			gaode.setOnClickListener(this);
		}
		// 百度地图
		TextView baidu = (TextView) view.findViewById(R.id.baidu_map);
		if (baidu != null) {
			baidu.setOnClickListener(this);
		}
		// 腾讯地图
		TextView tencent = (TextView) view.findViewById(R.id.tencent_map);
		if (tencent != null) {
			tencent.setOnClickListener(this);
		}

		navigationPopup.showAtLocation(mapView, Gravity.BOTTOM, 0, 0);
	}

	private void initMap() {
		mapView.showZoomControls(false);
		// 清除百度地图自带的缩放控件
		mapView.removeViewAt(1);
		// Has to run before addLocationMarker, since it assigns baiduMap; it also starts location
		// updates.
		baiduMap = mapView.getMap();
		baiduMap.setOnMapLongClickListener(new OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng latLng) {
			}
		});
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(MapNavigator
				.getMapZoomLevel(this)));
		UiSettings uiSettings = baiduMap.getUiSettings();
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setCompassEnabled(false);
		uiSettings.setOverlookingGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);
		initLocation();
	}

	private void initLocation() {
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
		// Asks for a fix every 10000 ms, and each fix reaches locationListener.
		option.setScanSpan(10000);
		option.setIsNeedAddress(true);// 设置是否需要地址信息
		option.setOpenGps(true);// 设置是否使用gps
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);
		locationClient.setLocOption(option);
		locationClient.start();
	}

	/**
	 * Handles three cases. If the client is stopped, it is only restarted and the map does not
	 * move. If there is no fix yet or the fix is zero, nothing happens. Otherwise the map animates
	 * to the last fix at the current zoom.
	 */
	protected void recenterOnMyLocation() {
		if (!locationClient.isStarted()) {
			locationClient.start();
		} else if (lastLocation == null
				|| MapNavigator.isZeroLocation(lastLocation.getLatitude(),
						lastLocation.getLongitude())) {

		} else {
			LatLng latLng = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());
			if (baiduMap.getMapStatus() != null) {
				MapNavigator.animateMapTo(baiduMap, latLng, baiduMap.getMapStatus().zoom);
			}
		}
	}

	/**
	 * Jumps the camera to the received coordinates at the current zoom, then adds a marker there.
	 * It is called once from onCreate, so the marker is never moved afterwards.
	 */
	protected void addLocationMarker() {
		Log.d(TAG, "addLocation");
		LatLng latLng = new LatLng(locationMsg.latitude, locationMsg.longitude);
		OverlayOptions overlayOptions = new MarkerOptions().anchor(0.5f, 0.5f)
				.position(latLng).icon(locationIcon);
		if (baiduMap.getMapStatus() != null) {
			MapNavigator.moveMapTo(baiduMap, latLng, baiduMap.getMapStatus().zoom);
		}
		baiduMap.addOverlay(overlayOptions);
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		// Dispatches on the clicked view's id. The three popup entries each launch their route and
		// then close the popup that showNavigationPopup created.
		switch (i) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.my_position:
			recenterOnMyLocation();
			break;
		case R.id.start_navigation:
			showNavigationPopup();
			break;
		case R.id.baidu_map:
			MapNavigator.openBaiduMapRoute(this, locationMsg);
			navigationPopup.dismiss();
			break;
		case R.id.gaode_map:
			MapNavigator.openAutonaviNavigation(this, locationMsg);
			navigationPopup.dismiss();
			break;
		case R.id.tencent_map:
			MapNavigator.openTencentMapRoute(this, locationMsg);
			navigationPopup.dismiss();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_location);
		locationMsg = getIntent().getParcelableExtra("location");
		mapView = (MapView) this.findViewById(R.id.map_view);
		backButton = (ImageView) findViewById(R.id.back);
		addressView = (TextView) findViewById(R.id.my_address);
		navigationButton = (ImageView) findViewById(R.id.start_navigation);

		myPositionButton = (ImageView) findViewById(R.id.my_position);
		if (myPositionButton != null) {
			myPositionButton.setOnClickListener(this);
		}
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		if (navigationButton != null) {
			navigationButton.setVisibility(View.VISIBLE);
			navigationButton.setOnClickListener(this);
		}
		locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.location);
		myIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_my);
		// Falls back to the title whenever the address is null or empty.
		String address = TextUtils.isEmpty(locationMsg.address) ? locationMsg.title
				: locationMsg.address;
		addressView.setText(address);
		initMap();
		addLocationMarker();
		ActivityTracker.getInstance().activities.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a popup that is still open so it does not outlive the activity window.
		if (navigationPopup != null && navigationPopup.isShowing()) {
			navigationPopup.dismiss();
		}
		myIcon.recycle();
		locationIcon.recycle();
		locationClient.stop();
		mapView.onDestroy();
		// Set to null after the map is destroyed, matching SendLocationActivity.
		mapView = null;
		ActivityTracker.getInstance().activities.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityHolder.setActivity(null);
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHolder.setActivity(this);
		mapView.onResume();
		MinotiaApp.getInstance().showAlarmDialog();
	}
}
