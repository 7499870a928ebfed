package org.valvotor;

public class HttpSendFileInfo extends SendFileInfo {

	String strFileId;
	String strReserved;
	String strUrl;

	public HttpSendFileInfo(String strFrom, String strTo, String strFileToSend,
			String strFileToSave, String strFileIdRand, String strSendId,
			String strFileId, String strUrl, String strReserved) {
		// The first six arguments go to SendFileInfo; this class keeps only the file id, URL and
		// reserved value.
		super(strFrom, strTo, strFileToSend, strFileToSave, strFileIdRand,
				strSendId);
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
		// Appends this class's fields to the parent's text; null fields print as "null".
		return super.toString() + "--strFileId:" + strFileId + ",strUrl:"
				+ strUrl + ",strReserved:" + strReserved;
	}

}
