package com.minotia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.minotia.LoginTest;
import com.minotia.R;
import com.minotia.common.CrashHandler;
import com.minotia.common.MessageDispatcher;
import com.minotia.main.account.AccountActivity;
import com.minotia.main.contacts.FilterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

/** Issue 6: the main screen's tabs, title buttons and menu, the change broadcasts and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void tabsSwitchByTheirButtonsAndTheGroupsTabShowsTheServersGroups() {
		MainActivity main = LoginTest.loggedInMainScreen();
		main.findViewById(R.id.contacts_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView groups = (ListView) main.findViewById(R.id.group_list);
		assertTrue(LoginTest.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2));
		assertTrue(groups.isShown());
		main.findViewById(R.id.minotia_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(groups.isShown());
	}

	@Test
	public void titleButtonsAndMenuOpenWhatTheyName() {
		MainActivity main = LoginTest.loggedInMainScreen();
		main.findViewById(R.id.title_left_image).performClick();
		assertTrue(LoginTest.started(AccountActivity.class));
		main.findViewById(R.id.title_right_image).performClick();
		assertTrue(LoginTest.started(FilterActivity.class));
		main.onMenuItemClick(3);
		assertEquals("com.echat.group.number.list", LoginTest.startedActivity().getAction());
	}

	@Test
	public void changeBroadcastsReachTheDispatchersListeners() {
		LoginTest.openLauncher();
		final AtomicInteger got = new AtomicInteger();
		MessageDispatcher.getInstance().addHandler(252, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.set(msg.what);
			}
		});
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.minotia.action.addrbook_updated"));
		assertTrue(LoginTest.waitFor(() -> got.get() == 252));
	}

	@Test
	public void anUncaughtExceptionGoesThroughTheCrashHandlerToTheEarlierHandler() {
		LoginTest.openLauncher();
		AtomicInteger handedOn = new AtomicInteger();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.incrementAndGet());
		CrashHandler.getInstance().install();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new RuntimeException(new OutOfMemoryError()));
		assertTrue(ShadowLog.getLogsForTag("GotaCrashHandler").stream()
				.anyMatch(l -> l.msg.contains("java.lang.OutOfMemoryError")));
		assertEquals(1, handedOn.get());
	}
}
