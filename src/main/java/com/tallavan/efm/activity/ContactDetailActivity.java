/*
 * Fills the contact detail screen in one of three modes chosen from the intent extras: a single
 * phone number, the customer service rep alone, or all three contacts (customer service rep,
 * account manager, account executive). onCreate reads the ContactList from the session's
 * UserAccount, picks a layout, sets it, and then fills views by id. The views must exist in the
 * chosen layout, so setContentView always runs before any lookup. The public static setupContact
 * fills one person's name, email and phone views and is also used by FuelCardActivity. It hands
 * email and phone taps to configureEmailButton and configureCallButton, which call into Tools.
 */
package com.tallavan.efm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.ContactList;
import com.tallavan.efm.model.ContactPerson;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.util.Tools;

public class ContactDetailActivity extends NetworkActivity {

	/**
	 * Intent extra keys shared with callers such as ContactActivity.
	 */
	public static final String EXTRA_CATEGORY = "Category";
	public static final String EXTRA_PHONE = "Phone";
	/**
	 * Boolean extra; when it is absent, getBooleanExtra falls back to false, so the screen is not
	 * limited to the service rep.
	 */
	public static final String EXTRA_JUST_CSR = "JustCSR";
	
	private ContactList contactList;
	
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
		
	        contactList = ua.getContactList();
			
			Intent intent = getIntent();
			String category = intent.getStringExtra(EXTRA_CATEGORY);
			String phone = intent.getStringExtra(EXTRA_PHONE);
			boolean justCSR = intent.getBooleanExtra(EXTRA_JUST_CSR, false);
			
			// Treat an empty phone number as missing
			if ("".equals(phone)) {
				phone = null;
			}
			
			int layout;
			 
			// Layout priority is fixed: the service-rep layout wins, then phone-only, then the
			// full three-contact layout.
			if (justCSR) {
				
				layout = R.layout.contact_detail_csr;
			}
			else if (phone != null) {
				
				layout = R.layout.contact_detail_phone;
			}
			else {
			
				layout = R.layout.contact_detail;
			}
			
			// Every findViewById below depends on ids from this layout, so it must come first.
			setContentView(layout);
			
			TextView categoryView = (TextView)findViewById(R.id.category);
			categoryView.setText(category);
			
			// Phone-only
			if (phone != null) {
				
				TextView phoneNumber = (TextView)findViewById(R.id.contactDetailPhone);
				phoneNumber.setVisibility(TextView.VISIBLE);
				phoneNumber.setText(phone);
				configureCallButton(this, R.id.contactDetailPhone, phone);
			}
			
			// CSR
			else if (justCSR) {
				
				// A null ContactList passes a null contact, which setupContact shows as
				// unavailable because index is 0.
				setupContact(this,
						contactList == null ? null : contactList.getCustomerServiceRep(),
						R.id.contactDetailName1, R.string.contactDetailCustomerServiceName,
						R.id.contactDetailEmail1, R.id.contactDetailPhone1, 0);
			}
			
			// All contacts
			else {
			
				// Index 0 marks the service rep. It is the only slot that shows the unavailable
				// text when its person is missing.
				setupContact(this,
						contactList == null ? null : contactList.getCustomerServiceRep(),
						R.id.contactDetailName1, R.string.contactDetailCustomerServiceName,
						R.id.contactDetailEmail1, R.id.contactDetailPhone1, 0);
				
				// Indices 1 and 2 leave their views as the layout defines them when no person
				// exists.
				setupContact(this,
						contactList == null ? null : contactList.getAccountManager(),
						R.id.contactDetailName2, R.string.contactDetailAccountManagerName,
						R.id.contactDetailEmail2, R.id.contactDetailPhone2, 1);
				
				setupContact(this,
						contactList == null ? null : contactList.getAccountExecutive(),
						R.id.contactDetailName3, R.string.contactDetailAccountExecutiveName,
						R.id.contactDetailEmail3, R.id.contactDetailPhone3, 2);
			}
        }
	}
	
	/**
	 * Fills one contact block. A person counts as absent when the contact is null or has neither a
	 * last name nor a phone. When absent, only index 0 gets a visible message; other indices leave
	 * the views untouched. When present, the name is formatted from nameStringRes. Email and phone
	 * become tappable only if set; otherwise they are blanked.
	 */
	public static void setupContact(
			final Activity cx,
			ContactPerson contact,
			int nameId, int nameStringRes, int emailId, int phoneId,
			int index) {
		
		// In case no person exists
		if (contact == null ||
				(contact.getLastName() == null && contact.getPhone() == null)) {
			
			// Only set the CSR to be unavailable
			if (index == 0) {
				
				TextView tv = (TextView)cx.findViewById(nameId);
				tv.setText(R.string.contactDetailUnavailable);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Converts 8dp to pixels with rounding. For example, density 1.5 gives 8 × 1.5 +
				// 0.5 = 12.5, which truncates to 12.
				int extraPadding = (int)(8 * cx.getResources().getDisplayMetrics().density + 0.5f);
				tv.setPadding(extraPadding, extraPadding, extraPadding, extraPadding);
			}
		}
		
		// In case a contact exists
		else {
			
			// Person name
			TextView name = (TextView)cx.findViewById(nameId);
			// nameStringRes is a format string taking first and last name in that order. A null
			// part becomes an empty string, and the result is parsed as HTML so the resource can
			// carry markup.
			name.setText(Html.fromHtml(cx.getString(
					nameStringRes,
					(contact.getFirstName() == null ? "" : contact.getFirstName()),
					(contact.getLastName() == null ? "" : contact.getLastName())
			)));
			
			// Email
			if (contact.getEmail() != null) {
				configureEmailButton(cx, emailId, contact.getEmail());
			}
			else {
				// Cleared so any placeholder text from the layout does not show when there is no
				// email.
				TextView email = (TextView)cx.findViewById(emailId);
				email.setText("");
			}
			
			// Phone
			if (contact.getPhone() != null) {
				configureCallButton(cx, phoneId, contact.getPhone());
			}
			else {
				// Cleared for the same reason when the contact has no phone.
				TextView phone = (TextView)cx.findViewById(phoneId);
				phone.setText("");
			}
		}
	}
	
	/**
	 * The number is shown as the view's text and captured by the listener, so a tap dials exactly
	 * what is displayed.
	 */
	private static void configureCallButton(final Activity cx, int buttonId, final String telephoneNumber)
	{
		TextView button = (TextView)cx.findViewById(buttonId);

		button.setText(telephoneNumber);
		
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Tools.dialPhone(cx, telephoneNumber);
            }
		});
	}
	
	/**
	 * Same pattern as the call button: shows the address and hands it to Tools.sendEmail when
	 * tapped.
	 */
	private static void configureEmailButton(final Activity cx, int buttonId, final String email)
	{
		TextView button = (TextView)cx.findViewById(buttonId);

		button.setText(email);
		
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Tools.sendEmail(cx, email);
            }
		});
	}
	
	/**
	 * No requests are sent from this screen, so both network callbacks are empty.
	 */
	@Override
	public void onServerResponse(NetworkRequest mRequest, NetworkResponse response) {
	}

	@Override
	public void onRequestCanceled(NetworkRequest req) {
	}
}
