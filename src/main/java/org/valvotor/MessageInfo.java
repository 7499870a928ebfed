package org.valvotor;

/**
 * A text message (or read confirm) passed to native_sendText and native_sendReplyReadConfirm. The
 * native side reads the fields by name.
 */
public class MessageInfo {

	String strFromJid;
	String strToJid;
	String strChatType;
	String strText;
	String strReserved;
	String strMsgId;

	public MessageInfo(String strFromJid, String strToJid, String strChatType, String strText,
			String strReserved, String strMsgId) {
		this.strFromJid = strFromJid;
		this.strToJid = strToJid;
		this.strChatType = strChatType;
		this.strText = strText;
		this.strReserved = strReserved;
		this.strMsgId = strMsgId;
	}

	@Override
	public String toString() {
		return "--strFromJid:" + strFromJid + ",strToJid:" + strToJid + ",strChatType:" + strChatType
				+ ",strMsgId:" + strMsgId;
	}

}
