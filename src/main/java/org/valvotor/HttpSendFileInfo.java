/*
 * Adds a file id, a URL and a reserved string to the send-file details that SendFileInfo holds,
 * exposing each through a plain getter and setter.
 */
package org.valvotor;

public class HttpSendFileInfo extends SendFileInfo {

	String strFileId;
	String strReserved;
	String strUrl;

	/**
	 * The first six arguments go to SendFileInfo's constructor in the same order; the last three
	 * fill this class's own fields.
	 */
	public HttpSendFileInfo(String strToJID, String strDesJID, String strFileName,
			String strFromName, String strDesUType, String strMsgid,
			String strFileId, String strUrl, String strReserved) {
		super(strToJID, strDesJID, strFileName, strFromName, strDesUType,
				strMsgid);
		this.strFileId = strFileId;
		this.strUrl = strUrl;
		this.strReserved = strReserved;
	}

	public String getStrFileId() {
		return strFileId;
	}

	public String getStrReserved() {
		return strReserved;
	}

	public String getStrUrl() {
		return strUrl;
	}

	public void setStrFileId(String strFileId) {
		this.strFileId = strFileId;
	}

	public void setStrReserved(String strReserved) {
		this.strReserved = strReserved;
	}

	public void setStrUrl(String strUrl) {
		this.strUrl = strUrl;
	}

	@Override
	public String toString() {
		// Appends the three fields after SendFileInfo's text, each labelled with its field name.
		return super.toString() + "--strFileId:" + strFileId + ",strUrl:"
				+ strUrl + ",strReserved:" + strReserved;
	}

}
