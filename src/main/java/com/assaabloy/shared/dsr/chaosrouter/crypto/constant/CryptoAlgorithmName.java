/*
 * Lets callers supply any algorithm name accepted by javax.crypto Cipher, not only the enum
 * constants.
 */
package com.assaabloy.shared.dsr.chaosrouter.crypto.constant;

public interface CryptoAlgorithmName {
    String getAlgorithmName();
}
