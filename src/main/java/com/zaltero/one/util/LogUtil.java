package com.zaltero.one.util;

import android.util.Log;

/**
 * Log output of the app, over android.util.Log.
 */
public class LogUtil {

	private LogUtil() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, "" + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
}
