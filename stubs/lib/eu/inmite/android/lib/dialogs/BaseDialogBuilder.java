/*
 * Stand-in for the dialog library eu.inmite.android.lib.dialogs, which no registry here serves:
 * only the members that the app calls, written from its calls.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Collects a dialog's settings; show() adds the dialog to the fragment manager.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

	static final String ARG_REQUEST_CODE = "request_code";
	static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";

	protected final Context mContext;
	private final FragmentManager mFragmentManager;
	private final Class<? extends DialogFragment> mClass;
	private Fragment mTargetFragment;
	private int mRequestCode = -42;
	private boolean mCancelable = true;
	private boolean mCancelableOnTouchOutside = true;

	BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends DialogFragment> clazz) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mClass = clazz;
	}

	protected abstract T self();

	/** The dialog's own arguments. */
	protected abstract Bundle prepareArguments();

	public T setRequestCode(int requestCode) {
		mRequestCode = requestCode;
		return self();
	}

	/** Button clicks go to fragment, with requestCode. */
	public T setTargetFragment(Fragment fragment, int requestCode) {
		mTargetFragment = fragment;
		mRequestCode = requestCode;
		return self();
	}

	public T setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		return self();
	}

	public T setCancelableOnTouchOutside(boolean cancelable) {
		mCancelableOnTouchOutside = cancelable;
		return self();
	}

	public DialogFragment show() {
		Bundle args = prepareArguments();
		args.putInt(ARG_REQUEST_CODE, mRequestCode);
		args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
		DialogFragment fragment = (DialogFragment) Fragment.instantiate(mContext, mClass.getName(), args);
		if (mTargetFragment != null) {
			fragment.setTargetFragment(mTargetFragment, mRequestCode);
		}
		fragment.setCancelable(mCancelable);
		fragment.show(mFragmentManager, mClass.getSimpleName());
		return fragment;
	}
}
