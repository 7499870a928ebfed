/*
 * Mutable single-int holder; a new instance starts with value zero.
 */
package com.cyvolio.minotia.system.data;

public class FloorState {

	public FloorState() {
	}
	
	public int value;

}
