/*
 * A bridge whose annotated methods page scripts call by the name the WebView registers it under.
 * saveAccount reads an account and password from JSON and compares them with the decrypted stored
 * login. When nothing is stored or the values differ, it asks the user through the view holder
 * whether to save them. getAccount decrypts the stored login, splits it back into its two parts
 * and, on the UI thread, passes them to the page's setAccount function.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.google.gson.Gson;
import com.dradazo.gbrowser.GbrowserApplication;
import com.dradazo.gbrowser.activities.GbrowserActivity;

import org.json.JSONObject;

public class WebAppInterface {
    private GbrowserActivity appBrowserActivity;
    public WebAppInterface(GbrowserActivity appBrowserActivity){
        this.appBrowserActivity = appBrowserActivity;
    }

    /**
     * Expects JSON with account and password fields; a pair with either field empty is ignored. No
     * dialog appears when the stored login already decrypts to the same text.
     */
    @JavascriptInterface
    public void saveAccount(String accountJson) {

        System.out.println("Received AccountObject");
        Gson gson = new Gson();
        AccountObject accountObject = gson.fromJson(accountJson,AccountObject.class);
        System.out.println(accountObject.account);

        if(!TextUtils.isEmpty(accountObject.account) && !TextUtils.isEmpty(accountObject.password)) {
            // The two values are joined with one space, and getAccount splits at the first space,
            // so the pair comes back intact only while the account has no space: user1 with
            // password a b is stored as user1 a b and split back into user1 and a b.
            String loginInfo = accountObject.account + " " + accountObject.password;
            String encryptedLoginInfoData = appBrowserActivity.getKeyStoreSpUtil().getInput();
            String decryptedLoginInfoData = appBrowserActivity.getKeyStoreUtil().decrypt(encryptedLoginInfoData);
            Log.d(GbrowserApplication.TAG, "onPageFinished do evaluateJavascript");

            // when sharedPreferences is empty or sharedPreferences is not equal to the information in webView
            if (encryptedLoginInfoData.isEmpty() || !decryptedLoginInfoData.equals(loginInfo)) {
                appBrowserActivity.getViewHolder().showSaveLoginInfoDialog(loginInfo);
            }

        }

    }

    /**
     * Nothing is sent when the stored value is empty or when the decrypted text contains no space.
     */
    @JavascriptInterface
    public void getAccount(boolean toast) {
        String encryptedLoginInfo = appBrowserActivity.getKeyStoreSpUtil().getInput();
        Log.d(GbrowserApplication.TAG, "onPageFinished encryptedLoginInfoData: " + encryptedLoginInfo);
        if (!encryptedLoginInfo.isEmpty()) {
            String decryptedLoginInfoData = appBrowserActivity.getKeyStoreUtil().decrypt(encryptedLoginInfo);
            Log.d(GbrowserApplication.TAG, "onPageFinished do evaluateJavascript");
            final String[] loginInfoSplit = decryptedLoginInfoData.split(" ", 2);

            if (loginInfoSplit.length != 2) {
                return;
            }
            // Bridge methods run off the UI thread, so the WebView is read and scripted inside
            // runOnUiThread.
            appBrowserActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the saved login goes only to a page of the home page's origin
                    if (!origin(appBrowserActivity.getViewHolder().getWebView().getUrl()).equals(origin(appBrowserActivity.getProjectInfo().getHomeUrl()))) {
                        return;
                    }
                    // values are passed as escaped JS string literals
                    appBrowserActivity.getViewHolder().getWebView().evaluateJavascript(
                            "setAccount(" + JSONObject.quote(loginInfoSplit[0]) + "," + JSONObject.quote(loginInfoSplit[1]) + ")",
                            /***该方法从KITKAT开始可用***/
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                }
            });

        }

    }

    /**
     * Reduces a URL to its scheme, :// and authority (host plus any port), so paths and queries do
     * not affect the origin match. A null URL becomes the text null before parsing.
     */
    private static String origin(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        return uri.getScheme() + "://" + uri.getAuthority();
    }
}
