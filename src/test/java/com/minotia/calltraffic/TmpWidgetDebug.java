package com.minotia.calltraffic;

import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallRecord2;
import com.minotia.widget.LoggedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TmpWidgetDebug {
    @Test
    public void t() throws Exception {
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            System.out.println("DBG phone=" + gota.getActivedPhone() + " state=" + gota.getCurrentCallState() + " info=" + gota.getLTECurrentCallInfo());
        }
    }
}
