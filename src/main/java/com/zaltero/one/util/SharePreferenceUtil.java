/*
 * Keeps one shared cache of app settings backed by a private SharedPreferences file, with one
 * field for each stored key. The constructor loads every field through importPreferences, whose
 * typed getters write a default for any missing or mistyped key. Getters return the cached field
 * without touching storage, and each setter updates its field and commits the key at once. A
 * change listener re-runs importPreferences on later changes to the file, so fields also follow
 * writes made through getEditor, until Destroy unregisters it.
 */
package com.zaltero.one.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class SharePreferenceUtil {

    private static final String TAG = "SharePreferenceUtil";

    private static final String SPNAME = "coredata";
    /**
     * Created lazily by getInstance; stays null until the first call.
     */
    private static SharePreferenceUtil mInstance = null;
    private final Context mContext;
    /**
     * The single storage handle behind every getter and setter; all writes go through getEditor on
     * it, which is what lets the listener see them.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * Public and also set by importPreferences, so a direct assignment is overwritten on the next
     * reload and is never written to storage.
     */
    public Locale locale;

    /**
     * These initial values last only until the constructor's importPreferences call replaces them
     * with stored values or its own defaults.
     */
    private boolean hasguide = true;
    private boolean hasshortcut = false;
    private boolean xzstip = true;

    private String last_username = "";
    private String last_userid = "";
    private String last_avatar = "";
    private boolean remember = true;

    private boolean newversion = false;
    private int curVersion = 0;
    private int oldVersion = 0;

    private boolean hassigned = false;
    private boolean hasshared = false;

    private int neworder = 0;
    private int newinfo = 0;

    private long lastNewInfoTipTime = 0;
    private long lastNewOrderTipTime = 0;
    private long lastCheckVersionTime = 0;
    private String qdstr = "";

    /**
     * Coordinates are kept as doubles here but stored as strings; see setLatestLat.
     */
    private double latestLat = 0;
    private double latestLon = 0;
    private long latestLocationTime = 0;

    /**
     * True only while the constructor runs importPreferences, so the listener ignores the change
     * events caused by defaults written during that first load.
     */
    private boolean init = false;

    private boolean networkAvailable = false;

    /**
     * 网络是否可用
     * @return the networkAvailable
     */
    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * 设置网络是否可用，保存到参数
     * @param networkAvailable the networkAvailable to set
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
        // The flag is persisted, so the last known state is read back by importPreferences on the
        // next start.
        this.saveSetting("networkAvailable", networkAvailable);
    }

    /**
     * Fires for every key, including ones this class never reads, and answers each change by
     * reloading all fields rather than the one key; because the getters write defaults, a reload
     * can itself cause change events, but those later reloads find every key present and write
     * nothing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Skips the reload during the constructor's own load, which is already reading
                // every key.
                if (!init) {
                    importPreferences();
                }
            } catch (Exception e) {
                // A failure, such as a stored coordinate that is not a number, stops the reload
                // partway and leaves the later fields with their previous values.
                LogUtil.e(TAG, "Failed to load settings" + e);
            }
        }
    };

    private SharePreferenceUtil(Context context) {
        this.mContext = context;

        // MODE_PRIVATE limits the file to the calling app and apps sharing its user id.
        mSharedPreferences = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        // The listener field comes from an instance initializer, so it is already assigned when
        // this runs, before the fields are loaded.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        try {
            // Raising init around the load keeps the listener from starting a nested reload for
            // each default that the getters commit.
            init = true;
            importPreferences();
            init = false;
        } catch (Exception e) {
            LogUtil.e(TAG, "Failed to load settings" + e);
        }
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static SharePreferenceUtil getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new SharePreferenceUtil(ctx);
        }
        return mInstance;
    }

    /**
     * After this, the fields stop following outside writes; setters still update their own field,
     * but changes made through getEditor are not picked up.
     */
    public void Destroy(){
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    /**
     * Returns an editor for the shared preferences.
     *
     * @return the Android shared preferences editor, which can be written to.
     */
    public SharedPreferences.Editor getEditor() {
        // Returns a new editor on each call; changes made through it need their own commit or
        // apply, after which the listener reloads all fields.
        return mSharedPreferences.edit();
    }

    /**
     * Each overload commits synchronously on the calling thread, ignores whether the commit
     * succeeded, and returns the value it was given.
     */
    private Boolean saveSetting(final String key, final Boolean newValue) {
        getEditor().putBoolean(key, newValue).commit();

        return newValue;
    }

    private String saveSetting(final String key, final String newValue) {
        getEditor().putString(key, newValue).commit();

        return newValue;
    }

    private Integer saveSetting(final String key, final Integer newValue) {
        getEditor().putInt(key, newValue).commit();

        return newValue;
    }

    private Long saveSetting(final String key, final Long newValue) {
        getEditor().putLong(key, newValue).commit();

        return newValue;
    }

    private Float saveSetting(final String key, final Float newValue) {
        getEditor().putFloat(key, newValue).commit();

        return newValue;
    }

    private boolean SharedPreferencesContains(String key){
        return mSharedPreferences.contains(key);
    }

    /**
     * Reads a stored key, and on a missing key or one stored under another type writes the default
     * back and returns it; for example, a first read of locale finds no key, stores "default" and
     * returns it, which importPreferences maps to the system locale.
     */
    private String getString(final String key, final String defaultValue) {
        try {
            if (mSharedPreferences.contains(key)) {
                return mSharedPreferences.getString(key, defaultValue);
            }
        } catch (ClassCastException e) {
            // A key saved with another type, such as a boolean read here as a string, ends up here
            // and is then overwritten with the default below.
            Log.e(TAG, "Failed to retrieve setting " + key, e);
        }
        saveSetting(key, defaultValue);
        return defaultValue;
    }

    /**
     * Same read-or-store-default rule as getString, for long values.
     */
    private long getLong(final String key, final long defaultValue) {
        try {
            if (mSharedPreferences.contains(key)) {
                return mSharedPreferences.getLong(key, defaultValue);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + key, e);
        }
        saveSetting(key, defaultValue);
        return defaultValue;
    }

    private int getInt(final String key, final int defaultValue) {
        try {
            if (mSharedPreferences.contains(key)) {
                return mSharedPreferences.getInt(key, defaultValue);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + key, e);
        }
        saveSetting(key, defaultValue);
        return defaultValue;
    }

    /**
     * Example: on first launch hasguide is absent, so this commits true and returns true; after
     * setHasguide(false) the key exists and false is returned.
     */
    private boolean getBoolean(final String key, final boolean defaultValue) {
        try {
            if (mSharedPreferences.contains(key)) {
                return mSharedPreferences.getBoolean(key, defaultValue);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + key, e);
        }
        saveSetting(key, defaultValue);
        return defaultValue;
    }

    private Float getFloat(final String key, final Float defaultValue) {
        try {
            if (mSharedPreferences.contains(key)) {
                return mSharedPreferences.getFloat(key, defaultValue);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + key, e);
        }
        saveSetting(key, defaultValue);
        return defaultValue;
    }

    /**
     * 将相关项目的值赋给主程序的相关变量
     */
    private void importPreferences() {

        hasshortcut = getBoolean("hasshortcut",false);
        hasguide = getBoolean("hasguide", true);
        xzstip = getBoolean("xzstip", true);
        // "default" is a reserved value meaning follow the device locale instead of a fixed one.
        String localestr = getString("locale","default");
        if(localestr.equals("default")) {
            locale = Locale.getDefault();
        } else {
            // Any other stored string is used as the language alone, so "fr" yields a locale with
            // language fr and no country.
            locale = new Locale(localestr);
        }

        hassigned = getBoolean("hassigned", false);
        hasshared = getBoolean("hasshared", false);

        // Coordinates round-trip as strings, so a stored "31.5" parses back to 31.5; a non-numeric
        // value throws and ends this load before the fields below are read.
        latestLat = Double.parseDouble(getString("latestLat", "0"));
        latestLon = Double.parseDouble(getString("latestLon", "0"));
        latestLocationTime = getLong("latestLocationTime", 0);

        last_userid = getString("last_userid", "");
        last_username = getString("last_username", "");
        last_avatar = getString("last_avatar", "");

        networkAvailable = getBoolean("networkAvailable", false);

        remember = getBoolean("remember", true);

        newversion = getBoolean("newversion", false);
        curVersion = getInt("curVersion", 0);
        oldVersion = getInt("oldVersion", 0);

        neworder = getInt("neworder", 0);
        newinfo = getInt("newinfo", 0);

        lastNewInfoTipTime = getLong("lastNewInfoTipTime", 0);
        lastNewOrderTipTime = getLong("lastNewOrderTipTime", 0);
        lastCheckVersionTime = getLong("lastCheckVersionTime", 0);

        qdstr = getString("qdstr", "");

    }

    /**
     * @return the hassigned
     */
    public boolean isHassigned() {
        return hassigned;
    }
    public double getLatestLat() {
        return latestLat;
    }

    public double getLatestLon() {
        return latestLon;
    }

    /**
     * Returns the locale resolved at the last load; nothing is re-read from storage here.
     */
    public Locale getLocale() {
        return locale;
    }


    public boolean isHasshortcut() {
        return hasshortcut;
    }

    public String getLast_username() {
        return last_username;
    }

    public long getLatestLocationTime() {
        return latestLocationTime;
    }

    public boolean isRemember() {
        return remember;
    }

    public boolean isNewversion() {
        return newversion;
    }

    public boolean isHasguide() {
        return hasguide;
    }

    public int getCurVersion() {
        return curVersion;
    }

    public int getOldVersion() {
        return oldVersion;
    }

    public String getLast_avatar() {
        return last_avatar;
    }

    public String getLast_userid() {
        return last_userid;
    }

    public int getNeworder() {
        return neworder;
    }

    public int getNewinfo() {
        return newinfo;
    }

    public long getLastNewInfoTipTime() {
        return lastNewInfoTipTime;
    }

    public long getLastNewOrderTipTime() {
        return lastNewOrderTipTime;
    }

    public long getLastCheckVersionTime() {
        return lastCheckVersionTime;
    }



    /**
     * @return the xzstip
     */
    public boolean isXzstip() {
        return xzstip;
    }

    /**
     * Each setter below updates its field first and then commits the key; that commit may notify
     * the listener, which reloads every field from storage.
     */
    public void setHasguide(boolean hasguide){
        this.hasguide = hasguide;
        saveSetting("hasguide",hasguide);
    }

    public void setHasshortcut(boolean hasshortcut){
        this.hasshortcut = hasshortcut;
        saveSetting("hasshortcut",hasshortcut);
    }


    public void setLast_username(String username){
        this.last_username = username;
        saveSetting("last_username",username);
    }

    public void setLast_userid(String id){
        this.last_userid = id;
        saveSetting("last_userid",id);
    }

    public void setLast_avatar(String avatar){
        this.last_avatar = avatar;
        saveSetting("last_avatar",avatar);
    }


    public void setRemember(boolean remember){
        this.remember = remember;
        saveSetting("remember",remember);
    }

    public void setNewversion(boolean newversion){
        this.newversion = newversion;
        saveSetting("newversion",newversion);
    }
    public void setCurVersion(int curVersion){
        this.curVersion = curVersion;
        saveSetting("curVersion",curVersion);
    }
    public void setOldVersion(int oldVersion){
        this.oldVersion = oldVersion;
        saveSetting("oldVersion",oldVersion);
    }

    public void setHassigned(boolean bool){
        this.hassigned = bool;
        saveSetting("hassigned",bool);
    }

    public void setNeworder(int neworder) {
        this.neworder = neworder;
        saveSetting("neworder",neworder);
    }

    public void setNewinfo(int newinfo) {
        this.newinfo = newinfo;
        saveSetting("newinfo",newinfo);
    }

    public void setLastNewInfoTipTime(long lastNewInfoTipTime) {
        this.lastNewInfoTipTime = lastNewInfoTipTime;
        saveSetting("lastNewInfoTipTime",lastNewInfoTipTime);
    }

    public void setLastNewOrderTipTime(long lastNewOrderTipTime) {
        this.lastNewOrderTipTime = lastNewOrderTipTime;
        saveSetting("lastNewOrderTipTime",lastNewOrderTipTime);
    }

    public void setLastCheckVersionTime(long lastCheckVersionTime) {
        this.lastCheckVersionTime = lastCheckVersionTime;
        saveSetting("lastCheckVersionTime",lastCheckVersionTime);
    }

    public void setLatestLat(double latestLat) {
        this.latestLat = latestLat;
        // Stored as a string instead of a float so the double keeps its full precision;
        // importPreferences parses it back with Double.parseDouble.
        saveSetting("latestLat",String.valueOf(latestLat));
    }

    public void setLatestLon(double latestLon) {
        this.latestLon = latestLon;
        saveSetting("latestLon",String.valueOf(latestLon));
    }

    public void setLatestLocationTime(long latestLocationTime) {
        this.latestLocationTime = latestLocationTime;
        saveSetting("latestLocationTime",latestLocationTime);
    }


    public void setXzstip(boolean bool){
        this.xzstip = bool;
        saveSetting("xzstip",bool);
    }

    /**
     * @return the hasshared
     */
    public boolean getHasshared() {
        return hasshared;
    }

    /**
     * @param hasshared the hasshared to set
     */
    public void setHasshared(boolean hasshared) {
        this.hasshared = hasshared;
        this.saveSetting("hasshared", hasshared);
    }

    /**
     * @return the qdstr
     */
    public String getQdstr() {
        return qdstr;
    }

    /**
     * @param qdstr the qdstr to set
     */
    public void setQdstr(String qdstr) {
        // The string is stored and read back exactly as given; nothing here checks its content.
        this.qdstr = qdstr;
        saveSetting("qdstr", qdstr);
    }

}
