/*
 * Bound service that hands every client one shared Binder object whose methods read or drive the
 * current call through the GotaSystem that MinotiaApp.getGotaSystem() returns. Each method fetches
 * that object afresh on every call rather than caching it, so a system created after binding is
 * still seen. A call counts as active only when the active phone index is 0 and the current
 * state's ordinal is neither LTEDEFAULT nor UNDEFINE. The private-call check adds a test on the
 * call mode of the current call record. The hang-up and accept calls are forwarded without any
 * state check.
 */
package com.minotia.calltraffic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.minotia.system.GotaSystem;

/**
 * Bound service that exposes call state to other apps through IMinotiaCallTraffic. Every method
 * tolerates a missing GotaSystem by logging and returning a default.
 */
public class MinotiaCallTrafficService extends Service {

    private String logTag = "MinotiaCallTrafficService";

    /**
     * One instance serves every bind, and calls from other processes arrive on Binder threads
     * rather than the main thread.
     */
    IMinotiaCallTraffic.Stub callTrafficBinder = new IMinotiaCallTraffic.Stub() {

        @Override
        public boolean isInMinotiaCall() {
            Log.e(logTag, "is in MinotiaCall");
            GotaSystem gotaSysytem = MinotiaApp.getGotaSystem();

            boolean retVal = false;

            if (gotaSysytem != null) {
                // With any active phone index other than 0, the result stays false whatever call
                // state is set.
                if (gotaSysytem.getActivedPhone() == 0) {
                    int mCurrentCallState = gotaSysytem.getCurrentCallState();
                    // The raw int state is compared with enum ordinals, so getCurrentCallState
                    // must return values in CallStates.Status ordinal order for these checks to
                    // hold.
                    if (mCurrentCallState != CallStates.Status.LTEDEFAULT.ordinal() &&
                            mCurrentCallState != CallStates.Status.UNDEFINE.ordinal()) {
                        retVal =  true;
                    }
                }

            } else {
                Log.e(logTag, "gotaSystem is NULL");
            }

            return retVal;
        }

        @Override
        public int getCallStatus() {
            GotaSystem gotaSysytem = MinotiaApp.getGotaSystem();

            // Without a GotaSystem the caller gets LTEDEFAULT's ordinal, the same value
            // isInMinotiaCall treats as not in a call.
            int retVal = CallStates.Status.LTEDEFAULT.ordinal();

            if (gotaSysytem != null) {

                Log.e(logTag, "getCallStatus");
                // The state is passed through unchanged, so callers decode it with the same
                // CallStates.Status ordinal order.
                retVal = gotaSysytem.getCurrentCallState();

            } else {
                Log.e(logTag, "gotaSystem is NULL");
            }

            return retVal;
        }

        @Override
        public boolean isInPrivateCall() {
            GotaSystem gotaSysytem = MinotiaApp.getGotaSystem();

            if (gotaSysytem != null) {
                Log.e(logTag, "is in PrivateCall");
                if (gotaSysytem.getActivedPhone() == 0) {
                    int mCurrentCallState = gotaSysytem.getCurrentCallState();
                    if (mCurrentCallState != CallStates.Status.LTEDEFAULT.ordinal() &&
                            mCurrentCallState != CallStates.Status.UNDEFINE.ordinal()) {
                        // The cast throws ClassCastException if the current call info is some
                        // other type, and that exception surfaces to the Binder caller.
                        CallRecord2 mCurrentCallInfo = (CallRecord2) gotaSysytem.getLTECurrentCallInfo();
                        if (mCurrentCallInfo != null) {
                            // Only call modes 0 and 3 count as private; any other mode, or a
                            // missing record, ends at the false below.
                            if (mCurrentCallInfo.callMode == 0
                                    || mCurrentCallInfo.callMode == 3) {
                                return true;
                            }
                        }
                    }
                }

            } else {
                Log.e(logTag, "gotaSystem is NULL");
            }

            return false;
        }

        @Override
        public void handupPrivateCall() {
            GotaSystem gotaSysytem = MinotiaApp.getGotaSystem();

            if (gotaSysytem != null) {

                Log.e(logTag, "handupPrivateCall");
                // No call-state check happens here, so the hang-up request is sent even when
                // isInPrivateCall would return false.
                gotaSysytem.hangupLTEPrivateCall();

            } else {
                Log.e(logTag, "gotaSystem is NULL");
            }
        }

        @Override
        public void acceptPrivateCall() {
            GotaSystem gotaSysytem = MinotiaApp.getGotaSystem();

            if (gotaSysytem != null) {

                Log.e(logTag, "acceptPrivateCall");
                // Forwards to acceptLTECall, which is not limited to private calls despite this
                // method's name.
                gotaSysytem.acceptLTECall();
            } else {
                Log.e(logTag, "gotaSystem is NULL");
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // Every intent receives the same Binder regardless of its action or extras.
        return callTrafficBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(logTag, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.v(logTag, "onDestroy");
        super.onDestroy();
    }
}
