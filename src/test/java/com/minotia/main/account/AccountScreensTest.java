package com.minotia.main.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.LoginActivity;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.main.call.SignedIn;
import com.minotia.test.LogcatHelper;
import com.minotia.widget.EchatAppWidgetService;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.MdsServer;
import standin.PttServer;

/** Issue 14 jobs 1-5: account, server settings, password change, settings screens, info. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private GotaSystem gota;

    @Before
    public void setUp() throws Exception {
        gota = SignedIn.login();
    }

    @Test
    public void accountShowsUserOpensScreensAndLogsOut() throws Exception {
        SignedIn.waitFor(() -> "Alice".equals(GotaSettings.getInstance().getUsername()));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("10001", text(account, R.id.account_num));
        assertEquals("Alice", text(account, R.id.account_name));
        account.findViewById(R.id.settings_grp).performClick();
        Intent settings = shadowOf(account).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra("activityIndex", 0));
        account.findViewById(R.id.about_grp).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // the log row starts the capture; its switch and the stored flag follow
        shadowOf(account).clearStartedServices();
        account.findViewById(R.id.log_grp).performClick();
        assertEquals(LogcatHelper.class.getName(), shadowOf(account).getNextStartedService().getComponent().getClassName());
        assertTrue(((Switch) account.findViewById(R.id.log_switch)).isChecked());
        assertTrue(SettingsStore.getInstance(account).getBoolean("log_switch", false));

        account.findViewById(R.id.exit_grp).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getWindow().findViewById(R.id.exit_acc_btn).performClick();
        Intent logout = shadowOf(account).getNextStartedActivity();
        assertEquals("com.minotia.exit.account", logout.getAction());
        assertFalse(SettingsStore.getInstance(account).getBoolean("verify", true));
        assertEquals("", GotaSettings.getInstance().getPassword());
        assertTrue(account.isFinishing());
        SignedIn.waitFor(() -> PttServer.start().registeredUser() == null);
        // the action opens the login form, holding the user's number
        assertEquals(LoginActivity.class.getName(), account.getPackageManager().resolveActivity(logout, 0).activityInfo.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, logout).setup().get();
        assertEquals("10001", text(login, R.id.user_edittext));
        assertFalse(login.isFinishing());
    }

    @Test
    public void exitDetachesStopsTheServiceAndClosesTheScreens() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("activityIndex", 2)).setup().get();
        account.findViewById(R.id.exit_grp).performClick();
        // a Nubia NX612J with "always finish activities" on keeps its process (elsewhere exitApp ends it)
        ShadowBuild.setBrand("nubia");
        Object was = SignedIn.deviceModel("NX612J");
        Settings.Global.putInt(account.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.exit_app).performClick();
        } finally {
            SignedIn.deviceModel(was);
        }
        assertTrue(MinotiaApp.USER_EXIT);
        assertTrue(account.isFinishing());
        assertTrue(settings.isFinishing());
        // the widget's service, then the PTT service
        assertEquals(EchatAppWidgetService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(GotaSystem.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        SignedIn.waitFor(() -> PttServer.start().registeredUser() == null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void serverSettingsAreSavedForLoginAndBadInputRefused() {
        Intent intent = new Intent().putExtra("from", 1);
        ServiceSettingsActivity screen = Robolectric.buildActivity(ServiceSettingsActivity.class, intent).setup().get();
        screen.findViewById(R.id.rlPds_login).performClick();
        edit(screen, R.id.server_ip, "300.1.2.3");
        edit(screen, R.id.server_port, "5060");
        screen.saveButtonOnClick(null);
        assertEquals(screen.getString(R.string.input_ip_valid), ShadowToast.getTextOfLatestToast());
        edit(screen, R.id.server_ip, "127.0.0.2");
        edit(screen, R.id.server_port, "70000");
        screen.saveButtonOnClick(null);
        assertEquals(screen.getString(R.string.input_port_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        edit(screen, R.id.server_port, "5070");
        screen.saveButtonOnClick(null);
        assertEquals("127.0.0.2", GotaSettings.getInstance().getServiceIp());
        assertEquals(5070, GotaSettings.getInstance().getServicePort());
        assertEquals(1, SettingsStore.getInstance(screen).getInt("key_login_type", 0));
        assertEquals("com.minotia.exit.account", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordIsCheckedThenChangedOnTheServer() throws Exception {
        PreModifyPwdActivity pre = Robolectric.buildActivity(PreModifyPwdActivity.class).setup().get();
        String[][] refused = {{"", "input_not_empty"}, {"abc-12", "number_charactor_available"},
                {"abc12", "length_least_six"}, {"abc123", "pwd_not_correct"}};
        for (String[] c : refused) {
            edit(pre, R.id.edit_pwd, c[0]);
            pre.findViewById(R.id.btn_next).performClick();
            assertEquals(c[1], pre.getString(res(c[1])), text(pre, R.id.text_hint));
        }
        edit(pre, R.id.edit_pwd, "123456");
        pre.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(pre).getNextStartedActivity();
        assertEquals(AftModifyPwdActivity.class.getName(), next.getComponent().getClassName());

        AftModifyPwdActivity aft = Robolectric.buildActivity(AftModifyPwdActivity.class, next).setup().get();
        edit(aft, R.id.new_edit_pwd, "abc123");
        edit(aft, R.id.comform_edit_pwd, "abc124");
        aft.findViewById(R.id.btn_finish).performClick();
        assertEquals(aft.getString(R.string.input_not_the_same), text(aft, R.id.text_hint));
        edit(aft, R.id.comform_edit_pwd, "abc123");
        // a server that is slow to answer: the wait goes on and the button takes no second request
        synchronized (PttServer.start()) {
            aft.findViewById(R.id.btn_finish).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(aft.findViewById(R.id.btn_finish).isClickable());
        }
        SignedIn.waitFor(() -> aft.isFinishing());
        assertEquals("abc123", GotaSettings.getInstance().getPassword());
        assertEquals(SettingsActivity.class.getName(), shadowOf(aft).getNextStartedActivity().getComponent().getClassName());

        // the stored password no longer matches the server's: the server refuses
        GotaSettings.getInstance().setPassword("zzz999");
        AftModifyPwdActivity again = Robolectric.buildActivity(AftModifyPwdActivity.class, next).setup().get();
        edit(again, R.id.new_edit_pwd, "def456");
        edit(again, R.id.comform_edit_pwd, "def456");
        again.findViewById(R.id.btn_finish).performClick();
        SignedIn.waitFor(() -> again.getString(R.string.pwd_modify_fail).equals(text(again, R.id.text_hint)));
        assertFalse(again.isFinishing());
        // the server's account as the other tests sign in with it
        PttServer.start().accounts.get("10001").password = "123456";
    }

    @Test
    public void settingsChoicesAreStoredAndApplied() throws Exception {
        Intent index = new Intent().putExtra("activityIndex", 2);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, index).setup().get();
        assertEquals(GroupDataProvider.getInstance().getFirstFastCall().getName(), text(settings, R.id.fast_group));
        settings.findViewById(R.id.record_switch).performClick();
        assertTrue(SettingsStore.getInstance(settings).getBoolean("ptt_recording_switch", false));
        settings.findViewById(R.id.performance_mode_item).performClick();
        Intent perf = shadowOf(settings).getNextStartedActivity();
        assertEquals(PerformanceActivity.class.getName(), perf.getComponent().getClassName());

        PerformanceActivity performance = Robolectric.buildActivity(PerformanceActivity.class, perf).setup().get();
        performance.findViewById(R.id.low_power).performClick();
        assertEquals(15, SettingsStore.getInstance(settings).getInt("performance", 2));
        assertTrue(performance.isFinishing());

        settings.findViewById(R.id.fast_group_item).performClick();
        GroupSettingsActivity groups = Robolectric.buildActivity(GroupSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = (ListView) groups.findViewById(R.id.list);
        String current = GroupDataProvider.getInstance().getFirstFastCall().getNumber();
        int other = 0;
        while (list.getAdapter().getItem(other) == null
                || current.equals(((com.cyvolio.model.GroupContact) list.getAdapter().getItem(other)).getNumber())) {
            other++;
        }
        String chosen = ((com.cyvolio.model.GroupContact) list.getAdapter().getItem(other)).getNumber();
        shadowOf(list).performItemClick(other);
        assertEquals(chosen, GroupDataProvider.getInstance().getFirstFastCall().getNumber());
        assertTrue(groups.isFinishing());

        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(false);
        CallVoiceActivity voice = Robolectric.buildActivity(CallVoiceActivity.class).setup().get();
        ListView options = (ListView) voice.findViewById(R.id.list);
        assertEquals(voice.getString(R.string.call_voice_speaker), options.getAdapter().getItem(0));
        shadowOf(options).performItemClick(0);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void infoShowsVersionAndChecksForUpdate() throws Exception {
        // the update server is the one the registration reply names
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("1.0", text(info, R.id.version_text));
        View newVersion = info.findViewById(R.id.check_new_version);
        // no newer version on the server
        MdsServer.publish("1.0", new byte[]{1}, false);
        info.findViewById(R.id.check_update_relative).performClick();
        SignedIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, newVersion.getVisibility());
        // a newer one
        MdsServer.publish("99.0", new byte[]{1, 2, 3}, false);
        info.findViewById(R.id.check_update_relative).performClick();
        SignedIn.waitFor(() -> newVersion.getVisibility() == View.VISIBLE);
    }

    private static int res(String name) {
        try {
            return R.string.class.getField(name).getInt(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void edit(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }
}
