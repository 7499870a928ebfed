/*
 * Wraps a list of strings so its toString shows the count first, for example ["a","b"] prints as
 * "count:2, [a, b]".
 */
package com.cyvolio.model;

import java.util.ArrayList;

public class CountedList {
	private ArrayList<String> items = new ArrayList<String>();
	
	/**
	 * Keeps the caller's list reference, so later changes to that list show in size and toString.
	 */
	public CountedList(ArrayList<String> items) {
		this.items = items;
	}
	
	public int size() {
		return items.size();
	}
	
	@Override
	public String toString() {
		return "count:" + size() + ", " + items.toString();
	}
}
