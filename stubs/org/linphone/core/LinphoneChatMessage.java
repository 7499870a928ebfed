// Stand-in for the vendor Linphone core's LinphoneChatMessage (a SIP MESSAGE: text and external body URL).
package org.linphone.core;

public class LinphoneChatMessage {
    public enum State {
        Idle, InProgress, Delivered, NotDelivered
    }

    public interface StateListener {
        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
    }

    private final String message;
    private final String externalBodyUrl;

    public LinphoneChatMessage(String message, String externalBodyUrl) {
        this.message = message;
        this.externalBodyUrl = externalBodyUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getExternalBodyUrl() {
        return externalBodyUrl;
    }
}
