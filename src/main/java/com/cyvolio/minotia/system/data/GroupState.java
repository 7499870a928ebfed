/*
 * Holds one public int value, which is zero after the no-argument constructor.
 */
package com.cyvolio.minotia.system.data;

public class GroupState {

	public GroupState() {
	}
	
	public int value;

}
