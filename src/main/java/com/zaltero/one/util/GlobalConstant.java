package com.zaltero.one.util;

import java.util.Locale;

public class GlobalConstant {

	/** Locale for case changes and date formats that must not follow the user's language. */
	public static final Locale locale = Locale.CHINA;

	private GlobalConstant() {
	}
}
