/*
 * Tests signing in through the login screen against the back end. A success stores the account as
 * JSON and opens the dashboard. Refusals and a lost connection show alerts and enable the button
 * again, and canceling the progress dialog abandons the attempt. A saved password signs in by
 * itself. Two tests hold locks on the back end or on the screen's worker so that threads stop at a
 * chosen moment, which makes their sleeps and lock order matter. The last test follows an expired
 * session from a screen, through a login started for a result, and back to that screen.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.tallavan.efm.activity.DashboardActivity;
import com.tallavan.efm.activity.LoginActivity;
import com.tallavan.efm.activity.RemindersActivity;
import com.tallavan.efm.activity.SettingsActivity;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkTask;
import com.tallavan.efm.util.Tools;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	@Test
	public void signingInStoresTheAccountAndOpensTheDashboard() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndLogin(login, "dsmith", "Fleet2026");
		waitUntil(login::isFinishing);

		assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The account is stored as Gson JSON under "paramUserAccount", and parsing it back checks
		// both the login data and the profile.
		UserAccount ua = new Gson().fromJson(Tools.getPreferences(login).getString("paramUserAccount", null), UserAccount.class);
		assertEquals("dsmith", ua.getLoginData().getUsername());
		assertEquals("Dana Smith", ua.getUserProfile().getName());
	}

	@Test
	public void anAnswerDeliveredLateIsDeliveredOnce() throws Exception {
		// The static ACTIVITY_RESPONSE_TIMEOUT is lowered to 1000 ms so that the late-delivery
		// path is reached within seconds. AppTest's reset does not touch this field.
		Field timeout = NetworkTask.class.getDeclaredField("ACTIVITY_RESPONSE_TIMEOUT");
		timeout.setAccessible(true);
		timeout.setLong(null, 1000);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndLogin(login, "dsmith", "Fleet2026");
		// A session on the server means the login has been answered; the further 200 ms gives the
		// task time to post that answer.
		while (backend.sessions.isEmpty())
			Thread.sleep(5);
		Thread.sleep(200);
		// The answer is posted; holding the screen's worker keeps the task from posting it again
		// until its wait has run out and the first post has run.
		synchronized (login.getWorker()) {
			// Waiting 1200 ms outlasts the 1000 ms timeout, so the task's second delivery is
			// already waiting on the lock while the looper runs the first post.
			Thread.sleep(1200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released the second delivery can run, and idling afterwards must not
		// start a second dashboard.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A second getNextStartedActivity returning null proves that the dashboard was started
		// exactly once.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedLoginsShowTheirAlertAndEnableTheButtonAgain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndLogin(login, "dsmith", "wrong");
		// The alert follows a network round trip, so the test waits for it rather than checking at
		// once.
		waitUntil(() -> alert() != null);
		assertTrue(alertMessage().startsWith("The user name and password do not match"));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());

		// Dismissing the first alert makes alert() null again, so the next wait sees only the
		// locked-account alert.
		alert().dismiss();
		typeAndLogin(login, "locked", "Locked1");
		waitUntil(() -> alert() != null);
		assertTrue(alertMessage().startsWith("Your account has been locked"));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertFalse(login.isFinishing());
	}

	@Test
	public void noConnectionShowsTheConnectionMessage() throws Exception {
		withBackendDown(() -> {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			typeAndLogin(login, "dsmith", "Fleet2026");
			waitUntil(() -> alert() != null);
			assertTrue(alertMessage().startsWith("A connection to the server could not be established"));
			assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		});
	}

	@Test
	public void cancelingTheLoginEnablesTheButtonAgain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		synchronized (backend) { // holds the back end's answer until the login is canceled
			typeAndLogin(login, "dsmith", "Fleet2026");
			// The button stays disabled while the request is under way.
			assertFalse(login.findViewById(R.id.loginButton).isEnabled());
			shadowOf(Looper.getMainLooper()).idle();
			// The looper is idled first so that the progress dialog is showing; canceling that
			// dialog is what abandons the login.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// These checks run after the lock is released, so a late answer has had its chance to
		// finish the screen.
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertFalse(login.isFinishing());
	}

	@Test
	public void rememberedLoginSignsInByItselfUnlessAskedNotTo() {
		signIn("dsmith", "Fleet2026");
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		ListView list = settings.get().findViewById(R.id.listView);
		// Row 5 turns on save password, which lets the login screens below fill in the
		// credentials.
		list.getAdapter().getView(5, null, list).findViewById(R.id.rowValue).performClick();
		// Pausing the settings screen saves the choice before the login screens read it.
		settings.pause().stop();

		Intent noAuto = new Intent().putExtra(LoginActivity.PARAM_NO_AUTOLOGIN, true);
		// With PARAM_NO_AUTOLOGIN the saved credentials fill the fields, but no sign-in is sent.
		LoginActivity manual = start(LoginActivity.class, noAuto);
		assertEquals("dsmith", ((EditText) manual.findViewById(R.id.usernameField)).getText().toString());
		assertEquals("Fleet2026", ((EditText) manual.findViewById(R.id.passwordField)).getText().toString());
		assertTrue(manual.findViewById(R.id.loginButton).isEnabled());

		// A plain start signs in by itself and finishes into the dashboard.
		LoginActivity auto = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil(auto::isFinishing);
		assertEquals(DashboardActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expiredSessionAsksForLoginThenRepeatsOrClosesTheScreen() {
		// Nothing has signed in during this test, so the first request finds no session. The
		// screen then shows a toast and starts login for a result.
		RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		waitUntil(() -> shadowOf(reminders).peekNextStartedActivityForResult() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("session has expired"));
		Intent request = shadowOf(reminders).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());

		LoginActivity login = start(LoginActivity.class, new Intent(request));
		typeAndLogin(login, "dsmith", "Fleet2026");
		waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is delivered by hand; the screen repeats its request, and the list then shows
		// two reminders.
		shadowOf(reminders).receiveResult(request, Activity.RESULT_OK, null);
		ListView list = reminders.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// A new client has no cookie, so the next screen meets an expired session again.
		NetworkTask.resetHttpClient();
		RemindersActivity again = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		waitUntil(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		Intent second = shadowOf(again).getNextStartedActivityForResult().intent;
		LoginActivity refused = start(LoginActivity.class, new Intent(second));
		// Backing out of login produces a result that the reminders screen treats as a refusal, so
		// it closes.
		refused.onBackPressed();
		shadowOf(again).receiveResult(second, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());
		assertTrue(again.isFinishing());
	}
}
