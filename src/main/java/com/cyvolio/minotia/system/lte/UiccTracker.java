/*
 * Tracker that accepts only callbacks implementing its own TrackerCallback marker interface.
 */
package com.cyvolio.minotia.system.lte;

import com.cyvolio.minotia.system.d.parser.LteSipRil;

public class UiccTracker extends LteTrackerBase {

	public interface TrackerCallback extends LteTrackerBase.Callback {
	}


	public void verifyCallback(LteSipRil app, LteTrackerBase.Callback callback) {
		// Any other callback, including null since instanceof is false for null, is rejected with
		// a NullPointerException.
		if (! (callback instanceof TrackerCallback)) {
			throw new NullPointerException("Error of TrackerCallback for UICCControllor.");
		}
	}
}
