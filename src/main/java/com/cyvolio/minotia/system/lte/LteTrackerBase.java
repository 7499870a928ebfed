package com.cyvolio.minotia.system.lte;

/**
 * Base of the LTE trackers that check a callback of their own type.
 */
public abstract class LteTrackerBase {

	public interface Callback {
	}
}
