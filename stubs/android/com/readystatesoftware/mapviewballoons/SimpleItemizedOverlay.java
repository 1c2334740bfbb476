/*
 * Stand-in for the map-balloons library's SimpleItemizedOverlay
 * (com.readystatesoftware.mapviewballoons), which no package registry serves. A tap on a marker
 * opens its balloon (gives it the focus, centring the map on it when asked); a tap on the marker
 * whose balloon is open is a tap on the balloon.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class SimpleItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final Drawable marker;
	private final MapView mapView;
	private boolean showClose = true, showDisclosure = true, snapToCenter = true;

	public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.marker = defaultMarker;
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem item) { items.add(item); }
	public void addOverlays(List<OverlayItem> list) { items.addAll(list); }

	public void clear() {
		items.clear();
		setFocus(null);
	}

	public void hideAllBalloons() { setFocus(null); }
	public void setShowClose(boolean show) { showClose = show; }
	public void setShowDisclosure(boolean show) { showDisclosure = show; }
	public void setSnapToCenter(boolean snap) { snapToCenter = snap; }

	protected boolean onBalloonTap(int index, OverlayItem item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
		if (getFocus() == item)
			return onBalloonTap(index, item);
		setFocus(item);
		if (snapToCenter)
			mapView.getController().animateTo(item.getPoint());
		return true;
	}
}
