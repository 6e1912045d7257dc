/*
 * Checks the two preference wrappers and ParamUtil's parse and format helpers. SharePreferenceUtil
 * and SearchSPUtil are reached through getInstance. Clearing their static mInstance field with
 * TestMainApplication.setStatic makes getInstance build a new object. A value read back through
 * that new object therefore had to be written to the "coredata" or "searchdata" file, not just
 * held in memory.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.zaltero.one.util.ParamUtil;
import com.zaltero.one.util.SearchSPUtil;
import com.zaltero.one.util.SharePreferenceUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SharePreferenceUtil ("coredata"), SearchSPUtil ("searchdata") and ParamUtil's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Drops the cached singleton so the next getInstance reads the "coredata" file again.
     */
    private static SharePreferenceUtil freshCoreData() {
        TestMainApplication.setStatic(SharePreferenceUtil.class, "mInstance", null);
        return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void coreDataIsReadBackAndDefaultsAreStored() {
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("coredata", 0);
        SharePreferenceUtil prefs = SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        // Reading qdstr with nothing stored gives "". The check on the next line shows the read
        // also writes that default into the file.
        assertEquals("", prefs.getQdstr());
        assertTrue(file.contains("qdstr"));

        prefs.setLast_userid("42");
        prefs.setLatestLat(31.2304);
        prefs.setLastCheckVersionTime(1234L);
        SharePreferenceUtil fresh = freshCoreData();
        assertEquals("42", fresh.getLast_userid());
        assertEquals(31.2304, fresh.getLatestLat(), 0);
        assertEquals(1234L, fresh.getLastCheckVersionTime());

        // fresh was built before this edit, yet it sees the new value. So getLast_username reads
        // the file on each call.
        file.edit().putString("last_username", "13800000001").commit();
        assertEquals("13800000001", fresh.getLast_username());
    }

    @Test
    public void searchHistoryKeepsNewestFirstWithoutRepeats() throws Exception {
        SearchSPUtil search = SearchSPUtil.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("", search.getSearch_his());
        JSONArray history = new JSONArray();
        // i % 22 makes the last three of the 25 adds repeat k0, k1 and k2. The asserts show the
        // newest key at index 0, no repeats, and the length held at 20.
        for (int i = 0; i < 25; i++) {
            history = new JSONArray(ParamUtil.addKeyToArray(history, "k" + (i % 22)));
        }
        assertEquals(20, history.length());
        assertEquals("k2", history.getString(0));
        assertEquals("k1", history.getString(1));
        assertEquals("k0", history.getString(2));
        assertEquals("k21", history.getString(3));
        search.setSearch_his(history.toString());

        TestMainApplication.setStatic(SearchSPUtil.class, "mInstance", null);
        assertEquals(history.toString(), SearchSPUtil.getInstance(RuntimeEnvironment.getApplication()).getSearch_his());
    }

    @Test
    public void parseFallbacks() {
        // " x " does not parse, so the default 7 comes back. " 12 " is trimmed before parsing.
        // "40000" is above the short maximum of 32767, so the default 3 is used.
        assertEquals(7L, ParamUtil.checkLong(" x ", 7L).longValue());
        assertEquals(12, ParamUtil.checkInteger(" 12 ", 0).intValue());
        assertEquals(3, ParamUtil.checkParam("40000", (short) 3));
        assertNull(ParamUtil.checkLong(null));
        // The text " null " counts as missing and gives the default, while " v " is trimmed to
        // "v".
        assertEquals("d", ParamUtil.checkParam(" null ", "d"));
        assertEquals("v", ParamUtil.checkParam(" v ", "d"));
        assertTrue(ParamUtil.checkBoolean(null, true));
        // Only true-like text gives true: "yes" gives false, while null falls back to the default.
        assertFalse(ParamUtil.checkBoolean("yes", true));
        assertEquals("a&amp;b", ParamUtil.checkUrl("a&b"));
        assertEquals("1,234,567", ParamUtil.formatInt(1234567));
        assertEquals("0.00", ParamUtil.formatFloat("x"));
        // 2.5 rounded to 0 places comes back as 2.0, not 3.0.
        assertEquals(2.0, ParamUtil.RoundDecimal(2.5, 0), 0);
    }

    @Test
    public void bothDateFormsAndFormatting() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date expected = day.parse("2024-01-05");
        // The dashed and the compact eight-digit date both parse to the same midnight in the
        // default time zone.
        assertEquals(expected.getTime(), ParamUtil.checkParam("2024-01-05", (Timestamp) null).getTime());
        assertEquals(expected.getTime(), ParamUtil.checkParam("20240105", (Timestamp) null).getTime());
        Timestamp fallback = new Timestamp(5);
        // Text that parses as neither form returns the fallback object itself.
        assertEquals(fallback, ParamUtil.checkParam("soon", fallback));
        assertEquals("2024-01-05", ParamUtil.checkParam(expected, "none"));
        // The epoch date formats to the fallback instead of "1970-01-01".
        assertEquals("none", ParamUtil.checkParam(new Date(0), "none"));
        // The slash form is not accepted and gives null.
        assertNull(ParamUtil.checkDate("05/01/2024"));
    }

    @Test
    public void fileTypesSampleSizesAndMobiles() {
        // The extension check ignores case, since ".JPG" maps like a photo. A path without an
        // extension gets code 4.
        assertEquals(2, ParamUtil.getFileType("/sdcard/photo.JPG"));
        assertEquals(3, ParamUtil.getFileType("/sdcard/clip.mp4"));
        assertEquals(5, ParamUtil.getFileType("/sdcard/song.mp3"));
        assertEquals(4, ParamUtil.getFileType("/sdcard/readme"));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000×3000 is 12,000,000 pixels. With at most 1,000,000 allowed, side factor 4 leaves
        // 750,000, while factor 2 would leave 3,000,000, so 4. A 100,000 cap needs about 11 per
        // side and gives 16. Each expected value is a power of two, with the unused limit passed
        // as -1.
        assertEquals(4, ParamUtil.computeSampleSize(options, -1, 1000000));
        assertEquals(8, ParamUtil.computeSampleSize(options, 500, -1));
        assertEquals(16, ParamUtil.computeSampleSize(options, -1, 100000));

        // An eleven-digit number keeps its first three and last three digits. Shorter text is
        // returned as is, and blank text becomes "".
        assertEquals("123***901", ParamUtil.showMobileStr("12345678901"));
        assertEquals("12345", ParamUtil.showMobileStr("12345"));
        assertEquals("", ParamUtil.showMobileStr(" "));
    }
}
