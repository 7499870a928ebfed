package com.minotia.main.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;

import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.minotia.dataprovider.SignInRecordHelper;
import com.cyvolio.minotia.system.signin.SignInInfo;
import com.minotia.R;
import com.minotia.main.call.SignedIn;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MdsServer;

/** Issue 14 job 6: sign in with the current location, today's sections, the history by day, old records cleared. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

    @Test
    public void signInWithLocationThenHistoryAndOldRecordsCleared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a record from ten days ago: the attach clears it
        SignInInfo old = new SignInInfo();
        old.setUser("10001");
        old.setResult(0);
        old.setDate(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        SignInRecordHelper.getInstance().insertRecord(old);
        final String tenDaysAgo = DateUtils2.formatDaysFromNow(-10);
        assertEquals(1, SignInRecordHelper.getInstance().queryOneDayRecords(tenDaysAgo, "10001").size());
        SignedIn.login();
        SignedIn.waitFor(() -> SignInRecordHelper.getInstance().queryOneDayRecords(tenDaysAgo, "10001").isEmpty());

        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        SignedIn.gpsFix(locations);
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.sign).performClick();
        SignedIn.waitFor(() -> screen.getString(R.string.sign_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7", MdsServer.latest.get("10001")[2]);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int section = hour < 6 ? R.id.b_morning_state : hour < 14 ? R.id.b_afternoon_state : R.id.b_night_state;
        SignedIn.waitFor(() -> screen.getString(R.string.signed).equals(((Button) screen.findViewById(section)).getText().toString()));

        screen.onClickHistoryRecord(null);
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignInHistoryRecordActivity.class.getName(), history.getComponent().getClassName());
        SignInHistoryRecordActivity days = Robolectric.buildActivity(SignInHistoryRecordActivity.class, history).setup().get();
        ListView list = (ListView) days.findViewById(R.id.sign_history_list);
        SignedIn.waitFor(() -> list.getAdapter().getCount() >= 2);
        // today's header, then today's record
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(DateUtils2.formatDaysFromNow(0), ((SignRecord) list.getAdapter().getItem(0)).getDate());
        assertTrue(((SignRecord) list.getAdapter().getItem(1)).isSigned());
    }
}
