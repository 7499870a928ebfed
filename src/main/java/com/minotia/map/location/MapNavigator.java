/*
 * Static helpers that place and move a Baidu map and hand a LocationMsg destination to an
 * installed navigation app. Each open method uses the message's address, or its title when the
 * address is empty, and checks whether the target package is installed. If it is, the method
 * builds an app-specific URI and starts it only when an activity resolves. If not, it shows a
 * toast and opens the app's market page. The Autonavi and Tencent paths convert the message's BD09
 * coordinates to GCJ-02, while the Baidu path passes them unchanged. The class keeps no state
 * between calls.
 */
package com.minotia.map.location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.minotia.PackageChecker;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.main.message.LocationMsg;
import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;

import java.net.URISyntaxException;

public class MapNavigator {

    /**
     * Large and extra-large screens get zoom 16 and all other screens get 15, using
     * ScreenUtils.isLargeScreen.
     */
    public static int getMapZoomLevel(Context context) {
        int mapScaleLevel;
        if (ScreenUtils.isLargeScreen(context)) {
            mapScaleLevel = 16;
        } else {
            mapScaleLevel = 15;
        }
        return mapScaleLevel;
    }

    /**
     * Builds a new converter on every call, so calls share nothing and need no particular order.
     */
    public static LatLng toBaiduCoordinate(LatLng ll) {
        //将COMMON格式的经纬度坐标转换为BD09LL格式的经纬度坐标
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(ll);
        return converter.convert();
    }

