/*
 * Tests the reminders list and detail screens and the order status screen, each after signIn with
 * a driver whose data decides what is shown. Results between screens are passed by hand. The test
 * starts the next screen from a copy of the intent the first one started, then hands the result
 * back with receiveResult, which makes the list load again.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavan.efm.activity.ContactDetailActivity;
import com.tallavan.efm.activity.OrderStatusActivity;
import com.tallavan.efm.activity.RemindersActivity;
import com.tallavan.efm.activity.RemindersDetailActivity;
import com.tallavan.efm.widget.ListRowAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RemindersOrderTest extends AppTest {
	@Test
	public void completingAReminderReloadsTheListWithoutIt() {
		signIn("dsmith", "Fleet2026");
		RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		ListView list = reminders.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// Position 1 is the second reminder, matching the detail title Reminder 2 of 2.
		list.performItemClick(null, 1, 1);
		Intent request = shadowOf(reminders).getNextStartedActivityForResult().intent;
		RemindersDetailActivity detail = start(RemindersDetailActivity.class, new Intent(request));
		assertEquals("Reminder 2 of 2", ((TextView) detail.findViewById(R.id.titleBar)).getText().toString());
		assertEquals("Report your mileage", ((TextView) detail.findViewById(R.id.subject)).getText().toString());
		detail.findViewById(R.id.buttonCompleted).performClick();
		waitUntil(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// Returning RESULT_OK makes the list reload; the completed reminder is no longer returned,
		// which leaves 1 row.
		shadowOf(reminders).receiveResult(request, Activity.RESULT_OK, null);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Oil change due", ((com.tallavan.efm.model.Reminder) list.getAdapter().getItem(0)).getSubject());
	}

	@Test
	public void noRemindersOrAnErrorShowAnAlertWhoseClosingClosesTheScreen() throws Exception {
		signIn("jdoe", "Truck#42");
		RemindersActivity none = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		waitUntil(() -> alert() != null);
		assertEquals("You have no reminders at this time.", alertMessage());
		// The screen is already finishing right after the button press, without any wait.
		press(alert(), android.app.AlertDialog.BUTTON_POSITIVE);
		assertTrue(none.isFinishing());

		// While withBackendDown runs the block, loading gives the connection error alert.
		// Cancelling that alert, not pressing a button, also closes the screen.
		withBackendDown(() -> {
			RemindersActivity failed = Robolectric.buildActivity(RemindersActivity.class).setup().get();
			waitUntil(() -> alert() != null && alertMessage().startsWith("A connection to the server could not be established"));
			alert().cancel();
			waitUntil(failed::isFinishing);
		});
	}

	@Test
	public void orderStatusShowsTheOrderAndItsLastRowOpensCustomerService() {
		signIn("dsmith", "Fleet2026");
		OrderStatusActivity order = Robolectric.buildActivity(OrderStatusActivity.class).setup().get();
		ListView list = order.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 6);
		ListRowAdapter rows = (ListRowAdapter) list.getAdapter();
		assertEquals("In transit to dealer", rows.get(0).getValue());
		assertEquals("12/01/2026", rows.get(1).getValue());
		assertEquals("U-20871", rows.get(4).getValue());

		// The last of the 6 rows, position 5, starts the contact detail screen with EXTRA_JUST_CSR
		// set to true, and not for a result.
		list.performItemClick(null, 5, 5);
		Intent csr = shadowOf(order).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), csr.getComponent().getClassName());
		assertTrue(csr.getBooleanExtra(ContactDetailActivity.EXTRA_JUST_CSR, false));
	}

	@Test
	public void noOrderShowsTheNoOrdersAlert() {
		signIn("jdoe", "Truck#42");
		Robolectric.buildActivity(OrderStatusActivity.class).setup();
		waitUntil(() -> alert() != null);
		assertEquals("You have no orders at this time.", alertMessage());
	}
}
