/*
 * Shows a mileage summary alongside the signed-in user's vehicle and profile details, and opens
 * MileageEntryActivity to add a new reading. onCreate reuses a summary kept by onRetainCustomData,
 * or otherwise sends a MILEAGE_SUMMARY request. The response is stored and passed to the list
 * adapter, which builds fixed label/value rows from the summary and the account's profile. An OK
 * result from the entry screen triggers a fresh request, while an error alert or a cancelled
 * request finishes the activity.
 */
package com.tallavan.efm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.tallavan.efm.R;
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
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRowAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MileageActivity extends NetworkActivity
{
	private MileageSummaryListAdapter listAdapter;
	private MileageSummary mileageSummary;

	protected final static int ACTIVITY_REQUEST_MILEAGE = 1;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mileage);

		ListView listView = (ListView) findViewById(R.id.listView);
		listAdapter = new MileageSummaryListAdapter(this);
		listView.setAdapter(listAdapter);

		View btn = findViewById(R.id.newButton);
		btn.setOnClickListener(newButtonListener);

		// A summary retained from the previous instance avoids a second request.
		mileageSummary = (MileageSummary) getRetainedCustomData();
		if (mileageSummary == null)
			doInitialRequests();
		else
			listAdapter.updateData(mileageSummary);
	}

	private View.OnClickListener newButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(MileageActivity.this, MileageEntryActivity.class);
			// The current summary travels as JSON; it is still null if the first response has not
			// arrived.
			intent.putExtra(MileageEntryActivity.PARAM_MILEAGE_SUMMARY, new Gson().toJson(mileageSummary));
			startActivityForResult(intent, ACTIVITY_REQUEST_MILEAGE);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACTIVITY_REQUEST_MILEAGE:
				// Only a saved entry reloads the summary; a cancelled entry screen leaves the list
				// unchanged.
				if (resultCode == Activity.RESULT_OK)
				{
					doInitialRequests();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void doInitialRequests()
	{
		// Skips sending when a summary request is already in flight.
		if (!getWorker().hasPendingRequestOfType(RequestType.MILEAGE_SUMMARY))
		{
			NetworkRequest req = new NetworkRequest(RequestType.MILEAGE_SUMMARY);
			getWorker().performRequest(req);
		}
	}

	public void onServerResponse(NetworkRequest req, NetworkResponse resp)
	{
		switch (req.getRequestType())
		{
			case MILEAGE_SUMMARY:
				// A 204 reply means no mileage exists, so an empty summary whose fields are zero
				// is shown, which the adapter renders as N/A.
				if (resp.getResponseCode() == 204) // no mileage found
				{
					mileageSummary = new MileageSummary();
					listAdapter.updateData(mileageSummary);
				}
				else if (resp.isSuccessful())
				{
					// The network layer has already parsed the body; the cast assumes a
					// MileageSummary.
					mileageSummary = (MileageSummary) resp.getJSONObject();
					listAdapter.updateData(mileageSummary);
				}
				else
				{
					// Closing this alert finishes the activity through onAlertDialogClosed.
					getWorker().showAlertDialog(0, "Mileage Summary", NetworkActivityWorker.generateErrorMessage(resp));
				}
				break;
		}
	}

	@Override
	public void onAlertDialogClosed(int dialogID, int which)
	{
		// Every dialog close finishes the activity, whatever the dialog id or button.
		finish();
	}

	public void onRequestCanceled(NetworkRequest req)
	{
		switch (req.getRequestType())
		{
			case MILEAGE_SUMMARY:
				finish(); // cancel if they hit cancel on initial request
				break;
		}
	}

	@Override
	public MileageSummary onRetainCustomData()
	{
		return mileageSummary;
	}

	private class MileageSummaryListAdapter extends ListRowAdapter
	{
		public MileageSummaryListAdapter(Activity context)
		{
			super(context, new ArrayList<ListRow>());
		}

		public void updateData(MileageSummary mileageSummary)
		{
			UserAccount ua = getWorker().getUserAccount();
			// Without an account the session is reported invalid and the rows are left untouched.
			if (ua == null)
			{
				getWorker().onInvalidSession(true);
				return;
			}

			UserProfile userProfile = ua.getUserProfile();
			VehicleInfo vehicleInfo = userProfile == null ? null : userProfile.getVehicleInfo();

			// A date of 0 means no mileage was ever reported; amount and average show N/A only
			// when they are 0 and the date is 0, so a real reading of 0 with a date still shows
			// "0".
			boolean isMileageDateNA = mileageSummary.getLastMileageDate() == 0;
			boolean isMileageAmountNA = mileageSummary.getLastMileageAmount() == 0 && isMileageDateNA;
			boolean isAverageDailyMilesNA = mileageSummary.getAverageDailyMiles() == 0 && isMileageDateNA;

			rows.clear();
			rows.add(new ListRow("Last Reported Mileage:", ListRow.Type.TEXT, isMileageAmountNA ? "N/A" : Tools.formatNumber(mileageSummary.getLastMileageAmount())));
			// A 0 date is passed straight to formatDateLocal, unlike the N/A handling of the
			// amounts.
			rows.add(new ListRow("Date Mileage Entered:", ListRow.Type.TEXT, Tools.formatDateLocal(mileageSummary.getLastMileageDate(), false)));
			rows.add(new ListRow("Average Daily Miles", ListRow.Type.TEXT, isAverageDailyMilesNA ? "N/A" : Tools.formatNumber(mileageSummary.getAverageDailyMiles())));
			// Missing vehicle info or profile leaves these values null.
			rows.add(new ListRow("Unit Number:", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getUnitNumber()));
			rows.add(new ListRow("Customer Vehicle ID:", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getVehicleId()));
			rows.add(new ListRow("Current Driver", ListRow.Type.TEXT, userProfile == null ? null : userProfile.getName()));
			rows.add(new ListRow("VIN:", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getVin()));
			rows.add(new ListRow("Year:", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getYear()));
			rows.add(new ListRow("Make", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getMake()));
			rows.add(new ListRow("Model", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getModel()));
			rows.add(new ListRow("Series:", ListRow.Type.TEXT, vehicleInfo == null ? null : vehicleInfo.getSeries()));
			// No vehicle info passes 0L as the date.
			rows.add(new ListRow("Delivery Date:", ListRow.Type.TEXT, Tools.formatDateLocal(vehicleInfo == null ? 0L : vehicleInfo.getDeliveryDate(), false)));
			rows.add(new ListRow("Stop Billing Date:", ListRow.Type.TEXT, Tools.formatDateLocal(vehicleInfo == null ? 0L : vehicleInfo.getStopBillingDate(), false)));
			notifyDataSetChanged();
		}
	}
}
