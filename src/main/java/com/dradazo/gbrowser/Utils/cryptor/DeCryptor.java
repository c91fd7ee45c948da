/*
 * Reverses EnCryptor. The named key store is opened once at construction; each decryptData call
 * looks up the secret key under the alias, sets up the cipher with a 128-bit GCM tag and the given
 * IV, and returns the plaintext as UTF-8. Both inputs are unwrapped Base64, the form that
 * EnCryptor's getters produce.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts what EnCryptor encrypted with the key kept in the key store under alias.
 */
public class DeCryptor {
    /**
     * Must equal the tag length the ciphertext was made with, or doFinal throws.
     */
    private static final int GCM_TAG_BITS = 128;

    private final String transformation;
    private final String alias;
    private final KeyStore keyStore;

    public DeCryptor(String transformation, String keyStore, String alias) throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException {
        this.transformation = transformation;
        this.alias = alias;
        this.keyStore = KeyStore.getInstance(keyStore);
        // load(null) is how a provider-backed store such as AndroidKeyStore is opened; it takes no
        // stream and no password.
        this.keyStore.load(null);
    }

    public String decryptData(String encrypted, String iv) throws UnrecoverableEntryException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        // If the alias has no entry, getEntry gives null and getSecretKey then throws
        // NullPointerException; KeyStoreUtil.decrypt catches that as a plain Exception and returns
        // "".
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, entry.getSecretKey(),
                new GCMParameterSpec(GCM_TAG_BITS, Base64.decode(iv, Base64.NO_WRAP)));
        // doFinal also checks the GCM tag, so a changed ciphertext or a wrong IV throws instead of
        // giving garbage text.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
