/*
 * Full-screen splash that opens MainTabActivity after about 1500 ms unless the user leaves first.
 * A background thread waits in 100 ms steps while _active stays true, then posts message 1 to a
 * handler on the main thread. The handler starts the main screen only if _active is still set, and
 * onDestroy clears it.
 */
package com.zaltero.one;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.zaltero.one.util.SharePreferenceUtil;

public class Welcome extends Activity  implements Handler.Callback{
    // Splash screen timer
    protected boolean _active = true;
    protected int _splashTime = 1500; // time to display the splash screen in ms
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can start activities.
     */
    private Handler mHandler = new Handler(this);

    @Override
    public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 1: if (_active) {// 闪屏未被关闭时才打开主界面
                    SharePreferenceUtil.getInstance(this);
                    Intent localIntent = new Intent(Intent.ACTION_VIEW);
                    localIntent.setClass(Welcome.this, MainTabActivity.class);
                    startActivity(localIntent);
                    Welcome.this.finish();
                    overridePendingTransition(R.anim.push_left_in,
                                    R.anim.push_left_out);
            }
                    break;
            }
            return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        Thread splashTread = new Thread() {
            public void run() {
                try {
                    int waited = 0;
                    try {
                    // At 1500 ms this loop sleeps 15 times; clearing _active ends it early.
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Sent in finally so the handler is always reached, even after an interrupt;
                    // the handler re-checks _active.
                    mHandler.sendEmptyMessage(1);
                }
            }
        };
        splashTread.start();
    }

    @Override
    protected void onDestroy() {
        _active = false;// 离开闪屏（如按返回键）后不再打开主界面
        super.onDestroy();
    }
}
