// Stand-in for the vendor Linphone core's LinphoneCoreListener: the callbacks the core makes.
package org.linphone.core;

public interface LinphoneCoreListener {
    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

    void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state, String message);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void messageReceived(LinphoneCore lc, LinphoneAddress from, LinphoneChatMessage message);

    void displayStatus(LinphoneCore lc, String message);
}
