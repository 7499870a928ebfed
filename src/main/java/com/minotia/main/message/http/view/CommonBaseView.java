/*
 * Base for chat bubble views that show a file, picture, video or location message and its transfer
 * state. setData stores a CachedMessage in mData and lets the subclass fill in its name or image.
 * It then shows or hides the circular progress ring according to the status. loadThumb finds a
 * thumbnail in one of three places: the bitmap already held on mData, a ".thumb" JPEG beside the
 * media, or a fresh decode, which is written back as that file. The result is rotated by its EXIF
 * orientation and clipped to rounded corners. A tap opens a CustomDialog chosen by status that
 * resumes or cancels the transfer through the HttpDownloadUtil handler and updates the provider
 * row.
 */
package com.minotia.main.message.http.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.main.message.BodyMessage;
import com.minotia.main.message.CircleView;
import com.minotia.main.message.LocationMsg;
import com.minotia.main.message.http.CustomDialog;
import com.minotia.main.message.http.Define;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.main.message.http.TransferFileInfo;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.d.mms.MmsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class CommonBaseView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "CommonBaseView";
    /**
     * Only onReload is called in this class, after an upload resumes; it must be set before such a
     * tap.
     */
    protected onClickAndPickListener mListener;
    /**
     * Set by subclasses. The handler and setPBProgress use it, and the handler does so without a
     * null check.
     */
    public CircleView mCircleView = null;
    public CachedMessage mData = null;
    /**
     * The most recent dialog opened by onClick; the handler cancels it when a message arrives.
     */
    public CustomDialog mDialog = null;
    protected LocationMsg location;

    public LocationMsg getLocation() {
        return location;
    }

    /**
     * Callbacks to the hosting list or screen for downloads, picking media, reloading, long
     * presses and locations.
     */
    public interface onClickAndPickListener {

        void startDownFile(View view);

        void startDownVideo(View view);

        void IStartPickFile();

        void IStartPickVideo();

        void IStartPickImage();

        void onReload();

        boolean onLongClick(View view);

        void onLocation(LocationMsg loc);
    }

    public CommonBaseView(Context context) {
        super(context);
    }

    public void setOnClickAndPickListener(onClickAndPickListener listener) {
        mListener = listener;
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, so the view
     * must be built on a looper thread. What values 1 and 2 both hide the ring and close any open
     * dialog; any other value is ignored.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    mCircleView.setShowProgress(false);
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    break;
                }
                case 2: {
                    mCircleView.setShowProgress(false);
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Fills in the subclass's image or file name from mData; it runs before the progress state is
     * applied.
     */
    abstract void setImgOrFileName();

    /**
     * Passing null only clears mData; the name, image and ring are left as they were.
     */
    public void setData(final CachedMessage d) {
        mData = d;
        if (mData != null) {
            setImgOrFileName();
            Log.d(Define.TAG, "--CommonBaseView--setData--mData.mStatus:" + mData.status
                    + "--mData.mPercent:" + mData.seen);
            // In-progress states, whether active or paused, show the ring at mData.seen, which is
            // used as the percent. Finished states and download-pending hide the ring. Any other
            // status, such as a failure, leaves the ring unchanged.
            switch (mData.status) {
                case Define.Status.STATUS_UPLOADING:
                case Define.Status.STATUS_UPLOAD_PAUSE:
                case Define.Status.STATUS_DOWNLOADING:
                case Define.Status.STATUS_DOWNLOAD_PAUSE:
                    setPBProgress();
                    break;
                case Define.Status.STATUS_DOWNLOAD_SUCCESS:
                case Define.Status.STATUS_UPLOAD_SUCCESS:
                case Define.Status.STATUS_DOWNLOAD_PENDING:
                    setVerticalPBInvisible();
                    break;
            }
        }
    }

    /**
     * Assumes the failure drawable is a BitmapDrawable. It is copied into a blank ARGB bitmap of
     * the same size so its corners can be rounded.
     */
    protected void loadFailed(ImageView imgView, boolean isVideo) {
        Log.d(TAG, "loadFailed");
        Drawable drawable = getResources().getDrawable(
                isVideo ? R.drawable.message_fail_vid
                        : R.drawable.message_fail_pic);
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        Bitmap configMap = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                Bitmap.Config.ARGB_8888);
        configMap = getConfigBitmap(configMap, b);
        imgView.setImageBitmap(configMap);
    }

    /**
     * b must not be null; the copy is made so getConfigBitmap can draw a rounded mask onto an
     * empty bitmap.
     */
    protected void loadImage(ImageView imgView, Bitmap b) {
        Log.d(TAG, "loadImage");
        Bitmap configMap = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                Bitmap.Config.ARGB_8888);
        configMap = getConfigBitmap(configMap, b);
        imgView.setImageBitmap(configMap);
    }

    protected void loadThumb(ImageView imgView, boolean isVideo) {
        // A failed download always gets the failure image. A picture that is pending, paused or
        // still downloading gets it too. A video in those states falls through to the thumbnail
        // lookup.
        if (mData.status == Define.Status.STATUS_DOWNLOAD_FAILED) {
            loadFailed(imgView, isVideo);
        } else if (!isVideo && (mData.status == Define.Status.STATUS_DOWNLOAD_PENDING
                || mData.status == Define.Status.STATUS_DOWNLOAD_PAUSE
                || mData.status == Define.Status.STATUS_DOWNLOADING)) {
            loadFailed(imgView, isVideo);
        } else {
            // A bitmap already stored on mData is reused, so binding the same message again skips
            // file access and decoding.
            if (mData.thumbnail != null) {
                loadImage(imgView, mData.thumbnail);
                return;
            } else if (TextUtils.isEmpty(mData.getPhotoPath())) {
                Log.d(TAG, "mData.getPictureFilePath is empty");
                loadFailed(imgView, isVideo);
                return;
            }

            // The cached ".thumb" file is tried first. If it is missing, decodeFile returns null
            // and the slower decode below runs.
            String thumbePath = getThumbPath(isVideo);
            if (!TextUtils.isEmpty(thumbePath)) {
                // The rotation comes from the original photo's EXIF data. The cached thumb is
                // stored unrotated, so it is rotated here on every read.
                int pictureDegree = readPictureDegree(mData.getPhotoPath());
                Log.d(TAG, "pictureDegree:" + pictureDegree);
                mData.thumbnail = rotateBitmap(BitmapFactory.decodeFile(thumbePath), pictureDegree);
                if (mData.thumbnail != null) {
                    loadImage(imgView, mData.thumbnail);
                    return;
                }
            }

            if (isVideo) {
                // At STATUS_DOWNLOADING or above, the video counts as received and its picture is
                // a .jpg named after the display text. For example, "Clip-2.MP4" becomes
                // "clip-2.jpg". If that cannot be decoded, the name is cut at the first hyphen,
                // giving "clip.jpg".
                if (mData.status >= Define.Status.STATUS_DOWNLOADING) {
                    String path = mData.getDisplayText().toLowerCase().replace(".mp4", ".jpg");
                    mData.thumbnail = CommonUtils.decodeSampledBitmap(path);
                    if (null == mData.thumbnail) {
                        if (path.contains("-")) {
                            String modifiedPath = path.substring(0, path.indexOf("-")) + ".jpg";
                            Log.d(TAG, "updated path:" + modifiedPath);
                            mData.thumbnail = CommonUtils.decodeSampledBitmap(modifiedPath);
                        }

                    }
                } else {
                    // Upload statuses, all below 0x14, take a frame from the local video file
                    // instead.
                    mData.thumbnail = CommonUtils.createVideoThumbnail(mData.getPhotoPath());
                }
            } else {
                // body type 11: location message
                if (mData.bodyType == 11) {
                    // If the body does not parse as a location message, the thumbnail stays null
                    // and the failure image is shown.
                    BodyMessage msg = BodyMessage.parse(mData.body);
                    if (msg != null && msg.isLocationMsg()) {
                        LocationMsg loc = msg.toLocation();
                        mData.thumbnail = CommonUtils.decodeSampledBitmap(loc.imgPath);
                    }
                } else {
                    mData.thumbnail = CommonUtils.decodeSampledBitmap(mData.getPhotoPath());
                }
            }

            // Whenever a bitmap was decoded here, thumbePath is non-null, because getThumbPath
            // follows the same branches. The unrotated bitmap is cached first and rotated
            // afterwards, so the next read through the cache rotates it exactly once.
            if (mData.thumbnail == null) {
                loadFailed(imgView, isVideo);
            } else {
                cacheThumb(mData.thumbnail, thumbePath);
                mData.thumbnail = rotateBitmap(mData.thumbnail,
                        readPictureDegree(mData.getPhotoPath()));
                loadImage(imgView, mData.thumbnail);
            }
        }
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270 degrees. Mirrored orientations, a missing tag
     * and any read error, such as a missing file, all give 0.
     */
    private int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns the input unchanged for 0 degrees or a null bitmap. Otherwise it returns a new
     * filtered bitmap rotated about its centre. The new bitmap takes the rotated bounds, so 90
     * degrees turns 400x300 into 300x400.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        if (rotate != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m,
                    true);
        }
        return bitmap;
    }

    private Executor workThread = Executors.newFixedThreadPool(2);
    private Executor mainThread = new MainThreadExecutor();

    /**
     * execute posts the command to the main looper and returns at once; the command runs later on
     * the UI thread.
     */
    class MainThreadExecutor implements Executor {

        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    /**
     * Follows the same branches as loadThumb and appends ".thumb". For example, "/sdcard/a.jpg"
     * becomes "/sdcard/a.jpg.thumb", and a received "clip.mp4" becomes "clip.jpg.thumb". It
     * returns null only for a location-type body that does not parse as a location.
     */
    private String getThumbPath(boolean isVideo) {
        String thumbePath = null;
        if (isVideo) {
            if (mData.status >= Define.Status.STATUS_DOWNLOADING) {
                thumbePath = mData.getDisplayText().toLowerCase().replace(".mp4", ".jpg") + ".thumb";
            } else {
                thumbePath = mData.getPhotoPath() + ".thumb";
            }
        } else {
            if (mData.bodyType == 11) {
                BodyMessage msg = BodyMessage.parse(mData.body);
                if (msg != null && msg.isLocationMsg()) {
                    LocationMsg loc = msg.toLocation();
                    thumbePath = loc.imgPath + ".thumb";
                }
            } else {
                thumbePath = mData.getPhotoPath() + ".thumb";
            }
        }
        Log.d(TAG, "getThumbPath:thumbePath=" + thumbePath);
        return thumbePath;
    }

    /**
     * Replaces any existing file with a quality-100 JPEG. I/O errors are printed and swallowed, so
     * the thumbnail is still shown but nothing is cached.
     */
    private void cacheThumb(Bitmap thumbnail, String thumbePath) {
        Log.d(TAG, "cacheThumb:thumbePath=" + thumbePath);
        if (thumbnail == null) {
            return;
        }
        final File desFile = new File(thumbePath);
        if (desFile.exists()) {
            desFile.delete();
        }
        try {
            desFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(desFile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws an anti-aliased rounded rectangle with a 10-pixel corner radius on the empty canvas.
     * It then draws b with SRC_IN, which keeps source pixels only where that mask is opaque and so
     * clips the corners. configMap must be at least as large as b.
     */
    private Bitmap getConfigBitmap(Bitmap configMap, Bitmap b) {
        Canvas cas = new Canvas(configMap);

        Paint paint = new Paint();

        paint.reset();
        paint.setAntiAlias(true);
        cas.drawRoundRect(new RectF(0, 0, b.getWidth(), b.getHeight()), 10, 10, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cas.drawBitmap(b, 0, 0, paint);

        return configMap;
    }

    /**
     * Asks the ring to show progress only when it is not already VISIBLE.
     */
    protected void setVerticalPBVisible() {
        if (mCircleView != null) {
            if (mCircleView.getVisibility() != View.VISIBLE) {
                mCircleView.setShowProgress(true);
            }
        }
    }

    /**
     * For bodyType 5 the ring is never hidden here.
     */
    protected void setVerticalPBInvisible() {
        if (mCircleView != null) {
            if (mCircleView.getVisibility() != View.INVISIBLE) {
                if (mData.bodyType != 5) {
                    mCircleView.setShowProgress(false);
                }
            }
        }
    }

    protected void setPBProgress() {
        setVerticalPBVisible();
        if (mCircleView != null) {
            mCircleView.bringToFront();
            mCircleView.showProgress(mData.seen);
        }
    }

    @Override
    public void onClick(View v) {
        onClick();
    }

    /**
     * mData must be set before a tap. Failed and paused uploads get the same dialog, and failed
     * and paused downloads share one. Completed transfers go to uploadSuccessClick, a merge
     * failure only shows a toast, and every other status does nothing.
     */
    private void onClick() {
        switch (mData.status) {
            case Define.Status.STATUS_UPLOAD_FAILED:
                mDialog = new CustomDialog(getContext(),
                        getResources().getString(R.string.upload_continue),
                        getResources().getString(R.string.upload_delete)) {
                    @Override
                    public void firstOnClick() {
                        Log.d(Define.TAG, "--upload--oncontinue");
                        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
                        // Without a GotaSystem, or with a service state other than 0, this returns
                        // before anything changes. CustomDialog still closes afterwards.
                        if (gotaSystem == null || gotaSystem.getCurrentServiceState() != 0) {
                            return;
                        } else {
                            mData.status = Define.Status.STATUS_UPLOADING;
                            // When MMS login is not ready it starts a login, but the continue
                            // message below is sent in the same call either way.
                            boolean mmsLoginReady = gotaSystem.isMmsLoginReady();
                            if (!mmsLoginReady) {
                                Log.e("CommonBaseView", "checkXMPPLoginState is false");
                                MmsManager.getInstance().login();
                            }
                        }

                        // Resuming an upload sends the whole CachedMessage as obj. The cancel and
                        // download messages send fileId in obj and rowId in arg1.
                        Message message = HttpDownloadUtil.getInstance().getHandler().obtainMessage();
                        message.what = Define.Message.UPLOAD_FILE_CONTINUE;
                        message.obj = mData;
                        HttpDownloadUtil.getInstance().getHandler().sendMessage(message);
                        // Adds a record only when none exists for this row, so an existing record
                        // and its percent are kept. A new record starts at mData.seen with this
                        // view as its item view.
                        if (HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null) {
                            Log.d(Define.TAG, "--continue upload--addTransferView");
                            HttpDownloadUtil.getInstance().addTransferView(
                                    mData.rowId,
                                    new TransferFileInfo(mData.rowId, mData.fileId, mData.seen,
                                            CommonBaseView.this));
                        }
                        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId);
                        // After the add above a record normally exists; if none is found, -88
                        // (STATUS_ILLEAGL) is saved as the percent.
                        int percent = transferFileInfo != null ? transferFileInfo.percent
                                : Define.Status.STATUS_ILLEAGL;
                        MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null,
                                mData.status, percent);
                        // Only the upload resume path asks the listener to reload.
                        mListener.onReload();
                    }

                    @Override
                    public void secondOnClick() {
                        Log.d(Define.TAG, "--upload--ondelete");
                        Message message = HttpDownloadUtil.getInstance().getHandler()
                                .obtainMessage();
                        message.what = Define.Message.UPLOAD_FILE_CANCEL;
                        message.obj = mData.fileId;
                        message.arg1 = mData.rowId;
                        HttpDownloadUtil.getInstance().getHandler().sendMessage(message);
                        // The cancel message is sent before the row is deleted. Neither step
                        // checks the service state.
                        MessageProviderHelper.deleteOneSmsById(getContext(),
                                mData.rowId, mData.threadId);
                    }
                };

                mDialog.show();
                break;

            // Paused uploads get the same two choices and the same handling as failed uploads.
            case Define.Status.STATUS_UPLOAD_PAUSE:
                mDialog = new CustomDialog(getContext(),
                        getResources().getString(R.string.upload_continue),
                        getResources().getString(R.string.upload_delete)) {
                    @Override
                    public void firstOnClick() {
                        Log.d(Define.TAG, "--upload--oncontinue");
                        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
                        if (gotaSystem == null || gotaSystem.getCurrentServiceState() != 0) {
                            return;
                        } else {
                            mData.status = Define.Status.STATUS_UPLOADING;
                            boolean mmsLoginReady = gotaSystem.isMmsLoginReady();
                            if (!mmsLoginReady) {
                                Log.e("CommonBaseView", "checkXMPPLoginState is false");
                                MmsManager.getInstance().login();
                            }
                        }

                        Message message = HttpDownloadUtil.getInstance().getHandler().obtainMessage();
                        message.what = Define.Message.UPLOAD_FILE_CONTINUE;
                        message.obj = mData;
                        HttpDownloadUtil.getInstance().getHandler().sendMessage(message);
                        if (HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null) {
                            Log.d(Define.TAG, "--continue upload--addTransferView");
                            HttpDownloadUtil.getInstance().addTransferView(
                                    mData.rowId,
                                    new TransferFileInfo(mData.rowId, mData.fileId, mData.seen,
                                            CommonBaseView.this));
                        }
                        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId);
                        int percent = transferFileInfo != null ? transferFileInfo.percent
                                : Define.Status.STATUS_ILLEAGL;
                        MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null,
                                mData.status, percent);
                        mListener.onReload();
                    }

                    @Override
                    public void secondOnClick() {
                        Log.d(Define.TAG, "--upload--ondelete");
                        Message message = HttpDownloadUtil.getInstance().getHandler()
                                .obtainMessage();
                        message.what = Define.Message.UPLOAD_FILE_CANCEL;
                        message.obj = mData.fileId;
                        message.arg1 = mData.rowId;
                        HttpDownloadUtil.getInstance().getHandler().sendMessage(message);
                        MessageProviderHelper.deleteOneSmsById(getContext(),
                                mData.rowId, mData.threadId);
                    }
                };

                mDialog.show();
                break;

            case Define.Status.STATUS_UPLOAD_SUCCESS:
            case Define.Status.STATUS_DOWNLOAD_SUCCESS:
                uploadSuccessClick();
                break;

            case Define.Status.STATUS_DOWNLOAD_FAILED:
            case Define.Status.STATUS_DOWNLOAD_PAUSE:
                mDialog = new CustomDialog(getContext(),
                        getResources().getString(R.string.download_continue),
                        getResources().getString(R.string.upload_delete)) {
                    @Override
                    public void firstOnClick() {
                        Log.d(Define.TAG, "--download--oncontinue");
                        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
                        if (gotaSystem == null || gotaSystem.getCurrentServiceState() != 0) {
                            return;
                        } else {
                            // Resuming a download skips the MMS login check and does not call
                            // onReload.
                            mData.status = Define.Status.STATUS_DOWNLOADING;
                        }

                        Message message = HttpDownloadUtil.getInstance().getHandler().obtainMessage();
                        message.what = Define.Message.DOWNLOAD_FILE_CONTINUE;
                        message.obj = mData.fileId;
                        message.arg1 = mData.rowId;
                        HttpDownloadUtil.getInstance().getHandler().sendMessage(message);
                        if (HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null) {
                            Log.d(Define.TAG, "--continue download--addTransferView");
                            HttpDownloadUtil.getInstance().addTransferView(
                                    mData.rowId,
                                    new TransferFileInfo(mData.rowId, mData.fileId, mData.seen,
                                            CommonBaseView.this));
                        }
                        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId);
                        int percent = transferFileInfo != null ? transferFileInfo.percent
                                : Define.Status.STATUS_ILLEAGL;
                        MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null,
                                mData.status, percent);
                    }

                    @Override
                    public void secondOnClick() {
                        Log.d(Define.TAG, "--download--ondelete");
                        Message message = HttpDownloadUtil.getInstance().getHandler()
                                .obtainMessage();
                        message.what = Define.Message.DOWNLOAD_FILE_CANCEL;
                        message.obj = mData.fileId;
                        message.arg1 = mData.rowId;
                        HttpDownloadUtil.getInstance().getHandler().sendMessage(message);
                        MessageProviderHelper.deleteOneSmsById(getContext(),
                                mData.rowId, mData.threadId);
                    }
                };

                mDialog.show();
                break;

            // The status is left unchanged; the user only sees a toast.
            case Define.Status.STATUS_UPLOAD_MERGE_FAILED:
                Log.d(Define.TAG, "--merge failed , need upload again");
                CommonUtils.showToast(getContext(), R.string.upload_merge_failed);
                break;

            default:
                break;
        }
    }

    /**
     * Handles a tap on a finished upload or download.
     */
    abstract void uploadSuccessClick();
}
