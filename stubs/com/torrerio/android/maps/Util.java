// Small working replacement for the map SDK's Util (the SDK is not served here): conversion
// between longitude/latitude in degrees and spherical Web Mercator metres (EPSG:3857).
package com.torrerio.android.maps;

public final class Util {

	/** Radius of the sphere used by Web Mercator, in metres. */
	private static final double R = 6378137.0;

	private Util() {
	}

	public static Point2D lonLat2Mercator(double lon, double lat) {
		double x = Math.toRadians(lon) * R;
		double y = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		return new Point2D(x, y);
	}

	public static Point2D Mercator2lonLat(double x, double y) {
		double lon = Math.toDegrees(x / R);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
		return new Point2D(lon, lat);
	}
}
