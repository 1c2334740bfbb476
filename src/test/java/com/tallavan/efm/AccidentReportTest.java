/*
 * Drives the accident report screen under Robolectric against the fake backend inherited from
 * AppTest, whose accidentReports list records each submission: its first entry is the report JSON
 * and each later entry names an attachment with its byte count. The helpers reach rows of the
 * three FakeListViews by list and child position, type into them and submit. The tests cover the
 * fields sent, typed values surviving a recreate, location updates and their timeout, other
 * parties, photos, a server refusal and validation.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallavan.efm.activity.AccidentReportActivity;
import com.tallavan.efm.activity.ContactActivity;
import com.tallavan.efm.activity.OtherPartyEntryActivity;
import com.tallavan.efm.activity.RoadsideAssistanceActivity;
import com.tallavan.efm.widget.FakeListView;
import com.tallavan.efm.widget.ListRowAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccidentReportTest extends AppTest {
	private AccidentReportActivity report;

	/**
	 * The geocoding answer is arranged before the activity is built; setup() takes the activity
	 * through create, start and resume.
	 */
	private AccidentReportActivity open() {
		signIn("dsmith", "Fleet2026");
		geocodeTo("233 S Wacker Dr, Chicago, IL 60606");
		report = Robolectric.buildActivity(AccidentReportActivity.class).setup().get();
		return report;
	}

	private View row(int list, int index) {
		// List 1 is the other-party list, as otherPartiesAreAddedEditedAndDeleted shows; index is
		// the child position, so every test depends on the screen's row order.
		int[] ids = { R.id.listView1, R.id.listView2, R.id.listView3 };
		return ((FakeListView) report.findViewById(ids[list])).getChildAt(index);
	}

	private String value(int list, int index) {
		return ((TextView) row(list, index).findViewById(R.id.rowValue)).getText().toString();
	}

	/**
	 * Sets the text directly on the row's EditText; a row whose value view is not an EditText
	 * fails here with a ClassCastException.
	 */
	private void type(int list, int index, String text) {
		((EditText) row(list, index).findViewById(R.id.rowValue)).setText(text);
	}

	/**
	 * Rows 4, 5 and 6 of the first list are the three fields the screen requires, in the order of
	 * the alerts checked in incompleteOrFutureReportsAreNotSent.
	 */
	private void fillRequired() {
		type(0, 4, "Rear-ended at a red light");
		type(0, 5, "Wacker Dr at Adams St");
		type(0, 6, "Rear bumper dented");
	}

	private JsonObject submitAndGetReport() {
		// Counting before the click lets the assertion prove that exactly one new submission
		// arrived, and get(before) selects it.
		int before = backend.accidentReports.size();
		report.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null);
		assertEquals("Your accident report has been submitted.", alertMessage());
		assertEquals(before + 1, backend.accidentReports.size());
		return JsonParser.parseString(backend.accidentReports.get(before).get(0)).getAsJsonObject();
	}

	/**
	 * The location row is filled with the geocoded text once a position arrives, the profile fills
	 * the name and vehicle rows, clicking row 7 turns the towed flag on, and the claim type is
	 * sent as Collision though no row is set for it. Dismissing the success alert with its
	 * positive button must finish the activity.
	 */
	@Test
	public void aCompletedReportIsSentAndTheSuccessAlertClosesTheForm() {
		open();
		moveTo(report, 41.8789, -87.6359);
		waitUntil(() -> value(0, 5).equals("233 S Wacker Dr, Chicago, IL 60606"));
		assertEquals("Dana Smith", value(0, 0));
		assertEquals("2013 Ford Escape", value(0, 1));
		type(0, 4, "Rear-ended at a red light");
		type(0, 6, "Rear bumper dented");
		((TextView) row(0, 7).findViewById(R.id.rowValue)).performClick();
		type(2, 2, "CPD-5521");

		JsonObject sent = submitAndGetReport();
		assertEquals("Collision", sent.get("claimType").getAsString());
		assertEquals("233 S Wacker Dr, Chicago, IL 60606", sent.get("locationDescription").getAsString());
		assertTrue(sent.get("vehicleTowed").getAsBoolean());
		assertEquals("CPD-5521", sent.get("policeReportNumber").getAsString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(report.isFinishing());
	}

	/**
	 * Values in the third list, a toggled police-report flag and two typed fields, must be in the
	 * same rows after recreate(), which destroys the activity and builds a new one from its saved
	 * instance state.
	 */
	@Test
	public void policeValuesStayInTheirRowsAfterARotation() {
		signIn("dsmith", "Fleet2026");
		ActivityController<AccidentReportActivity> controller = Robolectric.buildActivity(AccidentReportActivity.class).setup();
		report = controller.get();
		fillRequired();
		((TextView) row(2, 1).findViewById(R.id.rowValue)).performClick();
		type(2, 2, "CPD-5521");
		type(2, 3, "Chicago PD");
		// The field is reassigned because every helper finds rows through it and the old activity
		// is destroyed.
		report = controller.recreate().get();

		JsonObject sent = submitAndGetReport();
		assertTrue(sent.get("policeReportFiled").getAsBoolean());
		assertEquals("CPD-5521", sent.get("policeReportNumber").getAsString());
		assertEquals("Chicago PD", sent.get("policeDepartment").getAsString());
	}

	/**
	 * A location typed over the geocoded one must survive a recreate and must not be overwritten
	 * by the next position.
	 */
	@Test
	public void aTypedLocationOutlivesARotationAndTheNextFix() throws Exception {
		signIn("dsmith", "Fleet2026");
		geocodeTo("233 S Wacker Dr, Chicago, IL 60606");
		ActivityController<AccidentReportActivity> controller = Robolectric.buildActivity(AccidentReportActivity.class).setup();
		report = controller.get();
		moveTo(report, 41.8789, -87.6359);
		waitUntil(() -> value(0, 5).equals("233 S Wacker Dr, Chicago, IL 60606"));
		type(0, 5, "Wacker Dr at Adams St");
		report = controller.recreate().get();

		moveTo(report, 41.8790, -87.6360);
		// Sleeping and then idling the main looper gives any work started by the second position
		// time to post back, so an overwrite would show before the assertion.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wacker Dr at Adams St", value(0, 5));
	}

	/**
	 * The last known position is set on the shadow LocationManager before the screen starts; the
	 * row stays empty through nine seconds of looper time and fills once the tenth passes, so the
	 * fallback fires at ten seconds and not before.
	 */
	@Test
	public void withoutAnUpdateForTenSecondsTheLastKnownLocationIsUsed() {
		signIn("dsmith", "Fleet2026");
		shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(41.88, -87.63));
		geocodeTo("100 N LaSalle St, Chicago, IL");
		report = Robolectric.buildActivity(AccidentReportActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals("", value(0, 5));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> value(0, 5).equals("100 N LaSalle St, Chicago, IL"));
	}

	/**
	 * The entry screen is started by hand from the recorded intent and its result fed back with
	 * receiveResult, since Robolectric records a launched activity without running it. A new party
	 * appears at position 0, ahead of the list's single starting child.
	 */
	@Test
	public void otherPartiesAreAddedEditedAndDeleted() {
		open();
		((TextView) row(0, 11).findViewById(R.id.rowValue)).performClick();
		FakeListView parties = report.findViewById(R.id.listView2);
		assertEquals(View.VISIBLE, parties.getVisibility());
		assertEquals(1, parties.getChildCount());

		row(1, 0).performClick();
		Intent request = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(OtherPartyEntryActivity.class.getName(), request.getComponent().getClassName());
		OtherPartyEntryActivity entry = start(OtherPartyEntryActivity.class, new Intent(request));
		FakeListView form = entry.findViewById(R.id.listView);
		((EditText) form.getChildAt(0).findViewById(R.id.rowValue)).setText("Chris Young");
		((EditText) form.getChildAt(1).findViewById(R.id.rowValue)).setText("312-555-0188");
		entry.findViewById(R.id.submitButton).performClick();
		shadowOf(report).receiveResult(request, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		assertEquals(2, parties.getChildCount());
		assertEquals("Chris Young", ((TextView) row(1, 0).findViewById(R.id.rowLabel)).getText().toString());
		assertEquals("312-555-0188", value(1, 0));

		// The row's own button opens the entry screen again for editing, prefilled with the
		// party's name.
		row(1, 0).findViewById(R.id.rowButton).performClick();
		Intent edit = shadowOf(report).getNextStartedActivityForResult().intent;
		OtherPartyEntryActivity again = start(OtherPartyEntryActivity.class, new Intent(edit));
		assertEquals("Chris Young", ((EditText) ((FakeListView) again.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.rowValue)).getText().toString());
		// The report is submitted between edit and delete to check that the party is sent under
		// otherPartiesContactInfo.
		fillRequired();
		JsonObject sent = submitAndGetReport();
		assertEquals("Chris Young", sent.getAsJsonArray("otherPartiesContactInfo").get(0).getAsJsonObject().get("name").getAsString());
		alert().dismiss();

		// Deleting from the edit screen returns a result that removes the party, leaving only the
		// starting child.
		again.findViewById(R.id.deleteButton).performClick();
		shadowOf(report).receiveResult(edit, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals(1, parties.getChildCount());
	}

	/**
	 * Two fake apps answer the camera and gallery intents, so each photo button offers two
	 * choices; once a photo is set the button offers a third, which restores the camera icon. A
	 * getCreatedFromResId of -1 shows the drawable comes from a bitmap rather than a resource.
	 */
	@Test
	public void photosFromTheCameraAndTheGalleryShowOnTheirButtonsAndAreSent() throws Exception {
		open();
		offer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Camera");
		offer(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery", "Gallery");
		ImageButton first = row(2, 9).findViewById(R.id.photoButton1);
		ImageButton second = row(2, 9).findViewById(R.id.photoButton2);

		first.performClick();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shadowOf(report).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertEquals(-1, shadowOf(first.getDrawable()).getCreatedFromResId());

		File file = picture(report, 2000);
		second.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(report).getNextStartedActivityForResult().intent;
		shadowOf(report).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(-1, shadowOf(second.getDrawable()).getCreatedFromResId());

		first.performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		fillRequired();
		submitAndGetReport();
		// Each photo follows the report JSON as a name and a byte count; the gallery file is sent
		// at its exact length, while only the prefix is checked for the camera photo.
		List<String> sent = backend.accidentReports.get(0);
		assertEquals(3, sent.size());
		assertTrue(sent.get(1).startsWith("attachment1.jpg "));
		assertEquals("attachment2.jpg " + file.length(), sent.get(2));
		alert().dismiss();

		first.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(R.drawable.camera_icon, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The server must refuse a report with an oversized photo; the screen shows its reason, keeps
	 * Submit enabled and no report is recorded.
	 */
	@Test
	public void tooLargePhotosShowTheServerReason() throws Exception {
		open();
		offer(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery", "Gallery");
		File big = picture(report, 1800);
		// Appending bytes after the JPEG data only grows the file's size.
		try (FileOutputStream out = new FileOutputStream(big, true)) {
			out.write(new byte[3100000]);
		}
		row(2, 9).findViewById(R.id.photoButton1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(big)));
		fillRequired();
		report.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null);
		assertTrue(alertMessage().startsWith("The photos are too large to send"));
		assertTrue(report.findViewById(R.id.submitButton).isEnabled());
		assertTrue(backend.accidentReports.isEmpty());
	}

	/**
	 * Each click with a required field empty shows that field's alert, and filling the fields one
	 * by one moves on to the next alert.
	 */
	@Test
	public void incompleteOrFutureReportsAreNotSent() {
		open();
		ListRowAdapter part1 = (ListRowAdapter) ((FakeListView) report.findViewById(R.id.listView1)).getAdapter();
		String[] alerts = { "You must have something entered in the Facts field.", "You must have something entered in the Location Description field.",
				"You must have something entered in the Damage Description field." };
		for (int i = 0; i < 3; i++) {
			report.findViewById(R.id.submitButton).performClick();
			waitUntil(() -> alert() != null);
			assertEquals(alerts[i], alertMessage());
			alert().dismiss();
			type(0, 4 + i, "filled");
		}
		// Row 3 is set straight through the adapter to two hours ahead, in milliseconds, so the
		// picker is bypassed and the date must be refused as future.
		part1.get(3).setValue(System.currentTimeMillis() + 2 * 3600000L);
		report.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null);
		assertTrue(alertMessage().contains("is in the future"));
		assertTrue(backend.accidentReports.isEmpty());
	}

	/**
	 * Both screens are started with a plain startActivity, which getNextStartedActivity records.
	 */
	@Test
	public void roadsideAndContactsButtonsOpenThoseScreens() {
		open();
		report.findViewById(R.id.roadsideButton).performClick();
		assertEquals(RoadsideAssistanceActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
		report.findViewById(R.id.contactButton).performClick();
		assertEquals(ContactActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
	}

	/** Installs an app on the device that answers the intent. */
	private static void offer(Intent intent, String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		// Registering the ResolveInfo on the shadow package manager makes queries for this intent
		// return the fake app, so it appears among the choices offered.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** A JPEG in the app's files, as a gallery app would hand over. */
	private static File picture(Context cx, int size) throws Exception {
		// size sets both sides of the square bitmap; the file sits in the activity's files
		// directory, so the screen can read it by path.
		File f = File.createTempFile("photo", ".jpg", cx.getFilesDir());
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		assertNotNull(f);
		return f;
	}
}
