/*
 * Receives a code that GBCodeReceiver delivers while the user is logged out.
 */
package com.cyvolio.minotia.system.gbcode;

public interface GBCodeCallback {
    void onGBCodeReceived(String gbCode);
}
