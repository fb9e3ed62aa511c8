/*
 * Holds one bus's live position and status, with helpers for display text.
 */
package com.belmedor.areabusassistant.info;

import android.text.TextUtils;

/**
 * 车的状态
 *
 */
public class BusState{
	
	public String lng;
	
	public String lat;
	
	public int busNo;
	
	 //0:普通   1:空调   2：区间 
	public int busType;
	
	/** 上下行 */ 
	public int isUpdown;
	
	public int onStation;
	
	public int away;
	
	public int fullRate;
	
	public int labelNo;
	
	public String siteTime;
	
	/**
	 * 去掉前面的日期部分
	 */
	public String getSiteTime(){
		if(TextUtils.isEmpty(siteTime)){
			return "";
		}else if(siteTime.length() > 10){
			return siteTime.substring(10, siteTime.length());
		}else{
			return siteTime;
		}
	}
	
	public String getBusTypeStr(){
		// Any type other than 0, 1 or 2 yields an empty string.
		switch (busType) {
		case 0:
			return "普通";
		case 1:
			return "空调";
		case 2:
			return "区间";
		}
		return "";
	}
	
	@Override
	public boolean equals(Object o) {
		// The cast throws for null or for other types.
		BusState bus = (BusState)o;
		// Position and the other fields are ignored. hashCode uses the same two fields; for
		// example, bus 12 of type 1 hashes to 373.
		return this.busNo == bus.busNo && this.busType == bus.busType;
	}

	@Override
	public int hashCode() {
		return 31 * busNo + busType;
	}
	
}
