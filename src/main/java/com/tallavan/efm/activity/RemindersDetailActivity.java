/*
 * Shows one reminder passed in as JSON and lets the user mark it completed. The title uses the
 * position and count sent by the list screen. Marking it complete sends a REMINDER_COMPLETE
 * request for the reminder's id. Success or a cancellation returns RESULT_OK, so the list screen
 * refetches, while the back key returns RESULT_CANCELED.
 */
package com.tallavan.efm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavan.efm.R;
import com.tallavan.efm.model.Reminder;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.google.gson.Gson;

public class RemindersDetailActivity extends NetworkActivity
{
    public static final String EXTRA_REMINDER = "Reminder";
	public static final String EXTRA_MESSAGE_NUMBER = "MessageNumber";
	public static final String EXTRA_MESSAGE_COUNT = "MessageCount";

	private Button btnCompleted;
    private Reminder reminder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_detail);

		Intent intent = getIntent();
        String reminderJSON = intent.getStringExtra(EXTRA_REMINDER);
        // A JSON parse failure ends the activity with a short message and returns before any view
        // is filled in.
        try
        {
            reminder = new Gson().fromJson(reminderJSON, Reminder.class);
        }
        catch (Exception e)
        {
            finish();
            Toast.makeText(this, "Error loading reminder", Toast.LENGTH_SHORT).show();
            return;
        }
		// Both default to 0 when the extras are absent.
		int messageNumber = intent.getIntExtra(EXTRA_MESSAGE_NUMBER, 0);
		int messageCount = intent.getIntExtra(EXTRA_MESSAGE_COUNT, 0);
		// Formats the position and count into the title string, for example 3 and 5 for the third
		// of five.
		String title = getString(R.string.alertsDetailTitle, messageNumber, messageCount);

		TextView titleView = (TextView)findViewById(R.id.titleBar);
		titleView.setText(title);
		TextView subjectView = (TextView)findViewById(R.id.subject);
		subjectView.setText(reminder.getSubject());
		TextView messageView = (TextView)findViewById(R.id.message);
		messageView.setText(reminder.getMessage());

        btnCompleted = (Button)findViewById(R.id.buttonCompleted);
        btnCompleted.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled while the request runs so it is not sent twice; onServerResponse
                // enables it again.
                btnCompleted.setEnabled(false);

                NetworkRequest req = new NetworkRequest(RequestType.REMINDER_COMPLETE);
                // Fills the reminder id into the request path.
                req.formatPath(reminder.getId());
                getWorker().performRequest(req);
            }
        });
	}

    @Override
    public void onServerResponse(NetworkRequest req, NetworkResponse resp)
    {
        switch (req.getRequestType())
        {
            case REMINDER_COMPLETE:
                // Re-enabled on any response so the user can retry after a failure.
                btnCompleted.setEnabled(true);

                if (resp.isSuccessful())
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    Toast.makeText(this, NetworkActivityWorker.generateErrorMessage(resp), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onRequestCanceled(NetworkRequest req)
    {
        switch (req.getRequestType())
        {
            case REMINDER_COMPLETE:
                // A canceled completion still returns RESULT_OK, so the list screen refetches.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
