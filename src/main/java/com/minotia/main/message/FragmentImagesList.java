/*
 * Lists the device's images in three groups and hands a chosen group to the host through a
 * Handler. When the view is created it starts an asynchronous MediaStore query. The result arrives
 * in ImagesQueryHandle.onQueryComplete, which sorts each row into camera, eChat or other images by
 * path and updates the three counts. Tapping a group that has images sends a Message whose what is
 * CAMERA, MDS or OTHERS and whose data holds that list under IMAGES_LIST, the key the grid
 * fragment reads from its arguments. setHandler has to be called before any group is tapped.
 */
package com.minotia.main.message;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.R;

import java.util.ArrayList;

public class FragmentImagesList extends Fragment  implements View.OnClickListener
{

    public static final String TAG = "ImagesList";
    public static final String IMAGES_LIST = "images_list";
    /**
     * Paths are matched as substrings, so images in subfolders of these directories count too.
     */
    public static final String CAMERA_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
    public static final String ECHAT_PATH = Environment.getExternalStorageDirectory() + "/eChat";
    
    //handle msg what
    public static final int CAMERA = 1;
    /**
     * What codes for the group messages sent from onClick.
     */
    public static final int MDS = 2;
    public static final int OTHERS = 3;
    
    //layout
    private LinearLayout mCameraLayout;
    private LinearLayout mPictureLayout;
    private LinearLayout mMdsLayout;
    
    //info tv
    private TextView mTvCameraCount;
    private TextView mTvMdsCount;
    private TextView mTvPictrueCount;
    
    //handle
    private Handler mHandler;
    
    //query handle 
    private static final int IMAGES_QUERY_TOKEN = 100;
    private ImagesQueryHandle mQueryHandle;
    
    /**
     * Filled by queryImagesCompelete and recreated empty in each onCreateView, so a rebuilt view
     * does not double the entries.
     */
    private ArrayList<ImageInfo> mCameraInfos ;
    private ArrayList<ImageInfo> mMdsInfos ;
    private ArrayList<ImageInfo> mImageInfos ;
    
    
    /**
     * True when filter occurs anywhere in path; path must not be null.
     */
    public static boolean filterPath(String path, String filter)
    {
        return path.contains(filter) ? true : false;
        
    }
    
    private ContentResolver getContentResolver()
    {
        return getActivity().getContentResolver();
    }
    
    /**
     * Runs on the thread that created the query handler, the UI thread in onCreateView, so the
     * count views can be set directly.
     */
    private void queryImagesCompelete(Cursor cursor){
        if(cursor != null){
            Log.d(TAG, "query Images Compelete " + cursor.getCount());
            // An empty result skips the loop but still closes the cursor and sets all three counts
            // to (0).
            if(cursor.moveToFirst() && cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    ImageInfo mInfo = new ImageInfo(name, path, size);
                    Log.d(TAG, "ImageInfo --- " + mInfo);
                    // The camera test comes before the eChat test, so a path matching both goes to
                    // the camera list.
                    if(filterPath(path,CAMERA_PATH))
                    {   
                        mCameraInfos.add(mInfo);
                    }else if(filterPath(path, ECHAT_PATH))
                    {
                        mMdsInfos.add(mInfo);
                    }else
                    {
                        mImageInfos.add(mInfo);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            updateImagesCount();
        }
    }
    
    private void startQueryImages(){
        Log.d(TAG, " start query images ..");
        
        // The null projection, selection and arguments request all columns of every external
        // image. Rows come back ordered by file path descending, and the lists keep that order.
        mQueryHandle.startQuery(IMAGES_QUERY_TOKEN, null,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Images.Media.DATA + " DESC");
    }
    @SuppressLint("NewApi")
    private void startScanImages(){
        // On API 16 and up this asks the media scanner to scan the storage root; older versions
        // broadcast ACTION_MEDIA_MOUNTED for the same root instead.
        if(android.os.Build.VERSION.SDK_INT >= 16) {
            Intent intent = new  Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
            getActivity().sendBroadcast(intent);
        }else {
        
          getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.parse("file://" +  Environment.getExternalStorageDirectory()))); 
        }
    }
    private void updateImagesCount()
    {
        mTvCameraCount.setText("(" + String.valueOf(mCameraInfos.size()) + ")");
        mTvMdsCount.setText("(" + String.valueOf(mMdsInfos.size()) + ")");
        mTvPictrueCount.setText("(" + String.valueOf(mImageInfos.size()) + ")");
    }
    
    @Override
    public void onClick(View v)
    {
      
        Log.d("missyou", "have click");
        // The message is obtained on every click but sent only when the tapped group is non-empty.
        Message msg = mHandler.obtainMessage();
        Bundle data = new Bundle();
        switch(v.getId())
        {
            case R.id.llayout_camera:
                if(mCameraInfos.size() == 0){
                    break;
                }
                data.putSerializable(IMAGES_LIST, mCameraInfos);
                msg.setData(data);
                msg.what = CAMERA;
                mHandler.sendMessage(msg);
                break;
                
            case R.id.llayout_mds:
                if(mMdsInfos.size() == 0){
                    break;
                }
                data.putSerializable(IMAGES_LIST, mMdsInfos);
                msg.setData(data);
                msg.what = MDS;
                mHandler.sendMessage(msg);
                break;
                
            case R.id.llayout_picture:
                if(mImageInfos.size() == 0){
                    break;
                }
                data.putSerializable(IMAGES_LIST, mImageInfos);
                msg.setData(data);
                msg.what = OTHERS;
                mHandler.sendMessage(msg);
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The scan request goes out before the query in onCreateView, and sendBroadcast returns
        // without waiting for the scan to finish.
        startScanImages();
        super.onCreate(savedInstanceState);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        Log.d(TAG, "pop back");
        View view = inflater.inflate(R.layout.images_list_fragment, container, false);
        mCameraLayout = (LinearLayout) view.findViewById(R.id.llayout_camera);
        mCameraLayout.setOnClickListener(this);
        mTvCameraCount = (TextView) view.findViewById(R.id.tv_images_camera);
        
        mMdsLayout = (LinearLayout) view.findViewById(R.id.llayout_mds);
        mMdsLayout.setOnClickListener(this);
        mTvMdsCount = (TextView) view.findViewById(R.id.tv_images_mds);
        
        mPictureLayout = (LinearLayout) view.findViewById(R.id.llayout_picture);
        mPictureLayout.setOnClickListener(this);
        mTvPictrueCount = (TextView) view.findViewById(R.id.tv_images_picture);

        
        // The query handler and the lists have to exist before startQueryImages, since the query
        // result is written into these lists.
        mQueryHandle = new ImagesQueryHandle(getContentResolver());
      
        mImageInfos = new ArrayList<ImageInfo>();
        mCameraInfos = new ArrayList<ImageInfo>();
        mMdsInfos = new ArrayList<ImageInfo>();
        startQueryImages();
        return view;
    }
    
    private class ImagesQueryHandle extends AsyncQueryHandler
    {

        public ImagesQueryHandle(ContentResolver cr)
        {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            Log.d(TAG, " onQueryComplete ... ");
            // The token routes the callback; any other token is ignored.
            switch(token)
            {
                case IMAGES_QUERY_TOKEN:
                    queryImagesCompelete(cursor);
                    break;
            }
        }
        
    }
    
    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

	

}
