/*
 * Lists the call states for DMO and LTE modes and converts between ordinals, constants and names.
 * fromOrdinal maps an ordinal back to its constant and throws IllegalArgumentException for
 * anything unknown, while describe never throws and returns a fallback text instead. Both depend
 * on declaration order, so inserting a constant shifts every later ordinal.
 */
package com.cyvolio.model;

import android.util.SparseArray;

public class CallStates {

	/**
	 * Call Status, `LTE` represents `4g`;
	 */

	public static enum Status {
		UNDEFINE, DMOIDLE, DMOSPEAK, DMOLISTEN, LTEDEFAULT, LTEWAITING, LTECONNECT, LTEIDLE, LTESPEAK, LTELISTEN;
		
		/**
		 * Keyed by ordinal and filled in the static block once all constants exist.
		 */
		private static SparseArray<String> statusNames = new SparseArray<String>();

		static {
			statusNames.put(UNDEFINE.ordinal(), "UNDEFINE");
			statusNames.put(DMOIDLE.ordinal(), "DMOIDLE");
			statusNames.put(DMOSPEAK.ordinal(), "DMOSPEAK");
			statusNames.put(DMOLISTEN.ordinal(), "DMOLISTEN");
			statusNames.put(LTEDEFAULT.ordinal(), "LTEDEFAULT");
			statusNames.put(LTEWAITING.ordinal(), "LTEWAITING");
			statusNames.put(LTECONNECT.ordinal(), "LTECONNECT");
			statusNames.put(LTEIDLE.ordinal(), "LTEIDLE");
			statusNames.put(LTESPEAK.ordinal(), "LTESPEAK");
			statusNames.put(LTELISTEN.ordinal(), "LTELISTEN");
		}
		
		/**
		 * For example, 3 gives DMOLISTEN, while 10 or -1 throws.
		 */
		public static Status fromOrdinal(int ordinal){
			Status cs;
			if (UNDEFINE.ordinal() == ordinal) {
				cs = UNDEFINE;
			}else if (DMOIDLE.ordinal() == ordinal) {
				cs = DMOIDLE;
			}else if (DMOSPEAK.ordinal() == ordinal) {
				cs = DMOSPEAK;
			}else if (DMOLISTEN.ordinal() == ordinal) {
				cs = DMOLISTEN;
			}else if (LTEDEFAULT.ordinal() == ordinal) {
				cs = LTEDEFAULT;
			}else if (LTEWAITING.ordinal() == ordinal) {
				cs = LTEWAITING;
			}else if (LTECONNECT.ordinal() == ordinal) {
				cs = LTECONNECT;
			}else if (LTEIDLE.ordinal() == ordinal) {
				cs = LTEIDLE;
			}else if (LTESPEAK.ordinal() == ordinal) {
				cs = LTESPEAK;
			}else if (LTELISTEN.ordinal() == ordinal) {
				cs = LTELISTEN;
			}else {
				throw new IllegalArgumentException("Invalid value: " + ordinal);
			}
			
			return cs;
		}
		
		public static String describe(int ordinal) {
			// An unknown ordinal such as 42 yields "Unkown Status:42".
			return statusNames.get(ordinal, "Unkown Status:" + ordinal);
		}
	}
 
}
