/*
 * Base type holding a row id that stays -1 until a subclass sets it.
 */
package com.minotia.provider.message;

public class MessageBase {
	
	public  int rowId = -1;

}
