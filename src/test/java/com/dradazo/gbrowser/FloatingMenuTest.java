/*
 * Robolectric tests of the floating menu. Before each test, the app is launched to its home page
 * against a ProjectInfoServer built on AppHost.DATA_DIR, and the server is stopped afterwards. The
 * tests cover tapping and dragging the main button, its return on screen after rotation, and the
 * home, about, volume and customer-service sub-buttons, including the music player and the offline
 * case.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradazo.gbrowser.Utils.webview.ViewHolder;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.misc.MovableFloatingActionButton;
import com.dradazo.gbrowser.stubs.ProjectInfoServer;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {
    private ProjectInfoServer server;
    private GbrowserActivity activity;
    private ViewHolder viewHolder;
    private MovableFloatingActionButton fab;

    @Before
    public void launchHome() throws Exception {
        // A new server for each test, so no test sees another's server.
        server = new ProjectInfoServer(AppHost.DATA_DIR);
        activity = AppHost.launchHome(server);
        viewHolder = activity.getViewHolder();
        fab = viewHolder.getFab();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void touch(int action, float x, float y) {
        // Feeds one event straight to the button's touch handling, with down and event times 0 and
        // meta state 0.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The 2-pixel shift is under the click tolerance, so this counts as a click.
        touch(MotionEvent.ACTION_UP, 12, 10);
    }

    @Test
    public void tapTogglesSubButtonsAndDragMovesThemTogether() {
        View home = activity.findViewById(R.id.fab_home);
        tap();
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.VISIBLE, viewHolder.getFabVolume().getVisibility());
        assertEquals(fab.getX() + fab.getWidth() / 2f, home.getX() + home.getWidth() / 2f, 0.5f);
        // Above means both offered slots fit over the button at its start position.
        assertTrue(home.getY() < fab.getY());
        tap();
        assertEquals(View.INVISIBLE, home.getVisibility());

        tap();
        float fabX = fab.getX();
        float fabY = fab.getY();
        float homeY = home.getY();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A move of (-100, -50) from the press; the button must move by exactly that, so its start
        // has to leave that much room inside the parent.
        touch(MotionEvent.ACTION_MOVE, -90, -40);
        touch(MotionEvent.ACTION_UP, -90, -40);
        assertEquals(fabX - 100, fab.getX(), 0.5f);
        assertEquals(fabY - 50, fab.getY(), 0.5f);
        // The open home button moves the same 50 pixels, because setSubItemsXY runs again on every
        // move.
        assertEquals(homeY - 50, home.getY(), 0.5f);
        assertEquals(fab.getX() + fab.getWidth() / 2f, home.getX() + home.getWidth() / 2f, 0.5f);
        assertEquals(View.VISIBLE, home.getVisibility());

        // Clicking a sub-button closes the whole menu.
        home.performClick();
        assertEquals(View.INVISIBLE, home.getVisibility());
    }

    @Test
    public void rotationBringsFabBackOnScreen() throws Exception {
        View parent = (View) fab.getParent();
        // Puts the button 100 pixels past the parent's right edge, as a narrower width after
        // rotation would.
        fab.setX(parent.getWidth() + 100);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        // The reset is posted, so the looper has to run before it takes effect.
        AppHost.idleUntil(() -> fab.getX() <= parent.getWidth() - fab.getWidth());

        // Clamped to the right edge: parent width minus button width.
        assertEquals(parent.getWidth() - fab.getWidth(), fab.getX(), 0.5f);
    }

    @Test
    public void homeClosesPopupThenReloadsHomeAndResumesMusic() {
        WebView webView = viewHolder.getWebView();
        // A second WebView stacked on top, standing for an open popup.
        viewHolder.getFlHolder().addView(new WebView(activity));
        webView.loadUrl("https://home.example/page2");
        // The page change and the paused player set up the state the first home click must undo.
        activity.getAppMediaPlayer().pause();

        activity.findViewById(R.id.fab_home).performClick();
        // The first click only removes the popup and resumes the music, leaving the main WebView's
        // page as it was.
        assertEquals(1, viewHolder.getFlHolder().getChildCount());
        assertEquals("https://home.example/page2", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.getAppMediaPlayer().isPlaying());

        activity.findViewById(R.id.fab_home).performClick();
        // The second click, with no popup left, loads the home URL.
        assertEquals("https://home.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndResetQueriesAgainWithNewMusic() throws Exception {
        MediaPlayer oldPlayer = activity.getAppMediaPlayer();
        activity.findViewById(R.id.fab_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects the version name followed by the version code in parentheses.
        assertEquals("1.0.0(1)", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("da58c-02", ((TextView) dialog.findViewById(R.id.iiv_hosturl)).getText().toString());

        // clear_bt resets the app: it closes the dialog, clears the WebView cache, stops and drops
        // the old player, and runs a new query.
        dialog.findViewById(R.id.clear_bt).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(viewHolder.getWebView()).wasClearCacheCalled());
        assertNull(activity.getAppMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(oldPlayer).getState());
        // The new player appears only once the repeated query's answer is handled, so the test
        // waits for it.
        AppHost.idleUntil(() -> activity.getAppMediaPlayer() != null);
        // Not the same object, so queryProjectInfo made a new player after the null instead of
        // reusing the old one.
        assertNotSame(oldPlayer, activity.getAppMediaPlayer());
        assertTrue(activity.getAppMediaPlayer().isPlaying());
    }

    @Test
    public void volumeMutesAndResumesMusic() {
        MediaPlayer player = activity.getAppMediaPlayer();
        View volume = viewHolder.getFabVolume();
        assertTrue(player.isPlaying());

        volume.performClick();
        assertFalse(player.isPlaying());
        assertFalse(activity.isNotAppMuteVolume());
        // The icon switches to volume-off while muted.
        assertEquals(GoogleMaterial.Icon.gmd_volume_off, ((IconicsDrawable) viewHolder.getFabVolume().getDrawable()).getIcon());
        activity.findViewById(R.id.fab_home).performClick();
        // Home does not restart the music while it is muted.
        assertFalse(player.isPlaying());

        volume.performClick();
        assertTrue(player.isPlaying());
        assertEquals(GoogleMaterial.Icon.gmd_volume_up, ((IconicsDrawable) viewHolder.getFabVolume().getDrawable()).getIcon());
    }

    @Test
    public void volumeWithoutMusicIsNotOfferedAndDoesNothing() throws Exception {
        // Nothing listens on this host, so the query fails and no player is ever created.
        AppHost.useHosts(AppHost.deadHost());
        GbrowserActivity offline = AppHost.launch();
        offline.getViewHolder().getFab().performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.fab_home).getVisibility());
        // Volume stays hidden because it is offered only once there is music.
        assertEquals(View.INVISIBLE, offline.getViewHolder().getFabVolume().getVisibility());

        // Clicking the hidden volume button directly must neither mute nor create a player.
        offline.getViewHolder().getFabVolume().performClick();
        assertTrue(offline.isNotAppMuteVolume());
        assertNull(offline.getAppMediaPlayer());
    }

    @Test
    public void customerServiceLoadsInFrontWebView() {
        WebView popup = new WebView(activity);
        // The WebView added last is the front one; customer service must load there, not in the
        // main WebView.
        viewHolder.getFlHolder().addView(popup);
        activity.findViewById(R.id.fab_service).performClick();

        assertEquals("https://service.example/chat", shadowOf(popup).getLastLoadedUrl());
    }
}
