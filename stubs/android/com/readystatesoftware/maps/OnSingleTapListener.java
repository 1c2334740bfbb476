/*
 * Stand-in for the map-balloons library's OnSingleTapListener (com.readystatesoftware.maps),
 * which no package registry serves.
 */
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {
	boolean onSingleTap(MotionEvent e);
}