    /**
     * Starts turn-by-turn navigation in Autonavi, or sends the user to its store listing when the
     * app is not installed.
     */
    public static void openAutonaviNavigation(Context context, LocationMsg locationMsg) {
        // A null or empty address falls back to the title, which may itself be null or empty, and
        // Uri.encode then gets that value.
        String address = TextUtils.isEmpty(locationMsg.address) ? locationMsg.title : locationMsg.address;
        if (PackageChecker.isPackageInstalled("com.autonavi.minimap")) {
            // Autonavi expects GCJ-02 coordinates, so the stored BD09 point is converted before it
            // goes into the URI.
            GeoPoint autonaviLatLng = CoordinateTransform.bd09ToGcj02(locationMsg.latitude, locationMsg.longitude);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            StringBuffer stringBuffer = new StringBuffer("androidamap://navi?sourceApplication=")
                    .append(context.getPackageName());

            stringBuffer.append("&lat=").append(autonaviLatLng.getLatitude())
                    .append("&lon=").append(autonaviLatLng.getLongitude())
                    .append("&keywords=").append(Uri.encode(address))
                    .append("&dev=").append(0)
                    .append("&style=").append(2);

            intent.setData(Uri.parse(stringBuffer.toString()));
            // Pinning the package means only Autonavi can handle this URI, even if another app
            // registers the same scheme.
            intent.setPackage("com.autonavi.minimap");
            // Without this check, a missing handler would throw ActivityNotFoundException; here
            // the call does nothing and gives no feedback.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } else {
            CommonUtils.showToast(context, R.string.gaode_map_uninstall);
            Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(marketIntent);
            }
        }
    }

    /**
     * Shows the device position as the map's my-location layer; if any argument is null it returns
     * without changing the map.
     */
    public static void showMyLocation(BDLocation location, BaiduMap baiduMap, BitmapDescriptor locationBitmap) {
        if (location == null || baiduMap == null || locationBitmap == null) {
            return;
        }
        baiduMap.setMyLocationEnabled(true);
        // The fix is converted to BD09LL first, since the map draws in that system; accuracy comes
        // from the fix radius and heading from its direction.
        LatLng ltb = toBaiduCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));
        MyLocationData data = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(location.getDirection())
                .latitude(ltb.latitude)
                .longitude(ltb.longitude)
                .build();
        baiduMap.setMyLocationData(data);
        // NORMAL mode with direction enabled and no custom marker, so the SDK's own location icon
        // is drawn.
        MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        baiduMap.setMyLocationConfigeration(configuration);
    }

    /**
     * Converts the target to BD09LL before applying it with setMapStatus, whereas moveMapTo uses
     * the point exactly as given.
     */
    public static void animateMapTo(BaiduMap baiduMap, LatLng ll, float zoomLevel) {
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(toBaiduCoordinate(ll)).zoom(zoomLevel).build());
        baiduMap.setMapStatus(u);
    }

    /**
     * Both values must be below 0.00005 degrees, e.g. (0.00001, 0.00002) returns true but
     * (0.00001, 0.0001) returns false.
     */
    public static boolean isZeroLocation(double lat, double lon) {
        return lat < 0.00005 && lon < 0.00005;
    }

    /**
     * Reports a change when either fix is null or either axis moved at least 0.00005 degrees, e.g.
     * latitude 30.00000 to 30.00010 is a change but 30.00000 to 30.00002 with the same longitude
     * is not.
     */
    public static boolean isLocationChanged(BDLocation oldLocation, BDLocation newLocation) {
        if (oldLocation == null || newLocation == null
                || Math.abs(newLocation.getLatitude() - oldLocation.getLatitude()) >= 0.00005
                || Math.abs(newLocation.getLongitude() - oldLocation.getLongitude()) >= 0.00005
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a driving route in Tencent Maps to the message's point, converted to GCJ-02 and sent
     * as latitude,longitude in tocoord.
     */
    public static void openTencentMapRoute(Context context, LocationMsg locationMsg) {
        String address = TextUtils.isEmpty(locationMsg.address) ? locationMsg.title : locationMsg.address;
        if (PackageChecker.isPackageInstalled("com.tencent.map")) {
            GeoPoint tencentLatLng = CoordinateTransform.bd09ToGcj02(locationMsg.latitude, locationMsg.longitude);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            StringBuffer stringBuffer = new StringBuffer("qqmap://map/routeplan?type=drive");
            stringBuffer.append("&to=").append(Uri.encode(address))
                    .append("&tocoord=")
                    .append(tencentLatLng.getLatitude())
                    .append(",")
                    .append(tencentLatLng.getLongitude());

            // No package is set, so any app that handles the qqmap scheme can resolve this intent.
            intent.setData(Uri.parse(stringBuffer.toString()));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } else {
            CommonUtils.showToast(context, R.string.tencent_map_uninstall);
            Uri uri = Uri.parse("market://details?id=com.tencent.map");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(marketIntent);
            }
        }
    }

    /**
     * The caller must already supply BD09LL coordinates, because no conversion happens here.
     */
    public static void moveMapTo(BaiduMap baiduMap, LatLng ll, float zoomLevel) {
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).zoom(zoomLevel).build());
        baiduMap.setMapStatus(u);
    }

    /**
     * Opens a driving route in Baidu Maps through an intent URI; the stored BD09 coordinates go in
     * without conversion.
     */
    public static void openBaiduMapRoute(Context context, LocationMsg locationMsg) {
        String address = TextUtils.isEmpty(locationMsg.address) ? locationMsg.title : locationMsg.address;
        if (PackageChecker.isPackageInstalled("com.baidu.BaiduMap")) {
            try {
	            /*
	            目的地采用纬度、经度，intent构建的URI形如：
	            intent://map/direction?destination=latlng:纬度,经度|name:名称&mode=driving&src=包名#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end
	            */
                StringBuffer stringBuffer = new StringBuffer("intent://map/direction?destination=latlng:")
                        .append(locationMsg.latitude);
                stringBuffer.append(",").append(locationMsg.longitude)
                        .append("|name:").append(Uri.encode(address))
                        .append("&mode=").append("driving")
                        .append("&src=").append(context.getPackageName())
                        .append("#Intent;scheme=bdapp;package=").append("com.baidu.BaiduMap").append(";end");
                stringBuffer.append("&src=").append(context.getPackageName());
                // Parses the intent: URI into an Intent with the bdapp scheme and Baidu package; a
                // malformed string only logs a stack trace and launches nothing.
                Intent intent = Intent.getIntent(stringBuffer.toString());
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent); //启动调用
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();

            }
        } else {
            CommonUtils.showToast(context, R.string.baidu_map_uninstall);
            Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(marketIntent);
            }
        }
    }
}
