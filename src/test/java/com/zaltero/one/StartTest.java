/*
 * Opens Welcome with the launcher intent and waits for the splash to finish it. It then checks
 * that the MainTabActivity it started shows the signed-out nickname, and that the app's first
 * broadcast asked to install a shortcut.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensMoreTabSignedOut() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        final Welcome welcome = open(Welcome.class, launch);
        waitFor("splash to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return welcome.isFinishing();
            }
        });
        MainTabActivity main = openStarted(welcome, MainTabActivity.class);
        assertEquals("未登陆", ((TextView) main.findViewById(R.id.text_nickname)).getText().toString());
        // Only the first broadcast intent is checked, so the shortcut request must be the first
        // broadcast the app sends.
        assertTrue(shadowOf(app()).getBroadcastIntents().get(0).getAction().endsWith("INSTALL_SHORTCUT"));
    }
}
