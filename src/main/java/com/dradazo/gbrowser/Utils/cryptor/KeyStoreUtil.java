/*
 * Wraps EnCryptor and DeCryptor with the shared AppCryptor settings. It joins the IV and
 * ciphertext into one storable string, and any failure is logged and returned as "".
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.util.Log;

import java.security.GeneralSecurityException;

/**
 * Encrypts a value with the app's key-store key into "iv:ciphertext" (both Base64), and back.
 */
public class KeyStoreUtil {
    private static final String TAG = KeyStoreUtil.class.getSimpleName();
    private static final String SEPARATOR = ":";

    public String encrypt(String text) {
        try {
            EnCryptor enCryptor = new EnCryptor(AppCryptor.TRANSFORMATION, AppCryptor.ANDROID_KEY_STORE, AppCryptor.KEY_ALIAS);
            enCryptor.encryptText(text);
            // Base64 never contains ':', so the value splits back cleanly; for example "AbC=:XyZ="
            // holds IV "AbC=" and ciphertext "XyZ=".
            return enCryptor.getIv() + SEPARATOR + enCryptor.getEncryption();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt() " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Gives "" for "" and for a value that cannot be decrypted.
     */
    public String decrypt(String encrypted) {
        // "".split(":") gives one element and "a:b:c" gives three, so both fail the length check.
        String[] parts = encrypted.split(SEPARATOR);
        if (parts.length != 2) {
            return "";
        }
        try {
            DeCryptor deCryptor = new DeCryptor(AppCryptor.TRANSFORMATION, AppCryptor.ANDROID_KEY_STORE, AppCryptor.KEY_ALIAS);
            // parts[0] is the IV and parts[1] the ciphertext, the order encrypt writes them in.
            return deCryptor.decryptData(parts[1], parts[0]);
        } catch (Exception e) {
            Log.e(TAG, "decrypt() " + e.getMessage(), e);
            return "";
        }
    }
}
