/*
 * Stand-in for Google Maps v1's MapActivity (com.google.android.maps), which no package registry
 * serves: a plain Activity whose subclass says whether it shows a route.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
