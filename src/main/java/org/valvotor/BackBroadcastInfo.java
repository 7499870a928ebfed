package org.valvotor;

public class BackBroadcastInfo {
	/**
	 * Package-private constructor, so only org.valvotor code creates these.
	 */
	BackBroadcastInfo() {

	}

	public String broadcastText;
	public String broadcastTime;
	public String heading;//主题
}
