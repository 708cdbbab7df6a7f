/*
 * Builds EndpointParam objects for a chosen algorithm, drawing the key bytes from the injected
 * random number factory unless the algorithm needs no key.
 */
package com.assaabloy.shared.dsr.model.internal.endpoint;

import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;

/**
 * Makes new endpoint parameters with a fresh random key.
 */
public class EndpointParamFactory {

    /** AES-128 key length. */
    private static final int KEY_LENGTH_BYTES = 16;

    /**
     * The random source that provides all key bytes this factory produces.
     */
    private final RandomNumberFactoryImpl randomNumberFactory;

    public EndpointParamFactory(RandomNumberFactoryImpl randomNumberFactory) {
        this.randomNumberFactory = randomNumberFactory;
    }

    /**
     * Parameters for the given algorithm with a new random key (none for clear text), the given
     * key lifespan and AES setting.
     */
    public EndpointParam generateEndpointParamFor(CryptoAlgorithm cryptoAlgorithm, long keyLifespan, boolean aesEnabled) {
        // A null algorithm is treated like CLEARTEXT and gets a null key. Every other algorithm
        // gets 16 new random bytes, so two calls never share a key array.
        byte[] key = cryptoAlgorithm == null || cryptoAlgorithm == CryptoAlgorithm.CLEARTEXT ? null
                : randomNumberFactory.createRandomBytes(KEY_LENGTH_BYTES);
        // EndpointParam copies the key again, so the array made here is not kept by anyone else.
        return new EndpointParam(cryptoAlgorithm, key, keyLifespan, aesEnabled);
    }
}
