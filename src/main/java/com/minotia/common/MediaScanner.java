package com.minotia.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media store scan one file, then tells its listener.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	public interface MediaScanListener {
		void onScanFinish();
	}

	private final MediaScannerConnection connection;
	private final String path;
	private final MediaScanListener listener;

	public MediaScanner(Context context, String path, MediaScanListener listener) {
		this.path = path;
		this.listener = listener;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
		if (listener != null) {
			listener.onScanFinish();
		}
	}
}
