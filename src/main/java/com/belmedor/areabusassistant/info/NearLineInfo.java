/*
 * Holds one nearby line as read from server JSON: line name, direction, destination, nearest stop
 * and running hours.
 */
package com.belmedor.areabusassistant.info;

//周边线路信息
public class NearLineInfo {

	/**
	 * Field names match the server's JSON keys of getNearLine.
	 */
	private String lineName;//线路名称

	/**
	 * An int direction flag whose values come from the server.
	 */
	private int isUpDown;//上下行

	private String toStation;//开往

	private String stationName;//最近站点

	/**
	 * Operating hours, kept as the server's text.
	 */
	private String timeInfo;//运营时间

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public int getIsUpDown() {
		return isUpDown;
	}

	public void setIsUpDown(int isUpDown) {
		this.isUpDown = isUpDown;
	}

	public String getToStation() {
		return toStation;
	}

	public void setToStation(String toStation) {
		this.toStation = toStation;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getTimeInfo() {
		return timeInfo;
	}

	public void setTimeInfo(String timeInfo) {
		this.timeInfo = timeInfo;
	}
}
