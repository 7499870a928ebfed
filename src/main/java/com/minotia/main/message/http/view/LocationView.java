/*
 * Renders a location message, giving its snapshot image a title and an address parsed from the
 * message body. setData stores the parsed LocationMsg in the inherited location field and moves
 * stale in-progress rows to a paused status. setImgOrFileName chooses between a thumbnail and a
 * failure image. uploadSuccessClick passes the stored location to this class's own listener.
 */
package com.minotia.main.message.http.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.main.message.BodyMessage;
import com.minotia.main.message.CircleView;
import com.minotia.main.message.LocationMsg;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageProviderHelper;

public class LocationView extends CommonBaseView{

    /**
     * This field hides the inherited mListener. setOnClickAndPickListener fills both, and
     * uploadSuccessClick reads this one.
     */
    private onClickAndPickListener mListener;
    private TextView title;
    private TextView address;
    private View rootView;

    public LocationView(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.body_type_location, this);
        // The snapshot image is kept in the inherited mCircleView, so base-class image loading and
        // progress calls reach it.
        mCircleView = (CircleView) rootView.findViewById(R.id.snapshot);
        title = (TextView) rootView.findViewById(R.id.title);
        address = (TextView) rootView.findViewById(R.id.address);
    }

    /**
     * Overridden with an empty body, so calls to it on this view draw no progress.
     */
    @Override
    protected void setPBProgress() {

    }

    @Override
    public void setData(CachedMessage message) {
        super.setData(message);
        // The result is null when the body cannot be parsed. The labels then keep whatever text a
        // previous binding gave them.
        location = parseLocation(message);
        setVerticalPBInvisible();
        if (location != null) {
            title.setText(location.title);
            address.setText(location.address);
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

    }


    /**
     * Returns null when BodyMessage.parse returns null; otherwise it returns whatever toLocation
     * gives.
     */
    private LocationMsg parseLocation(CachedMessage data) {
        BodyMessage bodyMessage = BodyMessage.parse(data.body);
        LocationMsg msg = null;
        if (bodyMessage != null) {
            msg = bodyMessage.toLocation();
        }
        return msg;
    }

    @Override
    void setImgOrFileName() {
        // The first two branches do the same thing. loadFailed is used only for statuses 20, 21
        // and 23. The view itself is the click handler in every case.
        if(mData.status == 22
                || mData.status == 12) {
            loadThumb(mCircleView, false);
            mCircleView.setOnClickListener(this);
        } else if (mData.status != 20
                && mData.status != 23
                && mData.status != 21 ){
            loadThumb(mCircleView, false);
            mCircleView.setOnClickListener(this);
        } else {
            loadFailed(mCircleView, false);
            mCircleView.setOnClickListener(this);
        }
    }

    @Override
    void uploadSuccessClick() {
        // This reads the field set in setOnClickAndPickListener, so it stays null until that
        // setter has run.
        if(mListener != null){
            mListener.onLocation(location);
        }
    }

    @Override
    public void setOnClickAndPickListener(onClickAndPickListener listener) {
        super.setOnClickAndPickListener(listener);
        mListener = listener;
    }
}
