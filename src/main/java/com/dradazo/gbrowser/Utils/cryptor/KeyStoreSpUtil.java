/*
 * Reads and writes one string, the encrypted login, under a single key in a private preferences
 * file.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the encrypted login in SharedPreferences; "" when nothing is saved.
 */
public class KeyStoreSpUtil {
    private static final String PREFS_NAME = "key_store";
    private static final String KEY_INPUT = "input";

    private final SharedPreferences sharedPreferences;

    public KeyStoreSpUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getInput() {
        return sharedPreferences.getString(KEY_INPUT, "");
    }

    public void setInput(String input) {
        // apply writes to disk in the background; a read right afterwards already sees the new
        // value.
        sharedPreferences.edit().putString(KEY_INPUT, input).apply();
    }
}
