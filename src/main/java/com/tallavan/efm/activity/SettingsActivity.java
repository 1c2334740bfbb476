/*
 * Settings screen that lists app and account options in one ListView built from ListRow entries,
 * and runs the logout flow. buildAdapter lays out the rows, and the ROW_ constants index them by
 * position. onPause writes the analytics opt-out and remember-login toggles back to preferences.
 * The logout button confirms through a dialog and sends a LOGOUT request through the worker; when
 * the server answers, the screen finishes with RESULT_FIRST_USER. onActivityResult passes that
 * same result on, so it travels back through each screen this one started.
 */
package com.tallavan.efm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.model.UserProfile;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.NetworkTask;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRowAdapter;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.ArrayList;

public class SettingsActivity extends NetworkActivity implements View.OnClickListener {
	
	/**
	 * Page opened in a browser when the button in the CUSTOM1 row is clicked.
	 */
	private static final String TALLAVAN_LOGIN = "https://login.vehicleportal.example/portal/Login.action";
	
	/**
	 * Preference keys. PREF_SAVEPASS_CIS is built from PREF_SAVEPASS plus a suffix, so changing
	 * PREF_SAVEPASS changes both keys.
	 */
	public static final String
		PREF_SAVEPASS = "xeyParG1gKSDs5bo",
		PREF_SAVEPASS_CIS = PREF_SAVEPASS+"_cis",
		PREF_USER = "edydwE3ApVCj0H84",
		PREF_PASS = "iUCLyNVHrt3Tn2b4",
		PREF_ANALYTICS_OPTOUT = "Uau49IqQ9xJF6VESXXVc";
	
	/**
	 * Intent extra: when true, onCreate hides the logout button and never attaches its click
	 * listener.
	 */
	public static final String
		PARAM_HIDE_LOGOUT = "paramHideLogout";
	
	/**
	 * Row positions must match the order in which buildAdapter adds rows: 1 is the terms text, 3
	 * the analytics toggle and 5 the remember-login toggle, which exists only when an account is
	 * present. DIALOG_LOGOUT is a dialog id, not a row.
	 */
	private static final int
		ROW_TERMS = 1,
		ROW_ANALYTICS_OPTOUT = 3,
		ROW_SAVEPASS = 5,
		DIALOG_LOGOUT = 10;
	
	/**
	 * Built once in onCreate; onPause and onServerResponse read the toggle values back from it by
	 * row position.
	 */
	private SettingsAdapter adapter;
	private Button homeButton, logoutButton;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		final ListView listView = (ListView)findViewById(R.id.listView);
		
		adapter = buildAdapter();
		
		// Finishes before any button is looked up if no adapter is produced.
		if(adapter == null) {
			finish();
			return;
		}
		
		listView.setAdapter(adapter);
		
		homeButton = (Button)findViewById(R.id.homeButton);
		logoutButton = (Button)findViewById(R.id.logoutButton);
		
		homeButton.setOnClickListener(this);
		
