package com.cyvolio.httpclient.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "UPLOAD_DBENTITY", keyed by the upload id.
 */
public class UploadDao extends AbstractDao<UploadDBEntity, String> {

    public static final String TABLENAME = "UPLOAD_DBENTITY";

    /**
     * Properties of entity UploadDBEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property UploadId = new Property(0, String.class, "uploadId", true, "UPLOAD_ID");
        public final static Property Chunks = new Property(1, int.class, "chunks", false, "CHUNKS");
        public final static Property Chunk = new Property(2, int.class, "chunk", false, "CHUNK");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property FileName = new Property(4, String.class, "fileName", false, "FILE_NAME");
        public final static Property SenderId = new Property(5, String.class, "senderId", false, "SENDER_ID");
        public final static Property ReceiverId = new Property(6, String.class, "receiverId", false, "RECEIVER_ID");
        public final static Property UploadStatus = new Property(7, int.class, "uploadStatus", false, "UPLOAD_STATUS");
    }

    public UploadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_DBENTITY\" (" + //
                "\"UPLOAD_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: uploadId
                "\"CHUNKS\" INTEGER NOT NULL ," + // 1: chunks
                "\"CHUNK\" INTEGER NOT NULL ," + // 2: chunk
                "\"URL\" TEXT," + // 3: url
                "\"FILE_NAME\" TEXT," + // 4: fileName
                "\"SENDER_ID\" TEXT," + // 5: senderId
                "\"RECEIVER_ID\" TEXT," + // 6: receiverId
                "\"UPLOAD_STATUS\" INTEGER NOT NULL );"); // 7: uploadStatus
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UploadDBEntity entity) {
        stmt.clearBindings();
        bindString(stmt, 1, entity.getUploadId());
        stmt.bindLong(2, entity.getChunks());
        stmt.bindLong(3, entity.getChunk());
        bindString(stmt, 4, entity.getUrl());
        bindString(stmt, 5, entity.getFileName());
        bindString(stmt, 6, entity.getSenderId());
        bindString(stmt, 7, entity.getReceiverId());
        stmt.bindLong(8, entity.getUploadStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UploadDBEntity entity) {
        stmt.clearBindings();
        String uploadId = entity.getUploadId();
        if (uploadId != null) {
            stmt.bindString(1, uploadId);
        }
        stmt.bindLong(2, entity.getChunks());
        stmt.bindLong(3, entity.getChunk());
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(5, fileName);
        }
        String senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindString(6, senderId);
        }
        String receiverId = entity.getReceiverId();
        if (receiverId != null) {
            stmt.bindString(7, receiverId);
        }
        stmt.bindLong(8, entity.getUploadStatus());
    }

    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UploadDBEntity readEntity(Cursor cursor, int offset) {
        UploadDBEntity entity = new UploadDBEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // uploadId
            cursor.getInt(offset + 1), // chunks
            cursor.getInt(offset + 2), // chunk
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // senderId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // receiverId
            cursor.getInt(offset + 7) // uploadStatus
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UploadDBEntity entity, int offset) {
        entity.setChunks(cursor.getInt(offset + 1));
        entity.setChunk(cursor.getInt(offset + 2));
        entity.setUploadStatus(cursor.getInt(offset + 7));
    }

    @Override
    protected final String updateKeyAfterInsert(UploadDBEntity entity, long rowId) {
        return entity.getUploadId();
    }

    @Override
    public String getKey(UploadDBEntity entity) {
        return entity != null ? entity.getUploadId() : null;
    }

    @Override
    public boolean hasKey(UploadDBEntity entity) {
        return entity.getUploadId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
