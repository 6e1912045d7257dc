/*
 * Exercises BaseBiz's static storage calls for login rows, component cache rows and cart rows. The
 * class runs under Robolectric without AppTest, so no backend server is started and the database
 * is reached directly.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.dao.base.CacheInfo;
import com.zaltero.one.dao.base.CartInfo;
import com.zaltero.one.dao.base.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * BaseBiz over the app's database "base-db".
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * One day in milliseconds, 86,400,000. The L suffix keeps products such as 15 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * The id is null so that saving assigns one. The row is dated age milliseconds in the past, so
     * 15 * DAY makes it fifteen days old.
     */
    private static CacheInfo cache(String key, short type, Long uid, String content, long age) {
        return new CacheInfo(null, key, type, uid, content, new Date(System.currentTimeMillis() - age));
    }

    @Test
    public void loginInfoByUserName() {
        // The row is looked up by user id "42". A different id such as "43" finds nothing.
        LoginInfo info = new LoginInfo(null, "42", "nick", "{}", 1, new Date(), new Date(), (short) 0);
        BaseBiz.saveLoginInfo(info);
        assertEquals("nick", BaseBiz.getLoginInfo("42").getNickname());
        assertNull(BaseBiz.getLoginInfo("43"));
        BaseBiz.deleteLoginInfoByUserId("42");
        assertNull(BaseBiz.getLoginInfo("42"));
    }

    @Test
    public void cacheRowsByKeyTypeAndUid() {
        // A save that carries the returned id replaces that row rather than adding one, and it
        // returns the same id.
        long id = BaseBiz.saveComponentCacheInfo(cache("home", (short) 1, 7L, "old", 0));
        CacheInfo replaced = cache("home", (short) 1, 7L, "new", 0);
        replaced.setId(id);
        assertEquals(id, BaseBiz.saveComponentCacheInfo(replaced));
        BaseBiz.saveComponentCacheInfo(cache("home", (short) 2, 8L, "other type", 0));

        // The lookup without a uid finds the type 1 row. The uid lookup matches key, type and uid
        // together, so (7, "home", 2) is null because the type 2 row has uid 8.
        assertEquals("new", BaseBiz.getCacheInfo("home", (short) 1).getContent());
        assertEquals("other type", BaseBiz.getCacheInfo(8L, "home", (short) 2).getContent());
        assertNull(BaseBiz.getCacheInfo(7L, "home", (short) 2));

        BaseBiz.deleteCacheInfo(id);
        assertNull(BaseBiz.getCacheInfo("home", (short) 1));
    }

    @Test
    public void clearDropsOnlyRowsOlderThanFourteenDays() {
        // The two rows sit on either side of a fourteen-day cut, at 15 and 13 days old.
        BaseBiz.saveComponentCacheInfo(cache("stale", (short) 1, null, "", 15 * DAY));
        BaseBiz.saveComponentCacheInfo(cache("fresh", (short) 1, null, "", 13 * DAY));
        BaseBiz.clearCacheInfo();
        assertNull(BaseBiz.getCacheInfo("stale", (short) 1));
        assertEquals("fresh", BaseBiz.getCacheInfo("fresh", (short) 1).getKey());
    }

    @Test
    public void cartMergesQuantitiesOfOneProduct() {
        // A second save for product 100 returns 0 instead of a new id. It adds to the existing
        // row, so the quantity becomes 2 + 3 = 5.
        long id = BaseBiz.saveCartInfo(new CartInfo(null, 100L, 2));
        assertEquals(0, BaseBiz.saveCartInfo(new CartInfo(null, 100L, 3)));
        assertEquals(5, BaseBiz.getCartByProductId(100L).getProductnum().intValue());

        // updateCartInfo adds a delta, so 5 - 1 = 4. The call on an id with no row leaves that
        // count unchanged.
        BaseBiz.updateCartInfo(id, -1);
        BaseBiz.updateCartInfo(id + 99, 10);
        assertEquals(4, BaseBiz.getCartInfo(id).getProductnum().intValue());

        long other = BaseBiz.saveCartInfo(new CartInfo(null, 200L, 1));
        // The count is rows, two products here, not the summed quantity of 5.
        assertEquals(2, BaseBiz.getCartInfoListNum());
        assertEquals(2, BaseBiz.getCartInfoList().size());
        BaseBiz.deleteCartInfo(other);
        assertEquals(1, BaseBiz.getCartInfoListNum());
    }
}
