/*
 * Stand-in for Play services' LocationClient (com.google.android.gms.location), which no package
 * registry serves for this old API: it connects later on the main thread when Play services is
 * installed, unless disconnected first, and hands on the updates of the platform LocationManager's
 * enabled providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connecting, connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	@Override
	public void connect() {
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				connected = status == ConnectionResult.SUCCESS;
				if (connected)
					callbacks.onConnected(null);
				else
					failedListener.onConnectionFailed(new ConnectionResult(status));
			}
		});
	}

	@Override
	public void disconnect() {
		for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0]))
			removeLocationUpdates(listener);
		connecting = connected = false;
		callbacks.onDisconnected();
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		android.location.LocationListener bridge = new android.location.LocationListener() {
			public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
			public void onProviderDisabled(String provider) { }
			public void onProviderEnabled(String provider) { }
			public void onStatusChanged(String provider, int status, Bundle extras) { }
		};
		listeners.put(listener, bridge);
		for (String provider : lm.getProviders(true))
			lm.requestLocationUpdates(provider, request.getFastestInterval(), 0, bridge, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener bridge = listeners.remove(listener);
		if (bridge != null)
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(bridge);
	}
}
