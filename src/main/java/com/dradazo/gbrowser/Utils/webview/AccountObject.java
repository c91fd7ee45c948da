package com.dradazo.gbrowser.Utils.webview;

/**
 * A login as the page hands it to saveAccount, read by Gson.
 */
public class AccountObject {
    /**
     * The field names must match the page's JSON keys for Gson to fill them.
     */
    String account;
    String password;
}
