package com.minotia.common;

import android.text.format.DateUtils;

/**
 * Text of a call's length, such as "01:05" or "1:02:03".
 */
public class DurationFormatter {

	public static String format(long durationMs) {
		return DateUtils.formatElapsedTime(durationMs / 1000);
	}
}
