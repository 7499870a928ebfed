/*
 * Parses one page of a group member listing into a PubDefine.QueryResult, recording page number,
 * total pages, a version field and one GroupMember per entry. getMethod selects the entry layout:
 * 1 reads name:number:type[:status] and 2 reads number:type[:status].
 */
package com.cyvolio.minotia.system.d.parser;

import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.model.PubDefine;

public class GroupMemberParser {
	private static int memberTotal = 0, pageIndex = 0, pageTotal = 0;

	/**
	 * Parses "count;curPage/totalPage;type;member;member..." where each member is
	 * "[name:]number:type[:status]". Returns 0 when the last page was parsed, else -1.
	 */
	public static int parseGroupMembers(String msg, int getMethod,
			PubDefine.QueryResult results) {
		Log.d("GroupMemberInfoParser", "msg=" + msg + " &queryType="
				+ getMethod);

		int index1 = 0, index2 = 0, index4 = 0, index5 = 0;
		int memberCount = 0, curPage = 0, totalPage = 0, ret = -1;

		try {
			if ((index1 = msg.indexOf(';')) >= 0) {

				String countText = msg.substring(0, index1);
				if (!TextUtils.isEmpty(countText)) {
					memberCount = Integer.parseInt(countText);
				}
				if ((index2 = msg.indexOf('/', index1 + 1)) >= 0) {

					String pageText = msg.substring(index1 + 1, index2);
					if (!TextUtils.isEmpty(pageText)) {
						curPage = Integer.parseInt(pageText);
					}
					results.setPageNo(curPage);

					if ((index4 = msg.indexOf(';', index2 + 1)) >= 0) {

						// also reused below for each member's type field
						String tmp3 = msg.substring(index2 + 1, index4);
						if (!TextUtils.isEmpty(tmp3)) {
							Log.d("GroupMemberInfoParser", "tmp IS NOT NULL");
							totalPage = Integer.parseInt(tmp3);
						}
						results.setTotalPage(totalPage);

						if ((index5 = msg.indexOf(';', index4 + 1)) >= 0) {
							results.setVersion(msg.substring(index4 + 1, index5));
							int count = 0;
							// With getMethod 1, "2;1/1;v3;Ann:100:1:on;:200:2" gives version v3,
							// then Ann/100/type 1/status on, then a nameless member displayed as
							// 200 with type 2 and no status. curPage equals totalPage, so 0 is
							// returned.
							while (count < memberCount) {

								String name = "";
								String number = "";
								String status = null;
								int tmpInt = 0;
								// index5 holds the ';' that closed the previous member, or the one
								// after the version, so each member starts one past it.
								int start = index5 + 1;

								String entry;
								// Each member but the last ends at the next ';', and the last one
								// takes the rest of the text, so the count field must match the
								// entries.
								if ((count + 1) < memberCount) {
									entry = msg.substring(start, msg.indexOf(";", start));
								} else {
									entry = msg.substring(start);
								}

								String[] parts = null;
								if (entry.contains(":")) {
									parts = entry.split(":");
								} else if (getMethod == 1 || getMethod == 2) {
									break;
								}

								boolean hasStatus;
								// A status is present when the entry has one more ':' field than
								// the layout requires: more than 3 for method 1, more than 2 for
								// method 2.
								if (getMethod == 1) {
									if (parts.length > 3) {
										hasStatus = true;
									} else {
										hasStatus = false;
									}
								} else if (getMethod == 2 && parts.length > 2) {
									hasStatus = true;
								} else {
									hasStatus = false;
								}

								index1 = msg.indexOf(':', start);
								if (index1 < 0) {
									break;
								}
								// name:number:type[:status];
								if (getMethod == 1) {
									if (start < index1) {
										name = msg.substring(start, index1);
									} else {
										name = "";
									}
									start = index1 + 1;
									index1 = msg.indexOf(':', start);
									if (index1 < 0) {
										break;
									}
								}

								if (start < index1) {
									number = msg.substring(start, index1);
								}

								// For method 1, an empty name falls back to the number.
								String displayName = !TextUtils.isEmpty(number) && getMethod == 1
										&& TextUtils.isEmpty(name) ? number : name;

								String separator = ";";
								// The type field ends at ':' when a status follows, and otherwise
								// at the member's closing ';'.
								if (hasStatus) {
									separator = ":";
								}
								index1++;
								index5 = msg.indexOf(separator, index1);
								tmp3 = "";
								if (index5 < 0) {
									tmp3 = msg.substring(index1);
								} else if (index1 < index5) {
									tmp3 = msg.substring(index1, index5);
								}
								if (!TextUtils.isEmpty(tmp3)) {
									tmpInt = Integer.parseInt(tmp3);
								}

								// status
								if (hasStatus) {
									int statusStart = index5 + 1;
									index5 = msg.indexOf(';', statusStart);
									if (index5 < 0) {
										status = msg.substring(statusStart);
									} else if (statusStart < index5) {
										status = msg.substring(statusStart, index5);
									}
								}

								PubDefine.GroupMember member = new PubDefine.GroupMember(number, displayName, status, tmpInt);
								results.addMember(member);
								Log.d("GroupMemberInfoParser", "add " + member);
								count++;
							}
							// Returns -1 whenever curPage differs from totalPage.
							if (curPage == totalPage) {
								ret = 0;
							} else {
								ret = -1;
							}
						} else {
							ret = -1;
						}

					} else {
						ret = -1;
					}

				} else {
					ret = -1;
				}

			} else {
				ret = -1;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			ret = -1;
		}
		Log.d("GroupMemberInfoParser", "parsed " + memberCount + " members--ret:" + ret + "--totalpage " + totalPage + "--curPage " + curPage);
		return ret;
	}
}
