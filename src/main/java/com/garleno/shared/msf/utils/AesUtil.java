/*
 * Performs all of its work in the single static decrypt call and keeps no state between calls. The
 * key is derived anew on every call, then the cipher decrypts the text and the resulting bytes are
 * read as UTF-8.
 */
package com.garleno.shared.msf.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Decrypts values that a client encrypted with AES/CBC/PKCS5Padding under a key derived from a
 * shared passphrase with PBKDF2 (HMAC-SHA1). Salt and IV come hex-encoded, the cipher text
 * Base64-encoded.
 */
public final class AesUtil {

    /**
     * Both values must match the ones the encrypting side used, or the derived key differs and
     * decryption fails, typically with a padding error.
     */
    static final int KEY_SIZE_BITS = 128;
    static final int ITERATION_COUNT = 1000;

    private AesUtil() {
    }

    public static String decrypt(String salt, String iv, String passphrase, String cipherText) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // A null passphrase throws NullPointerException here; that type is not caught below,
            // so it reaches the caller without being wrapped.
            PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), DatatypeConverter.parseHexBinary(salt),
                    ITERATION_COUNT, KEY_SIZE_BITS);
            SecretKey key = new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(DatatypeConverter.parseHexBinary(iv)));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Credential decryption failed", e);
        }
    }
}
