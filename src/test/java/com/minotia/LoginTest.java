package com.minotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.minotia.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PttServer;

/** Issue 6: the app's start, the login form, auto-login, kick-out and exit, from the launcher as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** Runs the main looper with the clock going until the condition holds (about 20 s of app time at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return condition.getAsBoolean();
	}

	public static LoginActivity openLauncher() {
		STARTED.clear();
		shadowOf(Looper.getMainLooper()).idle();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
	}

	private static final List<Intent> STARTED = new ArrayList<Intent>();

	/** The activities the app started in this test, oldest first. */
	public static List<Intent> startedActivities() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			STARTED.add(next);
		}
		return STARTED;
	}

	/** The latest activity the app started, or null. */
	public static Intent startedActivity() {
		List<Intent> started = startedActivities();
		return started.isEmpty() ? null : started.get(started.size() - 1);
	}

	public static boolean started(Class<?> activity) {
		for (Intent intent : startedActivities()) {
			if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void fillAndLogin(LoginActivity login, String number, String password) {
		((EditText) login.findViewById(R.id.user_edittext)).setText(number);
		((EditText) login.findViewById(R.id.psw_edittext)).setText(password);
		findButton(login.getWindow().getDecorView(), login.getString(R.string.login)).performClick();
	}

	/** Logs in from the launcher's form as the server's user 10001 and opens the main screen it starts. */
	public static MainActivity loggedInMainScreen() {
		fillAndLogin(openLauncher(), "10001", "123456");
		if (!waitFor(() -> started(MainActivity.class))) {
			throw new AssertionError("login did not open the main screen");
		}
		if (!waitFor(() -> GroupDataProvider.getInstance().getAllGroups().size() == 2
				&& AddrBookHelper.getInstance().getAllAddrBooks().size() == 2)) {
			throw new AssertionError("the server's groups and address book did not arrive");
		}
		Intent main = null;
		for (Intent intent : startedActivities()) {
			if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
				main = intent;
			}
		}
		STARTED.clear();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Button findButton(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean toastShown(int text) {
		return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startRunsTheAppAndShowsTheLoginForm() {
		LoginActivity login = openLauncher();
		assertTrue(MinotiaApp.getInstance() instanceof MinotiaApp);
		assertNotNull(MinotiaApp.getGotaSystem());
		assertNotNull(MinotiaApp.mTopView);
		assertNotNull(MinotiaApp.mCallBottomView);
		assertEquals(View.VISIBLE, login.findViewById(R.id.user_edittext).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.psw_edittext).getVisibility());
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginFromTheFormOpensTheMainScreen() {
		LoginActivity login = openLauncher();
		fillAndLogin(login, "10001", "123456");
		assertTrue(waitFor(() -> started(MainActivity.class)));
		assertTrue(SettingsStore.getInstance(login).getBoolean("verify", false));
	}

	@Test
	public void formRefusesBadInputAndALostNetwork() {
		LoginActivity login = openLauncher();
		fillAndLogin(login, "", "123456");
		assertTrue(toastShown(R.string.login_error));
		fillAndLogin(login, "10001", "12345");
		assertTrue(toastShown(R.string.length_least_six));
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		fillAndLogin(login, "10001", "123456");
		assertTrue(toastShown(R.string.no_ecm_data));
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersCauseAndTheFormStays() {
		LoginActivity login = openLauncher();
		fillAndLogin(login, "10001", "654321");
		assertTrue(waitFor(() -> toastShown(R.string.minotia_tips_authentication_failure)));
		assertFalse(started(MainActivity.class));
		assertFalse(login.isFinishing());
	}

	@Test
	public void aVerifiedAccountLogsInAgainWithoutTheForm() {
		GotaSettings settings = new GotaSettings(RuntimeEnvironment.getApplication());
		settings.setStringSetting(40, "10001");
		settings.setStringSetting(39, "123456");
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("verify", true);
		LoginActivity login = openLauncher();
		assertTrue(started(MainActivity.class));
		assertTrue(login.isFinishing());
		assertTrue(waitFor(() -> MinotiaApp.getGotaSystem().isRegistered()));
	}

	@Test
	public void anotherAppsAutoLoginOfANewUserUsesTheServerItPasses() {
		GotaSettings settings = new GotaSettings(RuntimeEnvironment.getApplication());
		String lms = settings.getServiceDomain();
		settings.setStringSetting(36, "127.0.0.1:1");
		STARTED.clear();
		Intent auto = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("key_login_auto", true).putExtra("key_login_type", 0)
				.putExtra("minotia_usernumber", "10001").putExtra("minotia_password", "123456")
				.putExtra("minotia_service_domain", lms);
		Robolectric.buildActivity(LoginActivity.class, auto).setup();
		assertTrue(waitFor(() -> started(MainActivity.class)));
		assertEquals(lms, settings.getServiceDomain());
	}

	@Test
	public void kickOutReturnsToTheLoginScreenWithItsCause() {
		LoginActivity login = openLauncher();
		fillAndLogin(login, "10001", "123456");
		assertTrue(waitFor(() -> started(MainActivity.class)));
		startedActivities().clear();
		PttServer.start().kick(166);
		assertTrue(waitFor(() -> startedActivity() != null
				&& "com.minotia.exit.account".equals(startedActivity().getAction())));
		assertEquals(1, startedActivity().getIntExtra("cause", 0));
		assertTrue(toastShown(R.string.minotia_tips_account_login_at_other_place));
		assertFalse(SettingsStore.getInstance(login).getBoolean("verify", true));
	}

	@Test
	public void backOnTheLoginScreenStopsTheServiceAndExits() {
		LoginActivity login = openLauncher();
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(started(MainActivity.class));
		assertTrue(startedActivity().getBooleanExtra("exit_app", false));
		assertTrue(login.isFinishing());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
