/*
 * Tests the maintenance shop locator and its results screen against the back end, playing the
 * device's position through moveTo and the geocoder shadow. The locator must wait for a position
 * before it can search. It must send the radius chosen in its CustomSpinner, including a typed
 * custom distance, and keep that choice when the screen is recreated. The results screen lists
 * preferred shops before the others, marks them on the map, and opens a shop's details and
 * directions. When a shop lookup fails, it starts a map link in the browser instead. The helpers
 * build the results screen straight from search extras after a real sign-in.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.MapRouteOverlay;
import com.readystatesoftware.mapviewballoons.SimpleItemizedOverlay;
import com.tallavan.efm.activity.MaintenanceLocatorActivity;
import com.tallavan.efm.activity.MaintenanceResultsActivity;
import com.tallavan.efm.location.LocationWorker;
import com.tallavan.efm.widget.CustomSpinner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MaintenanceTest extends AppTest {
	/**
	 * Every search starts from this fixed point, so the expected shops, distances and map centers
	 * all depend on it.
	 */
	private static final double LAT = 41.8789, LNG = -87.6359;

	private MaintenanceResultsActivity results(int radius) {
		signIn("dsmith", "Fleet2026");
		// These extras match what the locator sends, as the first locator test checks for
		// paramRadius, startAddr and startLat.
		Intent search = new Intent().putExtra("startAddr", "233 S Wacker Dr").putExtra("startLat", LAT).putExtra("startLng", LNG).putExtra("paramRadius", radius);
		return start(MaintenanceResultsActivity.class, search);
	}

	private static String label(ListView list, int row) {
		// Asks the adapter for a fresh row view, so the text can be read at any position, whether
		// or not that row is on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.rowLabel)).getText().toString();
	}

	private static String value(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.rowValue)).getText().toString();
	}

	/** Within a microdegree, the map's rounding. */
	private static void assertNear(double lat, double lng, GeoPoint p) {
		// Positions are compared in microdegrees: for example, 41.8789 becomes 41878900, and the
		// tolerance of 1 absorbs the map's rounding.
		assertEquals(lat * 1E6, p.getLatitudeE6(), 1);
		assertEquals(lng * 1E6, p.getLongitudeE6(), 1);
	}

	private static SimpleItemizedOverlay shops(MapView map) {
		// The shop markers are the last overlay on the map.
		return (SimpleItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
	}

	/** Picks Custom with a touch and answers the distance dialog with the text. */
	private static void chooseCustomRadius(CustomSpinner spinner, String typed) {
		// setCanShowDialog lets the Custom selection at position 4 open its dialog. Idling then
		// runs the posted selection callback that shows it.
		spinner.setCanShowDialog(true);
		spinner.setSelection(4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(typed);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The results within 5 miles, with the third row's shop open and its directions shown. */
	private MaintenanceResultsActivity shopWithDirections() {
		MaintenanceResultsActivity results = results(5);
		ListView list = results.findViewById(R.id.listView);
		// A 5-mile search gives four rows. Tapping row 2 opens that shop, and the wait ends once
		// the list holds DirectionItem rows.
		waitUntil(() -> list.getAdapter().getCount() == 4);
		list.performItemClick(null, 2, 2);
		waitUntil(() -> list.getAdapter().getCount() == 4 && list.getAdapter().getItem(0).getClass().getSimpleName().equals("DirectionItem"));
		return results;
	}

	@Test
	public void locatorWaitsForAPositionThenSearchesWithTheChosenRadius() {
		MaintenanceLocatorActivity locator = Robolectric.buildActivity(MaintenanceLocatorActivity.class).setup().get();
		TextView address = locator.findViewById(R.id.maintenanceLocationValue);
		// Submit stays disabled until a position arrives, and a click on it anyway only shows this
		// toast.
		assertFalse(locator.findViewById(R.id.submitButton).isEnabled());
		locator.findViewById(R.id.submitButton).performClick();
		assertEquals("Unable to search as your location cannot be determined.", ShadowToast.getTextOfLatestToast());

		moveTo(locator, LAT, LNG);
		waitUntil(() -> locator.findViewById(R.id.submitButton).isEnabled());
		// The geocoder has no address, so the locator shows "Unknown Address" and sends that as
		// startAddr.
		assertEquals("Unknown Address", address.getText().toString());

		CustomSpinner spinner = locator.findViewById(R.id.radiusSelector);
		// Position 2 gives the 25-mile radius checked below.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		locator.findViewById(R.id.submitButton).performClick();
		Intent search = shadowOf(locator).getNextStartedActivity();
		assertEquals(MaintenanceResultsActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(25, search.getIntExtra("paramRadius", 0));
		assertEquals("Unknown Address", search.getStringExtra("startAddr"));
		assertEquals(LAT, search.getDoubleExtra("startLat", 0), 1e-9);
	}

	@Test
	public void customRadiusTakesTheDialogNumberCappedAndAnEmptyEntryPutsTheLastOneBack() {
		MaintenanceLocatorActivity locator = Robolectric.buildActivity(MaintenanceLocatorActivity.class).setup().get();
		moveTo(locator, LAT, LNG);
		waitUntil(() -> locator.findViewById(R.id.submitButton).isEnabled());
		CustomSpinner spinner = locator.findViewById(R.id.radiusSelector);
		// A typed 400 is capped, giving "250 miles". The empty entry that follows keeps the last
		// custom value and leaves position 4 selected.
		chooseCustomRadius(spinner, "400");
		chooseCustomRadius(spinner, "");
		assertEquals(4, spinner.getSelectedItemPosition());
		assertEquals("250 miles", spinner.getAdapter().getItem(4).toString());
		locator.findViewById(R.id.submitButton).performClick();
		assertEquals(250, shadowOf(locator).getNextStartedActivity().getIntExtra("paramRadius", 0));

		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Starting from position 0, an empty custom entry puts the selection back to 0, the choice
		// made before Custom.
		chooseCustomRadius(spinner, "");
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	@Test
	public void aCustomRadiusIsKeptAcrossARotation() {
		ActivityController<MaintenanceLocatorActivity> controller = Robolectric.buildActivity(MaintenanceLocatorActivity.class).setup();
		chooseCustomRadius(controller.get().findViewById(R.id.radiusSelector), "18");

		// recreate destroys the screen and builds it again from saved state, and the custom 18
		// must come through that.
		MaintenanceLocatorActivity rotated = controller.recreate().get();
		moveTo(rotated, LAT, LNG);
		waitUntil(() -> rotated.findViewById(R.id.submitButton).isEnabled());
		rotated.findViewById(R.id.submitButton).performClick();
		assertEquals(18, shadowOf(rotated).getNextStartedActivity().getIntExtra("paramRadius", 0));
	}

	@Test
	public void withPlayServicesALocatorLeftWhileConnectingFindsItsPositionOnReturn() {
		PackageInfo play = new PackageInfo();
		play.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		// With a package of the Play services name installed, the locator takes the path that
		// connects to Play services first.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
		// Left before its first frame, while Play services is still connecting
		ActivityController<MaintenanceLocatorActivity> controller = Robolectric.buildActivity(MaintenanceLocatorActivity.class).create().start().resume();
		// The screen pauses before the looper has run anything, which is while the connection is
		// still pending.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();

		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		moveTo(controller.get(), LAT, LNG);
		waitUntil(() -> controller.get().findViewById(R.id.submitButton).isEnabled());
	}

	@Test
	public void southernAndWesternCoordinatesReadAsSignedDegrees() {
		// The sign is kept even when the whole degrees are zero: -0.25 gives 0.25 × 60 = 15
		// minutes. For 41.875, 0.875 × 60 = 52.5, giving 52 minutes and then 0.5 × 60 = 30
		// seconds.
		assertEquals("-33°30'0\"", LocationWorker.decimalToDMS(-33.5));
		assertEquals("-0°15'0\"", LocationWorker.decimalToDMS(-0.25));
		assertEquals("41°52'30\"", LocationWorker.decimalToDMS(41.875));
	}

	@Test
	public void resultsListPreferredShopsFirstAndMarkThemOnTheMap() {
		MaintenanceResultsActivity results = results(25);
		ListView list = results.findViewById(R.id.listView);
		// At 25 miles there are five rows: two preferred shops, a section label row, and two other
		// shops.
		waitUntil(() -> list.getAdapter().getCount() == 5);
		assertEquals("Loop Fleet Service", label(list, 0));
		assertEquals("Evanston Fleet Center", label(list, 1));
		assertEquals("Other Service Locations", label(list, 2));
		assertEquals("South Loop Tire & Brake", label(list, 3));
		assertEquals("Near North Auto Care", label(list, 4));
		// Distances are shown with two decimals followed by "mi".
		assertEquals("0.98 mi", value(list, 3));
		TextView header = results.findViewById(R.id.maintenanceResultsHeader);
		assertEquals("Preferred Locations", header.getText().toString());
		// The header follows the section at the top of the list. After row 4 is selected and the
		// list is laid out 60 px tall, the header shows the other section's title.
		list.setSelection(4);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 60);
		assertEquals("Other Service Locations", header.getText().toString());

		MapView map = results.findViewById(R.id.mapView);
		// There are four markers for five rows, because the section label row has no shop.
		assertEquals(4, shops(map).size());
		assertNear(41.9539, -87.662, map.getMapCenter());
		assertEquals(10, map.getZoomLevel());
	}

	@Test
	public void noShopInTheRadiusShowsTheAlertThatClosesTheScreen() {
		MaintenanceResultsActivity results = results(0);
		waitUntil(() -> alert() != null);
		assertEquals("No maintenance results were found matching your search.", alertMessage());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(results.isFinishing());
	}

	@Test
	public void aShopShowsItsDetailsAndDirectionsAndBackReturnsToTheResults() {
		MaintenanceResultsActivity results = shopWithDirections();
		ListView list = results.findViewById(R.id.listView);
		assertEquals("South Loop Tire & Brake", ((TextView) results.findViewById(R.id.shopName)).getText().toString());
		assertEquals("(312) 555-0303", ((TextView) results.findViewById(R.id.shopPhone)).getText().toString());
		assertEquals("1. Start out going south.", label(list, 0));
		assertEquals("0.84 mi", value(list, 0));
		assertEquals("3. Arrive at your destination.", label(list, 2));
		assertEquals("", value(list, 2));
		assertEquals("Directions courtesy of MapQuest", label(list, 3));

		MapView map = results.findViewById(R.id.mapView);
		int segments = 0;
		for (Overlay o : map.getOverlays())
			segments += o instanceof MapRouteOverlay ? 1 : 0;
		// The directions are drawn as two route overlays.
		assertEquals(2, segments);
		// Tapping a step centers the map on it at zoom 16.
		list.performItemClick(null, 1, 1);
		assertNear(41.8668, -87.6359, map.getMapCenter());
		assertEquals(16, map.getZoomLevel());

		results.findViewById(R.id.shopPhone).performClick();
		assertEquals("tel:(312) 555-0303", shadowOf(results).getNextStartedActivity().getDataString());
		// The last row, the credit line, opens a web page.
		list.performItemClick(null, 3, 3);
		assertEquals("http://www.mapquest.com", shadowOf(results).getNextStartedActivity().getDataString());

		// Back from a shop returns to the results list instead of closing, and no new search is
		// queued for it.
		results.onBackPressed();
		assertFalse(results.isFinishing());
		assertEquals("Other Service Locations", label(list, 1));
		assertFalse(results.getWorker().hasPendingRequestOfType(com.tallavan.efm.network.RequestType.MAINTENANCE_SEARCH));
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void directionsAreAskedForInUsNumbersWhateverThePhonesLanguage() {
		// Under a French-Canadian locale the steps must still read the same, which shows that the
		// request is built with US number formatting.
		assertEquals("1. Start out going south.", label(shopWithDirections().findViewById(R.id.listView), 0));
	}

	@Test
	public void aBalloonTapOpensTheShopAndAFailedLookupHandsOverToGoogleMaps() throws Exception {
		MaintenanceResultsActivity results = results(5);
		ListView list = results.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 4);
		// With the server down, the shop lookup that the tap starts fails.
		withBackendDown(() -> {
			SimpleItemizedOverlay markers = shops(results.findViewById(R.id.mapView));
			GeoPoint loop = markers.getItem(0).getPoint();
			// The first tap focuses the marker, and a second tap on the same point opens the shop.
			markers.onTap(loop, results.findViewById(R.id.mapView));
			assertEquals(markers.getItem(0), markers.getFocus());
			markers.onTap(loop, results.findViewById(R.id.mapView));
			assertEquals("Loop Fleet Service", ((TextView) results.findViewById(R.id.shopName)).getText().toString());
			// The failed lookup puts the results list back in place.
			waitUntil(() -> list.getAdapter().getCount() == 4 && "Other Service Locations".equals(label(list, 1)));
			Intent maps = shadowOf(results).getNextStartedActivity();
			// The fallback intent carries the search start and the shop's coordinates; for
			// example, saddr is built from LAT and LNG.
			assertTrue(maps.getDataString().startsWith("http://maps.google.com/maps?saddr=41.8789,-87.6359+&daddr=41.8857,-87.6319"));
		});
	}
}
