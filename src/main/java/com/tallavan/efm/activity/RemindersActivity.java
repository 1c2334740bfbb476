/*
 * Shows the user's reminders in a list and opens a detail screen for a tapped one. The list comes
 * from a REMINDERS request, or from data retained across recreation through onRetainCustomData and
 * getRetainedCustomData, in which case it is not fetched again. A successful detail result
 * triggers a new fetch. An empty list or a failed request ends the activity once its alert closes,
 * and a canceled request ends it at once.
 */
package com.tallavan.efm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.Reminder;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.widget.BaseEfficientAdapter;
import com.google.gson.Gson;

import java.util.List;

public class RemindersActivity extends NetworkActivity
{
	/**
	 * Request code for the detail screen; onActivityResult refetches only for this code with
	 * RESULT_OK.
	 */
	protected static final int ACTIVITY_VIEW_REMINDER = 1;

	private RemindersListAdapter listAdapter;
	private List<Reminder> reminders;

	/**
	 * Passes the tapped reminder as JSON plus a 1-based position and the total count. Tapping the
	 * third of five sends 3 and 5, which the detail screen puts in its title.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			Intent detailIntent = new Intent(RemindersActivity.this, RemindersDetailActivity.class);
			Reminder reminder = listAdapter.get(position);

			String reminderJSON = new Gson().toJson(reminder, Reminder.class);

			detailIntent.putExtra(RemindersDetailActivity.EXTRA_REMINDER, reminderJSON);
			detailIntent.putExtra(RemindersDetailActivity.EXTRA_MESSAGE_NUMBER, position + 1);
			detailIntent.putExtra(RemindersDetailActivity.EXTRA_MESSAGE_COUNT, listAdapter.getCount());

			startActivityForResult(detailIntent, ACTIVITY_VIEW_REMINDER);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders);
		ListView listView = (ListView)findViewById(R.id.listView);

		listAdapter = new RemindersListAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);

		// Check for retained custom data
		reminders = (List<Reminder>)getRetainedCustomData();

		// A null value means nothing was retained, so the list is requested; otherwise the
		// retained reminders are shown without a network call.
		if (reminders == null)
		{
			doInitialRequests();
		}
		else
		{
			listAdapter.updateData(reminders);
		}
	}

	@Override
	public void doInitialRequests()
	{
		// Skips starting a REMINDERS request while the worker already has one pending.
		if (!getWorker().hasPendingRequestOfType(RequestType.REMINDERS))
		{
			getWorker().performRequest(new NetworkRequest(RequestType.REMINDERS));
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		switch (reqCode)
		{
			case ACTIVITY_VIEW_REMINDER:
				if (resCode == Activity.RESULT_OK)
				{
					doInitialRequests();
				}
				break;
			default:
				super.onActivityResult(reqCode, resCode, data);
				break;
		}
	}

	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp)
	{
		switch (req.getRequestType())
		{
			case REMINDERS:
				if (resp.isSuccessful())
				{
					// The response body is cast to a reminder list, and the adapter is updated
					// only when the list has at least one entry.
					reminders = (List<Reminder>)resp.getJSONObject();

					if (reminders.size() > 0)
					{
						listAdapter.updateData(reminders);
					}
					else
					{
						// Alert ids 0 and 1 both end the activity when closed, through
						// onAlertDialogClosed.
						getWorker().showAlertDialog(0, "Reminders", "You have no reminders at this time.");
					}
				}
				else
				{
					getWorker().showAlertDialog(1, "Reminders", NetworkActivityWorker.generateErrorMessage(resp));
				}
				break;
		}
	}

	/**
	 * Closes the screen for any alert, whichever button was pressed.
	 */
	@Override
	public void onAlertDialogClosed(int alertId, int which)
	{
		finish();
	}

	@Override
	public void onRequestCanceled(NetworkRequest req)
	{
		switch (req.getRequestType())
		{
			case REMINDERS:
				finish();
				break;
		}
	}

	/**
	 * Handed back through getRetainedCustomData in onCreate after recreation.
	 */
	@Override
	public List<Reminder> onRetainCustomData()
	{
		return reminders;
	}

	private static class RemindersListAdapter extends BaseEfficientAdapter<Reminder>
	{
		public RemindersListAdapter(Activity context)
		{
			super(context);
		}

		/**
		 * Replaces all rows with the given list and redraws.
		 */
		public void updateData(List<Reminder> reminders)
		{
			rows.clear();
			rows.addAll(reminders);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Reminder reminder = get(position);
			ViewHolder holder;

			// Inflates the row and caches its two text views only for a new row; recycled rows
			// reuse the holder stored in their tag.
			if (convertView == null)
			{
				convertView = layoutInflater.inflate(R.layout.reminders_list_item, null);

				holder = new ViewHolder();
				holder.subjectView = (TextView)convertView.findViewById(R.id.subject);
				holder.messageView = (TextView)convertView.findViewById(R.id.message);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.subjectView.setText(reminder.getSubject());
			holder.messageView.setText(reminder.getMessage());

			return convertView;
		}

		static class ViewHolder
		{
			TextView subjectView;
			TextView messageView;
		}
	}
}
