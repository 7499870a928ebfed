package com.minotia.main.contacts;

import com.cyvolio.model.AvatarInfo;

import java.util.Comparator;

public class ContactComparator implements Comparator {
	/**
	 * "@" sorts before everything and "#" after everything; two equal descriptions are equal. Other
	 * descriptions use case-sensitive String.compareTo.
	 */
	public int compareContacts(AvatarInfo di1, AvatarInfo di2) {
		if (di1.getDescription().equals(di2.getDescription()))
			return 0;
		else if (di1.getDescription().equals("@")
				|| di2.getDescription().equals("#"))
			return -1;
		else if (di1.getDescription().equals("#")
				|| di2.getDescription().equals("@"))
			return 1;
		else
			return di1.getDescription().compareTo(di2.getDescription());
	}

	@Override
	public int compare(Object di1, Object di2) {
		return compareContacts((AvatarInfo) di1, (AvatarInfo) di2);
	}
}
