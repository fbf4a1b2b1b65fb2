package com.dorderix.otnav.security;

import java.security.GeneralSecurityException;

/**
 * Encrypts data to text and decrypts it back.
 */
public interface SecureKeyGenerator {
    /**
     * Encrypts the given data
     * @param data Data to encrypt
     * @return The encrypted data as Base64 text
     */
    String encrypt(byte[] data) throws GeneralSecurityException;

    /**
     * Decrypts text made by encrypt
     * @param encryptedData The encrypted data as Base64 text
     * @return The decrypted data
     * @throws javax.crypto.AEADBadTagException if the text was tampered with
     */
    byte[] decrypt(String encryptedData) throws GeneralSecurityException;
}
