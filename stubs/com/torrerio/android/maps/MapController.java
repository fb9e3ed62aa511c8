// Plain stand-in for the map SDK's map controller (the map renderer cannot be had here): moves a
// MapView's centre and sets its zoom.
package com.torrerio.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.changeZoom(zoom);
	}

	public void setCenter(Point2D center) {
		mapView.changeCenter(center);
	}

	/** Moves to the point at once; the stand-in has no animation. */
	public void animateTo(Point2D center) {
		mapView.changeCenter(center);
	}
}
