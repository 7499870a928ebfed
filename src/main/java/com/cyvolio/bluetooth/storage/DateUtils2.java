/*
 * Formats Date values and epoch milliseconds as date-time, date-only or time-only strings, and
 * parses timestamp strings back to milliseconds. Each pattern lives in a ThreadLocal so every
 * thread gets its own SimpleDateFormat, which is not thread-safe. All formatting goes through
 * formatWith, which supplies the default pattern and handles null dates.
 */
package com.cyvolio.bluetooth.storage;

import android.annotation.SuppressLint;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat") public class DateUtils2 {

	/**
	 * The pattern uses a 24-hour clock with zero-padded fields, and the formatter runs in the
	 * default time zone.
	 */
	public static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat create() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return create();
		}
	};
	public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat create() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return create();
		}
	};
	public static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat create() {
			return new SimpleDateFormat("HH:mm:ss");
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return create();
		}
	};

	/**
	 * Accepts the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...], read in the default time zone.
	 * Null or malformed input is caught and returns 0, which cannot be told apart from the epoch
	 * itself.
	 */
	public static long parseTimestamp(String dataString) {
		try {
			Timestamp ts = Timestamp.valueOf(dataString);
			return ts.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Days may be negative: -1 gives yesterday. Calendar carries across month and year ends, so
	 * adding 1 on the last day of a month gives the first day of the next month.
	 */
	public static String formatDaysFromNow(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return formatDate(calendar.getTime());
	}

	public static String formatDateTimeMillis(long timeMillis) {
		return formatDateTime(new Date(timeMillis));
	}

	public static String formatDateTime(Date date) {
		return formatWith(date, dateTimeFormat.get());
	}

	/**
	 * A null formatter falls back to this thread's date-time pattern, and a null date gives an
	 * empty string instead of an exception.
	 */
	public static String formatWith(Date date, SimpleDateFormat formatter) {
		if (formatter == null)
			formatter = dateTimeFormat.get();
		return (date == null) ? "" : formatter.format(date);
	}

	public static String formatDateMillis(long timeMillis) {
		return formatDate(new Date(timeMillis));
	}

	public static String formatDate(Date date) {
		return formatWith(date, dateFormat.get());
	}

	public static String formatTime(Date date) {
		return formatWith(date, timeFormat.get());
	}
}
