/*
 * Shows defense items as markers on a map and runs in one of two modes chosen by the "from" extra.
 * In "defense_task" mode, loadDefenseList fetches the list through the shared HttpDownloadUtil
 * callback and hands it to the marker manager. It also fills the sliding drawer list and lets the
 * title popup filter markers by status; in the other mode a history entry is shown instead. A
 * LocationClient updates currentLocation and centers the map on the first changed fix. Tapping a
 * marker or list row opens a detail popup, whose actions start the submit screen (a successful
 * result reloads the list) or a navigation chooser.
 */
package com.minotia.defense;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.common.CommonUtils;
import com.minotia.common.ConfirmDialog;
import com.minotia.defense.model.DefenseListBean;
import com.minotia.defense.model.DefenseListRsp;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.map.DefenseMarkerManager;
import com.minotia.map.location.MapNavigator;
import com.minotia.map.location.ScreenUtils;
import com.minotia.shortcut.ShortcutLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the listener for three sources: onClick for the navigation popup entries,
 * setOnItemChoose for the status filter popup, and onAction for the detail popup buttons.
 */
public class DefenseMapActivity extends Activity implements OnClickListener, ChoosePopupWindow.OnItemChooseListener,
		DetailPopupWindow.OnDetailActionListener {
	/**
	 * Request codes for startActivityForResult; only the defense collection code triggers a list
	 * reload in onActivityResult.
	 */
	private static final int REQUEST_START_DEFENSE_COLLECTION = 1;
	private static final int REQUEST_START_LOCATION_COLLECTION = 2;

	/**
	 * Handler codes: failures are posted after 10000 ms and only cancel the waiting dialog, while
	 * success is posted after 100 ms and fills the adapter.
	 */
	private static final int MSG_GET_FAIL = 1;
	private static final int MSG_GET_OK = 2;
	//title
	private RelativeLayout titleLayout;
	private ImageView backImage;
	private LinearLayout titleLinear; //点击设置弹出框
	private TextView titleText, collectionedText, collectionNumText;
	private ImageView arrowImage;

	//map part
	private BaiduMap mBaiduMap;
	private MapView mapView;
	private ImageView changeMapTypeImage;
	private TextView zoomInText, zoomOutText;
	private ImageView myPositionImage;
	private DefenseMarkerManager mapManager;

	//info
	private RelativeLayout collectionListLayout;
	private DefenseSlidingUtil slidingDrawer;
	private TextView collectionHistoryButton;
	private LinearLayout contentLayout;
	private ImageView guildTopImage, guildBottomImage;
	private ListView collectionListView;
	private DefenseListAdapter collectionListAdapter;
	/**
	 * Full task list, later replaced by the response's own list object; the filters in
	 * setOnItemChoose read it and never change it.
	 */
	private ArrayList<DefenseListBean> lstBeans = new ArrayList<DefenseListBean>();

	private ChoosePopupWindow popupWindow;

	//detail popupWindow
	private DetailPopupWindow detailPopup;
	//当前位置
	private BDLocation currentLocation;//current location
	private PopupWindow locationPopupWindow;
	private BitmapDescriptor bdLocation = null;
	private LocationClient mLocClient;

	//navigation
	private DefenseListBean itemBean;

	private String from; //从哪来的
	/**
	 * Kept in step by the drawer open and close listeners, and read by onTouchEvent to decide
	 * whether to close the drawer.
	 */
	private boolean isOpen; //判断sildingdrawer是否打开
	/**
	 * Count of items whose status is 1, recomputed on each non-empty response.
	 */
	private int collectionNumber = 0; //已采集的数量
	/**
	 * Cleared the first time a map status change finishes; while it is still true, each location
	 * fix may raise the zoom to the minimum level.
	 */
	private boolean isFirstLoc = true;// 一开始自动缩放成标准默认缩放级别内的视野进行筛选
	private ConfirmDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_defense_map);

		// A missing extra leaves this null, which selects the non-task branch in every
		// "defense_task" check.
		from = getIntent().getStringExtra("from");
		initViews();//页面初始化

		// Must follow initViews, because mBaiduMap is only assigned in initMap, which initViews
		// calls last.
		mapManager = new DefenseMarkerManager(mBaiduMap, this);

		ActivityTracker.getInstance().activityStack.addActivity(this);

		if ("defense_task".equals(from)) { //来自防控任务采集
			loadDefenseList(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		ActivityHolder.setActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		ActivityHolder.setActivity(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// bdLocation and mLocClient are created during initViews, so both are set by the time the
		// activity is destroyed.
		bdLocation.recycle();
		bdLocation = null;
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		// With mapView null, any location callback still delivered returns early at its null
		// check.
		mapView = null;
		mapManager.release();

		ActivityTracker.getInstance().activityStack.removeActivity(this);
		// Drops the shared download callback, pending handler messages and the loading and
		// confirm dialogs so none reach this activity after it is destroyed.
		HttpDownloadUtil.getInstance().removeCallback();
		handler.removeCallbacksAndMessages(null);
		RegistController.getInstance().cancelWaitingDialog();
		if (dialog != null) {
			dialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Finds all views, then applies the mode (title text, drawer and history visibility) and wires
	 * the listeners. bdLocation is created before initMap because initMap starts location updates,
	 * and the listener draws with that bitmap.
	 */
	private void initViews() {
		//title
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		backImage = (ImageView) findViewById(R.id.im_back);
		titleLinear = (LinearLayout) findViewById(R.id.ll_title);
		titleText = (TextView) findViewById(R.id.tv_title);
		collectionedText = (TextView) findViewById(R.id.title_collectioned);
		collectionNumText = (TextView) findViewById(R.id.title_collection_num);
		arrowImage = (ImageView) findViewById(R.id.im_arrow);

		//map
		mapView = (MapView) findViewById(R.id.map_view);
		changeMapTypeImage = (ImageView) findViewById(R.id.map_style);
		zoomInText = (TextView) findViewById(R.id.zoom_in);
		zoomOutText = (TextView) findViewById(R.id.zoom_out);
		myPositionImage = (ImageView) findViewById(R.id.my_position);

		//info
		collectionListLayout = (RelativeLayout) findViewById(R.id.rl_collection);
		collectionHistoryButton = (TextView) findViewById(R.id.tv_choose_type);
		// Looked up here rather than later because the mode branch below sets its visibility.
		historyLayout = (LinearLayout) findViewById(R.id.ll_history);
		slidingDrawer = (DefenseSlidingUtil) findViewById(R.id.sliding);
		contentLayout = (LinearLayout) findViewById(R.id.content);
		guildTopImage = (ImageView) findViewById(R.id.im_guild_top);
		guildBottomImage = (ImageView) findViewById(R.id.im_guild_bottom);
		collectionListView = (ListView) findViewById(R.id.lv_collection);
		// The adapter starts on the empty initial list; MSG_GET_OK later passes it the loaded list
		// through setBeans.
		collectionListAdapter = new DefenseListAdapter(this, lstBeans);
		collectionListView.setAdapter(collectionListAdapter);

		//back
		backImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				DefenseMapActivity.this.onBackPressed();
			}
		});

		if ("defense_task".equals(from)) { //来自防控任务采集
			titleText.setText(getResources().getString(R.string.collection_task));
			slidingDrawer.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.VISIBLE);
			collectionHistoryButton.setVisibility(View.GONE);
			historyLayout.setVisibility(View.GONE);

		} else { //来自地方采集
			slidingDrawer.setVisibility(View.GONE);
			arrowImage.setVisibility(View.GONE);
			collectionHistoryButton.setVisibility(View.VISIBLE);
			historyLayout.setVisibility(View.VISIBLE);
			titleText.setText(getResources().getString(R.string.location_gather));
		}
		historyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DefenseMapActivity.this, LocationGatherHistoryActivity.class);
				startActivity(intent);
			}
		});
		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				isOpen = true;
				guildTopImage.setVisibility(View.GONE);
				guildBottomImage.setVisibility(View.VISIBLE);
			}
		});
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				isOpen = false;
				guildTopImage.setVisibility(View.VISIBLE);
				guildBottomImage.setVisibility(View.GONE);
			}
		});
		collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes the drawer first so the detail popup is not covered by the open list.
				slidingDrawer.animateClose();
				showDetailPopup(lstBeans.get(position));
			}
		});

		titleLinear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The status filter popup exists only in task mode; in location mode, tapping the
				// title does nothing.
				if ("defense_task".equals(from)) { //来自防控任务采集
					showPopupWindow();
				}
			}
		});

		//map
		changeMapTypeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleMapType();
			}
		});
		zoomInText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				zoomIn();
			}
		});
		zoomOutText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				zoomOut();
			}
		});
		myPositionImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				locateMe();
			}
		});

		collectionHistoryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DefenseMapActivity.this, LocationListActivity.class);
				// currentLocation may still be null here if no fix has arrived yet.
				intent.putExtra("location", currentLocation);
				DefenseMapActivity.this.startActivityForResult(intent, REQUEST_START_LOCATION_COLLECTION);
			}
		});

		bdLocation = BitmapDescriptorFactory
				.fromResource(R.drawable.location);

		initMap();
	}

	/**
	 * 加载数据
	 */
	private void loadDefenseList(boolean showLoading) {
		// Shows the waiting dialog only when requested; the reload after a submit passes false and
		// shows a ConfirmDialog instead. The callback set on the shared HttpDownloadUtil replaces
		// any earlier one, and onDestroy removes it.
		if (showLoading) {
			RegistController.getInstance().showLoginDialog(DefenseMapActivity.this,
					getString(R.string.loading));
		}
		HttpDownloadUtil.getInstance().setCallback(new HttpDownloadUtil.Callback() {
			@Override
			public void onResponse(String rsp) {
				// Canceled as soon as any response arrives, so the delayed MSG_GET_FAIL cancels a
				// dialog that is already gone.
				RegistController.getInstance().cancelWaitingDialog();
				// An empty body, or the literal "fail" or "error", is treated as failure and
				// schedules MSG_GET_FAIL 10000 ms later.
				if (TextUtils.isEmpty(rsp)) { // 1、 收到空的响应
					handler.sendEmptyMessageDelayed(MSG_GET_FAIL, 10000);
				} else if (rsp.equals("fail") || rsp.equals("error")) { // 2、 收到失败的响应
					handler.sendEmptyMessageDelayed(MSG_GET_FAIL, 10000);
				} else {
					DefenseListRsp defenseListRsp;
					try {
						defenseListRsp = new Gson().fromJson(rsp,
								new TypeToken<DefenseListRsp>() {
								}.getType());
					} catch (JsonParseException e) {
						defenseListRsp = null;
					}
					// A body that is not JSON or parses to nothing is handled as a failure.
					if (defenseListRsp == null) {
						handler.sendEmptyMessageDelayed(MSG_GET_FAIL, 10000);
						return;
					}
					// Markers are replaced even when data is null or empty. The list, the counts
					// and the title are updated only for a non-empty list, so an empty result
					// leaves the previous list in the drawer.
					mapManager.setItems(defenseListRsp.data);
					//listview
					if (defenseListRsp.data != null && defenseListRsp.data.size() > 0) {
						lstBeans.clear();
						// lstBeans now points at the response list. For example, statuses
						// 1,0,1,1,0 give collectionNumber 3, and the title shows "3" and "/5".
						lstBeans = defenseListRsp.data;
						collectionNumber = 0;
						for (DefenseListBean itemBean : lstBeans) {
							if (itemBean.status == 1) {
								collectionNumber++;
							}
						}

						// Title text goes through runOnUiThread, and the adapter update goes
						// through the handler, so both touch views on the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								collectionedText.setText(String.valueOf(collectionNumber));
								collectionNumText.setText("/" + lstBeans.size());
							}
						});


						handler.sendEmptyMessageDelayed(MSG_GET_OK, 100);
					}
				}
			}
		});
		// The query is keyed by the local number from CommonUtils.
		HttpDownloadUtil.getInstance().async_queryDefense(CommonUtils.getLocalNumber());
	}

	private void initMap() {

		mapView.showZoomControls(false);
		mapView.removeViewAt(1);
		mBaiduMap = mapView.getMap();
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers carry their DefenseListBean as a parcelable under "location" in their
				// extra-info bundle. Markers without it are ignored, and returning false reports
				// the click as not consumed.
				if (marker != null &&
						marker.getExtraInfo() != null) {
					DefenseListBean bean =
							marker.getExtraInfo().getParcelable("location");
					if (bean != null) {
						Log.d("DefenseMapActivity", "onMarkerClick " + bean);
						showDetailPopup(bean);
					}
				}
				return false;
			}
		});
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
			}
		});

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// Starts at the zoom level from MapNavigator, which the location listener also uses as its
		// minimum.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
				.zoom(MapNavigator.getMapZoomLevel(DefenseMapActivity.this)).build()));
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChange(MapStatus status) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				isFirstLoc = false;

				// 如果发现屏幕移动了
				boolean needRefresh = new Date().getTime() - mapManager.lastUpdateTime > 1000;
				if (mapManager.lastUpdateTime > 0 && needRefresh) {
					mapManager.lastUpdateTime = new Date().getTime();
					mapManager.scheduleRefresh();
				}
			}

			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}
		});

		//关闭地图旋转，指南针，3d等效果
		UiSettings uiSettings = mBaiduMap.getUiSettings();
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setCompassEnabled(false);
		uiSettings.setOverlookingGesturesEnabled(false);

		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);

		// Also stores the initial Boolean tag that toggleMapType unboxes; toggling before this
		// call would unbox a null tag.
		setMapType(false);
		// Started last, so the first fix finds the map status and listeners already set.
		startLocation();
	}

	/**
	 * show detailPopupWindow
	 */
	private void showDetailPopup(DefenseListBean bean) {
		// Keeps a single detail popup by dismissing the previous one; a new popup is built for
		// each bean.
		if (detailPopup != null) {
			detailPopup.dismiss();
			detailPopup = null;
		}
		detailPopup = new DetailPopupWindow(this,
				bean);

		detailPopup.setClippingEnabled(false);
		// 设置输入法显示模式
		detailPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		detailPopup.setOnDetailActionListener(DefenseMapActivity.this);
		detailPopup.showAtLocation(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -2);
	}


	/**
	 * show chooseWindow
	 */
	private void showPopupWindow() {
		int popWindowWidth = titleLinear.getWidth();
		// Centers the popup under the title. For example, a 1080 px screen and a 400 px title give
		// an offset of (1080 - 400) / 2 = 340.
		int popupWindowoffset = (ScreenUtils.getScreenWidthPx(this) - popWindowWidth) / 2;

		// 防控采集状态
		if (popupWindow == null) {
			// Built once, with the title width at its first showing, and reused afterward.
			popupWindow = new ChoosePopupWindow(this, popWindowWidth);
		}

		popupWindow.setClippingEnabled(false);
		// 设置输入法显示模式
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setOnItemChooseListener(DefenseMapActivity.this);
		popupWindow.showAsDropDown(titleLayout, popupWindowoffset, 0);
	}

	//----------------位置服务--start--------------------------
	/**
	 * 开启位置服务
	 */
	private void startLocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this.myListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式

		// After start, a fix is requested every 10000 ms, and locateMe can ask for one sooner.
		option.setScanSpan(10000);// 设置发起定位请求的间隔时间为10000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 设置是否使用gps
		option.setLocationNotify(true);// 设置是否当GPS有效时按照1S/1次频率输出GPS结果
		option.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果
		option.SetIgnoreCacheException(false);

		option.setEnableSimulateGps(false);// 设置是否需要过滤gps仿真结果，默认需要，即参数为false
		mLocClient.setLocOption(option);// 使用设置
		Log.d("DefenseMapActivity", "initLocationClient " + mLocClient.getLocOption().coorType);
		mLocClient.start();// 开启定位SDK
	}

	private BDLocationListener myListener = new BDLocationListener() {
		// Separate from the activity's isFirstLoc: this flag makes only the first changed fix call
		// locateMe, while the activity's flag controls the zoom clamp.
		boolean isFristLoc = true;

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mapView == null) return;
			Log.d("DefenseMapActivity", "onReceiveLocation " + location.getCoorType());

			// 获得之前的地图缩放等级和设定的最小缩放等级
			float zoomlevel = mBaiduMap.getMapStatus().zoom;
			float minZoomlevel = MapNavigator.getMapZoomLevel(DefenseMapActivity.this);

			// Only raises the zoom, never lowers it. For example, a current zoom of 12 with a
			// minimum of 15 becomes 15, and a zoom of 17 stays.
			if (isFirstLoc && zoomlevel < minZoomlevel) {
				mBaiduMap.setMapStatus(
						MapStatusUpdateFactory
								.newMapStatus(new MapStatus.Builder().
										zoom((float) minZoomlevel).build()));
			}

			// Only fixes that MapNavigator judges different from the stored one update the marker,
			// center the map and fit the bounds.
			if (MapNavigator.isLocationChanged(location, currentLocation)) {
				currentLocation = location;

				MapNavigator.showMyLocation(currentLocation, mBaiduMap, bdLocation);

				if (isFristLoc) {
					// 第一次进入
					isFristLoc = false;
					locateMe();
				}

				if (mapManager != null) {
					// Called on every changed fix; the method name says the marker manager fits
					// the bounds a single time.
					mapManager.fitBoundsOnce();
				}
			}
		}

	};

	//----------------位置服务--end--------------------------

	private LinearLayout historyLayout;

	/**
	 * set map type
	 *
	 * @param satelliteMode
	 */
	private void setMapType(boolean satelliteMode) {
		// The tag stores the current mode as a Boolean so toggleMapType can flip it.
		changeMapTypeImage.setTag(satelliteMode);
		if (satelliteMode) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
			changeMapTypeImage.setImageResource(R.drawable.map_earth_);
		} else {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			changeMapTypeImage.setImageResource(R.drawable.map_earth);
		}
	}

	private void toggleMapType() {
		setMapType(!((Boolean) changeMapTypeImage.getTag()));
	}

	/**
	 * zoom in
	 */
	private void zoomIn() {
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
	}

	/**
	 * zoom out
	 */
	private void zoomOut() {
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomOut());
	}

	/**
	 * locateMe
	 * 重新获取当前位置
	 */
	private void locateMe() {
		// If the client is not running, this only starts it and does no centering on this call.
		// Otherwise it centers on the last fix at the current zoom, skipping a null or all-zero
		// position, and then asks for a fresh fix.
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		} else {
			if (currentLocation == null) {
				// 服务位置没有获取到
				Log.e("DefenseMapActivity", "--updatemyposition--error--currentlocation is null");
			}

			if (currentLocation != null && !MapNavigator.isZeroLocation(
					currentLocation.getLatitude(), currentLocation.getLongitude())) {
				// 移动地图的中心点
				LatLng point = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

				if (mBaiduMap.getMapStatus() != null) {
					MapNavigator.animateMapTo(mBaiduMap, point, mBaiduMap.getMapStatus().zoom);
				}
			}
			int result = mLocClient.requestLocation();
			Log.i("DefenseMapActivity", " result = " + result);
			// A non-zero result from requestLocation is only logged.
			if (result != 0) {
				Log.i("DefenseMapActivity", "Fail tp requestLocation()--the result is " + result);
			}
		}
	}

	private void showLoadingDialog() {
		// A new dialog is created only when none is showing. Reassigning the field lets onDestroy
		// dismiss the latest one.
		if (dialog == null || (!dialog.isShowing())) {
			dialog = new ConfirmDialog(this);
			dialog.setDismissable(true);
			dialog.show();
		}
	}

	@Override
	public void onAction(View v, DefenseListBean bean) {
		switch (v.getId()) {
			case R.id.tv_start_collection:
				detailPopup.dismiss();
				Intent defenseIntent = new Intent(this, DefenseSubmitActivity.class);
				defenseIntent.putExtra("itemBean", bean);
				defenseIntent.putExtra("location", currentLocation);
				startActivityForResult(defenseIntent, REQUEST_START_DEFENSE_COLLECTION);
				break;
			case R.id.ll_guild:
				detailPopup.dismiss();
				showNavigationPopup(bean);
				break;
			default:
				break;
		}
	}


	private View navigationView;
	private TextView gaodeMapText, baiduMapText, tencentMapText;
	private PopupWindow navigationPopup;

	private void showNavigationPopup(DefenseListBean bean) {
		// Saves the bean for onClick, which launches navigation to itemBean after an entry is
		// tapped.
		itemBean = bean;
		if (navigationPopup != null) {
			navigationPopup.dismiss();
			navigationPopup = null;
		}
		// A new view is inflated on every call, so the three text fields always point at the popup
		// now showing.
		navigationView = LayoutInflater.from(this).inflate(R.layout.map_navigation, null);

		gaodeMapText = (TextView) navigationView.findViewById(R.id.gaode_map);
		baiduMapText = (TextView) navigationView.findViewById(R.id.baidu_map);
		tencentMapText = (TextView) navigationView.findViewById(R.id.tencent_map);
		if (gaodeMapText != null) {
			gaodeMapText.setOnClickListener(this);
		}
		if (baiduMapText != null) {
			baiduMapText.setOnClickListener(this);
		}
		if (tencentMapText != null) {
			tencentMapText.setOnClickListener(this);
		}
		navigationPopup = new PopupWindow(navigationView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable, having a background drawable and being outside-touchable lets a tap
		// outside dismiss the popup.
		navigationPopup.setFocusable(true);
		navigationPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		navigationPopup.setBackgroundDrawable(dw);
		navigationPopup.setOutsideTouchable(true);
		navigationPopup.showAtLocation(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -2);
		navigationPopup.setOutsideTouchable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gaode_map:
				ShortcutLauncher.navigateAmap(this, itemBean);
				navigationPopup.dismiss();
				break;
			case R.id.baidu_map:
				ShortcutLauncher.navigateBaidu(this, itemBean);
				navigationPopup.dismiss();
				break;
			case R.id.tencent_map:
				ShortcutLauncher.navigateTencent(this, itemBean);
				navigationPopup.dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DefenseMapActivity", "onStartActiviyResult " + requestCode);

		// Canceled results are ignored; only a completed defense collection reloads the list.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_START_DEFENSE_COLLECTION:
					showLoadingDialog();
					loadDefenseList(false);
					break;

				case REQUEST_START_LOCATION_COLLECTION:
					Log.d("DefenseMapActivity", "REQUEST_START_LOCATION_COLLECTION");
					break;
			}
		}
	}

	@Override
	public void setOnItemChoose(View v) {
		switch (v.getId()) {
			case R.id.tv_all:
				popupWindow.dismiss();
				titleText.setText(getResources().getString(R.string.collection_task));
				collectionedText.setText(String.valueOf(collectionNumber));
				mapManager.setItems(lstBeans);
				break;
			case R.id.tv_complete:
				popupWindow.dismiss();
				titleText.setText(getResources().getString(R.string.collection_complete));
				collectionedText.setText(String.valueOf(collectionNumber));
				ArrayList<DefenseListBean> itemBeans = new ArrayList<DefenseListBean>();
				for (DefenseListBean bean : lstBeans) {
					if (bean.status == 1) {
						itemBeans.add(bean);
					}
				}
				mapManager.setItems(itemBeans);
				break;
			case R.id.tv_not_complete:
				popupWindow.dismiss();
				titleText.setText(getResources().getString(R.string.collection_not_complete));
				// Shows the number not yet collected, never below zero. For example, 5 items with
				// 3 collected show "2".
				if (lstBeans.size() > collectionNumber) {
					collectionedText.setText(String.valueOf(lstBeans.size() - collectionNumber));
				} else {
					collectionedText.setText("0");
				}
				ArrayList<DefenseListBean> beans = new ArrayList<DefenseListBean>();
				for (DefenseListBean bean : lstBeans) {
					if (bean.status != 1) {
						beans.add(bean);
					}
				}
				mapManager.setItems(beans);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isOpen) slidingDrawer.animateClose();
		return true;
	}

	/**
	 * Created during construction on the main thread, so its messages run on the main looper.
	 * onDestroy clears any pending ones.
	 */
	private final Handler handler = new ActivityHandler(this);

	private class ActivityHandler extends Handler {
		WeakReference<Activity> activityRef;

		public ActivityHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		// 在这个函数里实现handler的逻辑
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GET_FAIL:
					RegistController.getInstance().cancelWaitingDialog();
					break;
				case MSG_GET_OK:
					RegistController.getInstance().cancelWaitingDialog();
					collectionListAdapter.setBeans(lstBeans);
					//设置sildingdrawer（content）高度
					collectionListView.post(new Runnable() {
						@Override
						public void run() {
							int height = slidingDrawer.getHeight() < (ScreenUtils.getScreenHeightPx(DefenseMapActivity.this) * 3 / 4) ?
									FrameLayout.LayoutParams.WRAP_CONTENT : ScreenUtils.getScreenHeightPx(DefenseMapActivity.this) * 3 / 4;
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
									height);
							params.gravity = Gravity.BOTTOM;
							slidingDrawer.setLayoutParams(params);
						}
					});
					break;
				default:
					break;
			}
		}
	}
}
