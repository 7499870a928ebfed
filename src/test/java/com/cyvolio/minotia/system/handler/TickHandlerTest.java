package com.cyvolio.minotia.system.handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.main.call.SignedIn;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The tick timer on GotaSystem's looper. */
@RunWith(RobolectricTestRunner.class)
public class TickHandlerTest {

    @Test
    public void immediateTickerTicksAtStartAndAfterEachInterval() throws Exception {
        SignedIn.login();
        final AtomicInteger ticks = new AtomicInteger();
        TickHandler ticker = new TickHandler(TickHandler.TickType.TT_IMMEDIATE, TickHandler.TickMode.RT_NORMAL, 1000,
                ticks::incrementAndGet, null);
        ticker.start();
        assertEquals(1, ticks.get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowOf(GotaSystem.myLooper()).idle();
        assertEquals(2, ticks.get());
        ticker.stop();
    }
}
