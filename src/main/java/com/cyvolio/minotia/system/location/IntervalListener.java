package com.cyvolio.minotia.system.location;

/**
 * Interval listener used to notify interval change to caller
 *
 */
public interface IntervalListener {

    /**
     * True asks for the client interval; false asks to return to the system interval and may be
     * ignored.
     */
    void onIntervalChange(boolean isClientInterval);

}
