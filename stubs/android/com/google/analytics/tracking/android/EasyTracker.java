/*
 * Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android): each
 * activity start and stop becomes a log line, unless the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	/**
	 * Ignores the context; the real EasyTracker uses it to read its settings.
	 */
	public void setContext(Context context) { }

	public void activityStart(Activity activity) {
		log("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		log("stop " + activity.getClass().getSimpleName());
	}

	private void log(String message) {
		if (!GoogleAnalytics.getInstance(null).getAppOptOut())
			Log.i("Analytics", message);
	}
}
