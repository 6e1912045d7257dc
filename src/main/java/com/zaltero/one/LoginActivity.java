/*
 * Drives the login screen: it checks the two input fields, posts a signed login request, and on a
 * zero result code records the user locally and opens the main tab screen. Creation prefills the
 * last used username and avatar from shared preferences and starts an update check alongside. When
 * the server reports a higher version code with an update URL, a dialog offers the download.
 * Accepting it enqueues the download and registers two broadcast receivers, and
 * mHasRegisterReceiver tracks whether they still need unregistering. A completed download then
 * tries to open the saved file, and two back presses within two seconds end the whole program.
 */
package com.zaltero.one;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.dao.base.LoginInfo;
import com.zaltero.one.event.CommonEvent;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.DownloadManagerPro;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.GlobalConstant;
import com.zaltero.one.util.LogUtil;
import com.zaltero.one.util.MD5;
import com.zaltero.one.util.SharePreferenceUtil;
import com.zaltero.one.util.StringUtils;
import com.zaltero.one.view.NetworkImageView;
import com.zaltero.one.vo.ActiveUserInfo;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements ISimpleDialogListener so the update dialog's button clicks come back here, told apart
 * by request code.
 */
public class LoginActivity extends BaseFragmentActivity implements ISimpleDialogListener 
{
	private static final String TAG = "LoginActivity";
	public Button btnLogin;
	public Button btnRegedit;
	public TextView mFindpwd;
	public TextView userName;
	public EditText password;
	public NetworkImageView mAvatarIv ;//头像
	/**
	 * Alias of this, used where inner listeners need the activity as a Context.
	 */
	private LoginActivity mActivity;
	private SharePreferenceUtil mSharePreferenceUtil ;
	
	//友盟统计变量
	private final String mPageName = "LoginPage";
	
	/**
	 * Request code given to the update dialog; onPositiveButtonClicked acts only when it matches.
	 */
	private static final int REQUEST_CODE_UPDATE = 102;
	/**
	 * True only between registering the download receivers and unregistering them. Both onDestroy
	 * and onCompleteRecv check it, so the receivers are not unregistered a second time, which
	 * Android rejects with IllegalArgumentException.
	 */
	private boolean mHasRegisterReceiver = false;
	/**
	 * Built on the first update prompt and reused afterwards, with only its message replaced.
	 */
	private SimpleDialogFragment.SimpleDialogBuilder mUpdateDialogBuilder ;
	/**
	 * Download address from the last update response, read when the user accepts the dialog.
	 */
	private String mUpdateUrl ;
	private DownloadManagerPro downloadManagerPro;
	
