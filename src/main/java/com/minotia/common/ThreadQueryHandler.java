/*
 * Runs content-resolver queries off the main thread via AsyncQueryHandler and delivers each
 * finished cursor to one replaceable callback.
 */
package com.minotia.common;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

public class ThreadQueryHandler extends AsyncQueryHandler{

	private QueryCallback mCallback;
	public interface QueryCallback {
        void onResponse(int token, Object object, Cursor cursor);
    }
	
	/**
	 * Results that arrive after clearing are closed, not delivered.
	 */
	public void clearCallback() {
		if(mCallback !=null) {
			mCallback = null;
		}
	}

	public void setCallback(QueryCallback callback) {
		mCallback = callback;
	}

	public ThreadQueryHandler(ContentResolver cr) {
		super(cr);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		Log.d("ThreadQueryHandler", "onQueryComplete");
		if(mCallback != null) {
			// The callback now owns the cursor and must close it; with no callback set, the cursor
			// is closed here instead.
			mCallback.onResponse(token, cookie, cursor);
		} else if(cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		Log.d("ThreadQueryHandler", "onDeleteComplete" + result);
	}
}
