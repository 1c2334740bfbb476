/*
 * Stand-in for Google Analytics v2's Tracker (com.google.analytics.tracking.android): a screen
 * view becomes a log line, unless the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	/**
	 * Only writes a log line; the real sendView sends a screen-view hit.
	 */
	public void sendView(String screenName) {
		if (!GoogleAnalytics.getInstance(null).getAppOptOut())
			Log.i("Analytics", "view " + screenName);
	}
}
