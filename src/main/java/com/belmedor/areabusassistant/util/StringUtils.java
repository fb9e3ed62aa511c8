package com.belmedor.areabusassistant.util;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * True for null, and for text that holds nothing but blanks (spaces, tabs, line breaks).
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}
}
