/*
 * Renders a file message as a name label, an optional size label and a text link whose role
 * depends on the message's numeric status. setData picks the link's label and click handling and
 * moves stale in-progress rows to a paused status. setImgOrFileName fills the name and size and
 * records in fileExist whether a local file exists for status 22. The shared click listener either
 * starts a download through HttpDownloadUtil or hands the click to the base listener's
 * IStartPickFile. The provider row is reached through mData.rowId.
 */
package com.minotia.main.message.http.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.main.message.CircleView;
import com.minotia.main.message.http.Define;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.GotaSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileView extends CommonBaseView{

    private TextView mFileName;
    private TextView mDownView;
    private TextView mSizeView;
    private View rootView;
    /**
     * Starts true and is reset by each setImgOrFileName call. It becomes false only when a
     * status-22 message has no file at its body path. setData reads whatever value the latest
     * setImgOrFileName left.
     */
    private boolean fileExist = true;

    public FileView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.body_type_file, this);
        mCircleView = (CircleView) rootView.findViewById(R.id.iv_file);
        mFileName = (TextView) rootView.findViewById(R.id.tv_message_name);
        mDownView = (TextView) rootView.findViewById(R.id.tv_message_down);
        mSizeView = (TextView) rootView.findViewById(R.id.tv_message_size);
        // Setting the flags replaces any existing paint flags with underline only, so the link
        // text is drawn underlined.
        mDownView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void setData(CachedMessage message) {
        super.setData(message);
        Log.d("FileView", "setData:" + mData.status);
        // Only one branch runs. A status of 22 or 12 takes effect only while fileExist is true, so
        // a missing local file leaves the link without an open action.
        if(mData.status == 24 ||
                mData.status == 23) {
            mDownView.setVisibility(View.VISIBLE);
            mDownView.setClickable(true);
            mDownView.setText(R.string.message_down);
            mDownView.setOnClickListener(listener);
        } else if(mData.status == 20
                && mData.seen < 100) {
            Log.d("--eChathttp", "--FileView--downloading and percent < 100");
            // With no transfer record for this row in HttpDownloadUtil, the row is written to
            // status 21 (and -88 for the last value) rather than being left showing progress that
            // no task will finish.
            if(HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null){
                Log.d("--eChathttp", "--FileView--the download task do not exits, we set the status to pause");
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 21, -88);
            }
        } else if(fileExist && mData.status == 22) {
            mDownView.setVisibility(View.VISIBLE);
            mDownView.setClickable(true);
            // On a restricted device the link keeps its listener but shows empty text.
            if(DeviceInfo.getInstance().isRestrictedDevice()){
                mDownView.setText("");
            }else{
                mDownView.setText(R.string.message_open);
            }
            mDownView.setOnClickListener(listener);
        } else if(fileExist && mData.status == 12){
            Log.d("--eChathttp", "--FileView--setData--upload success--");
            rootView.setClickable(true);
            rootView.setOnClickListener(listener);
        } else if (mData.status == 10
                && mData.seen < 100) {
            Log.d("--eChathttp", "--FileView--uploading and percent < 100");
            if(HttpDownloadUtil.getInstance().getTransferFileInfo(mData.rowId) == null){
                Log.d("--eChathttp", "--FileView--the upload task do not exits, we set the status to pause");
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 11, -88);
            }
        }

        // This runs after the branch above whatever fileExist is. A status-22 message with a
        // missing file still gets setVerticalPBVisible.
        if(mData.status == 12
                || mData.status == 22
                || mData.status == 24){
            Log.d("--eChathttp", "--FileView--show the circleview --");
            setVerticalPBVisible();
        }

    }

    /**
     * Handles clicks on the link and the root view. The decision rests on mData.status at click
     * time, not on the status seen when the listener was attached.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Status 20 can start a download here too, although setData never attaches the
            // listener for 20.
            if(mData.status == 24 ||
                    mData.status == 20 ||
                    mData.status == 23) {
                Log.e("--eChathttp", "--FileView--startdownload");
                // check the GotaSystem service state
                GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
                // Nothing changes unless the app's GotaSystem exists and reports service state 0.
                // A click while that state is nonzero is dropped without feedback.
                if (gotaSystem == null || gotaSystem.getCurrentServiceState() != 0) {
                    return;
                }
                mDownView.setText(R.string.message_downing);

                // The row is written to status 20 before the download is started. The stored
                // status therefore changes even if the download call fails.
                MessageProviderHelper.updateHttpValues(getContext(), mData.rowId, null, 20, -88);
                // The saved file name comes from the message display text, and the file is written
                // under Define.SAVE_PATH. This view is passed along with the row id, service, file
                // id and number.
                String name = CommonUtils.getFileName(mData.getDisplayText());
                HttpDownloadUtil.getInstance().download(mData.rowId, mData.service, mData.fileId, name, Define.SAVE_PATH, FileView.this, false, mData.number);
            } else{
                if (mData.status == 22
                        || mData.status == 12){
                    if(mListener != null){
                        Log.d("--eChathttp", "--FileView--uploadSuccessClick--onClick--mData.mStatus:" + mData.status);
                        mListener.IStartPickFile();
                    }
                }
            }
        }
    };

    @Override
    void setImgOrFileName() {
        // Reset first, so a view rebound from a missing-file message does not keep false.
        fileExist = true;
        if (mSizeView != null) {
            mSizeView.setVisibility(View.INVISIBLE);
        }
        if(mFileName !=null && mData!=null &&mData.body!=null) {
            // Only for status 22 is the body treated as a local path to check on disk. Every other
            // status just takes the text after the last slash.
            if(mData.status == 22){
                String filePth = mData.body;
                File file = new File(filePth);
                // Returning here skips the size block below, so the size view stays hidden as set
                // at the top.
                if (!file.exists()) {
                    mFileName.setText("文件不存在或已被移除!");
                    mDownView.setVisibility(View.INVISIBLE);
                    fileExist = false;
                    return;
                }
                String mFileNamech = file.getName();
                mFileName.setText(mFileNamech);
            }else {
                String filePth = mData.body;
                int index = filePth.lastIndexOf("/");
                if(index == -1){
                    mFileName.setText(mData.body);
                }else{
                    // For example, body "a/b/report.pdf" has its last slash at index 3 and
                    // displays "report.pdf". A body ending in "/" displays an empty name.
                    String mFileNamech = filePth.substring(index + 1, filePth.length());
                    mFileName.setText(mFileNamech);
                }
            }

        }

        // The size appears only for status 22 and only when the file is present. Otherwise
        // mSizeView stays hidden.
        if(mData != null && mSizeView != null && mData.status == 22) {
            String fileText = "";
            long fileLen = 0;
            String filePth = mData.body;
            File file = new File(filePth);
            if (!file.exists()) {
                return;
            }
            // try-with-resources closes the stream. Read errors are only logged and leave the size
            // view hidden.
            try (FileInputStream fis = new FileInputStream(file)) {
                // The size comes from file.length(); the opened stream is not read.
                fileLen = file.length();
                DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                // Units step by powers of 1024. For example, 512 bytes shows "512.00B" and 2048
                // bytes gives 2.0, shown as "2.00KB".
                if(fileLen < 1024){
                    fileText = decimalFormat.format(fileLen) + "B";
                }else if(fileLen < 1048576) {
                    double size = fileLen / 1024.0;
                    fileText = decimalFormat.format(size) + "KB";
                }else if(fileLen < 1073741824 ){
                    // The first division is integer division. For example, 1500000 / 1024 = 1464,
                    // then 1464 / 1024.0 = 1.4296875, shown as "1.43MB".
                    double size = fileLen/1024/1024.0;
                    fileText = decimalFormat.format(size) + "MB";
                }else{
                    // For example, 3221225472 bytes divides down to 3 / 1024.0... first to 3072 MB
                    // in whole units, then 3.0, shown as "3.00GB".
                    double size = fileLen/1024/1024/1024.0;
                    fileText = decimalFormat.format(size) + "GB";
                }
                Log.d("--eChathttp", "--FileView--setImgOrFileName--fileText:" + fileText);
                mSizeView.setVisibility(View.VISIBLE);
                mSizeView.setText(fileText);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("--eChathttp", "--FileView--setImgOrFileName--has an FileNotFoundException");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("--eChathttp", "--FileView--setImgOrFileName--has an IOException");
            }
        }



    }

    @Override
    void uploadSuccessClick() {

    }

    public interface onDownloadCompleteClickListener{
        void onClick();
    }
}
