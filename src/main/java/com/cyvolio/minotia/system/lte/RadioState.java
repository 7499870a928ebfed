/*
 * Enumerations of radio power state (off, unavailable, on) and service state (no service or LTE
 * mode).
 */
package com.cyvolio.minotia.system.lte;

public interface RadioState {
	public enum RadioPowerState {
		RADIO_OFF,
		RADIO_UNAVAILABLE,
		RADIO_ON
	}
	
	public enum ServiceState2 {
		NOSERVICE,
		LTEMODE,
	}
}