		if(getIntent().getBooleanExtra(PARAM_HIDE_LOGOUT, false))
			logoutButton.setVisibility(View.GONE);
		else
			logoutButton.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the terms row reacts to a tap; an exception from startActivity, such as no
				// app handling the intent, is ignored.
				if(position == ROW_TERMS) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vehicleportal.example/terms-of-use"));
						startActivity(i);
					} catch(Exception ex) {}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == homeButton)
			finish();
		else if(v == logoutButton)
			showDialog(DIALOG_LOGOUT);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		Dialog dialog = null;
		
		if(id == DIALOG_LOGOUT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Logout");
			builder.setMessage("Are you sure you wish to log out?");
			// Disabling the button blocks a second request until onServerResponse or
			// onRequestCanceled turns it back on.
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					
					logoutButton.setEnabled(false);
					getWorker().performRequest(new NetworkRequest(RequestType.LOGOUT));
				}
			});
			builder.setNegativeButton("No", null);
			
			dialog = builder.create();
		}
			
		else
			dialog = super.onCreateDialog(id, args);
		
		return dialog;
	}
	
	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		
		switch(req.getRequestType()) {
			case LOGOUT:
				logoutButton.setEnabled(true);
				
				// RESULT_FIRST_USER tells the calling activity that the user logged out;
				// onActivityResult forwards the same code.
				setResult(RESULT_FIRST_USER);
				
				// Saved before the stored account is cleared; setSavePassword takes the
				// credentials from the worker's current account.
				boolean savePass = (Boolean)adapter.get(ROW_SAVEPASS).getValue();
				setSavePassword(this, savePass);
				
		    	NetworkTask.resetHttpClient();
				
				// Clears the stored account entry so a later start finds no saved session under
				// PARAM_USER_ACCOUNT.
				Tools.getPreferences(this).edit().putString(PARAM_USER_ACCOUNT,null).commit();
		    	
				finish();
				
				break;
				
		}
				
	}
	
	@Override
	public void onRequestCanceled(NetworkRequest req) {
		
		switch(req.getRequestType()) {
			
			case LOGOUT:
				logoutButton.setEnabled(true);
				
				break;
		}
		
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Passes a logout from a screen started here on to this screen's caller, closing each
		// screen along the way.
		if(resCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Without an account buildAdapter adds only four rows, so position 5 exists only when the
		// account section was built; the check keeps the read inside the list.
		if(adapter.getCount() > ROW_SAVEPASS) {
			boolean savePass = (Boolean)adapter.get(ROW_SAVEPASS).getValue();
			
			if(getWorker().getUserAccount() != null)
				setSavePassword(this, savePass);
		}
		
		boolean analyticsOptOut = (Boolean)adapter.get(ROW_ANALYTICS_OPTOUT).getValue();
		setAnalyticsOptOut(analyticsOptOut);
	}
	
	/**
	 * Applies the stored opt-out to the app-wide analytics instance without opening this screen.
	 * The default is false, which leaves tracking on.
	 */
	static void loadSettings(Context cx) {
		boolean analyticsOptOut = Tools.getPreferences(cx).getBoolean(PREF_ANALYTICS_OPTOUT, false);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(cx);
		analytics.setAppOptOut(analyticsOptOut);
	}
	
	/**
	 * Stores the choice and applies it at once; loadSettings applies the same key on later starts.
	 */
	private void setAnalyticsOptOut(boolean analyticsOptOut) {
		SharedPreferences prefs = Tools.getPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_ANALYTICS_OPTOUT, analyticsOptOut);
		editor.commit();
		
		//Turns analytics opt out on and back off at the app level
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.setAppOptOut(analyticsOptOut);
	}
	
	/**
	 * The flag is always written. The username, password and DebugActivity.useCIS flag are stored
	 * only when saving is on and the worker's account has login data; otherwise the stored
	 * username and password are removed. All edits go out in one commit.
	 */
	public static void setSavePassword(NetworkActivity cx, boolean savePass) {
		SharedPreferences prefs = Tools.getPreferences(cx);
		SharedPreferences.Editor editor = prefs.edit();
		UserAccount ua = cx.getWorker().getUserAccount();
		
		editor.putBoolean(PREF_SAVEPASS, savePass);
		
		if(savePass && ua != null && ua.getLoginData() != null) {
			editor.putBoolean(PREF_SAVEPASS_CIS,DebugActivity.useCIS);
			editor.putString(PREF_USER, ua.getLoginData().getUsername());
			editor.putString(PREF_PASS, ua.getLoginData().getPassword());
		} else {
			editor.remove(PREF_USER);
			editor.remove(PREF_PASS);
		}
		
		editor.commit();
	}
	
	/**
	 * Row order sets the positions the ROW_ constants refer to. Four rows are always added
	 * (header, terms, header, analytics toggle), then thirteen more when the worker holds an
	 * account, for 17 in all.
	 */
	private SettingsAdapter buildAdapter() {
		
		ArrayList<ListRow> rows = new ArrayList<ListRow>();
		
		UserAccount ua = getWorker().getUserAccount();
		
		SharedPreferences prefs = Tools.getPreferences(this);
		boolean analyticsOptOut = prefs.getBoolean(PREF_ANALYTICS_OPTOUT, false);
		boolean savePass = prefs.getBoolean(PREF_SAVEPASS, false);
		
		rows.add(new ListRow(getString(R.string.settingsInfoHeader), ListRow.Type.HEADER, null));
		
		rows.add(new ListRow(getString(R.string.settingsTerms), ListRow.Type.TEXT_LONG, null));
		
		rows.add(new ListRow(getString(R.string.settingsAppHeader), ListRow.Type.HEADER, null));
		
		rows.add(new ListRow(getString(R.string.settingsAnalyticsOptOut), ListRow.Type.BOOLEAN, analyticsOptOut));
		
		if(ua != null) {
			
			UserProfile profile = ua == null ? null : ua.getUserProfile();
			
			rows.add(new ListRow(getString(R.string.profileSettingsHeader), ListRow.Type.HEADER, null));
			
			rows.add(new ListRow(getString(R.string.settingsRememberLogin), ListRow.Type.BOOLEAN, savePass));
			
			rows.add(new ListRow(getString(R.string.profileUsername), ListRow.Type.TEXT, ua.getLoginData().getUsername()));
			// The password appears only as Tools.obscureText renders it.
			rows.add(new ListRow(getString(R.string.profilePassword), ListRow.Type.TEXT, Tools.obscureText(ua.getLoginData().getPassword())));
			
			rows.add(new ListRow("If you would like to change your password, you must do so via vehicleportal.example.", ListRow.Type.TEXT_LONG, null));
			
			// A CUSTOM1 row is drawn as a button whose label is the row's value; getView handles
			// it.
			rows.add(new ListRow(getString(R.string.settingsProfileInfo), ListRow.Type.CUSTOM1, getString(R.string.buttonGotoTallavan)));
			
			rows.add(new ListRow(getString(R.string.profileContactHeader), ListRow.Type.HEADER, null));
			
			rows.add(new ListRow(getString(R.string.profileLastName), ListRow.Type.TEXT, profile.getLastName()));
			rows.add(new ListRow(getString(R.string.profileFirstName), ListRow.Type.TEXT, profile.getFirstName()));
			rows.add(new ListRow(getString(R.string.profileEmail), ListRow.Type.TEXT, profile.getEmail()));
			rows.add(new ListRow(getString(R.string.profilePhone), ListRow.Type.TEXT, profile.getPhone()));
			rows.add(new ListRow(getString(R.string.profileAltPhone), ListRow.Type.TEXT, profile.getAltPhone()));
			rows.add(new ListRow(getString(R.string.profileMobilePhone), ListRow.Type.TEXT, profile.getMobilePhone()));
			
		}
		
		return new SettingsAdapter(rows);
		
	}
	
	/**
	 * Tag of a button row's view. position is rewritten on every bind, so a click on a reused view
	 * reports the row that view shows now.
	 */
	static class BtnViewHolder {
		int position;
		Button btnView;
	}
	
	class SettingsAdapter extends ListRowAdapter {

		public SettingsAdapter(ArrayList<ListRow> rows) {
			super(SettingsActivity.this, rows);
		}
		
		/**
		 * Reached from the CUSTOM1 row's button whatever its position; after the base handling it
		 * opens the login page in a browser.
		 */
		@Override
		public void onListChildClicked(int position, View child) {
			super.onListChildClicked(position, child);
			
			//Open the login page in a browser
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TALLAVAN_LOGIN));
			startActivity(browserIntent);
			
		}
		
		@Override
		protected void onListChildChanged(int position, View child) {
			super.onListChildChanged(position, child);
			
		}
		
		/**
		 * Non-custom rows are drawn by ListRowAdapter. Custom rows reuse convertView and its
		 * holder, and attach the click listener only when the view is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListRow row = get(position);
			
			View view = null;
			
			if(!row.getType().isCustom()) {
				view = super.getView(position, convertView, parent);
			} else {
	
				//custom button row
				BtnViewHolder tbViewHolder;
	
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.list_row_btn, null);
	
	
					 BtnViewHolder vh = new BtnViewHolder();
					 tbViewHolder = vh;
					 tbViewHolder.btnView = (Button) convertView.findViewById(R.id.button);
					 tbViewHolder.btnView.setOnClickListener(new View.OnClickListener() {
						 	
						 	@Override
						 	public void onClick(View v) {
						 		// Reads vh.position at click time rather than at inflation, so a
						 		// view reused for another row reports that row.
						 		SettingsAdapter.this.onListChildClicked(vh.position, vh.btnView);
						 	}
					 });
	
					 convertView.setTag(tbViewHolder);
				 } else {
					 // view already defined, retrieve view holder
					 tbViewHolder = (BtnViewHolder)convertView.getTag();
				 }
	
				 tbViewHolder.position = position;
				 // The row's value is cast to String to serve as the button label.
				 tbViewHolder.btnView.setText((String)row.getValue());
				 
				 view = convertView;
				 
			} //end CUSTOM1
			
			return view;
	
		}
		
	}
	
}
