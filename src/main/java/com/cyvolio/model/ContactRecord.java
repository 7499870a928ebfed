/*
 * Serializable holder for one address-book contact: name, number, IMSI, short and user numbers,
 * user type, fleet id and an index, which toContentValues turns into ContentValues keyed by column
 * name.
 */
package com.cyvolio.model;

import android.content.ContentValues;

import java.io.Serializable;

public class ContactRecord implements Serializable

{
	/**
	 * Set through setRecordIndex but read by no method here; systemIndex is the index
	 * toContentValues and toString use.
	 */
	private int recordIndex;

	private String name;
	private String number;
	private String imsi;
	private String shortNumber;
	private String userNumber;
	private String userType;
	private String fleetId;

	private int systemIndex = 0; //序号
	
	public int getSystemIndex()
	{
		return systemIndex;
	}

	public void setSystemIndex(int systemIndex)
	{
		this.systemIndex = systemIndex;
	}
	
	public void setFleetId(String fleetId)
	{
		this.fleetId = fleetId;
	}

	public String getFleetId()
	{
		return fleetId;
	}


	// -----------------------------

	public ContactRecord()
	{
	}


	public void setRecordIndex(int recordIndex)
	{
		this.recordIndex = recordIndex;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	// 无名称时返回号码
	public String getName()
	{
		return ((this.name == null)?this.number:this.name);
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getNumber()
	{
		return this.number;
	}

	public void setImsi(String imsi)
	{
		this.imsi = imsi;
	}

	public String getImsi() 
	{
		return this.imsi;
	}

	public void setShortNumber(String shortNumber)
	{
		this.shortNumber = shortNumber;
	}

	public String getShortNumber()
	{
		return this.shortNumber;
	}

	public void setUserNumber(String userNumber)
	{
		this.userNumber = userNumber;
	}

	public String getUserNumber()
	{
		return this.userNumber;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	public String getUserType()
	{
		return this.userType;
	}

	/**
	 * Values go through the getters, so Name holds the number when no name is set; the fleet id
	 * goes under the FleetNumber key and recordIndex is not included.
	 */
	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();

		v.put("SystemIndex", getSystemIndex());
		v.put("FleetNumber", getFleetId());
        v.put("Name", getName());
        v.put("Number", getNumber());
        v.put("IMSI", getImsi());
        v.put("ShortNumber", getShortNumber());
        v.put("UserNumber", getUserNumber());
        v.put("UserType", getUserType());
		
        return v;
	}

	@Override
	public String toString()
	{
		// Prints the raw name field, so unlike getName it shows null when no name is set.
		return  " index=" + this.systemIndex +
				", fleetid=" + this.fleetId +
				", abkname=" + this.name +
				", abknumber=" + this.number +
				", abkimsi=" +this.imsi +
				", abkshortnum=" + this.shortNumber +
				", abkusernum="+ this.userNumber +
				", usrtype="+this.userType;

	}

}
