package com.cyvolio.bluetooth.storage;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;

/**
 * Splits a text into entries, one per character: a Hanzi becomes a type-2 entry whose character is
 * its first pinyin reading (lower case, no tone, from pinyin4j) and whose pinyin is the Hanzi
 * itself, so that PinyinHelper writes the spelling first; any other character is a type-1 entry
 * that spells itself.
 */
public class PinyinLookup {

	private static PinyinLookup instance;

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static synchronized PinyinLookup getInstance() {
		if (instance == null)
			instance = new PinyinLookup();
		return instance;
	}

	private PinyinLookup() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public synchronized ArrayList<PinyinEntry> lookup(String source) {
		ArrayList<PinyinEntry> entries = new ArrayList<PinyinEntry>();
		if (source == null)
			return entries;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			String[] readings = null;
			try {
				readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				// not a Hanzi reading: kept as the character itself
			}
			PinyinEntry entry = new PinyinEntry();
			entry.pinyin = String.valueOf(c);
			if (readings != null && readings.length > 0) {
				entry.type = PinyinEntry.PINYIN;
				entry.character = readings[0];
			} else {
				entry.type = PinyinEntry.LATIN;
				entry.character = entry.pinyin;
			}
			entries.add(entry);
		}
		return entries;
	}

	public static class PinyinEntry {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;

		public int type;
		public String character;
		public String pinyin;
	}
}
