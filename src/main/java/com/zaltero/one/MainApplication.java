/*
 * Sets up process-wide state when the app starts and exposes it through a static instance.
 * onCreate records the instance, reads telephony identifiers, resolves the cache path and
 * distribution channel, and configures the image loader. It then opens the base database, creates
 * app directories, restores the logged-in user and records the app version. It also schedules a
 * repeating profile task, refreshes the profile from the server when a user was restored, and
 * requests a launcher shortcut once. The login flag and active user set by initActiveUser are
 * later changed by getProfileFromWeb or by callers through the setters, and onTerminate releases
 * the database and executor.
 */
package com.zaltero.one;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.dao.base.DaoMaster;
import com.zaltero.one.dao.base.LoginInfo;
import com.zaltero.one.recv.ConnectionChangeReceiver;
import com.zaltero.one.task.GetProfileTask;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.FileHelper;
import com.zaltero.one.util.LogUtil;
import com.zaltero.one.util.SharePreferenceUtil;
import com.zaltero.one.vo.ActiveUserInfo;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    /**
     * Assigned as the first step of onCreate, so getInstance returns null only if it is called
     * before the application object is created.
     */
    private static MainApplication instance = null;

    //缓存目录路径
    public static String CACHE_PATH = null;

    /**
     * Default channel name, kept when the package lookup in onCreate fails; otherwise replaced by
     * the CHANNEL meta-data value.
     */
    public static String channel = "main";

    public static final String UNREAD_KEY_CART_TAB_COUNT = "tab_cart_unread_count";

    public static final String UNREAD_KEY_MORE_TAB_COUNT = "tab_more_unread_count";

    public static boolean isNetWorkAvailable = false;

    public static Location _currentBestLocation =  null;
    public  DaoMaster.OpenHelper baseDbHelper = null;
    public  SQLiteDatabase baseDb ;

    /**
     * Three-thread pool; onCreate schedules the profile task on it and onTerminate shuts it down.
     */
    public ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3);

    public static MainApplication getInstance() {
        return instance;
    }

    //唯一设备识别号
    public String imei;
    //sim卡用户识别码(IMSI)
    public String imsi;
    //sim卡手机号码
    public String mobile;
    //设备软件版本号
    public String sv;
    //移动运营商号码 mcc + mnc (be in MCC+MNC forme)
    public String netop;
    //移动运营商名称
    public String netopname;
    //网络类型
    public String nettype;
    public String phonetype;
    //手机SIM卡号
    public String sn;
    public String simstate;


    public FileHelper fileHelper;

    private SharePreferenceUtil mSharePreferenceUtil;



    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else so that code reached from the later steps can already call
        // getInstance.
        instance = this;
        TelephonyManager tm = (TelephonyManager) instance
                .getSystemService(Context.TELEPHONY_SERVICE);
        mSharePreferenceUtil = SharePreferenceUtil.getInstance(this);

        // These identifiers are read once at startup and are not refreshed by this class, so later
        // SIM or network changes are not reflected here.
        imei = tm.getDeviceId();
        imsi = tm.getSubscriberId();
        mobile = tm.getLine1Number();

        sv = tm.getDeviceSoftwareVersion();
        netop = tm.getNetworkOperator();
        netopname = tm.getNetworkOperatorName();
        // Integer codes are turned into decimal strings by concatenation, so a type code of 2 is
        // stored as "2".
        nettype = "" + tm.getNetworkType();
        phonetype = "" + tm.getPhoneType();
        sn = tm.getSimSerialNumber();
        simstate = "" + tm.getSimState();


        // The static field stays null until this line runs, so code that reads CACHE_PATH earlier
        // sees null.
        CACHE_PATH = instance.getCacheDir() + File.separator + "cache";


        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // Reads the channel from manifest meta-data; if the package lookup throws
            // NameNotFoundException, channel keeps its default.
            channel = ai.metaData.getString("CHANNEL");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The image loader has to be initialised before any image is displayed; doing it here
        // covers every screen.
        initImageLoader(this);
        initDb();

        try{
            // Any failure while creating the directories is swallowed, so startup continues and
            // later file code cannot assume these folders exist.
            fileHelper = new FileHelper(this);
            fileHelper.creatDirByAbsolute(fileHelper.getAppRootPath());
            fileHelper.creatDirByAbsolute(fileHelper.getAppPath());
            fileHelper.creatDirByAbsolute(fileHelper.getImagePath());
        }catch (Exception e){
        }

        // Has to run before the login check below, because it decides mIsLogin.
        initActiveUser();


        try {
            initAppVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The first run is one minute after startup, then one every three minutes at a fixed rate;
        // the future is kept so onTerminate can cancel it.
        futureSecheduleGetProfile = scheduledExecutorService.scheduleAtFixedRate(new GetProfileTask(), 1, 3, TimeUnit.MINUTES);

        ConnectionChangeReceiver.initNetworkStatus(this);

        try {
            // The profile is refreshed from the server only when a user was restored from local
            // data; any exception here is printed and ignored.
            if (this.mIsLogin)   //如果还有登录,去拉取用户信息
                getProfileFromWeb();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag is stored only after the broadcast is sent, so on later starts the shortcut is
        // not requested again while the preference keeps that value.
        if (!mSharePreferenceUtil.isHasshortcut()){  //检查是否创建过快捷方式
            createShortcut();
        }

    }


    //从网络获取个人信息
    public void getProfileFromWeb(){

        RequestParams param = new RequestParams();
        DsdHttpClient.getInstance().getProfile(param, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject jresult) {
                try {
                    // A code of 0 is treated as success; any other code or a null body leaves the
                    // stored user unchanged.
                    if (jresult == null || jresult.getInt("code") != 0) {

                        return;
                    }
                    ActiveUserInfo activeUserInfo = ActiveUserInfo.fromLogin(jresult);
                    // Only an existing local record with a positive id is updated, so a profile
                    // for a user never stored locally is dropped.
                    LoginInfo loginInfo = BaseBiz.getLoginInfo(activeUserInfo.getUserid());
                    if (loginInfo == null || loginInfo.getId() <= 0) {
                        return;
                    }

                    loginInfo.setNickname(activeUserInfo.getNickname());
                    // The whole profile is serialised into extendinfo, which initActiveUser parses
                    // on the next start.
                    loginInfo.setExtendinfo(activeUserInfo.toJsonString());
                    BaseBiz.saveLoginInfo(loginInfo);
                    // Replaces the in-memory user but leaves mIsLogin untouched.
                    MainApplication.getInstance().setActiveUserInfo(activeUserInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both failure callbacks ignore the error, so a failed refresh keeps the old profile
            // until the next call.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

            }


        });
    }


    private void initAppVersion() throws PackageManager.NameNotFoundException {

 		// Example: with a stored old version of 5 and a current version of 6, the guide flag is
 		// set to true; equal values return early without touching it. The old version itself is
 		// not updated here.
 		int curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
 		mSharePreferenceUtil.setCurVersion(curVersion);
 		if (curVersion == mSharePreferenceUtil.getOldVersion()) {
 			return;
 		}
 		mSharePreferenceUtil.setHasguide(true);

 	}


    /**
     * Null until initActiveUser succeeds or setActiveUserInfo is called.
     */
    private ActiveUserInfo mActiveUserInfo;  //当前数据库中用户数据
    private boolean mIsLogin = false;  //是否有登录用户


    //初始化当登用户数据，同时是否有登录用户
    private void initActiveUser(){

        // Each check below that fails leaves mIsLogin false: no saved user id, no stored record
        // with a positive id, empty extendinfo, unparseable JSON, or a parsed user without a user
        // id.
        String curUserId = mSharePreferenceUtil.getLast_userid();
        if(TextUtils.isEmpty(curUserId)){
            mIsLogin = false;
            return;
        }
        LoginInfo loginInfo = BaseBiz.getLoginInfo(curUserId);
        if (loginInfo == null || loginInfo.getId() <= 0) {
            mIsLogin = false;
            return;
        }

        String extendInfo = loginInfo.getExtendinfo();
        if (TextUtils.isEmpty(extendInfo)) {
            mIsLogin = false;
            return;
        }
        JSONObject extendInfoJson = null;
        try {
            extendInfoJson = new JSONObject(extendInfo);
            mActiveUserInfo = ActiveUserInfo.fromDb(extendInfoJson);
            if (mActiveUserInfo == null || TextUtils.isEmpty(mActiveUserInfo.getUserid())) {
                mIsLogin = false;
                return;
            }
            mIsLogin = true;
        } catch (JSONException e) {
            e.printStackTrace();
            mIsLogin = false;
            return;
        }

    }

    public ActiveUserInfo getActiveUserInfo() {
        return mActiveUserInfo;
    }

    /**
     * Only swaps the cached user; it neither saves it nor changes the login flag.
     */
    public  void setActiveUserInfo(ActiveUserInfo activeUserInfo) {
        this.mActiveUserInfo = activeUserInfo;
    }


    //是否有登录用户
    public boolean isLogin(){
        return mIsLogin;
    }

    /**
     * Sets the flag only and leaves mActiveUserInfo as it is.
     */
    public void setLoginStatus(){
        mIsLogin = true;
    }


    //清除登录用户记录
    public void clearLoginStatus(){
        // Clears only the flag; the active user object and the stored records remain.
        mIsLogin = false;
    }


    private void initDb() {
        try {
            // Opens or creates the database named base-db; on SQLiteException the message is
            // logged and baseDb stays null.
            baseDbHelper = new DaoMaster.DevOpenHelper(this, "base-db", null);
            baseDb = baseDbHelper.getWritableDatabase();
        }catch (SQLiteException e){
            LogUtil.e(TAG,e.getMessage());
        }
    }

    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.base_loading_small_icon) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.img_empty)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.img_empty)  //设置图片加载/解码过程中错误时候显示的图片
                .build();

        // The RGB_565 setting above uses 2 bytes per pixel instead of 4 for ARGB_8888. Here the
        // memory cache keeps one size per image URI, and disk cache files are named by the MD5
        // hash of the URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).defaultDisplayImageOptions(options)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }


    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this cleanup runs only in
        // emulated environments. The database is closed before its helper, and cancel(true)
        // interrupts the profile task if it is running.
        baseDb.close();
        baseDbHelper.close();
        scheduledExecutorService.shutdown();

        if (futureSecheduleGetProfile != null) // 取消定时拉取用户信息
            futureSecheduleGetProfile.cancel(true);

        super.onTerminate();
    }


    /**
     * Holds the handle returned by the scheduling in onCreate; null until then.
     */
    public ScheduledFuture<?> futureSecheduleGetProfile = null;



    public void clearNotifiImMsg (Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is the app_name resource id, so it clears only
        // notifications posted with that same id.
        nm.cancel(R.string.app_name);
    }


    private void createShortcut() { //创建快捷方式
        // The launch intent of this package becomes the action the shortcut starts.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));
        shortcut.putExtra("duplicate", false); // 是否允许重复创建
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);


        // 快捷图标
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.ic_launcher); // 获取快捷键的图标
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Launchers that handle this broadcast add the icon; the preference is set whether or not
        // any launcher did.
        sendBroadcast(shortcut); // 发送广播

        mSharePreferenceUtil.setHasshortcut(true);
    }
}
