/*
 * Plain data holder for one event; the package-private constructor keeps creation inside
 * org.valvotor.
 */
package org.valvotor;

public class EventInfo {
	EventInfo() {

	}

	public int errCode;
	public String fromJid; // 发送方Jid
	public String text;
	public String msgType;
	public String chatType;
	public String uerJid;
	public String IfNeedReplyReadConfirm;// 是否需要回复读状态消息（主视图显示已读）
	public String msgId;
	public String fromUType;// 一般用户或系统帐号的
	/**
	 * The three nested records are created here, so a new event starts with none of them null.
	 */
	public BackFileInfo fileInfo = new BackFileInfo();
	public BackBroadcastInfo broadcastInfo = new BackBroadcastInfo();
	public BackGatherTask gatherTask = new BackGatherTask();
}
