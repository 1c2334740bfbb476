/*
 * Shows the roadside assistance screen with one button that dials the business-hours roadside
 * number from the user's contact list. Without a user account, the session is reported invalid and
 * the screen closes. A missing contact list or number makes the button show an unavailable message
 * instead of dialing.
 */
package com.tallavan.efm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tallavan.efm.R;
import com.tallavan.efm.model.ContactList;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.util.Tools;

public class RoadsideAssistanceActivity extends NetworkActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roadside);

        UserAccount ua = getWorker().getUserAccount();
        if (ua == null)
        {
            getWorker().onInvalidSession(true);
            finish();
        }
        else
        {
            ContactList cl = ua.getContactList();

            // A null contact list passes a null number, which the button handles at click time.
            configureCallButton(R.id.workingHours, cl != null ? cl.getRoadsideBusinessHoursPhone() : null);
        }
    }

    /**
     * The number is captured when the listener is created and checked for null on each click, not
     * here.
     */
    private void configureCallButton(int buttonId, final String telephoneNumber)
    {
        View button = findViewById(buttonId);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (telephoneNumber != null)
                {
                    Tools.dialPhone(RoadsideAssistanceActivity.this, telephoneNumber);
                }
                else
                {
                    Toast.makeText(RoadsideAssistanceActivity.this, R.string.contactDetailUnavailable, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

	/**
	 * This screen makes no requests, so these callbacks do nothing.
	 */
	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp)
	{
	}

	@Override
	public void onRequestCanceled(NetworkRequest req)
	{
	}
}
