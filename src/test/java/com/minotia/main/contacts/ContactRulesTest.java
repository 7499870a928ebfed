package com.minotia.main.contacts;

import static org.junit.Assert.assertEquals;

import com.cyvolio.model.AvatarInfo;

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
	public void searchKeysOfALatinName() {
		ContactIndex index = ContactIndex.getInstance();
		assertEquals("bob7", index.getFullPinyin("Bob7"));
		assertEquals("bob7", index.getInitials("Bob7"));
		assertEquals(4, index.getPinyinLengths("Bob7").length);
	}
}
