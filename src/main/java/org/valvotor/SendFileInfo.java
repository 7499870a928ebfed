package org.valvotor;

/**
 * A file to send, passed to native_sendFile; HttpSendFileInfo adds the HTTP upload's file id and URL.
 * The native side reads the fields by name.
 */
public class SendFileInfo {

	String strToJID;
	String strDesJID;
	String strFileName;
	String strFromName;
	String strDesUType;
	String strMsgid;

	public SendFileInfo(String strToJID, String strDesJID, String strFileName,
			String strFromName, String strDesUType, String strMsgid) {
		this.strToJID = strToJID;
		this.strDesJID = strDesJID;
		this.strFileName = strFileName;
		this.strFromName = strFromName;
		this.strDesUType = strDesUType;
		this.strMsgid = strMsgid;
	}

	public String getStrToJID() {
		return strToJID;
	}

	public String getStrDesJID() {
		return strDesJID;
	}

	public String getStrFileName() {
		return strFileName;
	}

	public String getStrFromName() {
		return strFromName;
	}

	public String getStrDesUType() {
		return strDesUType;
	}

	public String getStrMsgid() {
		return strMsgid;
	}

	@Override
	public String toString() {
		return "--strToJID:" + strToJID + ",strDesJID:" + strDesJID + ",strFileName:" + strFileName
				+ ",strFromName:" + strFromName + ",strDesUType:" + strDesUType + ",strMsgid:" + strMsgid;
	}

}
