package com.cyvolio.httpclient.database;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAOs of one session of the transfer database.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig uploadDaoConfig;
    private final DaoConfig downloadDaoConfig;

    private final UploadDao uploadDao;
    private final DownloadDao downloadDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        uploadDaoConfig = daoConfigMap.get(UploadDao.class).clone();
        uploadDaoConfig.initIdentityScope(type);

        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);

        uploadDao = new UploadDao(uploadDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);

        registerDao(UploadDBEntity.class, uploadDao);
        registerDao(DownloadDBEntity.class, downloadDao);
    }

    public UploadDao getUploadDao() {
        return uploadDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }
}
