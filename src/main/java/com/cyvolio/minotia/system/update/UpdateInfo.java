/*
 * Mutable result of one update check and of any download that follows it, passed from
 * UpdateManager to its listeners. The fluent setters and mark methods change this same instance
 * and return it, so callers chain them before notifying. downloadStatus holds one of the fixed
 * codes set by the mark methods and cleared by resetDownloadStatus. getFileName turns the server
 * url into a version id, which the manager compares with downloaded APK versions and stored
 * download ids.
 */
package com.cyvolio.minotia.system.update;

public class UpdateInfo {
	public String url;							// url地址
	public boolean hasUpdate;					// hasUpdate
	public boolean forceUpdate;					// 是否强制
	/**
	 * Copied from the check response's isNull field; in the shown code only toString reads it.
	 */
	public boolean isNull;
	/**
	 * Set by enableDownload just before a download starts and cleared on the path that reports
	 * without downloading.
	 */
	public boolean needDownload;
	public int downloadStatus;					// 0: finished, 1: downloading, 100: error, 101: network error
	public boolean shouldToast;
	/**
	 * Set when the check request fails or the response does not parse as a JSON array.
	 */
	public boolean checkNetworkError;
	public boolean shouldShowDialog;

	public UpdateInfo setShouldShowDialog(boolean shouldShowDialog) {
		this.shouldShowDialog = shouldShowDialog;
		return this;
	}
	public UpdateInfo enableDownload() {
		needDownload = true;
		return this;
	}
	
	public UpdateInfo disableDownload() {
		needDownload = false;
		return this;
	}
	
	public UpdateInfo resetDownloadStatus() {
		downloadStatus = 0;
		return this;
	}
	
	
	public UpdateInfo setShouldToast(boolean shouldToast) {
		this.shouldToast = shouldToast;
		return this;
	}
	
	public UpdateInfo markDownloading() {
		downloadStatus = 1;
		return this;
	}
	
	public UpdateInfo markDownloadError() {
		downloadStatus = 100;
		return this;
	}
	
	public UpdateInfo markDownloadNetworkError() {
		downloadStatus = 101;
		return this;
	}
	
	public UpdateInfo markCheckNetworkError() {
		checkNetworkError = true;
		return this;
	}
	
	/**
	 * Returns the text between the last '/' and the last '.', e.g. "apk/1.2.3.apk" gives "1.2.3".
	 * Returns null for a null url, for a url with no '/', or when the last '.' comes before the
	 * last '/', e.g. "v1.0/app".
	 */
	public String getFileName() {
		if (url != null) {
			int dot = url.lastIndexOf("/");
			int point = url.lastIndexOf(".");
			if (dot >= 0 && dot < point) {
				return url.substring(dot+1, point);
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("url:").append(url).append(", ");
		// These labels use the server's JSON key names (status, isforce), not the field names.
		builder.append("status: ").append(hasUpdate).append(", ");
		builder.append("isforce: ").append(forceUpdate).append(", ");
		builder.append("isNull: ").append(isNull).append(", ");
		builder.append("isNeedDownload: ").append(needDownload).append(", ");
		builder.append("downloadStatus: ").append(downloadStatus).append(", ");
		builder.append("shouldToast: ").append(shouldToast).append(", ");
		builder.append("checkNetworkError: ").append(checkNetworkError).append(", ");
		builder.append("shouldShowDialog: ").append(shouldShowDialog);
		return builder.toString();
	}
}
