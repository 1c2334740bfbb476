/*
 * Stand-in for Google Maps v1's ItemizedOverlay (com.google.android.maps): a list of markers, one
 * of which may have the focus. A tap on a marker's point focuses it.
 */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	protected final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private int lastFocusedIndex = -1;

	public Item getItem(int index) { return items.get(index); }
	public int size() { return items.size(); }
	public Item getFocus() { return focus; }
	public final int getLastFocusedIndex() { return lastFocusedIndex; }

	public void setFocus(Item item) {
		focus = item;
		if (item != null)
			lastFocusedIndex = items.indexOf(item);
	}

	protected boolean onTap(int index) {
		setFocus(items.get(index));
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getPoint().equals(p))
				return onTap(i);
		}
		return false;
	}
}
