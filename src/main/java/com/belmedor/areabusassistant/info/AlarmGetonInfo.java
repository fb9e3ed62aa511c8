/*
 * Holds one boarding reminder. It stores the station and its sequence number, a start and end
 * time, and the line and its section line by name and number. It also keeps the up/down direction
 * with a direction text, how many stations ahead to warn, and an on/off switch. Values are only
 * stored and returned through getters and setters; no field is checked or derived.
 */
package com.belmedor.areabusassistant.info;

import android.os.Handler;

import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 设置提醒信息
 *
 */
public class AlarmGetonInfo {
	
	/**
	 * A primitive, so an unset id reads 0 rather than null.
	 */
	private int id;
	
	private String stationName;//站名
	
	private String startTime;//开始时间
	
	private String endTime;//结束时间
	
	private String lineName;//线路名称
	
	private String lineNo;//线路编号
	
	private String lineNoQujian;//区间线路编号
	
	private String lineNameQujian;//区间线路名称
	
	/**
	 * Marked transient for afinal's SQLite mapping, so the handler is not stored with the other
	 * columns.
	 */
	@Transient
	private Handler handler;//句柄
	
	/**
	 * Boxed, so it is null until set, and unboxing it in a condition before then throws.
	 */
	private Boolean alarmSwitch;//闹钟开关
	
	/**
	 * Like the other Integer fields here, null until set.
	 */
	private Integer stationCount;//提前站数
	
	private Integer stationNum;//站序号
	
	/**
	 * Kept as a number; the direction wording is held separately in orientationInfo.
	 */
	private Integer isUpDown;//上下行
	private String orientationInfo;//方向描述

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Boolean getAlarmSwitch() {
		return alarmSwitch;
	}

	public void setAlarmSwitch(Boolean alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}

	public Integer getStationCount() {
		return stationCount;
	}

	public void setStationCount(Integer stationCount) {
		this.stationCount = stationCount;
	}

	public Integer getStationNum() {
		return stationNum;
	}

	public void setStationNum(Integer stationNum) {
		this.stationNum = stationNum;
	}

	public Integer getIsUpDown() {
		return isUpDown;
	}

	public void setIsUpDown(Integer isUpDown) {
		this.isUpDown = isUpDown;
	}

	public String getOrientationInfo() {
		return orientationInfo;
	}

	public void setOrientationInfo(String orientationInfo) {
		this.orientationInfo = orientationInfo;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLineNo() {
		return lineNo;
	}



	public String getLineNoQujian() {
		return lineNoQujian;
	}

	public String getLineNameQujian() {
		return lineNameQujian;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public void setLineNoQujian(String lineNoQujian) {
		this.lineNoQujian = lineNoQujian;
	}

	public void setLineNameQujian(String lineNameQujian) {
		this.lineNameQujian = lineNameQujian;
	}
	
	
}
