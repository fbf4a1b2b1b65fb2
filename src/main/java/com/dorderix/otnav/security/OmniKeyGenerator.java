package com.dorderix.otnav.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption with a key derived in code, so that what one instance (or run of the app) encrypts
 * another one decrypts. The random IV is stored before the cipher text and the whole is Base64 text.
 */
public class OmniKeyGenerator implements SecureKeyGenerator {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String KEY_SEED = "com.dorderix.otnav.OmniKeyGenerator";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SecretKeySpec secretKey;

    public OmniKeyGenerator() throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        secretKey = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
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
