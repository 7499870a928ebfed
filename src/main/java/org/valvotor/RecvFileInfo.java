package org.valvotor;

/**
 * A file to fetch, passed to native_recvFile: the server's file name, the local name it is saved
 * under, and the message it belongs to. The native side reads the fields by name.
 */
public class RecvFileInfo {

	String strFromJID;
	String strToJID;
	String strServerFileName;
	String strSaveFilePath;
	String strUserJid;
	String strChatType;
	String strMsgid;
	String strFileId;

	public RecvFileInfo(String strFromJID, String strToJID, String strServerFileName,
			String strSaveFilePath, String strUserJid, String strChatType, String strMsgid,
			String strFileId) {
		this.strFromJID = strFromJID;
		this.strToJID = strToJID;
		this.strServerFileName = strServerFileName;
		this.strSaveFilePath = strSaveFilePath;
		this.strUserJid = strUserJid;
		this.strChatType = strChatType;
		this.strMsgid = strMsgid;
		this.strFileId = strFileId;
	}

	@Override
	public String toString() {
		return "--strServerFileName:" + strServerFileName + ",strSaveFilePath:" + strSaveFilePath
				+ ",strMsgid:" + strMsgid + ",strFileId:" + strFileId;
	}

}
