/*
 * Two public int fields, first and second, both zero until assigned.
 */
package com.cyvolio.minotia.system.data;

public class IntPair { 
	public int first;
	public int second;
}
