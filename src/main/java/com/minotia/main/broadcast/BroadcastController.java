package com.minotia.main.broadcast;

import android.content.AsyncQueryHandler;
import android.database.Cursor;

import com.minotia.MinotiaApp;
import com.minotia.provider.message.MessageProviderHelper;
import com.minotia.shortcut.ShortcutLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the unread broadcast messages, keeps the count in ShortcutLauncher.counter and tells the listening screens.
 */
public class BroadcastController {

	public interface UnReadListener {
		void onUnReadSizeChanged(int size);
	}

	private static final int TOKEN_UNREAD = 1;
	private static BroadcastController sInstance;

	private final List<UnReadListener> listeners = new ArrayList<UnReadListener>();
	private final AsyncQueryHandler queryHandler;

	private BroadcastController() {
		queryHandler = new AsyncQueryHandler(MinotiaApp.getGlobalContext().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				int size = 0;
				if (cursor != null) {
					size = cursor.getCount();
					cursor.close();
				}
				ShortcutLauncher.counter = size;
				for (UnReadListener listener : new ArrayList<UnReadListener>(listeners)) {
					listener.onUnReadSizeChanged(size);
				}
			}
		};
	}

	public static synchronized BroadcastController getInstance() {
		if (sInstance == null) {
			sInstance = new BroadcastController();
		}
		return sInstance;
	}

	public void addListener(UnReadListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(UnReadListener listener) {
		listeners.remove(listener);
	}

	public void queryUnReadSize() {
		MessageProviderHelper.getInstance().startQueryUnreadBroadcastCount(queryHandler, TOKEN_UNREAD);
	}

	public void release() {
		queryHandler.cancelOperation(TOKEN_UNREAD);
		listeners.clear();
	}
}
