/*
 * Plain mutable record of a PTT send status report: calling and called numbers, PDU type, status,
 * user data and message id, printed by toString.
 */
package com.cyvolio.model;

public class PttSendStatusMessage
{

	public String callingNum;

	public int pduType;

	public int status;
	public String calledNum;

	public String userData;

	public int msgId;

	@Override
	public String toString()
	{
		return "PttSendStatusMessage callingNum " + callingNum + " calledNum "
				+ calledNum + " pdu type " + pduType + " status " + status
				+ " userData " + userData + " msgId " + msgId;
	}

}
