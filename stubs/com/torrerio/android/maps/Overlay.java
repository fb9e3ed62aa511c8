// Plain stand-in for the map SDK's overlay base (the map renderer cannot be had here): something
// that MapView draws over the (absent) map, in Web Mercator coordinates.
package com.torrerio.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws this overlay with the view's current centre and zoom. */
	abstract void draw(Canvas canvas, MapView mapView);

	/** A tap at view pixel (x, y); true when this overlay took it. */
	boolean onTap(float x, float y, MapView mapView) {
		return false;
	}
}
