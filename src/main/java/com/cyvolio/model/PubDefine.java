/*
 * Groups shared helper types as static nested classes. PttLatency and ClickFilter keep
 * process-wide static state: a smoothed start-to-end latency and the times of the last taps and
 * clicks. QueryResult collects GroupMember rows and sorts them by status and number. GroupBook and
 * AddrBook copy their entries by rebuilding each one through the validating GroupEntry and
 * AddrBookEntry constructors, and DomainUtil normalizes a host string into host:port form. Most
 * other nested classes are plain field holders for call, floor and speaker data.
 */
package com.cyvolio.model;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.minotia.system.GotaSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PubDefine
{
	
	public static class PttLatency
	{
             
		/**
		 * Guards lastStart and over so a start and its matching end do not interleave across
		 * threads; getTimeLatency reads aveTime without it.
		 */
		private static final Object LOCK = new Object();
		private static long lastStart = 0;
		private static long aveTime = 100;
		/**
		 * True between StartTime and endTime; a second StartTime before endTime keeps the first
		 * start, and endTime without a start does nothing.
		 */
		private static Boolean over = false;
		
		/**
		 * @功能描述:记录当前系统运行时长
		 */
		public static void StartTime()
		{
			synchronized (LOCK)
			{
				if(!over)
				{
					lastStart = SystemClock.uptimeMillis();
					over = true;
				}
			}
		}

		/**
		 *  
		 * @功能描述:调getTimeLatency接口，返回aveTime，最小100
		 * @return 
		*/
		public static int getTimeLatency()
		{
			// The floor matters because the average can fall below 100: from 100, an elapsed time
			// of 1 ms gives 20, which is returned here as 100.
			return (int) (aveTime >= 100 ? aveTime : 100);
		}
		
		
		/**
		 * @功能描述:over为true时，以StartTime以来的时长（限制在400以内）更新平均值aveTime
		*/
		public static void endTime()
		{
			synchronized (LOCK)
			{
				if(over)
				{
					// Elapsed is capped at 400 and a non-positive value counts as 100, then
					// blended 80% new and 20% old. Example: aveTime 100 and elapsed 300 gives 240
					// + 20 = 260.
					long elapsed = SystemClock.uptimeMillis() - lastStart;
					elapsed = elapsed >= 400L ? 400L : elapsed;
					aveTime = (long) ((elapsed <= 0 ? 100L : elapsed) * 0.8f + aveTime * 0.2f);
					over = false;
				}
			}
		}
	}
	
	/**
	 * 点击过滤
	 * 
	 */
	public static class ClickFilter
	{

		/** tap的2次的间隔时间 **/
		private static final int GAP_OF_TAP = 350;

		/** 双击tap的的间隔时间 **/
		private static final int PAD_RECEIVE_GAP_DOUBLE_FINGER_DOWN = 500;

		/**
		 * Shared by isFastTap and isDoubleTap, so a call to either one resets the reference time
		 * for both.
		 */
		private static long lastPressTime = 0;
		private static long lastClickTime = 0;

		public static synchronized boolean isFastTap()
		{
			long currentTime = System.currentTimeMillis();
			long gap = currentTime - lastPressTime;
			// gap must be positive, so a second call in the same millisecond, or after the wall
			// clock moves back, does not count; every call records its time, fast or not.
			boolean isfastTap = gap > 0 && gap < GAP_OF_TAP;
			lastPressTime = currentTime;
			return isfastTap;
		}

		public static synchronized boolean isDoubleTap()
		{
			long currentTime = System.currentTimeMillis();
			long gap = currentTime - lastPressTime;
			boolean isDoubleTap = gap > 0
					&& gap < PAD_RECEIVE_GAP_DOUBLE_FINGER_DOWN;
			lastPressTime = currentTime;
			return isDoubleTap;
		}

		/**
		 * Uses its own lastClickTime with a 2000 ms window; the first call compares against 0 and
		 * so returns false.
		 */
		public static synchronized boolean isRepeatedClick()
		{
			long currentTime = System.currentTimeMillis();
			// 判断连续点击控件， 间隔时间短认为快速点击
			long gap = currentTime - lastClickTime;
			Log.d("PubDefine", "currentTime:" + currentTime
					+ ",lastClickTime:" + lastClickTime);
			boolean fastClick = gap > 0 && gap < 2000;
			lastClickTime = currentTime;
			return fastClick;
		}

	}	
	
	
	
	

	public static class QueryResult
	{
		/**
		 * getSortedMembers sorts this list in place and returns it rather than a copy, so callers
		 * share it with this object.
		 */
		private ArrayList<GroupMember> members = new ArrayList<GroupMember>();

		private String version = "0"; //默认
		private String queryText = "";
		private int pageNo = 0;
		private int totalPage = 0;
		private int queryType = 1;
		private String extra = null;
		
		/**
		 * Copies the member references, not the GroupMember objects, and leaves pageNo at 0; other
		 * must not be null.
		 */
		public static QueryResult copy(QueryResult other)
		{
			QueryResult result = new QueryResult();
			result.version = other.version;
			result.queryText = other.queryText;
			result.queryType = other.queryType;
			result.totalPage = other.totalPage;
			result.extra = other.extra;
			result.members.addAll(other.members);
			return result;
		}

		public String getVersion()
		{
			return version;
		}

		public void setQueryType(int type)
		{
			this.queryType = type;
		}

		public void setVersion(String version)
		{
			this.version = version;
		}

		public void setExtra(String extra)
		{
			this.extra = extra;
		}

		public void setTotalPage(int totalPage)
		{
			Log.d("PubDefine", "setTotalPage " + totalPage);
			this.totalPage = totalPage;
		}

		public int getTotalPage()
		{
			return this.totalPage;
		}

		public void setPageNo(int pageNo)
		{
			this.pageNo = pageNo;
		}

		public void addMember(GroupMember member)
		{
			this.members.add(member);
		}

		public void clearMembers()
		{
			this.members.clear();
		}

		public ArrayList<GroupMember> getSortedMembers()
		{

			// 状态1在前，其次状态3，其余按号码排序
			Collections.sort(this.members, new Comparator()
			{
				public int compareMembers(GroupMember f1, GroupMember f2)
				{
					int result = 1;
					// Members that both have status 1, or both status 3, compare as 0, and
					// Collections.sort is stable, so they keep insertion order. All other
					// statuses are ordered by number, and a null number there throws.
					if (f2.getStatus() == f1.getStatus()
							&& (f1.getStatus() == 1 || f1.getStatus() == 3))
					{
						result = 0;
					}
					else if (f2.getStatus() != 1)
					{
						if (f1.getStatus() == 1)
						{
							result = -1;
						}
						else if (f2.getStatus() != 3)
						{
							if (f1.getStatus() == 3)
							{
								result = -1;
							}
							else
							{
								result = f1.getNumber().compareTo(
										f2.getNumber());

							}
						}
					}

					return result;

				}

				// Raw Comparator entry point; an element that is not a GroupMember throws
				// ClassCastException here.
				public int compare(Object arg0, Object arg1)
				{
					return compareMembers((GroupMember) arg0,
							(GroupMember) arg1);
				}
			});
			
			return this.members;

		}

		@Override
		public String toString()
		{
			return "query " + this.queryType + ", version: " + version
					+ ", members: " + this.members.size();
		}
	}

	public static class GroupMember
	{
		private String number;
		private String name;
		private String gbCode;
		private int status;

		public GroupMember(String number, String name, String gbCode, int status)
		{
			this.number = number;
			this.name = name;
			this.gbCode = gbCode;
			this.status = status;
		}

		public String getName()
		{
			return name;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getNumber()
		{
			return number;
		}

		public String getGbCode()
		{
			return gbCode;
		}

		public int getStatus()
		{
			return status;
		}

		@Override
		public String toString()
		{
			return "name: " + name + ", number: " + number + ", gbCode: " + gbCode + ", status: " + status;
		}
	}

	public static class GroupEntry
	{
		public String groupId;  //szGroupID
		public String groupName;    //szGroupName
		public String groupNum;     //szGroupNum
		public String groupExtra;
		public int groupType;      //szGroupType
		
		public int status = 0;
		public int priority = 19;
		
		/**
		 * Id, name and number must be non-empty; otherwise only an error is logged, the string
		 * fields stay null and groupType 0, while status and priority keep their defaults. The
		 * string type goes into groupExtra and the int type into groupType.
		 */
		public GroupEntry(String szGroupID, String szGroupName, String szGroupNum, String szGroupType1, int szGroupType2)
		{

			if (TextUtils.isEmpty(szGroupID) || TextUtils.isEmpty(szGroupName) || TextUtils.isEmpty(szGroupNum))
			{
				Log.e("PudDefine", "group info invalid");
			}
			else
			{

				this.groupId = szGroupID;
				this.groupNum = szGroupNum;
				this.groupExtra = szGroupType1;
				this.groupName = szGroupName;
				this.groupType = szGroupType2;
			}
		}
		
		public String toString()
		{
			return "szGroupID:" + groupId + ",szGroupName:" + groupName + ",szGroupNum:" + groupNum + ",szGroupType" + groupType;
		}
	}
	
		
	/** 号码簿条目 **/
	public static class AddrBookEntry
	{
		public String name;             // szAddrBookName;
		public String number;           // szAddrBookNum;
		public String imsi;             // szAddrBookIMSI;
		public String fleetId;          // szFleetID;
		public String extra1;           // szCCGUID;
		public String extra2;           // szVMSGUID;
		public String userType;         // szUserType;

		/**
		 * Fleet id, name, number and IMSI must be non-empty; if any is empty, every field stays
		 * null. The two GUID arguments and the user type may be empty.
		 */
		public AddrBookEntry(String szFleetID, String szAddrBookName, String szAddrBookNum, String szAddrBookIMSI, String szCCGUID,
		        String szVMSGUID, String szUserType)
		{

			if (TextUtils.isEmpty(szFleetID) || TextUtils.isEmpty(szAddrBookName) || TextUtils.isEmpty(szAddrBookNum)
			        || TextUtils.isEmpty(szAddrBookIMSI))
			{
				Log.e("PudDefine", "group info invalid");
			}
			else
			{

				this.fleetId = szFleetID;
				this.name = szAddrBookName;
				this.number = szAddrBookNum;
				this.imsi = szAddrBookIMSI;
				this.extra1 = szCCGUID;
				this.extra2 = szVMSGUID;
				this.userType = szUserType;

				Log.d("PubDefine", "SYSTEM_AddrBook_Info:--szAddrBookIMSI--" + szAddrBookIMSI + "---szAddrBookNum--" + szAddrBookNum);
			}
		}

		public String toString()
		{
			return "szFleetID:" + this.fleetId + ",szAddrBookName:" + this.name + ",szAddrBookNum:" + this.number + ",szAddrBookIMSI"
			        + this.imsi + ",szUserType:" + this.userType;
		}
	}

	public static class CallAddress
	{
		public long addr;
		public int holdType;
		public String callerNum;
		
		public String toString()
		{
			return "[addr]" + addr + "[holdType]" + holdType + "[callerNum]" + callerNum;
		}
	}

	public static class CallTypeInfo
	{
		public int callType;
		public String groupNum;
		public int serialNum;
		public int priority; // groupCallPriorityValue

		public String toString()
		{
			return "callType " + this.callType + " groupNum " + this.groupNum + " seialNum " + this.serialNum + this.priority
			        + "callPriorValue";
		}
	}

	public static class PttFloorInfo
	{
		public long callId;
		public int floorState;
		public GroupState speakerState = new GroupState();
		public Extra talkerInfo = new Extra();
	}

	public static class SpeakerInfo
	{
		public long callId;

		public int floorState; // 当前话权状态
		
		public int speakTime;

		public String speakerNum;
		public String speakName;

		/** 短号码 */
		public String speakerShortNum;

		/** 组号码 */
		public String groupNum;

		/** 组短号码 */
		public String groupShortNum;
		
		/** 说话人IP地址类型*/
		public int speakerVideoIpType;
		
		/** 说话人IP地址 */
		public String speakerVideoIp = "";
		
		/** 说话人IP端口 */
		public int speakerVideoIpPort;

		private boolean equalsNullable(String str1, String str2)
		{
			boolean nullFlag = (str1 == null && str2 == null);
			// Both null gives true, exactly one null gives false, otherwise String.equals decides.
			return nullFlag ? nullFlag : (str1 == null || str2 == null) ? nullFlag : str1.equals(str2);
		}

		/**
		 * Compares every field except speakTime, so two snapshots that differ only in speaking
		 * time count as the same; a null info gives false.
		 */
		public boolean isSameAs(SpeakerInfo info)
		{
			boolean ret = false;
			ret = info != null;
			if (ret)
			{
				ret = (this.callId == info.callId) && (this.floorState == info.floorState)
						&& equalsNullable(this.speakName, info.speakName)
						&& equalsNullable(this.speakerNum, info.speakerNum)
						&& equalsNullable(this.speakerShortNum, info.speakerShortNum)
						&& equalsNullable(this.groupNum, info.groupNum)
						&& equalsNullable(this.groupShortNum, info.groupShortNum)
						&& this.speakerVideoIpType == info.speakerVideoIpType
						&& equalsNullable(this.speakerVideoIp, info.speakerVideoIp)
						&& this.speakerVideoIpPort == info.speakerVideoIpPort;
						
			}
			return ret;
		}

		public String toString()
		{
			return "[callId]" + this.callId + "[floorState]" + this.floorState + "[speaktime]" + this.speakTime + "[speakerNum]" + this.speakerNum
					+ "[speakName]" + this.speakName + "[speakerShortNum]" + this.speakerShortNum + "[groupNum]" + this.groupNum + "[groupShortNum]"
					+ this.groupShortNum
					+ "[speakerVideoIpType]" + this.speakerVideoIpType + "[speakerVideoIp]" + this.speakerVideoIp + "[speakerVideoIpPort]"
					+ this.speakerVideoIpPort;
		}
	}

	public static class CallDetail
	{
		public long callId;

		public String number;

		public String name;

		public String code;

		public int priority;

		public String address;

		public int state;

		public int flag;
		public int mode;

		public GroupState info = new GroupState();

		public Extra groupState = new Extra();
	}

	public static class CallDetailEx
	{
		public long callId;
		public String number;
		public String name;

		public String address;
		public int state;
		public int mode;
		public int priority;
		public int flag;
		public GroupState info = new GroupState();
		public Extra extra = new Extra();
	}

	public static class CallStateInfo
	{
		public long callId;
		public int state;
		public int mode;
		public int priority;
		public String number;
		public String name;
		public GroupState groupState = new GroupState();
		public Extra extra = new Extra();
	}

	public static class CallSession
	{
		public long startTime;
		public String name;
		public int state;
		public int mode;
		public int priority;
		public int flag;
		public int level;
		public int count;
		public int index;
		public GroupState groupState = new GroupState();
		public Extra extra = new Extra();
	}

	public static class CallSnapshot
	{
		public long time;
		public GroupState groupState = new GroupState();
	}

	/**
	 * A call's media info (SIP 183 progress): time is the call id, duration the priority, type the
	 * call type, direction the priority attribute; groupState and extra are the audio and video
	 * parameters, callerName the group id and callerNumber the peer's name.
	 */
	public static class CallLog
	{
		public long time;
		public int duration;
		public int type;
		public int direction;
		public GroupState groupState = new GroupState();
		public Extra extra = new Extra();
		public String callerName;
		public String callerNumber;
	}

	public static class Extra
	{
		public String payload;
		public int code;

		public int port;

		public int flags;

		public int extFlags;
	}

	public static class GroupState
	{
		public String name;
		public int count;
		public int level;
		public int flag;
		public int id;
	}

	public static class Flags
	{
		public int flagA;
		public int flagB;
		public int flagC;
	}

	public static class Config
	{
		public String realm;
		public String user;
		public String host;
		public int port;
		public String token;

		public int timeout;
	}



	/**
	 * 通话列表过滤条件
	 * 
	 */
	public static enum CallFilter
	{
		/**
		 * CallRecord2.saveCallLog picks MISSED, OUTGOING or INCOMING from these values.
		 */
		ALL, INCOMING, OUTGOING, MISSED
	}

	public static class DomainUtil
	{
		/**
		 * @功能描述: 补全domain，格式为ip:port，缺少端口时默认80，为空时取默认地址
		 * @参数描述: 格式为ip或者ip:port
		 * @return 
		 */
		public static String processDomain(String domain)
		{
			Log.e("PudDefine", "preprocess domain =" + domain);
			
			// A lone colon counts as empty; the default comes from CommonUtil.getDefaultLms and
			// falls back to a fixed host on port 80.
			if (TextUtils.isEmpty(domain) || domain.equals(":"))
			{
				String defaultLms = CommonUtil.getDefaultLms(GotaSystem.getGlobalContext());
				if (TextUtils.isEmpty(defaultLms))
				{
					defaultLms = "default.host.example:80";
				}
				domain = defaultLms;
			}
			else
			{
				String hostTemp = DomainUtil.extractHost(domain);
				String portTemp = DomainUtil.extractPort(domain);
				Log.e("PudDefine", "get domain =" + hostTemp + "port =" + portTemp);
				if (TextUtils.isEmpty(hostTemp))
				{
					hostTemp = "default.host.example";
					domain = hostTemp + ":" + portTemp;
				}
				// Runs after the host check, so a host replaced there is the one joined with port
				// 80 here.
				if (TextUtils.isEmpty(portTemp))
				{
					portTemp = "80";
					domain = hostTemp + ":" + portTemp;
				}
			}
			Log.e("PudDefine", "process domain ret =" + domain);
			return domain;
		}

		/**
		 * @功能描述: 提取hostname
		 * @参数描述: domain
		 * @return 返回host名，不包含port部分 
		*/
		
		public static String extractHost(String domain)
		{
			String hostTemp = "";
			if (TextUtils.isEmpty(domain))
			{
				hostTemp = "";
			}
			else
			{
				// Splits at the first colon only, so for a:1:2 the host is a.
				int nPos = domain.indexOf(":");
				if (-1 != nPos)
				{
					hostTemp = domain.substring(0, nPos);
				}
				else
				{
					hostTemp = domain;
				}
			}
			return hostTemp;
		}

		/**
		 * @功能描述: 提取端口号
		 * @参数描述: domain
		 * @return 返回端口号，不存在返回空字符串，正常存在返回正确的端口号 
		*/
		
		public static String extractPort(String domain)
		{
			String portTemp = "";
			if (TextUtils.isEmpty(domain))
			{
				portTemp = "";
			}
			else
			{
				int nPos = domain.indexOf(":");
				if (-1 != nPos)
				{
					// Everything after the first colon is the port, so a:1:2 yields 1:2 and a
					// trailing colon yields an empty port.
					portTemp = domain.substring(nPos + 1);
				}
				else
				{
					portTemp = ""; // 端口为空
				}
			}
			return portTemp;
		}
	}

	public static class ContactBase extends GroupContact
	{
		private int state = 0; // 状态

		public int getState()
		{
			return state;
		}

		public void setState(int state)
		{
			this.state = state;
		}

		/**
		 * Copies index, name, number, short number, group type and scan flag from contact; this
		 * object's state is left as it was.
		 */
		public void copyFrom(GroupContact contact)
		{
			setSystemIndex(contact.getSystemIndex());
			setName(contact.getName());
			setNumber(contact.getNumber());
			setShortNumber(contact.getShortNumber());
			setGroupType(contact.getGroupType());
			setScan(contact.getScan());
		}
	}

	public static class NumberEntry
	{
		public String number;
		public int index;

		public String toString()
		{
			return this.number + " " + this.index;
		}
	}

	public static class TimeRecord
	{
		public int state;
		public long timestamp;
		public String label;
	}

	public static class StringList
	{
		/**
		 * count must not exceed items.length, which is 16 here; toString prints only the first
		 * count items, each followed by a space.
		 */
		public int count;
		public String[] items;

		public StringList()
		{
			this.count = 0;
			this.items = new String[16];

			for (int i = 0; i < this.count; i++)
			{
				this.items[i] = "";
			}
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer("");

			for (int i = 0; i < this.count; i++)
			{
				sb.append(this.items[i]);
				sb.append(" ");
			}

			return "count:" + this.count + "," + sb.toString();
		}
	}

	public static class GroupBook
	{
		public int version = 0;
		public int count = 0;
		public ArrayList<GroupEntry> groups = new ArrayList<GroupEntry>();

		public GroupBook()
		{
		}

		/**
		 * A null source gives an empty book. Each non-null entry is rebuilt through the GroupEntry
		 * constructor, which logs and leaves string fields null for an entry lacking id, name or
		 * number, and then status and priority are copied. count is copied as given, not
		 * recounted, so it can differ from groups.size().
		 */
		public GroupBook(GroupBook groupBook)
		{
			if (groupBook != null)
			{
				this.version = groupBook.version;
				this.count = groupBook.count;

				for (GroupEntry group:groupBook.groups)
				{
					if (group != null)
					{
						GroupEntry entry = new GroupEntry(group.groupId, group.groupName, group.groupNum, group.groupExtra, group.groupType);
						entry.status = group.status;
						entry.priority = group.priority;
						this.groups.add(entry);
					}
				}
			}
		}
	}


	public static class AddrBook
	{
		public int version = 0;
		public int entryCount = 0;
		public ArrayList<AddrBookEntry> entries = new ArrayList<AddrBookEntry>();

		public AddrBook()
		{
		}

		/**
		 * Each non-null entry is rebuilt through the AddrBookEntry constructor, which logs again
		 * for every valid entry and leaves all fields null for one missing a required value;
		 * entryCount is copied as given, not recounted.
		 */
		public AddrBook(AddrBook addrBook)
		{
			if (addrBook != null)
			{
				this.version = addrBook.version;
				this.entryCount = addrBook.entryCount;

				for (AddrBookEntry entry:addrBook.entries)
				{
					if (entry != null)
					{
						AddrBookEntry ab = new AddrBookEntry(entry.fleetId, entry.name, entry.number, entry.imsi, entry.extra1, entry.extra2, entry.userType);
						this.entries.add(ab);
					}
				}
			}
		}
	}

}
