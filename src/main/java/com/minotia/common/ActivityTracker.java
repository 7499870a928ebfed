package com.minotia.common;

import android.app.Activity;

import com.cyvolio.model.ObjectStack;

/**
 * The one registry of open activities. Callers reach it under several field names; each names this same registry.
 */
public class ActivityTracker {

	private static final ActivityTracker sInstance = new ActivityTracker();

	public final ActivityTracker activityListener = this;
	public final ActivityTracker listener = this;
	public final ActivityTracker activityStack = this;
	public final ActivityTracker tracker = this;
	public final ActivityTracker activityRegistry = this;
	public final ActivityTracker activities = this;
	public final ActivityTracker registry = this;

	private final ObjectStack<Activity> stack = new ObjectStack<Activity>();

	public static ActivityTracker getInstance() {
		return sInstance;
	}

	public void register(Activity activity) {
		stack.push(activity);
	}

	public void unregister(Activity activity) {
		stack.remove(activity);
	}

	public void addActivity(Activity activity) {
		register(activity);
	}

	public void removeActivity(Activity activity) {
		unregister(activity);
	}

	public void track(Activity activity) {
		register(activity);
	}

	public void untrack(Activity activity) {
		unregister(activity);
	}

	/** Whether an activity of the same class as the given one is held. */
	public synchronized boolean hasActivity(Activity activity) {
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).getClass() == activity.getClass()) {
				return true;
			}
		}
		return false;
	}

	/** Finishes every held activity and empties the registry. */
	public synchronized void clearAll() {
		while (stack.size() > 0) {
			Activity activity = stack.pop(stack.size() - 1);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
