/*
 * Holds one get-off reminder as a database row; the reminder adapters save, update and delete it
 * through FinalDb.
 */
package com.belmedor.areabusassistant.info;

/**
 * 下车提醒信息
 *
 */
public class AlarmGetoffInfo {

	/**
	 * Row id; AlarmGetoffAdapter passes the whole object to FinalDb update and delete, which use
	 * it to find the stored row.
	 */
	private int id;

	/**
	 * AlarmGetoffInsertAdapter compares this together with stationName, both through
	 * String.valueOf, to reject duplicate reminders.
	 */
	private String stationId;//站点编号

	private String stationName;//站名

	/**
	 * Coordinates are plain doubles, so an unset value reads as 0.0.
	 */
	private double lng;//经度

	private double lat;//纬度

	/**
	 * Reminder distance in metres, kept as text.
	 */
	private String distance;//提醒距离

	/**
	 * "true" or "false", kept as text.
	 */
	private String alarmSwitch;//提醒开关

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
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

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAlarmSwitch() {
		return alarmSwitch;
	}

	public void setAlarmSwitch(String alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}
}
