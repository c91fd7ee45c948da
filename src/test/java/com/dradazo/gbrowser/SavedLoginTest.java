/*
 * Tests the saved login. The page calls WebAppInterface, found under "AndroidInterface", to save
 * or fetch a login. The activity asks for confirmation through dialogs and keeps the login as text
 * encrypted by getKeyStoreUtil inside getKeyStoreSpUtil. Before each test a new activity comes
 * from AppHost.launchHome against a ProjectInfoServer, which is stopped afterwards.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.dradazo.gbrowser.Utils.cryptor.AppCryptor;
import com.dradazo.gbrowser.Utils.webview.WebAppInterface;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.stubs.ProjectInfoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {
    private ProjectInfoServer server;
    private GbrowserActivity activity;

    @Before
    public void launchHome() throws Exception {
        server = new ProjectInfoServer(AppHost.DATA_DIR);
        activity = AppHost.launchHome(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static WebAppInterface page(GbrowserActivity activity) {
        // The cast fails if the activity's WebView holds an object of another type under that
        // name.
        return (WebAppInterface) shadowOf(activity.getViewHolder().getWebView()).getJavascriptInterface("AndroidInterface");
    }

    @Test
    public void saveAsksForANewLoginAndStoresItEncrypted() {
        page(activity).saveAccount("{\"account\":\"amy\",\"password\":\"pw1\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.save_user_login_info_confirm_bt).performClick();
        String stored = activity.getKeyStoreSpUtil().getInput();
        // Stored text that holds neither the account nor the password shows it was encrypted;
        // decrypt gives both back, joined by one space.
        assertFalse(stored.isEmpty() || stored.contains("amy") || stored.contains("pw1"));
        assertEquals("amy pw1", activity.getKeyStoreUtil().decrypt(stored));

        // None of these four calls may open a new dialog: the login already saved, an empty
        // account, an empty password and no password at all. Only a new password for the same
        // account asks again.
        page(activity).saveAccount("{\"account\":\"amy\",\"password\":\"pw1\"}");
        page(activity).saveAccount("{\"account\":\"\",\"password\":\"pw2\"}");
        page(activity).saveAccount("{\"account\":\"amy\",\"password\":\"\"}");
        page(activity).saveAccount("{\"account\":\"amy\"}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        page(activity).saveAccount("{\"account\":\"amy\",\"password\":\"pw2\"}");
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void getAccountFillsInTheSavedLoginOnANewActivity() throws Exception {
        WebView webView = activity.getViewHolder().getWebView();
        // With nothing saved, and then with stored text that does not decrypt, getAccount must run
        // no script in the page.
        page(activity).getAccount(true);
        activity.getKeyStoreSpUtil().setInput("not:decryptable");
        page(activity).getAccount(true);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // A second activity reads the login the first one saved. It fills the login in on
        // home.example/login, by calling setAccount with both values quoted, but not on
        // other.example.
        activity.getKeyStoreSpUtil().setInput(activity.getKeyStoreUtil().encrypt("amy pw1"));
        GbrowserActivity next = AppHost.launchHome(server);
        next.getViewHolder().getWebView().loadUrl("https://other.example/");
        page(next).getAccount(true);
        assertNull(shadowOf(next.getViewHolder().getWebView()).getLastEvaluatedJavascript());
        next.getViewHolder().getWebView().loadUrl("https://home.example/login");
        page(next).getAccount(true);
        assertEquals("setAccount(\"amy\",\"pw1\")",
                shadowOf(next.getViewHolder().getWebView()).getLastEvaluatedJavascript().trim());
    }

    @Test
    public void forgetLoginClearsOnConfirmAndKeepsOnCancel() {
        String stored = activity.getKeyStoreUtil().encrypt("amy pw1");
        activity.getKeyStoreSpUtil().setInput(stored);
        activity.findViewById(R.id.fab_clear_user).performClick();
        // Cancel must leave the stored text unchanged; confirm must leave it empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_user_login_info_cancel_bt).performClick();
        assertEquals(stored, activity.getKeyStoreSpUtil().getInput());

        activity.findViewById(R.id.fab_clear_user).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_user_login_info_confirm_bt).performClick();
        assertEquals("", activity.getKeyStoreSpUtil().getInput());
    }

    @Test
    public void appCryptorDecryptsWhatItEncrypted() {
        // decryptInfo takes no argument, so the same instance must give back the value that
        // encryptInfo last received.
        AppCryptor appCryptor = new AppCryptor();
        appCryptor.encryptInfo("x");
        assertEquals("x", appCryptor.decryptInfo());
    }
}
