package com.minotia.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.minotia.R;
import com.minotia.main.call.SignedIn;
import com.minotia.map.DefenseMarkerManager;
import com.minotia.map.LocationMarkerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MdsServer;

/** Issue 13 job 4: the defense task map with the MDS server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DefenseScreensTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.login();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int markers(DefenseMapActivity activity) throws Exception {
        Field f = DefenseMapActivity.class.getDeclaredField("mapManager");
        f.setAccessible(true);
        return ((DefenseMarkerManager) f.get(activity)).overlays.size();
    }

    @Test
    public void taskMapListsTheTasksAndFiltersTheMarkers() throws Exception {
        final DefenseMapActivity activity = Robolectric.buildActivity(DefenseMapActivity.class,
                new Intent().putExtra("from", "defense_task")).setup().get();
        final TextView total = activity.findViewById(R.id.title_collection_num);
        waitFor(() -> "/3".contentEquals(total.getText()));
        int collected = 0;
        for (Map<String, String> task : MdsServer.tasks.values()) {
            collected += "1".equals(task.get("status")) ? 1 : 0;
        }
        assertEquals(String.valueOf(collected), ((TextView) activity.findViewById(R.id.title_collectioned)).getText().toString());
        waitFor(() -> ((ListView) activity.findViewById(R.id.lv_collection)).getAdapter().getCount() == 3);
        assertEquals(3, markers(activity));

        activity.findViewById(R.id.ll_title).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        filter.getContentView().findViewById(R.id.tv_complete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(collected, markers(activity));
        filter.getContentView().findViewById(R.id.tv_not_complete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3 - collected, markers(activity));
        assertEquals(String.valueOf(3 - collected), ((TextView) activity.findViewById(R.id.title_collectioned)).getText().toString());
    }

    @Test
    public void gatheringReportsAPointOfAServerSourceAndKeepsItInTheHistory() throws Exception {
        final LocationListActivity sources = Robolectric.setupActivity(LocationListActivity.class);
        final ListView groups = sources.findViewById(R.id.lv_collection);
        waitFor(() -> groups.getAdapter().getCount() == 2);
        View group = groups.getAdapter().getView(0, null, groups);
        GridView types = group.findViewById(R.id.gv_source);
        types.getAdapter().getView(0, null, types).performClick();
        Intent report = shadowOf(sources).getNextStartedActivity();
        assertEquals(LocationSubmitActivity.class.getName(), report.getComponent().getClassName());

        LocationSubmitActivity submit = Robolectric.buildActivity(LocationSubmitActivity.class, report).setup().get();
        ((EditText) submit.findViewById(R.id.defense_name)).setText("West school");
        submit.findViewById(R.id.collection_submit).performClick();
        waitFor(submit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        assertEquals("West school", MdsServer.gathered.get(MdsServer.gathered.size() - 1).get("name"));
        assertEquals("11", MdsServer.gathered.get(MdsServer.gathered.size() - 1).get("locID"));

        LocationGatherHistoryActivity history = Robolectric.setupActivity(LocationGatherHistoryActivity.class);
        final ListView rows = history.findViewById(R.id.lv_collection);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }

    @Test
    public void aPointGatheredWestOfGreenwichIsMarkedThereInTheHistory() throws Exception {
        final DefenseMapActivity map = Robolectric.buildActivity(DefenseMapActivity.class,
                new Intent().putExtra("from", "defense_task")).setup().get();
        LocationManager lm = (LocationManager) map.getSystemService("location");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        map.findViewById(R.id.tv_choose_type).performClick();
        Intent list = shadowOf(map).getNextStartedActivityForResult().intent;
        final LocationListActivity sources = Robolectric.buildActivity(LocationListActivity.class, list).setup().get();
        final ListView groups = sources.findViewById(R.id.lv_collection);
        waitFor(() -> groups.getAdapter().getCount() == 2);
        View group = groups.getAdapter().getView(0, null, groups);
        GridView types = group.findViewById(R.id.gv_source);
        types.getAdapter().getView(0, null, types).performClick();
        LocationSubmitActivity submit = Robolectric.buildActivity(LocationSubmitActivity.class,
                shadowOf(sources).getNextStartedActivity()).setup().get();
        ((EditText) submit.findViewById(R.id.defense_name)).setText("Harbour gate");
        submit.findViewById(R.id.collection_submit).performClick();
        waitFor(submit::isFinishing);

        LocationGatherHistoryActivity history = Robolectric.setupActivity(LocationGatherHistoryActivity.class);
        Field f = LocationGatherHistoryActivity.class.getDeclaredField("mapController");
        f.setAccessible(true);
        final LocationMarkerManager markers = (LocationMarkerManager) f.get(history);
        waitFor(() -> markers.overlays.size() == 1);
        Field p = Marker.class.getDeclaredField("position");
        p.setAccessible(true);
        LatLng at = (LatLng) p.get(markers.overlays.values().iterator().next());
        // the marker stays in the western and northern hemispheres, where the point was gathered
        assertTrue(at.latitude + ", " + at.longitude, at.longitude < -73 && at.latitude > 40);
    }

    @Test
    public void aPointWithoutANameIsNotReported() throws Exception {
        final LocationListActivity sources = Robolectric.setupActivity(LocationListActivity.class);
        final ListView groups = sources.findViewById(R.id.lv_collection);
        waitFor(() -> groups.getAdapter().getCount() == 2);
        View group = groups.getAdapter().getView(0, null, groups);
        GridView types = group.findViewById(R.id.gv_source);
        types.getAdapter().getView(0, null, types).performClick();
        Intent report = shadowOf(sources).getNextStartedActivity();

        int before = MdsServer.gathered.size();
        LocationSubmitActivity submit = Robolectric.buildActivity(LocationSubmitActivity.class, report).setup().get();
        ((EditText) submit.findViewById(R.id.defense_name)).setText("");
        submit.findViewById(R.id.collection_submit).performClick();
        for (int i = 0; i < 80; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertEquals(submit.getString(R.string.gather_enter_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());
        assertEquals(before, MdsServer.gathered.size());
    }

    @Test
    public void collectingATaskReportsItWithAPhoto() throws Exception {
        ActivityController<DefenseMapActivity> controller = Robolectric.buildActivity(DefenseMapActivity.class,
                new Intent().putExtra("from", "defense_task")).setup();
        final DefenseMapActivity map = controller.get();
        final ListView tasks = map.findViewById(R.id.lv_collection);
        waitFor(() -> tasks.getAdapter().getCount() == 3);
        tasks.performItemClick(tasks.getAdapter().getView(0, null, tasks), 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_start_collection).performClick();
        Intent collect = shadowOf(map).getNextStartedActivityForResult().intent;
        DefenseSubmitActivity submit = Robolectric.buildActivity(DefenseSubmitActivity.class, collect).setup().get();

        File photo = new File(submit.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        submit.findViewById(R.id.image_import_first).performClick();
        Intent picker = shadowOf(submit).getNextStartedActivityForResult().intent;
        shadowOf(submit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<String>(Arrays.asList(photo.getAbsolutePath()))));
        submit.findViewById(R.id.collection_submit).performClick();
        waitFor(submit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        Map<String, String> task = MdsServer.tasks.get("101");
        assertEquals("1", task.get("status"));
        assertTrue(task.get("fileidArray"), !task.get("fileidArray").isEmpty());

        // the map confirms the collection, and closing the map closes its confirmation
        shadowOf(map).receiveResult(collect, Activity.RESULT_OK, null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        controller.pause().stop().destroy();
        assertFalse(confirm.isShowing());
    }
}
