/*
 * Runs the update path with the server offering a newer version. This covers the offer on the
 * login screen, the download it enqueues, and opening the file when the download completes. It
 * also covers the More tab check, which needs the network flag and lets a negative answer decline.
 * Download counts include the one enqueued before each test, and lastDownload finds the newest
 * request by its id.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.zaltero.one.util.SharePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The stand-in offers versionCode 2; the app is version 1.
 */
public class UpdateTest extends AppTest {

    @Override
    protected int latestVersion() {
        return 2;
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** A device's download ids start at 1, Robolectric's at 0: take 0 for another download. */
    @Before
    public void takeDownloadIdZero() {
        ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other")));
    }

    /** The request of the last download enqueued, and its id. */
    private DownloadManager.Request lastDownload(long[] id) {
        // Ids rise with each enqueue, so the largest id in the query is the latest request. id
        // works as an out-parameter that starts at 0, the id taken in takeDownloadIdZero.
        Cursor cursor = ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            id[0] = Math.max(id[0], cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        cursor.close();
        return downloads().getRequest(id[0]);
    }

    @Test
    public void loginOffersUpdateThenOpensDownloadedFile() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        // Opening login alone is enough to check for updates. The dialog's message is the release
        // note that the server sends.
        AlertDialog dialog = waitForDialog(login.getSupportFragmentManager());
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app().getString(R.string.app_update_start), ShadowToast.getTextOfLatestToast());
        // The count of 2 is the download from takeDownloadIdZero plus the update.
        assertEquals(2, downloads().getRequestCount());
        long[] id = new long[1];
        DownloadManager.Request request = lastDownload(id);
        assertTrue(shadowOf(request).getUri().toString().startsWith("http://localhost:18080/files/daishudian"));
        String path = shadowOf(request).getDestination().getPath();
        // The apk goes to daishudian/app/daishudian.apk. The More tab path below writes qy.apk
        // into the same folder.
        assertTrue(path, path.endsWith("daishudian/app/daishudian.apk"));

        // Cleared so that the next started activity can only come from the completion broadcast.
        shadowOf(login).clearNextStartedActivities();
        // The broadcast carries the update's own id, the one lastDownload found. The app answers
        // by viewing the file as a package archive.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id[0]));
        idle();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + path, open.getDataString());
        assertEquals("application/vnd.android.package-archive", open.getType());
    }

    @Test
    public void moreTabOffersUpdateUnlessOffline() throws Exception {
        MainTabActivity main = open(MainTabActivity.class);
        SharePreferenceUtil.getInstance(app()).setNetworkAvailable(false);
        // With the flag false, the check ends in the network tip.
        clickForToast(main.findViewById(R.id.checkupdate_layout), app().getString(R.string.error_network_tip));

        SharePreferenceUtil.getInstance(app()).setNetworkAvailable(true);
        main.findViewById(R.id.checkupdate_layout).performClick();
        AlertDialog dialog = waitForDialog(main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getChildFragmentManager());
        // Declining enqueues nothing, so only the download from takeDownloadIdZero is counted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, downloads().getRequestCount());

        main.findViewById(R.id.checkupdate_layout).performClick();
        dialog = waitForDialog(main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getChildFragmentManager());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting adds the update download as the second request.
        assertEquals(2, downloads().getRequestCount());
        assertTrue(shadowOf(lastDownload(new long[1])).getDestination().getPath().endsWith("daishudian/app/qy.apk"));
    }
}
