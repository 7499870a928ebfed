/*
 * Downloads one URL into a file under a save directory and reports each stage to registered
 * DownloadTaskListener objects. It resumes from a byte count kept in a DownloadDao record. run
 * loads or creates that record, opens the file, asks for the remaining bytes with a Range header,
 * writes the body at the saved offset and saves progress every UPDATE_SIZE bytes. Another thread
 * stops the loop through pause or cancel, which only set the volatile status that the loop checks
 * after each read. At the end, a finished download deletes its record, any other outcome stores
 * the status, and the final status picks the listener callback.
 */
package com.cyvolio.httpclient.download;

import android.os.StatFs;
import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.cyvolio.httpclient.database.DownloadDBEntity;
import com.cyvolio.httpclient.database.DownloadDao;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.httpclient.util.HttpLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress fields and the file handle are plain fields written by run; only downloadStatus is
 * volatile, so it is the one field whose writes from another thread the running loop is sure to
 * see.
 */
public class DownloadTask implements Runnable
{
    //每累计下载该字节数后保存一次进度
    private int UPDATE_SIZE = 50 * 1024;
    private OkHttpClient client;
    /**
     * Open handle on the target file during run, replaced when the server ignores the range and
     * the file is recreated, and closed in the finally block.
     */
    private RandomAccessFile file;

    //任务id
    private String mId;
    //所包含的url
    private String mUrl;
    //存储的文件名称
    private String mFileName;
    //存储目录
    private String mSaveDirPath;
    //总大小
    private long toolSize;
    //已下载的大小
    private long completedSize;
    //下载的状态
    private volatile int downloadStatus = -1;
    //发起下载的user
    private String mSenderId;

    /**
     * Must be called before run, which reads and writes the record through this DAO from its first
     * steps; neither the builder nor parse sets it.
     */
    public void setDownloadDao(DownloadDao downloadDao) {
        this.downloadDao = downloadDao;
    }

    private DownloadDao downloadDao;

    /**
     * Stored record for mId; run keeps its completed size, total size and status in step with this
     * task's fields.
     */
    private DownloadDBEntity dbEntity;

    /**
     * run notifies only this list; the single listener field below is returned by getListener but
     * is not called by any code here.
     */
    private List<DownloadTaskListener> listeners = new ArrayList<>();
    private DownloadTaskListener listener = null;

    private DownloadTask(){}

    /**
     * Builder values are only defaults: run replaces the sizes and file name with stored ones when
     * a record for mId exists.
     */
    private DownloadTask(Builder builder)
    {
        mId = builder.fileId;
        mUrl = builder.url;
        mFileName = builder.fileName;
        mSaveDirPath = builder.savePath;
        mSenderId = builder.senderId;
    }

    /**
     * 下载任务的构建器
     */
    public static class Builder
    {
        //远程文件地址
        private String url;
        //本地存储地址
        private String savePath;
        //本地存储文件名称
        private String fileName;
        //文件的Id
        private String fileId;
        //文件的发送人
        private String senderId;

        public Builder(){}

        /**
         * run joins the save path and file name by plain concatenation, so the save path needs a
         * trailing separator: "/data/dl/" with "a.zip" gives "/data/dl/a.zip", while "/data/dl"
         * would give "/data/dla.zip".
         */
        public DownloadTask build()
        {
            return new DownloadTask(this);
        }

        public Builder setUrl(String url)
        {
            this.url = url;
            return this;
        }

        public Builder setSavePath(String savePath)
        {
            // mkdirs creates any missing parent directories, and a failure is logged.
            File saveFile = new File(savePath);
            if (!saveFile.exists())
            {
                HttpLog.W("save file path not exist,now create");
                if (!saveFile.mkdirs()) {
                    HttpLog.E("create save file path failed: " + savePath);
                }
            }
            this.savePath = savePath;
            return this;
        }

        public Builder setFileName(String fileName)
        {
            this.fileName = fileName;
            return this;
        }

