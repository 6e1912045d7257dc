/*
 * Records whether a network connection is up in two places, the static
 * MainApplication.isNetWorkAvailable and the stored SharePreferenceUtil setting. The broadcast
 * path and the direct startup call both end in the same method.
 */
package com.zaltero.one.recv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltero.one.MainApplication;
import com.zaltero.one.util.LogUtil;
import com.zaltero.one.util.SharePreferenceUtil;

/**
 * Keeps MainApplication.isNetWorkAvailable and SharePreferenceUtil's networkAvailable in step
 * with the connection, at start and on each connectivity change.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		initNetworkStatus(context);
	}

	/**
	 * Static so that it can be called at startup without any broadcast.
	 */
	public static void initNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as unavailable;
		// so does a network that is not connected.
		boolean available = info != null && info.isConnected();
		LogUtil.d(TAG, "network available=" + available);
		MainApplication.isNetWorkAvailable = available;
		SharePreferenceUtil.getInstance(context).setNetworkAvailable(available);
	}
}
