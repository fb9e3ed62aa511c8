// Plain stand-in for the map SDK's DefaultItemizedOverlay (the map renderer cannot be had here):
// an ItemizedOverlay over a list of items, with one default marker.
package com.torrerio.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

public class DefaultItemizedOverlay extends ItemizedOverlay {

	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public DefaultItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	@Override
	int size() {
		return items.size();
	}

	@Override
	OverlayItem getItem(int i) {
		return items.get(i);
	}
}
