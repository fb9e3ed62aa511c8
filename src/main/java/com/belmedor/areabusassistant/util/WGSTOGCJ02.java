/*
 * Converts coordinates between WGS-84 and GCJ-02. wgs2gcj adds an offset computed by the
 * transformLat and transformLon polynomials, and gcj2wgs runs that forward step once and subtracts
 * its shift. The Point2D methods wrap these for map points. All methods are static and keep no
 * state.
 */
package com.belmedor.areabusassistant.util;

import java.util.HashMap;
import java.util.Map;

import com.torrerio.android.maps.Point2D;
import com.torrerio.android.maps.Util;

/**
 * WGS-84 与 GCJ-02（火星坐标）之间的转换
 */
public class WGSTOGCJ02 {

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * WGS-84 转 GCJ-02
	 */
	private static double[] wgs2gcj(double lon, double lat) {
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The polynomial outputs are scaled into degree offsets by radius terms built from A, EE
		// and the sine of the latitude.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lon + dLon, lat + dLat };
	}

	/**
	 * GCJ-02 转 WGS-84，键为 "lon"、"lat"
	 */
	public static Map<String, Double> gcj2wgs(double lon, double lat) {
		double[] gcj = wgs2gcj(lon, lat);
		Map<String, Double> map = new HashMap<String, Double>();
		// If wgs2gcj moves the given point by dLon and dLat, the result is lon − dLon and lat −
		// dLat. The shift is taken at the GCJ point itself rather than at the unknown WGS-84 one.
		map.put("lon", lon * 2 - gcj[0]);
		map.put("lat", lat * 2 - gcj[1]);
		return map;
	}

	/**
	 * 火星坐标转 GPS 坐标
	 */
	public static Point2D huoXing2GPS(Point2D point) {
		Map<String, Double> map = gcj2wgs(point.x, point.y);
		return new Point2D(map.get("lon"), map.get("lat"));
	}

	/**
	 * WGS-84 经纬度转为 GCJ-02 点的墨卡托坐标
	 */
	public static Point2D transformaspoint2(double lon, double lat) {
		double[] gcj = wgs2gcj(lon, lat);
		// The shifted longitude and latitude go to Util.lonLat2Mercator, so the result is in map
		// units, not degrees.
		return Util.lonLat2Mercator(gcj[0], gcj[1]);
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
