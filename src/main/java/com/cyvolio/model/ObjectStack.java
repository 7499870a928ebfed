/*
 * A synchronized list of distinct items: push appends only items not already present, and pop, get
 * and remove work by index or by equality. Each method locks the instance, so one call does not
 * interleave with another on the same stack. Which end acts as the top is up to the caller, since
 * pop takes an explicit index.
 */
package com.cyvolio.model;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * notice: STACK
 */

public class ObjectStack<T> {

	private List<T> items;

	public synchronized int size() {
		int size = items.size();
		Log.i("CommonStack", "stack size---" + size);
		return size;
	}

	public ObjectStack() {
		items = new LinkedList<T>();
	}

	public synchronized T pop(int index) {
		Log.i("CommonStack", "pop---" + index);

		// An index outside 0..size-1 throws IndexOutOfBoundsException from the list.
		T item = items.remove(index);
		Log.i("CommonStack", "pop---" + item);

		return item;
	}

	public synchronized void push(T item) {
		Log.i("CommonStack", "push---" + item);

		// Duplicates by equals are ignored: pushing the same item twice leaves one entry.
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	public synchronized T get(int index) {
		Log.i("CommonStack", "get---" + index);

		T item = items.get(index);
		Log.i("CommonStack", "get---" + item.getClass().getName());

		return item;
	}

	public synchronized boolean isEmpty() {
		int size = items.size();
		Log.i("CommonStack", "isEmpty ---" + size);

		// True only when the list has no items.
		return size > 0 ? false : true;
	}

	/**
	 * Remove single element from stack.
	 * @param item the element to be removed from stack.
	 * @return True if removed successfully. Otherwise, False returned.
	 */
	public synchronized boolean remove(T item) {
		boolean ret = items.remove(item);
		Log.i("CommonStack", "pop---" + item);
		return ret;
	}

}
