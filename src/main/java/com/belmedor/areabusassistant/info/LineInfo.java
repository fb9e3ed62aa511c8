/*
 * Serializable description of one direction of a line: its stations, its shape points, the up/down
 * flag and a station sequence number.
 */
package com.belmedor.areabusassistant.info;

import java.io.Serializable;
import java.util.ArrayList;

//线路信息
public class LineInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String lineInfo;//方向
	
	private ArrayList<LineStationInfo> stations;
	
	private ArrayList<LonLatInfo> points;
	
	/**
	 * Boxed, so null until set, like stationNum.
	 */
	private Integer isUpDown;//上下行
	
	private Integer stationNum;//站序号

	public String getLineInfo() {
		return lineInfo;
	}

	public void setLineInfo(String lineInfo) {
		this.lineInfo = lineInfo;
	}

	public ArrayList<LineStationInfo> getStations() {
		// When unset, returns a fresh empty list that is not kept, so adding to it changes
		// nothing; call setStations first. getPoints behaves the same way.
		return stations==null ? new ArrayList<LineStationInfo>() : stations;
	}

	public void setStations(ArrayList<LineStationInfo> stations) {
		this.stations = stations;
	}

	public ArrayList<LonLatInfo> getPoints() {
		return points == null ? new ArrayList<LonLatInfo>(): points;
	}

	public void setPoints(ArrayList<LonLatInfo> points) {
		this.points = points;
	}

	public Integer getIsUpDown() {
		return isUpDown;
	}

	public void setIsUpDown(Integer isUpDown) {
		this.isUpDown = isUpDown;
	}

	public Integer getStationNum() {
		return stationNum;
	}

	public void setStationNum(Integer stationNum) {
		this.stationNum = stationNum;
	}
	
}
