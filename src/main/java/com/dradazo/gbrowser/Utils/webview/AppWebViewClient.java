/*
 * Ties the loading bar to page loads: it is shown when a page starts and hidden when a page
 * finishes.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradazo.gbrowser.activities.GbrowserActivity;

/**
 * Keeps pages in the app's WebView and shows the loading bar while one loads.
 */
public class AppWebViewClient extends WebViewClient {
    private GbrowserActivity appBrowserActivity;

    public AppWebViewClient(GbrowserActivity appBrowserActivity) {
        this.appBrowserActivity = appBrowserActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The activity's single loading bar is looked up again through getViewHolder on every
        // callback, so every WebView using this client shows and hides the same bar.
        appBrowserActivity.getViewHolder().getLoadingProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        appBrowserActivity.getViewHolder().getLoadingProgressBar().setVisibility(View.GONE);
    }
}
