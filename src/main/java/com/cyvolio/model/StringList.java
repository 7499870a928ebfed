/*
 * Holds up to 20 strings in items, with count marking how many are used; toString prints those.
 */
package com.cyvolio.model;

public class StringList {
	public int position;
	public int count;
	public String[] items = new String[20];

	@Override
	public String toString() {
		String value = "";
		StringBuffer sb = new StringBuffer(value);
		for (int i = 0; i < count; ++i) {
			sb.append(items[i]);
			sb.append(" ");
		}

		return "count:" + count + "," + sb.toString();

	}
}
