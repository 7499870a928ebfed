package com.cyvolio.httpclient.database;

import android.content.Context;

/**
 * Opens the transfer database (upload and download progress rows) once per process.
 */
public class DataBaseManager {
    private static final String DB_NAME = "httpclient.db";
    private static DataBaseManager instance;
    private final DaoMaster daoMaster;
    // the session the download rows go through, so that a delete here is seen by DownloadManager
    private final DaoSession daoSession;

    private DataBaseManager(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME);
        daoMaster = new DaoMaster(helper.getWritableDb());
        daoSession = daoMaster.newSession();
    }

    public static synchronized DataBaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataBaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public DaoMaster getDaoMaster() {
        return daoMaster;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Drops the stored progress of a download. Does nothing before the database was opened.
     */
    public static synchronized void deletByDownId(String downloadId) {
        if (instance != null) {
            instance.daoSession.getDownloadDao().deleteByKey(downloadId);
        }
    }
}
