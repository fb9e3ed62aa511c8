package com.belmedor.areabusassistant.info;

import java.io.Serializable;

//站点信息
public class StationInfo implements Serializable {

	/**
	 * Instances travel as Serializable; keep this value unless the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Field names match the server's JSON keys of getNearStation and getPassLine.
	 */
	private String stationName;//站名

	private String stationId;//站点编号

	/**
	 * Split on "," to get the lines, e.g. "1,5,K2" gives three lines.
	 */
	private String line;//经过线路, joined by ","

	private double lng;//经度

	private double lat;//纬度

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}
}
