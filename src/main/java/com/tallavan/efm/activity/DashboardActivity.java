/*
 * Home screen that wires ten buttons to their feature screens. The settings button goes through
 * the worker's openSettings instead of a plain intent. The Back key logs out: it sends a LOGOUT
 * request, clears the stored user account preference and consumes the key. The screen finishes
 * only when the LOGOUT response or its cancellation arrives, after the shared HTTP client has been
 * reset.
 */
package com.tallavan.efm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.tallavan.efm.R;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.NetworkTask;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;

public class DashboardActivity extends NetworkActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dashboard);
		
		// Setup buttons
		configureButton(R.id.settingsButton, SettingsActivity.class);
		configureButton(R.id.fuelLocatorButton, FuelLocatorActivity.class);
		configureButton(R.id.maintenanceButton, MaintenanceLocatorActivity.class);
		configureButton(R.id.accidentButton, AccidentReportActivity.class);
		configureButton(R.id.remindersButton, RemindersActivity.class);
		configureButton(R.id.roadsideButton, RoadsideAssistanceActivity.class);
		configureButton(R.id.mileageButton, MileageActivity.class);
		configureButton(R.id.fuelCardButton, FuelCardActivity.class);
		configureButton(R.id.contactButton, ContactActivity.class);
		configureButton(R.id.orderStatusButton, OrderStatusActivity.class);
	}
	
	@SuppressWarnings("unchecked")
	private void configureButton(int viewId, final Class<?> activityClass)
	{
		View button = findViewById(viewId);
		
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Settings is opened through the worker with false, not started directly, unlike
				// every other target.
				if (activityClass == SettingsActivity.class) {
					
					getWorker().openSettings(false);
				}
				else {
					
					Intent intent = new Intent(DashboardActivity.this, activityClass);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Handle logout
		boolean handled = false;
		// Back does not close the screen right away; closing waits for the LOGOUT callback below,
		// and the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Send logout request
			getWorker().performRequest(new NetworkRequest(RequestType.LOGOUT));
						
			// Clear preferences
			Tools.getPreferences(this).edit().putString(PARAM_USER_ACCOUNT, null).commit();
			
			// Handled
			handled = true;
		}
		else {
			
			// All other keys keep their default behaviour.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onServerResponse(final NetworkRequest req, NetworkResponse resp) {

		// Finishing happens on success and on cancel alike, so logout always ends on this screen.
		// Resetting the HTTP client first drops any state it held for the old session.
		switch (req.getRequestType()) {
		
		case LOGOUT:
			
			NetworkTask.resetHttpClient();
			this.finish();
			break;

		}
	}
	
	@Override
	public void onRequestCanceled(final NetworkRequest req) {
		
		// Mirrors onServerResponse so a cancelled logout still closes the screen.
		switch (req.getRequestType()) {
		
		case LOGOUT:
			
			NetworkTask.resetHttpClient();
			this.finish();
			break;

		}
	}
}
