/*
 * Finds the device's current location and lets the user pick a search radius, then opens
 * MaintenanceResultsActivity with the radius, address and coordinates. Location updates start in
 * onResume and stop in onPause, and also on the first fix. That fix is reverse-geocoded, and the
 * reply clears the progress and enables submit. The last spinner slot is a custom distance:
 * picking it opens a number dialog, and the typed value goes into chosenRadius. The adapter then
 * shows that value as the slot's label. chosenRadius survives activity re-creation through the
 * saved state.
 */
package com.tallavan.efm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavan.efm.R;
import com.tallavan.efm.location.LocationWorker;
import com.tallavan.efm.location.ReverseGeocoder;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.widget.CustomSpinner;

public class MaintenanceLocatorActivity extends NetworkActivity {
	/**
	 * Marks the custom slot in RADIUS_CHOICES. It is never stored as a radius, because only
	 * positive values reach chosenRadius.
	 */
	private static final int CUSTOM = -1;
	/**
	 * Caps a typed distance: entering 400 gives 250.
	 */
	protected static final int MAX_RADIUS = 250;
	
	/**
	 * The only dialog id this class builds itself; other ids go to the superclass.
	 */
	private static final int DIALOG_INPUT = 8000000;
	
	private static final String STATE_CHOSEN_RADIUS = "stateChosenRadius";
	
	private Location location = null;
	private String locAddr = null;
	/**
	 * RADIUS_CHOICES is static and already set up when this runs, so the radius starts at 5. It
	 * always holds the last concrete radius, whether preset or custom.
	 */
	private int chosenRadius = RADIUS_CHOICES[0];
	
	private View submitButton;
	private TextView maintenanceLocationValue;
	private CustomSpinner spinner;
	private ArrayAdapter<CharSequence> adapter;
	
