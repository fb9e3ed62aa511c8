/*
 * Serializable point of interest with a map position, address, name and station id, all held in
 * public fields.
 */
package com.belmedor.areabusassistant.info;

import com.torrerio.android.maps.Point2D;

import java.io.Serializable;

//POI信息
public class PoiInfo  implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public Point2D point2d;
	
	public String address;
	
	public String name;
	
	public String stationId;
}
