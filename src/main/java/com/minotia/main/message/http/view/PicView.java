/*
 * Shows a picture message's thumbnail and, on devices where DeviceInfo reports a Chinese normal
 * screen, an address label on the left or right depending on message type. The address comes from
 * the cached mData.title or from a Baidu GeoCoder reverse lookup. The lookup uses coordinates from
 * PhotoMsg or from the local photo's EXIF data, converted from WGS-84 to GCJ-02 and then to BD-09
 * first. A successful lookup stores its address back into mData.title, so later bindings of the
 * same message skip the lookup. Stale in-progress rows are moved to a paused status as in the
 * other message views.
 */
package com.minotia.main.message.http.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.minotia.R;
import com.minotia.main.message.CircleView;
import com.minotia.main.message.ExifInterfaceUtil;
import com.minotia.main.message.PhotoMsg;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.location.CoordinateTransform;
import com.cyvolio.minotia.system.location.GeoPoint;

import java.io.File;

public class PicView extends CommonBaseView {

    private static final String TAG = "PicView";
    private View rootView;
    private TextView tvAddressLeft;
    private TextView tvAddressRight;
    /**
     * Created in initView only on matching devices, destroyed and nulled on detach, and recreated
     * on demand by showPicLocationInfo.
     */
    private GeoCoder geoCoder;
    /**
     * Holds the message a reverse lookup was sent for. When the callback arrives after the view
     * has been rebound to another message, the identity check drops the result.
     */
    private Object geoRequestData;
    public PicView(Context context) {
        super(context);
        initView();
    }

    private void hideAddress(){
        Log.d(TAG, "hideAddress mData.mType=" + mData.messageType);
        // Message type 4 uses the left label and every other type uses the right one. setAddress
        // and showAddress pick the label the same way.
        if (mData.messageType != 4) {
            tvAddressRight.setVisibility(GONE);
        } else {
            tvAddressLeft.setVisibility(GONE);
        }
    }

