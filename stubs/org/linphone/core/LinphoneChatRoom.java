// Stand-in for the vendor Linphone core's LinphoneChatRoom: a text sent here goes to the PTT server stand-in.
package org.linphone.core;

public class LinphoneChatRoom {
    private final LinphoneCore core;
    private final String peer;

    LinphoneChatRoom(LinphoneCore core, String peer) {
        this.core = core;
        this.peer = peer;
    }

    public void sendMessage(String message) {
        core.send("MESSAGE", peer, message);
    }
}
