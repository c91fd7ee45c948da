/*
 * Encrypts a string with an AES-GCM key from the named provider key store and creates the key
 * under the alias on first use. Each encryptText call lets the cipher choose a fresh IV, then
 * keeps that IV and the ciphertext in fields. getEncryption and getIv read those fields back as
 * unwrapped Base64, so call them after encryptText; they always reflect the latest call.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Encrypts text with the AES key kept in the key store under alias, making that key only when it is not there
 * yet; the last ciphertext and its IV stay here for getEncryption and getIv.
 */
public class EnCryptor {
    private final String transformation;
    private final String keyStore;
    private final String alias;
    /**
     * Ciphertext from the latest encryptText; a Java GCM cipher appends the authentication tag to
     * it.
     */
    private byte[] encryption;
    /**
     * IV the cipher chose for the latest encryptText; it has to be stored with the ciphertext
     * because decryption needs it.
     */
    private byte[] iv;

    public EnCryptor(String transformation, String keyStore, String alias) throws NoSuchPaddingException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        this.transformation = transformation;
        this.keyStore = keyStore;
        this.alias = alias;
    }

    public byte[] encryptText(String textToEncrypt) throws NoSuchPaddingException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // No IV is passed, so the cipher generates one, and the next line reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        iv = cipher.getIV();
        encryption = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8));
        return encryption;
    }

    private SecretKey getSecretKey() throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        try {
            // The store is opened again on every call to check whether a key already exists under
            // the alias.
            KeyStore store = KeyStore.getInstance(keyStore);
            store.load(null);
            if (store.containsAlias(alias)) {
                // Reusing the existing key is what lets older ciphertexts still be decrypted; a
                // new key under the same alias would make them unreadable.
                return (SecretKey) store.getKey(alias, null);
            }
        } catch (KeyStoreException | CertificateException | IOException | UnrecoverableKeyException e) {
            // Rethrown unchecked, because the method's throws list does not name these store
            // exceptions.
            throw new ProviderException(e);
        }
        // Asking the key-store provider by name makes the new key live inside that store under the
        // alias, not in app memory.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStore);
        // The key permits only GCM with no padding, so the transformation must name that mode and
        // padding or Cipher.init refuses the key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    public String getEncryption() {
        return Base64.encodeToString(encryption, Base64.NO_WRAP);
    }

    public String getIv() {
        return Base64.encodeToString(iv, Base64.NO_WRAP);
    }
}
