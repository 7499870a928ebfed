/*
 * Lets the user pick a location to send. The pick point is the map camera's centre, which is
 * reverse-geocoded into a list holding the address and nearby POIs. When the user sends, a map
 * snapshot is saved to a private directory and returned with the chosen item. The location client
 * delivers fixes every 10 s; the first fix pans the map, shows and bounces the centre pin and
 * geocodes the centre. Later map touch-ups and my-position taps re-run geocoding, whose listener
 * fills the adapter and enables Send. Vertical drags on the list animate the map container between
 * two heights, guarded by isMapSmall and isAnimating.
 */
package com.minotia.map;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLongClickListener;
import com.baidu.mapapi.map.BaiduMap.SnapshotReadyCallback;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.common.WaitingDialog;
import com.minotia.main.message.LocationMsg;
import com.minotia.map.location.MapNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendLocationActivity extends Activity {

	private static final String TAG = "SendLocationActivity";

	/**
	 * True while the map container is at its small height; the list's touch listener flips it
	 * before calling animateMapHeight, which reads it to choose the target dimension.
	 */
	protected boolean isMapSmall;

	private MapView mapView;
	private ImageView myPositionButton;
	private ListView addressListView;
	private View listContainer;
	private View emptyView;
	private View centerView;
	private ProgressBar progressBar;
	private TextView cancelView;
	private TextView sendView;
	private File cacheDir;
	private BitmapDescriptor myIcon;
	private BitmapDescriptor locationIcon;
	WaitingDialog progressDialog;

	private BaiduMap baiduMap;
	/**
	 * Most recent accepted fix; it stays null until the first one arrives, which is how
	 * locationListener detects the first fix.
	 */
	private BDLocation lastLocation;
	private GeoCoder geoCoder;
	private LocationClient locationClient;
	private View mapContainer;
	private LocationListAdapter adapter;

	/**
	 * Set by the height animator's start callback and cleared on end or cancel; while true, list
	 * drags do not start another resize.
	 */
	protected boolean isAnimating;

	private Handler handler = new Handler();
	/**
	 * Limits the reverse-geocode failure toast to the first failure in this activity's life,
	 * because nothing sets it back to true.
	 */
	private boolean showFailToast = true;
	/**
	 * Created on the first send attempt and only moved after that, so repeated attempts reuse one
	 * overlay.
	 */
	private Marker targetMarker;

	/**
	 * Receives each scheduled fix from the location client. Only fixes that MapNavigator reports
	 * as changed are stored and drawn, and the first of them also does the one-time setup.
	 */
	private BDLocationListener locationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null && mapView != null) {
				boolean locationChanged = MapNavigator.isLocationChanged(
						location, lastLocation);
				if (locationChanged) {
					Log.d(TAG, "onReceiveLocation : location Longitude "
							+ location.getLongitude() + " , Latitude "
							+ location.getLatitude());
					// Read before lastLocation is overwritten on the next line; read after it, no
					// fix would ever count as the first.
					boolean firstFix = lastLocation == null;
					lastLocation = location;
					MapNavigator.showMyLocation(lastLocation, baiduMap, myIcon);
					if (firstFix) {
						updateMyPosition();
						centerView.setVisibility(View.VISIBLE);
						bounceCenterIcon();
						// Geocodes the centre 500 ms later, after the pan started by
						// updateMyPosition; onDestroy drops this runnable if it is still pending.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								reverseGeocodeCenter();
							}
						}, 500);
					}
				} else {
					Log.d(TAG, "position do not change");
				}

			} else {
				Log.d(TAG, "locaton or mapView is null");
			}

		}

	};

	private OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {

		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// Hides the spinner on every result, success or failure, to match where
			// reverseGeocodeCenter shows it.
			progressBar.setVisibility(View.GONE);
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Log.d(TAG, "location has incorrect result");
				if (showFailToast) {
					Toast.makeText(SendLocationActivity.this,
							R.string.operation_fail, Toast.LENGTH_LONG).show();
					showFailToast = false;
				}
				return;
			}
			Log.d(TAG, "onGetReverseGeoCodeResult result " + "Address "
					+ result.getAddress() + ", location "
					+ result.getLocation());
			// Send is disabled in onCreate and enabled only here, after the first successful
			// geocode.
			if (!sendView.isEnabled()) {
				sendView.setEnabled(true);
			}
			showAddresses(result);
		}
	};
	private BaiduMap.OnMapTouchListener mapTouchListener = new BaiduMap.OnMapTouchListener() {

		@Override
		public void onTouch(MotionEvent event) {
			// Reacts only to the finger lifting, so the pin bounces and the centre is geocoded
			// once per pan gesture rather than on every move event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				bounceCenterIcon();
				reverseGeocodeCenter();
			}
		}
	};

	/**
	 * Pans without animation to the tapped item's coordinates at the current zoom. Items with no
	 * location, or a zero location per MapNavigator, leave the map where it is. This pan does not
	 * trigger a new geocode, because only map touches and the my-position button do, so the list
	 * and its selection stay as they are.
	 */
	private void centerOnItem(LocationListAdapter adapter,
			int location) {
		if (adapter.getLocation(location) != null) {
			double latitude = adapter.getLocation(location).latitude;
			double logitude = adapter.getLocation(location).longitude;
			if (!MapNavigator.isZeroLocation(latitude, logitude)) {
				LatLng latLng = new LatLng(latitude, logitude);
				if (baiduMap.getMapStatus() != null) {
					MapNavigator.moveMapTo(baiduMap, latLng, baiduMap.getMapStatus().zoom);
				}
			}
		}

	}

	/**
	 * Creates the dialog on first use and reuses it for later sends.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new WaitingDialog(this);
			progressDialog.setTitle(R.string.sending);
		}
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Puts the location icon at the current camera target, so the picked point is drawn on the map
	 * itself before the snapshot is taken. Does nothing while the map status is unavailable.
	 */
	private void updateTargetMarker() {
		if (baiduMap.getMapStatus() != null) {
			if (targetMarker == null) {
				targetMarker = (Marker) baiduMap
						.addOverlay(new MarkerOptions()
								.anchor(0.5f, 0.5f)
								.position(baiduMap.getMapStatus().target)
								.icon(locationIcon));
			}
			else{
				targetMarker.setPosition(baiduMap.getMapStatus().target);
			}
		}
	}

	/**
	 * Names have one-second resolution, so a second snapshot within the same second gets the same
	 * name and overwrites the earlier file.
	 */
	private String createSnapshotFileName() {
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return "location_" + formatter.format(new Date()) + ".png";
	}

	@Override
	public void onBackPressed() {
		// Both the back key and the Cancel view end here, returning RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Must run before anything uses baiduMap, since it assigns that field. It also starts location
	 * updates through initLocation, so fixes may arrive from this point on.
	 */
	private void initMap() {
		mapView.showZoomControls(false);
		// 清除百度地图自带的缩放控件
		mapView.removeViewAt(1);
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
		// Rotation, compass and tilt are turned off so the map stays north-up and flat; only
		// panning and zooming remain.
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
	 * Writes the bitmap as PNG into cacheDir and returns its absolute path. It returns an empty
	 * string when compression fails and null when an IOException occurs; sendLocation treats both
	 * as failure through TextUtils.isEmpty. PNG is lossless, so the quality value 100 has no
	 * effect.
	 */
	protected String saveSnapshot(Bitmap bitmap) {
		String path = null;
		String fileName = createSnapshotFileName();
		File imageFile = new File(cacheDir, fileName);
		FileOutputStream fileOutputStream = null;
		try {
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
			fileOutputStream = new FileOutputStream(imageFile);
			if (bitmap.compress(CompressFormat.PNG, 100, fileOutputStream)) {
				path = imageFile.getAbsolutePath();
			} else {
				path = "";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream on every path, including after a failed compress or an exception.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return path;
	}

	/**
	 * Animates the map container from its current height to the small or normal dimension that
	 * isMapSmall selects, so callers must flip isMapSmall first.
	 */
	protected void animateMapHeight() {
		final int targetHeight = getResources()
				.getDimensionPixelSize(
						isMapSmall ? R.dimen.send_locatinn_map_height_small
								: R.dimen.send_locatinn_map_height);
		ValueAnimator animator = ValueAnimator.ofInt(mapContainer.getHeight(),
				targetHeight);
		animator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
				isAnimating = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				isAnimating = false;
				// During the run only the container's height changes; at the end the map view
				// itself is set to the target height.
				mapView.getLayoutParams().height = targetHeight;
				mapView.invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationStart(Animator animation) {
				isAnimating = true;
			}
		});
		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame writes the animated integer into the container's layout params and
				// requests layout, so the list below grows or shrinks along with it.
				mapContainer.getLayoutParams().height = (Integer) animation
						.getAnimatedValue();
				mapContainer.requestLayout();
				listContainer.invalidate();
			}
		});
		animator.start();
	}

	/**
	 * The first entry always holds the result's overall address and location, followed by one
	 * entry per POI in result order. A null POI list gives a one-item list, which setItems then
	 * hands to the adapter.
	 */
	protected void showAddresses(ReverseGeoCodeResult addressResult) {
		List<LocationMsg> addresses = new ArrayList<LocationMsg>();

		addresses.add(new LocationMsg(addressResult.getAddress(),
				addressResult.getLocation()));
		if (addressResult.getPoiList() != null) {
			for (PoiInfo info : addressResult.getPoiList()) {
				addresses.add(new LocationMsg(info));
			}
		}

		adapter.setItems(addresses);

	}

	/**
	 * Clears the list first so stale entries vanish while the request runs. The centre's screen
	 * point is then converted back to coordinates and sent to the geocoder, whose answer arrives
	 * in geoCoderListener. Without a projection, the list stays empty and no spinner is shown.
	 */
	protected void reverseGeocodeCenter() {
		adapter.clear();
		Projection projection = baiduMap.getProjection();
		if (projection != null) {
			progressBar.setVisibility(View.VISIBLE);
			if (baiduMap.getMapStatus() != null) {
				LatLng latLng = projection
						.fromScreenLocation(baiduMap.getMapStatus().targetScreen);
				geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
						.location(latLng));
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_location);
		// getDir returns this app-private directory for snapshots, creating it if needed.
		cacheDir = getDir("location", MODE_PRIVATE);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		sendView = (TextView) findViewById(R.id.tv_send);
		addressListView = (ListView) findViewById(R.id.address_list_view);
		listContainer = findViewById(R.id.listview_container);
		mapContainer = findViewById(R.id.fl_map);
		mapView = (MapView) this.findViewById(R.id.map_view);
		centerView = findViewById(R.id.center);
		myPositionButton = (ImageView) findViewById(R.id.my_position);
		emptyView = findViewById(R.id.empty_view);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		cancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLocation();
			}
		});
		myPositionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateMyPosition();
				bounceCenterIcon();
				reverseGeocodeCenter();
			}
		});
		// Starts with no items; showAddresses fills it once a geocode succeeds.
		adapter = new LocationListAdapter(null);
		addressListView.setEmptyView(emptyView);
		addressListView.setAdapter(adapter);

		addressListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				adapter.setSelectedIndex(position);
				centerOnItem(adapter, position);
			}
		});

		// Resizes the map from vertical drags on the list. An upward move shrinks the map. A
		// downward move enlarges it only when the list is already scrolled to the top. It returns
		// false so the list still scrolls normally.
		addressListView.setOnTouchListener(new OnTouchListener() {
			float lastY;
			float mTouchSlop = ViewConfiguration
					.get(getApplicationContext()).getScaledTouchSlop();

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					float currentY = event.getRawY();
					// dy is measured from the previous move event rather than from the down event,
					// so the slop test applies to each step. With a slop of 8 px, a 5 px step is
					// ignored even in the middle of a long drag.
					float dy = currentY - lastY;
					// Updated even while animating, so the first step after an animation does not
					// include the distance moved during it.
					lastY = currentY;
					if (isAnimating) {
						break;
					}
					if (Math.abs(dy) < mTouchSlop) {
						break;
					}
					if (dy < 0 && !isMapSmall) {
						Log.d(TAG, "to small");
						isMapSmall = true;
						animateMapHeight();
					} else if (dy > 0 && isMapSmall
							&& !addressListView.canScrollVertically(-1)) {
						Log.d(TAG, "to big");
						isMapSmall = false;
						animateMapHeight();
					}

					break;

				default:
					break;
				}
				return false;
			}
		});
		myIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_my);
		locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.location);
		// Has to run before the next lines, because it assigns the baiduMap that
		// setOnMapTouchListener uses.
		initMap();
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
		baiduMap.setOnMapTouchListener(mapTouchListener);
		// The centre pin stays hidden until the first fix, and Send stays disabled until the first
		// successful geocode.
		centerView.setVisibility(View.GONE);
		sendView.setEnabled(false);
		ActivityTracker.getInstance().activities.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed geocode and snapshot runnables so they cannot run against a
		// destroyed map.
		handler.removeCallbacksAndMessages(null);
		myIcon.recycle();
		locationIcon.recycle();
		locationClient.stop();
		geoCoder.destroy();
		mapView.onDestroy();
		// Set to null so a late location callback sees null and returns early.
		mapView = null;
		ActivityTracker.getInstance().activities.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// ActivityHolder points at this activity only between onResume and onPause.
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

	/**
	 * Does nothing unless the adapter has a selected item. It hides the my-location layer, places
	 * the target marker, and waits 1000 ms before asking the map for a snapshot. On success it
	 * returns RESULT_OK with the item under "location" and the file path under "snapshot", then
	 * finishes. On failure it turns the my-location layer back on and shows a toast, leaving the
	 * marker in place.
	 */
	void sendLocation() {
		final LocationMsg selected = adapter.getSelectedLocation();
		if (selected != null) {
			showProgress();
			baiduMap.setMyLocationEnabled(false);
			updateTargetMarker();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					baiduMap.snapshot(new SnapshotReadyCallback() {

						@Override
						public void onSnapshotReady(Bitmap bitmap) {
							dismissProgress();
							String path = saveSnapshot(bitmap);
							if (!TextUtils.isEmpty(path)) {
								Intent data = new Intent();
								data.putExtra("location", selected);
								data.putExtra("snapshot", path);
								setResult(RESULT_OK, data);
								finish();
							} else {
								baiduMap.setMyLocationEnabled(true);
								Toast.makeText(SendLocationActivity.this,
										R.string.operation_fail,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}, 1000);
		}
	}

	/**
	 * Restarts the client if it is stopped, then animates to the last non-zero fix at the current
	 * zoom. With no fix yet, it only restarts the client and the map does not move.
	 */
	void updateMyPosition() {
		Log.d(TAG, "updateMyPosition");
		if (!locationClient.isStarted()) {
			Log.d(TAG, "locationClient.isStarted : "
					+ locationClient.isStarted());
			locationClient.start();
		}
		if (lastLocation != null
				&& !MapNavigator.isZeroLocation(lastLocation.getLatitude(),
						lastLocation.getLongitude())) {
			LatLng latLng = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());
			if (baiduMap.getMapStatus() != null) {
				MapNavigator.animateMapTo(baiduMap, latLng, baiduMap.getMapStatus().zoom);
			}
		}
	}

	/**
	 * Moves the centre pin up 16 px and back down over 1000 ms.
	 */
	void bounceCenterIcon() {
		PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationY",
				new float[] { 0, -16, 0 });
		ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(centerView,
				pvh);
		oa.setDuration(1000);
		oa.start();
	}
}
