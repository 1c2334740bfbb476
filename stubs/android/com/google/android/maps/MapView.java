/*
 * Stand-in for Google Maps v1's MapView (com.google.android.maps), which no package registry
 * serves: a plain map area that keeps its centre, zoom and overlays, and saves and restores its centre and zoom. It draws no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MAX_ZOOM = 21;
	private static final String STATE_LAT = "mapViewLat", STATE_LNG = "mapViewLng", STATE_ZOOM = "mapViewZoom";

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8EEE0);
	}

	public void setBuiltInZoomControls(boolean on) { }

	public List<Overlay> getOverlays() { return overlays; }
	public MapController getController() { return controller; }
	public GeoPoint getMapCenter() { return center; }
	public int getZoomLevel() { return zoom; }

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoom;
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt(STATE_LAT, center.getLatitudeE6());
		state.putInt(STATE_LNG, center.getLongitudeE6());
		state.putInt(STATE_ZOOM, zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		setCenter(new GeoPoint(state.getInt(STATE_LAT), state.getInt(STATE_LNG)));
		setZoom(state.getInt(STATE_ZOOM, 1));
	}
}
