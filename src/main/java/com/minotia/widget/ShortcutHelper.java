/*
 * Singleton that rebuilds the app's two dynamic launcher shortcuts, quick entry and about, through
 * ShortcutManager. refreshShortcuts clears both lists, then for each shortcut adds its activity
 * class before building its ShortcutInfo, because createShortcutInfo looks the class up by the
 * same index. setDynamicShortcuts replaces whatever set was published before.
 */
package com.minotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.minotia.LoginActivity;
import com.minotia.R;
import com.minotia.main.account.InfoActivity;
import com.minotia.shortcut.ShortcutActivity;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper {
	private List<ShortcutInfo> shortcutInfos = new ArrayList<ShortcutInfo>();
	public static volatile ShortcutHelper instance;

	private List<Class<? extends Activity>> shortcutActivities = new ArrayList<>();
	private ShortcutManager shortcutManager;
	private boolean isLoginMode;

	private ShortcutInfo createShortcutInfo(Context context, int id,
			String shortcutName, int iconId,
			Class<? extends Activity> activity, boolean isLoginMode) {
		// The class taken from shortcutActivities is replaced by setClass below, so the lookup
		// only needs an entry at index id to exist.
		Intent intent = new Intent(context, shortcutActivities.get(id));
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("content", "content");
		// Without a login the shortcut opens the login screen instead
		if (isLoginMode) {
			intent.setClass(context, activity);
		} else {
			intent.setClass(context, LoginActivity.class);
		}

		// Shortcut ids are "id" plus the index, id0 and id1, so each refresh publishes the same
		// ids.
		return new ShortcutInfo.Builder(context, "id" + id)
				.setShortLabel(shortcutName).setLongLabel(shortcutName)
				.setIcon(Icon.createWithResource(context, iconId))
				.setIntent(intent).build();
	}

	public static ShortcutHelper getInstance() {
		if (instance == null) {
			// Double-checked locking on the volatile field creates only one instance, even when
			// several threads call this first.
			synchronized (ShortcutHelper.class) {
				if (instance == null) {
					instance = new ShortcutHelper();
				}
			}
		}
		return instance;
	}

	public void refreshShortcuts(Context context, boolean isLoginMode) {
		shortcutActivities.clear();
		shortcutInfos.clear();
		this.isLoginMode = isLoginMode;
		if (shortcutManager == null)
			shortcutManager = context.getSystemService(ShortcutManager.class);
		int id = 0;
		shortcutActivities.add(ShortcutActivity.class);
		shortcutInfos.add(createShortcutInfo(context, id,
				context.getResources().getString(R.string.quick_entry),
				R.drawable.icon_shortcut, ShortcutActivity.class,
				this.isLoginMode));

		shortcutActivities.add(InfoActivity.class);
		shortcutInfos.add(createShortcutInfo(context, ++id, context
				.getResources().getString(R.string.about),
				R.drawable.setting_info, InfoActivity.class, this.isLoginMode));

		shortcutManager.setDynamicShortcuts(shortcutInfos);
	}
}
