package com.zaltero.one;

import android.content.Context;

/**
 * The object that banner pages reach as "qyJSInterface".
 */
public class QYJSInterface {

	private final Context mContext;

	public QYJSInterface(Context context) {
		mContext = context;
	}
}