    private void initView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.body_type_picture, this);
        mCircleView = (CircleView) rootView.findViewById(R.id.iv_message_body);
        tvAddressLeft = (TextView) rootView.findViewById(R.id.address_left);
        tvAddressRight = (TextView) rootView.findViewById(R.id.address_right);

        if(DeviceInfo.getInstance().isChineseNormalScreen()){
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(geoListener);
        }
    }

    private void setAddress(String address) {
        Log.d(TAG, "setAddress mData.mType=" + mData.messageType);

        if (mData.messageType != 4) {
            tvAddressRight.setText(address);
        } else {
            tvAddressLeft.setText(address);
        }
    }

    private void showAddress(){
        Log.d(TAG, "showAddress mData.mType=" + mData.messageType);
        if (mData.messageType != 4) {
            tvAddressRight.setVisibility(VISIBLE);
        }else{
            tvAddressLeft.setVisibility(VISIBLE);
        }

    }

    private OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {

        }
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // Compares by reference, so only the exact message object bound when the request was
            // sent is updated.
            if (geoRequestData != mData) {
                return;
            }
            if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR){
                Log.d(TAG, "onGetReverseGeoCodeResult " + result.getAddress());
                Log.d(TAG, "onGetReverseGeoCodeResult " + result.getAddressDetail());
                showAddress();
                ReverseGeoCodeResult.AddressComponent value = result.getAddressDetail();
                if (value != null) {
                    // The parts are joined with no separators. For example, province "A", city
                    // "B", district "C", street "D" and number "1" give "ABCD1".
                    setAddress(value.province + value.city + value.district + value.street
                            + value.streetNumber);
                }else{
                    setAddress(result.getAddress());
                }
                // Caching the full address here lets the next showPicLocationInfo for this message
                // return early on its title check.
                mData.title = result.getAddress();
            } else {
                Log.d(TAG, "onGetReverseGeoCodeResult Error");
                hideAddress();
            }
        }
    };
    private void showPicLocationInfo(){
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(geoListener);
        }

        PhotoMsg photoMsg = mData.getPhotoMsg();
        // A cached title wins over everything else. PhotoMsg coordinates come next, and the status
        // switch below runs only when neither is present.
        if (mData.title != null) {
            showAddress();
            setAddress(mData.title);
            return;
        } else if (photoMsg != null && photoMsg.latitude != null && photoMsg.longitude != null ) {
            Log.d(TAG, "showPicLocationInfo photoMsg " + photoMsg);
            // The conversion goes WGS-84 to GCJ-02 to BD-09, since the Baidu reverse geocoder is
            // fed BD-09 coordinates. The address label stays in its current state until the
            // callback shows or hides it.
            GeoPoint geoGcj = CoordinateTransform.wgs84ToGcj02Lenient(photoMsg.latitude.floatValue(), photoMsg.longitude.floatValue());
            GeoPoint geoBd = CoordinateTransform.gcj02ToBd09(geoGcj.getLatitude(), geoGcj.getLongitude());
            geoRequestData = mData;
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(
                    new LatLng(geoBd.getLatitude(), geoBd.getLongitude())));
            return;
        }
        // Only these statuses read a local photo file. Any other status hides the address.
        switch (mData.status){
            case 10:
            case 11:
            case 12:
            case 14:
            case 22:
                if(TextUtils.isEmpty(mData.getPhotoPath())){
                    hideAddress();
                    break;
                }
                File file = new File(mData.getPhotoPath());
                if (!file.exists()) {
                    hideAddress();
                    break;
                }
                // This check repeats the title test above with TextUtils, so an empty title also
                // counts as absent here.
                if(!TextUtils.isEmpty(mData.title)){
                    showAddress();
                    setAddress(mData.title);
                    break;
                }
                float latlon[] = new float[2];
                // getLatLng fills latlon with latitude at index 0 and longitude at index 1. When
                // it returns false, the address is hidden.
                if(ExifInterfaceUtil.getLatLng(mData.getPhotoPath(),latlon)){
                    if(geoCoder != null) {
                        GeoPoint geoGcj = CoordinateTransform.wgs84ToGcj02Lenient(latlon[0], latlon[1]);
                        GeoPoint geoBd = CoordinateTransform.gcj02ToBd09(geoGcj.getLatitude(), geoGcj.getLongitude());
                        geoRequestData = mData;
                        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(
                                new LatLng(geoBd.getLatitude(), geoBd.getLongitude())));
                    }
                } else{
                    hideAddress();
                }
                break;
            default:
                hideAddress();
                break;
        }

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroying here frees the Baidu geocoder. The null assignment makes showPicLocationInfo
        // build a new one if the view is bound again.
        if(geoCoder !=null ) {
            geoCoder.destroy();
            geoCoder = null;
        }
    }

    @Override
    public void setData(CachedMessage message) {
        super.setData(message);

        // Hides the label for the other side, so at most the side chosen by message type can show
        // an address.
        if(message.messageType != 4){
            tvAddressLeft.setVisibility(GONE);
        }else{
            tvAddressRight.setVisibility(GONE);
        }

        // A status of 20 or 10 with seen below 100, and no transfer record for the row, is
        // rewritten to 21 or 11 respectively, with -88 as the last value.
        if(mData.status == 20
                && mData.seen < 100) {
            Log.d("--eChathttp", "--PicView--downloading and percent <100");
            if(HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null){
                Log.d("--eChathttp", "--PicView--the download task do not exits, we set the status to pause");
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 21, -88);
            }
        } else if (mData.status == 10
                && mData.seen < 100) {
            Log.d("--eChathttp", "--PicView--uploading and percent < 100");
            if(HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null){
                Log.d("--eChathttp", "--PicView--the upload task do not exits, we set the status to pause");
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 11, -88);
            }
        }
        // On other devices no lookup is made and no address is set.
        if(DeviceInfo.getInstance().isChineseNormalScreen()){
            showPicLocationInfo();
        }
    }

    @Override
    void setImgOrFileName() {
        Log.d("--eChathttp", "--PicView--setImgOrFileName--");
            // Every status loads the thumbnail, and the view itself handles image clicks.
            loadThumb(mCircleView, false);
            mCircleView.setOnClickListener(this);
    }

    @Override
    void uploadSuccessClick() {
        // The listener is the inherited one from the base class.
        if(mListener != null){
            Log.d("--eChathttp", "--PicView--uploadSuccessClick--mListener.startPickImage");
            mListener.IStartPickImage();
        }
    }

}
