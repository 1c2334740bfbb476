/*
 * Tests the contact, fuel card, roadside assistance and fuel locator screens, plus the
 * activity-recognition service, mostly by clicking views and reading the intent or toast each
 * click produces. Which lines and names appear depends on the driver given to signIn; a test may
 * call signIn again to switch driver before building the next screen. The fuel locator test drives
 * the WebViewClient callbacks itself, because Robolectric's WebView only records loads, and it
 * idles the main looper afterwards so posted work runs.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tallavan.efm.activity.ContactActivity;
import com.tallavan.efm.activity.ContactDetailActivity;
import com.tallavan.efm.activity.FuelCardActivity;
import com.tallavan.efm.activity.FuelLocatorActivity;
import com.tallavan.efm.activity.RoadsideAssistanceActivity;
import com.tallavan.efm.location.ActivityRecognitionIntentService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends AppTest {
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new contact list on each call and checks its 7 categories without waiting, so the
	 * list is filled during setup. It then clicks one category and starts the detail screen from a
	 * copy of the intent that the click started.
	 */
	private ContactDetailActivity openCategory(int position) {
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = contacts.findViewById(R.id.listView);
		assertEquals(7, list.getAdapter().getCount());
		list.performItemClick(null, position, position);
		return start(ContactDetailActivity.class, new Intent(shadowOf(contacts).getNextStartedActivity()));
	}

	@Test
	public void phoneLinesOpenTheirCallButtonAndTheRestShowTheAccountTeam() {
		signIn("dsmith", "Fleet2026");
		ContactDetailActivity insurance = openCategory(2);
		assertEquals("Insurance", text(insurance, R.id.category));
		insurance.findViewById(R.id.contactDetailPhone).performClick();
		Intent dial = shadowOf(insurance).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The insurance line dials digits only, while the account team's numbers below keep their
		// formatting.
		assertEquals("tel:8005550121", dial.getDataString());

		ContactDetailActivity team = openCategory(0);
		assertEquals("Customer Service Rep: Maria Lopez", text(team, R.id.contactDetailName1));
		assertEquals("Account Manager: Tom Becker", text(team, R.id.contactDetailName2));
		assertEquals("Account Executive: Ann Fischer", text(team, R.id.contactDetailName3));
		team.findViewById(R.id.contactDetailEmail2).performClick();
		assertEquals("mailto:tom.becker@example.com", shadowOf(team).getNextStartedActivity().getDataString());
		team.findViewById(R.id.contactDetailPhone3).performClick();
		assertEquals("tel:(800) 555-0112", shadowOf(team).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutARepTheAccountTeamSaysUnavailable() {
		signIn("rlee", "NewHire1");
		ContactDetailActivity team = openCategory(4);
		// For rlee the first name line carries the unavailable message and the second is left
		// empty.
		assertEquals("This contact is currently unavailable.", text(team, R.id.contactDetailName1));
		assertEquals("", text(team, R.id.contactDetailName2));
	}

	@Test
	public void fuelCardShowsTheFleetContactWhenEnrolledAndTheRepOtherwise() {
		signIn("dsmith", "Fleet2026");
		FuelCardActivity enrolled = Robolectric.buildActivity(FuelCardActivity.class).setup().get();
		assertEquals("Contact: Lee Park", text(enrolled, R.id.contactDetailName));
		assertEquals("(800) 555-0130", text(enrolled, R.id.contactDetailPhone));

		// A second signIn in the same test switches driver before the next screen is built.
		signIn("jdoe", "Truck#42");
		FuelCardActivity notEnrolled = Robolectric.buildActivity(FuelCardActivity.class).setup().get();
		assertEquals("Contact: Raj Patel", text(notEnrolled, R.id.contactDetailName));
		assertTrue(text(notEnrolled, R.id.contactDetailEmail).startsWith("raj.patel@"));
	}

	@Test
	public void roadsideDialsTheBusinessHoursNumberOrSaysItIsUnavailable() {
		signIn("dsmith", "Fleet2026");
		RoadsideAssistanceActivity roadside = Robolectric.buildActivity(RoadsideAssistanceActivity.class).setup().get();
		// For dsmith the working hours line dials the business-hours number; for jdoe the same
		// click shows a toast instead.
		roadside.findViewById(R.id.workingHours).performClick();
		assertEquals("tel:(800) 555-0125", shadowOf(roadside).getNextStartedActivity().getDataString());

		signIn("jdoe", "Truck#42");
		RoadsideAssistanceActivity none = Robolectric.buildActivity(RoadsideAssistanceActivity.class).setup().get();
		none.findViewById(R.id.workingHours).performClick();
		assertEquals("This contact is currently unavailable.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fuelLocatorSignsInThenShowsTheSearchFormOrTheError() {
		// Built without signIn; the page stays hidden while the splash URL loads.
		FuelLocatorActivity locator = Robolectric.buildActivity(FuelLocatorActivity.class).setup().get();
		WebView web = locator.findViewById(R.id.webView);
		View status = locator.findViewById(R.id.webViewStatus);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals("http://fuel-locator.example/mobile/splash", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());

		// Page finishes are reported by hand. After splash and then login, the screen loads the
		// search form at its my_location anchor and shows the web view, while the status view
		// stays visible.
		client.onPageFinished(web, "http://fuel-locator.example/mobile/splash");
		shadowOf(Looper.getMainLooper()).idle();
		client.onPageFinished(web, "http://fuel-locator.example/mobile/login");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://fuel-locator.example/mobile/searchForm#my_location", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, status.getVisibility());
		client.onPageFinished(web, "http://fuel-locator.example/mobile/searchForm");
		// Advances the clock 500 ms so delayed work runs before the status view is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, status.getVisibility());

		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error hides the page and shows the status
		// view with the error text.
		client.onReceivedError(web, -2, "host lookup failed", "http://fuel-locator.example/mobile/searchForm");
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals("Unable to load fuel locator", text(locator, R.id.errorMessage));
	}

	@Test
	public void activityRecognitionBroadcastsTheMostProbableActivity() {
		Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
				new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 87)));
		// handleIntent runs the service's work on this thread, so its broadcast is recorded before
		// the checks.
		Robolectric.buildIntentService(ActivityRecognitionIntentService.class, result).handleIntent();
		// The single broadcast copies the most probable activity's type and confidence
		// (IN_VEHICLE, 87) into its activity and confidence extras.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.tallavan.efm.ACTIVITY_RECOGNITION_DATA", sent.get(0).getAction());
		assertEquals(DetectedActivity.IN_VEHICLE, sent.get(0).getIntExtra("activity", -1));
		assertEquals(87, sent.get(0).getIntExtra("confidence", -1));
	}
}
