/*
 * Gives each test a fresh app. It sets a device id on the telephony service, clears the utility
 * singletons, and rebuilds BaseBiz's static DAO fields over the database that
 * MainApplication.onCreate opens.
 */
package com.zaltero.one;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.dao.base.DaoMaster;
import com.zaltero.one.dao.base.DaoSession;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.SearchSPUtil;
import com.zaltero.one.util.SharePreferenceUtil;

import java.lang.reflect.Field;

/**
 * Robolectric's application for the tests: the device has ids, and the app's singletons, which
 * outlive a test in the shared sandbox, start anew over this test's files and database.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        // Set before super.onCreate, so anything that reads the device id during startup already
        // sees it.
        shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // Cleared before super.onCreate, so startup cannot reach the previous test's instances
        // through these fields.
        setStatic(SharePreferenceUtil.class, "mInstance", null);
        setStatic(SearchSPUtil.class, "mInstance", null);
        setStatic(DsdHttpClient.class, "mInstance", null);
        super.onCreate();
        // baseDb is read only after super.onCreate has run. The BaseBiz DAOs are then pointed at
        // this test's database instead of the last test's.
        DaoMaster daoMaster = new DaoMaster(baseDb);
        DaoSession daoSession = daoMaster.newSession();
        setStatic(BaseBiz.class, "daoMaster", daoMaster);
        setStatic(BaseBiz.class, "daoSession", daoSession);
        setStatic(BaseBiz.class, "cacheInfoDao", daoSession.getCacheInfoDao());
        setStatic(BaseBiz.class, "loginInfoDao", daoSession.getLoginInfoDao());
        setStatic(BaseBiz.class, "cartInfoDao", daoSession.getCartInfoDao());
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once, rather than letting it run on the
            // previous test's state.
            throw new AssertionError(e);
        }
    }
}
