/*
 * Checks session handling of the main screen and login under Robolectric. It covers the More tab
 * entries that need a signed-in user, the update check when there is no newer version or the
 * server is down, sign-out, and the network flag following connectivity broadcasts. It also covers
 * leaving the app with two backs on the login screen. Each test starts signed out unless it calls
 * signUp.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.util.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTest {

    /**
     * ENTRIES and SCREENS are parallel: once signed in, a click on ENTRIES[i] must start
     * SCREENS[i], so both arrays need the same order and length.
     */
    private static final int[] ENTRIES = {R.id.btn_charge, R.id.changepwd_layout, R.id.dbjl_layout,
            R.id.zjjl_layout, R.id.czjl_layout, R.id.my_profile};
    private static final Class<?>[] SCREENS = {ChargeActivity.class, ChangePwdActivity.class, DbjlActivity.class,
            ZjjlActivity.class, CzjlActivity.class, MyUserInfoActivity.class};

    private static String startedClass(MainTabActivity main) {
        // Robolectric takes the next started intent from a queue, so each click's check reads the
        // intent that this click started, not an earlier one.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void moreTabEntriesNeedSignIn() throws Exception {
        MainTabActivity main = open(MainTabActivity.class);
        // Signed out, every entry sends the user to LoginActivity instead of its own screen.
        for (int entry : ENTRIES) {
            main.findViewById(entry).performClick();
            assertEquals(LoginActivity.class.getName(), startedClass(main));
        }
        signUp("13600000001", "pw");
        main = open(MainTabActivity.class);
        for (int i = 0; i < ENTRIES.length; i++) {
            main.findViewById(ENTRIES[i]).performClick();
            assertEquals(SCREENS[i].getName(), startedClass(main));
        }
    }

    @Test
    public void moreTabUpdateCheckWithoutNewerVersionOrServer() throws Exception {
        MainTabActivity main = open(MainTabActivity.class);
        // Here the server offers no newer version, so the check ends in app_isnew. After
        // server.stop the request fails and ends in error_checkupdate.
        clickForToast(main.findViewById(R.id.checkupdate_layout), app().getString(R.string.app_isnew));
        server.stop();
        clickForToast(main.findViewById(R.id.checkupdate_layout), app().getString(R.string.error_checkupdate));
        idle();
        // BaseDialogBuilder.show tags the progress dialog with the class's simple name, so null
        // means no progress dialog is left once the failed check is done.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.tab_content)
                .getChildFragmentManager().findFragmentByTag("ProgressDialogFragment"));
    }

    @Test
    public void signOutDeletesLoginInfo() throws Exception {
        signUp("13600000001", "pw");
        String userid = app().getActiveUserInfo().getUserid();
        MainTabActivity main = open(MainTabActivity.class);
        main.findViewById(R.id.btn_exit).performClick();
        // The confirmation dialog lives in the tab fragment's child fragment manager, not the
        // activity's. Its positive button signs out.
        AlertDialog dialog = waitForDialog(main.getSupportFragmentManager().findFragmentById(R.id.tab_content).getChildFragmentManager());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Sign-out deletes the stored login for this user id, clears the active user, starts
        // LoginActivity and finishes the main screen.
        assertNull(BaseBiz.getLoginInfo(userid));
        assertFalse(app().isLogin());
        assertNull(app().getActiveUserInfo().getUserid());
        assertEquals(LoginActivity.class.getName(), startedClass(main));
        assertTrue(main.isFinishing());

        // Running onCreate again, as a restart would, must not bring back the login from stored
        // data.
        app().onCreate();
        assertFalse(app().isLogin());
    }

    @Test
    public void networkStatusFollowsConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both flags start true: the static one on MainApplication and the one kept in
        // preferences.
        assertTrue(MainApplication.isNetWorkAvailable);
        assertTrue(SharePreferenceUtil.getInstance(app()).isNetworkAvailable());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // idle lets the app handle the broadcast, after which both flags follow the DISCONNECTED
        // network set above.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(MainApplication.isNetWorkAvailable);
        assertFalse(SharePreferenceUtil.getInstance(app()).isNetworkAvailable());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(MainApplication.isNetWorkAvailable);
    }

    @Test
    public void backTwiceOnLoginFinishesEveryActivity() {
        MainTabActivity main = open(MainTabActivity.class);
        LoginActivity login = open(LoginActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back returns true, shows quit_app_tip and leaves the other activities open.
        // The second back finishes every activity, including the main tab opened before login.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app().getString(R.string.quit_app_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        assertTrue(login.isFinishing());
    }
}
