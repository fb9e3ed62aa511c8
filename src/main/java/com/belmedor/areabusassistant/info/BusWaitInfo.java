/*
 * Holds one arrival reminder: a direction flag, the station name and number, the line name, the
 * end station that gives the direction, and a tag. It has plain getters and setters.
 */
package com.belmedor.areabusassistant.info;

import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 到站提醒信息
 *
 */
public class BusWaitInfo {
	
	/**
	 * Boxed, so null until set; isUpDown below is a primitive and reads 0 when unset.
	 */
	private Integer id;
	
	/** 上下行标识 */
	private int isUpDown;
	
	/** 站名 */
	private String stationName;
	
	/** 线名 */
	private String linename;
	
	/** 站号 */
	private Integer stationNum;
	
	/** 行驶方向 */
	private String endStationName;
	
	/** 标识 */
	private String tag;
	
	/**
	 * This field and stationNo are transient for afinal's SQLite mapping and start as empty
	 * strings. They are not stored, and a fresh object returns an empty string rather than null.
	 */
	@Transient
	private String lineNo = "";
	
	@Transient
	private String stationNo = "";

	public int getIsUpDown() {
		return isUpDown;
	}

	public void setIsUpDown(int isUpDown) {
		this.isUpDown = isUpDown;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getLinename() {
		return linename;
	}

	public void setLinename(String linename) {
		this.linename = linename;
	}

	public Integer getStationNum() {
		return stationNum;
	}

	public void setStationNum(Integer stationNum) {
		this.stationNum = stationNum;
	}

	public String getEndStationName() {
		return endStationName;
	}

	public void setEndStationName(String endStationName) {
		this.endStationName = endStationName;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLineNo() {
		return lineNo;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public String getStationNo() {
		return stationNo;
	}

	public void setStationNo(String stationNo) {
		this.stationNo = stationNo;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
