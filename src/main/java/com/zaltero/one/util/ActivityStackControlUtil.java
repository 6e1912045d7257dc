package com.zaltero.one.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, so that leaving the app can finish all of them.
 */
public class ActivityStackControlUtil {

	private static final List<Activity> activityList = new ArrayList<Activity>();

	private ActivityStackControlUtil() {
	}

	public static void add(Activity activity) {
		activityList.add(activity);
	}

	public static void remove(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Finishes every activity held, then forgets them.
	 */
	public static void finishProgram() {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
