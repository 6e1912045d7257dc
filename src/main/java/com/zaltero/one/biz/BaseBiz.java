/*
 * Static greenDAO helpers over three tables: cached data, login records and cart entries. All of
 * them share one session, which is opened once when the class loads from the application's baseDb.
 * Cache rows are looked up by key and type, and optionally by uid. Cart saves merge quantities for
 * the same product instead of adding a duplicate row.
 */
package com.zaltero.one.biz;

import com.zaltero.one.MainApplication;
import com.zaltero.one.dao.base.CacheInfo;
import com.zaltero.one.dao.base.CacheInfoDao;
import com.zaltero.one.dao.base.CartInfo;
import com.zaltero.one.dao.base.CartInfoDao;
import com.zaltero.one.dao.base.DaoMaster;
import com.zaltero.one.dao.base.DaoSession;
import com.zaltero.one.dao.base.LoginInfo;
import com.zaltero.one.dao.base.LoginInfoDao;
import com.zaltero.one.util.LogUtil;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.Calendar;
import java.util.List;

public class BaseBiz {

	private static final String TAG = "BaseBiz";
	/**
	 * These static fields run at class load, so MainApplication's baseDb must be open before any
	 * method here is first called.
	 */
	private static DaoMaster daoMaster = new DaoMaster(MainApplication.getInstance().baseDb);
	private static DaoSession daoSession = daoMaster.newSession();
	private static CacheInfoDao cacheInfoDao = daoSession.getCacheInfoDao();
	private static LoginInfoDao loginInfoDao = daoSession.getLoginInfoDao();
	private static CartInfoDao cartInfoDao = daoSession.getCartInfoDao();
	
	private BaseBiz() {
		
	}
	
	public static void clearCacheInfo() {
		
		Calendar rightNow = Calendar.getInstance();
		// The cutoff is fourteen days before now, so a row last updated fifteen days ago is
		// deleted and one updated yesterday is kept.
		rightNow.add(Calendar.DATE, -14);
		LogUtil.d(TAG, "清理缓存 rightNow="+rightNow.getTime());
		DeleteQuery<CacheInfo> bd = cacheInfoDao.queryBuilder().where(
				CacheInfoDao.Properties.UpdateTime.lt(rightNow.getTime()))
				.buildDelete();
		// Deletes straight in the database, without removing the matching entities from the
		// session's identity scope.
		bd.executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * 
	 * @title 保存缓存信息
	 * @param cacheInfo
	 * @return
	 */
	public static long saveComponentCacheInfo(CacheInfo cacheInfo) {
		// Returns the row id. An existing row with the same key is replaced rather than
		// duplicated.
		return cacheInfoDao.insertOrReplace(cacheInfo);
	}
	
	public static void deleteCacheInfo(Long id) {
		
		cacheInfoDao.deleteByKey(id);
	}
	
	public static CacheInfo getCacheInfo(String key, short type) {
		
		// unique() returns null when nothing matches, and limit(1) keeps several matches from
		// failing the call.
		CacheInfo cacheInfo = cacheInfoDao.queryBuilder()
				.where(CacheInfoDao.Properties.Key.eq(key), CacheInfoDao.Properties.Type.eq(type))
				.limit(1)
				.unique();
		
		return cacheInfo;
	}

	/**
	 * Same lookup as above, but also narrowed to one user id.
	 */
	public static CacheInfo getCacheInfo(Long uid, String key, short type) {
		
		CacheInfo cacheInfo = cacheInfoDao.queryBuilder()
				.where(CacheInfoDao.Properties.Key.eq(key), CacheInfoDao.Properties.Uid.eq(uid), CacheInfoDao.Properties.Type.eq(type))
				.limit(1)
				.unique();
		
		return cacheInfo;
	}
	
	public static long saveLoginInfo(LoginInfo loginInfo) {
		
		return loginInfoDao.insertOrReplace(loginInfo);
	}
	
	public static LoginInfo getLoginInfo(String username) {
		
		LoginInfo loginInfo = loginInfoDao.queryBuilder()
				.where(LoginInfoDao.Properties.Username.eq(username))
				.limit(1)
				.unique();
		
		return loginInfo;
	}
	
	public static void deleteLoginInfo(Long id) {
		
		loginInfoDao.deleteByKey(id);
	}

	/**
	 * Deletes every row with this username, not just the first one.
	 */
	public static void deleteLoginInfoByUserId(String username) {
		
		DeleteQuery<LoginInfo> bd = loginInfoDao.queryBuilder().where(
				LoginInfoDao.Properties.Username.eq(username))
				.buildDelete();
		bd.executeDeleteWithoutDetachingEntities();		
	}
	
	public static long saveCartInfo(CartInfo cartInfo) {
		// Stays 0 when an existing entry is merged, so callers get a new row id only on insert.
		long result = 0;
		
		//判断是否已经加入购物车
		CartInfo oldCartInfo = cartInfoDao.queryBuilder()
				.where(CartInfoDao.Properties.Productid.eq(cartInfo.getProductid()))
				.limit(1)
				.unique();
		if(oldCartInfo != null) {
			// Quantities add up: an entry holding 2 plus a save of 3 becomes 5, and the method
			// returns 0.
			oldCartInfo.setProductnum(oldCartInfo.getProductnum()+cartInfo.getProductnum());
			cartInfoDao.update(oldCartInfo);
		} else {			
			result = cartInfoDao.insert(cartInfo);
		}
		
		return result;
	}
	
	/**
	 * num is added to the stored quantity, so a negative value lowers it. An unknown id is
	 * silently ignored.
	 */
	public static void updateCartInfo(long id, int num) {
		
		CartInfo oldCartInfo = cartInfoDao.load(id);
		if(oldCartInfo != null) {
			oldCartInfo.setProductnum(oldCartInfo.getProductnum() + num);
			cartInfoDao.update(oldCartInfo);
		}
	}
	
	public static CartInfo getCartInfo(Long id) {
		
		CartInfo cartInfo = cartInfoDao.queryBuilder()
				.where(CartInfoDao.Properties.Id.eq(id))
				.limit(1)
				.unique();
		
		return cartInfo;
	}
	
	public static CartInfo getCartByProductId(Long productid) {
		
		CartInfo cartInfo = cartInfoDao.queryBuilder()
				.where(CartInfoDao.Properties.Productid.eq(productid))
				.limit(1)
				.unique();
		
		return cartInfo;
	}
	
	public static List<CartInfo> getCartInfoList() {
		
		return cartInfoDao.queryBuilder()
				.list();
	}

	public static int getCartInfoListNum() {
		
		// Loads every cart row just to count them.
		return cartInfoDao.queryBuilder()
				.list().size();
	}
	
	public static void deleteCartInfo(Long id) {
		
		cartInfoDao.deleteByKey(id);
	}
}
