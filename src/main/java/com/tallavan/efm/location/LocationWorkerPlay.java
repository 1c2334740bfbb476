/*
 * Location source built on Google Play services' LocationClient, chosen when those services are
 * available. startLocationListening creates and connects the client once and requests
 * balanced-power updates only in the connection callback; stopLocationListening removes the
 * updates, disconnects and clears the client. When services are unavailable or client setup
 * throws, it swaps the shared worker to LocationWorkerDefault and delegates to that worker. Its
 * base-class hooks only replay the last fix, so the delayed stop does nothing here.
 */
package com.tallavan.efm.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.tallavan.efm.network.NetworkActivityBase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationWorkerPlay extends LocationWorker implements GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	// Update frequency in milliseconds
	private static final int UPDATE_INTERVAL = 5000;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = 1000;
	
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	
	private static final int ACTIVITY_MIN_CONFIDENCE_BIKING = 40, ACTIVITY_MIN_CONFIDENCE_DRIVING = 15;

	@Override
    public void onLocationChanged(Location location) {

		locationChanged(location);

    }

    @Override
    public void startLocationListening(NetworkActivityBase cx) {
    	
    	Context ctx = cx.getActivity().getApplicationContext();
    	hostActivity = cx;
		
    	if(!playServicesConnected(ctx))
			LocationWorker.swapToDefaultWorker().startLocationListening(cx);
		else if (mLocationClient == null) {
    		try {
	    		mLocationRequest = LocationRequest.create()
	                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
	                .setInterval(UPDATE_INTERVAL)
	                .setFastestInterval(FASTEST_INTERVAL);
	        	
	        	// onConnected checks the field because a stop may clear the client before the
	        	// connection completes.
	        	mLocationClient = new LocationClient(ctx, new GooglePlayServicesClient.ConnectionCallbacks() {
					
					@Override
					public void onDisconnected() {}
					
					@Override
					public void onConnected(Bundle dataBundle) {
						if(mLocationClient != null)
							mLocationClient.requestLocationUpdates(mLocationRequest, LocationWorkerPlay.this);
					}
				}, this);
	        	 		
	        	mLocationClient.connect();
	        	
    		} catch(Exception ex) {
    			LocationWorker.swapToDefaultWorker().startLocationListening(cx);
    		}
    	} else if(lastLocation != null)
			hostActivity.onLocationChanged(lastLocation);
    }
    
    @Override
    public void stopLocationListening(NetworkActivityBase cx) {
    	
    	// Each step has its own try, so a failed removal still disconnects. Clearing the client
    	// lets the next start build a new one.
    	if(mLocationClient != null) {
    		
    		try {
				if(mLocationClient.isConnected())
					mLocationClient.removeLocationUpdates(this);
			} catch(Exception ex) {}
    		
    		try {
				mLocationClient.disconnect();
			} catch(Exception ex) {}
    		
			mLocationClient = null;
		}
    }

	@Override
	public boolean startListeningImpl(NetworkActivityBase activity) {
		// Reads hostActivity, which startListening sets before calling this method.
		Context ctx = hostActivity.getActivity().getApplicationContext();

    	if(!playServicesConnected(ctx)) {
			// The new default worker registers its own listener; false reports that this worker is
			// not the one listening.
			LocationWorker.swapToDefaultWorker().startListeningImpl(activity);
    		return false;
    	} else {
    		if(lastLocation != null)
    			hostActivity.onLocationChanged(lastLocation);
    	}

    	return true;
    }

	@Override
	protected void stopListeningImpl(Activity activity) {}

	/**
	 * Connection failures are ignored here; no fallback to the default worker happens on this
	 * path.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}
}
