/*
 * Changes the signed-in user's password. The confirm button checks the three fields on the device,
 * and only input that passes every check reaches changePwd. changePwd sends the old and new
 * password to the server through the shared DsdHttpClient, with a progress dialog showing. The
 * server's JSON "code" decides what happens next: the screen closes on success, or the server's
 * "msg" is shown otherwise. The activity registers itself with ActivityStackControlUtil when
 * created and leaves it when destroyed, so that finishing the program also closes this screen.
 */
package com.zaltero.one;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.DsdHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Changes the signed-in user's password: the old one, then the new one twice.
 */
public class ChangePwdActivity extends Activity {
	/**
	 * Set to this in onCreate, so the anonymous listeners and HTTP callbacks can reach the
	 * activity.
	 */
	private ChangePwdActivity mActivity;

	public EditText oldPasswordTv;
	public EditText passwordTv;
	public EditText passwordTv2;
	public Button btnConfirm;
	public ImageButton mBackMainBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		mActivity = this;

		mBackMainBtn = (ImageButton) findViewById(R.id.backmain_btn);
		btnConfirm = (Button) findViewById(R.id.confirm_btn);
		oldPasswordTv = (EditText) findViewById(R.id.edit_oldpwd_tv);
		passwordTv = (EditText) findViewById(R.id.edit_password_tv);
		passwordTv2 = (EditText) findViewById(R.id.edit_password2_tv);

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
				String oldPassword = oldPasswordTv.getText().toString();
				String password = passwordTv.getText().toString();
				String password2 = passwordTv2.getText().toString();
				// Only the first failing check is shown, as on the reset screen.
				if (TextUtils.isEmpty(oldPassword)) {
					Toast.makeText(mActivity, "请输入原密码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password)) {
					Toast.makeText(mActivity, "请输入新密码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password2)) {
					Toast.makeText(mActivity, "请再次输入新密码", Toast.LENGTH_SHORT).show();
				} else if (!password2.equals(password)) {
					Toast.makeText(mActivity, "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
				} else {
					changePwd(oldPassword, password);
				}
			}
		});
		// Registers the activity so that ActivityStackControlUtil.finishProgram can close it;
		// onDestroy undoes this.
		ActivityStackControlUtil.add(this);
	}

	private void changePwd(String oldPassword, String password) {
		// The dialog is indeterminate and cancelable. If the user backs out of it, the request is
		// not stopped, and its callback still toasts and may finish the activity.
		final ProgressDialog progressDialog = ProgressDialog.show(mActivity, "",
				"正在修改密码，请稍后", true, true);
		RequestParams params = new RequestParams();
		params.put("oldpwd", oldPassword);
		params.put("password", password);
		// The server call uses the shared client, so the request goes out with the stored session
		// cookie. That is why no user id is sent.
		DsdHttpClient.getInstance().changePwd(params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// The handler can report failure through either of two overloads, one with a
				// parsed JSON error and one with a raw string. Both are overridden so that every
				// failure cancels the dialog.
				Toast.makeText(mActivity, "修改密码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(mActivity, "修改密码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
				// The dialog is cancelled before the JSON is read, so it also goes away when
				// parsing fails.
				progressDialog.cancel();
				try {
					// Code 0 means success. Any other code shows the server's "msg" and keeps the
					// fields filled, so the user can correct them and retry.
					if (jresult.getInt("code") == 0) {
						Toast.makeText(mActivity, "密码修改成功！", Toast.LENGTH_SHORT).show();
						finish();
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					} else {
						Toast.makeText(mActivity, jresult.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// A missing "code" or "msg" throws JSONException, and it ends here with the
					// generic failure toast.
					e.printStackTrace();
					Toast.makeText(mActivity, "修改密码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so the stack list never keeps a destroyed activity.
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
}
