/*
 * Runs the app once against a ProjectInfoServer over AppHost.DATA_DIR and prints what it ended up
 * showing: the loaded URL, the user agent and the text of any dialog that is showing. It asserts
 * nothing.
 */
package com.dradazo.gbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.stubs.ProjectInfoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here (README): Robolectric hosts GbrowserActivity, launched as the launcher intent does,
 * against the project-info service's stand-in, and this prints what the app shows. Its name keeps it out of the
 * plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GbrowserStart {
    @Test
    public void start() throws Exception {
        ProjectInfoServer server = new ProjectInfoServer(AppHost.DATA_DIR);
        try {
            AppHost.useHosts(server.getUrl());
            GbrowserActivity activity = AppHost.launch();
            WebView webView = activity.getViewHolder().getWebView();
            // Waiting for either outcome lets a failed start end the run as well; in that case the
            // URL may print as null.
            AppHost.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null || ShadowDialog.getLatestDialog() != null);
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("User agent: " + webView.getSettings().getUserAgentString());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
            }
        } finally {
            // Stopping the server in finally frees its port even when the launch or the wait
            // throws.
            server.stop();
        }
    }

    /**
     * Collects text depth-first in child order, giving each non-empty TextView (buttons included)
     * as " [text]". Empty TextViews and other leaf views add nothing, so a dialog with the texts
     * "Failed" and "Retry" prints " [Failed] [Retry]".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : " [" + text + "]";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
