/*
 * Shared string constants for the crypto package: the charset that turns key strings into bytes,
 * an algorithm name, and a key value.
 */
package com.assaabloy.shared.dsr.chaosrouter.crypto.constant;

public class CryptoConstants {

    public static final String ENCODING = "UTF-8";
    public static final String AES_ALGO = "AES";
    public static final String AES_CRYPTO_KEY = "REPLACE_WITH_32_CHAR_SECRET_KEY!";

    private CryptoConstants() {
    //not called
    }
}
