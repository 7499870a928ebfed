package com.cyvolio.httpclient.upload;

/**
 * mergeChunks reply: result "1" with the merged file's download url, "-1" when a chunk is missing.
 */
public class MergeChunkResult {
    private String result;
    private String url;

    public String getResult() {
        return result;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "MergeChunkResult{result='" + result + "', url='" + url + "'}";
    }
}
