package org.linphone;

import android.media.MediaPlayer;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore.GlobalState;
import org.linphone.core.LinphoneCore.RegistrationState;

/**
 * The listeners LinphoneManager passes the core's events to; each one registered with
 * LinphoneManager.addListener gets the events of the interfaces it implements.
 */
public interface LinphoneSimpleListener {

	public static interface LinphoneServiceListener extends LinphoneSimpleListener {
		void onGlobalStateChanged(GlobalState state, String message);
		void onCallStateChanged(LinphoneCall call, State state, String message);
		void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);
		void onDisplayStatus(String message);
		void onNotifyReceived(String from);
		void onRingerPlayerCreated(MediaPlayer mp);
		void tryingNewOutgoingCallButAlreadyInCall();
		void tryingNewOutgoingCallButWrongDestinationAddress();
		void tryingNewOutgoingCallButCannotGetCallParameters();
	}

	public static interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(RegistrationState state);
		void onRegistrationStateChanged(RegistrationState state, String message);
	}

	public static interface LinphoneOnMessageReceivedListener extends LinphoneSimpleListener {
		void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int expireTime);
	}
}
