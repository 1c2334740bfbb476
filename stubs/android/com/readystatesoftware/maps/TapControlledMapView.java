/*
 * Stand-in for the map-balloons library's TapControlledMapView (com.readystatesoftware.maps),
 * which no package registry serves: a MapView that reports a single tap to its listener.
 */
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {
	private OnSingleTapListener singleTapListener;

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && singleTapListener != null && singleTapListener.onSingleTap(ev))
			return true;
		return super.onTouchEvent(ev);
	}
}
