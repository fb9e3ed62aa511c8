// Small working replacement for the map SDK's Point2D (the SDK is not served here): a point with
// public x and y, longitude/latitude or Web Mercator metres as the caller uses it.
package com.torrerio.android.maps;

import java.io.Serializable;

public class Point2D implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
