/*
 * Holds one endpoint parameter set. The key array is copied on the way in and on the way out, so
 * no caller can change the key stored here, and only the AES flag can be changed after
 * construction.
 */
package com.assaabloy.shared.dsr.model.internal.endpoint;

/**
 * How the router talks to an access point: the crypto algorithm, its key, and how long the key
 * may be used (in milliseconds; 0 or less means it does not expire).
 */
public class EndpointParam {

    private CryptoAlgorithm cryptoAlgorithm;
    private byte[] key;
    private long keyLifespan;
    private boolean aesEnabled;

    protected EndpointParam() {
    }

    /**
     * Parameters without a key, e.g. for clear text.
     */
    public EndpointParam(CryptoAlgorithm cryptoAlgorithm) {
        // The key stays null, the lifespan 0, so the key never expires, and AES off.
        this.cryptoAlgorithm = cryptoAlgorithm;
    }

    public EndpointParam(CryptoAlgorithm cryptoAlgorithm, byte[] key, long keyLifespan, boolean aesEnabled) {
        this.cryptoAlgorithm = cryptoAlgorithm;
        this.key = key == null ? null : key.clone();
        this.keyLifespan = keyLifespan;
        this.aesEnabled = aesEnabled;
    }

    public CryptoAlgorithm getCryptoAlgorithm() {
        return cryptoAlgorithm;
    }

    public byte[] getKey() {
        // Each call returns a new copy, so changing the returned array leaves the stored key
        // unchanged.
        return key == null ? null : key.clone();
    }

    public long getKeyLifespan() {
        return keyLifespan;
    }

    public boolean isAesEnabled() {
        return aesEnabled;
    }

    public void setAesEnabled(boolean aesEnabled) {
        this.aesEnabled = aesEnabled;
    }
}
