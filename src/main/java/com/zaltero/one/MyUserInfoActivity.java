/*
 * Shows the signed-in user's profile fields, saves edited text fields to the server, and replaces
 * the avatar through a pick, crop and upload sequence. Tapping the avatar row toggles a popup
 * whose camera and gallery actions build an ImageChooserManager; onActivityResult submits the
 * result, onImageChosen posts message 10, and handleMessage opens CropImageActivity with a fixed
 * output path. A CropImageEvent of type 1 then calls saveAvatar, which uploads the cropped file.
 * Both saves update the shared ActiveUserInfo and its stored LoginInfo and post a ProfileEvent.
 * The chooser mode, picked path and upload type are kept across activity recreation.
 */
package com.zaltero.one;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.component.AvatarSettingWindow;
import com.zaltero.one.dao.base.LoginInfo;
import com.zaltero.one.event.CropImageEvent;
import com.zaltero.one.event.ProfileEvent;
import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.LogUtil;
import com.zaltero.one.util.SharePreferenceUtil;
import com.zaltero.one.view.NetworkImageView;
import com.zaltero.one.vo.ActiveUserInfo;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyUserInfoActivity extends FragmentActivity implements ImageChooserListener, Handler.Callback {

	/**
	 * Replaced on every camera or gallery request; it is null after the activity is recreated,
	 * which onActivityResult handles by rebuilding it.
	 */
	protected ImageChooserManager imageChooserManager;
	/**
	 * Holds CHOOSE_IMAGE or TAKE_PICTURE so a rebuilt chooser runs in the same mode as the request
	 * that was sent.
	 */
	protected int chooserType;
	/**
	 * First the path returned by choose(), then the original path of the chosen image; set to an
	 * empty string when the chooser reports an error.
	 */
	protected String mFilePath;
	/**
	 * Set only when the crop screen is started; saveAvatar uploads whatever file is at this path.
	 */
	protected String mCropFilePath;
	private static final String TAG = "MyUserInfoActivity";
	/**
	 * Picks the crop aspect ratio and crop event type in handleMessage; this class only ever sets
	 * it to 1.
	 */
	protected int uploadType = 1;// 1 avatar, 2 thumbnail
	public Button mSaveBtn;
	public NetworkImageView mAvatarIv;
	public View mAvatarLy;
	public ImageButton mBackMainBtn;
	public TextView mNickNameTextView;
	public TextView mRealNameTextView;
	public TextView mAddrTextView;
	public TextView mPostCodeTextView;
	public TextView mMobileTextView;

	private MyUserInfoActivity mActivity;
	/**
	 * Non-cancelable dialog shared by image processing and the avatar upload; each success,
	 * failure and error path dismisses it.
	 */
	protected ProgressDialog mProgressDialog;
	private final String mPageName = "MyInfoPage";
	/**
	 * Created on the UI thread with this activity as its callback, so messages sent from the
	 * chooser listener reach handleMessage on that thread.
	 */
	protected Handler mHandler;
	protected AvatarSettingWindow mAvatarSettingWindow;
	protected SharePreferenceUtil mSharePreferenceUtil;

	/**
	 * EventBus delivers this on the main thread while the activity is registered. Only type 1
	 * starts an upload; any other type is ignored.
	 */
	public void onEventMainThread(CropImageEvent event) {
		if (event.getType() == 1) {
			// 点击修改头像，剪切之后保存
			saveAvatar();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_userinfo);
		EventBus.getDefault().register(this);
		mActivity = this;
		mSharePreferenceUtil = SharePreferenceUtil.getInstance(this);
		mHandler = new Handler(mActivity);
		mNickNameTextView = (TextView) findViewById(R.id.edit_nickname_tv);
		mRealNameTextView = (TextView) findViewById(R.id.edit_realname_tv);
		mAddrTextView = (TextView) findViewById(R.id.edit_addrdetail_tv);
		mPostCodeTextView = (TextView) findViewById(R.id.edit_postcode_tv);
		mMobileTextView = (TextView) findViewById(R.id.mobile_tv);
		mAvatarIv = (NetworkImageView) findViewById(R.id.avatar_iv);
		mAvatarLy = findViewById(R.id.my_avatar_rl);
		mSaveBtn = (Button) findViewById(R.id.btn_save);
		mBackMainBtn = (ImageButton) findViewById(R.id.backmain_btn);
		mBackMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		mAvatarLy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The popup is built once on first tap and reused, so each later tap toggles it
				// between shown and dismissed.
				if (mAvatarSettingWindow == null)
					mAvatarSettingWindow = makeAvatarSettingWindow(mActivity);

				if (mAvatarSettingWindow.isShowing())
					mAvatarSettingWindow.dismiss();
				else {
					// The focused view serves only as the anchor that showAtLocation needs; the
					// window itself sits at the bottom centre.
					mAvatarSettingWindow.showAtLocation(getCurrentFocus(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					mAvatarSettingWindow.update();
				}
			}
		});
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle("");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Every field is read from the application's active user info, so this screen requires a
		// signed-in user when it opens.
		mNickNameTextView.setText("" + MainApplication.getInstance().getActiveUserInfo().getNickname());
		mRealNameTextView.setText("" + MainApplication.getInstance().getActiveUserInfo().getRealname());
		mAddrTextView.setText("" + MainApplication.getInstance().getActiveUserInfo().getAddrdetail());
		mPostCodeTextView.setText("" + MainApplication.getInstance().getActiveUserInfo().getPostcode());
		mMobileTextView.setText("" + MainApplication.getInstance().getActiveUserInfo().getMobile());
		String avatarurl = MainApplication.getInstance().getActiveUserInfo().getAvatar();
		// A null or empty avatar URL shows the bundled placeholder as the background; otherwise
		// the image is loaded from the network.
		if (TextUtils.isEmpty(avatarurl)) {
			mAvatarIv.setBackgroundResource(R.drawable.handportrait);
		} else {
			mAvatarIv.setImageUrl(avatarurl, NetworkImageView.ImageType.USER_AVATAR);
		}

		// Paired with the remove call in onDestroy.
		ActivityStackControlUtil.add(this);
	}

	/**
	 * Sends the four editable fields; the mobile number is only displayed. With no network it
	 * shows a toast and sends nothing.
	 */
	private void save() {

		if (!mSharePreferenceUtil.isNetworkAvailable()) {
			Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
		} else {
			// Held in a final local so the response callbacks can dismiss it.
			final DialogFragment progressDialog = ProgressDialogFragment.createBuilder(mActivity, getSupportFragmentManager()).setMessage(R.string.activity_save_loading)
					.setCancelable(false).setCancelableOnTouchOutside(false).show();

			RequestParams params = new RequestParams();
			params.put("nickname", "" + mNickNameTextView.getText());
			params.put("realname", "" + mRealNameTextView.getText());
			params.put("addrdetail", "" + mAddrTextView.getText());
			params.put("postcode", "" + mPostCodeTextView.getText());

			DsdHttpClient.getInstance().saveProfile(params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					progressDialog.dismiss();
					Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
					LogUtil.d(TAG, "onFailure statusCode=" + statusCode + " errorResponse=" + errorResponse);
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					progressDialog.dismiss();
					Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
					LogUtil.d(TAG, "onFailure statusCode=" + statusCode + " responseString=" + responseString);
					super.onFailure(statusCode, headers, responseString, throwable);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
					progressDialog.dismiss();
					if (jresult != null) {
						try {
							int code = jresult.getInt("code");
							if (code == 0) {
								// 修改本地
								LoginInfo loginInfo = BaseBiz.getLoginInfo(MainApplication.getInstance().getActiveUserInfo().getUserid());
								if (loginInfo != null) {
									ActiveUserInfo activeUserInfo = MainApplication.getInstance().getActiveUserInfo();
									// Values are read again from the text views when the response
									// arrives, not from the request that was sent.
									activeUserInfo.setNickname("" + mNickNameTextView.getText());
									activeUserInfo.setRealname("" + mRealNameTextView.getText());
									activeUserInfo.setAddrdetail("" + mAddrTextView.getText());
									activeUserInfo.setPostcode("" + mPostCodeTextView.getText());
									MainApplication.getInstance().setActiveUserInfo(activeUserInfo);
									loginInfo.setExtendinfo(activeUserInfo.toJsonString());
									BaseBiz.saveLoginInfo(loginInfo);
								}

								// ProfileEvent(1) tells subscribers that the text profile changed.
								EventBus.getDefault().post(new ProfileEvent(1));
								Toast.makeText(mActivity, getString(R.string.activity_save_success), Toast.LENGTH_SHORT).show();
								mActivity.finish();
								mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
							} else {
								String msg = jresult.getString("msg");
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					LogUtil.d(TAG, "onSuccess statusCode=" + statusCode);
					super.onSuccess(statusCode, headers, responseBody);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mActivity.finish();
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops crop events from reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
		ActivityStackControlUtil.remove(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the avatar popup so it does not stay attached once the activity is no longer in
		// front.
		if (mAvatarSettingWindow != null)
			mAvatarSettingWindow.dismiss();
		// Umeng page tracking, paired with the calls in onResume.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mActivity);
	}

	/**
	 * Both popup actions set uploadType to 1, so every image picked from here is cropped as a
	 * square avatar.
	 */
	private AvatarSettingWindow makeAvatarSettingWindow(Context cx) {
		AvatarSettingWindow window = new AvatarSettingWindow(mActivity);
		window.setAvatarSettingListener(new AvatarSettingWindow.IAvatarSettingListener() {

			@Override
			public void onTakePicture() {
				uploadType = 1;
				takePicture();
			}

			@Override
			public void onChooseImage() {
				uploadType = 1;
				chooseImage();
			}
		});
		return window;
	}

	/**
	 * Launches the image chooser to select an image
	 */
	private void chooseImage() {
		chooserType = ImageChooserManager.CHOOSE_IMAGE;
		imageChooserManager = new ImageChooserManager(this, ImageChooserManager.CHOOSE_IMAGE, "", false);
		imageChooserManager.setImageChooserListener(this);
		try {
			// The returned path is kept so a rebuilt chooser can resume after recreation.
			mFilePath = imageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful results for the two chooser request codes are processed; any other
		// result is ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == ImageChooserManager.CHOOSE_IMAGE || requestCode == ImageChooserManager.TAKE_PICTURE) {
				// After the activity is recreated, the chooser is rebuilt from the restored
				// chooserType and mFilePath before the result is handed to it.
				if (imageChooserManager == null) {
					reinitializeImageChooser();
				}
				mProgressDialog.setMessage("请稍后...");
				mProgressDialog.show();
				// The chooser processes the result and answers through onImageChosen or onError,
				// and both of them dismiss the dialog shown above.
				imageChooserManager.submit(requestCode, data);
			}
		}
	}

	/**
	 * Captures image from camera
	 */
	private void takePicture() {
		chooserType = ImageChooserManager.TAKE_PICTURE;
		imageChooserManager = new ImageChooserManager(this, ImageChooserManager.TAKE_PICTURE, "", false);
		imageChooserManager.setImageChooserListener(this);
		try {
			mFilePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Should be called if for some reason the ImageChooserManager is null
	 * (Due to destroying of activity for low memory situations)
	 */
	private void reinitializeImageChooser() {
		// Uses the chooserType and mFilePath restored in onRestoreInstanceState.
		imageChooserManager = new ImageChooserManager(this, chooserType, "", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(mFilePath);
	}

	/**
	 * Keeps the chooser state across activity recreation
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// mCropFilePath is not saved because handleMessage sets it again each time a crop starts.
		outState.putInt("upload_type", uploadType);
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", mFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Each key is checked separately, so a missing entry leaves the current field value
		// unchanged.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("upload_type")) {
				uploadType = savedInstanceState.getInt("upload_type");
			}
			if (savedInstanceState.containsKey("chooser_type")) {
				chooserType = savedInstanceState.getInt("chooser_type");
			}
			if (savedInstanceState.containsKey("media_path")) {
				mFilePath = savedInstanceState.getString("media_path");
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		mFilePath = image.getFilePathOriginal();
		LogUtil.d(TAG, "onImageChosen mFilePath=" + mFilePath);
		// Message 10 is handled by handleMessage on the handler's UI-thread looper, and that is
		// where the crop screen starts.
		mHandler.sendEmptyMessage(10);
		mProgressDialog.dismiss();
	}

	@Override
	public void onError(String reason) {
		// 没有可用的图片：放弃这次选择，关闭进度框
		mFilePath = "";
		LogUtil.d(TAG, "onError reason=" + reason);
		mProgressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean isHandled = false;
		switch (msg.what) {
			case 10:
				// Every crop writes to the same upload.jpg in the app's image directory,
				// overwriting the previous one.
				mCropFilePath = MainApplication.getInstance().fileHelper.getImagePath() + "/upload.jpg";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(mActivity, CropImageActivity.class);
				intent.putExtra("input_uri", mFilePath);
				intent.putExtra("output_uri", mCropFilePath);
				if (uploadType == 1) {
					intent.putExtra("ASPECT_RATIO_X", 10);
					intent.putExtra("ASPECT_RATIO_Y", 10);
					intent.putExtra("CropImageEventType", 1);
				}
				else if (uploadType == 2) {
					intent.putExtra("ASPECT_RATIO_X", 1024);
					intent.putExtra("ASPECT_RATIO_Y", 540);
					intent.putExtra("CropImageEventType", 2);
				}
				else {
					break;
				}
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				isHandled = true;
				break;
			default:
				isHandled = true;
				break;
		}
		return isHandled;
	}

	/**
	 * Requires a crop to have produced mCropFilePath. The file is sent as the multipart field img.
	 */
	protected void saveAvatar() {
		if (!mSharePreferenceUtil.isNetworkAvailable()) {
			Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
		} else {
			mProgressDialog.setMessage("正在保存头像...");
			mProgressDialog.show();

			RequestParams params = new RequestParams();
			File file = null;
			// With no crop path yet, the file stays null and the existence check below reports
			// failure.
			if (!TextUtils.isEmpty(mCropFilePath)) {
				file = new File(mCropFilePath);
			}
			if (file == null || !file.exists()) {
				Toast.makeText(mActivity, "保存失败~~~", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			} else {
				try {
					// RequestParams.put with a File declares FileNotFoundException; returning here
					// keeps the request from being sent.
					params.put("img", file);
				} catch (FileNotFoundException e) {
					Toast.makeText(mActivity, "保存失败~~~", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					mProgressDialog.dismiss();
					return;
				}

				DsdHttpClient.getInstance().uploadAvatar(params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						mProgressDialog.dismiss();
						Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
						LogUtil.d(TAG, "onFailure statusCode=" + statusCode + " errorResponse=" + errorResponse);
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						mProgressDialog.dismiss();
						Toast.makeText(mActivity, getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
						LogUtil.d(TAG, "onFailure statusCode=" + statusCode + " responseString=" + responseString);
						super.onFailure(statusCode, headers, responseString, throwable);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
						try {
							mProgressDialog.dismiss();

							if (jresult == null) {
								Toast.makeText(mActivity, "保存失败~~~", Toast.LENGTH_SHORT).show();
								return;
							}
							int code = jresult.getInt("code");
							if (code == 0) {
								String newavatar = jresult.getString("imgUrl");
								// 修改本地
								LoginInfo loginInfo = BaseBiz.getLoginInfo(MainApplication.getInstance().getActiveUserInfo().getUserid());
								if (loginInfo != null) {
									ActiveUserInfo activeUserInfo = MainApplication.getInstance().getActiveUserInfo();

									activeUserInfo.setAvatar(newavatar);
									MainApplication.getInstance().setActiveUserInfo(activeUserInfo);
									loginInfo.setExtendinfo(activeUserInfo.toJsonString());
									BaseBiz.saveLoginInfo(loginInfo);
								}

								// The displayed avatar and the ProfileEvent(2) notice are updated
								// even when no stored LoginInfo was found.
								mAvatarIv.setImageUrl(newavatar, NetworkImageView.ImageType.USER_AVATAR);
								EventBus.getDefault().post(new ProfileEvent(2));
							} else {
								String msg = jresult.getString("msg");
								Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mActivity, "保存失败~~~", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
}
