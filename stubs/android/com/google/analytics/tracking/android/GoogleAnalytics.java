/*
 * Stand-in for Google Analytics v2's GoogleAnalytics (com.google.analytics.tracking.android), an
 * analytics service that is not rebuilt here: it only keeps the app-level opt-out flag.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();
	private boolean appOptOut;

	/**
	 * The context is ignored here, while the real getInstance uses it to set up the instance.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}
}
