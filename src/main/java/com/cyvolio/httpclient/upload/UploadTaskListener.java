/*
 * Declares the callbacks through which an upload reports its progress: preparing, starting,
 * uploading progress, pause, cancel, completion with a result string, and error. It also defines
 * the negative error codes that onError receives.
 */
package com.cyvolio.httpclient.upload;

import com.cyvolio.httpclient.download.DownloadTask;

public interface UploadTaskListener {
	
	/**
	 * Each failure kind has its own negative code, passed as the errorcode argument of onError.
	 */
	public static final int UPLOAD_ERROR_FILE_NOT_FOUND = -1;
	public static final int UPLOAD_ERROR_IO_ERROR = -2;
	public static final int UPLOAD_ERROR_FILE_OPEN_FAILED = -3;
	public static final int UPLOAD_ERROR_REQUEST_FAILED = -4;
	public static final int UPLOAD_ERROR_FILE_BLOCK_TRANSFER_FAILED = -5;
	public static final int UPLOAD_ERROR_ACCESS_DATABASE_FAILED = -6;
	public static final int UPLOAD_ERROR_MERGE_CHUNKS_FAILED = -7;
	
	public void onPrepare(DownloadTask uploadTask);
	public void onStart(DownloadTask uploadTask);
	public void onUploading(UploadTask uploadTask, int totalLength);
	public void onPause(UploadTask uploadTask);
	public void onCancel(DownloadTask uploadTask);
	public void onCompleted(UploadTask uploadTask, String result);
	public void onError(UploadTask uploadTask, int errorcode);

}
