/*
 * Handles a page's requests for a new window. onCreateWindow stacks a new, set-up WebView in the
 * activity's holder layout and returns it to the opener through the message transport;
 * onCloseWindow removes and destroys it.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dradazo.gbrowser.activities.GbrowserActivity;

/**
 * Opens a page's new window as a WebView on top in the holder, and takes it away when the page closes it.
 */
public class AppWebChromeClient extends WebChromeClient {
    private GbrowserActivity appBrowserActivity;

    public AppWebChromeClient(GbrowserActivity appBrowserActivity) {
        this.appBrowserActivity = appBrowserActivity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        ViewHolder viewHolder = appBrowserActivity.getViewHolder();
        WebView newWebView = new WebView(appBrowserActivity);
        viewHolder.initWebView(newWebView, false);
        viewHolder.getFlHolder().addView(newWebView);
        // The new WebView has to be put on the transport and the message sent, or the new window
        // never loads; returning true tells WebView that a window was made.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        appBrowserActivity.getViewHolder().getFlHolder().removeView(window);
        // Destroy comes after removal and frees the WebView's resources; the view cannot be used
        // after this.
        window.destroy();
    }
}
