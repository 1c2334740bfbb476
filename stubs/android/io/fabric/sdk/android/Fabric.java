/*
 * Stand-in for Fabric (io.fabric.sdk.android), the service that starts Crashlytics; it is not
 * rebuilt here: starting the kits is a log line.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	public static void with(Context context, Object... kits) {
		Log.i("Fabric", "started " + kits.length + " kit(s)");
	}
}
