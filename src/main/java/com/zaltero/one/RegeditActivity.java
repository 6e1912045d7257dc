/*
 * Registration screen that collects a mobile number, an SMS code and a password twice, and signs
 * up through two asynchronous server calls. The user first taps the code button, and getValCode
 * stores the server's smsid and starts a 60-second countdown on that button. The register button
 * then checks the inputs and calls regedit, which sends the stored smsid along with the form
 * values. On success it saves a LoginInfo record and the active user, opens MainTabActivity and
 * finishes. onCreate adds the activity to ActivityStackControlUtil, and onDestroy removes it and
 * cancels any running countdown.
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
import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.dao.base.LoginInfo;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.MD5;
import com.zaltero.one.util.SharePreferenceUtil;
import com.zaltero.one.vo.ActiveUserInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegeditActivity extends  Activity{
	/**
	 * Page name passed to the analytics agent; the same value must reach both onPageStart in
	 * onResume and onPageEnd in onPause so the two calls pair up.
	 */
	private final String mPageName = "RegeditPage";
	
	public ImageButton mBackMainBtn;
	
	public Button btnRegedit;
	public Button btnValCode;
	public EditText mobileTv;
	public EditText valcodeTv;
	public EditText passwordTv;
	public EditText passwordTv2;
	
	private RegeditActivity mActivity;
	private SharePreferenceUtil mSharePreferenceUtil;
	/**
	 * Stays 0 until a successful code request stores the server-issued id, so registering without
	 * requesting a code sends "0" as smsid.
	 */
	private Long smsid = 0l;
	/**
	 * Kept in a field only so onDestroy can cancel the countdown; each successful code request
	 * replaces it, but the button stays disabled while a countdown runs.
	 */
	private CountDownTimer mCountDownTimer;
	
	private static final String TAG = "RegeditActivity";
	
	@Override
	public void onBackPressed() {
		// After the default back handling, the explicit finish and right-slide transition give
		// back the same animation as the header back button.
		super.onBackPressed();
		mActivity.finish();
		mActivity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_regedit);
		
		// Held so the anonymous listeners and HTTP callbacks can reach the activity.
		mActivity = RegeditActivity.this;
		
		mSharePreferenceUtil = SharePreferenceUtil.getInstance(this);
		
        mBackMainBtn = (ImageButton) findViewById(R.id.backmain_btn);
        btnRegedit = (Button) findViewById(R.id.regedit_btn);
        btnValCode = (Button) findViewById(R.id.valcode_btn);
        mobileTv = (EditText) findViewById(R.id.edit_mobile_tv);
        valcodeTv = (EditText) findViewById(R.id.edit_valcode_tv);
        passwordTv = (EditText) findViewById(R.id.edit_password_tv);
        passwordTv2 = (EditText) findViewById(R.id.edit_password2_tv);
        
        mBackMainBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// finish current activity
				mActivity.finish();
				mActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
        
        btnValCode.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only emptiness is checked here; the number's format is left to the server.
				String mobile = mobileTv.getText().toString();
				if (TextUtils.isEmpty(mobile)) {
					Toast.makeText(RegeditActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				getValCode(mobile);
			}
		});
        
        btnRegedit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String  passwd =  passwordTv.getText().toString();
				String  passwd2 =  passwordTv2.getText().toString();
				String  valcode =  valcodeTv.getText().toString();
				String mobile = mobileTv.getText().toString();
				
				// Checks run in order and only the first failure is shown; for example, matching
				// non-empty passwords with an empty code show only the code prompt. regedit runs
				// only when all five checks pass.
				if (TextUtils.isEmpty(mobile)) {
					Toast.makeText(RegeditActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(valcode)) {
					Toast.makeText(RegeditActivity.this, "请输入手机短信验证码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(passwd)) {
					Toast.makeText(RegeditActivity.this, "请输入登陆密码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(passwd2)) {
					Toast.makeText(RegeditActivity.this, "请再次输入登陆密码", Toast.LENGTH_SHORT).show();
				} else if (!passwd2.equals(passwd)) {
					Toast.makeText(RegeditActivity.this, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
				} else {			
					regedit(mobile, passwd, valcode);
				}
				
			}
		});
        ActivityStackControlUtil.add(this);
	}
	
	/**
	 * Hides the keyboard, shows a cancelable progress dialog, then posts the signed form; the
	 * dialog is closed by whichever callback the response reaches.
	 */
	private void regedit(final String mobile, String userpwd, String valcode) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btnRegedit.getWindowToken(), 0);
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "正在注册，请稍后", true, true);
		progressDialog .show();
		
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("userpwd", userpwd);
		params.put("valcode", valcode);
		params.put("smsid", String.valueOf(smsid));
		// The same timestamp goes into both the parameters and the signature, so the two must come
		// from this one value.
		long timeStamp = System.currentTimeMillis();
		params.put("timestamp", String.valueOf(timeStamp));
		params.put("version", "v1");
		params.put("channel", MainApplication.channel);
		params.put("imei", MainApplication.getInstance().imei);
		
		// The signature is the MD5 of secret|imei|timestamp|secret; for imei "123" and timestamp
		// 1000 the hashed text is "YOUR_APP_SECRET|123|1000|YOUR_APP_SECRET". It covers neither
		// the mobile nor the password, and if hashing throws, the request is sent without a sign
		// parameter.
		try {
			String contents = String.format("%s|%s|%d|%s", "YOUR_APP_SECRET",
					MainApplication.getInstance().imei, timeStamp,
					"YOUR_APP_SECRET");
			String sign = MD5.md5(contents);
			params.put("sign", sign);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		DsdHttpClient.getInstance().regedit(params, new JsonHttpResponseHandler() {

			// Both failure overloads behave the same: toast the generic failure and close the
			// dialog.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(mActivity,  "注册失败" , Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(mActivity,  "注册失败" , Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jresult) {
				try {
					// The dialog is cancelled first so that it closes on every success path,
					// including early return and exceptions.
					progressDialog.cancel();
					if (jresult == null) {
						Toast.makeText(mActivity,  "注册失败" , Toast.LENGTH_SHORT).show();
						return;
					}
					// Code 0 means registered; any other code shows the server's msg. A missing
					// code or msg field throws and ends in the generic failure toast.
					if (jresult.getInt("code")==0) {
						ActiveUserInfo aui = ActiveUserInfo.fromLogin(jresult);
						LoginInfo li = BaseBiz.getLoginInfo(aui.getUserid());
						mSharePreferenceUtil.setLast_username(mobile);
						mSharePreferenceUtil.setLast_userid(aui.getUserid());
						mSharePreferenceUtil.setLast_avatar(aui.getAvatar());
						// An existing record with a positive id only gets its login count bumped.
						// Otherwise a new record starts at count 1, keyed by the user id rather
						// than the mobile, which is what preferences keep as last username.
						if (li!=null && li.getId()>0) {
							li.setLogincount(li.getLogincount()+1);
						} else {
							li = new LoginInfo();
							li.setLogincount(1);
							li.setLoginTime(new Date());
							li.setUsername(aui.getUserid());
							li.setRemember((short)0);
						}
						
						
						// These fields are refreshed for both new and existing records before the
						// single save.
						li.setNickname(aui.getNickname());
						li.setExtendinfo(aui.toJsonString());
						li.setLastloginTime(new Date());
						BaseBiz.saveLoginInfo(li);
						MainApplication.getInstance().setActiveUserInfo(aui);
						MainApplication.getInstance().setLoginStatus();
						
						Toast.makeText(mActivity,  "注册成功" , Toast.LENGTH_SHORT).show();
						
						Intent localMainIntent = new Intent();
					
						// The main tab activity is started before this one finishes, so the
						// left-slide transition plays between them.
						localMainIntent.setClass(RegeditActivity.this, MainTabActivity.class);
						startActivity(localMainIntent);
						RegeditActivity.this.finish();
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else {
						Toast.makeText(RegeditActivity.this, jresult.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity,  "注册失败" , Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
	}
	
	/**
	 * Signs the request the same way as regedit but adds type "1" and omits channel; on success it
	 * saves smsid for the later regedit call.
	 */
	private void getValCode(final String mobile) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btnRegedit.getWindowToken(), 0);
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "正在验证手机号码，请稍后", true, true);
		progressDialog .show();
		
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		long timeStamp = System.currentTimeMillis();
		params.put("timestamp", String.valueOf(timeStamp));
		params.put("version", "v1");
		params.put("imei", MainApplication.getInstance().imei);
		params.put("type", "1");//1注册
		
		
		try {
			String contents = String.format("%s|%s|%d|%s", "YOUR_APP_SECRET",
					MainApplication.getInstance().imei, timeStamp,
					"YOUR_APP_SECRET");
			String sign = MD5.md5(contents);
			params.put("sign", sign);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		DsdHttpClient.getInstance().validateMobile(params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(mActivity,  "验证失败，请稍后重试！" , Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(mActivity,  "验证失败，请稍后重试！" , Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jresult) {
				try {
					progressDialog.cancel();
					if (jresult == null) {
						Toast.makeText(mActivity,  "验证失败，请稍后重试！" , Toast.LENGTH_SHORT).show();
						return;
					}
					// Code 0 without an smsid falls to the else branch, which reads msg; if msg is
					// absent too, the catch shows the generic toast.
					if (jresult.getInt("code")==0 && jresult.has("smsid")) {
						smsid = jresult.getLong("smsid");
						
						//开始倒数
						btnValCode.setText("剩下60秒");
						btnValCode.setEnabled(false);
						// 60000 ms total with 1000 ms ticks; integer division shows whole seconds,
						// so 59400 ms remaining displays 59.
						mCountDownTimer = new CountDownTimer(60000, 1000) {

							public void onTick(long millisUntilFinished) {
								btnValCode.setText("剩下" + millisUntilFinished / 1000 + "秒");
							}

							public void onFinish() {
								// Restores the label and re-enables the button so a new code can
								// be requested.
								btnValCode.setText("获取验证码");
								btnValCode.setEnabled(true);
							}
						}.start();
					} else {
						Toast.makeText(RegeditActivity.this, jresult.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity,  "验证失败，请稍后重试！" , Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops later ticks from updating the button after the activity is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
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
