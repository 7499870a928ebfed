package com.minotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolio.minotia.system.GotaSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.HttpStandIn;
import standin.PttServer;

/**
 * The README's start command: the app under Robolectric as the host starts it (the manifest's application, then
 * the launcher activity), with the stand-in servers of stubs/ on 127.0.0.1 where the app's settings point, printing
 * what the launcher screen shows. Tests reach the running app through bringUp() as well.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Starts the stand-in servers (the LMS that the manifest's DEFAULT_LMS names, and the PTT server its redirect
	 * names) and has the host hand the PTT service to the bind that MinotiaApp.onCreate made.
	 */
	public static GotaSystem bringUp() {
		HttpStandIn.start(18080);
		PttServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, GotaSystem.class);
		ServiceController<GotaSystem> service = Robolectric.buildService(GotaSystem.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, GotaSystem.class), service.get().onBind(intent));
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	@Test
	public void start() {
		bringUp();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		System.out.println("== " + login.getTitle() + " (" + login.getClass().getName() + ")");
		print(login.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("[" + edit.getHint() + ": " + edit.getText() + "]");
		} else if (view instanceof Button) {
			System.out.println("(" + ((Button) view).getText() + ")");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("<" + view.getContentDescription() + ">");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