	/**
	 * Spinner positions index this array, so it must line up with the maintenanceRadiusOptions
	 * resource. CUSTOM must stay last, because length - 1 is checked as the custom slot.
	 */
	private static int[] RADIUS_CHOICES = new int[] {
		5,
		10,
		25,
		50,
		CUSTOM
	};
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.maintenance);
		
		// Setup the spinner
		spinner = (CustomSpinner)findViewById(R.id.radiusSelector);
		CharSequence[] strings = getResources().getTextArray(R.array.maintenanceRadiusOptions);
		adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, strings) {
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View v = super.getDropDownView(position, convertView, parent);
					// The drop-down list labels the custom slot "Custom", while the closed spinner
					// shows the value from getItem.
					if (position == RADIUS_CHOICES.length - 1) {
						((TextView)v).setText("Custom");
					}
					return v;
			}
			
			@Override
			public CharSequence getItem(int position) {
				if (position == RADIUS_CHOICES.length - 1) {
					// Example: chosenRadius 1 gives "1 mile" and 30 gives "30 miles". After a
					// preset is picked, this label shows that preset too.
					return "" + chosenRadius + (chosenRadius == 1 ? " mile" : " miles");
				} else {
					return super.getItem(position);
				}
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);	
		
		if (icicle != null) {
			int savedRadius = icicle.getInt(STATE_CHOSEN_RADIUS);
			// getInt returns 0 for a missing key, so only a positive saved value replaces the
			// default.
			if (savedRadius > 0) {
				chosenRadius = savedRadius;
			}
		}
		
		spinner.setOnSpinnerChangedListener(new CustomSpinner.OnSpinnerChangedListener() {
			@Override
			public void onSpinnerChanged(AdapterView<?> parent) {
				int position = (parent == null ? 0 : parent.getSelectedItemPosition());
				// A null parent counts as position 0, and an out-of-range position falls back to
				// the first choice.
				int radius = (position >= 0 && position < RADIUS_CHOICES.length ? RADIUS_CHOICES[position] : RADIUS_CHOICES[0]);
				if (radius == CUSTOM && spinner.canShowDialog()) {
					// The dialog opens from a posted runnable, so it shows after the current
					// selection event. Every way of closing it sets canShowDialog back to false.
					spinner.post(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_INPUT);
						}
					});
				} else if (radius != CUSTOM) {
					// Presets are stored right away; choosing CUSTOM keeps the previous value
					// until the dialog sets one.
					chosenRadius = radius;
				}
			}
		});
		
		// Setup the submit button and the location label
		submitButton = findViewById(R.id.submitButton);
		submitButton.setOnClickListener(submitButtonListener);
		// Stays disabled until the reverse-geocode reply has set the address.
		submitButton.setEnabled(false);
		
		maintenanceLocationValue = (TextView)findViewById(R.id.maintenanceLocationValue);
		maintenanceLocationValue.setText("Searching...");
		// Progress id 0 is the location wait; canceling it ends the activity (see
		// onCustomProgressCanceled).
		getWorker().startCustomProgress(0, "Determining current location...");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocationWorker.getInstance(this).startLocationListening(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocationWorker.getInstance(this).stopLocationListening(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		
		icicle.putInt(STATE_CHOSEN_RADIUS, chosenRadius);
	}
	
	@Override
	public void onCustomProgressCanceled(int progressId) {
		if (progressId == 0) {
			finish();
		}
	}
	
	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		// Do nothing
	}
	
	@Override
	public void onRequestCanceled(NetworkRequest req) {
		// Do nothing		
	}
	
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MaintenanceLocatorActivity.this, MaintenanceResultsActivity.class);
			if (location == null) {
				Toast.makeText(MaintenanceLocatorActivity.this, "Unable to search as your location cannot be determined.", Toast.LENGTH_LONG).show();	
			} else {
				Spinner spinner = (Spinner)findViewById(R.id.radiusSelector);
				int position = (spinner == null ? 0 : spinner.getSelectedItemPosition());
				int radius = (position >= 0 && position < RADIUS_CHOICES.length ? RADIUS_CHOICES[position] : RADIUS_CHOICES[0]);
				// The same position-to-radius mapping as the spinner listener, with CUSTOM swapped
				// for chosenRadius.
				intent.putExtra(MaintenanceResultsActivity.PARAM_RADIUS, radius == CUSTOM ? chosenRadius : radius);
				intent.putExtra(MaintenanceResultsActivity.PARAM_ADDR_START, locAddr);
				intent.putExtra(MaintenanceResultsActivity.PARAM_LAT_START, location.getLatitude());
				intent.putExtra(MaintenanceResultsActivity.PARAM_LNG_START, location.getLongitude());
				startActivity(intent);			
			}
		}
	};
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		
		// Only the first fix is used. Listening stops right away, and the non-null field makes
		// later callbacks skip this block.
		if (this.location == null) {
			this.location = location;
			LocationWorker.getInstance(this).stopLocationListening(this);
			
			ReverseGeocoder.reverseGeocode(this, location, new ReverseGeocoder.ReverseGeocodeListener() {
				@Override
				public void onAddressObtained(String addr) {
					// An empty or null address becomes a placeholder, so the label is never blank.
					if (TextUtils.isEmpty(addr)) {
						addr = "Unknown Address";
					}
					getWorker().clearCustomProgress(0);
					locAddr = addr;
					maintenanceLocationValue.setText(addr);
					submitButton.setEnabled(true);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		Dialog dlg;
		if (id != DIALOG_INPUT) {
			dlg = super.onCreateDialog(id, bundle);
		} else {
			final EditText edit;
			
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Custom Distance");
			bldr.setMessage("Enter the maximum distance in which to search for maintenance locations:");
			
			LinearLayout ll = new LinearLayout(this);
			// Converts 8 dp to pixels: at density 2.0 this is 16 px.
			int padding = Math.round(8 * getResources().getDisplayMetrics().density);
			ll.setPadding(padding, padding, padding, padding);
			
			edit = new EditText(this);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			ll.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			bldr.setView(ll);
			bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Parse the entered number, capped at the maximum radius
					int radius = 0;
					try {
						radius = Math.min(MAX_RADIUS, Integer.parseInt(edit.getText().toString()));
					} catch (Exception e) { }
					try {
						if (radius > 0) {
							chosenRadius = radius;
							// Refreshing the adapter makes the custom slot's label show the new
							// value.
							adapter.notifyDataSetChanged();
						} else {
							restoreLastRadius();
						}
					} catch (Exception e) { }
					spinner.setCanShowDialog(false);
				}
			});
			bldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						restoreLastRadius();
					} catch (Exception e) { }
					spinner.setCanShowDialog(false);
				}
			});
			bldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					try {
						restoreLastRadius();
					} catch (Exception e) { }
					spinner.setCanShowDialog(false);
				}
			});
			dlg = bldr.create();
		}
		return dlg;
	}
	
	/**
	 * Selects the preset equal to chosenRadius and returns true. If chosenRadius is a custom value
	 * such as 30, nothing matches, it returns false, and the spinner stays on the custom slot
	 * still labeled with that value.
	 */
	protected boolean restoreLastRadius() {
		try {
			for (int i = 0; i < RADIUS_CHOICES.length; i++) {
				if (chosenRadius == RADIUS_CHOICES[i]) {
					adapter.notifyDataSetChanged();
					spinner.setSelection(i);
					return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dlg, Bundle bundle) {
		// The cached input dialog is not reset here, so its field keeps the text typed last time.
		if (id == DIALOG_INPUT) {			
			// Do nothing
		} else {
			super.onPrepareDialog(id, dlg, bundle);
		}
	}
}
