/*
 * Built-in algorithm choices; each constant carries the name handed to SecretKeySpec and
 * Cipher.getInstance, and AES is the only one.
 */
package com.assaabloy.shared.dsr.chaosrouter.crypto.constant;

public enum CryptoAlgorithmNameEnum implements CryptoAlgorithmName {

    AES(CryptoConstants.AES_ALGO);

    private String algorithm;

    CryptoAlgorithmNameEnum(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithmName() {
        return this.algorithm;
    }

}
