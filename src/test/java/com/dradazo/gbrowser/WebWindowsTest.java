/*
 * Tests the browser side of GbrowserActivity: windows a page opens, Back, the loading bar and the
 * update prompt. Every launch starts its own ProjectInfoServer, kept in servers so that
 * stopServers shuts all of them. Windows open through the WebChromeClient's onCreateWindow, given
 * the message WebView itself would send, and close through onCloseWindow. The view holder stacks
 * them in getFlHolder, whose child count the tests read.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.stubs.ProjectInfoServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebWindowsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<ProjectInfoServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(ProjectInfoServer::stop);
    }

    private GbrowserActivity launchHome(File dataDir) throws Exception {
        servers.add(new ProjectInfoServer(dataDir));
        return AppHost.launchHome(servers.get(servers.size() - 1));
    }

    /** Opens a window from the page, as the page's window.open does. */
    private static WebView openWindow(WebView page) {
        // The chrome client must put its new WebView into the transport; getWebView then returns
        // that view, or null if the client did not. The arguments mean the window is not a dialog
        // and was opened by a user gesture.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = page.new WebViewTransport();
        message.obj = transport;
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message);
        return transport.getWebView();
    }

    @Test
    public void pageWindowOpensOnTopAndCloses() throws Exception {
        GbrowserActivity activity = launchHome(AppHost.DATA_DIR);
        WebView popup = openWindow(activity.getViewHolder().getWebView());
        // The new window must become the top WebView and sit over the main one. It must also get
        // JavaScript, multiple-window support and the AndroidInterface bridge, as the main view
        // has.
        assertSame(popup, activity.getViewHolder().getLastWebView());
        assertEquals(2, activity.getViewHolder().getFlHolder().getChildCount());
        assertTrue(popup.getSettings().getJavaScriptEnabled() && popup.getSettings().supportMultipleWindows());
        assertNotNull(shadowOf(popup).getJavascriptInterface("AndroidInterface"));

        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, activity.getViewHolder().getFlHolder().getChildCount());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void backClosesWindowsThenGoesHomeThenLeaves() throws Exception {
        GbrowserActivity activity = launchHome(AppHost.DATA_DIR);
        WebView webView = activity.getViewHolder().getWebView();
        openWindow(webView);
        // On the shadow, loadUrl only records the URL and setCanGoBack fakes history, so the main
        // view appears to be away from the home page.
        webView.loadUrl("https://home.example/page2");
        shadowOf(webView).setCanGoBack(true);

        // One Back press must both close the window and bring the main view back to the home URL,
        // without finishing the activity.
        activity.onBackPressed();
        assertEquals(1, activity.getViewHolder().getFlHolder().getChildCount());
        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingBarShowsWhileAPageLoads() throws Exception {
        GbrowserActivity activity = launchHome(AppHost.DATA_DIR);
        WebView webView = activity.getViewHolder().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calling the callbacks directly tests the bar without any page load; once the page
        // finishes, GONE rather than INVISIBLE is required.
        client.onPageStarted(webView, "https://home.example/", null);
        assertEquals(View.VISIBLE, activity.getViewHolder().getLoadingProgressBar().getVisibility());
        client.onPageFinished(webView, "https://home.example/");
        assertEquals(View.GONE, activity.getViewHolder().getLoadingProgressBar().getVisibility());
    }

    /** Launches against a service whose info has these update fields; gives the update dialog, or null. */
    private Dialog updateDialogFor(String appVersion, String appBuildDate, String appUpdateUrl) throws Exception {
        // Each call starts another server over a fresh folder. Its single file must carry the
        // project name the app requests, and the update message is the version and the build
        // joined by a space.
        File dataDir = tmp.newFolder();
        Files.writeString(new File(dataDir, "da58c-02.json").toPath(), String.format("{\"homeUrl\":\"https://home.example/\","
                + "\"appVersion\":\"%s\",\"appBuildDate\":\"%s\",\"appUpdateUrl\":\"%s\",\"appUpdateMessage\":\"%s %s\"}",
                appVersion, appBuildDate, appUpdateUrl, appVersion, appBuildDate));
        launchHome(dataDir);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but was dismissed, such as one from an earlier call in the same
        // test, counts as no prompt.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void updatePromptShowsForANewerVersionOrALaterBuild() throws Exception {
        // A higher version prompts whatever its build date. The same version, 1.0.0, prompts only
        // with a build date later than the one the next test shows to stay silent.
        Dialog dialog = updateDialogFor("1.0.1", "20250101", "https://update.example/app.apk");
        assertEquals("1.0.1 20250101", ((TextView) dialog.findViewById(R.id.update_version_msg)).getText().toString());
        dialog.findViewById(R.id.update_now_bt).performClick();
        // Update now must start a VIEW intent on appUpdateUrl, which is read from Robolectric's
        // record of started activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://update.example/app.apk", intent.getDataString());
        dialog.findViewById(R.id.update_later_bt).performClick();
        assertFalse(dialog.isShowing());

        dialog = updateDialogFor("1.0.0", "20250816", "https://update.example/app.apk");
        assertEquals("1.0.0 20250816", ((TextView) dialog.findViewById(R.id.update_version_msg)).getText().toString());
        assertNotNull(updateDialogFor("1.1", "20250101", "https://update.example/app.apk"));
    }

    @Test
    public void updatePromptStaysAwayForAnOlderVersionOrWithoutUrl() throws Exception {
        // There is no prompt for a lower version even with a later build, for version 1.0.0 with a
        // build date that is not later, for an empty or literal "null" update URL, or for an empty
        // version.
        assertNull(updateDialogFor("0.9.9", "20260101", "https://update.example/app.apk"));
        assertNull(updateDialogFor("1.0.0", "20250815", "https://update.example/app.apk"));
        assertNull(updateDialogFor("2.0.0", "20260101", ""));
        assertNull(updateDialogFor("2.0.0", "20260101", "null"));
        assertNull(updateDialogFor("", "20260101", "https://update.example/app.apk"));
    }
}
