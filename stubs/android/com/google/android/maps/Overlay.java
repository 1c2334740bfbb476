/*
 * Stand-in for Google Maps v1's Overlay (com.google.android.maps): something laid over the map
 * that can take a tap at a point. No map tiles are drawn.
 */
package com.google.android.maps;

public abstract class Overlay {
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
