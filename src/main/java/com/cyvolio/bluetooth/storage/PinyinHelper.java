/*
 * Converts text to pinyin through a lazily created singleton. A requested type number is first
 * resolved against the stored language code, then mapped to a converter cached in a SparseArray.
 * Only type 3 gets a dictionary-backed converter, and every other type gets the shared
 * pass-through one. toPinyin walks a string one char at a time and keeps the first letter of each
 * conversion, which gives initials.
 */
package com.cyvolio.bluetooth.storage;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Converts strings to pinyin through a dictionary lookup; types without a
 * dedicated converter return the text unchanged.
 */
public class PinyinHelper {

	private static PinyinHelper instance;

	private static final String chineseLanguage = Locale.CHINESE.getLanguage()
			.toLowerCase();
	private static final String japaneseLanguage = Locale.JAPANESE
			.getLanguage().toLowerCase();
	private static final String koreanLanguage = Locale.KOREAN.getLanguage()
			.toLowerCase();

	/**
	 * Filled lazily under the getConverter lock; it holds at most one entry, keyed 3.
	 */
	private final SparseArray<IdentityConverter> converters = new SparseArray<IdentityConverter>();
	private final IdentityConverter identityConverter = new IdentityConverter();

	/**
	 * Lower-cased language code read by resolveType. It is set from the default locale at
	 * construction and changes only through setLocale.
	 */
	private String languageCode;

	// type 2 is served as type 3 unless the locale is Japanese or Korean
	private int resolveType(int type) {
		if (type == 2 && //
				(!japaneseLanguage.equals(languageCode) && //
				!koreanLanguage.equals(languageCode)))
			return 3;
		return type;
	}

	// only type 3 has a dictionary converter; everything else is passed through
	private synchronized IdentityConverter getConverter(
			Integer resolvedType) {
		IdentityConverter converter = converters.get(resolvedType);
		if (converter == null) {
			if (resolvedType == 3) {
				converter = new DictionaryConverter();
				converters.put(resolvedType, converter);
			}
		}
		if (converter == null)
			return identityConverter;
		return converter;
	}

	public static synchronized PinyinHelper getInstance() {
		if (instance == null)
			instance = new PinyinHelper();
		return instance;
	}
	
	/**
	 * Each char is converted as type 3, and only the first char of the result is kept. If the
	 * lookup yields zhang, the output gets z; chars with no entry pass through lower-cased, so A
	 * becomes a.
	 */
	public static String toPinyin(String s){
		StringBuffer sb = new StringBuffer("");
		for(int i=0; i<s.length(); i++){
			String c = s.substring(i,(i+1));
			String t = getInstance().convert(c, 3);
			if(t!=null){
				sb.append(t.charAt(0));
			}else{
				sb.append(c);
			}
			
		}
		return sb.toString();
	}

	private PinyinHelper() {
		setLocale((Locale) null);
	}

	private IdentityConverter converterFor(Integer type) {
		return getConverter(resolveType(type));
	}

	public String convert(String source, int type) {
		return converterFor(type).convert(source);
	}

	/**
	 * Null means the current default locale. The code only decides whether type 2 keeps its own
	 * type or is served as type 3.
	 */
	public void setLocale(Locale locale) {
		if (locale == null)
			languageCode = Locale.getDefault().getLanguage().toLowerCase();
		else
			languageCode = locale.getLanguage().toLowerCase();
	}

	public class IdentityConverter {
		public String convert(String source) {
			return source;
		}
	}

	private class DictionaryConverter extends IdentityConverter {
		/**
		 * Input is lower-cased before the lookup. Entries are joined by single spaces: a type 2
		 * entry contributes its character and then its pinyin, and other entries contribute only
		 * the pinyin. For example, a type 2 entry for A with pinyin x followed by another entry
		 * with pinyin y gives a x y. With no entries, the lower-cased input comes back.
		 */
		@Override
		public String convert(String source) {
			source = source.toLowerCase();
			ArrayList<PinyinLookup.PinyinEntry> entries = PinyinLookup.getInstance().lookup(
					source);
			if (entries != null && entries.size() > 0) {
				StringBuilder buf = new StringBuilder();

				for (PinyinLookup.PinyinEntry entry : entries) {
					if (2 == entry.type) {
						if (buf.length() > 0)
							buf.append(' ');
						buf.append(entry.character.toLowerCase());
						buf.append(' ');
						buf.append(entry.pinyin);
					} else {
						if (buf.length() > 0)
							buf.append(' ');
						buf.append(entry.pinyin);
					}
				}
				return buf.toString().toLowerCase();
			} else
				return super.convert(source).toLowerCase();
		}
	}
}