	void onFindPwd() {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		mActivity = this ;
		mSharePreferenceUtil = SharePreferenceUtil.getInstance(mActivity) ;
		btnLogin = (Button) findViewById(R.id.login);
		btnRegedit = (Button) findViewById(R.id.regedit);
		mFindpwd = (TextView) findViewById(R.id.text_findpwd);
		userName = (TextView) findViewById(R.id.edit_username);
		password = (EditText) findViewById(R.id.edit_password);
		mAvatarIv = (NetworkImageView)findViewById(R.id.avatar_iv) ;
		
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank username or password stops here with a toast before any request goes
				// out. TextUtils.isEmpty only catches zero length, so whitespace-only input is
				// still sent.
				if(TextUtils.isEmpty(userName.getText()))
				{
					Toast.makeText(LoginActivity.this,getString(R.string.activity_login_username_empty) , Toast.LENGTH_SHORT).show();
					return ;
				}
				if(TextUtils.isEmpty(password.getText()))
				{
					Toast.makeText(LoginActivity.this, getString(R.string.activity_login_password_empty), Toast.LENGTH_SHORT).show();
					return ;
				}
				login(userName.getText().toString(),password.getText().toString());
			}
		});
		// The register and forgot-password links open their screens without finishing this one, so
		// back returns here.
		btnRegedit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(mActivity, RegeditActivity.class);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		mFindpwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(mActivity, FindPwdActivity.class);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		// Wraps the system DownloadManager; used later to enqueue the update and to look up the
		// finished file's name.
		downloadManagerPro = new DownloadManagerPro((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE));
		
		// Prefills the mobile number and avatar URL stored by the last successful login; with no
		// stored avatar a built-in portrait is shown.
		if(!TextUtils.isEmpty(mSharePreferenceUtil.getLast_username()))
		{
			userName.setText(mSharePreferenceUtil.getLast_username());
		}
		String avatarurl = mSharePreferenceUtil.getLast_avatar();
		if(TextUtils.isEmpty(avatarurl))
		{
			mAvatarIv.setBackgroundResource(R.drawable.handportrait);
		}
		else
		{
			mAvatarIv.setImageUrl(avatarurl, NetworkImageView.ImageType.USER_AVATAR);
		}
		
		// Runs asynchronously, so its result may raise the update dialog while the user is already
		// typing.
		checkUpdate();
		
		// Adds this activity to the shared stack so finishProgram can close it along with the
		// others.
		ActivityStackControlUtil.add(this);
		
	}
	  
	/**
	 * Time of the last back press that showed the quit tip; starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime = 0 ;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Example: a press at time t shows the tip and stores t. Another press by t + 2000 ms
		// calls finishProgram, while a later one shows the tip again and restarts the window. The
		// key event is consumed either way.
		if(keyCode == KeyEvent.KEYCODE_BACK&& event.getAction()==KeyEvent.ACTION_DOWN)  
        {  
			if ((System.currentTimeMillis() - exitTime) > 2000) // System.currentTimeMillis()无论何时调用，肯定大于2000
            {  
                Toast.makeText(getApplicationContext(), getString(R.string.quit_app_tip), Toast.LENGTH_SHORT).show();  
                exitTime = System.currentTimeMillis();  
            }  
            else {  
                ActivityStackControlUtil.finishProgram() ;
            }  
            return true ;  
        }
		return super.onKeyDown(keyCode, event) ;
	}
	
	private void login(String userid,final String userpwd)
	{
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) ;
		imm.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0); 
		// Cancelable progress dialog; each callback below cancels it.
		final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.activity_login_doing), true
					  , true);
	    progressDialog.show();
		RequestParams params = new RequestParams() ;
		params.put("mobile", userid);
		params.put("userpwd", userpwd);
		// The same millisecond value goes into both the timestamp parameter and the signature, so
		// both must come from this one reading.
		long timestamp = System.currentTimeMillis() ;
		params.put("timestamp", String.valueOf(timestamp));
		params.put("version", "v1");
		params.put("channel", MainApplication.channel);
		params.put("imei", MainApplication.getInstance().imei);
		try {
			// The signature is the MD5 of the fixed string, the device IMEI, the timestamp and the
			// fixed string again, joined by '|'. The password is not part of it. If hashing
			// throws, the request still goes out without a sign parameter.
			String sign = MD5.md5(String.format("%s|%s|%d|%s", "SIGN_KEY_PLACEHOLDER",MainApplication.getInstance().imei,timestamp,"SIGN_KEY_PLACEHOLDER")) ; 
			params.put("sign", sign);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		DsdHttpClient.getInstance().login(params, new JsonHttpResponseHandler() 
		{
			// Both failure overloads behave alike: a generic failure toast, then the dialog is
			// cancelled.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) 
			{
				Toast.makeText(mActivity, getString(R.string.activity_login_fail), Toast.LENGTH_SHORT).show();
				progressDialog.cancel() ;
			}
		
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				Toast.makeText(mActivity, getString(R.string.activity_login_fail), Toast.LENGTH_SHORT).show();
				progressDialog.cancel() ;
			}
			
				@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) 
			{
				try 
				{		
					progressDialog.cancel() ;
					// A null body counts as a failed login.
					if(jresult == null)
					{
						Toast.makeText(mActivity, getString(R.string.activity_login_fail), Toast.LENGTH_SHORT).show();
						return ;
					}
					if(jresult.getInt("code") == 0)
					{
						// User data parsed from the response; its user id keys the local LoginInfo
						// record.
						ActiveUserInfo activeUserInfo = ActiveUserInfo.fromLogin(jresult) ;
						//保存LoginInfo
						LoginInfo loginInfo = BaseBiz.getLoginInfo(activeUserInfo.getUserid()) ;
						// The stored username is the typed mobile value, not the returned user id,
						// and onCreate prefills it next time.
						mSharePreferenceUtil.setLast_username(userid);
						mSharePreferenceUtil.setLast_userid(activeUserInfo.getUserid());
						mSharePreferenceUtil.setLast_avatar(activeUserInfo.getAvatar());
						// An existing record with a positive id only has its count raised, for
						// example from 3 to 4. Otherwise a new record starts with count 1, the
						// first login time set and remember flag 0.
						if(loginInfo != null && loginInfo.getId() > 0)//存在则更新
						{
							loginInfo.setLogincount(loginInfo.getLogincount()+1);
						}
						else
						{
						    loginInfo = new LoginInfo() ;
						    loginInfo.setLogincount(1);
						    loginInfo.setLoginTime(new Date());
						    loginInfo.setUsername(activeUserInfo.getUserid());
						    loginInfo.setRemember((short)0);
						}
					    // These fields are refreshed for new and existing records alike before
					    // saving, so extendinfo holds the latest serialized user data.
					    loginInfo.setNickname(activeUserInfo.getNickname());
					    loginInfo.setExtendinfo(activeUserInfo.toJsonString());
					    loginInfo.setLastloginTime(new Date());
					    BaseBiz.saveLoginInfo(loginInfo);
					    // The user and login status are set on the application object before the
					    // login event is posted and the screen changes.
					    MainApplication.getInstance().setActiveUserInfo(activeUserInfo);
						//会员登陆
					    MainApplication.getInstance().setLoginStatus() ;
					    //登陆成功事件
					    EventBus.getDefault().post(new CommonEvent(6)) ;
						// Opens the main tabs and finishes this screen, so back does not return to
						// login.
						Intent localMainIntent = new Intent();
						localMainIntent.setClass(mActivity, MainTabActivity.class);
						startActivity(localMainIntent);
						finish();
						mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					else
					{
						// For a non-zero code the server's msg text is shown as sent. A missing
						// msg throws and ends in the catch below.
						Toast.makeText(LoginActivity.this, jresult.getString("msg"), Toast.LENGTH_SHORT).show();
					}				
				} 
				catch (Exception e) 
				{
					// Any JSON or storage error during handling, such as a missing code field,
					// ends in the generic failure toast, with the dialog already cancelled.
					e.printStackTrace();
					Toast.makeText(mActivity, getString(R.string.activity_login_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	

	@Override
	protected void onDestroy() 
	{
		// Receivers exist only after an update was accepted, and the completion receiver may
		// already have removed them, hence the flag check.
		if(mHasRegisterReceiver)
		{
			unregisterReceiver(onCompleteRecv);
			unregisterReceiver(onNotificationRecv);
		}
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
	   	super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mActivity);
	}
	@Override
	protected void onResume() {
		super.onResume() ;
		//友盟统计
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mActivity);
	}
	
	/**
	 * 检测更新
	 */
	private void checkUpdate()
	{
		// Sent with no parameters. Both failure handlers are empty, so a failed check never
		// affects login.
		RequestParams params = new RequestParams();
		DsdHttpClient.getInstance().checkUpdate(params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// do nothing
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// do nothing
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
						try {
							LogUtil.d(TAG, "jresult=" + jresult);
							// Anything but an explicit success of true stops here without
							// recording a check time.
							if (jresult == null || !jresult.has("success")
									|| jresult.getBoolean("success") != true)
								return;
							// The check time is stored once the server answers with success, even
							// when no newer version exists.
							mSharePreferenceUtil
									.setLastCheckVersionTime(System
											.currentTimeMillis());
							int curVersion = getPackageManager()
									.getPackageInfo(getPackageName(), 0).versionCode;
							// The server sends the version as a string. A non-numeric value throws
							// NumberFormatException, which the catch below absorbs.
							int newVersion = Integer.parseInt(jresult
									.getString("version"));
							// Example: with installed versionCode 12, a server version of "15"
							// prompts an update, while "12" or "0" does not. Without an updateurl
							// key nothing is shown or flagged.
							if (newVersion != 0 && newVersion > curVersion) {
								if(jresult.has("updateurl"))
								{
									mUpdateUrl = jresult.getString("updateurl");
									// Marks a pending new version; accepting the dialog clears the
									// mark again.
									mSharePreferenceUtil.setNewversion(true);
									String changelog = "" ;
									if(jresult.has("changelog"))
									{
										changelog = jresult.getString("changelog") ;
									}
									// A missing or blank changelog falls back to a stock update
									// message.
									if(StringUtils.isBlank(changelog))
									{
										changelog = getString(R.string.app_update_tip);
									}
									if(mUpdateDialogBuilder == null)
									{
										mUpdateDialogBuilder = SimpleDialogFragment.createBuilder(mActivity, getSupportFragmentManager()).setRequestCode(REQUEST_CODE_UPDATE)
												.setTitle(R.string.app_name)
												.setMessage(changelog)
												.setPositiveButtonText(R.string.btn_positive_yes)
												.setNegativeButtonText(R.string.btn_positive_no);
									}
									else
									{
										mUpdateDialogBuilder.setMessage(changelog) ;
									}
									mUpdateDialogBuilder.show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	@Override
	public void onPositiveButtonClicked(int requestCode) 
	{
		if(REQUEST_CODE_UPDATE == requestCode)
		{
			mSharePreferenceUtil.setNewversion(false) ;
			// Passes the saved update URL, the app name as title and a downloading message, plus
			// the daishudian/app subpath and the daishudian.apk file name.
			downloadManagerPro.enqueue(mUpdateUrl, mActivity.getString(R.string.app_name), mActivity.getString(R.string.app_update_downloading), 
					"daishudian"+File.separator+"app","daishudian.apk");
			Toast.makeText(mActivity, mActivity.getString(R.string.app_update_start), Toast.LENGTH_SHORT).show() ;
			// The receivers are registered here rather than in onCreate, so they are active only
			// while an update download is pending.
			mActivity.registerReceiver(onCompleteRecv, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			mActivity.registerReceiver(onNotificationRecv, new IntentFilter(
					DownloadManager.ACTION_NOTIFICATION_CLICKED ));
			mHasRegisterReceiver = true ;
		}
	}
	@Override
	public void onNegativeButtonClicked(int requestCode)
	{
	}
	@Override
	public void onNeutralButtonClicked(int requestCode)
	{
	}
	
	
	/**
	 * On a download-complete broadcast, unregisters both receivers, then opens the downloaded file
	 * with a viewer chosen by its MIME type.
	 */
	BroadcastReceiver onCompleteRecv = new BroadcastReceiver() {
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d(TAG, "action="+action);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) 
		    {
			  if(mHasRegisterReceiver)
			  {
				unregisterReceiver(onCompleteRecv);
				unregisterReceiver(onNotificationRecv);
				mHasRegisterReceiver = false;	
			  }
			  // A missing id defaults to 0 and is skipped.
			  long downloadId = intent.getLongExtra(
		                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			  LogUtil.d(TAG, "downloadId="+downloadId);
		      if(downloadId>0)
		      {
		    	 // Looks up the local path for this id through the wrapper; a blank result opens
		    	 // nothing.
		    	 String local_filename = downloadManagerPro.getFileName(downloadId);
		    	 LogUtil.d(TAG, "local_filename="+local_filename);
				 Intent openintent = new Intent(Intent.ACTION_VIEW); 
			     if(!StringUtils.isBlank(local_filename))
			     {
			    	 Uri uri = Uri.parse("file://" + local_filename);
			    	 // The MIME type comes from the text after the last dot, lowercased:
			    	 // "daishudian.apk" gives "apk".
			    	 openintent.setDataAndType(uri,MimeTypeMap.
			    			 getSingleton().getMimeTypeFromExtension
			    			 (local_filename.substring(local_filename.lastIndexOf(".")+1).toLowerCase(GlobalConstant.locale)));
			    	 startActivityForResult(openintent, 1);
			     }			
		      }
		    }
		 }
	  };
	  
	  /**
	   * Registered and unregistered together with onCompleteRecv, under the same flag.
	   */
	  BroadcastReceiver onNotificationRecv = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
		  
	  };
	
}
