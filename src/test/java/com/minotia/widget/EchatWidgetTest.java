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
import com.minotia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    public void followsLoginWorkGroupAndCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GotaSystem gota = LoggedIn.up();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EchatAppWidgetProvider.class, R.layout.widget_echat);
        ShadowLauncherWidgetHost host = (ShadowLauncherWidgetHost) shadowOf(AppWidgetManager.getInstance(app));
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.ll_signin));

        LoggedIn.attach(gota);
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.ll_workgroup)
                && "Team A".equals(text(host.getViewFor(id), R.id.tv_workgroup_name)));

        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.call_state_board)
                && app.getString(R.string.widget_speaker_self).equals(text(host.getViewFor(id), R.id.tv_speaker)));
        assertEquals("Team A", text(host.getViewFor(id), R.id.tv_group_name_title));
        gota.hangupLTEGroupCall();

        EchatWidgetUpdater.getInstance().stopWidgetService();
        LoggedIn.waitFor(() -> shown(host.getViewFor(id), R.id.ll_signin));
    }

    @Test
    public void nextButtonSetsTheNextWorkGroup() throws Exception {
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);
        LoggedIn.waitFor(() -> GroupDataProvider.getInstance().getFirstFastCall() != null);
        Robolectric.setupService(EchatAppWidgetService.class);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.minotia.widget.EchatAppWidgetContext.NEXT"));
        LoggedIn.waitFor(() -> "20002".equals(GroupDataProvider.getInstance().getFirstFastCall().getNumber()));
    }
}
