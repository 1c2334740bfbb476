/*
 * Stand-in for Google Maps v1's MapController (com.google.android.maps): moves its map's centre
 * and zoom at once, without animation.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** The view spans 360 degrees at zoom 0 and half as much at each level up; the deepest level that holds the span wins. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		double span = Math.max(latSpanE6, lonSpanE6) / 1E6;
		setZoom(span <= 0 ? MapView.MAX_ZOOM : (int) Math.floor(Math.log(360.0 / span) / Math.log(2)));
	}
}
