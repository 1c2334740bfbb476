/*
 * Stand-in for the map-balloons route overlay (com.readystatesoftware.mapviewballoons), which no
 * package registry serves: one segment of a route, from one point to the next, in a colour. It
 * is kept on the map's overlay list; no line is drawn.
 */
package com.readystatesoftware.mapviewballoons;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

public class MapRouteOverlay extends Overlay {
	private final GeoPoint from, to;
	private final int mode, color;

	public MapRouteOverlay(GeoPoint from, GeoPoint to, int mode, int color) {
		this.from = from;
		this.to = to;
		this.mode = mode;
		this.color = color;
	}
}
