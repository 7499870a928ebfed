package com.cyvolio.httpclient.database;

/**
 * Progress row of one resumable download (greenDAO entity).
 */
public class DownloadDBEntity {
    private String downloadId;
    private long toolSize;
    private long completedSize;
    private String url;
    private String saveDirPath;
    private String fileName;
    private String senderId;
    private int downloadStatus;

    public DownloadDBEntity(String downloadId, long toolSize, long completedSize, String url,
            String saveDirPath, String fileName, String senderId, int downloadStatus) {
        this.downloadId = downloadId;
        this.toolSize = toolSize;
        this.completedSize = completedSize;
        this.url = url;
        this.saveDirPath = saveDirPath;
        this.fileName = fileName;
        this.senderId = senderId;
        this.downloadStatus = downloadStatus;
    }

    public String getDownloadId() {
        return this.downloadId;
    }

    public long getToolSize() {
        return this.toolSize;
    }

    public void setToolSize(long toolSize) {
        this.toolSize = toolSize;
    }

    public long getCompletedSize() {
        return this.completedSize;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    public String getUrl() {
        return this.url;
    }

    public String getSaveDirPath() {
        return this.saveDirPath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        return "DownloadDBEntity{downloadId='" + downloadId + "', toolSize=" + toolSize
                + ", completedSize=" + completedSize + ", url='" + url + "', saveDirPath='"
                + saveDirPath + "', fileName='" + fileName + "', senderId='" + senderId
                + "', downloadStatus=" + downloadStatus + "}";
    }
}
