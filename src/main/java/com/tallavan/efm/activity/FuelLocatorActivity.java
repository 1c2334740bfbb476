/*
 * Hosts the web fuel locator in a WebView. Pages load in a fixed sequence driven by onPageFinished
 * and the status field: first the splash page to start a session, then a POST to the login
 * address, then the search form. Each finished page moves status one step forward and posts the
 * next load onto the WebView's queue. A loading overlay covers the view until the last page
 * finishes and is hidden 500 ms later. Any load error replaces it with an error message.
 * JavaScript is enabled and geolocation is granted without asking. Analytics tracking starts and
 * stops with the activity.
 */
package com.tallavan.efm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavan.efm.R;
import com.google.analytics.tracking.android.EasyTracker;

import org.apache.http.util.EncodingUtils;

public class FuelLocatorActivity extends Activity {
	
	private static final String URL_SHOW = "http://fuel-locator.example/mobile/searchForm#my_location";
	
	private static final String URL_LOAD = "http://fuel-locator.example/mobile/splash";
	
	private static final String URL_LOGIN = "http://fuel-locator.example/mobile/login";
	
	/**
	 * Tracks which page of the sequence the next onPageFinished belongs to. DONE ends the
	 * sequence, so later page loads inside the site leave the overlay alone.
	 */
	private enum Status {NONE, CREATING_SESSION, LOGGING_IN, LOADING_PAGE, DONE};
	private Status status;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fuel_locator);
		
		status = Status.NONE;
		
		final TextView error = (TextView)findViewById(R.id.errorMessage);
		final ViewGroup webViewStatus = (ViewGroup)findViewById(R.id.webViewStatus);
		final ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		final WebView webView = (WebView)findViewById(R.id.webView);
		
		// Show loading status
		progress.setIndeterminate(true);
		// The overlay starts visible with the WebView hidden until the sequence reaches its last
		// step.
		webViewStatus.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		error.setVisibility(View.GONE);
		
		// Nearly transparent background
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		
		webView.setWebViewClient(new WebViewClient () {
			
			 @Override
			 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				 
				// Reports the failure briefly and also leaves a lasting error message in place of
				// the progress bar.
				Toast.makeText(
						FuelLocatorActivity.this,
						"Unable to load fuel locator: " + description,
						Toast.LENGTH_SHORT).show();
				
				// Put the sorry message back up
	    		webViewStatus.setVisibility(View.VISIBLE);
	    		webView.setVisibility(View.GONE);
	    		progress.setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
				error.setText("Unable to load fuel locator");
		    }
			 
			 
			 
			 public void onPageFinished(WebView view, String url) {
    	
				// Example trace: the splash page finishes while CREATING_SESSION, so status
				// becomes LOGGING_IN and the login POST is queued. The login response finishes, so
				// status becomes LOADING_PAGE and the search form loads. That page finishing sets
				// DONE.
				if (status == Status.CREATING_SESSION) {
					status = Status.LOGGING_IN;
					
					// Authenticate after session page finishes loading
		    		webView.post(new Runnable() {
						public void run() {
				            // Posted rather than called directly, so the next load starts after
				            // this callback has returned.
				            webView.postUrl(URL_LOGIN, EncodingUtils.getBytes("", "BASE64"));
						}
					});
				}
				else if (status == Status.LOGGING_IN) {
					status = Status.LOADING_PAGE;

					// Show loading message
		    		webViewStatus.setVisibility(View.VISIBLE);
		    		// The WebView is made visible under the overlay so the search form can start
		    		// drawing while the progress bar still shows.
		    		webView.setVisibility(View.VISIBLE);
					error.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
		    		
					// Load map after signing in
					webView.post(new Runnable() {
						public void run() {
							webView.loadUrl(URL_SHOW);
						}
					});
	    		}
				else if (status == Status.LOADING_PAGE) {
					status = Status.DONE;
					
					// Hide loading message
					webView.postDelayed(new Runnable() {
						
						public void run() {
				    		webViewStatus.setVisibility(View.GONE);
				    		webView.setVisibility(View.VISIBLE);
				    		error.setVisibility(View.GONE);
						}
						
					}, 500);
				}
			}
    	});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        
        webView.setWebChromeClient(new WebChromeClient() {
        
        	// Grant geolocation access to the page
        	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grants location access to the requesting origin for this request only
                    // (retain is false), so the page can search around the device.
                    callback.invoke(origin, true, false);
            }
        });
        
        // Authenticate first
        status = Status.CREATING_SESSION;
        // Status is set just before the first load, so the first finished page is handled as the
        // session step.
        webView.loadUrl(URL_LOAD);
        
        // Allow manual input
        webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch down and up lets form fields in the page receive keyboard input.
        // Returning false lets the WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
	}
	
	@Override
    public void onStart() {
            super.onStart();
            // Analytics activity tracking is paired with onStop so each visible period is
            // recorded.
            EasyTracker.getInstance().activityStart(this); 
    }

    @Override
    public void onStop() {
            super.onStop();
            EasyTracker.getInstance().activityStop(this); 
    }
}
