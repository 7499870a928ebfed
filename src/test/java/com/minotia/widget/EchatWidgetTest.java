package com.minotia.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.minotia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ShadowLauncherWidgetHost;

/** Issue 15 job 1: the home-screen widget follows login, the work group, the call and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLauncherWidgetHost.class)
public class EchatWidgetTest {

    private static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void followsLoginWorkGroupCallButtonsAndLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GotaSystem gota = LoggedIn.up();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EchatAppWidgetProvider.class, R.layout.widget_echat);
        ShadowLauncherWidgetHost host = (ShadowLauncherWidgetHost) shadowOf(AppWidgetManager.getInstance(app));
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.ll_signin));

        // The widget's service, which the app started, runs before the login that brings the groups.
        LoggedIn.attach(gota);
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.ll_workgroup)
                && "Team A".equals(text(host.getViewFor(id), R.id.tv_workgroup_name)));

        // The NEXT button sets the next group as the work group.
        app.sendBroadcast(new Intent("com.minotia.widget.EchatAppWidgetContext.NEXT"));
        LoggedIn.waitFor(() -> "20002".equals(GroupDataProvider.getInstance().getFirstFastCall().getNumber()));

        gota.makeLTECall(CallRecord2.create("20002", 1, 0, 0, 0));
        LoggedIn.waitFor(() -> gota.getCurrentCallState() == CallStates.Status.LTEIDLE.ordinal());
        gota.requestFloor();
        gota.setPttSosStatus(true);
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.call_state_board)
                && app.getString(R.string.widget_speaker_self).equals(text(host.getViewFor(id), R.id.tv_speaker)));
        assertEquals("Team B", text(host.getViewFor(id), R.id.tv_group_name_title));
        gota.setPttSosStatus(false);
        gota.hangupLTEGroupCall();

        // Logout as the account screen does it.
        gota.detach(1, 1);
        LoggedIn.waitFor(() -> !gota.isRegistered());
        EchatWidgetUpdater.getInstance().stopWidgetService();
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.ll_signin));
    }
}
