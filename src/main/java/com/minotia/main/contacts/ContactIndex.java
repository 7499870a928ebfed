package com.minotia.main.contacts;

import com.cyvolio.bluetooth.storage.PinyinHelper;

/**
 * Search keys of a name: its full pinyin spelling, its initials and the length of each character's spelling.
 * The spelling of one character comes from PinyinHelper; callers reach the two keys under several names.
 */
public class ContactIndex {

	private static ContactIndex sInstance;

	public static synchronized ContactIndex getInstance() {
		if (sInstance == null) {
			sInstance = new ContactIndex();
		}
		return sInstance;
	}

	/** The spelling of each character of the text, lower case; a blank's is empty. */
	private String[] spell(String text) {
		java.util.List<String> syllables = new java.util.ArrayList<String>();
		for (int i = 0; i < text.length(); i++) {
			String c = text.substring(i, i + 1);
			if (c.trim().length() == 0) {
				syllables.add("");
				continue;
			}
			String converted = PinyinHelper.getInstance().convert(c, 3);
			String spelling = c.toLowerCase();
			if (converted != null) {
				// a dictionary hit holds the character and its pinyin: the spelling is the word in letters
				for (String word : converted.trim().split(" ")) {
					if (word.matches("[a-zA-Z]+")) {
						spelling = word.toLowerCase();
						break;
					}
				}
			}
			syllables.add(spelling);
		}
		return syllables.toArray(new String[0]);
	}

	public String getPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		for (String s : spell(text)) {
			sb.append(s);
		}
		return sb.toString();
	}

	public String getPinyinInitials(String text) {
		StringBuilder sb = new StringBuilder();
		for (String s : spell(text)) {
			if (s.length() > 0) {
				sb.append(s.charAt(0));
			}
		}
		return sb.toString();
	}

	public int[] getPinyinLengths(String text) {
		String[] syllables = spell(text);
		int[] lengths = new int[syllables.length];
		for (int i = 0; i < syllables.length; i++) {
			lengths[i] = syllables[i].length();
		}
		return lengths;
	}

	public String getFullPinyin(String text) {
		return getPinyin(text);
	}

	public String getFullSpelling(String text) {
		return getPinyin(text);
	}

	public String toFullKey(String text) {
		return getPinyin(text);
	}

	public String getInitials(String text) {
		return getPinyinInitials(text);
	}

	public String toShortKey(String text) {
		return getPinyinInitials(text);
	}

	public String getIndexKeys(String text) {
		return getPinyinInitials(text);
	}
}
