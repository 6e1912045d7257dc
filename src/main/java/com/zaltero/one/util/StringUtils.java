package com.zaltero.one.util;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Null, empty and white space only are blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
