/*
 * Displays a page passed in the url extra inside a WebView, but only when it starts with the app's
 * server_url string; any other URL goes straight to an external ACTION_VIEW intent and the
 * activity finishes. Own pages get the qyJSInterface JavaScript bridge and a uid query parameter.
 * Links inside the view stay here if they are own pages and otherwise leave for the browser, and
 * downloads are handed off the same way.
 */
package com.zaltero.one;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zaltero.one.util.ActivityStackControlUtil;
import com.zaltero.one.view.MyWebView;

public class ProductBannerActivity extends Activity
{
    private static final String TAG = "ProductBannerActivity";
    private ProductBannerActivity mContext;
    private MyWebView mWebView;
    private ProgressBar progressBar;
    private ImageButton mBackMainBtn;
    /**
     * Stays empty when the launching intent carries no extras.
     */
    private String url = "";

    @Override
    public void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_banner);
        mContext = this;
        this.mWebView = (MyWebView) findViewById(R.id.webview);
        mBackMainBtn = (ImageButton) findViewById(R.id.backmain_btn);
        progressBar = (ProgressBar) findViewById(R.id.title_progress);

        mWebView.setMyWebViewListener(new MyWebView.IMyWebViewListener() {
			@Override
			public void onReceivedTitle(String title) {
			}
		});
        
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        
        mWebView.requestFocus();
        mWebView.addJavascriptInterface(new QYJSInterface(mContext), "qyJSInterface");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the view load own pages itself; returning true cancels the
                // load after handing the URL to an external app.
                if (isOwnPage(url)) {
                    return false;
                }
                openInBrowser(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }
        });
        mBackMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.finish();
				mContext.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
        
        ActivityStackControlUtil.add(this);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	url = bundle.getString("url");
        }
        if (!isOwnPage(url)) {// 站外页面交给浏览器，不给它JS接口和uid
            openInBrowser(url);
            // Returning right after finish skips the uid append and loadUrl below.
            finish();
            return;
        }
        // Stays 0 when nobody is logged in.
        long uid = 0;
		if (MainApplication.getInstance().isLogin()) {
			uid = MainApplication.getInstance().getActiveUserInfo().getUid();
		}
		// The uid is appended according to any existing query. For example, with uid 42 a URL
		// ending in p?a=1 becomes p?a=1&uid=42, and one ending in p becomes p?uid=42.
		if (url.contains("?")) {
			url += "&uid=" + uid;
		} else {
			url += "?uid=" + uid;
		}
        mWebView.loadUrl(url);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

    @Override
    protected void onDestroy()
    {
        ActivityStackControlUtil.remove(this);
        super.onDestroy();

    }

    /** Whether url is a page of the app's own server, the only pages shown here with the JS interface and the uid. */
    private boolean isOwnPage(String url) {
        // A plain case-sensitive prefix test against the configured server URL string.
        return url.startsWith(getString(R.string.server_url));
    }

    private void openInBrowser(String url) {
        // Whatever installed app handles ACTION_VIEW for the URI opens it, outside this WebView.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private class MyWebViewDownLoadListener implements DownloadListener {
    	 
        @Override  
        public void onDownloadStart(String url, String userAgent, String contentDisposition,  
                String mimetype, long contentLength) {  
            // The WebView does not download anything itself; the file URL goes to an external
            // ACTION_VIEW intent.
            Uri uri = Uri.parse(url);  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(intent);  
        }  
    }
}
