/*
 * Shows a grid of image thumbnails from the ImageInfo list passed in the fragment arguments, lets
 * the user pick one image or several, and returns the picks to the host activity. Taps update
 * mChecked and mChoiceIndex. getView reads that state to draw check marks, and updateCheckedCount
 * reads it to show the count. The send button then turns the same state into a result list and
 * finishes the activity. Thumbnails are decoded off the UI thread by per-path AsyncTasks, started
 * for visible cells when scrolling stops and shared through an LruCache; finished decodes find
 * their cell by the file path set as each ImageView's tag.
 */
package com.minotia.main.message;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minotia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FragmentImagesGrid extends Fragment implements View.OnClickListener
{

    public static final String TAG = "ImagesGrid";
    public static final String IMAGES = "images";
    public static final String IMAGES_PATH = "images_path";
    /**
     * Gates the extra debug logging; as a compile-time constant, the guarded blocks are dropped
     * when it is false.
     */
    public static final boolean DEBUG = true;
    
    private Context mContext;
    private LayoutInflater mInflater;
    private ImagesAdapter mAdapter;
    
    /**
     * Source list for the grid; every position stored in mChecked or mChoiceIndex indexes into it.
     */
    private ArrayList<ImageInfo> mImageInfos ;
    /**
     * Filled only by finishActivityOnresult and sent back as the result extra.
     */
    private ArrayList<ImageInfo> mResultInfos;
    /**
     * Holds only true entries keyed by grid position: unchecking deletes the key, so size() is the
     * number of picked images and keyAt walks exactly the picked positions.
     */
    private SparseBooleanArray mChecked;
    
    //gride 
    private int mGridWidth ;
    /**
     * Target thumbnail size, a third of the window width per side; the decoder scales images down
     * toward it.
     */
    private int mGridHeight;
    
    //bottom
    private GridView mGridView;
    private ImageButton mIbtSend;
    private TextView mTvNumber;
    
    //choise 
    private boolean mIsSingleChoice = true;
    /**
     * Position picked in single-choice mode; -1 means nothing is picked yet, which makes sending a
     * no-op.
     */
    private int mChoiceIndex = -1;

    /**
     * Collects the picked ImageInfo entries and returns them with RESULT_OK under IMAGES_PATH,
     * then closes the activity. In multi-choice mode they come in ascending position order,
     * because SparseBooleanArray keeps its keys sorted. With nothing picked it returns early and
     * the activity stays open.
     */
    private void finishActivityOnresult()
    {
        if(mIsSingleChoice)
        {
            if(mChoiceIndex == -1){
                return;
            }
            mResultInfos.add(mImageInfos.get(mChoiceIndex));
        }else{
            if(mChecked.size() == 0){
                return;
            }
            int pos;
            for(int i = 0; i < mChecked.size(); i++)
            {
                pos = mChecked.keyAt(i);
                Log.d(TAG, "we check item position" + pos);
                mResultInfos.add(mImageInfos.get(pos));
            }
        } 
        if(DEBUG){
            Log.d(TAG, "the result images are " + mResultInfos);
        }
       
        Intent intent = new Intent();
        // The list goes in as a Serializable extra, so its ImageInfo elements have to be
        // serializable for the result to be delivered.
        intent.putExtra(IMAGES_PATH, mResultInfos);
        this.getActivity().setResult(Activity.RESULT_OK, intent);
        this.getActivity().finish();
    }
    

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.ibt_pictrue_send:
                finishActivityOnresult();
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        // Without arguments the grid starts empty instead of failing in getCount.
        if(getArguments() != null)
        {
            // Reads the list the images list fragment placed under IMAGES_LIST; the unchecked cast
            // assumes that key holds an ArrayList<ImageInfo>.
            mImageInfos = (ArrayList<ImageInfo>) getArguments().get(FragmentImagesList.IMAGES_LIST);
        }else{
            mImageInfos = new ArrayList<ImageInfo>();
        }
        mResultInfos = new ArrayList<ImageInfo>();
        mContext = getActivity();
        mInflater = LayoutInflater.from(mContext);
        mChecked = new SparseBooleanArray();
        
        //init the image gride size 
        mGridWidth = getActivity().getWindow().getDecorView().getWidth() / 3;
        mGridHeight = mGridWidth;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.images_grid_fragment, container, false);
        mGridView = (GridView)view.findViewById(R.id.gv_images);
        mIbtSend = (ImageButton)view.findViewById(R.id.ibt_pictrue_send);
        mIbtSend.setOnClickListener(this);
        mTvNumber= (TextView)view.findViewById(R.id.tv_images_send_number);
        
        // The adapter is both the data source and the scroll listener, because thumbnail loading
        // is driven by scroll state; the first onScroll call with visible items starts the initial
        // load.
        mAdapter = new ImagesAdapter(mGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(DEBUG)
                    Log.d(TAG, "item click xxxxxxxxxxx");
                
                // A tap chooses the image: the only one in single-choice mode, one more (or one
                // less) in multi-choice mode. A long press previews it.
                if (mIsSingleChoice) {
                    // Single choice keeps mChecked in step with mChoiceIndex, so
                    // updateCheckedCount shows (1) and enables sending.
                    mChoiceIndex = position;
                    mChecked.clear();
                    mChecked.put(position, true);
                } else if (mChecked.get(position)) {
                    // Deleting rather than storing false keeps mChecked.size() equal to the number
                    // of picked images.
                    mChecked.delete(position);
                } else {
                    mChecked.put(position, true);
                }
                // Refreshes the counter and send button first, then redraws all cells so both the
                // old and the new check marks update.
                mAdapter.updateCheckedCount();
                mAdapter.notifyDataSetChanged();
            }
            
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                previewImage(position);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        if(DEBUG)
            Log.d(TAG, "grid view width and height" + mGridView.getMeasuredHeight() + "//" + mGridView.getMeasuredWidth());
        return view;
    }
    
    private void previewImage(int position)
    {
        String path = mImageInfos.get(position).getPath();
        File file = new File(path);
        if(file != null && file.isFile()){
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            try
            {
                startActivity(intent);
            } catch (Exception e)
            {
                if(DEBUG){
                    Log.d(TAG, "Failed to open image in photo. " + e.getMessage());
                }
            }
        }
    }


    /**
     * Only redraws the grid from the current list; before onCreateView has built the adapter it
     * does nothing.
     */
    public void changedData(Bundle info)
    {
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }
    
    protected void recycler(){}
    
    /**
     * Takes effect on the next tap and redraw; existing picks stay in both mChecked and
     * mChoiceIndex.
     */
    public void setSingleChoice(boolean value)
    {
        mIsSingleChoice = value;
    }
    

    /**
     * Adapter over mImageInfos that also schedules thumbnail decoding from scroll events. Cells
     * only read from the cache; decoding happens in BitmapWorkerTask, and results reach cells
     * through the path tag.
     */
    private class ImagesAdapter extends BaseAdapter implements AbsListView.OnScrollListener
    {
        // used as bitmap resource cache 用于存储图片的缩略图
        private LruCache<String, Bitmap> mMemoryCache;
        
        // manage GridView
        private GridView mImagesGrid;
        // manage tasks
        private Set<BitmapWorkerTask> taskCollection;
        
        /**
         * Lets the first onScroll with visible items start loading, since no idle state change
         * arrives until the user scrolls.
         */
        private boolean isFirstEnter = true;
        
        /**
         * Last visible range reported by onScroll, reused when scrolling stops.
         */
        private int mFirstVisibleItem;
        private int mVisibleItemCount;
        
        public ImagesAdapter(GridView mImagesGrid)
        {
            super();
            this.mImagesGrid = mImagesGrid;
            this.taskCollection =  new HashSet<BitmapWorkerTask>();
            // The cache budget is a sixth of the heap limit in bytes, matching the byte counts
            // from sizeOf. For example, a 192 MB limit allows about 32 MB of thumbnails, and the
            // least recently used ones are evicted first.
            int maxMemory = (int)Runtime.getRuntime().maxMemory();
            int cacheSize = maxMemory / 6;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
            {
                @Override
                protected int sizeOf(String key, Bitmap value)
                {
                    return value.getByteCount();
                }
            };
        }
        /**
         * 在界面上显示图片的时候从缓存中取出
         * @param key
         */
        public void setImageView(String key, ImageView iv)
        {
            // A cache miss leaves the view untouched; the image arrives later from a worker task
            // or from loadBitmaps.
            Bitmap bitmap = getBitmapFromMemoryCache(key);
            if(bitmap != null){
                iv.setImageBitmap(bitmap);
            }
        }
        
        public Bitmap getBitmapFromMemoryCache(String key)
        {
            return mMemoryCache.get(key);
        }
        /**
         * 将Bitmap 加入到LruCache的内存中
         * @param key
         */
        public void addBitmapToMemoryCache(String key, Bitmap bitmap)
        {
            // Keeps the first bitmap stored for a path, so a second decode of the same path does
            // not replace it. This is called from worker threads, and LruCache methods are
            // synchronized.
            if(getBitmapFromMemoryCache(key) == null){
                mMemoryCache.put(key, bitmap);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if(scrollState == SCROLL_STATE_IDLE)    //滚动停止时，加载可见项的bitmap
            {
                loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
            }else{
                cancelAllTasks();       //滚动中，停止所有加载任务
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
        {
            Log.d("missyou", "on scroll view the firstVisibleItem " + firstVisibleItem +"visible Item" + visibleItemCount);
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            if(isFirstEnter && visibleItemCount >0){
                loadBitmaps(firstVisibleItem, visibleItemCount);
                isFirstEnter = false;
            }
        }
        
        /**
         * Walks positions from firstVisibleItem to firstVisibleItem + visibleItemCount - 1. A
         * cached path is drawn at once into the cell tagged with it, and each uncached path gets a
         * new task tracked in taskCollection. Any exception, such as a position past the end of
         * the list, is printed and ends the loop for the remaining positions.
         */
        private void loadBitmaps(int firstVisibleItem, int visibleItemCount)
        {
            try
            {
                for(int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)       //在可见状态改变时，开启后台任务
                {
                    String imageUrl = mImageInfos.get(i).getPath();
                    Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
                    if(bitmap == null)
                    {
                        BitmapWorkerTask task = new BitmapWorkerTask();
                        taskCollection.add(task);
                        task.execute(imageUrl);
                    } else    //如果内存中有这张图片，则在ImageView中利用LruCache 加载
                    {
                        // findViewWithTag compares with equals on the path string, so only a cell
                        // currently bound to that path receives the bitmap.
                        ImageView imageView = (ImageView)mImagesGrid.findViewWithTag(imageUrl);
                        if(imageView != null && bitmap != null){
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        /**
         * 停止加载所有任务
         */
        public void cancelAllTasks()
        {
            if(taskCollection != null)
            {
                for(BitmapWorkerTask task : taskCollection)
                {
                    // cancel(false) lets a running decode finish, and its bitmap still enters the
                    // cache from doInBackground. onPostExecute is skipped, so the cell is filled
                    // on the next idle load or getView.
                    task.cancel(false);
                }
            }
        }
        
        /**
         * 当需要更新checked count 时
         */
        protected void updateCheckedCount() {
            // Zero picks clear the counter and make the send button unclickable; otherwise the
            // count shows as, for example, (3).
            if(mChecked.size() == 0){
                
                //there don't have checked item ,so we need donot  send image
                mTvNumber.setText("");
                mIbtSend.setClickable(false);
            }else{
                mIbtSend.setClickable(true);
                mTvNumber.setText("(" + String.valueOf(mChecked.size()) + ")");
            }
            
        }
        
        /**
         * Decodes one file into a grid-sized bitmap on a background thread, caches it under its
         * path, and hands it to the matching cell on the UI thread.
         */
        class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
        {
            private String path;
            @Override
            protected Bitmap doInBackground(String... params)
            {
                // The path is kept in a field because onPostExecute receives only the bitmap and
                // needs the path to find its cell.
                path = params[0];
                Bitmap bitmap = createBitmapFromFile(path);
                // A failed decode returns null and is not cached, so the path is tried again on
                // later loads.
                if(bitmap != null){
                    addBitmapToMemoryCache(path, bitmap);
                }
                return bitmap;
            }

            private Bitmap createBitmapFromFile(String path)
            {
                // Two passes: the first reads the dimensions without allocating pixels, and the
                // second decodes scaled down by the computed sample size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                //获取原比例
                options.inJustDecodeBounds = true;
                options.inInputShareable = true;
                options.inPurgeable = true;
                // RGB_565 uses 2 bytes per pixel instead of 4, halving each thumbnail's cache
                // cost, and has no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                
                BitmapFactory.decodeFile(path, options);
                // If the file cannot be decoded these are -1, which yields sample 1 and a second
                // decode that returns null.
                int height = options.outHeight;
                int width = options.outWidth;
                int sample = getSampleSize(width, height);
                
                //set the real 
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                
                return BitmapFactory.decodeFile(path, options);
            }
            /**
             * Picks the larger of the rounded width and height ratios so that both sides end near
             * the cell size. Example: a 4000 x 3000 image with 360 x 360 cells gives
             * round(11.1)=11 and round(8.3)=8, so 11. The decoder rounds that down to a power of
             * two, 8, which gives a 500 x 375 bitmap. Images no larger than a cell on either side
             * keep 1.
             */
            private int getSampleSize(int width, int height)
            {
                int sample = 1;
                if(width > mGridWidth || height > mGridHeight)
                {
                    int widthR = Math.round((float)width / (float)mGridWidth);
                    int heightR = Math.round((float)height / (float)mGridHeight);
                    if(widthR > heightR)
                    {
                        sample = widthR;
                    }else{
                        sample = heightR;
                    }
                }
                return sample;
            }
            @Override
            protected void onPostExecute(Bitmap result)
            {
                super.onPostExecute(result);
                //  找到对应的 ImageView 加载bitMap,不然Grid view 滑动会发生乱位
                ImageView ivPicture = (ImageView)mGridView.findViewWithTag(path);
                if(ivPicture != null && result != null){
                    ivPicture.setImageBitmap(result);
                }
                
                // Removed from the set once done, so cancelAllTasks does not touch finished tasks.
                taskCollection.remove(this);
            }
            
        }
        @Override
        public int getCount()
        {
            return mImageInfos.size();
        }
        @Override
        public Object getItem(int position)
        {
            return mImageInfos.get(position);
        }
        @Override
        public long getItemId(int position)
        {   
            return position;
        }
        

        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            String imgPath = mImageInfos.get(position).getPath();
            
            Holder mHolder = null;
            // The holder caches both child views, so recycled cells skip findViewById.
            if (convertView == null)
            {
                mHolder = new Holder();
                convertView = mInflater.inflate(R.layout.picture_item, parent, false);
                mHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_picture_item);
                mHolder.checkBox = (ImageView) convertView.findViewById(R.id.cb_picture_item);
              
                convertView.setTag(mHolder);
            } else
            {
                mHolder = (Holder) convertView.getTag();
            }
            // Retagging on every bind makes a recycled cell answer only to its new path, so a late
            // task for the old path cannot draw into it.
            mHolder.imageView.setTag(imgPath);
            setImageView(imgPath, mHolder.imageView);
            // Hidden first because a recycled cell may still show the check mark from its previous
            // position.
            mHolder.checkBox.setVisibility(View.GONE);
           
            if(mIsSingleChoice){
                if(position == mChoiceIndex){
                    mHolder.checkBox.setVisibility(View.VISIBLE);
                }
            }else{
                if(mChecked.get(position)){
                    mHolder.checkBox.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
        private class Holder 
        {
            ImageView imageView;
            ImageView checkBox;
        }
        
    }
}
