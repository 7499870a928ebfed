/*
 * Renders a video message as a thumbnail image with a play overlay held in the inherited
 * mCircleView. setData moves stale in-progress rows to a paused status. setImgOrFileName picks the
 * thumbnail, overlay icon and click routing from the numeric status. Statuses 24, 32 and 30 send
 * clicks to mListener.startDownVideo, while the other handled statuses send clicks to the view
 * itself.
 */
package com.minotia.main.message.http.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.minotia.R;
import com.minotia.main.message.CircleView;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageProviderHelper;

public class VideoView extends CommonBaseView{

    private ImageView mImageView;
    private View rootView;

    public VideoView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.body_type_video, this);
        mImageView = (ImageView) rootView.findViewById(R.id.video);
        // The play overlay uses mCircleView, so base-class progress drawing appears over the
        // thumbnail.
        mCircleView = (CircleView) rootView.findViewById(R.id.play);
    }

    @Override
    public void setData(CachedMessage message) {
        super.setData(message);
        // A status of 20 or 10 with seen below 100, and no transfer record for the row, is
        // rewritten to 21 or 11 respectively, with -88 as the last value.
        if(mData.status == 20
                && mData.seen < 100) {
            Log.d("--eChathttp", "--VideoView--downloading and percent <100");
            if(HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null){
                Log.d("--eChathttp", "--VideoView--the download task do not exits, we set the status to pause");
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 21, -88);
            }
        } else if (mData.status == 10
                && mData.seen < 100) {
            Log.d("--eChathttp", "--VideoView--uploading and percent < 100");
            if(HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null){
                Log.d("--eChathttp", "--VideoView--the upload task do not exits, we set the status to pause");
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 11, -88);
            }
        }
    }

    @Override
    void setImgOrFileName() {
        // New anonymous listeners are attached on every call, replacing any earlier listener on
        // the same views. A null mListener makes both clicks do nothing.
        if(mData.status == 24
                || mData.status == 32
                || mData.status == 30
        ){
            loadThumb(mImageView, true);
            rootView.setClickable(true);
            mCircleView.setImageResource(R.drawable.message_video_start);
            mCircleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Log.d("--eChathttp", "--VideoView--startDownVideo");
                if(mListener != null){
                    mListener.startDownVideo(VideoView.this);
                }
                }
            });
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("--eChathttp", "--VideoView--startDownVideo");
                    if(mListener != null){
                        mListener.startDownVideo(VideoView.this);
                    }
                }
            });
        } else if((mData.status == 20
                || mData.status == 21)
                ) {
            // Unlike the branch above, the overlay image is not changed here, so it keeps whatever
            // drawable it last had.
            loadThumb(mImageView, true);
            rootView.setClickable(true);
            rootView.setOnClickListener(this);
            mCircleView.setOnClickListener(this);
        } else if (mData.status == 22
        || mData.status == 12
        || mData.status == 10
        || mData.status == 11
        || mData.status == 13
        || mData.status == 1){
            Log.d("--eChathttp", "--VideoView--download or upload success " + mData.body);
            rootView.setBackgroundResource(R.color.transparent);
            loadThumb(mImageView, true);
            // Progress is reset to 0 before the start icon is set, so leftover progress from an
            // earlier binding is cleared.
            mCircleView.showProgress(0);
            mCircleView.setImageResource(R.drawable.message_video_start);
            rootView.setClickable(true);
            rootView.setOnClickListener(this);
            mCircleView.setOnClickListener(this);
        } else if (mData.status == 23) {
            Log.d("--eChathttp", "--VideoView--download failed");
            // Only the failure image is loaded; listeners and clickability from an earlier binding
            // stay as they were. Statuses not listed in any branch change nothing here.
            loadFailed(mImageView, true);
        }
    }

    @Override
    void uploadSuccessClick() {
        // The listener is the inherited one from the base class.
        if(mListener != null){
            Log.d("--eChathttp", "--VideoView--uploadSuccessClick--mListener.startPickVideo");
            mListener.IStartPickVideo();
        }
    }

}
