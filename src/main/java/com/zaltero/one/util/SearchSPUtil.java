/*
 * Keeps a single cached search-history string backed by the private "searchdata" SharedPreferences
 * file. The constructor registers a change listener and loads the value; afterwards any preference
 * change notification reloads it while init is false, and setSearch_his updates the cache and
 * commits it. The typed getters share one rule: a missing key or one stored under another type is
 * written with the default, which is then returned.
 */
package com.zaltero.one.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SearchSPUtil {

	private static final String TAG = "SearchSPUtil";

	private static final String SPNAME = "searchdata";

	private static SearchSPUtil mInstance = null;

	private final Context mContext;

	private final SharedPreferences mSharedPreferences;

	/**
	 * In-memory copy of the "search_his" entry; readers get this cached value, not a fresh
	 * preference read.
	 */
	private String search_his = "";

	/**
	 * True only while the constructor imports, so a notification delivered during that import,
	 * such as from the default being committed, does not start a second import.
	 */
	private boolean init = false;

	private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			try {

				if (init == false) {
					importPreferences();
				}

			} catch (Exception e) {
				LogUtil.e(TAG, "Failed to load settings" + e);
			}
		}
	};

	private SearchSPUtil(Context context) {
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences(SPNAME,
				Context.MODE_PRIVATE);

		mSharedPreferences
				.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

		try {
			init = true;
			importPreferences();
			init = false;
		} catch (Exception e) {
			LogUtil.e(TAG, "Failed to load settings" + e);

		}
	}

	/**
	 * The first caller's context is kept for the life of the instance; later calls return the same
	 * object whatever context they pass.
	 */
	public static SearchSPUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SearchSPUtil(context);
		}
		return mInstance;
	}

	/**
	 * Only unregisters the listener; mInstance stays set, so later getInstance calls return this
	 * instance without change-driven reloads.
	 */
	public void Destroy() {
		mSharedPreferences
				.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
	}

	/**
	 * Each call opens a fresh editor, so every saveSetting writes and commits on its own.
	 */
	public SharedPreferences.Editor getEditor() {
		return mSharedPreferences.edit();
	}

	/**
	 * commit writes synchronously; the value is returned so the getters can hand back the default
	 * they just stored.
	 */
	private Boolean saveSetting(String key, Boolean value) {
		getEditor().putBoolean(key, value).commit();
		return value;
	}

	private String saveSetting(String key, String value) {
		getEditor().putString(key, value).commit();
		return value;
	}

	private Integer saveSetting(String key, Integer value) {
		getEditor().putInt(key, value).commit();
		return value;
	}

	private Long saveSetting(String key, Long value) {
		getEditor().putLong(key, value).commit();
		return value;
	}

	private Float saveSetting(String key, Float value) {
		getEditor().putFloat(key, value).commit();
		return value;
	}

	private boolean SharedPreferencesContains(String key) {
		return mSharedPreferences.contains(key);
	}

	/**
	 * A missing key, or a stored value of another type that raises ClassCastException, ends with
	 * the default being committed over it and returned.
	 */
	private String getString(String key, String defaultValue) {
		try {
			if (mSharedPreferences.contains(key)) {
				return mSharedPreferences.getString(key, defaultValue);
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "Failed to retrieve setting " + key, e);
		}

		return saveSetting(key, defaultValue);
	}

	private long getLong(String key, long defaultValue) {
		try {
			if (mSharedPreferences.contains(key)) {
				return mSharedPreferences.getLong(key, defaultValue);
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "Failed to retrieve setting " + key, e);
		}

		return saveSetting(key, defaultValue);
	}

	private int getInt(String key, int defaultValue) {
		try {
			if (mSharedPreferences.contains(key)) {
				return mSharedPreferences.getInt(key, defaultValue);
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "Failed to retrieve setting " + key, e);
		}
		return saveSetting(key, defaultValue);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		try {
			if (mSharedPreferences.contains(key)) {
				return mSharedPreferences.getBoolean(key, defaultValue);
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "Failed to retrieve setting " + key, e);
		}
		return saveSetting(key, defaultValue);
	}

	private Float getFloat(String key, Float defaultValue) {
		try {
			if (mSharedPreferences.contains(key)) {
				return mSharedPreferences.getFloat(key, defaultValue);
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "Failed to retrieve setting " + key, e);
		}
		return saveSetting(key, defaultValue);
	}

	private void importPreferences() {
		search_his = getString("search_his", "");
	}

	public String getSearch_his() {
		return search_his;
	}

	/**
	 * The cache is set before the commit, and the commit's change notification reloads the same
	 * value from preferences.
	 */
	public void setSearch_his(String search_his) {
		this.search_his = search_his;
		saveSetting("search_his",search_his);
	}
	
}
