// Stand-in for the vendor Linphone core's LinphoneCall: one PTT/SIP call leg of the PTT server stand-in.
package org.linphone.core;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
    }

    public static class CallDirection {
        public static final CallDirection Outgoing = new CallDirection("CallOutgoing");
        public static final CallDirection Incoming = new CallDirection("Callincoming");
        private final String name;

        private CallDirection(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final LinphoneCallParams params;
    final CallDirection direction;
    final String remote;
    int remotePort;
    int callCause;
    State state = State.Idle;
    int videoOrientation;

    LinphoneCall(LinphoneCallParams params, CallDirection direction, String remote) {
        this.params = params;
        this.direction = direction;
        this.remote = remote;
    }

    public LinphoneCallParams getParamsCopy() {
        return params.copy();
    }

    public CallDirection getDirection() {
        return direction;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setCallCause(int cause) {
        this.callCause = cause;
    }

    public void setVideoOrientation(int rotation) {
        this.videoOrientation = rotation;
    }
}
