/*
 * Collects app-wide static values: the app download URL prefix, region settings, broadcast action
 * strings, screen size slots, and a table mapping POI category labels to map style names. The
 * class has no methods; its only code is one static block that fills the table once, when the
 * class loads.
 */
package com.belmedor.areabusassistant.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field is static. DOWN_URL is concatenated once at class load from whatever
 * ServerURL.IP_MAIN holds then. The broadcast strings are plain non-final fields, and the sender
 * and its receivers must use the same value. So if one is reassigned, LocationUtil's sendBroadcast
 * and any receiver registered with the old value stop matching.
 */
public class Constants {

	// 升级APP地址 +城市编码
	public static final String DOWN_URL = ServerURL.IP_MAIN + "/WifiMobileLbs/index/downloadApp/";

	// 所属区域名
	public static final String COVERAGENAME = "";

	// 所属城市编码
	public static final String CITYCODE = "";
	
	// 自定义接数据名
	public static final String DATANAME = "TrafficAnalystPOI:TM411381";

	// 是否开启自定义
	public static Boolean openCustom = false;

	// 定位广播
	public static String locationBroadcast = "broadcast_locationbroadcast";

	// 更新公交车位置线程停止广播
	public static String updateBroadcast = "broadcast_update_broadcast";

	// 设置常用地址广播
	public static String setCommonAddressBroadcast = "broadcast_setcommonaddress";
	
	//更新离线站点广播
	public static String busstateupdateBroadcast = "busstateupdate_broadcast";
	
	// 分辨率
	public static int screenhight;

	/**
	 * Both screen fields start at 0 and stay 0 until some code assigns them, so readers must not
	 * rely on them before that.
	 */
	public static int screenwidth;
	
	//自定义poi  key 对应value 值
	public static Map<String, String> map = new HashMap<String, String>();
	static {
		// Runs once at class load. HashMap.put with a key that is already present replaces the
		// earlier value, so for a repeated key only the value from the last such line remains.
		map.put("", "Food_China_pt@POI_Other");
		map.put("", "Food_Fast_pt@POI_Other");
		map.put("", "Food_West_pt@POI_Other");
		map.put("", "Bread_pt@POI_Other");
		map.put("", "Food_Bar_pt@POI_Other");
		map.put("", "Coffee_pt@POI_Other.2");
		map.put("", "");
		map.put("", "Park_A_pt@POI_Other");
		map.put("", "Square_pt@POI_Other");
		map.put("", "Stadium_A_pt@POI_Other");
		map.put("", "Museum_B_pt@POI_Other");
		map.put("", "Travel_pt@POI_Other");
		map.put("", "Garden_pt@POI_Other");
		map.put("", "");
		map.put("", "Sight_A_pt@POI_Other");
		map.put("", "Ticket_pt@POI_Other");
		map.put("", "Carstation_pt@POI_Other");
		map.put("", "TraStation_pt@POI_Other");
		map.put("", "LotteryStation_pt@POI_Other");
		map.put("", "Mobile_pt@POI_Other.1");
		map.put("", "Hospital_A_pt@POI_Other");
		map.put("", "Community_hospital_pt@POI_Other");
		map.put("", "Epidemic_pt@POI_Other");
		map.put("", "Paper_pt@POI_Other");
		map.put("", "Police_pt@POI_Other");
		map.put("", "School_pt@POI_Other.1");
		map.put("", "Hotel_A_pt@POI_Other");
		// The key is two labels joined by a comma, so a lookup matches only that exact combined
		// string, not either label alone.
		map.put("星级宾馆,公寓", "Hotel_B_pt@POI_Other");//星级宾馆
		map.put("", "Hotel_C_pt@POI_Other");
		map.put("", "Pill_pt@POI_Other");
		map.put("", "Supermarket_pt@POI_Other");
		map.put("", "Convenience_pt@POI_Other");
		map.put("", "Retail_pt@POI_Other");
		map.put("", "Bank_pt@POI_Other.1");
		map.put("", "Baby_pt@POI_Other");
		map.put("", "Barber_pt@POI_Other");
		map.put("", "");
		map.put("", "");
	}

}
