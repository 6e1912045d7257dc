/*
 * Resets a forgotten login password in two server round trips. The code button sends the phone
 * number to request an SMS code; the confirm button checks the form locally, then sends the
 * number, new password, code and the returned SMS id to the reset call. Both requests carry a
 * timestamp, the imei value from MainApplication and an MD5 sign built from them. Both go through
 * DsdHttpClient.getInstance() with a progress dialog shown while they wait. The SMS id and the
 * 60-second resend timer are the state carried between the two steps, and a successful reset opens
 * LoginActivity and closes this screen.
 */
package com.zaltero.one;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.MD5;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class FindPwdActivity extends Activity {
	private static final String TAG = "FindPwdActivity";
	private final String mPageName = "FindPwdPage";
	/**
	 * Kept so the anonymous listeners and response handlers can reach the activity as a Context.
	 */
	private FindPwdActivity mActivity;

	public EditText mobileTv;
	public EditText passwordTv;
	public EditText passwordTv2;
	public EditText valcodeTv;

	public Button btnConfirm;
	public Button btnValCode;
	public ImageButton mBackMainBtn;
	/**
	 * SMS id returned by the code request and sent back with the reset. It stays 0 until a code
	 * request answers with code 0 and an "smsid" field, so a reset sent before that carries "0".
	 */
	private Long smsid=0L;
	/**
	 * Resend countdown, created only after a successful code request and cancelled in onDestroy.
	 */
	private CountDownTimer timer;

	@Override
	public void onBackPressed() {
		super.onBackPressed();     
		mActivity.finish();
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd);

		mActivity = this;

		mBackMainBtn = (ImageButton)findViewById(R.id.backmain_btn);
		btnConfirm = (Button)findViewById(R.id.confirm_btn);
		btnValCode=(Button)findViewById(R.id.valcode_btn);

		mobileTv = (EditText)findViewById(R.id.edit_mobile_tv);
		valcodeTv = (EditText)findViewById(R.id.edit_valcode_tv);
		passwordTv = (EditText)findViewById(R.id.edit_password_tv);
		passwordTv2 = (EditText)findViewById(R.id.edit_password2_tv);

		mBackMainBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordTv.getText().toString();
				String password2 = passwordTv2.getText().toString();
				String valcode=valcodeTv.getText().toString();
				String mobile=mobileTv.getText().toString(); 
				// Checks run in this order and stop at the first failure with a toast: phone, SMS
				// code, password, repeated password, then whether the two passwords match. The
				// reset request is sent only when all of them pass.
				if (TextUtils.isEmpty(mobile)) {
					Toast.makeText(FindPwdActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(valcode)) {
					Toast.makeText(FindPwdActivity.this, "请输入手机短信验证码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password)) {
					Toast.makeText(FindPwdActivity.this, "请输入登陆密码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password2)) {
					Toast.makeText(FindPwdActivity.this, "请再次输入登陆密码", Toast.LENGTH_SHORT).show();
				} else if (!password2.equals(password)) {
					Toast.makeText(FindPwdActivity.this, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();

				}else {
					// 找回密码
					resetpwd(mobile,password,valcode);
				}

			}
		});

		btnValCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobile=mobileTv.getText().toString(); 
				// Only emptiness of the number is checked here; its format is left to the server.
				if(TextUtils.isEmpty(mobile)){
					Toast.makeText(FindPwdActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();				
					return;
				}
				
				getValCode(mobile);
				
			}
		});
		
		ActivityStackControlUtil.add(this);
	}

	
	
	/**
	 * 密码重置
	 */

	private void resetpwd(String mobile,String userpwd,String valcode) {

		InputMethodManager imm = (InputMethodManager)mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's token identifies the same window, so the confirm button's token is enough to
		// close the keyboard.
		imm.hideSoftInputFromWindow(btnConfirm.getWindowToken(), 0);

		// The dialog is indeterminate and cancelable, so the user can dismiss it, but the request
		// keeps running and its callbacks still fire.
		final ProgressDialog progressDialog = ProgressDialog.show(FindPwdActivity.this, "",
				"正在重置密码，请稍后", true, true);
		progressDialog.show();

		RequestParams params = new RequestParams();		
		params.put("mobile", mobile);
		params.put("password", userpwd);
		params.put("valcode",valcode);
		params.put("smsid", String.valueOf(smsid));
		long timestamp = System.currentTimeMillis();
		params.put("timestamp", String.valueOf(timestamp));
		// 接口版本
		params.put("version", "v1");
		// 软件市场
		params.put("channel", MainApplication.channel);
		// 手机唯一标识
		params.put("imei", MainApplication.getInstance().imei);
		String appSecret = "YOUR_APP_SECRET";
		String srcString = appSecret;
		try {
			// 生成MD5时取服务器key，格式为:appsecret|imei|timestamp|appsecret
			String md5String = String.format("%s|%s|%d|%s", appSecret,
					MainApplication.getInstance().imei, timestamp, appSecret);
			srcString = MD5.md5(md5String);
			params.put("sign", srcString);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		DsdHttpClient.getInstance().resetpwd(params,
				new JsonHttpResponseHandler() {
			// The handler calls one of the two failure overloads depending on whether the failure
			// body parsed as a JSON object. Both show the same message and close the dialog.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(mActivity,
						"重置密码失败，请稍后重试！",Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(mActivity,
						"重置密码失败，请稍后重试！",Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jresult) {
				try {
					progressDialog.cancel();
					if (jresult == null) {
						Toast.makeText(mActivity,
								"重置密码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					} else {
						// getInt and getString throw when the key is missing or can't be
						// converted. That lands in the catch below, which shows the generic
						// failure toast.
						int code = jresult.getInt("code");
						if (code == 0) {
							Toast.makeText(mActivity, "密码重置成功！",
									Toast.LENGTH_SHORT).show();
							// On code 0 the login screen opens and this activity finishes, with a
							// slide-left transition for the forward direction.
							Intent localMainIntent = new Intent();
							localMainIntent.setClass(mActivity,
									LoginActivity.class);
							startActivity(localMainIntent);
							finish();
							overridePendingTransition(
									R.anim.push_left_in,
									R.anim.push_left_out);
						} else {
							// Any non-zero code shows the server's "msg" text and leaves the form
							// filled in, so the user can correct it and retry.
							Toast.makeText(FindPwdActivity.this,
									jresult.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity,
							"重置密码失败，请稍后重试！", Toast.LENGTH_SHORT).show();

				}
			}
		});

	}
	
	
	
	/**
	 * 获取手机验证码
	 */

	private void getValCode(String mobile) {

		InputMethodManager imm = (InputMethodManager)mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btnConfirm.getWindowToken(), 0);

		final ProgressDialog progressDialog = ProgressDialog.show(FindPwdActivity.this, "",
				"正在验证手机号码，请稍后", true, true);
		progressDialog.show();

		RequestParams params = new RequestParams();		
		params.put("mobile",mobile);		
		long timestamp = System.currentTimeMillis();
		params.put("timestamp", String.valueOf(timestamp));
		// 接口版本
		params.put("version", "v1");	
		// 手机唯一标识
		params.put("imei", MainApplication.getInstance().imei);
		// Unlike the reset call, this request sends no channel but adds "type" set to "2".
		params.put("type", "2");

		String appSecret = "YOUR_APP_SECRET";
		String srcString = appSecret;
		try {
			String md5String = String.format("%s|%s|%d|%s", appSecret,
					MainApplication.getInstance().imei, timestamp, appSecret);
			srcString = MD5.md5(md5String);
			params.put("sign", srcString);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		DsdHttpClient.getInstance().validateMobile(params,
				new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(mActivity,
						"验证失败，请稍后重试！",Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(mActivity,
						"验证失败，请稍后重试！",Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jresult) {
				try {
					progressDialog.cancel();
					if (jresult == null) {
						Toast.makeText(mActivity,
								"验证失败，请稍后重试！", Toast.LENGTH_SHORT).show();
						
					} else {
						int code = jresult.getInt("code");
						// The countdown starts only when the answer has code 0 and also carries an
						// "smsid". Code 0 without it falls to the else branch and shows "msg".
						if (code == 0&&jresult.has("smsid")) {
							smsid =jresult.getLong("smsid");						
						
							btnValCode.setText("剩下60秒");
							// Disabling the button blocks another code request until onFinish
							// enables it again.
							btnValCode.setEnabled(false);							
							// Runs 60,000 ms in total with a tick every 1,000 ms. onTick divides
							// the remaining milliseconds by 1000 with integer division, so 59,980
							// ms left shows 59.
							timer = new CountDownTimer(60*1000, 1000) {  
								@Override  
								public void onTick(long millisUntilFinished) {
									btnValCode.setText("剩下"+millisUntilFinished / 1000+"秒");    //按钮上显示计时，在onTick方法中显示    
								}  
								@Override  
								public void onFinish() {  
									btnValCode.setText("获取验证码");
									btnValCode.setEnabled(true);
								}  
							}.start();   
							
							
						} else {
							Toast.makeText(FindPwdActivity.this,
									jresult.getString("msg"),
									Toast.LENGTH_SHORT).show();
							
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity,
							"验证失败，请稍后重试！", Toast.LENGTH_SHORT).show();

				}
				
				
				
			}
		});

	}
	
	
	@Override
	protected void onDestroy() {
		// Stopping the timer keeps its callbacks from touching the button after the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page tracking for the analytics agent is paired: onResume starts the named page and
		// onPause ends it.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mActivity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mActivity);
	}


}
