package com.belmedor.areabusassistant.info;

import java.io.Serializable;

/**
 * 换乘起终点: a named place with its map coordinates (Web Mercator x/y), kept as text.
 *
 */
public class TrafficInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	/**
	 * Public as well as behind a getter; both reach the same field.
	 */
	public String name;//名称

	/**
	 * Holds x, and lat holds y, both as text, so parse them before any arithmetic.
	 */
	private String lng;//x

	private String lat;//y

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}
}
