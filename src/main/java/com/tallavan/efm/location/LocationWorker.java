/*
 * Shared base for the app's single location source. getInstance keeps one worker in a static
 * field: a Google Play services worker when those services are available, otherwise the
 * LocationManager one. Activities call startListening and stopListening around their lifetime. A
 * stop runs a second later, so the next activity's start can cancel it and keep updates running.
 * Subclasses report fixes through locationChanged, which stores the fix and passes it to the
 * current host activity.
 */
package com.tallavan.efm.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.tallavan.efm.network.NetworkActivityBase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public abstract class LocationWorker {

	/**
	 * The subclass is chosen on the first call only; later calls just refresh appCx with the
	 * application context.
	 */
	public static LocationWorker getInstance(Context cx) {
		if(worker == null) {
			if(playServicesConnected(cx))
				worker = new LocationWorkerPlay();
			else
				worker = new LocationWorkerDefault();
		}
		
		worker.appCx = cx.getApplicationContext();
		
		return worker;
	}
	
	/**
	 * Replaces the shared instance; code still holding the old worker keeps using that object.
	 */
	protected static LocationWorker swapToDefaultWorker() {
		worker = new LocationWorkerDefault();
		
		return worker;
	}
	
	/**
	 * Any exception from the availability check counts as unavailable.
	 */
	protected static boolean playServicesConnected(Context cx) {
		
		try {
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(cx) == ConnectionResult.SUCCESS)
				return true;
		} catch(Exception ex) {}
		
		return false;
	}
	
	private static LocationWorker worker = null;
	/**
	 * Created when the class loads; it posts the delayed stops.
	 */
	private static Handler handler = new Handler();
	
	protected NetworkActivityBase hostActivity;
	protected Location lastLocation = null;
	private boolean isPassenger = false, dialogOpen = false, shuttingDown = false;
	
	private static final int REQUEST_SPEED = 7100;
	
	protected Context appCx = null;
	
	private Runnable stopListeningRunnable = null;
	
	/**
	 * A pending delayed stop is cancelled first, so moving from one activity to the next within a
	 * second keeps the listener registered.
	 */
	public final void startListening(NetworkActivityBase activity) {
		
		//clear any stopping runnable
		if(stopListeningRunnable != null) {
			handler.removeCallbacks(stopListeningRunnable);
			stopListeningRunnable = null;
		}
		
		hostActivity = activity;
		
		// After exitingAppDueToSpeed, a start finishes the activity instead of listening, until a
		// delayed stop clears the flag.
		if(shuttingDown)
			((Activity)hostActivity).finish();
		else
			startListeningImpl(activity);
	}
	
	protected abstract boolean startListeningImpl(NetworkActivityBase activity);
	
	protected final void locationChanged(Location location) {
		
		lastLocation = location;
		
		if(hostActivity != null)
			hostActivity.onLocationChanged(location);
	}
	
	public final void stopListening(NetworkActivityBase activity) {
		// Only the current host can stop; a stop from an activity that is no longer the host is
		// ignored. The host is cleared at once, but stopListeningImpl runs 1000 ms later.
		if(activity != null && activity == hostActivity) {
			
			final Activity a = hostActivity.getActivity();
			hostActivity = null;
			
			stopListeningRunnable = new Runnable() {
				
				@Override
				public void run() {
					stopListeningImpl(a);
					shuttingDown = false;
				}
			};
			
			handler.postDelayed(stopListeningRunnable, 1000);
		}
	}
	
	protected abstract void stopListeningImpl(Activity activity);
	
	public Location getLastKnownLocation() {
		
		return lastLocation;
	}
	
	/**
	 * Starts the delayed stop for the current host; with no host, stopListening does nothing.
	 */
	public final void setAsPassenger() {
		isPassenger = true;
		
		stopListening(hostActivity);
	}
	
	public final void exitingAppDueToSpeed() {
		shuttingDown = true;
	}
	
	public final void dialogClosed() {
		dialogOpen = false;
	}
	
	public final void resetPassenger() {
		isPassenger = false;
	}
	
	
	/**
	 * Each part is truncated, not rounded. For example, -73.5 gives sign "-", 73 degrees, then
	 * 0.5*60 = 30 minutes, then 0 seconds: -73°30'0".
	 */
	public static String decimalToDMS(double coord) {
	    // A southern or western coordinate takes one sign, before its degrees
	    String output = coord < 0 ? "-" : "";
	    coord = Math.abs(coord);
		double mod = coord % 1;
	    int intPart = (int)coord;
	    output += intPart;
	    coord = mod * 60;
	    mod = coord % 1;
	    intPart = (int)coord;
	    output += "°" + intPart;
	    coord = mod * 60;
	    intPart = (int)coord;
	    output += "'" + intPart + "\"";
	    
	    return output;
	}
	
	public abstract void stopLocationListening(NetworkActivityBase cx);
	
	public abstract void startLocationListening(NetworkActivityBase cx);

}
