/*
 * Callbacks and accessors a screen must offer so NetworkActivityWorker can deliver responses,
 * cancellations, dialog results and re-login follow-ups, and reach its worker and Activity.
 */
package com.tallavan.efm.network;

import android.app.Activity;
import android.location.Location;

public interface NetworkActivityBase {
	public void doInitialRequests();
	
	public void onServerResponse(NetworkRequest req, NetworkResponse resp);
	public void onRequestCanceled(NetworkRequest req);
	public void onAlertDialogClosed(int ID, int whichButton);
	public void onCustomProgressCanceled(int customDialogId);
	public void onLocationChanged(Location location);
	public Object onRetainCustomData();
	public NetworkActivityWorker getWorker();
	public Activity getActivity();
}
