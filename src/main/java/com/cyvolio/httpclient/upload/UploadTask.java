/*
 * Uploads one file in 409600-byte chunks as multipart HTTP posts, then asks the server to merge
 * them. run loads the task's database row, computes the chunk count, and resumes from the saved
 * chunk. For each chunk it posts the bytes, confirms receipt with a check request, and advances
 * and saves the chunk index. The loop stops when another thread sets pause, error or cancel
 * through setUploadStatus. After the last chunk, a merge request completes or fails the task.
 * Status changes reach the listener through a main-thread Handler that also saves them to the row,
 * while per-chunk progress is reported directly from the upload thread.
 */
package com.cyvolio.httpclient.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.cyvolio.httpclient.database.UploadDBEntity;
import com.cyvolio.httpclient.database.UploadDao;
import com.cyvolio.httpclient.util.GsonUtils;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.httpclient.util.HttpLog;
import com.cyvolio.httpclient.util.RequestParam;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UploadTask implements Runnable {
    /**
     * These paths are appended to the task's base url for the chunk post, the chunk check and the
     * merge request.
     */
    private static final String URL_POST_FILE = "/mdcs/fileUploadController/receiveChunks";
    private static final String URL_FILE_CHECK = "/mdcs/fileUploadController/checkChunk";
    private static final String URL_MERGE_FILE = "/mdcs/fileUploadController/mergeChunks";
    private static String FILE_MODE = "rwd"; // 可读可写模式
    /**
     * Also used for offsets and progress, so changing it invalidates chunk indices already saved
     * for partly sent files.
     */
    private static final int FILE_BLOCK_SIZE = 400 * 1024;

    private UploadDao uploadDao;

    //  文件总长度
    private long mFileLength;
    // 上传文件名称
    private String mFileName;
    // 上传文件路径（全称）
    private String mAllPathFileName;
    // 发送端标识
    private String mSenderId;
    // 接收端标识
    private String mReceiverId;
    //  文件总片数
    private int mChunks;
    //  当前片
    private int mChunk;
    // 上传服务器路径
    private String mUrl;
    //上传文件的百分比
    private int mPercent;
    // 上传文件唯一标示
    private String mId;
    // 上传状态，取值见 UploadStatus
    private volatile int mUploadStatus;

    private Builder mBuilder;
    //文件传输过程的回调
    private UploadTaskListener mListener;
    private OkHttpClient mClient;
    /**
     * The row for mId, loaded at the start of run or set by parse. Chunk index, chunk count and
     * status are written through it.
     */
    private UploadDBEntity dbEntity;

    /**
     * Fixed once, when the class loads, and embedded in the content type of each file part.
     */
    static String BOUNDARY = "----------" + System.currentTimeMillis();
    public final static MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("multipart/form-data;boundary=" + BOUNDARY);

    private UploadTask() {

    }

    /**
     * The builder's chunk field is not copied. run takes the starting chunk from the database row
     * instead.
     */
    private UploadTask(Builder builder) {
        this.mBuilder = builder;
        this.mId = mBuilder.id;
        this.mUrl = mBuilder.url;
        this.mAllPathFileName = mBuilder.fileAllPath;
        this.mUploadStatus = mBuilder.uploadStatus;
        this.mSenderId = mBuilder.senderId;
        this.mReceiverId = mBuilder.receiverId;
        setmListener(mBuilder.listener);
    }

    /**
     * Each map entry becomes a text form field. A null or empty map adds nothing.
     */
    private void addParams(MultipartBody.Builder builder, Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
        }

    }

    /**
     * Progress is the bytes of earlier chunks plus the bytes written so far from this chunk, over
     * the file length. For a 1000000-byte file at chunk 2 with 100000 bytes written: (409600 +
     * 100000) * 100 / 1000000 = 50. Results above 100 are clamped, and 100 is returned once mChunk
     * passes mChunks.
     */
    private int calcProgressPercent(long contentLength, long remaining) {
        int percent = 100;
        if (mChunk <= mChunks) {
            percent = (int) (((mChunk - 1) * (long) FILE_BLOCK_SIZE + (contentLength
                    - remaining)) * 100 / mFileLength);
            if (percent > 100) {
                percent = 100;
            }

        }
        return percent;
    }

    // 初始化文件分块传输大小
    private void calculateFileChunks(File file) {
        HttpLog.I("filename=" + mAllPathFileName + " length=" + file.length());
        this.mFileLength = file.length();
        // Ceiling division. For example, 1000000 bytes is 2 full chunks plus a remainder, giving
        // 3; an empty file gives 0.
        if (file.length() % FILE_BLOCK_SIZE == 0) {
            mChunks = (int) (mFileLength / FILE_BLOCK_SIZE);
        } else {
            mChunks = (int) (mFileLength / FILE_BLOCK_SIZE) + 1;
        }
        HttpLog.I("mChuncks=" + mChunks);
        // Saved because notifyMergeFileChunks reads chunkNums from the row, not from this field.
        dbEntity.setChunks(mChunks);
        uploadDao.update(dbEntity);
    }

    private void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the in-memory chunk in 2048-byte reads and calls the listener after each write. A
     * 409600-byte chunk therefore produces 200 callbacks.
     */
    public static RequestBody createCustomRequestBody(final MediaType contentType, final byte[] file, final ProgressListener listener) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    Source source = Okio.source(new ByteArrayInputStream(file));
                    Buffer buf = new Buffer();
                    long remaining = contentLength();
                    long readCount;
                    while ((readCount = source.read(buf, 2048L)) != -1) {
                        sink.write(buf, readCount);
                        // Arguments are evaluated left to right, so remaining is decremented
                        // before done is tested. The last callback gets remaining 0 and done true.
                        listener.onProgress(contentLength(), remaining -= readCount, remaining == 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so OkHttp sees the failure and the call throws.
                    throw e;
                }

            }
        };
    }

    /**
     * Sets the error status at once so the run loop stops, then posts the code to the main thread.
     */
    private void error(int err) {
        mUploadStatus = UploadStatus.UPLOAD_STATUS_ERROR;
        onCallBack(mUploadStatus, err);
    }

    /**
     * Returns the text after the last '/'. With no '/', lastIndexOf gives -1 and substring(0)
     * returns the whole string. Null or empty input gives null.
     */
    private static String getFileName(String fileAllPathName) {
        return !TextUtils.isEmpty(fileAllPathName) ? fileAllPathName.substring(fileAllPathName.lastIndexOf("/") + 1) : null;
    }

    /**
     * Returns true only for an HTTP success whose JSON has isExist equal to "1". A null or failed
     * response, a read failure, or any other value yields false.
     */
    private boolean isFileBlockSendSuccess(String fileId, int chunk, long chunkSize) {
        boolean isSuccess = false;
        String url = mUrl + URL_FILE_CHECK;
        RequestParam requestParam = new RequestParam();
        requestParam.put("fileId", fileId);
        requestParam.put("chunk", String.valueOf(chunk));
        requestParam.put("chunkSize", String.valueOf(chunkSize));
        Response response = HttpClientUtil.getInstance().syncHttpPost(url, requestParam);
        if (response != null && response.isSuccessful()) {
            try {
                ChunkCheckResult chunkCheckResult = GsonUtils.jsonToBean2(response
                        .body().string(), ChunkCheckResult.class);
                HttpLog.I("isFileBlockSendSuccess [ " + chunk + " ]"
                        + "isexist =" + (chunkCheckResult == null ? null : chunkCheckResult.getIsExist()));
                if (chunkCheckResult != null
                        && "1".equals(chunkCheckResult.getIsExist())) {
                    isSuccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Sender, receiver, file name and chunk count are read back from the row, so the merge uses
     * the stored values rather than this object's fields.
     */
    private void notifyMergeFileChunks(String fileId) {
        final String url = mUrl + URL_MERGE_FILE;
        HttpLog.I("notifyMergeFileChunks url " + url);
        UploadDBEntity dbEntity = uploadDao.load(fileId);
        // Without a row, no callback is sent and the status stays as it was.
        if (dbEntity == null) {
            HttpLog.E("UploadDBEntity error");
            return;
        }
        HttpLog.I("fileid =" + fileId);
        final String receiverId = dbEntity.getReceiverId();
        final String senderId = dbEntity.getSenderId();
        final String fileName = getFileName(dbEntity.getFileName());
        final int chunkNums = dbEntity.getChunks();
        RequestParam requestParam = new RequestParam();
        requestParam.put("fileId", fileId);
        requestParam.put("fileName", fileName);
        requestParam.put("senderId", senderId);
        requestParam.put("receiverId", receiverId);
        requestParam.put("chunkNums", String.valueOf(chunkNums));
        HttpLog.I("fileid =" + fileId + " fileName=" + fileName + " senderId="
                + senderId + " receiverId=" + receiverId + " chunkNums="
                + chunkNums);
        Response response = HttpClientUtil.getInstance().syncHttpPost(url,
                requestParam);
        if (response != null && response.isSuccessful()) {
            try {
                MergeChunkResult result = GsonUtils.jsonToBean2(response
                        .body().string(), MergeChunkResult.class);
                HttpLog.I("result ="
                        + (result == null ? result : result.toString()));
                // Result "1" completes the task with the returned download url, "-1" reports error
                // -7, and any other value reports -5. A null result or a failed response sends no
                // callback.
                if (result != null) {
                    String reSultString = result.getResult();
                    if ("1".equals(reSultString)) {
                        String fileDownloadUrl = result.getUrl();
                        mUploadStatus = UploadStatus.UPLOAD_STATUS_COMPLETED;
                        onCallBack(mUploadStatus, fileDownloadUrl);
                        HttpLog.I("fileDownloadUrl = " + fileDownloadUrl);
                    } else if ("-1".equals(reSultString)) {
                        error(-7);
                    } else {
                        error(-5);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds a task from a stored row with no client, DAO or listener set. resume attaches these
     * before submitting it.
     */
    public static UploadTask parse(UploadDBEntity dbEntity) {
        UploadTask task = new UploadTask();
        task.setId(dbEntity.getUploadId());
        task.setUrl(dbEntity.getUrl());
        task.setAllPathFileName(dbEntity.getFileName());
        task.setFileName(getFileName(dbEntity.getFileName()));
        task.setSenderId(dbEntity.getSenderId());
        task.setChunk(dbEntity.getChunk());
        task.setReceiveId(dbEntity.getReceiverId());
        task.setChunks(dbEntity.getChunks());
        task.setUploadStatus(dbEntity.getUploadStatus());
        task.setDbEntity(dbEntity);
        return task;
    }

    /**
     * Both overloads hand off to the main-thread handler. This one carries a code in arg1, the
     * other a url in obj.
     */
    private void onCallBack(int uploadStatus, int err) {
        Message msg = new Message();
        msg.what = uploadStatus;
        msg.arg1 = err;
        mHandler.sendMessage(msg);
    }

    private void onCallBack(int uploadStatus, String url) {
        Message msg = new Message();
        msg.what = uploadStatus;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on the main looper, so pause, error and completion callbacks happen on the UI thread.
     * On completion, the row is deleted after the listener runs.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int status = msg.what;
            // Saving first puts the status in the row before the listener reacts. The save is
            // skipped when no row was loaded.
            saveUploadStatusToDB(status);
            switch (status) {
                case UploadStatus.UPLOAD_STATUS_PAUSE:
                    if (mListener != null) {
                        mListener.onPause(UploadTask.this);
                    }
                    break;
                case UploadStatus.UPLOAD_STATUS_UPLOADING:
                    int percent = msg.arg1;
                    if (mListener != null) {
                        mListener.onUploading(UploadTask.this, percent);
                    }
                    break;
                case UploadStatus.UPLOAD_STATUS_ERROR:
                    int err = msg.arg1;
                    if (mListener != null) {
                        mListener.onError(UploadTask.this, err);
                    }
                    break;
                case UploadStatus.UPLOAD_STATUS_COMPLETED:
                    String completeUrl = msg.obj.toString();
                    if (mListener != null) {
                        mListener.onCompleted(UploadTask.this, completeUrl);
                    }
                    uploadDao.delete(dbEntity);
                    break;
                default:
                    HttpLog.E("error uploadstatus = " + status);
                    break;
            }

        }
    };

    private void saveUploadStatusToDB(int status) {
        if (dbEntity == null) {
            return;
        }
        dbEntity.setUploadStatus(status);
        uploadDao.update(dbEntity);
    }

    private void setUpLoadPercent(int percent) {
        this.mPercent = percent;
    }

    /**
     * Saves the next chunk to send, which run reads as its starting point on the next attempt.
     */
    private void updateChunkInDB(int chunk) {
        dbEntity.setChunk(chunk);
        uploadDao.update(dbEntity);
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public int getChunk() {
        return mChunk;
    }

    public int getChunks() {
        return mChunks;
    }

    public String getFileAllPath() {
        return mAllPathFileName;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Falls back to the url when no id was set and keeps it, so a task without an id is keyed by
     * its url.
     */
    public String getId() {
        if (TextUtils.isEmpty(mId))
            mId = mUrl;
        return mId;
    }

    public String getReceiveId() {
        return mReceiverId;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public int getUpLoadPercent() {
        return mPercent;
    }

    public int getUploadStatus() {
        return mUploadStatus;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void run() {
        // The row must exist before run starts, and addUploadTask inserts it. A missing row
        // reports error -6.
        dbEntity = uploadDao.load(mId);
        if (dbEntity == null) {
            error(-6);
            return;
        }
        File file = new File(mAllPathFileName);
        if (!file.exists()) {
            error(-1);
            return;
        }
        // Recomputed from the current file length on each run and written to the row.
        calculateFileChunks(file);
        // Starts at the row's saved index, so a resumed upload skips chunks already confirmed.
        mChunk = dbEntity.getChunk();

        HttpLog.I("current upload chunck is" + mChunk);
        mFileName = getFileName(mAllPathFileName);
        HttpLog.I("upload fileName is " + mFileName);

        // setUploadStatus holds the same lock, so the check-and-set below cannot overwrite a
        // status that lands between the check and the assignment.
        while (mChunk <= mChunks && mUploadStatus != UploadStatus.UPLOAD_STATUS_PAUSE && mUploadStatus != UploadStatus.UPLOAD_STATUS_ERROR
                && mUploadStatus != UploadStatus.UPLOAD_STATUS_CANCEL) {

            synchronized (this) {
                if (mUploadStatus == UploadStatus.UPLOAD_STATUS_PAUSE || mUploadStatus == UploadStatus.UPLOAD_STATUS_ERROR
                        || mUploadStatus == UploadStatus.UPLOAD_STATUS_CANCEL) {
                    break;
                }
                mUploadStatus = UploadStatus.UPLOAD_STATUS_UPLOADING;
            }
            Map<String, String> textParams = new HashMap<>();
            textParams.put("fileId", "" + mId);
            textParams.put("chunk", "" + mChunk);
            String url = mUrl + URL_POST_FILE;
            HttpLog.I("paost file url =" + url);

            // long arithmetic, so files over 2 GB keep their offsets; e.g. chunk 3 gives 819200.
            long offset = (mChunk - 1) * (long) FILE_BLOCK_SIZE;
            // The last chunk may be shorter than the block size. getBlock trims it, so
            // fileBlock.length is the real size both sent and checked.
            final byte[] fileBlock = FileUtils.getBlock(offset, file, FILE_BLOCK_SIZE);
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            addParams(builder, textParams);
            RequestBody fileBody = createCustomRequestBody(MEDIA_TYPE_MARKDOWN, fileBlock, new ProgressListener() {

                @Override
                public void onProgress(long contentLength, long remaining, boolean done) {
                    int percent = calcProgressPercent(contentLength, remaining);
                    setUpLoadPercent(percent);
                    // Progress reaches the listener on this upload thread while the chunk is
                    // sent, so a pause from onUploading stops the loop before the next chunk.
                    if (mListener != null) {
                        mListener.onUploading(UploadTask.this, percent);
                    }
                }

            });

            // The chunk is added as a form part named file, after the fileId and chunk text
            // fields.
            builder.addFormDataPart("file", mFileName, fileBody);
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            Response response = null;
            try {
                response = mClient.newCall(request).execute();
                if (response != null && response.isSuccessful()) {
                    // An HTTP success is followed by the check request, and only a confirmed chunk
                    // advances the index.
                    boolean isSuccess = isFileBlockSendSuccess(mId, mChunk, fileBlock.length);
                    HttpLog.I("isFileBlockSendSuccess  is " + isSuccess);
                    if (isSuccess) {
                        // Advancing before saving keeps the row naming the next chunk to send. For
                        // example, after chunk 3 is confirmed the row holds 4.
                        mChunk++;
                        updateChunkInDB(mChunk);
                        Thread.sleep(20);
                    } else {
                        error(-5);
                        break;
                    }
                } else {
                    error(-4);
                    break;
                }

            } catch (IOException e) {
                // A network failure reports the same code as an unsuccessful HTTP response.
                error(-4);
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The chunk response is closed on every path, releasing its connection.
                if (response != null) {
                    close(response);
                }
            }
        }
        // Merge is reached only when every chunk was sent. Each break happens before the
        // increment, so pause, error or cancel leaves mChunk at or below mChunks.
        if (mChunk > mChunks) {
            HttpLog.I("upload file[ " + mFileName + " ]completed");
            notifyMergeFileChunks(mId);
        }
    }

    public void setAllPathFileName(String fileName) {
        this.mAllPathFileName = fileName;
    }

    public void setBuilder(Builder builder) {
        this.mBuilder = builder;
    }

    public void setChunk(Integer chunk) {
        this.mChunk = chunk;
    }

    public void setChunks(int chunks) {
        this.mChunks = chunks;
    }

    public void setClient(OkHttpClient mClient) {
        this.mClient = mClient;
    }

    public void setDbEntity(UploadDBEntity dbEntity) {
        this.dbEntity = dbEntity;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setReceiveId(String receiverId) {
        this.mReceiverId = receiverId;
    }

    public void setSenderId(String senderId) {
        this.mSenderId = senderId;
    }

    public void setUploadDao(UploadDao uploadDao) {
        this.uploadDao = uploadDao;
    }

    /**
     * Pairs with the locked check-and-set in run. The field is volatile, so the loop's unlocked
     * checks see changes made from other threads.
     */
    public synchronized void setUploadStatus(int status) {
        this.mUploadStatus = status;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setmListener(UploadTaskListener mListener) {
        this.mListener = mListener;
    }

    interface ProgressListener {
        void onProgress(long totalBytes, long remainingBytes, boolean done);
    }

    /**
     * uploadStatus defaults to 1, which is UPLOAD_STATUS_INIT.
     */
    public static class Builder {
        private String fileAllPath;
        private String senderId;
        private String receiverId;
        private String url;
        private UploadTaskListener listener;
        private String id;
        private int uploadStatus = 1;
        private int chunk;

        /**
         * Each call builds a new task that keeps a reference to this builder.
         */
        public UploadTask build() {
            return new UploadTask(this);
        }

        public Builder setChunk(int chunk) {
            this.chunk = chunk;
            return this;
        }

        public Builder setFileAllPath(String fileAllPath) {
            this.fileAllPath = fileAllPath;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setListener(UploadTaskListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setReceiverId(String receiverId) {
            this.receiverId = receiverId;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setUploadStatus(int status) {
            this.uploadStatus = status;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
