// Stand-in for the vendor Linphone core's LinphoneAddress (a parsed SIP address).
package org.linphone.core;

public class LinphoneAddress {
    private final String userName;
    private final String domain;
    private final int port;

    public LinphoneAddress(String userName, String domain, int port) {
        this.userName = userName;
        this.domain = domain;
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "<sip:" + (userName == null ? "" : userName + "@") + domain + ":" + port + ">";
    }
}
