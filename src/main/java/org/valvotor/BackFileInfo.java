package org.valvotor;

public class BackFileInfo {
	/**
	 * Package-private constructor, so only org.valvotor code creates these.
	 */
	BackFileInfo() {

	}

	public String fileId;
	public String sendFileName;
	public String saveFileName;
	public long fileSize;
	public long progressSize;
	public String desJid;
}
