/*
 * Call outcome reason codes kept as plain int constants from 0 to 6, with NONE as 0.
 */
package org.linphone.core;

/**
 * Linphone reasons codes
 */
public class LinphoneReason {
	
	public static final int NONE = 0;
	public static final int NORESPONSE = 1;
	public static final int BADCREDENTIALS = 2;
	public static final int DECLINED = 3;
	public static final int NOTFOUND = 4;
	public static final int NOTANSWERED = 5;
	public static final int BUSY = 6;
	
}
