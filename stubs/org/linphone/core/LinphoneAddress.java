// Stand-in for the vendor Linphone core's LinphoneAddress (a parsed SIP address).
package org.linphone.core;

public class LinphoneAddress {
    private final String displayName;
    private final String userName;
    private final String domain;
    private final int port;

    public LinphoneAddress(String displayName, String userName, String domain, int port) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
        this.port = port;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "<sip:" + (userName == null ? "" : userName + "@") + domain + ":" + port + ">";
    }
}
