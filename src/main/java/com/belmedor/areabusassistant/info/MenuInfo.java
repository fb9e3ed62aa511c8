package com.belmedor.areabusassistant.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//分类菜单: the categories, and the items of each category
public class MenuInfo {

	/**
	 * The list keeps the order of the categories; the map does not.
	 */
	public List<String> category = new ArrayList<String>();

	/**
	 * Keyed by the names in category.
	 */
	public Map<String, List<String>> detail = new HashMap<String, List<String>>();
}
