/*
 * Stand-in for Play services' GooglePlayServicesClient (com.google.android.gms.common): a client
 * that connects and reports the outcome to its callbacks.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	void connect();
	void disconnect();
	boolean isConnected();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
