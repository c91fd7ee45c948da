package com.dradazo.gbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.stubs.AndroidKeyStoreProvider;
import com.dradazo.gbrowser.stubs.ProjectInfoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the tests and the start, and points the app at the service's stand-in.
 */
public final class AppHost {
    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    public static final File DATA_DIR = new File("stubs/data");

    private AppHost() {
    }

    /** Points the API setting (gbrowser.apiUrls) at these hosts. */
    public static void useHosts(String... urls) {
        // A system property, so it must be set before launch for the query to use it.
        System.setProperty("gbrowser.apiUrls", String.join(",", urls));
    }

    /** A 127.0.0.1 URL that nothing answers. */
    public static String deadHost() throws IOException {
        // Port 0 picks a free port. Closing the socket leaves it unbound, so connections there are
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Registers the device stand-ins, then launches the activity that the launcher intent names. */
    public static GbrowserActivity launch() throws ClassNotFoundException {
        AndroidKeyStoreProvider.register();
        // Every media source reports 1000 ms long with no preparation delay, so MediaPlayer.create
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Launching through the launcher intent exercises the manifest's entry activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume.
        return (GbrowserActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Launches the app against this service and waits for its home page. */
    public static GbrowserActivity launchHome(ProjectInfoServer server) throws Exception {
        useHosts(server.getUrl());
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        // The first URL loaded into the main WebView marks home as reached.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return activity;
    }

    /** Runs the main looper until done holds, for about 10 s at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms looper time plus 25 ms of sleep. The sleep gives network
        // threads time to answer. The method returns quietly on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }
}
