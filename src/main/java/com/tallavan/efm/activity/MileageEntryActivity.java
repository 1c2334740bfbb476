/*
 * Collects a new odometer reading and submits it to the server as a MILEAGE_ENTRY request. The
 * intent carries the last mileage summary as JSON. The inner adapter builds a fixed list of form
 * rows from that summary and the user account. Submitting reads rows by position, runs three
 * client-side checks, and sends the request. The button stays disabled until a response or cancel
 * arrives. Row values and the focused field are saved to the Bundle and restored on recreation.
 * The rows are built in onCreate for a fresh start or in onRestoreInstanceState after recreation,
 * never both.
 */
package com.tallavan.efm.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.MileageEntry;
import com.tallavan.efm.model.MileageSummary;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.model.UserProfile;
import com.tallavan.efm.model.VehicleInfo;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.FakeListView;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRow.Type;
import com.tallavan.efm.widget.ListRowAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MileageEntryActivity extends NetworkActivity {

	protected static final String PARAM_MILEAGE_SUMMARY = "paramMileageSummary";

	private static final String STATE_DATAVALUES = "dataValues";

	private static final String STATE_FOCUS_INDEX = "focusIndex";

	private static final String STATE_FOCUS_VIEW = "focusedView";

	/**
	 * Each constant's ordinal is passed to the worker as the alert id, and onAlertDialogClosed
	 * matches OUT_OF_ORDER by ordinal, so reordering the constants changes the ids.
	 */
	private enum Alert {
		FUTURE_DATE, MILES_10000, OUT_OF_ORDER, SERVER_ERROR
	}

	private Button btnSubmit;
	private FakeListView listView;
	private MileageSummary mileageSummary;
	private MileageEntryAdapter mAdapter = null;

	private final View.OnClickListener submitButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitMileageEntry(true);
		}
	};

	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper; used
	 * to finish the screen after a successful response.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mileage_entry);
		btnSubmit = (Button) findViewById(R.id.submitButton);
		btnSubmit.setOnClickListener(submitButtonListener);
		// Later code reads mileageSummary without a null check, so the caller must always supply
		// PARAM_MILEAGE_SUMMARY.
		mileageSummary = new Gson().fromJson(getIntent()
				.getExtras().getString(PARAM_MILEAGE_SUMMARY),
				MileageSummary.class);
		// After recreation the list is built in onRestoreInstanceState instead, so the adapter is
		// created once and from the saved values.
		if (savedInstanceState == null) {
			setupListView(savedInstanceState);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		if (inState != null) {
			setupListView(inState);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * With a null Bundle the rows get default values; with a saved Bundle they get the saved
	 * values, and the saved focus is reapplied.
	 */
	private void setupListView(Bundle savedInstanceState) {
		listView = (FakeListView) findViewById(R.id.listView);

		mAdapter = new MileageEntryAdapter(savedInstanceState);
		listView.setAdapter(mAdapter);

		if (savedInstanceState != null) {
			// -1 marks that no focused field was saved.
			int focusIndex = savedInstanceState.getInt(STATE_FOCUS_INDEX, -1);
			int focusView = savedInstanceState.getInt(STATE_FOCUS_VIEW);

			if (focusIndex >= 0)
				focusFormItem(focusIndex, focusView);
		}
	}

	private void focusFormItem(int focusIndex, int focusView) {
		View itemView = listView.getChildAt(focusIndex);
		View v = itemView.findViewById(focusView);
		if (v != null) {
			v.requestFocus();
		}
	}

	@Override
	protected FakeListView getFakeListView(int index) {
		return listView;
	}

	/**
	 * Row values are saved first, so a failure in the focus lookup below cannot lose them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mAdapter != null) {
			mAdapter.saveState(outState);
		}
		try {
			View v = getCurrentFocus();
			if (v != null) {
				ViewGroup vg;
				// Only a focused view whose direct parent is a row of the list is recorded; a view
				// nested deeper inside a row is not.
				for (int j = 0; j < listView.getChildCount(); j++) {
					if (listView.getChildAt(j) instanceof ViewGroup) {
						vg = (ViewGroup) listView.getChildAt(j);
						if (v.getParent() == vg) {
							outState.putInt(STATE_FOCUS_INDEX, j);
							outState.putInt(STATE_FOCUS_VIEW, v.getId());
						}
					}
				}
			}
		} catch (NullPointerException ex) {
			// ignore
		}
	}

	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		// A success needs the body to parse as the boolean true, so a 2xx response with any other
		// text falls through to the error alerts. A 409 shows the server's own text, and other
		// failures show a generated message.
		switch (req.getRequestType()) {
		case MILEAGE_ENTRY:
			btnSubmit.setEnabled(true);
			if (resp.isSuccessful()
					&& resp.getResponseText() != null
					&& Boolean.parseBoolean(resp.getResponseText())) {
				// Posting defers setResult and finish until the current callback has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			else if (resp.getResponseCode() == 409) {
				getWorker().showAlertDialog(Alert.SERVER_ERROR.ordinal(),
						"Submission Error", resp.getResponseText());
			} else {
				getWorker().showAlertDialog(Alert.SERVER_ERROR.ordinal(),
						"Submission Error",
						NetworkActivityWorker.generateErrorMessage(resp));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rows 3, 6, 8 and 10 are read by position and must match the row order built in
	 * initializeData. With showWarnings false, all checks are skipped. The checks run in order,
	 * and the first one that fails shows its dialog and stops the submission.
	 */
	protected void submitMileageEntry(boolean showWarnings) {
		NetworkRequest request;

		MileageEntry entry = new MileageEntry();
		long date = (Long) mAdapter.get(3).getValue();
		entry.setEffectiveDate(date);
		entry.setCurrentReading(Tools.parseInt((String) mAdapter.get(6)
				.getValue()));
		entry.setPersonalMiles(Tools.parseInt((String) mAdapter.get(8)
				.getValue()));
		entry.setNotes((String) mAdapter.get(10).getValue());

		if (showWarnings) {
			long currentTime = new Date().getTime();
			// Allows one hour of slack: with the clock at 12:00, an effective time of 12:59 passes
			// and 13:01 is rejected.
			if ((entry.getEffectiveDate() - (1 * 60 * 60 * 1000)) > (new Date())
					.getTime()) {

				getWorker().showAlertDialog(
						Alert.FUTURE_DATE.ordinal(),
						"Mileage Entry",
						String.format(
								"The effective date that you chose, %s, is in the future. Please enter a valid date.",
								Tools.formatDateLocal(
										entry.getEffectiveDate(), false)));
				return;
			}

			// Applies only when the new date falls within 0 to 31 days after the last entry.
			// Example: last reading 50,000 on day 0; a reading of 60,500 on day 10 is blocked, but
			// the same reading on day 31 passes.
			if (entry.getCurrentReading()
					- mileageSummary.getLastMileageAmount() > 10000
					&& entry.getEffectiveDate()
							- mileageSummary.getLastMileageDate() < (31L * 24 * 60 * 60 * 1000)
					&& entry.getEffectiveDate()
							- mileageSummary.getLastMileageDate() >= 0) {
				getWorker()
						.showAlertDialog(
								Alert.MILES_10000.ordinal(),
								"Mileage Entry",
								String.format(
										"You cannot exceed 10,000 miles above your previous mileage entry of %s in a single mileage entry within the 31 days following %s.",
										Tools.formatNumber(mileageSummary
												.getLastMileageAmount()),
										Tools.formatDateLocal(
												mileageSummary
														.getLastMileageDate(),
												false)));
				return;
			}

			if (entry.getCurrentReading() < mileageSummary
					.getLastMileageAmount()) {
				// Choosing Submit reaches onAlertDialogClosed with BUTTON_POSITIVE, which
				// resubmits without warnings.
				getWorker().showAlertDialogYesNo(
						Alert.OUT_OF_ORDER.ordinal(),
						"Mileage Entry",
						String.format(
								"The mileage that you entered, %s, appears to be lower than the previously entered mileage, %s. Are you sure?",
								Tools.formatNumber(entry.getCurrentReading()),
								Tools.formatNumber(mileageSummary
										.getLastMileageAmount())), "Submit",
						"Cancel");
				return;
			}

		}

		// Send data to server
		request = new NetworkRequest(RequestType.MILEAGE_ENTRY, entry);
		// Disabling blocks duplicate submissions; onServerResponse or onRequestCanceled enables
		// the button again.
		btnSubmit.setEnabled(false);
		getWorker().performRequest(request);
	}

	@Override
	public void onAlertDialogClosed(int alertId, int which) {
		// Only a confirmed OUT_OF_ORDER alert resubmits; every other alert just closes.
		if ((alertId == Alert.OUT_OF_ORDER.ordinal()) && (which == Dialog.BUTTON_POSITIVE)) {
			submitMileageEntry(false);
		}
	}

	@Override
	public void onRequestCanceled(NetworkRequest req) {
		switch (req.getRequestType()) {
		case MILEAGE_ENTRY:
			btnSubmit.setEnabled(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the form rows in mData and copies them into the inherited rows list for display.
	 */
	class MileageEntryAdapter extends ListRowAdapter {

		/*
		 * ---------------------------------------------------------------------
		 * Members
		 * ---------------------------------------------------------------------
		 */

		private List<ListRow> mData = new ArrayList<ListRow>();

		/*
		 * ---------------------------------------------------------------------
		 * Constructors
		 * ---------------------------------------------------------------------
		 */

		public MileageEntryAdapter(Bundle inState) {
			super(MileageEntryActivity.this);
			initializeData(inState);
		}

		/**
		 * Fills the rows, from the saved state if there is one.
		 */
		private void initializeData(Bundle inState) {
			// index walks the saved strings in the same order that saveState wrote them.
			int index = 0;
			boolean loading = inState != null;
			ArrayList<String> values = null;
			if (loading) {
				values = inState.getStringArrayList(STATE_DATAVALUES);
			}
			UserAccount userAccount = getWorker().getUserAccount();
			// Without an account the session is treated as invalid; mData stays empty and
			// updateData is not called.
			if (userAccount == null) {
				getWorker().onInvalidSession(true);
				return;
			}
			UserProfile user = userAccount.getUserProfile();
			VehicleInfo vehicle = (user == null) ? null : user
					.getVehicleInfo();

			// Row positions are used by index elsewhere, so the order
			// here must not change.

			mData.add(new ListRow("Unit Number", Type.TEXT, loading ? values
					.get(index++) : (vehicle == null ? null : vehicle
							.getUnitNumber())));
			mData.add(new ListRow("Current Driver", Type.TEXT,
					loading ? values.get(index++) : (user == null ? null : user
							.getName())));
			mData.add(new ListRow("Vehicle", Type.TEXT, loading ? values
					.get(index++) : (vehicle == null ? null : vehicle
							.getYearMakeModel())));
			// The restored value is parsed with Long.parseLong, so the saved string for this row
			// must be a plain number.
			mData.add(new ListRow("Effective Date", Type.INPUT_DATE,
					loading ? Long.parseLong(values.get(index++)) : (new Date()).getTime()));
			mData.add(new ListRow(getString(R.string.mileageEntryOdometerHeader),
					Type.HEADER, null));
			// The header's saved value is skipped
			index++;
			mData.add(new ListRow("Previous Reading", Type.TEXT,
					loading ? values.get(index++) : Tools
							.formatNumber(mileageSummary
									.getLastMileageAmount())));
			mData.add(new ListRow("Current Reading", Type.EDIT_INT,
					loading ? values.get(index++) : ""));
			mData.add(new ListRow("Miles Driven", Type.TEXT,
					loading ? values.get(index++) : "0"));
			mData.add(new ListRow("Personal Miles", Type.EDIT_INT,
					loading ? values.get(index++) : ""));
			mData.add(new ListRow("Business Miles", Type.TEXT,
					loading ? values.get(index++) : "0"));
			mData.add(new ListRow("Notes", Type.MORE_INPUT,
					loading ? values.get(index++) : ""));

			updateData();
		}

		@Override
		protected void onListChildChanged(int position, View child) {
			super.onListChildChanged(position, child);
			// Recomputes the derived rows whenever Current Reading or Personal Miles changes.
			// Example: previous reading 50,000, current 50,250 and personal 40 give 250 driven and
			// 210 business; a current reading of 49,900 gives 0 for both. The model value and the
			// visible text of rows 7 and 9 are both updated.
			if (child instanceof EditText && (position == 6 || position == 8)) {
				int prev = mileageSummary.getLastMileageAmount();
				int cur = Tools.parseInt(mData.get(6).getValueAsString());
				int driven = Math.max(0, cur - prev);
				mData.get(7).setValue("" + driven);
				TextView miles = (TextView) listView.getChildAt(7)
						.findViewById(R.id.rowValue);
				miles.setText("" + driven);
				int personal = Tools.parseInt(mData.get(8).getValueAsString());
				int business = Math.max(0, driven - personal);
				mData.get(9).setValue("" + business);
				miles = (TextView) listView.getChildAt(9).findViewById(
						R.id.rowValue);
				miles.setText("" + business);
			}
		}

		/**
		 * Writes one string per row, including the header, so the positions line up with
		 * initializeData's restore sequence.
		 */
		public void saveState(Bundle outState) {
			int count = mData.size();
			ArrayList<String> values = new ArrayList<String>(count);
			for (int i = 0; i < count; i++) {
				values.add(mData.get(i).getValueAsString());
			}
			outState.putStringArrayList(STATE_DATAVALUES, values);
		}

		/**
		 * Replaces the displayed rows with mData and redraws the list.
		 */
		private void updateData() {
			rows.clear();
			rows.addAll(mData);

			notifyDataSetChanged();
		}

	}
}
