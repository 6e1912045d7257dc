package com.zaltero.one.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.MainApplication;
import com.zaltero.one.R;

/**
 * The one client of the app's server. Its cookie store keeps the session that login and regedit
 * open, so the later calls, which send no user id, go out as that user. The server's address is
 * the string resource server_url.
 */
public class DsdHttpClient {

	private static final String TAG = "DsdHttpClient";
	private static DsdHttpClient mInstance = null;

	private final AsyncHttpClient mClient = new AsyncHttpClient();
	private final String mBaseUrl;

	private DsdHttpClient() {
		MainApplication app = MainApplication.getInstance();
		mClient.setCookieStore(new PersistentCookieStore(app));
		mBaseUrl = app.getString(R.string.server_url);
	}

	public static synchronized DsdHttpClient getInstance() {
		if (mInstance == null) {
			mInstance = new DsdHttpClient();
		}
		return mInstance;
	}

	private void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
		LogUtil.d(TAG, "post " + path);
		mClient.post(mBaseUrl + path, params, handler);
	}

	public void login(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/login", params, handler);
	}

	public void regedit(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/regedit", params, handler);
	}

	/** Asks for an SMS code: type 1 to register, 2 to reset the password. */
	public void validateMobile(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/validateMobile", params, handler);
	}

	public void resetpwd(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/resetpwd", params, handler);
	}

	public void changePwd(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/changePwd", params, handler);
	}

	public void getProfile(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/getProfile", params, handler);
	}

	public void saveProfile(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/saveProfile", params, handler);
	}

	public void uploadAvatar(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/uploadAvatar", params, handler);
	}

	/** The signed-in user's records of params' "type". */
	public void getRecords(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/records", params, handler);
	}

	/** Opens a recharge order of params' "amount". */
	public void charge(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/charge", params, handler);
	}

	/** Reports the order params' "orderid" as paid. */
	public void chargePaid(RequestParams params, AsyncHttpResponseHandler handler) {
		post("user/chargePaid", params, handler);
	}

	public void checkUpdate(RequestParams params, AsyncHttpResponseHandler handler) {
		post("app/checkUpdate", params, handler);
	}
}
