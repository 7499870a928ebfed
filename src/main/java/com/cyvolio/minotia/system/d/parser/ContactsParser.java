/*
 * Applies server-sent contact and group changes, delivered as UTF-8 XML pages, to a caller-owned
 * address book or group book. parseContacts and parseGroups each pull-parse one page: they read
 * Currentpage and Totalpage, stop early when the list's count attribute is missing or 0, gather
 * each entry's fields and then add, replace or remove by oprMode 1, 3 or 2. The book is held in a
 * static field and edited in place. Each method returns true, and sets hasInit, when the current
 * page equals the total; group additions and removals also join or leave chat rooms through
 * valvotorManager when GotaSystem reports MM support.
 */
package com.cyvolio.minotia.system.d.parser;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.PubDefine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valvotor.valvotorManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsParser {

	private static String TAG = "ContactsParser";

	private static String grpInfoListTag = "GrpInfoList";
	private static String numTag = "Num";
	private static String currentPageTag = "Currentpage";
	private static String totalPageTag = "Totalpage";
	
	private static String grpInfoTag = "GrpInfo";
	private static String gidTag = "GID";
	private static String gmdnTag = "GMDN";
	private static String groupCountryTag = "GroupGountry";
	private static String groupNameTag = "GroupName";
	
	private static String oprModeTag = "OprMode";
	private static String grpPropertyTag = "GrpProperty";

	private static String contactListTag = "ContactList";
	private static String contactTag = "Contact";
	private static String fleetNumTag = "FleetNum";
	private static String mdnTag = "MDN";
	private static String imsiTag = "IMSI";
	private static String funTag = "FUN";
	private static String subscriberNameTag = "SubscriberName";
	private static String userTypeTag = "UserType";

	/**
	 * Both set to the caller's book at the start of the matching parse call; that book is then
	 * changed in place.
	 */
	private static PubDefine.GroupBook groupData = null;
	private static PubDefine.AddrBook contactData = null;
	private static List<String> pendingContacts = new ArrayList<String>();
	/**
	 * Set true by whichever parse call reaches its last page; nothing here clears it.
	 */
	private static boolean hasInit = false;

	/**
	 * Maps GrpProperty: -1, meaning the tag was absent or had no text, gives 0; a value with bit
	 * 32 set gives 2, e.g. 33 or 48; anything else, e.g. 5, gives 1.
	 */
	private static int convertGrpType(int grpType) {
		int result = 1;
		if (grpType == -1) {
			result = 0;
		} else if ((grpType & 32) == 32) {
			result = 2;
		} else {
			result = 1;
		}
		Log.d("LOG_TAG", "convertGrpType: " + result);
		return result;
	}


	/**
	 * Unlike parseGroups, a contact is applied as soon as its OprMode tag is read, so MDN, IMSI
	 * and the other fields must come before OprMode inside Contact; fields after it are not used
	 * for that entry.
	 */
	public static boolean parseContacts(InputStream inputStream, PubDefine.AddrBook addrbook)
			throws IOException, XmlPullParserException {
		ContactsParser.contactData = addrbook;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		String fleetNum = null;
		String MDN = null;
		String IMSI = null;
		String FUN = null;
		String subscriberName = null;
		String userType = null;
		int oprMode = 0;
		int mNum = 0;
		int mCurrentpage = 0;
		int mTotalPages = 0;
		Log.d(TAG, "parse begin");
		// mNum only gates the loop: once it is -1 the walk ends after the current event, leaving
		// the rest of the page unread.
		while (eventType != XmlPullParser.END_DOCUMENT && mNum >= 0) {
			switch (eventType) {

			case XmlPullParser.START_DOCUMENT:

				break;

			case XmlPullParser.START_TAG:
				String currentTag = parser.getName();
				if (currentPageTag.equalsIgnoreCase(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						// Integer.parseInt throws NumberFormatException on non-numeric text, which
						// escapes this method.
						mCurrentpage = Integer.parseInt(parser.getText());
					}
					Log.d(TAG, "mCurrentpage = " + mCurrentpage);
				} else if (totalPageTag.equalsIgnoreCase(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						mTotalPages = Integer.parseInt(parser.getText());
					}
					Log.d(TAG, "mTotalPages = " + mTotalPages);
				} else if (contactListTag.equals(currentTag)) {
					String numStr = parser.getAttributeCount() > 0 ? parser.getAttributeValue(0) : null;
					Log.d(TAG, "Num = " + numStr);
					if (numStr != null) {
						// Example: Num="0" or no attribute sets -1 and stops the walk, so an empty
						// page changes nothing.
						mNum = Integer.parseInt(numStr);
						if (mNum == 0) {
							mNum = -1;
						}
					} else {
						mNum = -1;
					}

				} else if (contactTag.equals(currentTag)) {
					// Cleared so one contact's fields never carry into the next; oprMode is not
					// cleared and keeps its earlier value if an OprMode tag has no text.
					MDN = null;
					subscriberName = null;
					IMSI = null;
					FUN = null;
					userType = null;
					fleetNum = null;
				} else if (fleetNumTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						fleetNum = parser.getText();
					}
				} else if (mdnTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						MDN = parser.getText();
					}
				} else if (imsiTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						IMSI = parser.getText();
					}
				} else if (funTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						FUN = parser.getText();
					}
				} else if (subscriberNameTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						subscriberName = parser.getText();
					}
				} else if (userTypeTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						userType = parser.getText();
					}
				} else if (oprModeTag.equals(currentTag)) {
					int next = parser.next();
                    if (next == XmlPullParser.TEXT) {
                        oprMode = Integer.parseInt(parser.getText());
                    }
                    Log.d("ContactsParser", "oprMode: " + oprMode + ", mFleetNum: " + fleetNum + ", mMDN: " + MDN + ", mIMSI: " + IMSI + ", mShortNum: " + FUN + ", mSubscriberName: " + subscriberName + ", mUserType: " + userType);
					// Mode 1 appends with no duplicate check and bumps entryCount.
					if (oprMode == 1) {
						PubDefine.AddrBookEntry entry = new PubDefine.AddrBookEntry(fleetNum,subscriberName,MDN,IMSI,FUN,null,userType);
						
						contactData.entries.add(entry);
						contactData.entryCount += 1;
					} else if (oprMode == 3) {
						// Mode 3 replaces the first entry whose number equals MDN; entryCount is
						// unchanged and an unknown MDN is ignored.
						PubDefine.AddrBookEntry entry = new PubDefine.AddrBookEntry(fleetNum,subscriberName,MDN,IMSI,FUN,null,userType);
						int size = contactData.entries.size();
						for (int i = 0; i < size; i++) {
							if(TextUtils.equals(contactData.entries.get(i).number, MDN)) {
								Log.d("ContactsParser", "update mMDN " + MDN);
								contactData.entries.set(i, entry);
								break;
							}
						}
					} else if (oprMode == 2) {
						// Mode 2 removes only the first matching number through the iterator,
						// avoiding ConcurrentModificationException, and decrements entryCount.
						Iterator<PubDefine.AddrBookEntry> it = contactData.entries
								.iterator();
						while (it.hasNext()) {
							if( TextUtils.equals( it.next().number, MDN)) {
								Log.d("ContactsParser", "remove mMDN "
										+ MDN);
								it.remove();
								contactData.entryCount--;
								break;
							}
						}

					}	
				}
				break;
			case XmlPullParser.END_TAG:
				
				break;
			}

			eventType = parser.next();
		}
		
		// Page values not seen stay 0, so a document lacking both tags counts as complete; e.g.
		// Currentpage 2 with Totalpage 3 returns false, 3 with 3 returns true.
		if(mCurrentpage == mTotalPages) {
			Log.d(TAG, "--parse all ,init end set mHasInit is true");
			hasInit = true;
		}
		
		Log.d(TAG, "parse end");
		return mCurrentpage == mTotalPages;
	}

	/**
	 * Each GrpInfo is applied at its end tag, so its child fields may come in any order;
	 * GrpProperty resets to -1 per group, but oprMode is not reset and carries over from the
	 * previous group when missing.
	 */
	public static boolean parseGroups(InputStream inputStream, PubDefine.GroupBook groupbook) throws IOException, XmlPullParserException {
		ContactsParser.groupData = groupbook;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		String gid = null;
		String gmdn = null;
		String groupName = null;
		int groupType = -1;
		int oprMode = 0;
		int mNum = 0;
		int mCurrentpage = 0;
		int mTotalPages = 0;
		Log.d(TAG, "parse begin");
		while (eventType != XmlPullParser.END_DOCUMENT && mNum >= 0) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				String currentTag = parser.getName();
				if (currentPageTag.equalsIgnoreCase(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						mCurrentpage = Integer.parseInt(parser.getText());
					}
					Log.d(TAG, "mCurrentpage = " + mCurrentpage);
				} else if (totalPageTag.equalsIgnoreCase(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						mTotalPages = Integer.parseInt(parser.getText());
					}
					Log.d(TAG, "mTotalPages = " + mTotalPages);
				} else if (grpInfoListTag.equals(currentTag)) {
					String numStr = parser.getAttributeCount() > 0 ? parser.getAttributeValue(0) : null;
					Log.d(TAG, "Num = " + numStr);
					if (numStr != null) {
						mNum = Integer.parseInt(numStr);
						if (mNum == 0) {
							mNum = -1;
						}
					} else {
						mNum = -1;
					}

				} else if (grpInfoTag.equals(currentTag)) {
					gmdn = null;
					gid = null;
					groupName = null;
					groupType = -1;
				} else if (gidTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						gid = parser.getText();
					}
				} else if (gmdnTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						gmdn = parser.getText();
					}
				} else if (groupCountryTag.equals(currentTag)) {
					// GroupGountry text is read only to step past it; it is not stored.
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
                        parser.getText();
                    }
				} else if (groupNameTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						groupName = parser.getText();
					}
				} else if (oprModeTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						oprMode = Integer.parseInt(parser.getText());
					}
				} else if (grpPropertyTag.equals(currentTag)) {
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						groupType = Integer.parseInt(parser.getText());
					}
					Log.d("ContactsParser", "mGrpType " + groupType);
				}
				
				
				break;
			case XmlPullParser.END_TAG:
				if (grpInfoTag.equals(parser.getName())) {
					Log.d("ContactsParser", "oprMode: " + oprMode + ", mGid: " + gid + ", mGMDN: " + gmdn + ", mGroupName: " + groupName + ", mGroupType" + groupType);
					if (oprMode == 1) {
						// New groups take their type from convertGrpType; with MM support the
						// entry is also handed to valvotorManager for chat-room joining.
						PubDefine.GroupEntry aa = new PubDefine.GroupEntry(gid,groupName,gmdn,null,convertGrpType(groupType));
						groupData.groups.add(aa);
						groupData.count += 1;
						boolean mIsSupportMM = GotaSystem.getIsSupportMM();
						Log.d(TAG, "--ContactsParser--setListForJoinChatRoom:"+mIsSupportMM);
						if(mIsSupportMM){
							valvotorManager.getInstance().setListForJoinChatRoom(aa);
						}
					} else if (oprMode == 3) {
						// Replacement matches the first groupId only and leaves count and
						// chat-room calls untouched.
						PubDefine.GroupEntry aa = new PubDefine.GroupEntry(gid,groupName,gmdn,null,convertGrpType(groupType));
						int size = groupData.groups.size();
						for (int i = 0; i < size; i++) {
							if(TextUtils.equals(groupData.groups.get(i).groupId, gid)) {
								Log.d("ContactsParser", "update gid " + gid);
								groupData.groups.set(i, aa);
								break;
							}
						}
					} else if (oprMode == 2) {
						Iterator<PubDefine.GroupEntry> it = groupData.groups.iterator();
						while (it.hasNext()) {
							PubDefine.GroupEntry aa = it.next();
							if(TextUtils.equals(aa.groupId, gid)) {
								Log.d("ContactsParser", "remove gid " + gid);
								boolean mIsSupportMM = GotaSystem.getIsSupportMM();
								Log.d(TAG, "--leaveChatRoom--isAutoReg:"+mIsSupportMM);
								// The chat room is left only when MM is supported and the client
								// is logged in; the group is removed from the book either way.
								if(mIsSupportMM) {
									boolean hasloginSuccess = valvotorManager.getLoginState();
									Log.d(TAG, "--leaveChatRoom--hasloginSuccess:"+hasloginSuccess);
									if(hasloginSuccess) {
										valvotorManager.getInstance().leavechatroom(aa);
									}
								}
								it.remove();
								groupData.count--;
								break;
							}
						}

					}
				}
				break;
			}

			eventType = parser.next();
		}
		
		// Same completion rule as parseContacts; both methods set the shared hasInit flag.
		if(mCurrentpage == mTotalPages) {
			Log.d(TAG, "--parse all ,init end set mHasInit is true");
			hasInit = true;
		}
		
		Log.d(TAG, "parse end");
		return mCurrentpage == mTotalPages;
	}

}
