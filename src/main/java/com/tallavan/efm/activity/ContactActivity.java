/*
 * Shows a list of contact categories and opens ContactDetailActivity for the one tapped. Category
 * labels come from a string-array resource through ContactListAdapter. The value sent as the phone
 * extra comes from the session's ContactList at the same position, so the resource order and the
 * ContactList index order must line up. A signed-in UserAccount is required: without one the
 * worker is told the session is invalid and the screen finishes. Network callbacks are not used
 * here.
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
import com.tallavan.efm.model.ContactList;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.widget.BaseEfficientAdapter;

public class ContactActivity extends NetworkActivity {

	private ContactList contactList;
	/**
	 * Holds the category strings in resource order; its positions are the ones the click listener
	 * maps onto ContactList indices.
	 */
	private ContactListAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact);
		
		ListView listView = (ListView)findViewById(R.id.listView);
		
		listAdapter = new ContactListAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
		
        // Load user's accounts
        UserAccount ua = getWorker().getUserAccount();
        // With no account there is no ContactList to show, so the user is sent back through the
        // worker's invalid-session handling.
        if (ua == null) {
        
        	// Session is invalid
        	getWorker().onInvalidSession(true);
        	this.finish();
        }
        else {
        
        	// Save account info
        	contactList = ua.getContactList();
        }
	}
	
	/**
	 * Builds the detail intent from the tapped row: the category label from the adapter and the
	 * matching ContactList entry by the same position.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(final AdapterView<?> parent, View v, final int position, final long id)
        {
            Intent actIntent = new Intent(ContactActivity.this, ContactDetailActivity.class);
            String category = listAdapter.get(position);
            actIntent.putExtra(ContactDetailActivity.EXTRA_CATEGORY, category);
            // ContactDetailActivity reads this back as a string, and it treats an empty or absent
            // value as no phone, which selects its full contact layout.
            actIntent.putExtra(ContactDetailActivity.EXTRA_PHONE, contactList.getContactByIndex(position));
            startActivity(actIntent);
        }
    };
	
	/**
	 * Backs the list with plain category strings, one TextView row per entry.
	 */
	private static class ContactListAdapter extends BaseEfficientAdapter<String> {

        @SuppressWarnings("unchecked")
		public ContactListAdapter(Activity context)
        {
            super(context);
            
            // Each array entry becomes one row in the order the resource lists them.
            String[] categories = context.getResources().getStringArray(R.array.contactCategories);
            for (String category : categories) {
            	rows.add(category);
            }
        }

        public View getView(final int position, View convertView, final ViewGroup parent)
        {
          	TextView textView;
           	// Inflates a new row only when the list has no recycled view to reuse; otherwise the
           	// recycled TextView is relabelled.
           	if (convertView == null) {
           		textView = (TextView)layoutInflater.inflate(R.layout.contact_list_item, null); 
           	}
           	else {
           		textView = (TextView)convertView;
           	}
           	
           	String category = get(position);
           	textView.setText(category);
            return textView;
        }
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
