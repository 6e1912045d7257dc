/*
 * Builds one greenDAO session holding DAOs for the cache, login and cart entities. Each DAO gets
 * its own copy of the shared config, with an identity scope of the requested type. The DAOs are
 * also registered by entity class, so the session's generic methods can find them.
 */
package com.zaltero.one.dao.base;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cacheInfoDaoConfig;
    private final DaoConfig loginInfoDaoConfig;
    private final DaoConfig cartInfoDaoConfig;

    private final CacheInfoDao cacheInfoDao;
    private final LoginInfoDao loginInfoDao;
    private final CartInfoDao cartInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> openEntities) {
        super(db);

        // The map must hold a config for each DAO class, or get returns null and the clone call
        // fails. Cloning keeps this session's identity scope from mixing with other sessions.
        cacheInfoDaoConfig = openEntities.get(CacheInfoDao.class).clone();
        cacheInfoDaoConfig.initIdentityScope(type);

        loginInfoDaoConfig = openEntities.get(LoginInfoDao.class).clone();
        loginInfoDaoConfig.initIdentityScope(type);

        cartInfoDaoConfig = openEntities.get(CartInfoDao.class).clone();
        cartInfoDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have an identity scope, because each one is
        // created from its config.
        cacheInfoDao = new CacheInfoDao(cacheInfoDaoConfig, this);
        loginInfoDao = new LoginInfoDao(loginInfoDaoConfig, this);
        cartInfoDao = new CartInfoDao(cartInfoDaoConfig, this);

        registerDao(CacheInfo.class, cacheInfoDao);
        registerDao(LoginInfo.class, loginInfoDao);
        registerDao(CartInfo.class, cartInfoDao);
    }
    
    /**
     * Empties all three identity caches, so the next load reads fresh rows from the database
     * instead of returning cached objects.
     */
    public void clear() {
        cacheInfoDaoConfig.getIdentityScope().clear();
        loginInfoDaoConfig.getIdentityScope().clear();
        cartInfoDaoConfig.getIdentityScope().clear();
    }

    public CacheInfoDao getCacheInfoDao() {
        return cacheInfoDao;
    }

    public LoginInfoDao getLoginInfoDao() {
        return loginInfoDao;
    }

    public CartInfoDao getCartInfoDao() {
        return cartInfoDao;
    }

}
