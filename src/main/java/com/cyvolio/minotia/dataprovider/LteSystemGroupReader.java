/*
 * Rebuilds the stored group list from a newly received group book and tells the system which
 * groups to scan. saveSystemGroups reads the current groups and the first fast-call entry from
 * GroupDataProvider before it clears the groups table. It does this so it can copy old scan flags,
 * watch flags and priorities to the new entries, matching them by group number. It then orders the
 * book, inserts the rows and sends a StringList of group numbers to
 * GotaSystem.updateScanGroupInfo; the scan type from GotaSettings decides which numbers go in that
 * list. getSystemGroups reads the stored groups back as GroupEntry objects, and both public
 * methods are synchronized on the class.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PubDefine;
import com.cyvolio.model.StringList;
import com.cyvolio.minotia.system.GotaSystem;

import java.util.ArrayList;

public class LteSystemGroupReader {
	// save GroupBook and update GroupBook to system
	public static synchronized void saveSystemGroups(Context context, PubDefine.GroupBook groupBook) {
		GotaSettings settings = GotaSettings.getInstance();
		StringList groupNums = new StringList();
		
		GroupDataProvider groupProvider = GroupDataProvider.getInstance();
		ArrayList<GroupContact> oldGroups = groupProvider.getAllGroups();
		// This returns without touching the provider only when the old list and the new book are
		// both empty; if old groups exist but the book is empty, the rows are still deleted below
		// before the return at the next check.
		if(oldGroups.size() == 0 && (groupBook == null || groupBook.count == 0))
		{
			Log.i("LteSystemGroupReader", "empty groups");
			return;
		}
		else
		{
			for(GroupContact old : oldGroups)
			{
				Log.i("LteSystemGroupReader", "old groups: " + old.toString());
			}
		}
		
		// Like oldGroups, this is read before the delete below, and the rest of the method works
		// from these captured values.
		PubDefine.ContactBase fastCallRecord = groupProvider.getFirstFastCall();
		if(fastCallRecord != null)
		{
			Log.i("LteSystemGroupReader", "fast group num: " + fastCallRecord.getNumber());
		}
		ContentResolver resolver = context.getContentResolver();
		// A null selection deletes every row under the groups URI, so the table is empty before
		// the new book is inserted.
		int deletedCount = resolver.delete(GroupProviderContract.Groups.groupsUri, null, null);
		Log.v("LteSystemGroupReader", "deleted raw = " + deletedCount);
		
		if(groupBook == null || groupBook.count == 0)
		{
			return;
		}
		
		// scan type: 0 = scan all, 1 = scan partly, 2 = scan none
		int currentScanType = settings.getScanType();
		if(1 == currentScanType)
		{
			// first, set priority for every group in GroupBook
			for(int i = 0; i < groupBook.count; i++)
			{
	            // An entry with no matching old number keeps the priority and status it arrived
	            // with.
	            PubDefine.GroupEntry groupEntry = groupBook.groups.get(i);
	            for (GroupContact old : oldGroups)
	            {
	            	if(groupEntry.groupNum.equals(old.getNumber()))
	            	{
	            		Log.i("LteSystemGroupReader", "num:" + old.getNumber() + " scanPriority: " + old.getScanPriority());
		            	groupBook.groups.get(i).priority = old.getScanPriority();
		            	groupBook.groups.get(i).status = old.getScan();
		            	break;
	            	}
	            }
			}
			
			// After this ascending sort, every priority except 19 is replaced by its rank among
			// the non-19 entries; for example, priorities 5, 19, 2 sort to 2, 5, 19 and become 0,
			// 1, 19.
			sortGroupsByPriority(groupBook);
			// re-set priority is 0- ..., groups with priority 19 keep it
			int orderNum = 0;
			for(int i = 0; i < groupBook.count ; i++)
			{
				if(groupBook.groups.get(i).priority != 19)
				{
					groupBook.groups.get(i).priority = orderNum;
					orderNum++;
				}
			}
		}
		
		int currentEfficacyCount = 0;
		// When the fast-call group is in the book, it is swapped into index 0, which the later
		// steps treat as the default group.
		if(fastCallRecord != null)
		{
			for(int i = 0; i < groupBook.count; i++)
			{
				PubDefine.GroupEntry groupEntry = groupBook.groups.get(i);
				if(fastCallRecord.getNumber().equals(groupEntry.groupNum))
				{
					if(0 != i)
					{
						PubDefine.GroupEntry temEntry = groupBook.groups.get(i);
						groupBook.groups.set(i, groupBook.groups.get(0));
						groupBook.groups.set(0, temEntry);
					}
					break;
				}
			}
		}
		for(int i = 0; i < groupBook.count; i++)
		{
			PubDefine.GroupEntry entry = groupBook.groups.get(i);
			GroupContact group = new GroupContact(); 
			group.setNumber(entry.groupNum);
			group.setName(entry.groupName);
			group.setGroupId(entry.groupId);
			group.setGroupType(entry.groupType);
			group.setScanPriority(entry.priority);
			// Watch and scan flags come from the old group with the same number; a new number
			// keeps GroupContact's defaults.
			for(GroupContact old : oldGroups)
			{
				if(entry.groupNum.equals(old.getNumber()))
				{
					group.setWatch(old.getWatch());
					group.setScan(old.getScan());
					break;
				}
			}
			Log.i("LteSystemGroupReader", "group[" + i + "] scanprio=" + group.getScanPriority());
			GroupContact oldGroup = groupProvider.getGroupByNumber(entry.groupNum);
			// A row is inserted only when the provider reports no group with this number.
			if(oldGroup == null)
			{
				ContentValues groupValue = group.toContentValues();
				resolver.insert(GroupProviderContract.Groups.groupsUri, groupValue);
			}
			
			// This counts groups whose carried-over scan flag is 1; case 1 below uses the count to
			// decide whether any group was selected for scanning.
			if (group.getScan() == 1)
			{
				currentEfficacyCount++;
			}
			
		}
		
		switch (currentScanType)
		{
			case 0:
			{
				// Scan-all is sent as position 0 with an empty list.
				groupNums.position = 0;
				groupNums.count = 0; 
				Log.i("LteSystemGroupReader", "scan all");
				GotaSystem.getInstance().updateScanGroupInfo(groupNums);
				return;
			}
			case 1:
			{
				Log.i("LteSystemGroupReader", "scan partly");
				groupNums.position = 1;
				// When no group was selected, a single group is sent, and it is index 0 when there
				// is no fast call.
				if(0 >= currentEfficacyCount)
				{
					if(fastCallRecord == null)
					{
						groupNums.count = 1;
						groupNums.items[0] = groupBook.groups.get(0).groupNum;
						GotaSystem.getInstance().updateScanGroupInfo(groupNums);
						return;
					}
					else
					{
						if(0 != groupBook.count)
						{
							String defaultGrpNum = fastCallRecord.getNumber();
							// containsGroup returns true when the number is absent from the book.
							// In that case index 0 replaces the fast-call number, unless index 0
							// has an empty number; otherwise the fast-call number itself is sent.
							if(containsGroup(fastCallRecord.getNumber(), groupBook))
							{
								if(!groupBook.groups.get(0).groupNum.isEmpty())
								{
									defaultGrpNum = groupBook.groups.get(0).groupNum;
								}
							}
							groupNums.count = 1;
							groupNums.items[0] = defaultGrpNum;
							GotaSystem.getInstance().updateScanGroupInfo(groupNums);
						}
						return;
					}
				}
				
				// This ends up as the fast-call number when that group is in the book, where the
				// swap above already put it at index 0, and as index 0's number otherwise.
				String firstPriorityGrpNum = groupBook.groups.get(0).groupNum;
				if(fastCallRecord != null)
				{
					if(containsGroup(fastCallRecord.getNumber(), groupBook))
					{
						firstPriorityGrpNum = groupBook.groups.get(0).groupNum;
					}
					else
					{
						firstPriorityGrpNum = fastCallRecord.getNumber();
					}
				}
				// sort by priority again
				sortGroupsByPriority(groupBook);
				boolean haveGroup = false;
				for(int i = 0; i < groupBook.count; i++)
				{
					PubDefine.GroupEntry groupEntry = groupBook.groups.get(i);
					if(groupEntry.status == 1 && 
							groupEntry.groupNum.equals(firstPriorityGrpNum))
					{
						haveGroup = true;
						break;
					}
				}
				// For example, A (priority 0, status 1) and B (priority 1, status 0) with B as the
				// fast call give the items B, A; if B had status 1, the list would be A, B.
				if(!haveGroup)
				{
					groupNums.count = 1;
					groupNums.items[0] = firstPriorityGrpNum;
				}
				else
				{
					groupNums.count = 0;
				}
				
				for(int i = 0; i < groupBook.count; i++)
				{
					PubDefine.GroupEntry groupEntry = groupBook.groups.get(i);
					if(groupEntry.status == 1)
					{
						groupNums.items[groupNums.count] = groupEntry.groupNum;
						groupNums.count++;
					}
				}
				GotaSystem.getInstance().updateScanGroupInfo(groupNums);
				return;
			}
			case 2:
			{
				Log.i("LteSystemGroupReader", "scan none");
				if(fastCallRecord == null)
				{
					return;
				}
				
				// The default is chosen the same way as in case 1: the fast-call number, or index
				// 0's number when the fast-call number is absent from the book and index 0's
				// number is non-empty.
				String defaultGrpNum = fastCallRecord.getNumber();
				if(containsGroup(fastCallRecord.getNumber(), groupBook))
				{
					if(!groupBook.groups.get(0).groupNum.isEmpty())
					{
						defaultGrpNum = groupBook.groups.get(0).groupNum;
					}
				}
				groupNums.position = 2;
				groupNums.count = 1;
				groupNums.items[0] = defaultGrpNum;
				GotaSystem.getInstance().updateScanGroupInfo(groupNums);
				return;
			}
			default:
			{
				Log.i("LteSystemGroupReader", "save status error");
				return;
			}
		}
	}
	
	/**
	 * This is an in-place bubble sort by ascending priority over the first count entries; it swaps
	 * only on a strictly greater priority, so equal priorities keep their relative order.
	 */
	private static void sortGroupsByPriority(PubDefine.GroupBook groupBook)
	{
		if(groupBook.count > 1)
		{
			for(int i = 0; i < groupBook.count - 1; i++)
	        {
	            for(int j = 0 ; j < groupBook.count - 1 - i; j++)
	            {
	                if(groupBook.groups.get(j).priority > groupBook.groups.get(j + 1).priority)
	                {
	                    PubDefine.GroupEntry temEntry = groupBook.groups.get(j);
	                    groupBook.groups.set(j, groupBook.groups.get(j + 1));
	                    groupBook.groups.set(j + 1, temEntry);
	                }
	            }
	        }
		}
	}
	
	// returns true when groupNum is NOT in the group book
	private static boolean containsGroup(String groupNum, PubDefine.GroupBook groupBook)
	{
		boolean delete = false;
		for(int i = 0; i < groupBook.count; i++)
		{
			if(groupBook.groups.get(i).groupNum.equals(groupNum))
			{
				delete = true;
				break;
			}
		}
		return !delete;
	}
	
	/**
	 * Returns an empty list, not null, when no groups are stored; the empty case is only logged.
	 */
	public static synchronized ArrayList<PubDefine.GroupEntry> getSystemGroups(Context context) {
		
		ArrayList<GroupContact> groups = GroupDataProvider.getInstance().getAllGroups();
		ArrayList<PubDefine.GroupEntry> groupBook = new ArrayList<PubDefine.GroupEntry>();
		
		if(groups.size() == 0)
		{
			 Log.i("LteSystemGroupReader", "empty groups");
		}
		
        for(GroupContact g : groups)
        {
            groupBook.add(new PubDefine.GroupEntry(g.getGroupId(), g.getName(), g.getNumber(), g.getShortNumber(), g.getGroupType()));
        }
		
		return groupBook;
	}
}
