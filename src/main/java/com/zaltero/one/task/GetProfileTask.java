package com.zaltero.one.task;

import android.os.Handler;
import android.os.Looper;

import com.zaltero.one.MainApplication;

/**
 * The scheduled profile pull. The HTTP client's handlers need a looper, so the pull is handed to
 * the main thread.
 */
public class GetProfileTask implements Runnable {

	@Override
	public void run() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MainApplication app = MainApplication.getInstance();
				if (app.isLogin()) {
					app.getProfileFromWeb();
				}
			}
		});
	}
}
