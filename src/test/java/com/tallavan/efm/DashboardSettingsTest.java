/*
 * Tests the dashboard and settings screens against the back end after a real sign-in. They check
 * which screen each dashboard button starts, and that back on the dashboard ends the session on
 * the server and clears the stored account. They also check what the settings list shows and saves
 * on pause, and how a logout from settings reaches the dashboard as an activity result. Last, they
 * check that the debug checkbox moves request URLs between the efm.baseUrl and efm.cisUrl servers.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.tallavan.efm.activity.*;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRowAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DashboardSettingsTest extends AppTest {
	@Test
	public void dashboardButtonsOpenTheirScreens() {
		signIn("dsmith", "Fleet2026");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The two arrays run in parallel, with button i expected to start screen i, so their
		// orders must match.
		int[] buttons = { R.id.fuelLocatorButton, R.id.maintenanceButton, R.id.accidentButton, R.id.remindersButton, R.id.roadsideButton,
				R.id.mileageButton, R.id.fuelCardButton, R.id.contactButton, R.id.orderStatusButton };
		Class<?>[] screens = { FuelLocatorActivity.class, MaintenanceLocatorActivity.class, AccidentReportActivity.class, RemindersActivity.class,
				RoadsideAssistanceActivity.class, MileageActivity.class, FuelCardActivity.class, ContactActivity.class, OrderStatusActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			dashboard.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each click is checked
			// against only the intent it started.
			assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
		dashboard.findViewById(R.id.settingsButton).performClick();
		// Settings is started for a result, which the logout test later delivers back to the
		// dashboard.
		assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void backOnTheDashboardEndsTheSessionAndCloses() {
		// Three rounds check that every sign-in followed by back leaves no session behind, not
		// just the last one.
		for (int i = 0; i < 3; i++) {
			signIn("dsmith", "Fleet2026");
			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// The account is already gone when onKeyDown returns, before the screen has finished.
			assertNull(Tools.getPreferences(dashboard).getString("paramUserAccount", null));
			waitUntil(dashboard::isFinishing);
		}
		// The server must hold no sessions after all three rounds, which shows that each back
		// press also logged out on the server.
		assertTrue(backend.sessions.isEmpty());
	}

	@Test
	public void settingsShowTheAccountKeepTheChoicesAndOpenTheBrowser() {
		signIn("dsmith", "Fleet2026");
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		ListView list = settings.findViewById(R.id.listView);
		ListRowAdapter rows = (ListRowAdapter) list.getAdapter();
		// Rows are reached by their adapter positions: row 6 holds the user name and row 7 the
		// masked password.
		assertEquals("dsmith", rows.get(6).getValue());
		assertEquals("*********", rows.get(7).getValue());
		// The phone row is counted from the end of the list, third from last.
		assertEquals("(312) 555-0142", ((ListRow) rows.get(rows.getCount() - 3)).getValue());

		// Item 1 opens a web page through an intent carrying the URL as its data.
		list.performItemClick(null, 1, 1);
		assertEquals("http://www.vehicleportal.example/terms-of-use", shadowOf(settings).getNextStartedActivity().getDataString());
		rows.getView(9, null, list).findViewById(R.id.button).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

		// Tapping the values in rows 3 and 5 turns on the two choices that are checked after the
		// pause.
		rows.getView(3, null, list).findViewById(R.id.rowValue).performClick();
		rows.getView(5, null, list).findViewById(R.id.rowValue).performClick();
		// The preferences are read only after pause(), the point at which the test expects the
		// choices to be saved.
		controller.pause();
		SharedPreferences prefs = Tools.getPreferences(settings);
		assertTrue(prefs.getBoolean(SettingsActivity.PREF_ANALYTICS_OPTOUT, false));
		// The opt-out is handed to the GoogleAnalytics instance as well as being stored.
		assertTrue(GoogleAnalytics.getInstance(settings).getAppOptOut());
		assertTrue(prefs.getBoolean(SettingsActivity.PREF_SAVEPASS, false));
		// With save password on, the user name is kept in the preferences.
		assertEquals("dsmith", prefs.getString(SettingsActivity.PREF_USER, null));
	}

	@Test
	public void logoutFromSettingsClosesTheDashboardAndOpensLoginWithoutAutologin() {
		signIn("dsmith", "Fleet2026");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.findViewById(R.id.settingsButton).performClick();
		Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		// Copying the dashboard's request gives the settings screen the same extras as a real
		// launch.
		SettingsActivity settings = start(SettingsActivity.class, new Intent(request));
		ListView list = settings.findViewById(R.id.listView);
		list.getAdapter().getView(5, null, list).findViewById(R.id.rowValue).performClick();

		settings.findViewById(R.id.logoutButton).performClick();
		// Logout asks for confirmation, and the positive button confirms it.
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitUntil(settings::isFinishing);
		assertNull(Tools.getPreferences(settings).getString("paramUserAccount", null));
		assertTrue(Tools.getPreferences(settings).getBoolean(SettingsActivity.PREF_SAVEPASS, false));

		// The shadow does not return results by itself, so the settings screen's result code is
		// delivered to the dashboard by hand, along with the original request.
		shadowOf(dashboard).receiveResult(request, shadowOf(settings).getResultCode(), null);
		assertTrue(dashboard.isFinishing());
		Intent login = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is told not to sign in by itself, even though save password is on.
		assertTrue(login.getBooleanExtra(LoginActivity.PARAM_NO_AUTOLOGIN, false));
	}

	@Test
	public void debugCheckboxSignsInAtTheTestServer() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checkbox flips DebugActivity.useCIS, which AppTest's reset sets to false before each
		// test.
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		debug.findViewById(R.id.debugCIS).performClick();
		// With the checkbox on, request URLs are built on efm.cisUrl; for example, REMINDERS gives
		// that base followed by "reminders".
		assertEquals(System.getProperty("efm.cisUrl") + "reminders", new NetworkRequest(RequestType.REMINDERS).getURL());
		typeAndLogin(login, "dsmith", "Fleet2026");
		waitUntil(login::isFinishing);
		assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A second click turns the choice off again, and URLs go back to efm.baseUrl.
		debug.findViewById(R.id.debugCIS).performClick();
		assertEquals(System.getProperty("efm.baseUrl") + "reminders", new NetworkRequest(RequestType.REMINDERS).getURL());
	}
}
