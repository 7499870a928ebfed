/*
 * Pairs a text label with an int; label starts null and value starts at zero.
 */
package com.cyvolio.minotia.system.data;

public class StatusRecord {
	public String label;
	public int value;
}
