/*
 * Serializable record of one contact in a group, filled through plain setters. toContentValues
 * maps it to a ContentValues row keyed by column names, and toString gives a one-line debug dump;
 * ownerId appears in neither.
 */
package com.cyvolio.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 群组联系人的属性
 */
public class GroupContact implements Serializable {
	private int systemIndex = 0;
	private String name; // 名字
	private String groupId = null;
	private String  number = null;
	private String shortNumber = null;
	private int groupType = 0;
	private int watch = 0; // 监控
	private int scan = 0; // 侦听
	/**
	 * Stays 19 when never set, and that value is what gets written to Scan_Priority.
	 */
	private int scanPriority = 19; //侦听优先级
	private int ownerId;

	public void setName(String name) {
		this.name = name;
	}
	
	public int getSystemIndex(){
		return systemIndex;
	}
	
	public void setSystemIndex(int systemIndex) {
		this.systemIndex = systemIndex;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

    /**
     * Falls back to the number when no name is set, so the result is null only when both name and
     * number are null.
     */
    public String getName() {
    	String name2 = name;
    	if(name2==null)
    		name2 = number;
        return name2;
    }

    public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

    public void setNumber(String number) {
		this.number = number;
	}

    public String getGroupId() {
    	return groupId;
    }

	public void setWatch(int watch) {
		this.watch = watch;
	}

	public void setShortNumber(String number) {
		this.shortNumber = number;
	}
	
	public String getNumber() {
		return number;
	}

	public void setScan(int scan) {
		this.scan = scan;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	public void setScanPriority(int scanPriority) {
		this.scanPriority = scanPriority;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setOwnerId(int ownerId){
		this.ownerId = ownerId;
	}

	public int getWatch() {
		return watch;
	}

	public int getScan() {
		return scan;
	}

	public int getScanPriority() {
		return scanPriority;
	}

	/**
	 * Name is taken through getName, so a contact without a name is stored with its number in the
	 * Name column. Null strings such as an unset group id go in as null values.
	 */
	public ContentValues toContentValues() {
		ContentValues ret = new ContentValues();

		ret.put("SystemIndex", getSystemIndex());
		ret.put("Name", getName());
		ret.put("GroupId", getGroupId());
		ret.put("Number", getNumber());
		ret.put("ShortNumber", getShortNumber());
		ret.put("GroupType", getGroupType());
		ret.put("Watch", getWatch());
		ret.put("Scan", getScan());
		ret.put("Scan_Priority", getScanPriority());

		return ret;
	}

	public int getOwnerId(){
		return ownerId;
	}

    /**
     * Prints the raw name field rather than the number fallback, so an unnamed contact shows
     * name=null here.
     */
    public String toString() {
		StringBuilder buf = new StringBuilder("");

		buf.append(" index=").append(systemIndex);
		buf.append(", name=").append(name);
		buf.append(", gid=").append(groupId);
        buf.append(", number=").append(number);
        buf.append(", shortnumber=").append(shortNumber);
        buf.append(", grouptype=").append(groupType);
        buf.append(", watch=").append(watch);
        buf.append(", scan=").append(scan);
		buf.append(",mScanPriority = " +scanPriority);

        return buf.toString();
	}
}
