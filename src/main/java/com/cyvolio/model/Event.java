/*
 * Pairs an event type code with a payload and formats the payload according to the type.
 */
package com.cyvolio.model;

public class Event {
	public int eventType;
	public Object payload;
	
	@Override
	public String toString() {
		// Types below 7 print the payload as an Integer, 11 as a NumberEntry, 12 as a CountedList,
		// and any other type prints only the number; type 3 with payload 5 gives "mEvent= 3
		// mObj=5".
		String result = "mEvent= " + eventType;
		if (eventType < 7) {
			result += " mObj=" + (Integer)payload ;
		} else if (eventType == 11) {
			result += " mObj=" + ((PubDefine.NumberEntry)payload).toString();
		} else if (eventType == 12) {
			result += " mObj=" + ((CountedList)payload).toString();
		}
		return result;
	}
}
