/*
 * Robolectric tests of the account flows, run against a test server the AppTest base provides. The
 * flows are registration with an SMS code, sign-in, password reset, password change and the
 * scheduled profile pull. Each test drives the real activities by typing into fields and checking
 * the toast shown after a click. They then check what the screens leave behind: the login state of
 * the app, the LoginInfo row read through BaseBiz, the stored last username and the next activity
 * started. Codes are read back from the server with lastSmsCode, so no test depends on a fixed
 * code.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.zaltero.one.biz.BaseBiz;
import com.zaltero.one.dao.base.LoginInfo;
import com.zaltero.one.task.GetProfileTask;
import com.zaltero.one.util.DsdHttpClient;
import com.zaltero.one.util.SharePreferenceUtil;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccountTest extends AppTest {

    /**
     * A single number is shared by every test. Each test either registers it or expects it to be
     * unregistered at its start.
     */
    private static final String MOBILE = "13900000001";

    @Test
    public void registerChecksCodeThenSignsIn() throws Exception {
        RegeditActivity regedit = open(RegeditActivity.class);
        // With the mobile field empty, asking for a code fails on the device, before any request
        // is sent.
        clickForToast(regedit.btnValCode, "请输入手机号码");
        requestCode(regedit, MOBILE);
        // After a code is sent, the button's text changes to a countdown that begins with "剩下".
        assertTrue(regedit.btnValCode.getText().toString().startsWith("剩下"));
        type(regedit, R.id.edit_password_tv, "pw1");
        type(regedit, R.id.edit_password2_tv, "pw1");
        String code = server.lastSmsCode(MOBILE);
        // This always picks a code other than the one sent: if the sent code is "000000" it types
        // "000001", otherwise "000000". The registration must then be refused.
        type(regedit, R.id.edit_valcode_tv, code.equals("000000") ? "000001" : "000000");
        clickForToast(regedit.btnRegedit, "验证码错误");
        assertFalse(app().isLogin());

        type(regedit, R.id.edit_valcode_tv, code);
        clickForToast(regedit.btnRegedit, "注册成功");
        assertTrue(app().isLogin());
        LoginInfo info = BaseBiz.getLoginInfo(app().getActiveUserInfo().getUserid());
        // A fresh registration signs the user in, and it counts as the first login.
        assertEquals(1, info.getLogincount().intValue());
        assertEquals(MOBILE, app().getActiveUserInfo().getMobile());
        // A successful registration goes on to the main screen.
        assertEquals(MainTabActivity.class.getName(), shadowOf(regedit).getNextStartedActivity().getComponent().getClassName());

        RegeditActivity again = open(RegeditActivity.class);
        type(again, R.id.edit_mobile_tv, MOBILE);
        // A number that is already registered is refused when a code is requested, before any SMS
        // is sent.
        clickForToast(again.btnValCode, "该手机号已注册");
    }

    @Test
    public void registerChecksFieldsInOrder() throws Exception {
        RegeditActivity regedit = open(RegeditActivity.class);
        // Each click adds one more field, showing that the checks run in order (mobile, code,
        // password, repeat, match) and that only the first failure is reported.
        clickForToast(regedit.btnRegedit, "请输入手机号码");
        type(regedit, R.id.edit_mobile_tv, MOBILE);
        clickForToast(regedit.btnRegedit, "请输入手机短信验证码");
        type(regedit, R.id.edit_valcode_tv, "123456");
        clickForToast(regedit.btnRegedit, "请输入登陆密码");
        type(regedit, R.id.edit_password_tv, "a");
        clickForToast(regedit.btnRegedit, "请再次输入登陆密码");
        type(regedit, R.id.edit_password2_tv, "b");
        clickForToast(regedit.btnRegedit, "两次输入密码不一致，请重新输入");
    }

    @Test
    public void signInCountsAndRestoresOnNextStart() throws Exception {
        signUp(MOBILE, "pw1");
        // Signs out, so the login below counts as a separate one.
        app().clearLoginStatus();

        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edit_username, "");
        clickForToast(login.btnLogin, app().getString(R.string.activity_login_username_empty));
        type(login, R.id.edit_username, MOBILE);
        clickForToast(login.btnLogin, app().getString(R.string.activity_login_password_empty));
        type(login, R.id.edit_password, "wrong");
        // A wrong password leaves the app signed out.
        clickForToast(login.btnLogin, "手机号或密码错误");
        assertFalse(app().isLogin());

        signIn(MOBILE, "pw1");
        String userid = app().getActiveUserInfo().getUserid();
        // One login from signUp and one from signIn give a count of 2.
        assertEquals(2, BaseBiz.getLoginInfo(userid).getLogincount().intValue());
        assertEquals(MOBILE, SharePreferenceUtil.getInstance(app()).getLast_username());
        // The login screen fills in the last username saved by the successful sign-in.
        assertEquals(MOBILE, ((TextView) open(LoginActivity.class).findViewById(R.id.edit_username)).getText().toString());

        app().clearLoginStatus();
        app().setActiveUserInfo(null);
        // With the in-memory state wiped, running onCreate again must bring the user back from
        // what was stored.
        app().onCreate();
        assertTrue(app().isLogin());
        assertEquals(userid, app().getActiveUserInfo().getUserid());
    }

    @Test
    public void resetPasswordWithTypeTwoCode() throws Exception {
        FindPwdActivity unknown = open(FindPwdActivity.class);
        type(unknown, R.id.edit_mobile_tv, "13900000009");
        // Reset codes are type 2 and only go to numbers that are registered.
        clickForToast(unknown.btnValCode, "该手机号未注册");

        signUp(MOBILE, "old");
        FindPwdActivity reset = open(FindPwdActivity.class);
        requestCode(reset, MOBILE);
        type(reset, R.id.edit_valcode_tv, server.lastSmsCode(MOBILE));
        type(reset, R.id.edit_password_tv, "new");
        type(reset, R.id.edit_password2_tv, "new");
        clickForToast(reset.btnConfirm, "密码重置成功！");
        // After a reset, the app moves on to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edit_username, MOBILE);
        type(login, R.id.edit_password, "old");
        // The old password no longer works after the reset.
        clickForToast(login.btnLogin, "手机号或密码错误");
        signIn(MOBILE, "new");
    }

    @Test
    public void changePasswordChecksOldOne() throws Exception {
        signUp(MOBILE, "old");
        ChangePwdActivity change = open(ChangePwdActivity.class);
        clickForToast(change.btnConfirm, "请输入原密码");
        type(change, R.id.edit_oldpwd_tv, "bad");
        clickForToast(change.btnConfirm, "请输入新密码");
        type(change, R.id.edit_password_tv, "new");
        clickForToast(change.btnConfirm, "请再次输入新密码");
        type(change, R.id.edit_password2_tv, "other");
        clickForToast(change.btnConfirm, "两次输入密码不一致，请重新输入");
        type(change, R.id.edit_password2_tv, "new");
        // All local checks pass here, so this refusal comes from the server comparing the old
        // password.
        clickForToast(change.btnConfirm, "原密码错误");
        type(change, R.id.edit_oldpwd_tv, "old");
        clickForToast(change.btnConfirm, "密码修改成功！");
        signIn(MOBILE, "new");
    }

    @Test
    public void profilePullUpdatesStoredUser() throws Exception {
        signUp(MOBILE, "pw1");
        final String userid = app().getActiveUserInfo().getUserid();
        // The server's copy changes behind the app's back; the scheduled pull brings it here.
        RequestParams params = new RequestParams();
        params.put("nickname", "远方");
        // The callback runs on the client's handler thread, while waitFor polls from the test. The
        // flag is atomic so that each side sees the other's write.
        final AtomicBoolean saved = new AtomicBoolean();
        DsdHttpClient.getInstance().saveProfile(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                saved.set(true);
            }
        });
        waitFor("server-side rename", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.get();
            }
        });
        // Until the pull runs, the local copy still has the nickname set at registration.
        assertEquals("用户0001", app().getActiveUserInfo().getNickname());
        // With zero delay, the task posts getProfileFromWeb to the main looper at once; it only
        // does so while the app is signed in.
        app().scheduledExecutorService.schedule(new GetProfileTask(), 0, TimeUnit.MILLISECONDS);
        waitFor("profile pull", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "远方".equals(app().getActiveUserInfo().getNickname());
            }
        });
        // The pull must update the stored LoginInfo too, both its nickname column and the JSON in
        // extendinfo, not just the user held in memory.
        assertEquals("远方", BaseBiz.getLoginInfo(userid).getNickname());
        assertTrue(BaseBiz.getLoginInfo(userid).getExtendinfo().contains("远方"));
    }
}
