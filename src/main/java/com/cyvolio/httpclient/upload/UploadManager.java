/*
 * Queues upload tasks on one worker thread and tracks them both in memory and in the upload table.
 * addUploadTask and resume give each task the shared HTTP client and DAO, register it by id,
 * submit it, and keep its Future. addUploadTask also inserts a row when none exists. Lookups try
 * the in-memory map first, then rebuild a task from its stored row. Pause and cancel only set the
 * task's status field, which the running loop checks before each chunk. Cancel also deletes the
 * row.
 */
package com.cyvolio.httpclient.upload;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.cyvolio.httpclient.database.DataBaseManager;
import com.cyvolio.httpclient.database.UploadDBEntity;
import com.cyvolio.httpclient.database.UploadDao;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.httpclient.util.HttpLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UploadManager {

    /**
     * Volatile, so the double-checked creation in getInstance and init publishes a fully built
     * manager to other threads.
     */
    private static volatile UploadManager manager;
    private OkHttpClient mClient;
    private ExecutorService mExecutor;
    private Map<String, Future> mFutureMap;
    private Map<String, UploadTask> mCurrentTaskList;
    /**
     * A single thread, so submitted tasks run one after another in submit order.
     */
    private int mPoolSize = 1;
    /**
     * Static, but assigned in the constructor, so the static deleteByNumber needs getInstance to
     * have run first.
     */
    private static UploadDao uploadDao;

    public UploadManager(Context ctx) {
        super();
        inithttpClient();
        initDaoDataBase(ctx);
        mExecutor = Executors.newFixedThreadPool(mPoolSize);
        mFutureMap = new HashMap<>();
        mCurrentTaskList = new HashMap<>();
    }

    /**
     * Runs as one bulk delete in the database. Entities already loaded in the session are left
     * attached.
     */
    public static void deleteByNumber(String number) {
        HttpLog.I("upload delete number = " + number);
        // delete the upload records whose receiver is this number
        uploadDao.queryBuilder().where(UploadDao.Properties.ReceiverId.eq(number)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * The unlocked null check keeps later calls lock-free. init repeats the check under the class
     * lock, so concurrent first calls build only one manager. ctx is used only on that first call.
     */
    public static final UploadManager getInstance(Context ctx) {
        if (manager == null) {
            init(ctx);
        }
        return manager;
    }

    private static synchronized void init(Context ctx) {
        if (manager == null) {
            manager = new UploadManager(ctx);
        }
    }

    private void initDaoDataBase(Context ctx) {
        // Assigns the static DAO from a new session opened on the shared database.
        uploadDao = DataBaseManager.getInstance(ctx).getDaoMaster().newSession().getUploadDao();
    }

    private void inithttpClient() {
        mClient = HttpClientUtil.getInstance().getOkHttpClient();
    }

    private boolean isUploading(UploadTask task) {
        return task != null && task.getUploadStatus() == UploadStatus.UPLOAD_STATUS_UPLOADING;
    }

    /**
     * Attaches a builder mirroring the task's status, path, url and id, and returns the same task
     * object rather than a copy.
     */
    private UploadTask parseEntity2Task(UploadTask task) {
        UploadTask.Builder builder1 = new UploadTask.Builder().setUploadStatus(task.getUploadStatus())
                .setFileAllPath(task.getFileAllPath())
                .setUrl(task.getUrl())
                .setId(task.getId());
        task.setBuilder(builder1);
        return task;
    }

    public void addUploadTask(UploadTask task) {
        if (task == null)
            return;
        // A task already in the uploading state is ignored, so adding a running task twice does
        // not queue it again.
        if (isUploading(task)) {
            return;
        }

        task.setClient(mClient);
        // Reset to init, because the run loop will not start on pause, error or cancel.
        task.setUploadStatus(UploadStatus.UPLOAD_STATUS_INIT);
        task.setUploadDao(uploadDao);
        // The row is inserted only for new ids. An existing row keeps its saved chunk index, which
        // run uses as its starting point.
        if (getDBTaskById(task.getId()) == null) {
            // save the task to db
            UploadDBEntity dbEntity = new UploadDBEntity(task.getId(),
                    0,
                    1,
                    task.getUrl(),
                    task.getFileAllPath(),
                    task.getSenderId(),
                    task.getReceiveId(),
                    task.getUploadStatus());
            uploadDao.insertOrReplace(dbEntity);
        }
        // Registered before submit, so getCurrentTaskById finds the task even if it starts at
        // once.
        mCurrentTaskList.put(task.getId(), task);
        Future future = mExecutor.submit(task);
        mFutureMap.put(task.getId(), future);
    }

    /**
     * When the task is live in memory, its loop sees the cancel status before the next chunk. The
     * Future is only dropped from the map, not cancelled. A task rebuilt from the database is a
     * separate object, so only the row deletion affects it.
     */
    public void cancel(String taskId) {
        // to get the task and cancel it
        UploadTask uploadTask = getUploadTask(taskId);
        HttpLog.I("cancel task id=" + taskId);
        if (uploadTask != null) {
            HttpLog.I("cancel task not null. do cancel");
            mCurrentTaskList.remove(taskId);
            mFutureMap.remove(taskId);
            uploadTask.setUploadStatus(UploadStatus.UPLOAD_STATUS_CANCEL);
            // remove task from db
            uploadDao.deleteByKey(uploadTask.getId());
        }
    }

    public UploadTask getCurrentTaskById(String id) {
        return mCurrentTaskList.get(id);
    }

    /**
     * parse builds a new UploadTask from the stored row on every call, so changes to the returned
     * object do not reach a task that is already running.
     */
    public UploadTask getDBTaskById(String id) {
        UploadDBEntity dbEntity = uploadDao.load(id);
        return dbEntity != null? UploadTask.parse(dbEntity) : null;
    }

    /**
     * Prefers the live in-memory task and falls back to a copy rebuilt from the database.
     */
    public UploadTask getUploadTask(String id) {
        UploadTask uploadTask = getCurrentTaskById(id);
        return uploadTask == null ? getDBTaskById(id) : uploadTask;
    }

    /**
     * Only sets the flag. A chunk already being sent finishes, and the loop stops before the next
     * one.
     */
    public void pause(UploadTask task) {
        if (task != null) {
            task.setUploadStatus(UploadStatus.UPLOAD_STATUS_PAUSE);
        }
    }

    /**
     * For an id not held in memory, this pauses a rebuilt copy that no running task shares.
     */
    public void pause(String id) {
        UploadTask uploadTask = getUploadTask(id);
        if (uploadTask != null) {
            pause(uploadTask);
        }
    }

    /**
     * A live task keeps its client and DAO and is simply resubmitted with the new listener, unless
     * it is currently uploading. A task found only in the database is wired up with client, DAO
     * and listener, then registered before it is submitted.
     */
    public void resume(String taskId, UploadTaskListener listener) {

        UploadTask uploadTask = getCurrentTaskById(taskId);
        if (uploadTask != null) {
            HttpLog.E("resume getCurrentTaskById is not null");
            if (!isUploading(uploadTask)) {
                uploadTask.setUploadStatus(UploadStatus.UPLOAD_STATUS_INIT);
                uploadTask.setmListener(listener);
                Future future = mExecutor.submit(uploadTask);
                mFutureMap.put(uploadTask.getId(), future);
            }
        } else {
            uploadTask = getDBTaskById(taskId);
            if (uploadTask != null) {
                HttpLog.E("resume getDBTaskById is not null");
                uploadTask.setUploadStatus(UploadStatus.UPLOAD_STATUS_INIT);
                uploadTask.setClient(mClient);
                uploadTask.setUploadDao(uploadDao);
                uploadTask.setmListener(listener);
                mCurrentTaskList.put(taskId, uploadTask);
                Future future = mExecutor.submit(uploadTask);
                mFutureMap.put(uploadTask.getId(), future);
            }
        }
    }

    /**
     * Replaces the in-memory entry only when the id is already known, either in memory or in the
     * database.
     */
    public void updateUploadTask(UploadTask task) {
        if (task == null)
            return;
        UploadTask uploadTask = getUploadTask(task.getId());
        if (uploadTask != null) {
            mCurrentTaskList.put(task.getId(), task);
        }
    }

}
