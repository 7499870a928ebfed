/*
 * Declares the callback contract for reporting SIP activity: registration state, call state
 * changes, incoming messages and events, session updates, results with a timeout flag, numeric
 * codes, and input streams received or sent, with or without a length.
 */
package com.cyvolio.minotia.system.d.parser;

import java.io.InputStream;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class CallEvents {

    public static interface CallEventListener {
        void onRegistrationChanged(LinphoneCore.RegistrationState eCode, String message);

        void onCallStateChanged2(LinphoneCall eState, LinphoneCall.State s, String msg);

        void onMessageReceived2(String fromNumber, String data);

        void onEventReceived(String ev, String content);

        void onSessionUpdated(String methods, String message);

        void onResultReported(boolean timeout, String msg);

        void onCodeReceived(int code);

        void onStreamReceivedWithLength(InputStream in, int length);

        void onStreamReceived(InputStream is);

        void onStreamSent(InputStream in, int length);
    }

}
