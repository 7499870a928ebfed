/*
 * Pulls alarm text out of a UTF-8 XML stream by walking every pull-parser event and keeping the
 * text that directly follows a Content start tag.
 */
package com.cyvolio.minotia.system.d.parser;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlarmMessageParser {
	// parses the alarm text from the Content element; null when it has none
	public static String parse(InputStream inputStream) throws IOException, XmlPullParserException {
		String alarmText = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		String tagName = null;
		Log.d("AlarmMessageParser", "parse begin");
		while (eventType != XmlPullParser.END_DOCUMENT) {
			Log.d("AlarmMessageParser", "eventType = " + eventType);

			switch (eventType) {

			case XmlPullParser.START_DOCUMENT:

				break;

			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				Log.d("AlarmMessageParser", "name =  " + tagName);

				if ("Content".equals(tagName)) {
					// Advancing here consumes the text event, so the loop's own next() moves past
					// it; an empty Content yields END_TAG and keeps the earlier value.
					int next = parser.next();

					if (next == XmlPullParser.TEXT) {
						alarmText = parser.getText();

					}

					Log.d("AlarmMessageParser", "alarm text = " + alarmText);
				}

				break;
			case XmlPullParser.END_TAG:

				Log.d("AlarmMessageParser", "alarm text parse END_TAG end");

				break;
			}

			eventType = parser.next();
		}

		Log.d("AlarmMessageParser", "parse end");

		return alarmText;

	}
}
