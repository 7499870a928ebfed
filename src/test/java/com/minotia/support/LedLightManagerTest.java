package com.minotia.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.StatePair;
import com.minotia.main.call.CallController2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 12 job 5: speak and listen states turn the configured LED broadcasts on and off. */
@RunWith(RobolectricTestRunner.class)
public class LedLightManagerTest {

    private static void callState(CallStates.Status from, CallStates.Status to) {
        StatePair pair = new StatePair(from, to);
        pair.setListener(CallRecord2.create("20001", 1, 0, 0, 0));
        CallController2 controller = CallController2.getInstance();
        // what 1: the call status event GotaSystem delivers to CallController2
        controller.sendMessage(controller.obtainMessage(1, new AsyncResult(null, pair, null)));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static List<String> ledBroadcasts() {
        List<String> leds = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction() != null && i.getAction().startsWith("android.intent.action.LED_")) {
                String led = i.getAction().substring(26) + ":" + i.getIntExtra("color", -1) + ":" + i.getIntExtra("on", -1);
                // one broadcast a transition (listeners of earlier tests' app starts stay on the CallController2 singleton)
                if (leds.isEmpty() || !leds.get(leds.size() - 1).equals(led)) {
                    leds.add(led);
                }
            }
        }
        return leds;
    }

    @Test
    public void speakAndListenSwitchTheirLeds() {
        callState(CallStates.Status.LTEIDLE, CallStates.Status.LTESPEAK);
        callState(CallStates.Status.LTESPEAK, CallStates.Status.LTEIDLE);
        callState(CallStates.Status.LTEIDLE, CallStates.Status.LTELISTEN);
        callState(CallStates.Status.LTELISTEN, CallStates.Status.LTEIDLE);
        assertEquals("[SPEAK:1:1, SPEAK_IDLE:0:0, LISTEN:2:1, LISTEN_IDLE:0:0]", ledBroadcasts().toString());
    }
}
