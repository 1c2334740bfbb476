/*
 * Gives map screens the same request handling as the form screens by passing lifecycle, dialog and
 * activity-result callbacks to a NetworkActivityWorker. The worker is fetched or restored before
 * the superclass's onCreate, and it is told to accept responses only between onStart and onStop.
 * Retention is routed through the worker, so the worker and any custom data carry over a
 * configuration change.
 */
package com.tallavan.efm.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.tallavan.efm.widget.FormMapActivity;
import com.google.analytics.tracking.android.EasyTracker;

/** Parent class for all Activities that send to and receive asynchronous server responses */
public abstract class NetworkMapActivity extends FormMapActivity implements NetworkActivityBase {
	private NetworkActivityWorker worker;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Rebinds a retained worker to this instance after a rotation, or makes a new one.
		worker = NetworkActivityWorker.onCreate(this, savedInstanceState);
		super.onCreate(savedInstanceState);
	}
	
	@Override public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Responses are accepted only once the superclass has started and analytics tracking has
		// begun.
		worker.onStart();
	}
	
	@Override public void onResume() {
		worker.onResume();
		super.onResume();
	}
	
	@Override public void onPause() {
		super.onPause();
		worker.onPause();
	}
	
	@Override public void onStop() {
		// Delivery stops before the superclass stops.
		worker.onStop();
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		worker.onSaveInstanceState(outState);
	}
	
	/**
	 * Kept final because the worker's onCreate expects exactly this retained type when it restores
	 * itself.
	 */
	@Override public final NetworkActivityWorker.NetworkActivityRetainedData onRetainNonConfigurationInstance() {
		return worker.onRetainNonConfigurationInstance();
	}
	
	public Object onRetainCustomData() { return null; }
	
	/** Useful for retaining objects between orientation changes. */
	public Object getRetainedCustomData() {
		return worker.getRetainedCustomData();
	}
	
	@Override public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Results the worker does not consume, which is everything except its login-again request,
		// fall through to the superclass.
		if (!worker.onActivityResult(reqCode, resCode, data)) {
			super.onActivityResult(reqCode, resCode, data);
		}
	}
	
	@Override protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = super.onCreateDialog(id, args);
		if (dialog == null) dialog = worker.onCreateDialog(id, args);
		return dialog;
	}
	
	@Override protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The worker refreshes only alert dialogs; for every other id the superclass prepares the
		// dialog.
		if (!worker.onPrepareDialog(id, dialog, args)) super.onPrepareDialog(id, dialog, args);
	}
	
	public NetworkActivityWorker getWorker() { return worker; }
	
	/**
	 * Empty defaults; subclasses override the ones they need, for example doInitialRequests to
	 * reload after a successful re-login.
	 */
	public void onAlertDialogClosed(int ID, int whichButton) { }
	public void doInitialRequests() { }
	public void onCustomProgressCanceled(int customDialogId) { }
	public void onLocationChanged(Location location) { }
	public Activity getActivity() { return this; }
}
