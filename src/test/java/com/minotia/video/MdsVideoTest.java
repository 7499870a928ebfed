package com.minotia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.TestMinotiaApp;
import com.minotia.common.VideoUtils;
import com.minotia.widget.EchatAppWidgetReceiver;
import com.minotia.widget.LoggedIn;
import com.valtanor.mdsvideotraffic.TrafficServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.MdsVideoApp;

/** Issue 15 job 5: video push through the MDS video app, and its start and exit. */
@RunWith(RobolectricTestRunner.class)
public class MdsVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mdsStartupBindsVideoPushReachesItAndAppExitReleases() throws Exception {
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);
        MdsVideoApp mds = ((TestMinotiaApp) app).mdsVideo;
        app.sendBroadcast(new Intent("com.valtanor.action.MDS_APP_COMPLETED"));
        ShadowLooper.idleMainLooper();
        assertTrue(TrafficServiceUtils.getInstance().isConnected());

        LoggedIn.waitFor(() -> VideoUtils.getDefaultDispatcher() != null);
        String dispatcher = VideoUtils.getDefaultDispatcher();
        new EchatAppWidgetReceiver().onReceive(app, new Intent("com.minotia.widget.EchatAppWidgetContext.VIDEO_PUSH"));
        assertEquals(Arrays.asList("push " + dispatcher + "##"), mds.requests);

        MdsAppHelper.notifyMdsAppExit();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals("action.com.minotia.finish", shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
