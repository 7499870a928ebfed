/*
 * Holds one file id string, which is written through setFileID and read through getFileId.
 */
package com.cyvolio.httpclient.upload;

public class GetFileIdResult {
    private String fileId;

    public String getFileId() {
        return fileId;
    }

    public void setFileID(String fileID) {
        this.fileId = fileID;
    }
}
