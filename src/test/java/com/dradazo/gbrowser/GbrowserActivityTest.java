/*
 * Robolectric tests of how GbrowserActivity starts. Each test gives AppHost a list of hosts,
 * launches the app, waits through AppHost.idleUntil until the WebView has loaded a URL or a dialog
 * exists, and then checks which of the two happened. A host is a dead one, a ProjectInfoServer
 * over AppHost.DATA_DIR or over an empty folder, or a statusHost server with a chosen /index.php
 * body. The two server fields hold whatever a test starts, and stopServers shuts them after each
 * test.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.stubs.ProjectInfoServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GbrowserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ProjectInfoServer server;
    private HttpServer statusServer;

    @After
    public void stopServers() {
        // Either field can be null, since several tests start only one server or none; stop(0)
        // closes the server at once without waiting for open exchanges.
        if (server != null) server.stop();
        if (statusServer != null) statusServer.stop(0);
    }

    @Test
    public void startSkipsDeadHostAndLoadsHomePageWithAdjustUserAgent() throws Exception {
        server = new ProjectInfoServer(AppHost.DATA_DIR);
        // The dead host comes first, so the home page can only load if start-up moves on to the
        // second host.
        AppHost.useHosts(AppHost.deadHost(), server.getUrl());
        GbrowserActivity activity = AppHost.launch();
        WebView webView = activity.getViewHolder().getWebView();
        AppHost.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);

        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.getDefaultUserAgent(activity) + " agwv adjust-app-token",
                webView.getSettings().getUserAgentString());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AdjustBridge"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void hostAnsweringAnotherCodeIsSkipped() throws Exception {
        server = new ProjectInfoServer(AppHost.DATA_DIR);
        // The status is JSON text held inside a JSON string. Its code 5000 is not the 2000 that
        // ProjectInfoServer answers, so this host must be passed over as if it were dead.
        AppHost.useHosts(statusHost("{\"status\":\"{\\\"code\\\":5000}\"}"), server.getUrl());
        WebView webView = AppHost.launch().getViewHolder().getWebView();
        AppHost.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);

        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void malformedStatusShowsConnectFailedDialog() throws Exception {
        AppHost.useHosts(statusHost("{\"status\":\"not json\"}"));
        AppHost.launch();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedInfoShowsConnectFailedDialog() throws Exception {
        // The empty folder has no project file, so the info request cannot succeed even though the
        // status check answers 2000; the dialog must show and no project info may be kept.
        server = new ProjectInfoServer(tmp.newFolder());
        AppHost.useHosts(server.getUrl());
        GbrowserActivity activity = AppHost.launch();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.try_reload_bt));
        assertNull(activity.getProjectInfo());
    }

    @Test
    public void noHostShowsConnectFailedDialogAndTryAgainGoesHome() throws Exception {
        AppHost.useHosts(AppHost.deadHost(), AppHost.deadHost());
        GbrowserActivity activity = AppHost.launch();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The working server is listed only after the dialog shows, so the reload button must look
        // up the hosts again; a successful reload must also close the dialog.
        server = new ProjectInfoServer(AppHost.DATA_DIR);
        AppHost.useHosts(server.getUrl());
        dialog.findViewById(R.id.try_reload_bt).performClick();
        WebView webView = activity.getViewHolder().getWebView();
        AppHost.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);

        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(!dialog.isShowing());
    }

    /** A host whose status check answers body. */
    private String statusHost(String body) throws Exception {
        // Port 0 gets a free loopback port, which is read back to build the URL. Every request
        // under /index.php gets a 200 answer, with the body's UTF-8 byte length declared before
        // the body is written.
        statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        statusServer.createContext("/index.php", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        statusServer.start();
        return "http://127.0.0.1:" + statusServer.getAddress().getPort();
    }
}
