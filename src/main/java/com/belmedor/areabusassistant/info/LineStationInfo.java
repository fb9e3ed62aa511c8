package com.belmedor.areabusassistant.info;

import com.belmedor.areabusassistant.dengzhou.R;

import java.io.Serializable;

//线路站点信息
public class LineStationInfo implements Serializable {

	/**
	 * Instances travel as Serializable; keep this value unless the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Field names match the server's JSON keys (stationName, stationId, lng, lat).
	 */
	private String stationName;//站名

	private String stationId;//站点编号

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

	/**
	 * Background of the station number in the line list.
	 */
	public int getStationNoBg() {
		// Every station gets the same gray dot.
		return R.drawable.ic_dot_gray;
	}
}
