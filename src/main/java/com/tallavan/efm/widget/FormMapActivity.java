/*
 * MapActivity base that, before Eclair, sends the first Back press to onBackPressed and consumes
 * it; held-key repeats and other keys get default handling.
 */
package com.tallavan.efm.widget;

import android.os.Build;
import android.view.KeyEvent;

import com.google.android.maps.MapActivity;

public abstract class FormMapActivity extends MapActivity {
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    onBackPressed();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
