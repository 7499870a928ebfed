package com.cyvolio.httpclient.download;

public interface DownloadTaskListener
{
    /**
     * Task errors are negative. run also passes the HTTP status code to onError when the
     * response is not successful.
     */
    int DOWNLOAD_ERROR_FILE_NOT_FOUND = -1;
    int DOWNLOAD_ERROR_IO_ERROR = -2;
    int DOWNLOAD_ERROR_ACCESS_FILE_FAILED = -3;
    int DOWNLOAD_ERROR_FILE_EXCEPTION = -4;
    int DOWNLOAD_ERROR_HTTP_REQUEST_EXCEPTION = -5;
    int DOWNLOAD_ERROR_STORAGE_NOT_ENOUGH = -6;

    /**
     * 下载任务准备
     *
     * @param task
     */
    void onPrepare(DownloadTask task);

    /**
     * 下载任务启动
     *
     * @param task
     */
    void onStart(DownloadTask task);

    /**
     * 下载任务正在进行
     *
     * @param task
     */
    void onDownloading(DownloadTask task);

    /**
     * 下载任务下载完成
     *
     * @param task
     */
    void onCompleted(DownloadTask task);

    /**
     * 下载任务暂停
     *
     * @param task
     */
    void onPause(DownloadTask task);

    /**
     * 下载任务取消
     * @param task
     */
    void onCancel(DownloadTask task);

    /**
     * 下载失败
     * @param task
     * @param errCode
     */
    void onError(DownloadTask task,int errCode);

}
