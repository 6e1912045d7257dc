/*
 * A WebView created from layout XML with JavaScript enabled. A WebChromeClient forwards each page
 * title to whichever IMyWebViewListener is set at the time.
 */
package com.zaltero.one.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on that hands each page title to its IMyWebViewListener.
 */
public class MyWebView extends WebView {

    private IMyWebViewListener mListener;

    @SuppressLint("SetJavaScriptEnabled")
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The default handling runs first, and the listener is notified after it.
                super.onReceivedTitle(view, title);
                // Titles that arrive before a listener is set, or after it is cleared to null, are
                // dropped.
                if (mListener != null) {
                    mListener.onReceivedTitle(title);
                }
            }
        });
    }

    /**
     * Only one listener is held, and setting a new one replaces the old. Passing null stops the
     * callbacks.
     */
    public void setMyWebViewListener(IMyWebViewListener listener) {
        mListener = listener;
    }

    public interface IMyWebViewListener {
        void onReceivedTitle(String title);
    }
}
