/*
 * Shared setup and helpers that the app's Robolectric tests extend, with every screen talking to a
 * StandInServer on the port named in the efm.baseUrl system property. Before each test it starts
 * or reloads that server and drops the HTTP client. It also clears the debug server choice, the
 * static LocationWorker and the geocoder's addresses, so no state carries from one test to the
 * next. The helpers drive screens the way a user would: they type and tap, feed GPS fixes and
 * geocoder results, and pump the main looper until answers from background network threads arrive.
 * Tests then read alerts and started intents through Robolectric's shadows.
 */
package com.tallavan.efm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.tallavan.efm.activity.DebugActivity;
import com.tallavan.efm.activity.LoginActivity;
import com.tallavan.efm.location.LocationWorker;
import com.tallavan.efm.network.NetworkTask;

import backend.StandInServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh copy of the stand-in back end's data, with a new HTTP client (no
 * session cookie) and the production server chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlatformActivityShadow.class, GeocoderShadow.class })
public abstract class AppTest {
	// Shared by every test in the JVM: created on the first test, then only reloaded, or replaced
	// by withBackendDown.
	protected static StandInServer backend;

	// The port comes from efm.baseUrl so the server listens where the app sends its requests; for
	// example, a base URL on port 8080 starts the server on 8080.
	private static StandInServer startBackend() throws java.io.IOException {
		return new StandInServer(URI.create(System.getProperty("efm.baseUrl")).getPort(), StandInServer.DEFAULT_DATA);
	}

	/** Runs the steps while nothing answers at the back end's address. */
	public static void withBackendDown(Runnable steps) throws Exception {
		// Once the server is stopped, connections to its port fail, so the steps meet a connection
		// error rather than an answer.
		backend.stop();
		try {
			steps.run();
		} finally {
			// Runs in finally so that a failed assertion in the steps still leaves a fresh server
			// with the default data for later tests.
			backend = startBackend();
		}
	}

	@Before
	public void resetBackend() throws Exception {
		// The first test starts the server. Later tests reload its data instead, which undoes
		// whatever an earlier test changed.
		if (backend == null)
			backend = startBackend();
		else
			backend.reload();
		// Without a new client, the session cookie from an earlier sign-in would carry into this
		// test.
		NetworkTask.resetHttpClient();
		DebugActivity.useCIS = false;
		// LocationWorker keeps its instance in a static field named worker. Clearing it by
		// reflection means no worker from an earlier test is reused.
		Field worker = LocationWorker.class.getDeclaredField("worker");
		worker.setAccessible(true);
		worker.set(null, null);
		// With the list empty, lookups find no address until a test calls geocodeTo.
		GeocoderShadow.addresses.clear();
	}

	/** Plays the device's position: the platform LocationManager reports it from GPS. */
	public static void moveTo(Activity screen, double latitude, double longitude) {
		// The LocationManager shadow hands the fix to the listeners that the screen registered.
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gpsFix(latitude, longitude));
	}

	/** A GPS position taken now. */
	public static android.location.Location gpsFix(double latitude, double longitude) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The address that the geocoder finds for any position. */
	public static void geocodeTo(String line) {
		Address a = new Address(java.util.Locale.US);
		a.setAddressLine(0, line);
		// Appends rather than replaces, so every lookup returns all the addresses added so far, in
		// the order they were added.
		GeocoderShadow.addresses.add(a);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline uses wall-clock time. The condition is checked before each looper pass, so
		// a condition that already holds returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs main-thread work posted by background threads, such as network results;
			// the 5 ms sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types the credentials into a login screen and taps its button. */
	public static void typeAndLogin(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.usernameField)).setText(user);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		// The click only starts the request, so callers wait for its outcome, for example with
		// waitUntil.
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Signs in through the login screen, leaving the session cookie and the stored account. */
	public static void signIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndLogin(login, user, password);
		// The login screen finishes only after a successful sign-in, so this fails after ten
		// seconds if sign-in does not succeed.
		waitUntil(login::isFinishing);
	}

	/** Starts a screen with the given intent extras already set. */
	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setClassName points the caller's intent at the screen; with null, buildActivity makes
		// its own intent. setup then runs the screen through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent == null ? null : intent.setClassName("com.tallavan.efm", screen.getName()));
		return c.setup().get();
	}

	/** The alert on screen now, or null. */
	public static AlertDialog alert() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded here so that progress spinners
		// never count as alerts. A latest dialog that is hidden or dismissed also gives null.
		return d instanceof AlertDialog && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? (AlertDialog) d : null;
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling lets the handler that the click posted run before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String alertMessage() {
		AlertDialog a = alert();
		// Null when no alert is showing; otherwise the message as a string.
		return a == null ? null : String.valueOf(shadowOf(a).getMessage());
	}
}
