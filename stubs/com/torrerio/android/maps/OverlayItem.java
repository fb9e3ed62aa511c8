// Plain stand-in for the map SDK's OverlayItem (the map renderer cannot be had here): one marker
// of an ItemizedOverlay, its point, title, snippet and own marker drawable.
package com.torrerio.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final Point2D point;
	private final String title;
	private final String snippet;
	/** The item's own marker; null to use its overlay's default marker. */
	Drawable marker;

	public OverlayItem(Point2D point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public Point2D getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
