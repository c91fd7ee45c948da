/*
 * Wraps an EnCryptor and a DeCryptor that share one transformation, key store and key alias, so
 * data sealed by one can be opened by the other. encryptInfo encrypts a string through the
 * EnCryptor and only logs the Base64 result. decryptInfo takes the ciphertext and IV the same
 * EnCryptor reports and passes them to the DeCryptor. Errors are logged or printed instead of
 * thrown.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AppCryptor {
    private static final String TAG = AppCryptor.class.getSimpleName();

    /**
     * Either field stays null if its constructor throws, and the methods below would then fail
     * outside their catch clauses.
     */
    private EnCryptor enCryptor;
    private DeCryptor deCryptor;

    static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Both cryptors look up the key under this alias, so changing it leaves data encrypted under
     * the old alias unreadable.
     */
    static final String KEY_ALIAS = "da58c-02ALIAS";

    public AppCryptor() {
        try {
            enCryptor = new EnCryptor(TRANSFORMATION, ANDROID_KEY_STORE, KEY_ALIAS);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | NoSuchProviderException | InvalidAlgorithmParameterException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            Log.e(TAG, "AppCryptor() new EnCryptor Result: " + e.getMessage(), e);
        }

        try {
            deCryptor = new DeCryptor(TRANSFORMATION, ANDROID_KEY_STORE, KEY_ALIAS);
        } catch (CertificateException | NoSuchAlgorithmException
                | KeyStoreException | IOException e) {
            Log.e(TAG, "AppCryptor() new deCryptor Result: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts whatever ciphertext and IV the EnCryptor instance currently holds, so it depends on
     * the state left by earlier encryption through that same object. Any caught failure returns
     * the empty string.
     */
    public String decryptInfo() {
        String decryptResult = "";
        try {
            String encryptedText = enCryptor.getEncryption();
            String iv = enCryptor.getIv();
            decryptResult = deCryptor.decryptData(encryptedText, iv);
            Log.d(TAG, "decryptInfo() done");
        } catch (UnrecoverableEntryException | NoSuchAlgorithmException
                 | KeyStoreException | NoSuchPaddingException | InvalidKeyException e) {
            Log.e(TAG, "decryptInfo() called with: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException
                        | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return decryptResult;
    }

    /**
     * Nothing is returned. The ciphertext is only written to the log, and any later decryption
     * reads it back through the EnCryptor's own state.
     */
    public void encryptInfo(String str) {
        try {
            byte[] result = enCryptor.encryptText(str);
            Log.d(TAG, "encryptInfo() encryptedInfo: " + Base64.encodeToString(result, Base64.DEFAULT));
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | NoSuchProviderException | InvalidAlgorithmParameterException
                | InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(TAG, "encryptInfo() called with: " + e.getMessage(), e);
        }
    }
}
