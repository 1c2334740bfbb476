/*
 * Runs the sign-in screen: it can refill saved credentials and submit them at once, sends a LOGIN
 * request through the network worker, and handles the reply. The login button listener is the only
 * submit path: the keyboard Done action and auto-login both call it. Its enabled state stops a
 * second submit until onServerResponse or onRequestCanceled turns it back on. On success the
 * account is saved to preferences as JSON. The screen then either opens the dashboard or, in
 * relogin mode, returns a result to whatever launched it.
 */
package com.tallavan.efm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tallavan.efm.R;
import com.tallavan.efm.location.LocationWorker;
import com.tallavan.efm.model.LoginData;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends NetworkActivity {
	/**
	 * Intent extra: when true, saved credentials are still filled in but are not submitted
	 * automatically.
	 */
	public static final String PARAM_NO_AUTOLOGIN = "paramNoAutologin";
	/**
	 * Intent extra: when true, a successful login ends with RESULT_OK instead of opening the
	 * dashboard, and Back returns RESULT_CANCELED.
	 */
	public static final String PARAM_RELOGIN = "paramNoDashboard";

	private ImageButton btnLogin;
	private EditText eUser, ePass;
	private TextView debugMode;
	private TextView privacyPolicy;
	private TextView termsOfUse;
	
	public static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy";
	public static final String TERMS_URL = "http://www.vendor.example/terms-of-use";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        Fabric.with(this, new Crashlytics());
		setContentView(R.layout.login);
		
		LocationWorker.getInstance(this).resetPassenger();
		
		btnLogin = (ImageButton)findViewById(R.id.loginButton);
		btnLogin.setOnClickListener(loginButtonListener);
		
		eUser = (EditText)findViewById(R.id.usernameField);
		ePass = (EditText)findViewById(R.id.passwordField);
		eUser.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ePass.setImeActionLabel("Login", EditorInfo.IME_ACTION_DONE);
		// Any editor action on the password field counts as pressing login, and returning true
		// consumes the action.
		ePass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch (Exception e) { }
				loginButtonListener.onClick(btnLogin);
				return true;
			}
		});
		
		SharedPreferences prefs = Tools.getPreferences(this);
		// Credentials are restored only when password saving is on. If the stored CIS flag is set,
		// the flag is cleared and the fields stay empty.
		if (prefs.getBoolean(SettingsActivity.PREF_SAVEPASS, false)) {
			// Check if the account is a CIS one; if so, do not autologin
			DebugActivity.useCIS = prefs.getBoolean(SettingsActivity.PREF_SAVEPASS_CIS, false);
			if (DebugActivity.useCIS) {
				DebugActivity.useCIS = false;
			} else {
				eUser.setText(prefs.getString(SettingsActivity.PREF_USER, ""));
				ePass.setText(prefs.getString(SettingsActivity.PREF_PASS, ""));
				boolean noAutologin = getIntent().getBooleanExtra(PARAM_NO_AUTOLOGIN, false);
				if (!noAutologin) {
					// Auto-login uses the same listener. The fields hold the stored values, so the
					// comparison there leaves password saving on.
					loginButtonListener.onClick(btnLogin);
				}
			}
		}
		
		privacyPolicy = (TextView)findViewById(R.id.privacyPolicy);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
					startActivity(i);
				} catch (Exception e) { }
			}
		});
		
		termsOfUse = (TextView)findViewById(R.id.termsOfUse);
		termsOfUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL));
					startActivity(i);
				} catch (Exception e) { }
			}
		});
		
		debugMode = (TextView)findViewById(R.id.debug);
		// The flag is reset here after the saved-password check, so onResume always picks the
		// production label text for the hidden debug view.
		DebugActivity.useCIS = false;
		debugMode.setVisibility(View.GONE);
		
		SettingsActivity.loadSettings(LoginActivity.this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		debugMode.setText(DebugActivity.useCIS ? R.string.loginDebugOptionsCIS : R.string.loginDebugOptionsProduction);
	}
	
	private View.OnClickListener loginButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The disabled button blocks a second submit until a response or a cancel turns it
			// back on.
			if (btnLogin.isEnabled()) {
				btnLogin.setEnabled(false);
				String user = eUser.getText().toString();
				String pass = ePass.getText().toString();
				
				// Turn off password saving if the entered credentials differ from the stored ones
				SharedPreferences prefs = Tools.getPreferences(LoginActivity.this);
				// A missing preference reads as "", so any non-empty input differs from it. If
				// either field differs from what is stored, saving is turned off.
				if (!user.equals(prefs.getString(SettingsActivity.PREF_USER, "")) || !pass.equals(prefs.getString(SettingsActivity.PREF_PASS, ""))) {
					SettingsActivity.setSavePassword(LoginActivity.this, false);
				}
				
				// The LoginData body travels with the request, and onServerResponse reads it back
				// with getJSONBody.
				getWorker().performRequest(new NetworkRequest(RequestType.LOGIN, new LoginData(user, pass)));
			}
		}
	};
	
	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		switch (req.getRequestType()) {
			case LOGIN:
				if (resp.isSuccessful()) {
					LoginData ld = (LoginData)req.getJSONBody();
					UserAccount ua = (UserAccount)resp.getJSONObject();
					// The credentials are attached to the account before it is turned into JSON,
					// so the saved entry holds both.
					ua.setLoginData(ld);
					
					Tools.getPreferences(this).edit()
								.putString(PARAM_USER_ACCOUNT, new Gson().toJson(ua, UserAccount.class))
								.commit();
					
					Intent intent;
					
					boolean noDashboard = getIntent().getBooleanExtra(PARAM_RELOGIN, false);
					if (!noDashboard) {
						intent = new Intent(this, DashboardActivity.class);
						startActivity(intent);						
					} else {
						setResult(RESULT_OK);
					}
					// Both success paths finish, and the break skips the error handling below.
					finish();
					break;
				}
				
				// A 403 shows the server's own text. An unauthorized reply shows a fixed mismatch
				// message. Anything else goes through generateErrorMessage with a fallback text.
				if (resp.getResponseCode() == 403) {
					getWorker().showAlertDialog(0, "Login Error", resp.getResponseText());
				} else if (resp.isUnauthorized()) {
					getWorker().showAlertDialog(0, "Login Error", "The user name and password do not match our records. Please try again, or if you need assistance," +
								" please reach out to your Acme account team.");
				} else {
					getWorker().showAlertDialog(1, "Login Error",
							NetworkActivityWorker.generateErrorMessage(resp, "The service is currently unavailable. Please try again later, or if you need assistance, " +
								"please reach out to your Acme account team."));
				}
				// The button is turned back on so the user can retry after any failure.
				btnLogin.setEnabled(true);
				break;
		}
	}
	
	@Override
	public void onRequestCanceled(NetworkRequest req) {
		switch (req.getRequestType()) {
			case LOGIN:
				// A canceled login turns the button back on; other request types are ignored.
				btnLogin.setEnabled(true);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// In relogin mode the caller gets RESULT_CANCELED plus its own close flag (default false).
		// Outside that mode no result is set.
		boolean noDashboard = getIntent().getBooleanExtra(PARAM_RELOGIN, false);
		if (noDashboard) {
			boolean passClose = getIntent().getBooleanExtra(NetworkActivityWorker.PARAM_CLOSE_IF_REFUSE_LOGIN, false);
			Intent data = new Intent();
			data.putExtra(NetworkActivityWorker.PARAM_CLOSE_IF_REFUSE_LOGIN, passClose);
			setResult(RESULT_CANCELED, data);
		}
		
		super.onBackPressed();
	}
}
