/*
 * Exercises the mileage summary and the mileage entry form under Robolectric. Each test first
 * calls signIn with one driver's credentials, then reads values off the screens' list rows by
 * position. openEntry builds the summary, waits for it to load, presses New and builds the form
 * from the intent the summary started for a result. It keeps the summary and that intent in fields
 * so a test can later hand the form's result back with receiveResult. Form rows are reached by
 * child index in the FakeListView, and are set either by typing into a row's EditText or by
 * setting the row's value on the adapter directly.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallavan.efm.activity.MileageActivity;
import com.tallavan.efm.activity.MileageEntryActivity;
import com.tallavan.efm.activity.NotesActivity;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.FakeListView;
import com.tallavan.efm.widget.ListRowAdapter;
import com.tallavan.efm.widget.SimpleDatePickerDialog;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class MileageTest extends AppTest {
	/**
	 * Set by openEntry: the summary that launched the form, kept so a test can feed the form's
	 * result back into it.
	 */
	private MileageActivity summary;
	/**
	 * The intent the summary started for a result; it is both the form's launch intent, copied,
	 * and the request that receiveResult must match.
	 */
	private Intent entryRequest;

	/** Signs in, opens the summary and taps New; returns the entry form. */
	private ActivityController<MileageEntryActivity> openEntry(String user, String password) {
		signIn(user, password);
		summary = Robolectric.buildActivity(MileageActivity.class).setup().get();
		ListView list = summary.findViewById(R.id.listView);
		// New is clicked only once the summary's adapter holds a row, so the summary has loaded
		// before the form opens.
		waitUntil(() -> list.getAdapter().getCount() > 0);
		summary.findViewById(R.id.newButton).performClick();
		entryRequest = shadowOf(summary).getNextStartedActivityForResult().intent;
		// Returns the controller rather than the activity so a test can recreate the form; the
		// intent is copied so the stored request is left as it was.
		return Robolectric.buildActivity(MileageEntryActivity.class, new Intent(entryRequest)).setup();
	}

	/**
	 * Row numbers are child positions in the form's FakeListView, and each row holds its value in
	 * the view with id rowValue.
	 */
	private static String rowText(Activity form, int row) {
		FakeListView list = form.findViewById(R.id.listView);
		return ((TextView) list.getChildAt(row).findViewById(R.id.rowValue)).getText().toString();
	}

	/**
	 * Tests read the derived rows right after this call without waiting, so they rely on the form
	 * recalculating as the text changes.
	 */
	private static void type(Activity form, int row, String text) {
		FakeListView list = form.findViewById(R.id.listView);
		((EditText) list.getChildAt(row).findViewById(R.id.rowValue)).setText(text);
	}

	/**
	 * Builds a local timestamp for a date: clear() zeroes seconds and milliseconds, and the month
	 * is shifted because Calendar counts months from 0. The hour is set to noon so the instant
	 * sits mid-day rather than on a day boundary; day(2026, 11, 20) is 20 November 2026, 12:00.
	 */
	private static long day(int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, dayOfMonth, 12, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void summaryShowsTheServerFiguresAndTheVehicle() {
		signIn("dsmith", "Fleet2026");
		MileageActivity mileage = Robolectric.buildActivity(MileageActivity.class).setup().get();
		ListView list = mileage.findViewById(R.id.listView);
		// Waits for the full 13 rows before reading any of them.
		waitUntil(() -> list.getAdapter().getCount() == 13);
		ListRowAdapter rows = (ListRowAdapter) list.getAdapter();
		assertEquals("11,550", rows.get(0).getValue());
		assertEquals("11/01/2026", rows.get(1).getValue());
		assertEquals("50", rows.get(2).getValue());
		assertEquals("Dana Smith", rows.get(5).getValue());
		assertEquals("03/14/2023", rows.get(11).getValue());
	}

	@Test
	public void noMileageGivesAnEmptySummaryWithNotAvailable() {
		signIn("jdoe", "Truck#42");
		MileageActivity mileage = Robolectric.buildActivity(MileageActivity.class).setup().get();
		ListView list = mileage.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 13);
		ListRowAdapter rows = (ListRowAdapter) list.getAdapter();
		// For a driver with no readings, rows 0, 1, 2 and 12 fall back to N/A, while the vehicle
		// rows 7 to 9 are still filled.
		for (int i : new int[] { 0, 1, 2, 12 })
			assertEquals("N/A", rows.get(i).getValue());
		assertEquals("2019 Ram 2500", rows.get(7).getValue() + " " + rows.get(8).getValue() + " " + rows.get(9).getValue());
	}

	@Test
	public void typedReadingsUpdateMilesDrivenAndBusinessMiles() {
		MileageEntryActivity entry = openEntry("dsmith", "Fleet2026").get();
		// Row 5 starts with the last reading shown on the summary, 11,550.
		assertEquals("11,550", rowText(entry, 5));
		type(entry, 6, "12000");
		type(entry, 8, "150");
		// Row 7 is row 6 minus row 5 (12000 - 11550 = 450), and row 9 is that less row 8 (450 -
		// 150 = 300).
		assertEquals("450", rowText(entry, 7));
		assertEquals("300", rowText(entry, 9));
		// With 900 in row 8 the difference would be 450 - 900 = -450; row 9 shows 0 instead of a
		// negative figure.
		type(entry, 8, "900");
		assertEquals("0", rowText(entry, 9));
	}

	@Test
	public void dateDialogAndNotesScreenFillTheirRows() {
		MileageEntryActivity entry = openEntry("dsmith", "Fleet2026").get();
		FakeListView list = entry.findViewById(R.id.listView);
		list.getChildAt(3).findViewById(R.id.rowButton).performClick();
		SimpleDatePickerDialog dialog = (SimpleDatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 10 is zero-based November, which is why row 3 then reads 11/20/2026.
		dialog.updateDate(2026, 10, 20, 9, 30, false);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("11/20/2026", rowText(entry, 3));

		list.getChildAt(10).findViewById(R.id.rowButton).performClick();
		// Row 10's button starts NotesActivity for a result; the test runs that screen itself from
		// a copy of the request and passes its result code and intent back with receiveResult.
		Intent notesRequest = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(NotesActivity.class.getName(), notesRequest.getComponent().getClassName());
		NotesActivity notes = start(NotesActivity.class, new Intent(notesRequest));
		((EditText) notes.findViewById(R.id.notesView)).setText("Trip to the depot");
		notes.findViewById(R.id.submitButton).performClick();
		shadowOf(entry).receiveResult(notesRequest, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		assertEquals("Trip to the depot", rowText(entry, 10));
	}

	/**
	 * The w320dp-h240dp qualifier gives a short screen, on which row 10 may lie outside the
	 * visible part of the ScrollView.
	 */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void notesFromTheNotesScreenBringTheirRowIntoViewOnAShortScreen() {
		MileageEntryActivity entry = openEntry("dsmith", "Fleet2026").get();
		FakeListView list = entry.findViewById(R.id.listView);
		ScrollView scroll = (ScrollView) list.getParent();
		list.getChildAt(10).findViewById(R.id.rowButton).performClick();
		Intent notesRequest = shadowOf(entry).getNextStartedActivityForResult().intent;
		// The notes come back as a paramNotes extra on the result, without NotesActivity being
		// run.
		shadowOf(entry).receiveResult(notesRequest, Activity.RESULT_OK, new Intent(notesRequest).putExtra("paramNotes", "Trip to the depot"));
		// Runs work posted to the main looper, so any scrolling queued after the result has
		// happened before the check.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(10);
		// The row must lie wholly between scrollY and scrollY plus the ScrollView's height.
		assertTrue(row.getTop() >= scroll.getScrollY() && row.getBottom() <= scroll.getScrollY() + scroll.getHeight());
	}

	@Test
	public void suspiciousEntriesAreHeldBackAndALowerReadingCanBeSentAnyway() {
		MileageEntryActivity entry = openEntry("dsmith", "Fleet2026").get();
		ListRowAdapter rows = (ListRowAdapter) ((FakeListView) entry.findViewById(R.id.listView)).getAdapter();
		// Sets the date row straight on the adapter, two hours (2 × 3600000 ms) past now, without
		// using the date dialog.
		rows.get(3).setValue(System.currentTimeMillis() + 2 * 3600000L);
		type(entry, 6, "12000");
		entry.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null);
		assertTrue(alertMessage().contains("is in the future"));
		alert().dismiss();

		rows.get(3).setValue(day(2026, 11, 20));
		// 30000 - 11550 = 18450 miles since the last reading, which is past the 10,000-mile limit
		// named in the alert.
		type(entry, 6, "30000");
		entry.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null && alertMessage().startsWith("You cannot exceed 10,000 miles"));
		alert().dismiss();

		// 11000 is below the previous 11,550, which raises a warning; its positive button sends
		// the entry anyway, and the form then finishes with RESULT_OK.
		type(entry, 6, "11000");
		entry.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null && alertMessage().contains("appears to be lower"));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		waitUntil(entry::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
	}

	@Test
	public void aSentEntryReturnsOkAndTheSummaryLoadsAgain() {
		MileageEntryActivity entry = openEntry("dsmith", "Fleet2026").get();
		ListRowAdapter formRows = (ListRowAdapter) ((FakeListView) entry.findViewById(R.id.listView)).getAdapter();
		formRows.get(3).setValue(day(2026, 12, 10));
		type(entry, 6, "12100");
		entry.findViewById(R.id.submitButton).performClick();
		waitUntil(entry::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

		// Delivering RESULT_OK to the summary under the original request makes it load again.
		shadowOf(summary).receiveResult(entryRequest, Activity.RESULT_OK, null);
		ListRowAdapter rows = (ListRowAdapter) ((ListView) summary.findViewById(R.id.listView)).getAdapter();
		// Waits on the value rather than the row count, because the rows from the first load are
		// already there.
		waitUntil(() -> "12,100".equals(rows.get(0).getValue()));
		assertEquals("12/10/2026", rows.get(1).getValue());
	}

	@Test
	public void anEntryForADayAlreadyReportedShowsTheServerReason() {
		// 1 November 2026 is the last entry date the summary already shows, so the server refuses
		// it and the alert carries its message word for word.
		MileageEntryActivity entry = openEntry("dsmith", "Fleet2026").get();
		((ListRowAdapter) ((FakeListView) entry.findViewById(R.id.listView)).getAdapter()).get(3).setValue(day(2026, 11, 1));
		type(entry, 6, "11600");
		entry.findViewById(R.id.submitButton).performClick();
		waitUntil(() -> alert() != null);
		assertEquals("A mileage entry for 2026-11-01 has already been submitted.", alertMessage());
		// Submit is enabled again after the failure, so the driver can change the form and retry.
		assertTrue(entry.findViewById(R.id.submitButton).isEnabled());
	}

	@Test
	public void theFormSurvivesAConfigurationChange() {
		ActivityController<MileageEntryActivity> controller = openEntry("dsmith", "Fleet2026");
		long date = day(2026, 12, 2);
		((ListRowAdapter) ((FakeListView) controller.get().findViewById(R.id.listView)).getAdapter()).get(3).setValue(date);
		type(controller.get(), 6, "11900");
		// recreate() destroys and rebuilds the form as a configuration change would; the date and
		// the typed reading must come back.
		MileageEntryActivity recreated = controller.recreate().get();
		// The expected text comes from Tools.formatDateLocal, so the check does not hard-code a
		// date format.
		assertEquals(Tools.formatDateLocal(date, false), rowText(recreated, 3));
		assertEquals("11900", rowText(recreated, 6));
		assertNotNull(recreated.findViewById(R.id.submitButton));
	}
}
