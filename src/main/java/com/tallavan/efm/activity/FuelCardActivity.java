/*
 * Shows the fuel card screen in one of two layouts depending on whether the account is enrolled.
 * Enrolled accounts show their primary fleet contact and others show the customer service rep,
 * both filled through ContactDetailActivity.setupContact. A signed-in UserAccount is required;
 * without one the session is reported invalid and the screen finishes.
 */
package com.tallavan.efm.activity;

import android.os.Bundle;

import com.tallavan.efm.R;
import com.tallavan.efm.model.FuelCardProgram;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;

public class FuelCardActivity extends NetworkActivity {

	/**
	 * Set from the session's UserAccount in onCreate; it holds enrolment state and the fleet
	 * contact.
	 */
	FuelCardProgram fuelCard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // Load user's accounts
        UserAccount ua = getWorker().getUserAccount();
        if (ua == null) {
        
        	// Session is invalid
        	getWorker().onInvalidSession(true);
        	this.finish();
        }
        else {
		
	        fuelCard = ua.getFuelCardProgram();
	        
	        // Set layout based on enrolled status
	        setContentView(fuelCard.isEnrolled() ? R.layout.fuel_card_wex_yes : R.layout.fuel_card_wex_no);
	        
	        // Index 0 makes setupContact show the unavailable message when the chosen contact is
	        // missing. The ids match names shared by both fuel card layouts.
	        ContactDetailActivity.setupContact(
					this,
					fuelCard.isEnrolled() ? fuelCard.getPrimaryFleetContact() : ua.getContactList().getCustomerServiceRep(),
					R.id.contactDetailName, R.string.fuelCardContactDetailName,
					R.id.contactDetailEmail, R.id.contactDetailPhone, 0);
        }
    }
	
	@Override
	public void onServerResponse(NetworkRequest mRequest, NetworkResponse response) {
	}

	@Override
	public void onRequestCanceled(NetworkRequest req) {
	}
}
