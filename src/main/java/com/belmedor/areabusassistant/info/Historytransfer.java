/*
 * Holds one saved transfer query: the two display names, plus the two end places as TrafficInfo
 * JSON.
 */
package com.belmedor.areabusassistant.info;

/**
 * 换乘历史: the start and end names, and both places as TrafficInfo JSON.
 *
 */
public class Historytransfer {

	private int id;

	/**
	 * Keeping the names beside the JSON means showing them needs no parsing.
	 */
	private String startStationName;//起点名称

	private String endStationName;//终点名称

	/**
	 * Must be parsed back into TrafficInfo to get at the coordinates, which are themselves stored
	 * as text.
	 */
	private String startStation;//起点(TrafficInfo JSON)

	private String endStation;//终点(TrafficInfo JSON)

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartStationName() {
		return startStationName;
	}

	public void setStartStationName(String startStationName) {
		this.startStationName = startStationName;
	}

	public String getEndStationName() {
		return endStationName;
	}

	public void setEndStationName(String endStationName) {
		this.endStationName = endStationName;
	}

	public String getStartStation() {
		return startStation;
	}

	public void setStartStation(String startStation) {
		this.startStation = startStation;
	}

	public String getEndStation() {
		return endStation;
	}

	public void setEndStation(String endStation) {
		this.endStation = endStation;
	}
}
