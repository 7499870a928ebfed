package com.cyvolio.httpclient.database;

/**
 * Progress row of one chunked upload (greenDAO entity): the next chunk to send, numbered from 1,
 * and the chunk count.
 */
public class UploadDBEntity {
    private String uploadId;
    private int chunks;
    private int chunk;
    private String url;
    private String fileName;
    private String senderId;
    private String receiverId;
    private int uploadStatus;

    public UploadDBEntity(String uploadId, int chunks, int chunk, String url, String fileName,
            String senderId, String receiverId, int uploadStatus) {
        this.uploadId = uploadId;
        this.chunks = chunks;
        this.chunk = chunk;
        this.url = url;
        this.fileName = fileName;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.uploadStatus = uploadStatus;
    }

    public String getUploadId() {
        return this.uploadId;
    }

    public int getChunks() {
        return this.chunks;
    }

    public void setChunks(int chunks) {
        this.chunks = chunks;
    }

    public int getChunk() {
        return this.chunk;
    }

    public void setChunk(int chunk) {
        this.chunk = chunk;
    }

    public String getUrl() {
        return this.url;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public String getReceiverId() {
        return this.receiverId;
    }

    public int getUploadStatus() {
        return this.uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }
}
