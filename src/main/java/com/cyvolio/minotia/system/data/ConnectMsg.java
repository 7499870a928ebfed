/*
 * Holds a connection result code and address; set logs both under the tag LteConnectMsg before
 * storing them.
 */
package com.cyvolio.minotia.system.data;

import android.util.Log;

public class ConnectMsg {
	public int success;
	public String address;
	
	public void set(int i, String s){
		Log.d("LteConnectMsg", "tempsuce[" + i + "] addr[" + s + "]");
		success = i;
		address = s;
	}
	
	@Override
	public String toString(){
		return "[addr]" + address + "[suce]" + success;
	}
}
