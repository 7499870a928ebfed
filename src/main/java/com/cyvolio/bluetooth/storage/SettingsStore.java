/*
 * Process-wide wrapper around the default SharedPreferences that gives typed reads with
 * caller-supplied defaults and single-key writes. One instance is created lazily and shared, so
 * all callers read and write the same preference file.
 */
package com.cyvolio.bluetooth.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore {

	private SharedPreferences preferences;
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	public static volatile SettingsStore instance;

	private SettingsStore(Context context) {
		// Uses the application context so the singleton does not keep an Activity alive; only the
		// first caller's context is ever used.
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static SettingsStore getInstance(Context context) {
		if (instance == null)
			synchronized (SettingsStore.class) {
				if (instance == null) {
					instance = new SettingsStore(context);
				}
			}
		return instance;
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Each put opens its own editor and applies it. The in-memory value changes at once while the
	 * disk write runs in the background, so several puts become separate writes.
	 */
	public void putInt(String key, int value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		edit.apply();
	}

	public void putLong(String key, long value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(key, value);
		edit.apply();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		edit.apply();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(key, value);
		edit.apply();
	}
}
