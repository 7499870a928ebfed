package com.bramelio.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12 job 3: DeviceManager reaches the device's service (H1 over ILovService, H3 over "dmservice"). */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @After
    public void tearDown() {
        DeviceManager.mInstance = null;
    }

    @Test
    public void h1CallsReachTheVendorService() {
        DeviceManager manager = DeviceManager.getInstance();
        assertTrue(manager instanceof H1Device);
        // the calls MinotiaApp makes on an H1 device
        assertTrue(manager.setSystemUIPanelDragDownEnable(true));
        assertTrue(manager.switchMicrophone(DeviceManager.MIC_INDEX_MEDIA));
        assertTrue(manager.isSystemUIPanelDragDownEnable());
        assertEquals(DeviceManager.MIC_INDEX_MEDIA, manager.getMicrophoneChannel());
        manager.setAirplaneModeOn(true);
        assertTrue(manager.isAirplaneModeOn());
    }

    @Test
    public void h3CallsReachTheDmService() {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceManager manager = DeviceManager.getInstance(3, ctx);
        assertTrue(manager instanceof H3Device);
        assertTrue(manager.openOrCloseUisk(true));
        assertTrue(manager.isUdiskOpened());
        assertTrue(manager.setGPSEnabled(true));
        assertTrue(manager.isGPSEnabled());
        assertFalse(manager.isAdbOpened());
    }

    @Test
    public void demoScreenShowsItsLayout() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
