package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.zaltero.one.view.MyWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class BannerTest extends AppTest {

    /**
     * open() runs setup and then idles the main looper, so the page load has already been
     * requested when this returns.
     */
    private ProductBannerActivity openBanner(String url) {
        return open(ProductBannerActivity.class, new Intent(app(), ProductBannerActivity.class).putExtra("url", url));
    }

    @Test
    public void signedOutPageGetsUidZeroAndHandsDownloadsOn() {
        // Nobody is signed in here, so the expected uid is 0. It is joined with "?" because the
        // address has no query yet.
        ProductBannerActivity banner = openBanner("http://localhost:18080/banner");
        MyWebView webView = (MyWebView) banner.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://localhost:18080/banner?uid=0", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("qyJSInterface") instanceof QYJSInterface);

        View progress = banner.findViewById(R.id.title_progress);
        // The shadow fires no page callbacks, so they are called directly. The progress view goes
        // VISIBLE on start and INVISIBLE, not GONE, on finish.
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // An apk download is not fetched in the web view. It comes back as an ACTION_VIEW intent
        // for the same address, which another app then handles.
        shadow.getDownloadListener().onDownloadStart("http://localhost:18080/files/a.apk", "", "", "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://localhost:18080/files/a.apk", download.getDataString());

        banner.findViewById(R.id.backmain_btn).performClick();
        assertTrue(banner.isFinishing());
    }

    @Test
    public void pagesOffTheServerOpenInTheBrowser() {
        ProductBannerActivity partner = openBanner("http://partner.example/sale");
        // For a foreign host nothing loads at all. The activity starts the browser and finishes at
        // once.
        assertNull(shadowOf((MyWebView) partner.findViewById(R.id.webview)).getLastLoadedUrl());
        Intent browser = shadowOf(partner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://partner.example/sale", browser.getDataString());
        assertTrue(partner.isFinishing());

        ProductBannerActivity banner = openBanner("http://localhost:18080/banner");
        MyWebView webView = (MyWebView) banner.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Links on the same server return false, so they stay in the web view. Other hosts return
        // true and start the browser instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18080/banner/2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://partner.example/sale"));
        assertEquals("http://partner.example/sale", shadowOf(banner).getNextStartedActivity().getDataString());
    }

    @Test
    public void signedInPageGetsUserUid() throws Exception {
        // signUp leaves the new user signed in, so the page gets that user's uid.
        signUp("13500000001", "pw");
        ProductBannerActivity banner = openBanner("http://localhost:18080/banner?id=7");
        // The address already has "?id=7", so uid is appended with "&".
        assertEquals("http://localhost:18080/banner?id=7&uid=" + app().getActiveUserInfo().getUid(),
                shadowOf((MyWebView) banner.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
