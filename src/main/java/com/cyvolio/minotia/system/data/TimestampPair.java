/*
 * Two public long fields, startMillis and endMillis, both zero until set; no ordering between them
 * is enforced.
 */
package com.cyvolio.minotia.system.data;

public class TimestampPair { 
	public long startMillis;
	public long endMillis;
}
