/*
 * Base for fragments whose view is just an inflated layout. Subclasses name the layout through
 * getLayout.
 */
package com.zaltero.one.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose view is the layout that getLayout names.
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayout(), container, false);
    }
}
