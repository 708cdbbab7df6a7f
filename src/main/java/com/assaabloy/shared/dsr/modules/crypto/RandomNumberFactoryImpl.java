/*
 * Keeps one SecureRandom per factory and hands out newly filled byte arrays.
 */
package com.assaabloy.shared.dsr.modules.crypto;

import java.security.SecureRandom;

/**
 * Source of cryptographically strong random bytes, for keys and initial values.
 */
public class RandomNumberFactoryImpl {

    private final SecureRandom secureRandom = new SecureRandom();

    public byte[] createRandomBytes(int numberOfBytes) {
        // Each call fills a new array; zero gives an empty array and a negative count throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[numberOfBytes];
        secureRandom.nextBytes(bytes);
        return bytes;
    }
}
