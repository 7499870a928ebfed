/*
 * Callback through which UpdateManager reports each check or download result on the main thread.
 */
package com.cyvolio.minotia.system.update;

public interface UpdateListener {
	public void onUpdateResult(UpdateInfo info);
}
