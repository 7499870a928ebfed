/*
 * Mutable snapshot of radio and terminal state printed by toString; uimState and sysmode start at
 * -1 and the other fields at 0 until set.
 */
package com.cyvolio.model;

public class PhoneState
{
	public int uimState = -1;

	public int signal = 0;

	public int rssi = 0;

	public int fallback = 0;

	public int sysmode = -1;

	public int pttRestrictState = 0;

	@Override
	public String toString()
	{
		return "uimState:" + uimState + ",signal:" + signal + ",rssi:" + rssi
				+ ",fallback:" + fallback + ",sysmode:" + sysmode
				+ ",pttRestrictState:" + pttRestrictState;
	}

}
