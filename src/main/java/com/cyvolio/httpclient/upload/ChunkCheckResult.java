package com.cyvolio.httpclient.upload;

/**
 * checkChunk reply: isExist is "1" when the server holds the chunk with the asked size.
 */
public class ChunkCheckResult {
    private String isExist;

    public String getIsExist() {
        return isExist;
    }
}
