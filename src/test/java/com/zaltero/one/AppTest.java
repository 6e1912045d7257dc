package com.zaltero.one;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the backend stand-in on the app's port (from server_url), the activities
 * opened, and waits on the main looper for what the app does on its own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    /** The version the stand-in reports as latest; 0 for none. */
    protected int latestVersion() {
        return 0;
    }

    @Before
    public void startServer() throws Exception {
        File apk = null;
        if (latestVersion() > 0) {
            apk = File.createTempFile("daishudian", ".apk");
            apk.deleteOnExit();
        }
        String url = app().getString(R.string.server_url);
        int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
        server = new BackendServer(port, new File("stubs/server/seed.txt"), apk, latestVersion(), "修复了一些问题");
        server.start();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed
            }
        }
        server.stop();
    }

    protected static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the activity that activity started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openStarted(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return open(type, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most 20 s (the client retries a refused connection). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Clicks view, then waits until a toast shows text. */
    protected static void clickForToast(View view, final String text) throws Exception {
        ShadowToast.reset();
        view.performClick();
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits until fragmentManager shows a SimpleDialogFragment, and returns its dialog. */
    protected static AlertDialog waitForDialog(final FragmentManager fragmentManager) throws Exception {
        waitFor("dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragmentManager.findFragmentByTag("SimpleDialogFragment") != null;
            }
        });
        return (AlertDialog) ((DialogFragment) fragmentManager.findFragmentByTag("SimpleDialogFragment")).getDialog();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Asks for an SMS code on a register or reset screen and waits until it was sent. */
    protected void requestCode(Activity activity, final String mobile) throws Exception {
        type(activity, R.id.edit_mobile_tv, mobile);
        final View button = activity.findViewById(R.id.valcode_btn);
        button.performClick();
        waitFor("SMS code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastSmsCode(mobile) != null && !button.isEnabled();
            }
        });
    }

    /** Registers through RegeditActivity, which signs the new user in. */
    protected RegeditActivity signUp(String mobile, String password) throws Exception {
        RegeditActivity regedit = open(RegeditActivity.class);
        requestCode(regedit, mobile);
        type(regedit, R.id.edit_valcode_tv, server.lastSmsCode(mobile));
        type(regedit, R.id.edit_password_tv, password);
        type(regedit, R.id.edit_password2_tv, password);
        clickForToast(regedit.btnRegedit, "注册成功");
        return regedit;
    }

    /** Signs in through LoginActivity and waits until it opened MainTabActivity. */
    protected LoginActivity signIn(String mobile, String password) throws Exception {
        final LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edit_username, mobile);
        type(login, R.id.edit_password, password);
        login.btnLogin.performClick();
        waitFor("sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return login;
    }
}
