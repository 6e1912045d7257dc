/*
 * Shows the current user's nickname, credits and avatar, and sends each menu tap to another
 * activity, sending a logged-out user to LoginActivity for most rows. onCreateView builds and
 * wires the views once and caches them in mView; onResume then refreshes the header from
 * MainApplication's active user, so it depends on onCreateView having run first. The update check
 * posts a signed request. A newer version code that comes with an updateurl opens a confirmation
 * dialog, and its positive button returns through onPositiveButtonClicked to enqueue the APK
 * download and register two receivers. Those receivers are unregistered either when the download
 * completes or in onDestroy, guarded by mHasRegisterReceiver.
 */
package com.zaltero.one.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zaltero.one.ChangePwdActivity;
import com.zaltero.one.ChargeActivity;
import com.zaltero.one.CzjlActivity;
import com.zaltero.one.DbjlActivity;
import com.zaltero.one.LoginActivity;
import com.zaltero.one.MainApplication;
import com.zaltero.one.MyUserInfoActivity;
import com.zaltero.one.R;
import com.zaltero.one.ZjjlActivity;
import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.util.DownloadManagerPro;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.GlobalConstant;
import com.zaltero.one.util.LogUtil;
import com.zaltero.one.util.MD5;
import com.zaltero.one.util.SharePreferenceUtil;
import com.zaltero.one.util.StringUtils;
import com.zaltero.one.vo.ActiveUserInfo;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class MoreFragment extends BaseFragment implements
        ISimpleDialogListener {
    /**
     * Tag for the LogUtil debug output written by the update and download callbacks.
     */
    private final String TAG = "MoreFragment";
    /**
     * The same page name is passed to MobclickAgent.onPageStart in onResume and to onPageEnd in
     * onPause, so the two calls pair up.
     */
    private final String mPageName = "MorePage";
    /**
     * Captured once in onCreate and used by every click listener, dialog builder and callback
     * below.
     */
    protected FragmentActivity mActivity;

    /**
     * Passed as the display options when onResume loads the avatar through ImageLoader.
     */
    public DisplayImageOptions mAvatarDisplayImageOptions;
    public CircleImageView mAvatarIv;
    public TextView mNickNameTv;
    public TextView mJinBiTv;
    public View mChangePwdBtn;
    public View mChargeBtn;
    public View mCheckUpdateBtn;
    public View mDbjlBtn;
    public View mZjjlBtn;
    public View mCzjlBtn;
    public View mExitBtn;
    public View mMyProfileBtn;
    /**
     * The request codes tell onPositiveButtonClicked which dialog was confirmed: the exit dialog
     * uses 100 and the update dialog uses 101.
     */
    private final static int REQUEST_CODE_EXIT = 100;
    private final static int REQUEST_CODE_UPDATE = 101;
    /**
     * Holds the checkupdate_layout row; tapping it runs checkUpdate, and unlike the other rows it
     * does not require login.
     */
    public View mCheckUpdateUnreadIV;// 检查更新入口

    public TextView mUserNameTv;
    private SharePreferenceUtil mSharePreferenceUtil;
    /**
     * Created on the first update result that offers a new version and then reused; later results
     * only replace its message before it is shown again.
     */
    private SimpleDialogFragment.SimpleDialogBuilder mUpdateDialogBuilder;
    /**
     * Set from the check-update response before the update dialog is shown, and read when that
     * dialog's positive button enqueues the download.
     */
    private String mUpdateUrl;

    /**
     * Caches the root view so that later onCreateView calls return the same views and listeners
     * instead of building them again.
     */
    protected View mView;
    /**
     * Self reference that the anonymous HTTP handler uses to reach this fragment's activity,
     * preferences and dialog builder.
     */
    private MoreFragment moreFragment;

    private DownloadManagerPro downloadManagerPro;
    /**
     * True only between registering the two download receivers and unregistering them.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so both
     * onDestroy and onCompleteRecv check this flag and clear it.
     */
    private boolean mHasRegisterReceiver = false;

    /**
     * Asks the user to confirm logging out. The dialog targets this fragment with
     * REQUEST_CODE_EXIT, so a "yes" arrives in onPositiveButtonClicked, while "no" reaches the
     * empty onNegativeButtonClicked.
     */
    void onExitClick() {
        SimpleDialogFragment
                .createBuilder(this.mActivity, this.getChildFragmentManager())
                .setTitle(R.string.fragment_more_exitapp)
                .setMessage(R.string.quit_app_confirm)
                .setPositiveButtonText(R.string.btn_positive_yes)
                .setNegativeButtonText(R.string.btn_positive_no)
                .setTargetFragment(this, REQUEST_CODE_EXIT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.moreFragment = this;
        this.mActivity = this.getActivity();
        this.mSharePreferenceUtil = SharePreferenceUtil
                .getInstance(this.mActivity);
        // Wraps the system DownloadManager; it is used to enqueue the update APK and later to look
        // up the downloaded file's name by its id.
        this.downloadManagerPro = new DownloadManagerPro((DownloadManager) this.mActivity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views and listeners are set up only on the first call; every later call skips this block
        // and returns the cached mView.
        if (null == mView) {
            mView = super.onCreateView(inflater, container, savedInstanceState);
            this.mNickNameTv = (TextView) mView.findViewById(R.id.text_nickname);
            this.mAvatarIv = (CircleImageView) mView
                    .findViewById(R.id.avatar_iv);
            this.mJinBiTv = (TextView) mView.findViewById(R.id.jb_balance_text);
            this.mChargeBtn = mView.findViewById(R.id.btn_charge);
            // The charge, change-password, Dbjl, Zjjl, Czjl and profile rows all follow the same
            // rule: a logged-out user goes to LoginActivity, otherwise the target activity opens
            // with the push-left animation.
            this.mChargeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.getInstance().isLogin()) {// 未登录
                        openLogin();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mActivity, ChargeActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }
                }
            });

            this.mCheckUpdateUnreadIV = mView
                    .findViewById(R.id.checkupdate_layout);
            this.mCheckUpdateUnreadIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpdate();
                }
            });

            // onResume makes this button invisible when nobody is logged in, so the exit dialog
            // can only be opened by a logged-in user.
            this.mExitBtn = mView.findViewById(R.id.btn_exit);
            this.mExitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExitClick();
                }
            });
            mChangePwdBtn = mView.findViewById(R.id.changepwd_layout);
            mChangePwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.getInstance().isLogin()) {// 未登录
                        openLogin();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mActivity, ChangePwdActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }
                }
            });
            mDbjlBtn = mView.findViewById(R.id.dbjl_layout);
            mDbjlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.getInstance().isLogin()) {// 未登录
                        openLogin();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mActivity, DbjlActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }
                }
            });
            mZjjlBtn = mView.findViewById(R.id.zjjl_layout);
            mZjjlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.getInstance().isLogin()) {// 未登录
                        openLogin();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mActivity, ZjjlActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }
                }
            });
            mCzjlBtn = mView.findViewById(R.id.czjl_layout);
            mCzjlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.getInstance().isLogin()) {// 未登录
                        openLogin();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mActivity, CzjlActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }
                }
            });
            mMyProfileBtn = mView.findViewById(R.id.my_profile);
            mMyProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApplication.getInstance().isLogin()) {// 未登录
                        openLogin();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mActivity, MyUserInfoActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }
                }
            });
        }
        return mView;
    }

    /**
     * Starts LoginActivity through the fragment's own startActivity without overriding the
     * transition, unlike the row handlers.
     */
    private void openLogin() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mActivity, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregisters the download receivers if they are still registered, so a fragment destroyed
        // before the download finishes does not leave them attached to the activity.
        if (mHasRegisterReceiver) {
            mActivity.unregisterReceiver(onCompleteRecv);
            mActivity.unregisterReceiver(onNotificationRecv);
            mHasRegisterReceiver = false;
        }
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_more;
    }

    @Override
    public void onResume() {
        // The view fields are dereferenced here without a null check, so this relies on
        // onCreateView having already assigned them.
        if (!MainApplication.getInstance().isLogin()) {// 未登录
            this.mNickNameTv.setText("未登陆");
            // Clears the credits of any previously logged-in user.
            this.mJinBiTv.setText("");
            this.mExitBtn.setVisibility(View.INVISIBLE);
        } else {
            this.mExitBtn.setVisibility(View.VISIBLE);
            ActiveUserInfo activeUserInfo = MainApplication.getInstance()
                    .getActiveUserInfo();
            // When no active user info exists, the nickname and credits keep whatever text they
            // already showed.
            if (null != activeUserInfo) {
                this.mNickNameTv.setText(activeUserInfo.getNickname());
                // Prefixing "" turns the credits value into text before it goes to setText.
                this.mJinBiTv.setText(""
                        + MainApplication.getInstance().getActiveUserInfo()
                        .getCredits());
                String avatarurl = activeUserInfo.getAvatar();
                // An empty or null avatar URL skips loading, so the image view keeps whatever it
                // already displays.
                if (!TextUtils.isEmpty(avatarurl)) {
                    ImageLoader.getInstance().displayImage(avatarurl,
                            this.mAvatarIv, this.mAvatarDisplayImageOptions);
                }
            }
        }

        super.onResume();
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (REQUEST_CODE_EXIT == requestCode) {
            // Deletes the stored login record for the last user id, clears the in-memory login
            // state, and installs an empty ActiveUserInfo, so later getActiveUserInfo calls get an
            // object rather than the old user's.
            BaseBiz.deleteLoginInfoByUserId(mSharePreferenceUtil.getLast_userid());
            MainApplication.getInstance().clearLoginStatus();
            MainApplication.getInstance().setActiveUserInfo(
                    new ActiveUserInfo());

            Intent _intent = new Intent(Intent.ACTION_VIEW);
            _intent.setClass(mActivity, LoginActivity.class);
            mActivity.startActivity(_intent);
            // Finishing the host activity after starting LoginActivity means Back from the login
            // screen does not return to this logged-out page.
            mActivity.finish();
            mActivity.overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
        } else if (REQUEST_CODE_UPDATE == requestCode) {// 下载更新
            // Enqueues mUpdateUrl with the app name as the title and a "downloading" description,
            // saving it as qy.apk in the app subfolder given by the path argument.
            downloadManagerPro.enqueue(mUpdateUrl, mActivity.getString(R.string.app_name),
                    mActivity.getString(R.string.app_update_downloading), "daishudian" + File.separator + "app", "qy.apk");
            Toast.makeText(mActivity, mActivity.getString(R.string.app_update_start), Toast.LENGTH_SHORT).show();
            // The receivers are registered only after the download is enqueued; onCompleteRecv
            // later unregisters both of them together.
            mActivity.registerReceiver(onCompleteRecv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            mActivity.registerReceiver(onNotificationRecv, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
            mHasRegisterReceiver = true;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    private void checkUpdate() {
        // Without a network the method only shows a toast, so no progress dialog or request is
        // created.
        if (!this.mSharePreferenceUtil.isNetworkAvailable()) {
            Toast.makeText(this.mActivity, this.mActivity.getString(R.string.error_network_tip), Toast.LENGTH_SHORT).show();
        } else {
            //加载框
            final DialogFragment progressDialog = ProgressDialogFragment.createBuilder(this.mActivity, this.getChildFragmentManager()).setMessage(R.string.checkupdate_loading).
                    setCancelable(true).setCancelableOnTouchOutside(true).show();
            //构建参数
            RequestParams params = new RequestParams();
            // The same timestamp value is sent as a parameter and used in the sign, so the two
            // always match.
            long timestamp = System.currentTimeMillis();
            params.put("timestamp", String.valueOf(timestamp));
            params.put("version", "v1");
            params.put("channel", MainApplication.channel);
            params.put("imei", MainApplication.getInstance().imei);//获取设备的IMEI;
            // The sign is the MD5 of secret|imei|timestamp|secret, with %d formatting the long
            // timestamp; for example, imei X and timestamp 1000 hash "S|X|1000|S", where S is the
            // secret. If hashing throws, the request is still sent without a sign parameter.
            try {
                //appSecret + "|" + imei + "|" + timestamp + "|" +  appSecret
                String sign = MD5.md5(String.format("%s|%s|%d|%s", "YOUR_APP_SECRET", MainApplication
                        .getInstance().imei, timestamp, "YOUR_APP_SECRET"));
                params.put("sign", sign);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            //请求处理
            DsdHttpClient.getInstance().checkUpdate(params, new JsonHttpResponseHandler() {
                // Both onFailure overloads, for JSON and for non-JSON error bodies, show the same
                // error toast and dismiss the progress dialog.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.error_checkupdate), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.error_checkupdate), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
                    try {
                        if (null == jresult) {
                            Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.error_checkupdate), Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtil.d(TAG, "jresult=" + jresult);
                            // Only code 0 counts as a completed check; only then is the check time
                            // saved and the version compared. Any other code shows the
                            // update-error toast.
                            if (jresult.getInt("code") == 0) {
                                //"version":"1", 0表示当前是最新版本，其他直接表示新版本号
                                //更新检查成功，保存检查时间
                                moreFragment.mSharePreferenceUtil.setLastCheckVersionTime(System.currentTimeMillis());
                                // getPackageInfo declares NameNotFoundException, and the catch
                                // below turns it into the error toast.
                                int curVersion = moreFragment.mActivity.getPackageManager().
                                        getPackageInfo(moreFragment.mActivity.getPackageName(), 0).
                                        versionCode;//当前版本号
                                // A version string that is not numeric makes parseInt throw
                                // NumberFormatException, which the catch below reports as an
                                // update error.
                                int newVersion = Integer.parseInt(jresult.getString("version"));//最新版本号
                                // With an installed versionCode of 12, a server version of 13 plus
                                // an updateurl opens the dialog. A server version of 0, 11, 12, or
                                // 13 without an updateurl shows the "already latest" toast
                                // instead.
                                if (newVersion == 0) {//已经是最新版本
                                    Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.app_isnew), Toast.LENGTH_SHORT).show();
                                } else if (newVersion > curVersion && jresult.has("updateurl")) {
                                    //有新版本可更新
                                    mUpdateUrl = jresult.getString("updateurl");
                                    String changelog = "";
                                    if (jresult.has("changelog")) {
                                        changelog = jresult.getString("changelog");
                                    }
                                    // A missing or blank changelog falls back to the generic
                                    // app_update_tip text, so the dialog never shows an empty
                                    // message.
                                    if (StringUtils.isBlank(changelog)) {
                                        changelog = getString(R.string.app_update_tip);
                                    }
                                    // The first new-version result builds the dialog; later
                                    // results reuse the builder and only swap in the new
                                    // changelog.
                                    if (null == mUpdateDialogBuilder) {
                                        mUpdateDialogBuilder = SimpleDialogFragment
                                                .createBuilder(moreFragment.mActivity,
                                                        getChildFragmentManager())
                                                .setTitle(R.string.app_name)
                                                .setMessage(changelog)
                                                .setPositiveButtonText(R.string.btn_positive_yes)
                                                .setNegativeButtonText(R.string.btn_positive_no)
                                                .setTargetFragment(moreFragment, REQUEST_CODE_UPDATE);
                                    } else {
                                        mUpdateDialogBuilder.setMessage(changelog);
                                    }
                                    mUpdateDialogBuilder.show();
                                } else {
                                    Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.app_isnew), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.error_checkupdate), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(moreFragment.mActivity, moreFragment.mActivity.getString(R.string.error_checkupdate), Toast.LENGTH_SHORT).show();
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Handles the download-complete broadcast: it unregisters both receivers, then opens the
     * downloaded file with a MIME type chosen from its extension.
     */
    BroadcastReceiver onCompleteRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action=" + action);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Checking the flag first means a second completion broadcast does not try to
                // unregister receivers that are already gone.
                if (mHasRegisterReceiver) {
                    mActivity.unregisterReceiver(onCompleteRecv);
                    mActivity.unregisterReceiver(onNotificationRecv);
                    mHasRegisterReceiver = false;
                }
                // A missing download id extra defaults to 0, and only positive ids go on to look
                // up and open a file.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                LogUtil.d(TAG, "downloadId=" + downloadId);
                if (downloadId > 0) {
                    String local_filename = downloadManagerPro.getFileName(downloadId);
                    LogUtil.d(TAG, "local_filename=" + local_filename);
                    Intent openintent = new Intent(Intent.ACTION_VIEW);
                    // A blank file name means no local file was resolved, so nothing is opened.
                    if (!StringUtils.isBlank(local_filename)) {
                        Uri uri = Uri.parse("file://" + local_filename);
                        // The extension is the text after the last dot, lowercased with
                        // GlobalConstant.locale. For example, "/sdcard/app/qy.apk" gives "apk",
                        // which maps to the Android package MIME type, so the system package
                        // installer handles the intent.
                        openintent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                local_filename.substring(local_filename.lastIndexOf(".") + 1).toLowerCase(GlobalConstant.locale)));
                        // The intent is started from the host activity with request code 0x1, so
                        // any result goes to that activity's onActivityResult and not to this
                        // fragment.
                        mActivity.startActivityForResult(openintent, 0x1);
                    }
                }
            }
        }
    };
    /**
     * Its onReceive is empty, so a tap on the download notification has no effect here. It is
     * registered and unregistered together with onCompleteRecv.
     */
    BroadcastReceiver onNotificationRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
}
