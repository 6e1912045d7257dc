package com.zaltero.one;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities that show support fragments and dialogs.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
