/*
 * Declares the two callback interfaces that CallController2 dispatches to: one for call-state
 * transitions, and one for temporary call events identified by event type.
 */
package com.minotia.main.call;

import com.cyvolio.model.CallRecord2;

public class CallListeners {

    public interface TempMsgListener {
        void onTempMessage(CallRecord2 callRecord, int event);
    }

    public interface StateListener {
        public void onDefault(int state, CallRecord2 callInfo);

        public void onWaiting(CallRecord2 callInfo);

        public void onConnect(CallRecord2 callInfo);

        public void onIdle(int state, CallRecord2 callInfo);

        public void onListen(int state, CallRecord2 callInfo);

        public void onSpeak(int state, CallRecord2 callInfo);
    }
}
