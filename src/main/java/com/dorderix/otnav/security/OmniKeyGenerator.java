package com.dorderix.otnav.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption with a random key made once for the app and kept in its private preferences, so that what
 * one instance (or run of the app) encrypts another one decrypts. The random IV is stored before the cipher text
 * and the whole is Base64 text.
 */
public class OmniKeyGenerator implements SecureKeyGenerator {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String KEY_PREFERENCES = "OmniKeyGenerator";
    private static final String KEY_NAME = "key";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SecretKeySpec secretKey;

    public OmniKeyGenerator(Context context) {
        synchronized (OmniKeyGenerator.class) { // one key, also when two threads make the first one
            SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
            String key = preferences.getString(KEY_NAME, null);
            if (key == null) {
                byte[] keyBytes = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(keyBytes);
                key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
                preferences.edit().putString(KEY_NAME, key).commit();
            }
            secretKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), KEY_ALGORITHM);
        }
    }

    @Override
    public String encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(data);

        byte[] ivAndCipherText = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, ivAndCipherText, IV_LENGTH, cipherText.length);
        return Base64.encodeToString(ivAndCipherText, Base64.NO_WRAP);
    }

    @Override
    public byte[] decrypt(String encryptedData) throws GeneralSecurityException {
        byte[] ivAndCipherText = Base64.decode(encryptedData, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, ivAndCipherText, 0, IV_LENGTH));
        return cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
    }
}
