package com.minotia.main.contacts;

import static org.junit.Assert.assertEquals;

import com.cyvolio.model.AvatarInfo;
import com.minotia.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The sort and search rules the contact lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

	private static AvatarInfo contact(String letter) {
		AvatarInfo info = new AvatarInfo();
		info.setDescription(letter);
		return info;
	}

	@Test
	public void sortPutsAtFirstAndHashLastAndKeepsTheContract() {
		ContactComparator comparator = new ContactComparator();
		assertEquals(0, comparator.compare(contact("#"), contact("#")));
		assertEquals(0, comparator.compare(contact("@"), contact("@")));

		List<AvatarInfo> list = new ArrayList<AvatarInfo>();
		String[] letters = {"#", "B", "@", "#", "A", "#", "C", "#"};
		for (int i = 0; i < 40; i++) {
			list.add(contact(letters[i % letters.length]));
		}
		Collections.sort(list, comparator);
		assertEquals("@", list.get(0).getDescription());
		assertEquals("A", list.get(5).getDescription());
		assertEquals("#", list.get(list.size() - 1).getDescription());
	}

	@Test
	public void searchKeysSpellEachCharacter() {
		ContactIndex index = ContactIndex.getInstance();
		assertEquals("zhangsan7", index.getFullPinyin("\u5f20\u4e097"));
		assertEquals("zs7", index.getInitials("\u5f20\u4e097"));
		assertEquals(5, index.getPinyinLengths("\u5f20\u4e097")[0]);
		android.text.SpannableString marked = CommonUtils.highlightMatch("\u5f20\u4e09", "zs");
		assertEquals(1, marked.getSpans(0, marked.length(), android.text.style.ForegroundColorSpan.class).length);
	}

	@Test
	public void searchTextWithABracketIsMarkedAsTyped() {
		android.text.SpannableString marked = CommonUtils.highlightMatch("Desk [2]", "[2");
		Object span = marked.getSpans(0, marked.length(), android.text.style.ForegroundColorSpan.class)[0];
		assertEquals(5, marked.getSpanStart(span));
		assertEquals(7, marked.getSpanEnd(span));
	}
}
