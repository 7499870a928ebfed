// Stand-in for the vendor Linphone core's OnlineStatus.
package org.linphone.core;

public enum OnlineStatus {
    Offline, Online
}
