package com.adjust.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

/**
 * Stand-in for the Adjust web bridge (an ad-attribution SDK that no registry here serves): it only hands the
 * page an "AdjustBridge" JavaScript interface and tracks nothing.
 */
public class AdjustBridge {
    public static AdjustBridge registerAndGetInstance(Application application, WebView webView) {
        AdjustBridge adjustBridge = new AdjustBridge();
        webView.addJavascriptInterface(adjustBridge, "AdjustBridge");
        return adjustBridge;
    }
}
