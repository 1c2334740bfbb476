/*
 * Edits one other party's details as an eleven-row form and returns them to the calling activity.
 * The caller passes the party as Gson JSON plus an index. The adapter builds its rows from that
 * object on first launch, or from a saved string list after recreation. Submit, the back button
 * and the system back key all call completeForm, which copies rows 0 to 10 back into the object by
 * position and sets RESULT_OK with the JSON and the same index. Delete sets RESULT_CANCELED with
 * only the index. The row order in initializeData, saveState and completeForm must stay the same.
 */
package com.tallavan.efm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tallavan.efm.R;
import com.tallavan.efm.model.OtherParty;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.widget.FakeListView;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRowAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class OtherPartyEntryActivity extends NetworkActivity
{
	/**
	 * Intent extra key for the party as JSON, used both in the launching intent and in the result.
	 */
	protected static final String PARAM_OTHER_PARTY = "paramOtherParty";
	/**
	 * Extra key for the caller's index, which is echoed back unchanged in every result and
	 * defaults to -1 when absent.
	 */
	protected static final String PARAM_INDEX = "paramIndex";

	/**
	 * Bundle keys that onSaveInstanceState writes and setupListView reads to rebuild the row
	 * values and the focused field after recreation.
	 */
	private static final String STATE_DATAVALUES = "dataValues";
	private static final String STATE_FOCUS_INDEX = "focusIndex";
	private static final String STATE_FOCUS_VIEW = "focusedView";

	private FakeListView listView;
	/**
	 * Created in setupListView and null until then, so onSaveInstanceState checks it before
	 * saving.
	 */
	private OtherPartyAdapter mAdapter = null;
	private OtherParty otherParty;

	private Button btnSubmit, btnBack, btnDelete;

	/**
	 * Shared by the submit and back buttons; the result is set before finish so that it is the one
	 * returned to the caller.
	 */
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			completeForm();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_party);

		btnSubmit = (Button) findViewById(R.id.submitButton);
		btnSubmit.setOnClickListener(submitButtonListener);
		btnBack = (Button) findViewById(R.id.backButton);
		btnBack.setOnClickListener(submitButtonListener);
        btnDelete = (Button) findViewById(R.id.deleteButton);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent();
                // Only the index goes back with RESULT_CANCELED, with no party JSON.
                i.putExtra(PARAM_INDEX, getIntent().getIntExtra(PARAM_INDEX, -1));
                setResult(RESULT_CANCELED, i);
                finish();
            }
        });

		// Expects PARAM_OTHER_PARTY in the extras. The party is rebuilt on every creation,
		// including recreation, so later code can always read it.
		otherParty = new Gson().fromJson(getIntent().getExtras().getString(PARAM_OTHER_PARTY), OtherParty.class);

		// After recreation the list is built in onRestoreInstanceState instead, which runs after
		// onCreate and receives the saved row values.
		if (savedInstanceState == null)
		{
			setupListView(savedInstanceState);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		if (inState != null)
		{
			setupListView(inState);
		}
	}

	@Override
	public void onBackPressed() {
		completeForm();
		super.onBackPressed();
	}

	/**
	 * Reads rows by fixed position, so indexes 0 to 10 must match the order in which
	 * initializeData adds them; for example, index 5 is the Zip Code row. Each value is cast to
	 * String.
	 */
	private void completeForm() {
		Intent i = new Intent();

		otherParty.setName((String) mAdapter.get(0).getValue());
		otherParty.setPhone((String) mAdapter.get(1).getValue());
		otherParty.setStreetAddress((String) mAdapter.get(2).getValue());
		otherParty.setCity((String) mAdapter.get(3).getValue());
		otherParty.setState((String) mAdapter.get(4).getValue());
		otherParty.setZip((String) mAdapter.get(5).getValue());
		otherParty.setVehicleType((String) mAdapter.get(6).getValue());
		otherParty.setLicensePlate((String) mAdapter.get(7).getValue());
		otherParty.setInsuranceCompany((String) mAdapter.get(8).getValue());
		otherParty.setInsurancePolicy((String) mAdapter.get(9).getValue());
		otherParty.setInsurancePhone((String) mAdapter.get(10).getValue());

		i.putExtra(PARAM_OTHER_PARTY, new Gson().toJson(otherParty));
		i.putExtra(PARAM_INDEX, getIntent().getIntExtra(PARAM_INDEX, -1));
		setResult(RESULT_OK, i);
	}

	/**
	 * Builds a fresh adapter on each call. With a null bundle the rows come from otherParty;
	 * otherwise they come from the saved values.
	 */
	private void setupListView(Bundle savedInstanceState)
	{
		listView = (FakeListView)findViewById(R.id.listView);
		mAdapter = new OtherPartyAdapter(savedInstanceState);
		listView.setAdapter(mAdapter);

		// Restore focus state
		if (savedInstanceState != null)
		{
			// -1 means no focused row was saved, so focus is left alone.
			int focusIndex = savedInstanceState.getInt(STATE_FOCUS_INDEX, -1);
			int focusView = savedInstanceState.getInt(STATE_FOCUS_VIEW);

			if (focusIndex >= 0)
			{
				focusFormItem(focusIndex, focusView);
			}
		}
	}

	private void focusFormItem(int focusIndex, int focusView)
	{
		// focusIndex is a child position in listView as recorded by onSaveInstanceState, and
		// focusView is a view id inside that child.
		View v = listView.getChildAt(focusIndex).findViewById(focusView);
		if (v != null)
		{
			v.requestFocus();
		}
	}

	/**
	 * Every index maps to the single list on this screen.
	 */
	@Override
	protected FakeListView getFakeListView(int index)
	{
		return listView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mAdapter != null)
		{
			mAdapter.saveState(outState);
		}

		// Find the child view that has focus
		try
		{
			// Records the focused view only when its direct parent is one of listView's children,
			// storing that child's position and the view's id; a view nested deeper is not
			// matched.
			View v = getCurrentFocus();
			if (v != null)
			{
				for (int j = 0; j < listView.getChildCount(); j++)
				{
					if (listView.getChildAt(j) instanceof ViewGroup)
					{
						ViewGroup vg = (ViewGroup)listView.getChildAt(j);
						if (v.getParent() == vg)
						{
							outState.putInt(STATE_FOCUS_INDEX, j);
							outState.putInt(STATE_FOCUS_VIEW, v.getId());
						}
					}
				}
			}
		}
		catch (NullPointerException ex)
		{
			// Fail silently
		}
	}

	/**
	 * This screen makes no requests, so responses and cancellations are ignored.
	 */
	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp)
	{
	}

	@Override
	public void onRequestCanceled(NetworkRequest req)
	{
	}

	class OtherPartyAdapter extends ListRowAdapter
	{
		/**
		 * Holds the eleven rows in fixed order; updateData copies them into the base adapter's
		 * rows.
		 */
		private List<ListRow> mData = new ArrayList<ListRow>();

		public OtherPartyAdapter(Bundle inState)
		{
			super(OtherPartyEntryActivity.this);
			initializeData(inState);
		}

		@SuppressWarnings("ConstantConditions")
		private void initializeData(Bundle inState) {
			int index = 0;
			// With a bundle, every value comes from the saved list in order; without one, each
			// comes from the party's getter.
			boolean loading = inState != null;
			List<String> values = null;
			if (loading) {
				values = inState.getStringArrayList(STATE_DATAVALUES);
			}

			mData.add(new ListRow("Name", ListRow.Type.EDIT_PROPER, loading ? values.get(index++) : otherParty.getName()));
			mData.add(new ListRow("Phone", ListRow.Type.EDIT_PHONE, loading ? values.get(index++) : otherParty.getPhone()));
			mData.add(new ListRow("Street Address", ListRow.Type.EDIT_PROPER, loading ? values.get(index++) : otherParty.getStreetAddress()));
			mData.add(new ListRow("City", ListRow.Type.EDIT_PROPER, loading ? values.get(index++) : otherParty.getCity()));
			mData.add(new ListRow("State", ListRow.Type.EDIT_PROPER, loading ? values.get(index++) : otherParty.getState()));
			mData.add(new ListRow("Zip Code", ListRow.Type.EDIT_INT, loading ? values.get(index++) : otherParty.getZip()));
			mData.add(new ListRow("Vehicle Type|Year Make Model", ListRow.Type.EDIT, loading ? values.get(index++) : otherParty.getVehicleType()));
			mData.add(new ListRow("License Plate #", ListRow.Type.EDIT, loading ? values.get(index++) : otherParty.getLicensePlate()));
			mData.add(new ListRow("Insurance Company", ListRow.Type.EDIT, loading ? values.get(index++) : otherParty.getInsuranceCompany()));
			mData.add(new ListRow("Insurance Policy #", ListRow.Type.EDIT, loading ? values.get(index++) : otherParty.getInsurancePolicy()));
			// The last row reads values.get(index) without incrementing, which takes position 10.
			mData.add(new ListRow("Insurance Phone #", ListRow.Type.EDIT_PHONE, loading ? values.get(index) : otherParty.getInsurancePhone()));

			updateData();
		}

		public void saveState(Bundle outState)
		{
			// Saves getValueAsString of each row in row order, so initializeData can read the
			// values back by the same positions.
			int count = mData.size();
			ArrayList<String> values = new ArrayList<String>(count);
			for (int i = 0; i < count; i++)
			{
				values.add(mData.get(i).getValueAsString());
			}
			outState.putStringArrayList(STATE_DATAVALUES, values);
		}

		private void updateData()
		{
			// Replaces the displayed rows with mData and tells the list to redraw.
			rows.clear();
			rows.addAll(mData);
			notifyDataSetChanged();
		}
	}
}
