package com.cyvolio.httpclient.download;

import android.content.Context;

import com.cyvolio.httpclient.database.DataBaseManager;
import com.cyvolio.httpclient.database.DownloadDBEntity;
import com.cyvolio.httpclient.database.DownloadDao;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.httpclient.util.HttpLog;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Coordinates downloads for the process, the counterpart of UploadManager. Each task's progress
 * row is stored before the task runs; tasks and futures are kept by task id.
 */
public class DownloadManager {

    private static DownloadManager manager;
    private OkHttpClient mClient;
    private ExecutorService mExecutor;
    private Map<String, Future> mFutureMap;
    private Map<String, DownloadTask> mCurrentTaskList;
    private int mPoolSize = 1;
    private DownloadDao downloadDao;

    public DownloadManager(Context ctx) {
        super();
        mClient = HttpClientUtil.getInstance().getOkHttpClient();
        downloadDao = DataBaseManager.getInstance(ctx).getDaoSession().getDownloadDao();
        mExecutor = Executors.newFixedThreadPool(mPoolSize);
        mFutureMap = new HashMap<>();
        mCurrentTaskList = new HashMap<>();
    }

    /**
     * Builds the manager on the first call. Later calls ignore ctx.
     */
    public static synchronized DownloadManager getInstance(Context ctx) {
        if (manager == null) {
            manager = new DownloadManager(ctx);
        }
        return manager;
    }

    // 0 prepare, 1 start, 2 downloading
    private boolean isDownloading(DownloadTask task) {
        int status = task.getDownloadStatus();
        return status == 0 || status == 1 || status == 2;
    }

    /**
     * A task with no stored row gets a new one (0 bytes, status -1), which the task renames its
     * file from and saves its progress in; an existing row keeps its progress to resume from.
     */
    public synchronized void addDownloadTask(DownloadTask task, DownloadTaskListener listener) {
        if (task == null || isDownloading(task)) {
            return;
        }
        task.setDownloadDao(downloadDao);
        task.setHttpClient(mClient);
        task.addDownloadListener(listener);
        if (downloadDao.load(task.getId()) == null) {
            downloadDao.insertOrReplace(new DownloadDBEntity(task.getId(), 0L, 0L, task.getUrl(),
                    task.getSaveDirPath(), task.getFileName(), task.getSenderId(), -1));
        }
        submit(task);
    }

    private void submit(DownloadTask task) {
        mCurrentTaskList.put(task.getId(), task);
        mFutureMap.put(task.getId(), mExecutor.submit(task));
    }

    /**
     * Prefers the in-memory task, else one rebuilt from the stored row, else null.
     */
    public synchronized DownloadTask getDownloadTask(String id) {
        DownloadTask task = mCurrentTaskList.get(id);
        if (task == null) {
            DownloadDBEntity entity = downloadDao.load(id);
            if (entity != null) {
                task = DownloadTask.parse(entity);
                task.setDownloadDao(downloadDao);
                task.setHttpClient(mClient);
            }
        }
        return task;
    }

    /**
     * Only sets the flag: the running task stops after its current read and saves its progress.
     */
    public synchronized void pause(String id) {
        DownloadTask task = getDownloadTask(id);
        if (task != null) {
            task.pause();
        }
    }

    /**
     * Runs the task again from its saved progress, with listener as its only listener. Nothing
     * happens when the task is running or neither it nor its row exists.
     */
    public synchronized void resume(String id, DownloadTaskListener listener) {
        DownloadTask task = getDownloadTask(id);
        if (task == null || isDownloading(task)) {
            HttpLog.I("resume " + id + " nothing to resume");
            return;
        }
        task.removeAllDownloadListener();
        task.addDownloadListener(listener);
        task.setDownloadStatus(-1);
        submit(task);
    }

    /**
     * Cancels the task: its partial file and stored row are removed.
     */
    public synchronized void cancel(String id) {
        DownloadTask task = getDownloadTask(id);
        HttpLog.I("cancel task id=" + id);
        if (task != null) {
            mCurrentTaskList.remove(id);
            mFutureMap.remove(id);
            task.cancel();
            downloadDao.deleteByKey(id);
        }
    }
}
