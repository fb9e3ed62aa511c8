package com.belmedor.areabusassistant.info;

import java.io.Serializable;

/**
 * 搜索记录: type 0 is a line (name is the line name), type 1 a place (name is PoiInfo JSON).
 *
 */
public class SearchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	/**
	 * 0 is a line, 1 a place; SearchResultAdapter shows nothing new for other values.
	 */
	private int type;//类型

	/**
	 * For type 1 this holds PoiInfo JSON, not display text.
	 */
	private String name;//名称

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
