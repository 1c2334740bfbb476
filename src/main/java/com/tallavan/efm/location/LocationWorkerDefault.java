/*
 * Location source built on the platform LocationManager, used when Google Play services is
 * unavailable. startListeningImpl registers locationListener once; while it stays registered,
 * later starts only replay the last fix to the new host. stopListeningImpl runs from the base
 * class's delayed stop, unregisters the listener and drops the manager, so the next start
 * registers again. Fixes flow from the listener into the base class's locationChanged.
 */
package com.tallavan.efm.location;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tallavan.efm.network.NetworkActivityBase;

import java.util.List;

public class LocationWorkerDefault extends LocationWorker {

	private LocationManager lm;
	/**
	 * Updates arrive at most every 1000 ms, with no minimum distance.
	 */
	private static final int GPS_MIN_TIME = 1000;
	private static final int GPS_MIN_DISTANCE = 0;

	private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            
        	locationChanged(location);
        
        } //end onLocationChanged()
        
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
	
	@Override
	protected boolean startListeningImpl(NetworkActivityBase activity) {
		
		// A null lm marks the unregistered state; a non-null lm means updates are already flowing.
		if(lm == null) {
			lm = (LocationManager)((Activity)activity).getSystemService(Context.LOCATION_SERVICE);
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setSpeedRequired(true);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			
			// Asks for the best enabled provider with fine accuracy and speed; if none qualifies,
			// every enabled provider is registered with the same listener.
			String bestProvider = lm.getBestProvider(criteria, true);
			
			if(bestProvider != null && bestProvider.length() > 0)
				lm.requestLocationUpdates(bestProvider, GPS_MIN_TIME, GPS_MIN_DISTANCE, locationListener);
			else {
				//use all providers
				
				List<String> providers = lm.getProviders(true);
				for(String provider : providers)
					lm.requestLocationUpdates(provider, GPS_MIN_TIME, GPS_MIN_DISTANCE, locationListener);
			}
		} else if(lastLocation != null)
			hostActivity.onLocationChanged(lastLocation);
		
		return true;
    }
	
	@Override
	protected void stopListeningImpl(Activity activity) {
		
		try {
			if(lm != null) {
				lm.removeUpdates(locationListener);
			}
			
			// Cleared even when lm was already null, so startListeningImpl builds a fresh
			// registration next time.
			lm = null;
		} catch(Exception ex) {}
	}
	
	@Override
	public void startLocationListening(NetworkActivityBase cx) {
		startListening(cx);
	}
	
	@Override
	public void stopLocationListening(NetworkActivityBase cx) {
		stopListening(cx);
	}
	
	/**
	 * Returns the newer of the last GPS and network fixes by time. If neither yields a fix, it
	 * returns the last fix this worker received; that includes the case where lm is null, where
	 * both checks throw and stay false.
	 */
	@Override
	public Location getLastKnownLocation() {
		Location lastLoc = super.getLastKnownLocation();
		
		boolean gpsEnabled = false, networkEnabled  = false;
		
		try { gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ex) {}
		try { networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ex) {}
		
		Location gpsLoc = null, netLoc = null;
	     
	    if(gpsEnabled)
	        gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	     
	    if(networkEnabled)
	        netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    
	    if(gpsLoc != null && netLoc != null) {
	        if(gpsLoc.getTime() > netLoc.getTime())
	            lastLoc =  gpsLoc;
	        else
	            lastLoc =  netLoc;
	    } else if(gpsLoc != null) {
	        lastLoc =  gpsLoc;
	    } else if(netLoc != null) {
	        lastLoc =  netLoc;
	    }
	    
	    return lastLoc;
	}
	
	/**
	 * 0 when no fix has arrived yet.
	 */
	private float getSpeed() {
		
		return lastLocation != null ? lastLocation.getSpeed() : 0;
	}

}