        public Builder setFileId(String fileId)
        {
            this.fileId = fileId;
            return this;
        }

        public Builder setSenderId(String senderId)
        {
            this.senderId = senderId;
            return this;
        }
    }


    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setSaveDirPath(String mSaveDirPath) {
        this.mSaveDirPath = mSaveDirPath;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public void setListener(DownloadTaskListener listener) {
        this.listener = listener;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }


    /**
     * 添加下载监听者
     *
     * @param listener
     */
    public void addDownloadListener(DownloadTaskListener listener)
    {
        // Null is ignored; a listener added twice is notified twice.
        if (null != listener)
        {
            listeners.add(listener);
        }
    }

    /**
     * 移除listener
     *
     * @param listener
     */
    public void removeDownloadListener(DownloadTaskListener listener)
    {
        if (null != listener)
        {
            listeners.remove(listener);
        }
    }

    /**
     * 移除全部listener
     */
    public void removeAllDownloadListener()
    {
        listeners.clear();
    }

    public void setHttpClient(OkHttpClient client) {
        this.client = client;
    }


    @Override
    public void run()
    {
        HttpLog.I("run downloadStatus="+downloadStatus);
        //已暂停的任务不再执行
        if (downloadStatus == 6) {
            return;
        }
        // Status codes used by run: -1 new, 0 preparing, 1 started, 2 receiving, 3 cancelled, 4
        // error, 5 done, 6 paused. A pause set before this point ends run early, but a cancel is
        // overwritten here.
        downloadStatus = 0;
        //准备工作
        onPrepare();


        Response response = null;
        InputStream is = null;
        BufferedInputStream bis = null;

        try {
            // A stored record wins over the builder values, so a resumed task takes its offset,
            // total size and file name from it; otherwise a fresh record with zero progress and
            // status 0 is inserted.
            dbEntity = downloadDao.load(mId);
            if ( dbEntity != null) {
                completedSize = dbEntity.getCompletedSize();
                toolSize = dbEntity.getToolSize();
                mFileName = dbEntity.getFileName();
            } else {
                dbEntity =new DownloadDBEntity(mId,toolSize,0L,mUrl,mSaveDirPath,mFileName,mSenderId,downloadStatus);
                downloadDao.insertOrReplace(dbEntity);
            }

            HttpLog.I("access fileName = "+mFileName);
            // Rejects names with a directory part so the file stays directly inside the save
            // directory; a null name passes this check.
            if (!hasPlainFileName()) {
                throw new FileNotFoundException("invalid file name: " + mFileName);
            }
            file = new RandomAccessFile(mSaveDirPath+mFileName, "rwd");
            if ( file == null ) {
                HttpLog.E("access savefile = " + mSaveDirPath + mFileName + " return null");
                downloadStatus = 4;
                onError(DownloadTaskListener.DOWNLOAD_ERROR_ACCESS_FILE_FAILED);
                return;
            }

            long fileLen = file.length();
            HttpLog.I("file length ="  + fileLen);
            HttpLog.I("file completedSize =" + completedSize);
            // The stored count can run ahead of the bytes on disk, so the file length caps the
            // offset: a record at 60000 with a 51200-byte file resumes at 51200.
            if ( fileLen < completedSize) {
                completedSize = fileLen;
            }
            // A non-empty file already as long as the expected total is reported as an error
            // rather than as done; with a total of 0, still unknown, any non-empty file also ends
            // here.
            if ( (fileLen != 0) && (toolSize <= fileLen) ) {
                HttpLog.W("unnormal finishi down file.....");
                downloadStatus = 4;
                onError(DownloadTaskListener.DOWNLOAD_ERROR_FILE_EXCEPTION);
                return;
            }

            HttpLog.I("run completedSize="+completedSize);
            downloadStatus = 1;
            //开始下载
            onStart();

            //请求失败时跳出，仍需更新数据库状态并通知结果
            request:
            {
                // Breaking out of this labelled block jumps past it, so the finally block and the
                // status save after it still run.
                Map<String, String> headMap = new HashMap<>();
                // Asks only for the bytes not yet written, e.g. "bytes=51200-" after 51200 bytes;
                // at 0 it asks for the whole file.
                headMap.put("RANGE", "bytes=" + completedSize + "-");
                response = HttpClientUtil.getInstance().syncHttpGet(mUrl, headMap);
                // A reply with an unsuccessful status passes its HTTP code, such as 404, to
                // onError; no reply at all gives DOWNLOAD_ERROR_HTTP_REQUEST_EXCEPTION.
                if ( (response == null) || !response.isSuccessful() ) {
                    if ( (response != null) && !response.isSuccessful() ) {
                        int httpCode = response.code();
                        downloadStatus = 4;
                        onError(httpCode);
                        break request;
                    }
                    downloadStatus = 4;
                    onError(DownloadTaskListener.DOWNLOAD_ERROR_HTTP_REQUEST_EXCEPTION);
                    break request;
                }

                ResponseBody body = response.body();
                // A missing body leaves status 1, which the save after finally stores and the
                // final switch only logs.
                if (body == null) {
                    break request;
                }

                //存在内存空间不足情况
                if ( getAvailableMemorySize(mSaveDirPath) < body.contentLength()) {
                    // OkHttp reports -1 for an unknown length, so such a body always passes this
                    // check.
                    HttpLog.W("storage space is not enough.....");
                    downloadStatus = 4;
                    onError(DownloadTaskListener.DOWNLOAD_ERROR_STORAGE_NOT_ENOUGH);
                    // Unlike the breaks above, this return skips the status save after finally and
                    // the final switch.
                    return;
                }

                downloadStatus = 2;

                // toolSize is taken from the body's length only while it is unset and the length
                // is known. Later runs keep the first stored value.
                if (toolSize <= 0 && body.contentLength() > 0) {
                    toolSize = body.contentLength();
                    dbEntity.setToolSize(toolSize);
                    downloadDao.update(dbEntity);
                }

                // With no Content-Range header the server sent the whole file rather than the
                // requested part. The old handle is closed, the file deleted and reopened empty,
                // and writing starts at 0.
                if ( TextUtils.isEmpty(response.header("Content-Range")) ) {
                    //从头下载
                    //重新下载
                    this.file.close();
                    File file = new File(mSaveDirPath + mFileName);
                    if ( file.exists()) {
                        file.delete();
                    }
                    this.file = new RandomAccessFile(mSaveDirPath + mFileName, "rwd");
                    completedSize = 0L;
                }

                //获取流
                file.seek(completedSize);
                is = body.byteStream();
                bis = new BufferedInputStream(is);
                // Reads in 2048-byte chunks, so with full chunks progress is saved every 25 reads
                // (25 × 2048 = 51200 = UPDATE_SIZE).
                byte[] cache = new byte[1024 * 2];
                int size = 0;

                //距上次保存进度后已下载的字节数
                int unsavedSize = 0;
                // The status is checked after each read, so a pause or cancel stops the loop after
                // at most one more chunk is written; a read of -1 at end of stream also ends it.
                while ((size = bis.read(cache)) > 0 && (downloadStatus != 3
                        && downloadStatus != 6)) {
                    file.write(cache, 0, size);
                    completedSize += size;
                    unsavedSize += size;
                    if (unsavedSize >= UPDATE_SIZE) {
                        unsavedSize = 0;
                        dbEntity.setCompletedSize(completedSize);
                        downloadDao.update(dbEntity);
                        //更新下载进度
                        onDownloading();
                    }
                }

                // Without a known length, the bytes read up to the end of stream are the total.
                if (toolSize <= 0 && size <= 0) {
                    // size <= 0 tells end of stream apart from a stop by pause or cancel, where
                    // the last read returned a positive count.
                    toolSize = completedSize;
                    dbEntity.setToolSize(toolSize);
                }

                // Saves the tail below UPDATE_SIZE that the loop did not save, also when the loop
                // stopped for a pause or cancel.
                dbEntity.setCompletedSize(completedSize);
                downloadDao.update(dbEntity);
                HttpLog.I("onDownloading2 " + dbEntity.toString());
                onDownloading();
            }

        }
        catch (FileNotFoundException e)
        {
            // Catches both the invalid name thrown above and a file that RandomAccessFile cannot
            // open or create.
            downloadStatus = 4;
            onError(DownloadTaskListener.DOWNLOAD_ERROR_FILE_NOT_FOUND);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            downloadStatus = 4;
            onError(DownloadTaskListener.DOWNLOAD_ERROR_IO_ERROR);
            e.printStackTrace();
        }
        finally { //数据库更新
            // Runs after every path, returns included, so the offset reached so far is stored even
            // after an IO error.
            dbEntity.setCompletedSize(completedSize);
            downloadDao.update(dbEntity);
            HttpLog.D("onDownloadComplete " + dbEntity.toString());
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (response != null && response.body() != null) {
                response.body().close();
            }

            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }

        // Only a non-empty download whose count equals the total counts as finished: its record is
        // deleted and status 5 set. Anything else keeps the record with the current status, e.g. 6
        // after a pause, so a later run can resume.
        if (completedSize == 0 || ( toolSize != completedSize) ) {
            dbEntity.setDownloadStatus(downloadStatus);
            downloadDao.update(dbEntity);
            HttpLog.I("onDownloadComplete2" + dbEntity.toString());
        } else {
            downloadStatus = 5;
            downloadDao.delete(dbEntity);
        }


        // Only statuses 3, 5 and 6 notify listeners here; status 2, left when the body ended short
        // of the total, is only logged.
        switch (downloadStatus)
        {
            case 5: //下载完成
            {
                onCompleted();
                break;
            }
            case 6: //暂停
                onPause();
                break;
            case 3: //取消
            {
                // Cancel removes the stored record and the partial file, so a later run starts
                // over with a fresh record.
                downloadDao.delete(dbEntity);
                if (hasPlainFileName()) {
                    File file = new File(mSaveDirPath + mFileName);
                    if ( file.exists()) {
                        file.delete();
                    }
                }
                onCancel();
                break;
            }
            case 4: //出错，已在出错时通知
                break;
            default:
                HttpLog.I("not deal downloadStatus = " + downloadStatus);
                break;
        }
    }

    /**
     * 任务准备通知
     */
    private void onPrepare()
    {
        for (DownloadTaskListener listener : listeners)
        {
            listener.onPrepare(this);
        }

        HttpLog.I("query id = " + mId);
        // run calls this before it loads or inserts the record, so a task without a stored record
        // gets no rename here.
        dbEntity = downloadDao.load(mId);
        if ( dbEntity == null) {
            HttpLog.E("dbEntity load error ");
            return;
        }
        // Zero progress with status -1 marks a stored task that has not run. Its name is then made
        // unique in the save directory by FileUtils.renameFile, and the new name is stored for
        // later runs.
        if ( (dbEntity.getCompletedSize() == 0) && (dbEntity.getDownloadStatus() == -1)) {
            String renameFile = FileUtils.renameFile(mSaveDirPath, mFileName);
            HttpLog.I("renameFile = " + renameFile);
            setFileName(renameFile);
            dbEntity.setFileName(renameFile);
            downloadDao.update(dbEntity);
        } else {
            HttpLog.I("complete size = " + dbEntity.getCompletedSize());
        }
    }

    /**
     * 任务开始下载
     */
    private void onStart()
    {
        for (DownloadTaskListener listener : listeners)
        {
            listener.onStart(this);
        }
    }

    /**
     * 任务正在下载
     */
    private void onDownloading()
    {
        for (DownloadTaskListener listener : listeners)
        {
            listener.onDownloading(this);
        }
    }

    /**
     * 下载完成
     */
    private void onCompleted()
    {
        HttpLog.I("onCompleted" + mId +"listener size:" + listeners.size());
        for (DownloadTaskListener listener : listeners) {
            listener.onCompleted(this);
        }
    }

    /**
     * 下载暂停通知
     */
    private void onPause() {
        for (DownloadTaskListener listener : listeners) {
            listener.onPause(this);
        }
    }

    /**
     * 下载取消通知
     */
    private void onCancel() {
        for (DownloadTaskListener listener : listeners) {
            listener.onCancel(this);
        }
    }

    /**
     * 下载失败通知
     *
     * @param errCode
     */
    private void onError(int  errCode) {
        for (DownloadTaskListener listener : listeners)
        {
            listener.onError(this, errCode);
        }
    }

    /**
     * 获取当前下载的状态
     *
     */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * 获取当前保存的文件名称
     *
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * id
     */
    public String getId()
    {
        return mId;
    }

    /**
     * url
     */
    public String getUrl()
    {
        return mUrl;
    }

    /**
     * 发送人id
     */
    public String getSenderId()
    {
        return mSenderId;
    }

    /**
     * 任务大小
     */
    public long getToolSize()
    {
        return toolSize;
    }

    /**
     * 获取已下载的大小
     */
    public long getCompletedSize()
    {
        return completedSize;
    }

    /**
     * 获取下载进度的百分比
     */
    public float getPercent()
    {
        // Long division before the float conversion drops the fraction: 1023 of 1024 bytes gives
        // 99, not 99.9; a total of 0 gives 0.
        return toolSize == 0 ? 0 : ((completedSize * 100) / toolSize);
    }

    public String getSaveDirPath() {
        return mSaveDirPath;
    }

    public DownloadTaskListener getListener() {
        return listener;
    }

    public void setTotalSize(long size) {
        this.toolSize = size;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    /**
     * 下载暂停
     */
    public void pause()
    {
        // Only sets the status; the running loop sees it after its next read, and run then stores
        // status 6 and calls onPause.
        setDownloadStatus(6);
    }

    /**
     * 取消下载任务
     */
    public void cancel()
    {
        // The file is deleted at once while a running loop may still hold its handle; run's cancel
        // branch then deletes the record, deletes the file if present and calls onCancel.
        setDownloadStatus(3);

        if (hasPlainFileName()) {
            File file = new File(mSaveDirPath+mFileName);
            if ( file.exists()) {
                file.delete();
            }
        }
    }

    //文件名不能包含目录部分
    private boolean hasPlainFileName() {
        if (mFileName == null) {
            // A null name counts as plain here.
            return true;
        }
        return mFileName.indexOf('/') < 0
                && mFileName.indexOf(File.separatorChar) < 0
                && !".".equals(mFileName)
                && !"..".equals(mFileName);
    }

    /**
     * Rebuilds a task from a stored record for resuming; the DAO and listeners still have to be
     * set before run.
     */
    public static DownloadTask parse(DownloadDBEntity entity){
        DownloadTask task = new DownloadTask();
        task.setDownloadStatus(entity.getDownloadStatus());
        task.setId(entity.getDownloadId());
        task.setUrl(entity.getUrl());
        task.setFileName(entity.getFileName());
        task.setSaveDirPath(entity.getSaveDirPath());
        task.setCompletedSize(entity.getCompletedSize());
        task.setDbEntity(entity);
        task.setTotalSize(entity.getToolSize());

        return task;
    }

    //返回可用空间的大小
    private long getAvailableMemorySize(String path) {
        // Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4096000.
        StatFs statfs = new StatFs(path);
        long size = statfs.getBlockSize();
        long countBlock = statfs.getAvailableBlocks();
        return size * countBlock;
    }

    public void setDbEntity(DownloadDBEntity dbEntity) {
        this.dbEntity = dbEntity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadTask that = (DownloadTask) o;

        // Two tasks are equal when both id and URL match, nulls included.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        return mUrl != null ? mUrl.equals(that.mUrl) : that.mUrl == null;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
